/*
 * Backs a dataset editing form for single-value and multiple-row datasets. It shows or hides
 * fields by data source type and dataset type. It builds a dimension tree with extension and
 * measure nodes, fills the grouping and ordering combos, and checks required fields. It turns form
 * values plus page-cache entries into a DatasetDto. createDataSetDao, setDataSetDto and
 * setDataSetDaoValue must run in that order, because each step reads what the one before it set.
 * initTreeNode and createExtendModelNode write cache entries (root node, tree list, numeric
 * extension fields) that buildComboEdit and later steps read. Member lists and reset signals go to
 * a custom front-end control as JSON.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.common.dataset.dto.CheckTreeNodeInfo;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.operatestrategy.IDataSetOperate;
import kd.epm.far.business.common.dataset.operatestrategy.QueryDataSetOperate;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetDimService;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.common.common.Tuple;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.TypeConversionUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.util.DataSetDisplayUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据集单值，多行查询插件基类
 *
 */
@SuppressWarnings("all")
public class AbstractDatasetDisplayPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, TreeNodeCheckListener, IConfirmCallBack, IPluginProviderService {
    /**
     * Key of the custom front-end control; getMemberData sends member payloads to it, and reset
     * fetches the same key by its literal value.
     */
    public static final String CTL_CUSTOMCONTROLAP = "customcontrolap";
    /**
     * Marker value used as the dataset value for the template area "hasDim", and as the combo
     * value of the measure item that buildComboEdit adds to the ordering combo.
     */
    public static final String MONEY = "FMONEY";
    // modelselect必填
    public static final String MODELSELECT = "modelselect";
    // 类型
    public static final String TYPE_SELECT = "typeselect";
    // 子模型选择
    public static final String EXTENDMODELSELECT = "extendmodelselect";

    // 集成对象
    public static final String BCMISCDATA = "bcmiscdata";
    /**
     * SINGLEVALUE is the plain single return-value field, shown for model sources when no
     * extension model is chosen; setDataSetDaoValue copies it into the DTO value.
     */
    public static final String SINGLEVALUE = "singlevalue";
    /**
     * MULVALUE holds a comma-separated list of return fields; for metadata-like and integration
     * sources its leading and trailing comma are trimmed before it becomes the DTO value.
     */
    public static final String MULVALUE = "mulvalue";
    // 集成单值复选框
    public static final String SINGLEVALSELECT = "singlevalselect";
    // 返回值不超过一行的数据集的默认值维度成员。
    public static final String DIMDEFAULTVALUE = "dimdefaultvalue";
    //预算体系选择预算模型
    public static final String EBDATASET = "ebdataset";
    /**
     * Management-report business model combo, shown only for the EMR source; checkExist requires
     * it, and setSourceFromPropertyChanged empties both its items and its value.
     */
    public static final String EMRBIZMODEL = "emrbizmodel";

    // 排序选择
    public static final String ORDERFIELD = "orderfield";
    // 分组选择
    public static final String GROUPBY = "groupby";
    // 升降序选择
    public static final String ORDERBY = "orderby";
    //取前n行选择
    public static final String TOPFIELD = "topfield";
    //高级模式下查询明细字段
    public static final String DETAILFIELD = "detailfield";

    // 表达式文本
    public static final String TEXTAREAFIELD = "textareafield";
    // 元数据类型
    public static final String METADATATYPE = "metadatatype";
    // CSV数据源
    public static final String CSV = "csv";
    // 选择模板
    public static final String TEMPLATE = "template";
    // 选择区域
    public static final String AREA = "area";
    // 拓展维单值返回值
    public static final String SINGLEEXTENDVAL = "singleextendval";
    // 集成对象
    public static final String ISCMETADATA = "iscmetadata";
    public static final String ISCMETADATA_ID = "iscmetadata_id";
    public static final String CATEGORYID = "categoryid";
    // 凭证
    public static final String VOUCHER = "voucher";
    public static final String VOUCHER_TYPE = "vouchertype";

    /**
     * Form custom parameter; when true, setDataSetDto gives the DTO no id and names it after the
     * stored dataset with "_copy" appended. When false, the dataset is edited in place.
     */
    public static final String ISCOPY = "isCopy";

    /**
     * Boolean key read from the event JSON; when true, setDataSetDto limits the top-row count to
     * the range 1..100 and puts 100 in place of any value outside it.
     */
    public static final String LIMITCOUNT = "limitCount";

    /**
     * Grouping, ordering field, sort direction and top-N fields, shown together for multiple-row
     * datasets on model sources.
     */
    public static final String[] FUNCTIONVISIBLE = {GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD};

    public static final String[] OPERATEFROM = {"propertychanged", "treenodecheck"};
    public static final String MODELSELECTCALLBACK = "modelselectcallback";
    public static final String RESETCONFIRM = "resetconfirm";
    public static final String FIELDPANELAP = "fieldpanelap";
    /**
     * Strategy used to read typed values from the data model and to load an existing dataset into
     * a DTO in buildDataSetDto.
     */
    public IDataSetOperate dataSetOperate = new QueryDataSetOperate();
    /**
     * Service used to list a model's extension models and their fields, for getExtendMap and
     * createExtendModelNode.
     */
    public DatasetDimService fidmDimService = new DatasetDimService();
    public DatasetDto dataSetDtoAfterNew = new DatasetDto();
    // 存放初始化的维度的缓存
    public static final String INITDIMINFOCACHE = "diminfocache";

    /**
     * Page-cache key whose name marks a reset status; the code shown never reads or writes it.
     */
    public static final String RESETSTATUS = "resetstatus";
    // 存放拓展模型节点标记的缓存
    public static final String EXISTEXTEDNMODELITEMCACHE = "existextednmodelitem";
    /**
     * Page-cache key for the JSON set of numeric extension field numbers; createExtendModelNode
     * writes it and buildComboEdit reads it to split numeric fields from text fields.
     */
    public static final String EXTENDNUMTYPE = "extendnumbertype";
    public static final String METANUMTYPE = "metanumtype";
    /**
     * Custom parameter key under which setFormShowCustomParam passes the query result to the
     * preview form.
     */
    public static final String RESULT = "result";

    public static final String INIT = "init";
    public static final String PROPERTYCHANGED = "propertychanged";
    public static final String DATASETTABLEFLEXPANELAP = "datasettableflexpanelap";
    public static final String TREEVIEWAP = "treeviewap";
    /**
     * Page-cache key under which initTreeNode stores the serialized root of the dimension tree.
     */
    public static final String ROOTNODECACHE = "rootnode";
    /**
     * Page-cache key holding a JSON map from template area to its member numbers; createDataSetDao
     * joins the entry for the chosen area into the DTO value.
     */
    public static final String EXTENDS_MAP = "extendsMap";

    /**
     * Page-cache key for a dimension map string, passed unchanged to
     * DataSetDisplayUtil.getDimInfo.
     */
    public static final String DIMENSION_MAP = "dimensionMap";
    public static final String SAVEDATASET = "savedataset";
    public static final String QUERYBUTTON = "querybutton";

    public static final String GLOBALVARSELECT = "globalvarselect";

    public static final String SORTEDDIMID = "sorteddimid";


    public static final String IS_CHECKED = "isChecked";
    public static final String CHECKED_NODES = "checkedNodes";
    public static final String CLICK_NODE_ID = "clickNodeId";
    /**
     * PAGE_DIM and HIDE_DIM name page-cache strings of page and hidden dimensions; getDimInfo
     * passes both to the utility that builds the dimension list.
     */
    public static final String PAGE_DIM = "pageDim";
    public static final String HIDE_DIM = "hideDim";

    /**
     * Page-cache key holding the selected variables as a JSON map; createDataSetDao copies it into
     * the DTO's variable map, and reset removes it.
     */
    public static final String VAR_SELECT = "VAR_SELECT";
    public static final String TEMPLATE_DIMS_CACHE = "TEMPLATE_DIMS_CACHE";

    /**
     * Static logger shared by every instance; buildDataSetDto logs to it when the stored dataset
     * data cannot be parsed.
     */
    public static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(DataSetDisplayPlugin.class);

    // 拓展维字段
    public Map<String,String> extSelects=null;

    public static final String DECIMAL = "decimal";
    /**
     * Icon class for numeric nodes. createExtendModelNode also uses it as the test for "numeric
     * field" when it fills the EXTENDNUMTYPE set.
     */
    public static final String NUMTYPE = "kdfont kdfont-zhishitu2";


    public static final String F7_KEY="f7_key";

    /**
     * CURRENTPANEL is the field panel shown for most sources, MYPANEL is the one shown for the EMR
     * source, and MYPAGEPANEL is the container into which initMypanelArea opens its page.
     */
    public static final String CURRENTPANEL = "currentpanel";
    public static final String MYPANEL = "mypanel";
    public static final String MYPAGEPANEL = "mypagepanel";

    /**
     * DataSet数据集字段显示区域，根据数据源类型来显示对应区域的字段。
     */
    public static final String[] visibleFields = {
            SINGLEVALSELECT, MODELSELECT, EXTENDMODELSELECT, EBDATASET, EMRBIZMODEL,
            METADATATYPE, ISCMETADATA,
            TEMPLATE, AREA, GROUPBY,
            ORDERFIELD, ORDERBY, TOPFIELD,
            SINGLEVALUE, DIMDEFAULTVALUE, MULVALUE, SINGLEEXTENDVAL,
            TYPE_SELECT, VOUCHER_TYPE, VOUCHER,
            BCMISCDATA, CSV, CURRENTPANEL, MYPANEL
    };


    /**
     * 注册侦听事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // The base class registers its own listeners first; only after that are the toolbars, tree
        // check events and the formula button hooked to this plugin.
        super.registerListener(e);
        addItemClickListeners("buttontoolbarap", "toolbarap", "advcontoolbarap");
        // Check events on the dimension tree are routed to treeNodeCheck, which has an empty body
        // in this class.
        TreeView treeView = this.getControl(TREEVIEWAP);
        treeView.addTreeNodeCheckListener(this);
        // btn_cat_formula
        this.addClickListeners("btn_cat_formula");

        // 集成对象F7选择前监听
        BasedataEdit basedataEdit=this.getControl("iscmetadata");
        // The integration-object field is not on every form that uses this plugin, so the F7
        // listener is attached only when the control exists.
        if (basedataEdit!=null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    /**
     * 事件初始化
     *
     * @param e
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void afterBindData(EventObject e) {

        // 页面显示
        setVisibleWithSource();

        // 模板设置
        if(LongUtil.isvalidLong(getModel().getValue(TEMPLATE)))
        {
            // The template and area fields are shown again whenever a valid template id is bound,
            // on top of the visibility that setVisibleWithSource has just applied.
            getView().setVisible(Boolean.TRUE, TEMPLATE,AREA);
        }
    }

    /**
     * 树状结构选择，修改结果
     *
     * @param treeNodeCheckEvent
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {

    }

    /**
     * 根据数据源类型来显示字段。
     */
    @SuppressWarnings("Duplicates")
    protected void setVisibleWithSource() {
        // The stored source type is read raw. The template model type then remaps it so the switch
        // below can pick the template layout.
        String dataSrcType = (String) this.getModel().getValue("sourcefrom");
        // 合并模型模板和财务模型模板特殊处理
        if (Objects.equals(dataSrcType, DataSrcTypeEnum.MERGE_MODEL.getType())
                && DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
            // Example: source MERGE_MODEL with type select equal to the TEMPLATE index is treated
            // as CM_TEMPLATE, which shows the template, area and grouping fields in place of the
            // model fields.
            dataSrcType = DataSrcTypeEnum.CM_TEMPLATE.getType();
        }
        if (Objects.equals(dataSrcType, DataSrcTypeEnum.RPT_MODEL.getType())
                && DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
            dataSrcType = DataSrcTypeEnum.RPT_TEMPLATE.getType();
        }

        // The switch below dispatches on this enum, so the remapped type decides which case runs.
        DataSrcTypeEnum type = DataSrcTypeEnum.getByType(dataSrcType);
        // Dataset type (single-valued or multiple-row) comes from the form's custom parameters and
        // picks the return-value fields inside each case.
        String dataSetType = (String)this.getFormCustomParam("dataset_type");
        // 先隐藏所有数据源相关字段
        this.getView().setVisible(Boolean.FALSE, visibleFields);
        switch (type) {
            case MERGE_MODEL:
                getView().setVisible(Boolean.TRUE, new String[]{CURRENTPANEL, MODELSELECT, TYPE_SELECT});

                // Single-valued merge datasets get the default-value dimension, except for the
                // integration type, which has no dimension defaults.
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    if (!DatasetModelTypeEnum.INTEGRATION.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
                        getView().setVisible(Boolean.TRUE, new String[]{DIMDEFAULTVALUE});
                    }
                    // With no extension model chosen, the plain single-value field is used;
                    // otherwise the extension return-value combo replaces it.
                    Object extendModelSelect = this.getModel().getValue(EXTENDMODELSELECT);
                    if (Objects.isNull(extendModelSelect) || StringUtils.isBlank(extendModelSelect)) {
                        getView().setVisible(Boolean.TRUE, new String[]{SINGLEVALUE});
                    }else{
                        getView().setVisible(Boolean.TRUE, new String[]{SINGLEEXTENDVAL});
                    }
                } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {

                    // Multiple-row merge datasets always get the grouping and ordering fields; the
                    // plain value field is added only without an extension model.
                    getView().setVisible(Boolean.TRUE, FUNCTIONVISIBLE);
                    Object extendModelSelect = this.getModel().getValue(EXTENDMODELSELECT);
                    if (Objects.isNull(extendModelSelect) || StringUtils.isBlank(extendModelSelect)) {
                        getView().setVisible(Boolean.TRUE, new String[]{SINGLEVALUE});
                    }
                }

                // The type-select checks run after the dataset-type checks, so the integration
                // branch can hide SINGLEVALUE again even if it was shown above.
                if (Objects.nonNull(this.getModel().getValue(TYPE_SELECT))) {
                    String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
                    if (DatasetModelTypeEnum.EXTEND.getIndex().equals(typeSelect)) {
                        getView().setVisible(Boolean.TRUE, new String[]{EXTENDMODELSELECT});
                    }
                    if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {

                        getView().setVisible(Boolean.FALSE, new String[]{SINGLEVALUE});
                        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                            getView().setVisible(Boolean.TRUE, new String[]{SINGLEVALSELECT});
                        } else {
                            // Multiple-row integration datasets use the multi-value field together
                            // with grouping, ordering and top-N.
                            getView().setVisible(Boolean.TRUE, new String[]{MULVALUE, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD});
                        }
                        getView().setVisible(Boolean.TRUE, new String[]{BCMISCDATA});

                    }
                }
                break;
            case RPT_MODEL:
                // The financial-report model always shows the plain single-value field, whatever
                // the dataset type.
                getView().setVisible(Boolean.TRUE, new String[]{CURRENTPANEL, MODELSELECT, SINGLEVALUE, TYPE_SELECT});

                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, new String[]{DIMDEFAULTVALUE});
                } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, FUNCTIONVISIBLE);
                }
                break;
            case EB_MODEL:
                // The budget model adds the budget dataset combo to the usual model fields.
                getView().setVisible(Boolean.TRUE, new String[]{CURRENTPANEL,MODELSELECT,EBDATASET,SINGLEVALUE});
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, new String[]{DIMDEFAULTVALUE});
                } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, FUNCTIONVISIBLE);
                }
                break;
            case ISC_METADATA:
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, new String[]{SINGLEVALSELECT});
                } else {
                    // For integration metadata, the type and object fields appear in both
                    // branches, because the line after the if/else shows them again for
                    // single-valued datasets too.
                    getView().setVisible(Boolean.TRUE, new String[]{METADATATYPE, ISCMETADATA, MULVALUE, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD});
                }
                getView().setVisible(Boolean.TRUE, new String[]{CURRENTPANEL, METADATATYPE, ISCMETADATA});
                break;
            case EPM_VOUCHER:
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, new String[]{SINGLEVALSELECT});
                } else {
                    // Voucher sources mirror the integration layout, with the voucher type and
                    // voucher template fields in place of the metadata fields.
                    getView().setVisible(Boolean.TRUE, new String[]{VOUCHER_TYPE, VOUCHER, MULVALUE, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD});
                }
                getView().setVisible(Boolean.TRUE, new String[]{CURRENTPANEL, VOUCHER_TYPE, VOUCHER});
                break;
            case CM_TEMPLATE:
            case RPT_TEMPLATE:
                // Both template source types show the same fields, grouping and ordering included,
                // whatever the dataset type.
                getView().setVisible(Boolean.TRUE, new String[]{MODELSELECT, TEMPLATE, AREA, TYPE_SELECT, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD});
                break;
            case BCM_ISC_METADATA:
                // Integration data inside a consolidation model keeps the model and type selectors
                // and adds the integration data field shown below.
                getView().setVisible(Boolean.TRUE, new String[]{MODELSELECT, TYPE_SELECT});
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, new String[]{SINGLEVALSELECT});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{MULVALUE, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD});
                }
                getView().setVisible(Boolean.TRUE, new String[]{CURRENTPANEL, BCMISCDATA});
                break;
            case CSV:
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, new String[]{SINGLEVALSELECT});
                } else {
                    // CSV sources show the CSV file field with the multi-value and function fields
                    // for multiple-row datasets.
                    getView().setVisible(Boolean.TRUE, new String[]{CSV, MULVALUE, GROUPBY, ORDERFIELD, ORDERBY, TOPFIELD});
                }
                getView().setVisible(Boolean.TRUE, new String[]{CURRENTPANEL, CSV});
                break;
            case EMR_MODEL:
                // The EMR source uses its own panel and the business-model combo in place of the
                // current panel.
                getView().setVisible(Boolean.TRUE, new String[]{MYPANEL,MODELSELECT, EMRBIZMODEL});
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, new String[]{DIMDEFAULTVALUE});
                } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(dataSetType)) {
                    getView().setVisible(Boolean.TRUE, FUNCTIONVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Relabels the model-select combo by source family. An unknown source type throws a business
     * exception, and families without a case keep their current caption.
     */
    protected void changeModelSelectCaption(String sourceFrom) {

        ComboEdit dataSrcIdComboEdit = this.getControl("modelselect");

        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(sourceFrom);
        // getByType gives null for a source type it does not know, and that null is turned into
        // the user-facing error here.
        if (Objects.isNull(typeEnum)) {
            throw new KDBizException(ResManager.loadKDString("未知的数据源类型，暂不支持。", "DatasetSingleNewPlugin_56", "epm-far-formplugin", new Object[0]));

        }
        switch (typeEnum) {
            case MERGE_MODEL:
            case CM_TEMPLATE:
            case BCM_ISC_METADATA:
                // 功能，将modelselect的标题改为合并体系
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("合并体系", "DatasetSingleNewPlugin_11", "epm-far-formplugin", new Object[0])));
                break;
            case RPT_MODEL:
            case RPT_TEMPLATE:
                // 功能，将modelselect的标题改为财务体系
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("财务体系", "DatasetSingleNewPlugin_58", "epm-far-formplugin", new Object[0])));
                break;
            case EB_MODEL:
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("预算体系", "DatasetSingleNewPlugin_55", "epm-far-formplugin", new Object[0])));
                break;
            case EMR_MODEL:
                dataSrcIdComboEdit.setCaption(new LocaleString(ResManager.loadKDString("管报体系", "EMR_Plugin_00", "epm-far-formplugin", new Object[0])));
                break;
            default:
                break;
        }

    }

    /**
     * 数据源修改的时候，将相关的数据清空掉。
     */
    protected void setModelValueNull() {

        // Clears the tree and every value tied to the old source. ORDERBY is set back to 1, not
        // null, and only when it currently has a value.
        TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
        tree.deleteAllNodes();
        this.getModel().setValue(MODELSELECT, null);
        this.getModel().setValue(TEXTAREAFIELD, null);
        this.getModel().setValue(METADATATYPE, null);
        this.getModel().setValue(TEMPLATE, null);
        this.getModel().setValue(AREA, null);
        BasedataEdit iscMetadata = this.getControl(ISCMETADATA);
        // The integration-object and single-value-select values are cleared only on forms that
        // have the integration control.
        if (Objects.nonNull(iscMetadata)) {
            this.getModel().setValue(ISCMETADATA, null);
            this.getModel().setValue(SINGLEVALSELECT, null);
        }
        if (Objects.nonNull(this.getModel().getValue(EXTENDMODELSELECT))) {
            this.getModel().setValue(EXTENDMODELSELECT, null);
        }
        if (Objects.nonNull(this.getModel().getValue(MULVALUE))) {
            this.getModel().setValue(MULVALUE, null);
        }
        if (Objects.nonNull(this.getModel().getValue(GROUPBY))) {
            this.getModel().setValue(GROUPBY, null);
        }
        if (Objects.nonNull(this.getModel().getValue(ORDERBY))) {
            this.getModel().setValue(ORDERBY, 1);
        }
        if (Objects.nonNull(this.getModel().getValue(TOPFIELD))) {
            this.getModel().setValue(TOPFIELD, null);
        }
        if (Objects.nonNull(this.getModel().getValue(SINGLEEXTENDVAL))) {
            this.getModel().setValue(SINGLEEXTENDVAL, null);
        }
    }

    /**
     * 数据集保存，新增，修改，克隆
     *
     * @param eventArgs 返回接口
     * @return DatasetDTO
     */
    protected DatasetDto createDataSetDao(String eventArgs) {
        // Fills source-specific metadata first (integration, CSV, voucher, integration type,
        // template), then variables. It then lets DataSetDisplayUtil add data from the event
        // arguments, and finally calls setDataSetDto for the common fields and the value.
        DatasetDto datasetDto = new DatasetDto();
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        // 如果数据源类型为集成对象，则需要将记录数据信息记录下来
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
            // ISCMETADATA_ID is the id property of the integration-object basedata field and is
            // read as a Long.
            Long iscMetadataId = (Long) this.getModel().getValue(ISCMETADATA_ID);
            datasetDto.setMetadataId(iscMetadataId);

            String metadataType = (String) this.getModel().getValue(METADATATYPE);
            datasetDto.setMetadataType(metadataType);
        }
        ////// csv
        if (DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
            // The CSV source stores the chosen file's basedata id as the metadata id.
            Long iscMetadataId = (Long) this.getModel().getValue("csv_id");
            datasetDto.setMetadataId(iscMetadataId);
        }

        // 如果数据源类型为凭证则需要记录凭证类型id和凭证模板
        if (DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom)) {
            // The voucher field must hold a selection here; its id becomes both the voucher id and
            // the data source id, and its number is kept as well.
            DynamicObject voucher = (DynamicObject) this.getModel().getValue("voucher");
            datasetDto.setVoucherId(voucher.getLong("id"));

            String voucherNumber = voucher.getString("number");
            datasetDto.setVoucherNumber(voucherNumber);
            String index = (String) this.getModel().getValue("vouchertype");
            datasetDto.setVoucherType(index);
            //用datasrcid存储vid, 代表此数据集和此数据集所属的集成对象绑定
            datasetDto.setDataSrcId(voucher.getLong("id"));
        }

        // For the integration type, the chosen integration data gives the metadata id and type.
        // With nothing chosen, the metadata type is set to "0" so the dataset can still be saved.
        if (Objects.nonNull(this.getModel().getValue(TYPE_SELECT))) {
            String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
            if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                if(Objects.nonNull(this.getModel().getValue(BCMISCDATA))) {
                    DynamicObject bcmISCData = (DynamicObject) this.getModel().getValue(BCMISCDATA);
                    Long id = bcmISCData.getLong("id");
                    datasetDto.setMetadataId(id);
                    String type = bcmISCData.getString("type");
                    datasetDto.setMetadataType(type);
                }else{//不选集成也可保存
                    datasetDto.setMetadataType("0");
                }
            }
        }
        // 如果是模板，则需要设置模板和区间相关的属性
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
            // Template datasets record the template id and area. The area then decides whether the
            // value is the measure marker or a list of extension members.
            Long templateId = LongUtil.toLong(this.getModel().getValue(TEMPLATE));
            datasetDto.setTemplateId(templateId);
            String area = (String) this.getModel().getValue(AREA);
            datasetDto.setArea(area);
            // Any area other than "hasDim" is treated as an extension model number. Its id is
            // looked up in getExtendMap, whose keys are taken as ids and whose values are compared
            // to the area.
            if (!Objects.equals(area, "hasDim")) {
                //若选择拓展维度，datasetDto中用editId关联拓展维度的字段
                Map<String, String> extendMap = getExtendMap(sourceFrom, LongUtil.toLong(this.getModel().getValue(MODELSELECT)));
                // Example: extendMap {"1001" -> "EXT01"} with area "EXT01" sets extendsModelId to
                // 1001 and the extension number to EXT01. If several entries match, the last one
                // seen wins.
                for (Map.Entry<String, String> entry : extendMap.entrySet()) {
                    if (StringUtils.equals(entry.getValue(), area)) {
                        datasetDto.setExtendsModelId(LongUtil.toLong(entry.getKey()));
                        datasetDto.setExtendsModelNumber(area);
                    }
                }
                // 分区，获取成员
                Map<String, Set<String>> extendsMap = SerializationUtils.fromJsonString(this.getPageCache().get(EXTENDS_MAP), Map.class);
                datasetDto.setValue(Joiner.on(",").join(extendsMap.get(area)));
            } else {
                datasetDto.setValue(MONEY);
            }
        }

        // The variable selection is copied only when the cache holds it, so a dataset with no
        // chosen variables keeps the DTO's own variable map.
        String varSelect=this.getPageCache().get(VAR_SELECT);
        if(Objects.nonNull(varSelect)){
            datasetDto.setVarMap(SerializationUtils.fromJsonString(this.getPageCache().get(VAR_SELECT), Map.class));
        }

        // The utility sets data from the event arguments before setDataSetDto runs, because
        // buildSE-style logic elsewhere and the value step may rely on the data already being
        // present.
        DataSetDisplayUtil.setDataVo(datasetDto, eventArgs);
        setDataSetDto(datasetDto, eventArgs);
        return datasetDto;
    }

    /**
     * Sets the id and number for edit or copy, then the model id, event parameters, type,
     * expression, data source id and source type, then grouping, ordering and top-N, the default
     * value, the budget dataset and the extension model, and last the value.
     */
    private void setDataSetDto(DatasetDto datasetDto, String eventArgs) {
        String dataSetType = (String)this.getView().getFormShowParameter().getCustomParam("dataset_type");
        Boolean isCopy = (Boolean) (this.getFormCustomParam(ISCOPY));
        // 如果是编辑，克隆，获取id
        if (Objects.nonNull(getFormCustomParam("dataset_id"))) {
            // When dataset_id is present, the ISCOPY parameter is unboxed and must therefore be
            // non-null. Editing keeps the stored number, while copying leaves the id unset so the
            // copy is saved as a new record.
            long datasetId = (Long) getFormCustomParam("dataset_id");
            if (!isCopy) {
                datasetDto.setId(datasetId);
                //// 编辑之后数据集number不变
                DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
                datasetDto.setNumber(dataSet.getString("number"));
            } else {
                // 设置编号_copy
                DynamicObject dataSet = DatasetDataReader.getDataSet(datasetId);
                datasetDto.setNumber(dataSet.getString("number") + "_copy");
            }

        }
        // The owning disclosure model id comes from the form's custom parameter dmmodel_id.
        datasetDto.setDiscmodelId((Long) (this.getView().getFormShowParameter().getCustomParam("dmmodel_id")));
        datasetDto.setEventParams(eventArgs);
        datasetDto.setType(dataSetType);

        String expression = (String) this.getModel().getValue(TEXTAREAFIELD);
        datasetDto.setTempExpression(expression);
        // The model select holds the id as a string. When it is set, it replaces any data source
        // id written earlier in createDataSetDao.
        if (Objects.nonNull(this.getModel().getValue(MODELSELECT))) {
            Long modelSelectId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));
            datasetDto.setDataSrcId(modelSelectId);
        }

        Object datasetId = getFormCustomParam("dataset_id");
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        // 数据源类型sourcefrom设置
        if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(this.getModel().getValue(TYPE_SELECT))) {
            if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(sourceFrom)) {
                sourceFrom = DataSrcTypeEnum.CM_TEMPLATE.getType();
            } else {
                sourceFrom = DataSrcTypeEnum.RPT_TEMPLATE.getType();
            }
        }

        // 集成对象
        if (Objects.nonNull(this.getModel().getValue(TYPE_SELECT))) {
            String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
            if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                datasetDto.setDataSrcType(DataSrcTypeEnum.BCM_ISC_METADATA.getType());
            } else {
                datasetDto.setDataSrcType(sourceFrom);
            }
        } else {
            datasetDto.setDataSrcType(sourceFrom);
        }
        // The checks below test the final stored type, not the raw form value.
        sourceFrom = datasetDto.getDataSrcType();

        // 如果是isc_metadata类型，则存储集成对象id和表达式
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom)) {
            Long iscMetadataId = (Long) this.getModel().getValue(ISCMETADATA_ID);
            datasetDto.setDataSrcId(iscMetadataId);


            if (LongUtil.isValidLong(datasetId)) {
                DynamicObject dynamicObject = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
                if (Objects.nonNull(dynamicObject)) {
                    String iscExpression = dynamicObject.getString("expression");
                    if (StringUtils.isNotBlank(iscExpression)) {
                        datasetDto.setTempExpression(iscExpression);
                    }
                }
            }
        }
        // BCM ISC 集成对象存储表达式
        if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(sourceFrom) && LongUtil.isValidLong(datasetId)) {
            DynamicObject dynamicObject = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
            if (Objects.nonNull(dynamicObject)) {
                String iscExpression = dynamicObject.getString("expression");
                if (StringUtils.isNotBlank(iscExpression)) {
                    datasetDto.setTempExpression(iscExpression);
                }
            }
        }

        ////// csv//////////////////
        if (DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
            // CSV datasets store the chosen file id as the data source id as well as the metadata
            // id.
            Long iscMetadataId = (Long) this.getModel().getValue("csv_id");
            datasetDto.setDataSrcId(iscMetadataId);
            if (LongUtil.isValidLong(datasetId)) {
                DynamicObject dynamicObject = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
                if (Objects.nonNull(dynamicObject)) {
                    String iscExpression = dynamicObject.getString("expression");
                    if (StringUtils.isNotBlank(iscExpression)) {
                        datasetDto.setTempExpression(iscExpression);
                    }
                }
            }
        }

        // 如果是EPM_VOUCHER类型，存储id和expression, 凭证id存在datasetDto->voucherId中
        if (DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom) && LongUtil.isValidLong(datasetId)) {
            DynamicObject dynamicObject = DatasetDataReader.getSingleDS(LongUtil.toLong(datasetId));
            if (Objects.nonNull(dynamicObject)) {
                String iscExpression = dynamicObject.getString("expression");
                if (StringUtils.isNotBlank(iscExpression)) {
                    datasetDto.setTempExpression(iscExpression);
                }
            }
        }

        // Grouping, ordering field and sort direction are copied as strings; setAsc receives the
        // ORDERBY value.
        String groupBy = TypeConversionUtil.getStringValue(GROUPBY, this.getModel());
        datasetDto.setGroupBy(groupBy);

        String order = TypeConversionUtil.getStringValue(ORDERFIELD, this.getModel());
        String orderby = TypeConversionUtil.getStringValue(ORDERBY, this.getModel());
        datasetDto.setOrderBy(order);
        datasetDto.setAsc(orderby);


        // eventArgs must be a JSON object; a missing LIMITCOUNT flag leaves top untouched.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Boolean limitCount = jsonObject.getBoolean(LIMITCOUNT);
        Integer top = TypeConversionUtil.getIntValue(TOPFIELD, this.getModel());
        // Worked examples with limitCount true: top null becomes 100, 250 becomes 100, 0 becomes
        // 100, and 50 stays 50. With the flag false or absent, top is kept as entered, even when
        // null.
        if (Objects.nonNull(limitCount) && limitCount && (Objects.isNull(top) || top>100 || top < 1)) {
            top = 100;
        }
        datasetDto.setTop(top);
        // The dimension default value is stored only for single-valued datasets and only when one
        // has been chosen.
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType) && Objects.nonNull(this.getModel().getValue(DIMDEFAULTVALUE))) {
            String defValue = (String) this.getModel().getValue(DIMDEFAULTVALUE);
            datasetDto.setDefValue(defValue);
        }
        String ebDataSet = (String) this.getModel().getValue(EBDATASET);
        datasetDto.setEbDataset(ebDataSet);

        // The extension model combo holds the id as a string. Its number is looked up in the map
        // for the final source type and data source id, and comes out null if the id is absent.
        Object extendIdStr = this.getModel().getValue(EXTENDMODELSELECT);
        if (Objects.nonNull(extendIdStr)) {
            Long extendId = LongUtil.toLong(extendIdStr.toString());
            datasetDto.setExtendsModelId(extendId);
            Map<String, String> extendMap = getExtendMap(datasetDto.getDataSrcType(), datasetDto.getDataSrcId());
            datasetDto.setExtendsModelNumber(extendMap.get(extendIdStr.toString()));
        }
        // Every dataset built here is marked with the QUERY style.
        datasetDto.setStyle(DatasetStyleEnum.QUERY.getType());
        // The value is set last because it depends on the final data source type and on the
        // dataset type set above.
        setDataSetDaoValue(datasetDto, dataSetType);
    }

    /**
     * Keys are each tuple's third element and values its first. Collectors.toMap throws
     * IllegalStateException if two tuples share a key.
     */
    protected Map<String, String> getExtendMap(String datasrcType, Long modelId) {
        List<Tuple<String, String, String>> data = fidmDimService.getExtendsModel(datasrcType, modelId);
        return data.stream().collect(Collectors.toMap(t -> t.p3, t -> t.p1));
    }


    /**
     * 设置DataSetDao 的 value 的值
     *
     * @param datasetDto
     */
    private void setDataSetDaoValue(DatasetDto datasetDto, String dataSetType) {
        // Integration, voucher and CSV sources take the single-value-select or multi-value field
        // with its edge commas trimmed. CM_TEMPLATE keeps the value set in createDataSetDao, and
        // the integration type behaves like the metadata sources. Every other case uses
        // SINGLEVALUE and, with an extension model, the extension selection.
        String sourceFrom = datasetDto.getDataSrcType();
        // value如果是isc的单值，则根据isc元数据识别单值多行
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceFrom) || DataSrcTypeEnum.EPM_VOUCHER.getType().equals(sourceFrom) || DataSrcTypeEnum.CSV.getType().equals(sourceFrom)) {
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                String singleValSelect = (String) this.getModel().getValue(SINGLEVALSELECT);
                singleValSelect = removeStartAndEndComma(singleValSelect);
                datasetDto.setValue(singleValSelect);
            } else {
                String mulValue = (String) this.getModel().getValue(MULVALUE);
                mulValue = removeStartAndEndComma(mulValue);
                datasetDto.setValue(mulValue);
            }
            return;
        } else if (DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom)) {
            /* 无需设置默认值 */
            return;
        } else if (Objects.nonNull(this.getModel().getValue(TYPE_SELECT))) {
            String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
            if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                    String singleValSelect = (String) this.getModel().getValue(SINGLEVALSELECT);
                    singleValSelect = removeStartAndEndComma(singleValSelect);
                    datasetDto.setValue(singleValSelect);
                } else {
                    String mulValue = (String) this.getModel().getValue(MULVALUE);
                    mulValue = removeStartAndEndComma(mulValue);
                    datasetDto.setValue(mulValue);
                }
                return;
            }
        }
        // For model sources, the plain single value becomes the DTO value when one is set; the
        // extension step below may replace it.
        if (Objects.nonNull(this.getModel().getValue(SINGLEVALUE))) {
            String signleValue = (String) this.getModel().getValue(SINGLEVALUE);
            datasetDto.setValue(signleValue);
        }
        // Collects the ids of selected tree nodes whose parent is "extend". Selected ids "amt" and
        // "qty" become "amt,qty," and then "amt,qty" once the trailing comma is removed.
        if (Objects.nonNull(this.getModel().getValue(EXTENDMODELSELECT))) {
            TreeView treeView = this.getControl(TREEVIEWAP);
            List<Map<String, Object>> selectNodes = treeView.getTreeState().getSelectedNodes();
            StringBuilder stringBuilder = new StringBuilder();
            selectNodes.forEach(treeNode -> {
                String parentNode = (String) treeNode.get("parentid");
                if ("extend".equals(parentNode)) {
                    String nodeId = (String) treeNode.get("id");
                    stringBuilder.append(nodeId);
                    stringBuilder.append(",");
                }
            });

            // Single-valued datasets use the extension return-value field and ignore the collected
            // ids. Multiple-row datasets use the ids only when at least one extension node is
            // selected.
            String datasetType = datasetDto.getType();
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(datasetType)) {
                String singleExtendValue = (String) this.getModel().getValue(SINGLEEXTENDVAL);
                datasetDto.setValue(singleExtendValue);
            } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(datasetType)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
                    datasetDto.setValue(stringBuilder.toString());
                }
            }
        }
    }

    /**
     * 在基础的DataSetDTO的基础上面加上编辑，新增
     *
     * @param dataSetDto
     * @return
     */
    public DatasetDto buildDataSetDto(DatasetDto dataSetDto) {
        // New datasets are returned unchanged. Saved ones are loaded through the operate strategy,
        // their variable numbers are collected, and the stored expression is resolved against the
        // dataset id into tempExpression.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (Objects.nonNull(getFormCustomParam("dataset_id"))) {
            long datasetId = (Long) getFormCustomParam("dataset_id");
            Boolean isCopy = (Boolean) (this.getFormCustomParam(ISCOPY));
            dataSetDto = this.dataSetOperate.buildDataSetDto(dataSetDto, status, datasetId, isCopy);
            // For non-metadata sources that have an extension model, variable-type extension
            // columns stored in the dataset data add their variable numbers to those found in the
            // expression.
            if (!DataSetDisplayUtil.isMetadtaSrcType(dataSetDto)) {
                String expression = dataSetDto.getExpression();
                Set<String> varNums = DatasetServiceHelper.extractVariables(dataSetDto);
                Long extendModeId = dataSetDto.getExtendsModelId();
                if (LongUtil.isValidLong(extendModeId)) {
                    String data = dataSetDto.getData();
                    if (kd.bos.util.StringUtils.isNotEmpty(data)) {
                        DatasetDataVo datasetDataVo = null;
                        try {
                            // A data string that cannot be parsed is logged and surfaced to the
                            // user as a business exception carrying the parser message.
                            datasetDataVo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {
                            });
                        } catch (Exception e) {
                            LOGGER.error(e);
                            throw new KDBizException(e.getMessage());
                        }
                        List<DatasetPropertyVo> datasetPropertyVoList = datasetDataVo.getColumns();
                        if (datasetPropertyVoList.size() > 0) {
                            for (DatasetPropertyVo datasetPropertyVo : datasetPropertyVoList) {
                                String source = datasetPropertyVo.getSource();
                                if ("extend".equals(source)) {
                                    Integer paramType = datasetPropertyVo.getParamType();
                                    // paramType is null-checked first so that unboxing for the
                                    // comparison with the variable code cannot throw.
                                    if (Objects.nonNull(paramType) && ColumnParamTypeEnum.VARIABLE.getCode() == paramType) {
                                        String varNum = datasetPropertyVo.getVarNum();
                                        varNums.add(varNum);
                                    }
                                }
                            }
                        }
                    }
                }
                // The collected numbers replace the DTO's variable set before the expression is
                // resolved.
                dataSetDto.setVarNums(varNums);
                String tempExpression = DatasetServiceHelper.variableResolveOf(expression, datasetId);
                dataSetDto.setTempExpression(tempExpression);
            } else {
                String expression = dataSetDto.getExpression();
                Set<String> varNums = DatasetServiceHelper.extractVariables(dataSetDto);
                String tempExpression = DatasetServiceHelper.variableResolveOf(expression, datasetId);
                dataSetDto.setVarNums(varNums);
                dataSetDto.setTempExpression(tempExpression);
            }
        }
        return dataSetDto;
    }

    /**
     * 获取成员对应的数据
     *
     * @param eventArgs 数据集事件入参
     */
    protected void getMemberData(String eventArgs) {
        // eventArgs carries the dimension id, number, search text and member model. The model
        // select must hold a numeric string, and a missing budget dataset is passed as an empty
        // string.
        JSONObject dataObj = new JSONObject();
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long modelId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));
        Object dataSet = this.getModel().getValue(EBDATASET);
        String ebDataset = Objects.nonNull(dataSet) ? dataSet.toString() : "";
        String dataSrcType = (String) this.getModel().getValue("sourcefrom");
        Long dimId = jsonObject.getLong("id");
        String number = jsonObject.getString("number");
        String search = jsonObject.getString("search");
        String entityName = jsonObject.getString("memberModel");
        List<Map<String, Object>> memberList = DataSetDisplayUtil.getMemberData(
                this.getView(),
                dataSrcType,
                modelId,
                dimId,
                ebDataset,
                number,
                entityName,
                search);

        dataObj.put("member", memberList);

        // The payload bundles the member list, the range options for the source type and the
        // CASCADER_DATA_MEMBER marker, so the front end can tell what it received.
        dataObj.put("range", DataSetDisplayUtil.getRangeData(dataSrcType));
        dataObj.put("dataType", PropsDataType.CASCADER_DATA_MEMBER.toString());
        // The current server time is added under "t" with each payload.
        dataObj.put("t", TimeServiceHelper.now());
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        DataSetDisplayUtil.sendToVue(dataObj, custom);
    }

    /**
     * 成员对象
     */
    static class MemberInfo implements Serializable {
        /**
         * 成员ID
         */
        public Long id;
        /**
         * 成员名称
         */
        public String name;
        /**
         * 成员编码
         */
        public String number;
        /**
         * 维度
         */
        public String dimension;
        /**
         * 层级
         */
        public String label;
        /**
         * 序号
         */
        public String dseq;

        /**
         * Range of the member, kept as text like the other descriptive fields; MemberInfo is
         * Serializable and is used as the value type of the default-member map in conversionData.
         */
        public String range;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDseq() {
            return dseq;
        }

        public void setDseq(String dseq) {
            this.dseq = dseq;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }
    }

    /**
     * 数据集树转化成前端所需数据
     *
     * @param select 选择节点
     * @return Map<String, List<Map<String, Object>>>
     */
    protected Map<String, List<Map<String, Object>>> conversionData(List<CheckTreeNodeInfo> select) {
        // Turns the checked tree nodes into front-end data. The "extend" group gets a synthetic
        // DimInfo; every other dimension is matched by id and given its member list and ranges.
        String dataSrcType = (String) this.getModel().getValue("sourcefrom");  // 数据源类型
        Long modelId = Long.valueOf((String) this.getModel().getValue(MODELSELECT));  // 模型id
        String dataSet = this.getModel().getValue(EBDATASET) == null ? "" : this.getModel().getValue(EBDATASET).toString();
        Map<String, List<Map<String, Object>>> result = DataSetDisplayUtil.conversionTreeData(select);
        List<Map<String, Object>> dimList = result.get("dimList");
        // Nothing is put into this map here, so each dimension's "default" entry is null.
        Map<String, List<MemberInfo>> dimDefaultMap = Maps.newHashMapWithExpectedSize(11);
        dimList.forEach(dim -> {
            String dimId = dim.get("dimId").toString();
            // The extension group has no real dimension behind it, so it gets a DimInfo numbered
            // "extend" with a localized name, and no members are fetched for it.
            if ("extend".equals(dimId)) {
                DimInfo dimInfo=new DimInfo();
                dimInfo.setNumber("extend");
                dimInfo.setName(ResManager.loadKDString("拓展维","DataSetDisplayPlugin_2","epm-far-formplugin"));
                dim.put("dimInfo", dimInfo);
                return;
            }
            // The dimension list is rebuilt for each selected dimension, and the source-entity
            // dimension is appended so that its id can match too.
            List<DimInfo> dimInfo = getDimInfo();
            dimInfo.add(SEUtils.getSEDimInfo());
            // The first DimInfo whose id equals the node's dimId is used; the member query below
            // reads its number and member model.
            List<DimInfo> collect = dimInfo.stream().filter(v -> v.getDimId().equals(dimId)).collect(Collectors.toList());
            DimInfo dimInfo1 = null;
            if (!collect.isEmpty()) {
                dimInfo1 = collect.get(0);
            }
            dim.put("dimInfo", dimInfo1);
            List<Map<String, Object>> memberData = DataSetDisplayUtil.getMemberData(this.getView(), dataSrcType, modelId, Long.parseLong(dimId), dataSet,dimInfo1.getNumber(),dimInfo1.getMemberModel(),"");
            dim.put("member", memberData);
            dim.put("range", DataSetDisplayUtil.getRangeData(dataSrcType));
            dim.put("default", dimDefaultMap.get(dimId));
        });
        return result;
    }


    protected List<DimInfo> getDimInfo() {
        // Passes both the raw source type and the template-adjusted one to the utility, together
        // with the cached page, hidden and dimension-map strings and the extension model value.
        Object datasrcid = this.getModel().getValue("modelselect");
        Long modelSelectId = LongUtil.toLong(datasrcid);
        String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        // 如果是模板类型，则获取模板的类型
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
        // A consolidation template overrides the source type with CM_TEMPLATE, and a report
        // template with RPT_TEMPLATE; the second check runs last and so wins if both match.
        if (DataSetDisplayUtil.isCMTemplate(this.getModel())) {
            sourceFrom = DataSrcTypeEnum.CM_TEMPLATE.getType();
        }
        if (DataSetDisplayUtil.isRPTTemplate(this.getModel())) {
            sourceFrom = DataSrcTypeEnum.RPT_TEMPLATE.getType();
        }
        String pageDimStr = this.getPageCache().get(PAGE_DIM);
        String extendModelValue = TypeConversionUtil.getStringValue(EXTENDMODELSELECT, this.getModel());
        IDataModel dataModel = this.getModel();
        String dataSetNumber = dataSetOperate.getStringValue(EBDATASET, dataModel);
        String hiddenDimStr = this.getPageCache().get(HIDE_DIM);
        String dimensionMap = getPageCache().get(DIMENSION_MAP);
        List<DimInfo> dimInfo = DataSetDisplayUtil.getDimInfo(modelSelectId, dataSrcType, dataSetNumber, sourceFrom, pageDimStr, hiddenDimStr,dimensionMap,extendModelValue);
        return dimInfo;
    }


    /**
     * 构建下拉框
     *
     * @param dims         显示搜索
     * @param comboEditKey 下拉框key值
     */
    @SuppressWarnings("Duplicates")
    protected void buildComboEdit(List<String> dims, String comboEditKey) {
        // Builds combo items from dimension short numbers using the model's dimension names. It
        // adds the measure item or extension-field items by combo, and it appends their keys to
        // the caller's dims list. A null or empty dims list leaves the combo empty.
        ComboEdit comboEdit = this.getControl(comboEditKey);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        if (dims != null && dims.size() > 0) {
            String extend = this.getPageCache().get(EXISTEXTEDNMODELITEMCACHE);
            Object extendModel = this.getModel().getValue(EXTENDMODELSELECT);
            Long modelSelectId = LongUtil.toLong(this.getModel().getValue(MODELSELECT));
            String dataSrcType = TypeConversionUtil.getStringValue("sourcefrom", this.getModel());
            String type = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId).getType();
            List<DimensionInfo> dimList = new ModelStrategyEx(modelSelectId, type).getDim().getDimList();
            // Short numbers become display names; Collectors.toMap throws if two dimensions share
            // a short number.
            Map<String, String> shortNumberMap = dimList.stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getName));
            // Every source except the budget model offers the source-organization pseudo-dimension
            // under the key "SE".
            if (!DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
                shortNumberMap.put("SE", ResManager.loadKDString("来源组织", "SourceEntity", "epm-far-business", new Object[0]));
            }
            for (String dim : dims) {
                if (shortNumberMap.containsKey(dim)) {
                    items.add(new ComboItem(new LocaleString(shortNumberMap.get(dim)), dim));
                }
            }

            // The ordering combo gets the measure item only when no extension model is chosen,
            // whether the value is null or an empty string.
            if (ORDERFIELD.equals(comboEditKey) && (Objects.isNull(extendModel) || "".equals(extendModel))) {
                items.add(new ComboItem(new LocaleString(ResManager.loadKDString("度量值", "DatasetMultiLineShowPlugin_0", "epm-far-formplugin")), MONEY));
                dims.add(MONEY);
            } else if (Objects.nonNull(extend) && Objects.nonNull(extendModel)) {
                TreeView treeView = this.getControl(TREEVIEWAP);
                List<Map<String, Object>> selectNodes = treeView.getTreeState().getSelectedNodes();
                // 分组时下拉框里的拓展维需要和选择树中一致
                List<Map<String, Object>> extendNodes = selectNodes.stream().filter(a -> "extend".equals(a.get("parentid"))).collect(Collectors.toList());

                // 下拉框里的拓展维数值和文本分离，分类
                if (GROUPBY.equals(comboEditKey)) {
                    // The grouping combo lists only selected extension fields that are not in the
                    // numeric set, that is text fields. Without the cached set, no extension items
                    // are added.
                    String extendNumTypeCache = this.getPageCache().get(EXTENDNUMTYPE);
                    if (kd.bos.util.StringUtils.isNotEmpty(extendNumTypeCache)) {
                        Set<String> extendNumSet = SerializationUtils.fromJsonString(extendNumTypeCache, Set.class);
                        // Example: selected extension nodes amt (numeric) and remark (text).
                        // Grouping gets remark. Ordering gets both when grouping is blank, and
                        // only amt when grouping is set.
                        List<Map<String, Object>> filterExtendNodes = selectNodes.stream().filter(a -> "extend".equals(a.get("parentid")) && !extendNumSet.contains(a.get("id"))).collect(Collectors.toList());
                        filterExtendNodes.forEach(extendNode -> {
                            String nodeId = (String) extendNode.get("id");
                            dims.add(nodeId);
                            String nodeText = (String) extendNode.get("text");
                            items.add(new ComboItem(new LocaleString(nodeText), nodeId));
                        });
                    }
                } else {
                    // With no grouping chosen, every selected extension node can be used for
                    // ordering. Once grouping is set, only the numeric fields are offered.
                    if (StringUtils.isBlank(this.getModel().getValue(GROUPBY))) {
                        extendNodes.forEach(extendNode -> {
                            String nodeId = (String) extendNode.get("id");
                            dims.add(nodeId);
                            String nodeText = (String) extendNode.get("text");
                            items.add(new ComboItem(new LocaleString(nodeText), nodeId));
                        });
                    } else {
                        String extendNumTypeCache = this.getPageCache().get(EXTENDNUMTYPE);
                        if (kd.bos.util.StringUtils.isNotEmpty(extendNumTypeCache)) {
                            Set<String> extendNumSet = SerializationUtils.fromJsonString(extendNumTypeCache, Set.class);
                            List<Map<String, Object>> filterExtendNodes = selectNodes.stream().filter(a -> "extend".equals(a.get("parentid")) && extendNumSet.contains(a.get("id"))).collect(Collectors.toList());
                            filterExtendNodes.forEach(extendNode -> {
                                String nodeId = (String) extendNode.get("id");
                                dims.add(nodeId);
                                String nodeText = (String) extendNode.get("text");
                                items.add(new ComboItem(new LocaleString(nodeText), nodeId));
                            });
                        }
                    }
                }
            }
            // Both branches set the list, so an empty dims list clears any items left from before.
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(items);
        }
    }

    /**
     * TODO: 主表清除值
     *
     * @param params 参数数组
     */
    protected void clearValue(String... params) {

        // Sets each named field to null; names that are not fields of the model are passed
        // straight to setValue.
        for (String param : params) {
            this.getModel().setValue(param, null);
        }

    }

    /**
     * TODO: 下拉框清除值
     *
     * @param params 参数数组
     */
    protected void clearComboEdit(String... params) {
        // Gives each combo the same empty item list and clears its value; every key must name an
        // existing combo, since the control is not null-checked.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(16);
        for (String param : params) {
            ComboEdit comboEdit = this.getControl(param);
            comboEdit.setComboItems(items);
            this.getModel().setValue(param, null);
        }
    }


    /**
     * 数据源类型修改时候的属性值修改
     */
    @SuppressWarnings("Duplicates")
    protected void setSourceFromPropertyChanged() {

        // Empties the item lists of combos that depend on the data source. Only the budget dataset
        // and EMR business model values are also reset, and each control is null-checked because
        // it may be absent from a form.
        ComboEdit extendmodelselectComboEdit = this.getControl(EXTENDMODELSELECT);
        if (Objects.nonNull(extendmodelselectComboEdit)) {
            extendmodelselectComboEdit.setComboItems(null);
        }

        //预算数据集
        ComboEdit ebdatasetModel = this.getControl(EBDATASET);
        if (Objects.nonNull(ebdatasetModel)) {
            ebdatasetModel.setComboItems(null);
            Object ebdataSetValue = this.getModel().getValue(EBDATASET);
            if (Objects.nonNull(ebdataSetValue)) {
                this.getModel().setValue(EBDATASET, null);
            }
        }

        //管报业务模型
        ComboEdit emrBizModel = this.getControl(EMRBIZMODEL);
        if (Objects.nonNull(emrBizModel)) {
            emrBizModel.setComboItems(null);
            Object emrDataSetValue = this.getModel().getValue(EMRBIZMODEL);
            if (Objects.nonNull(emrDataSetValue)) {
                this.getModel().setValue(EMRBIZMODEL, null);
            }
        }

        ComboEdit groupbyComboEdit = this.getControl(GROUPBY);
        if (Objects.nonNull(groupbyComboEdit)) {
            groupbyComboEdit.setComboItems(null);


        }
        ComboEdit orderfieldCcomboEdit = this.getControl(ORDERFIELD);
        if (Objects.nonNull(orderfieldCcomboEdit)) {
            orderfieldCcomboEdit.setComboItems(null);
        }
        ComboEdit mulFieldCcomboEdit = this.getControl(MULVALUE);
        if (Objects.nonNull(mulFieldCcomboEdit)) {
            mulFieldCcomboEdit.setComboItems(null);
        }
        ComboEdit singleExtenddCcomboEdit = this.getControl(SINGLEEXTENDVAL);
        if (Objects.nonNull(singleExtenddCcomboEdit)) {
            singleExtenddCcomboEdit.setComboItems(null);
        }
        ComboEdit singlevalselectComboEdit = this.getControl(SINGLEVALSELECT);
        if (Objects.nonNull(singlevalselectComboEdit)) {
            singlevalselectComboEdit.setComboItems(null);
        }
    }


    /**
     * 是否是模板类型
     *
     * @return true or false
     */
    protected boolean isTemplate() {
        // A blank type select means the dataset is not a template; otherwise its string form is
        // compared with the TEMPLATE index.
        Object value = this.getModel().getValue(TYPE_SELECT);
        if (StringUtils.isBlank(value)) {
            return false;
        }
        return Objects.equals(DatasetModelTypeEnum.TEMPLATE.getIndex(), value.toString());
    }

    /**
     * 初始化树节点
     *
     * @param dimInfoList
     * @param operate
     * @return
     */
    @SuppressWarnings("Duplicates")
    protected List<TreeNode> initTreeNode(List<DimInfo> dimInfoList, String operate) {
        // Unchecks the old selection and adds a fresh root "root". It then builds the dimension
        // nodes, the extension nodes and, when allowed, the measure node, refreshes and expands
        // the root, and caches the root and the flat node list.
        TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
        // 多维数据集维度初始化，需要uncheck掉已勾选的节点
        List<String> selectedNodeId = ((TreeView) this.getView().getControl(TREEVIEWAP)).getTreeState().getSelectedNodeId();
        // Previously selected node ids are unchecked first so that ticks from an earlier dimension
        // set are not carried into the new tree.
        tree.uncheckNodes(selectedNodeId);

        TreeNode root = new TreeNode();
        root.setId("root");
        tree.addNode(root);
        List<TreeNode> allTreeNodeList = Lists.newArrayListWithExpectedSize(10);
        // 获取维度的自定义属性值
        DynamicObjectCollection memberProperties = getCustomMemberProperties(dimInfoList);
        String dataSrcType = (String) this.getModel().getValue("sourcefrom");
        boolean isTemplate = isTemplate();

        for (DimInfo dimInfo : dimInfoList) {
            List<TreeNode> treeNodeList = DataSetDisplayUtil.createDimensionNode(dimInfo, memberProperties, root, DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType),isTemplate);
            allTreeNodeList.addAll(treeNodeList);
        }

        String existExtendModel = this.getPageCache().get(EXISTEXTEDNMODELITEMCACHE);
        // Extension nodes are added only when the extension-model cache flag holds any value and
        // the source is a consolidation model or its template.
        if (Objects.nonNull(existExtendModel)
                && (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.CM_TEMPLATE.getType().equals(dataSrcType))) {
            List<TreeNode> treeNodeList = createExtendNode(root, operate);
            if (treeNodeList.size() > 0) {
                allTreeNodeList.addAll(treeNodeList);
            }
        }
        Object extendModelSelect = this.getModel().getValue(EXTENDMODELSELECT);
        Object area = this.getModel().getValue(AREA);
        // 当没有拓展模型和区域时才展示增加度量值
        if (StringUtils.isBlank(extendModelSelect) && StringUtils.isBlank(area) &&
                (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)
                    || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)
                    || DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType))) {
            String fmoneyName = ResManager.loadKDString("度量值", "DatasetMultiLineShowPlugin_0", "epm-far-formplugin");
            TreeNode fmoneyTreeNode = BCMTreeUtils.createTreeNode("fmoney", fmoneyName, fmoneyName, "extend");
            fmoneyTreeNode.setIcon(NUMTYPE);
            // The measure node uses the numeric icon and is created disabled.
            fmoneyTreeNode.setDisabled(true);
            root.addChild(fmoneyTreeNode);
            allTreeNodeList.add(fmoneyTreeNode);
        }
        // The root is added again after its children are attached, and updateNode sends the filled
        // tree to the page.
        tree.addNode(root);
        tree.updateNode(root);
        tree.expand("root");

        // The root is cached as serialized JSON and the flat list under "treeList", so later
        // requests can rebuild or search the tree.
        this.getPageCache().put(ROOTNODECACHE, SerializationUtils.toJsonString(root));
        this.getPageCache().put("treeList", JSONObject.toJSONString(allTreeNodeList));
        return allTreeNodeList;
    }

    /**
     * Gives an empty list unless an extension model is chosen and the call comes from INIT. In
     * that case, source-organization nodes (for non-templates) come first, then the extension
     * field nodes.
     */
    private List<TreeNode> createExtendNode(TreeNode root, String operate) {
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);
        Object extendModel = this.getModel().getValue(EXTENDMODELSELECT);
        if (extendModel != null
                && extendModel != ""
                && INIT.equals(operate)
        ) {
            // 非模板时添加来源组织节点
            if (!isTemplate()) {
                treeNodeList.addAll(SEUtils.getSETreeNodes(root));
            }

            List<TreeNode> secondNodeList = createExtendModelNode(root);
            treeNodeList.addAll(secondNodeList);
        }
        return treeNodeList;
    }

    // 处理来源组织数据
    public static void buildSE(String evt, DatasetDto datasetDto, List<Map<String, Object>> select) {

        // evt must hold a JSON string array under "dim". Members whose dimNumber is "SourceEntity"
        // mark the DTO as having a source organization and are written into the data's
        // SourceEntityVo.
        JSONObject jsonObject = JSON.parseObject(evt);
        List<Map<String,String>> members = JSON.parseObject(jsonObject.getString("dim"), new TypeReference<List<Map<String,String>>>(){});
        List<Map<String, String>> sources = members.stream().filter(v -> "SourceEntity".equals(v.get("dimNumber"))).collect(Collectors.toList());
        // With no source-organization members in the event, the flag is still set when the
        // selection contains the source-entity node or when the stored data has a SourceEntity
        // column, with an empty SourceEntityVo in either case.
        if(sources.isEmpty()) {
            // 如果event为空，且select包含来源组织，则设置有来源组织事件
            if(CollectionUtils.isEmpty(select)){
                return ;
            }
            String data = datasetDto.getData();
            boolean hasSe = select.stream().anyMatch(t -> SEUtils.SE_ID.toString().equals(t.get("id")));
            if(hasSe) {
                DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
                datasetDto.setHasSourceOrg(true);
                SourceEntityVo sourceEntityVo = new SourceEntityVo();
                datasetDataVo.setSourceEntityVo(sourceEntityVo);
                datasetDto.setData(JSON.toJSONString(datasetDataVo));
                return;
            }
            //如果没找到并且data中设置了来源组织，设置事件
            if(StringUtils.isEmpty(data) || StringUtils.isBlank(data)) {
                return;
            }
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
            // Data with no columns, or no column whose source is SourceEntity, leaves the DTO
            // unchanged.
            if(columns==null || columns.isEmpty()) {
                return;
            }
            List<DatasetPropertyVo> collect = columns.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
            if(collect.isEmpty()) {
                return;
            }
            datasetDto.setHasSourceOrg(true);
            SourceEntityVo sourceEntityVo = new SourceEntityVo();
            datasetDataVo.setSourceEntityVo(sourceEntityVo);
            datasetDto.setData(JSON.toJSONString(datasetDataVo));
            return;
        }
        // 找到来源组织，则设置有来源组织事件
        datasetDto.setHasSourceOrg(true);
        List<DimMemberInfo> mbers = new ArrayList<>(12);
        SourceEntityVo sourceEntityVo = new SourceEntityVo();
        for(Map<String, String> source : sources){
            // Each event member is converted with String.valueOf before the checks and parsing
            // below.
            String id = String.valueOf(source.get("id"));
            if (StringUtils.isNotEmpty(id)) {
                DimMemberInfo dims = new DimMemberInfo();
                dims.setId(Long.parseLong(String.valueOf(source.get("id"))));
                dims.setName(String.valueOf(source.get("name")));
                dims.setNumber(String.valueOf(source.get("number")));
                // Range 10 is the default, replaced by the RangeEnum value when the member carries
                // a non-empty range number.
                dims.setRange(10);
                if (StringUtils.isNotEmpty(String.valueOf(source.get("range")))) {
                    dims.setRange(RangeEnum.getRangeByNumber(String.valueOf(source.get("range"))).getValue());
                }
                mbers.add(dims);
            }
        }
        sourceEntityVo.setMembers(mbers);
        String data = datasetDto.getData();
        // Existing data keeps its other content and only gains the source-entity block; blank data
        // is replaced by a new DatasetDataVo that holds just that block.
        if(!StringUtils.isEmpty(data) && StringUtils.isNotBlank(data)) {
            DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
            datasetDataVo.setSourceEntityVo(sourceEntityVo);
            datasetDto.setData(JSON.toJSONString(datasetDataVo));
        } else {
            DatasetDataVo datasetDataVo = new DatasetDataVo();
            datasetDataVo.setSourceEntityVo(sourceEntityVo);
            datasetDto.setData(JSON.toJSONString(datasetDataVo));
        }
    }

    private List<TreeNode> createExtendModelNode(TreeNode extendNode) {
        // Parses the extension model select, refreshes extSelects, and turns each field tuple
        // (number, name, type) into a child of the given node with parent id "extend".
        IDataModel dataModel = this.getModel();
        long dataSrcId = dataSetOperate.getLongValue(MODELSELECT, dataModel);
        String dataSrcType = dataSetOperate.getStringValue("sourcefrom", dataModel);
        Long extendModelSelect = Long.parseLong((String) this.getModel().getValue(EXTENDMODELSELECT));
        extSelects= fidmDimService.getExtendsFields(dataSrcType, dataSrcId, extendModelSelect,"");

        List<Tuple<String, String, String>> tuples = fidmDimService.getExtendsFieldstTuple(dataSrcType, dataSrcId, extendModelSelect);
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);
        Set<String> extendNumType = Sets.newHashSetWithExpectedSize(tuples.size());
        tuples.forEach(tuple -> {
            //拓展维表项编码; 拓展维表项名称; 拓展维表项类型
            String number = tuple.p1;
            String name = tuple.p2;
            String type = tuple.p3;
            String coin = NUMTYPE;
            // Only the type "text" gets the text icon; every other type counts as numeric and its
            // number goes into the EXTENDNUMTYPE set.
            if ("text".equals(type)) {
                coin = "kdfont kdfont-qushu2";
            }
            if (NUMTYPE.equals(coin)) {
                extendNumType.add(number);
            }
            TreeNode extendChildNode = new TreeNode();
            extendChildNode.setId(number);
            extendChildNode.setText(name);
            extendChildNode.setIcon(coin);
            extendChildNode.setParentid("extend");
            treeNodeList.add(extendChildNode);
            extendNode.addChild(extendChildNode);
        });
        // The numeric set is cached so that buildComboEdit can later tell numeric fields from text
        // fields without querying again.
        this.getPageCache().put(EXTENDNUMTYPE, SerializationUtils.toJsonString(extendNumType));
        return treeNodeList;
    }

    /**
     * 获取维度的自定义属性值
     * @param dimInfoList
     * @return
     */
    @SuppressWarnings("Duplicates")
    protected DynamicObjectCollection getCustomMemberProperties(List<DimInfo> dimInfoList) {
        // Collects the distinct dimension ids and queries the level-0 rows of
        // bcm_definedpropertyvalue for those dimensions, returning id, name, number and dimension.
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(dimInfoList.size());
        dimInfoList.forEach(dim -> {
            Long dimId = dim.getId();
            dimIds.add(dimId);
        });
        QFilter dimFilter = new QFilter("dimension", "in", dimIds);
        QFilter levelFilter = new QFilter("level", "=", 0);
        DynamicObjectCollection memberProperties = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,name,number,dimension", new QFilter[]{dimFilter, levelFilter});
        return memberProperties;
    }

    /**
     * 如果是单值，则执行这个拓展维逻辑，取返回值字段
     * 如果不是，则执行原本逻辑，取拓展维编号
     *
     * @param dataSetDto
     * @return
     */
    protected String getExtendColumn(DatasetDto dataSetDto) {
        // Single-valued datasets with an extension model take the utility's extension data when it
        // is non-empty; all others keep the DTO value.
        Boolean isSingleExtend = isSingleExtend(dataSetDto);
        String extendValue = dataSetDto.getValue();
        if (isSingleExtend) {
            String extendCustom = DataSetDisplayUtil.getExtendData(dataSetDto);
            if (kd.bos.util.StringUtils.isNotEmpty(extendCustom)) {
                extendValue = extendCustom;
            }
        }

        return extendValue;
    }

    /**
     * True only for single-valued datasets whose extension model id is non-null and non-zero.
     */
    protected Boolean isSingleExtend(DatasetDto dataSetDto) {
        String dataSetType = (String) this.getView().getFormShowParameter().getCustomParam("dataset_type");

        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
            Long extendModelSelectId = dataSetDto.getExtendsModelId();
            if (Objects.nonNull(extendModelSelectId) && extendModelSelectId != 0) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 设置回传对象
     * @param result
     */
    protected void setFormShowCustomParam(String result) {
        // Opens the multi-line preview form built by setFormShowParameter, passing the result
        // string under RESULT.
        FormShowParameter formShowParameter = setFormShowParameter();
        formShowParameter.setCustomParam(RESULT, result);
        getView().showForm(formShowParameter);
    }

    /**
     * 设置返回内容
     * @return
     */
    protected FormShowParameter setFormShowParameter() {
        // The preview opens inside the dataset table panel as a child of this page and receives
        // the model id as a string.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(DATASETTABLEFLEXPANELAP);
        String formId = "fidm_preview_multi_line";
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        IDataModel dataModel = this.getModel();
        Long modelId = dataSetOperate.getLongValue(MODELSELECT, dataModel);
        formShowParameter.setCustomParam("dmmodelid", "" + modelId);
        return formShowParameter;
    }

    /**
     * 查询数据，检查模型选择和数据源确定
     *
     * @return
     */
    protected Boolean queryMetaResultCheck(DatasetDto datasetDto) {
        // Only integration metadata needs an extra check here: without a chosen object, a tip is
        // shown and false is returned.
        String dataSrcType = datasetDto.getDataSrcType();
        // 如果选择了集成对象模型
        if (DataSrcTypeEnum.ISC_METADATA.getType().equals(dataSrcType)) {
            // 没选择集成对象，则进行提示
            if (Objects.isNull(this.getModel().getValue(ISCMETADATA))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择集成对象。", "DataSetDisplayPlugin_36", "epm-far-formplugin", new Object[0]));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Type select "2" skips the check. Consolidation and report models with a valid extension
     * model need at least one selected extension node and, for single-valued datasets, a return
     * value; each failure shows a tip and returns false.
     */
    protected Boolean commonCheck() {
        String sourceFrom = (String) this.getModel().getValue("sourcefrom");
        String typeSelect = (String) this.getModel().getValue("typeselect");
        // 类型为2时不校验拓展维
        if ("2".equals(typeSelect)) {
            return Boolean.TRUE;
        }
        if ((DataSrcTypeEnum.MERGE_MODEL.getType().equals(sourceFrom)
                || DataSrcTypeEnum.RPT_MODEL.getType().equals(sourceFrom))
                && LongUtil.isvalidLong(this.getModel().getValue(EXTENDMODELSELECT))) {
            String modelSelectValue = (String) this.getModel().getValue(EXTENDMODELSELECT);
            if ("".equals(modelSelectValue)) {
                return Boolean.TRUE;
            }
            String dataSetType = (String)this.getFormCustomParam("dataset_type");
            List<Map<String, Object>> selectNodeList = ((TreeView) this.getView().getControl(TREEVIEWAP)).getTreeState().getSelectedNodes();
            List<Map<String, Object>> collect = selectNodeList.stream().filter(a -> "extend".equals(a.get("parentid"))).collect(Collectors.toList());
            if (collect.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择度量值。", "DataSetDisplayPlugin_38", "epm-far-formplugin", new Object[0]));
                return Boolean.FALSE;
            }
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(dataSetType)) {
                Object signleExtendVal = this.getModel().getValue(SINGLEEXTENDVAL);
                if (Objects.isNull(signleExtendVal)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择返回值。", "DataSetDisplayPlugin_37", "epm-far-formplugin", new Object[0]));
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 重置查询条件
     */
    protected void reset() {
        // Clears the query fields and the cached variables, then tells the front-end control to
        // reset its tree and result; the sort direction is left unchanged.
        this.getModel().setValue(TEXTAREAFIELD, null);
        this.getModel().setValue(DETAILFIELD, null);
        this.getModel().setValue(GROUPBY, null);
        this.getModel().setValue(ORDERFIELD, null);
        this.getModel().setValue(TOPFIELD, null);
        this.getModel().setValue(SINGLEEXTENDVAL, null);
        this.getModel().setValue(MULVALUE, null);
        this.getModel().setValue(SINGLEVALSELECT, null);

        //清除树和value
        this.getPageCache().remove(VAR_SELECT);
        CustomControl custom = this.getView().getControl("customcontrolap");
        DataSetDisplayUtil.sendToVue(PropsDataType.CASCADER_DATA_RESET.toString(), custom);
    }

    /**
     * 保存前校验是否已选择字段
     *
     * @return
     */
    protected Boolean beforeSave() {
        // Saving is refused with a tip when no tree node is selected.
        TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
        if (CollectionUtils.isEmpty(tree.getTreeState().getSelectedNodeId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置字段与过滤条件。", "DataSetDisplayPlugin_19", "epm-far-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    protected void checkExist() {

        // Throws a business exception at the first missing required field. A model is required for
        // every source except integration metadata, voucher and CSV. Single-valued metadata-like
        // and integration datasets also need the single-value select.
        checkNotBlank("sourcefrom");
        String sourceFrom = TypeConversionUtil.getStringValue("sourcefrom", getModel());
        if (!Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), sourceFrom) &&
                !Objects.equals(DataSrcTypeEnum.EPM_VOUCHER.getType(), sourceFrom) &&
                !Objects.equals(DataSrcTypeEnum.CSV.getType(), sourceFrom)
        ) {
            checkHasLongValue(MODELSELECT);
        }

        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(this.getFormCustomParam("dataset_type"))
                && (Objects.equals(DataSrcTypeEnum.ISC_METADATA.getType(), sourceFrom) || Objects.equals(DataSrcTypeEnum.EPM_VOUCHER.getType(), sourceFrom)
                || Objects.equals(DataSrcTypeEnum.CSV.getType(), sourceFrom))) {
            checkNotBlank(SINGLEVALSELECT);
        }
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(this.getFormCustomParam("dataset_type"))
                && Objects.nonNull(this.getModel().getValue(TYPE_SELECT))) {
            String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
            if (DatasetModelTypeEnum.INTEGRATION.getIndex().equals(typeSelect)) {
                checkNotBlank(SINGLEVALSELECT);
            }
        }


        // For a consolidation model, the template type needs a template id and an area, and the
        // extension type needs an extension model id.
        if (Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), sourceFrom)) {
            String typeSelect = (String) this.getModel().getValue(TYPE_SELECT);
            if (DatasetModelTypeEnum.TEMPLATE.getIndex().equals(typeSelect)) {
                checkHasLongValue(TEMPLATE);
                checkNotBlank(AREA);
            } if (DatasetModelTypeEnum.EXTEND.getIndex().equals(typeSelect)) {
                checkHasLongValue(EXTENDMODELSELECT);
            }
        }

        // 数据源类型预算模型，必须选择模型，预算数据集
        if (Objects.equals(DataSrcTypeEnum.EB_MODEL.getType(), sourceFrom)) {
            checkHasLongValue(MODELSELECT);
            checkNotBlank(EBDATASET);
        }

        // 数据源类型管报体系模型，必须选择模型，管报数据集
        if (Objects.equals(DataSrcTypeEnum.EMR_MODEL.getType(), sourceFrom)) {
            checkHasLongValue(MODELSELECT);
            checkNotBlank(EMRBIZMODEL);
        }

        if (Objects.equals(DataSrcTypeEnum.MERGE_MODEL.getType(), sourceFrom) || Objects.equals(DataSrcTypeEnum.RPT_MODEL.getType(), sourceFrom)) {
            checkHasLongValue(MODELSELECT);
        }

    }

    /**
     * A field counts as blank when its string form is blank.
     */
    private void checkNotBlank(String... params) {
        for (String param : params) {
            if (StringUtils.isBlank(TypeConversionUtil.getStringValue(param, getModel()))) {
                throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[0]));
            }
        }
    }

    /**
     * A field passes only when LongUtil accepts its value as a valid long id.
     */
    private void checkHasLongValue(String... params) {
        for (String param : params) {
            Object value = getModel().getValue(param);
            if (!LongUtil.isvalidLong(value)) {
                throw new KDBizException(ResManager.loadKDString("请完善必填字段。", "DataSetDisplayPlugin_25", "epm-far-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 去除开始和结尾的‘，’
     */
    protected String removeStartAndEndComma(String exp) {
        // Removes at most one comma from each end: ",a,b," becomes "a,b" and ",,a" becomes ",a".
        // Null or empty input is returned unchanged.
        if (kd.bos.util.StringUtils.isNotEmpty(exp)) {
            if (exp.startsWith(",")) {
                exp = exp.substring(1);
            }
            if (exp.endsWith(",")) {
                exp = exp.substring(0, exp.length() - 1);
            }
        }
        return exp;
    }


    /**
     * 数据集构建公式需要校验的数据
     *
     * @return 是否能弹出公式构建页面
     */
    public boolean checkBuildFormula() {
        // Throws a business exception naming the first missing requirement. Only consolidation,
        // report, budget and integration sources can build formulas; any other source is rejected.
        Object sourcefrom = this.getModel().getValue("sourcefrom");
        if (Objects.isNull(sourcefrom)) {
            throw new KDBizException(ResManager.loadKDString("请先选择数据来源。", "DataSetDisplayPlugin_401", "epm-far-formplugin", new Object[0]));
        }

        String sourceType = sourcefrom.toString();
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(sourceType)) {
            Object modelselect = this.getModel().getValue(MODELSELECT);
            if (Objects.isNull(modelselect)) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataSetDisplayPlugin_42", "epm-far-formplugin", new Object[0]));
            }
            Object typeselect = this.getModel().getValue(TYPE_SELECT);
            if (Objects.isNull(typeselect)) {
                throw new KDBizException(ResManager.loadKDString("请先选择模型。", "DataSetDisplayPlugin_43", "epm-far-formplugin", new Object[0]));
            } else {
                // Consolidation type "1" needs an extension model, types "2" and "3" are rejected,
                // and any other type passes.
                if ("1".equals(typeselect.toString())) {
                    Object extendmodelselect = this.getModel().getValue(EXTENDMODELSELECT);
                    if (Objects.isNull(extendmodelselect)) {
                        throw new KDBizException(ResManager.loadKDString("请先选择拓展维模型。", "DataSetDisplayPlugin_44", "epm-far-formplugin", new Object[0]));
                    }
                } else if ("2".equals(typeselect.toString()) || "3".equals(typeselect.toString())) {
                    throw new KDBizException(ResManager.loadKDString("暂不支持当前模型。", "DataSetDisplayPlugin_45", "epm-far-formplugin", new Object[0]));
                }
            }
        } else if (DataSrcTypeEnum.RPT_MODEL.getType().equals(sourceType)) {
            Object modelselect = this.getModel().getValue(MODELSELECT);
            if (Objects.isNull(modelselect)) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataSetDisplayPlugin_42", "epm-far-formplugin", new Object[0]));
            }
        } else if (DataSrcTypeEnum.EB_MODEL.getType().equals(sourceType)) {
            Object modelselect = this.getModel().getValue(MODELSELECT);
            if (Objects.isNull(modelselect)) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataSetDisplayPlugin_42", "epm-far-formplugin", new Object[0]));
            }
            Object typeselect = this.getModel().getValue(EBDATASET);
            if (Objects.isNull(typeselect)) {
                throw new KDBizException(ResManager.loadKDString("请先选择模型。", "DataSetDisplayPlugin_43", "epm-far-formplugin", new Object[0]));
            }
        } else if (DataSrcTypeEnum.ISC_METADATA.getType().equals(sourceType)) {
            Object metadatatype = this.getModel().getValue(METADATATYPE);
            if (Objects.isNull(metadatatype)) {
                throw new KDBizException(ResManager.loadKDString("请先选择集成对象类型。", "DataSetDisplayPlugin_46", "epm-far-formplugin", new Object[0]));
            }
            Object iscmetadata = this.getModel().getValue(ISCMETADATA);
            if (Objects.isNull(iscmetadata)) {
                throw new KDBizException(ResManager.loadKDString("请先选择集成对象。", "DataSetDisplayPlugin_47", "epm-far-formplugin", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("暂不支持当前模型。", "DataSetDisplayPlugin_45", "epm-far-formplugin", new Object[0]));
        }
        return true;
    }

    protected void checkDimEmpty(Set<String> dimKeys) {
        // At least one tree node must be checked. For model sources, each checked dimension that
        // has no filter key in dimKeys is named in the error.
        TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            throw new KDBizException(ResManager.loadKDString("请构建正确表达式。", "DataSetDisplayPlugin_15", "epm-far-formplugin", new Object[0]));
        }

        // 当非模型时，跳过检验
        String value = (String)this.getModel().getValue("sourcefrom");
        if (!DataSrcTypeEnum.isModel(value)) {
            return;
        }

        DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(value, Long.valueOf((String) this.getModel().getValue(MODELSELECT)));
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(Long.valueOf((String) this.getModel().getValue(MODELSELECT)), modelType.getType());
        Map<String, DimensionInfo> collect = modelStrategyEx.getDim().getDimList().stream().collect(Collectors.toMap(t -> t.getId().toString(), Function.identity()));
        StringBuilder sb = new StringBuilder();
        // The checked-id list from the tree state is changed in place. Example: checked
        // {"11","12"} with dimKeys {"11"} leaves "12"; if dimension 12 is named Account, the error
        // asks to complete Account.
        checkedNodeIds.removeAll(dimKeys);
        if (CollectionUtils.isNotEmpty(checkedNodeIds)) {
            for (String checkedNodeId : checkedNodeIds) {
                if (collect.containsKey(checkedNodeId)) {
                    sb.append(collect.get(checkedNodeId).getName()).append(" ");
                }
            }
        }

        if (StringUtils.isNotBlank(sb.toString())) {
            throw new KDBizException(String.format(ResManager.loadKDString("请完善%s过滤条件。", "DataSetDisplayPlugin_20", "epm-far-formplugin", new Object[0]), sb.toString().trim()));
        }
    }

    /**
     * 构建默认值成员
     * @param members
     */
    protected void buildDefaultMember(List<Map<String, String>> members) {
        // Members flagged needReset "1" get their number replaced by the helper's default member
        // for this model, default value, short number, entity and parent id.
        String dimdefaultvalue = (String) this.getModel().getValue(DIMDEFAULTVALUE);
        for (Map<String, String> member : members) {
            String needReset = member.get("needReset");
            if (Objects.nonNull(needReset) && Objects.equals("1", needReset)) {
                String number = DatasetServiceHelper.getDefaultMemberNumber(LongUtil.toLong(this.getModel().getValue(MODELSELECT)), dimdefaultvalue, member.get("shortNumber"), member.get("entity"), LongUtil.toLong(member.get("parentid")));
                member.put("number", number);
            }
        }
    }


    /**
     * 赋值到combos上
     * @param value 需要赋的值
     * @param finalValueCombos value上的值和成员下拉列表的value值匹配有渲染
     * @param control 属性的控件key
     */
    protected void setValueSynchronousCombos(String value, Map<String, String> finalValueCombos, String control) {
        // value must be non-null. Example: "a,b,x" with combos {a,b} sets "a,b"; blank pieces are
        // dropped; a single value not in the combos, or a list with no matching pieces, clears the
        // field.
        if (value.contains(",")) {
            String finalVal = Arrays.stream(value.split(",")).filter(t -> StringUtils.isNotBlank(t.trim())).filter(v -> finalValueCombos.containsKey(v)).map(Object::toString).collect(Collectors.joining(","));
            if (kd.bos.util.StringUtils.isNotEmpty(finalVal)) {
                this.getModel().setValue(control, finalVal);
            } else {
                this.getModel().setValue(control, null);
            }
        } else {
            if (finalValueCombos.containsKey(value)) {
                this.getModel().setValue(control, value);
            } else {
                this.getModel().setValue(control, null);
            }
        }
    }

    protected void initMypanelArea() {
        // Opens the empty EMR page inside MYPAGEPANEL, with a page id that InteractivePageUtil
        // keeps in this page's cache.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("fidm_dataset_empty_emr");
        lsp.getOpenStyle().setTargetKey(MYPAGEPANEL);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(), lsp.getFormId(), true));
        this.getView().showForm(lsp);
    }

    /**
     * 定义前后台交互的类型
     */
    public enum CallBackType {
        /**
         * Event kinds exchanged with the front-end control; each constant's trailing comment names
         * the event it stands for.
         */
        CASCADER_EVENT_DIM,//联级下拉维度时间
        EVENT_CASCADER_EVENT_MEMBER,//联级维度成员时间
        CASCADER_EVENT_RANGE,//联级下拉范围事件
        EVENT_CASCADER_GETDATA,//获取数据事件
        EVENT_CASCADER_DATA_QUERY,//查询事件
        EVENT_CASCADER_DATA_SAVEDATASET,//保存数据集事件
        EVENT_CASCADER_MULTI_MEMBER_F7,//高级多选成员 f7
        EVENT_CASCADER_CAT_FORMULA // 目录公式编辑
    }

    /**
     * 定义前后台交互的类型
     */
    public enum PropsDataType {
        /**
         * The string form of these constants is sent to the front-end control, for example
         * CASCADER_DATA_MEMBER in getMemberData and CASCADER_DATA_RESET in reset.
         */
        CASCADER_DATA_INIT ,//初始化
        CASCADER_TREENODE_CHECK,//节点被勾选
        CASCADER_DATA_MEMBER,//传成员
        CASCADER_DATA_DIM,//传维度
        METADATA_DATA_INIT,
        CASCADER_DATA_RANGE,//传范围
        CASCADER_DATA_RESET ,//重置树、结果
        CASCADER_DATA_SAVEDATASET,//保存数据集
        CASCADER_DATA_QUERY,//查询数据集
        CASCADER_GETDATA,
        METADATA_TREENODE_CHECK,
        CASCADER_DATA_CLEAR,
        CASCADER_VAR_SELECT,
        CASCADER_ISCVAR_SELECT,
        CASCADER_DATA_MEMBER_F7 , // 成员分配 F7
        CASCADER_CAT_FORMULA // 目录公式编辑
    }


}
