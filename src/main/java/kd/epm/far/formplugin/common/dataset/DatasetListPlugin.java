/*
 * Runs a dataset list form for one model, with a category tree beside the list. A tree node click
 * stores the node id in the page cache and refilters the bill list by category, model, scope and a
 * permission-class exclusion. Before each page of rows is packaged, the rows' single-dataset
 * records and their source models' dimension lists are loaded into singleMap and dimMap, so the
 * package step can rewrite two cells with derived index and parameter text. Toolbar items and
 * category buttons open child forms whose results return through closedCallBack and
 * confirmCallBack, keyed by action id. Shared state lives in the page cache: focused node, root
 * node, model id, read-only flags and a pending delete id.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;
import kd.epm.far.business.common.dataset.catalog.DatasetCatalogHelper;
import kd.epm.far.business.common.dataset.dto.ColumnParamTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.dataset.util.DatasetServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DatasetStyleEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.far.enums.DataSetTypeEnum;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.common.common.Pair;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.DefinedImpSourceEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.imp.AbsCommonImport;
import kd.epm.far.formplugin.emr.adapter.EMRDatasetDisplayEditHelper;

public class DatasetListPlugin extends AbstractBaseDMListPlugin implements CreateListColumnsListener {

    private static final String BILLLISTAP="billlistap";
    /**
     * Page cache key for the focused category id. Tree clicks, createRootNode and the move actions
     * write it; category buttons, and forms that give a new dataset a category, read it with
     * Long.valueOf.
     */
    private static final String FOCUSNODEID="focusnodeid";
    /**
     * Page cache key for the root category id. It is written only when createRootNode runs with
     * needCache TRUE, so updateTreeView depends on initTree having run first.
     */
    private static final String ROOTNODEID="rootNodeId";
    private static final String TREE_KEY = "treeview_group";
    private static final String TREELIST="treelist";
    private static final String ctl_discmodel = "dmmodel";
    private static final String DATASET_NEW_CLOSE = "dataset_new_close";
    private static final String DATASET_DELETE_CONFIRM = "delete_dataset_confirm";
    /**
     * The key string is "dataset", so each getPageCache().get("dataset") below forwards this
     * "true"/"false" flag, set by listRowClick, to child forms as their "dataset" custom param.
     */
    private static final String ISDATASETREADONLY="dataset";
    /**
     * Page cache key for the JSON list of dataset ids from getReadOnlyIds. btn_refresh removes it
     * so the list is reloaded on the next row click.
     */
    private static final String READONLYDATASET="readonlydataset";
    private static final String DATASET_EXPORT_CONFIRM = "dataset_export_confirm";
    private static final String DISPLAYPROPERTY = "displayproperty";
    /**
     * Page cache key for the category id waiting on the delete confirmation, set by
     * deleteCategory.
     */
    private static final String DELETEIDPAGECACHE = "deleteidpagecache";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DATASRCTYPE="datasrctype";

    /**
     * Maps a dataset id to its fidm_dataset_single record. beforeBuildIndexAndParam fills it for
     * each page and buildIndexAndParam reads it per row. No code here clears it, so entries from
     * earlier pages stay.
     */
    private Map<Long, DynamicObject> singleMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps a source model id to its dimension list. It is loaded at most once per model id and
     * then reused across pages and rows.
     */
    private Map<Long, List<DimensionInfo>> dimMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * 事件注册
     * @param e
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // These five keys are the category buttons that click dispatches on.
        this.addClickListeners(new String[]{"category_addnew","category_delete","category_modify","category_up","category_down"});
        TreeView treeView = this.getControl(TREE_KEY);
        // The clicked node id is stored first, then the list is refiltered. refreshBillList itself
        // filters on the tree's selected node.
        treeView.addTreeNodeClickListener(new TreeNodeClickListener(){
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                String nodeId=evt.getNodeId().toString();
                getPageCache().put(FOCUSNODEID,nodeId);
                refreshBillList();
            }
        });
        getView().addCustomControls(new String[]{ENTRYENTITY});

        BillList billList = this.getView().getControl(BILLLISTAP);
        // Hyperlinks open a dataset by type in billListHyperLinkClick. Row clicks enable or
        // disable buttons in listRowClick.
        billList.addHyperClickListener(this::billListHyperLinkClick);
        billList.addListRowClickListener(this);
    }

    /**
     * Called per row while the list packages a page, after beforeBuildIndexAndParam has filled
     * singleMap and dimMap for that page. The "creator.number" cell is reused for the index text
     * and the "scope" cell for the parameter text. createListColumns hides both columns for EMR
     * models.
     */
    private void buildIndexAndParam(PackageDataEvent e) {
        long id = e.getRowData().getLong("id");
        // 复合类型的数据集没有数据集来源
        if (!singleMap.containsKey(id)) {
            // Rows with no single record, which are the multi-valued datasets skipped by
            // setDatasetSourceFrom, get both cells blanked.
            e.getRowData().set("creator.number","");
            e.getRowData().set("scope","");
            return;
        }
        DynamicObject singleDy = singleMap.get(id);
        // This is the stored source type from the single record. It is not the display value that
        // setDatasetSourceFrom wrote into the page row.
        String dataSrcType = singleDy.getString("datasrctype");
        Pair<String, String> pair =
                this.buildIndexAndParam(dataSrcType, singleDy, dimMap.get(singleDy.getLong("datasrcid")));
        // A null pair comes back when the expression names a short number missing from the model's
        // dimensions. The row's cells then keep their loaded values.
        if (Objects.isNull(pair)) {
            return;
        }
        String index = pair.p1;
        // CM_TEMPLATE_NEW rows show no index text, but their parameter text is still set.
        if (DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dataSrcType)) {
            index = "";
        }
        e.getRowData().set("creator.number",index);
        e.getRowData().set("scope",pair.p2);
    }

    /**
     * 构造维度下标和维度
     *
     * @param dataSrcType
     * @param singleDy
     * @param dimList
     */
    private Pair<String, String> buildIndexAndParam(String dataSrcType, DynamicObject singleDy, List<DimensionInfo> dimList) {
        // Builds two comma-joined strings. The index text holds dimension names that are not the
        // dimnum dimension, plus join source names. The param text holds names flagged as
        // current-period parameters. Each append leaves a trailing comma, which is trimmed at the
        // end.
        StringBuilder index = new StringBuilder();
        StringBuilder param = new StringBuilder();
        String expression = singleDy.getString("expression");
        String groupBy = singleDy.getString("groupby");
        String dimNum = singleDy.getString("dimnum");
        String data = singleDy.getString("data");
        DatasetDataVo datasetDataVo = null;
        if (StringUtils.isNotBlank(data)) {
            // Blank data leaves datasetDataVo null, and every column-based step below is then
            // skipped.
            datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
        }
        List<String> indexList = Lists.newArrayListWithExpectedSize(16);
        DataSrcTypeEnum srcType = DataSrcTypeEnum.getByType(dataSrcType);
        switch (srcType) {
            case CURRENT_MODEL:
            case MERGE_MODEL:
            case RPT_MODEL:
            case EB_MODEL:
            case RPT_TEMPLATE:
            case CM_TEMPLATE:
            case CM_TEMPLATE_NEW: {
                // The key is the dimension's short number and the value is its (number, name)
                // pair. Collectors.toMap throws IllegalStateException if two dimensions share a
                // short number.
                Map<String, Pair<String, String>> shortNumberMap = dimList
                        .stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, dimension -> new Pair<>(dimension.getNumber(), dimension.getName())));

                // Only comma pieces containing a dot count; the text before the first dot is the
                // short number. Example: with dimensions E and A, where A's number equals dimnum,
                // the expression "E.x,A.y" leaves indexList holding only E's name.
                String[] exps = expression.split(",");
                for (String exp : exps) {
                    if (exp.contains(".")) {
                        String shortNumber = exp.substring(0, exp.indexOf('.'));
                        Pair<String, String> pair = shortNumberMap.get(shortNumber);
                        if (Objects.isNull(pair)) {
                            return null;
                        }
                        // A piece that AbsDataSet.isDimContainKeyword reports as containing "$cur"
                        // adds its dimension name to the param text, even when that dimension is
                        // the dimnum one.
                        if (AbsDataSet.isDimContainKeyword(exp, "$cur")) {
                            param.append(pair.p2).append(",");
                        }
                        if (!Objects.equals(pair.p1, dimNum)) {
                            indexList.add(pair.p2);
                        }
                    }
                }
                // A non-blank groupby replaces the expression-derived index list. Unknown short
                // numbers and the dimnum dimension are skipped. Example: groupby "E,P" with P
                // unknown gives [E's name].
                if (StringUtils.isNotBlank(groupBy)) {
                    indexList.clear();
                    for (String s : groupBy.split(",")) {
                        if (Objects.nonNull(shortNumberMap.get(s))) {
                            String number = shortNumberMap.get(s).p1;
                            if (!Objects.equals(number, dimNum)) {
                                indexList.add(shortNumberMap.get(s).p2);
                            }
                        }
                    }
                }
                // Columns whose param type is CUR or CURS add their names after any names taken
                // from the expression. Repeated names are not removed.
                if (Objects.nonNull(datasetDataVo) && !CollectionUtils.isEmpty(datasetDataVo.getColumns())) {
                    for (DatasetPropertyVo column : datasetDataVo.getColumns()) {
                        if (Objects.equals(ColumnParamTypeEnum.CUR.getCode(), column.getParamType())
                                || Objects.equals(ColumnParamTypeEnum.CURS.getCode(), column.getParamType())) {
                            param.append(column.getName()).append(",");
                        }
                    }
                }
                break;
            }
            // For a COMPONENT source, every dimension name goes into both strings, in list order.
            case COMPONENT: {
                for (DimensionInfo info : dimList) {
                    index.append(info.getName()).append(",");
                    param.append(info.getName()).append(",");
                }
                break;
            }
            // Each piece's column number is the text before the character that precedes the first
            // "$". For example, "amount.$sum" yields "amount". Pieces that are blank or end in "$"
            // are skipped, and only numbers matching a column add that column's name.
            case ISC_METADATA:
            case EPM_VOUCHER:
            case BCM_ISC_METADATA:
                if (Objects.nonNull(datasetDataVo)) {
                    Map<String, String> nameMap = datasetDataVo.getColumns()
                            .stream().collect(Collectors.toMap(DatasetPropertyVo::getNumber, DatasetPropertyVo::getName));
                    for (String exp : expression.split(",")) {
                        if (StringUtils.isBlank(exp) || exp.endsWith("$")) {
                            continue;
                        }
                        int firstIndex = exp.indexOf("$");
                        String number = exp.substring(0, firstIndex - 1);
                        if (nameMap.containsKey(number)) {
                            param.append(nameMap.get(number)).append(",");
                        }
                    }
                }
            // The metadata cases fall through to here, which only breaks.
            default:
                break;
        }
        // Any index names from indexList come after the COMPONENT names, in the same builder.
        if (!CollectionUtils.isEmpty(indexList)) {
            index.append(String.join(",", indexList)).append(",");
        }
        DynamicObjectCollection joinentity = singleDy.getDynamicObjectCollection("joinentity");
        Set<String> joinSourceSet = Sets.newHashSetWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(joinentity)) {
            for (DynamicObject dynamicObject : joinentity) {
                String joinSource = dynamicObject.getString("joinsource");
                // Set.add returns false for a joinsource already seen, so each source name is
                // added once.
                if (joinSourceSet.add(joinSource)) {
                    index.append(DefinedImpSourceEnum.getNameByEntityNum(joinSource)).append(",");
                }
            }
        }

        // The trailing comma is removed. An empty builder yields "".
        String indexStr = index.length() > 0 ? index.substring(0, index.length() - 1) : "";
        String paramStr = param.length() > 0 ? param.substring(0, param.length() - 1) : "";
        return new Pair<>(indexStr, paramStr);
    }

    /**
     * 初始化体系和分类树，刷新列表
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // Stores the model in the dmmodel field and in the "dmmodelid" cache, which getModelId
        // reads first from then on. initTree also resets the focused and root ids to the root
        // category.
        Long modelId = this.getDMModelId();
        this.getModel().setValue(ctl_discmodel,modelId);
        initTree(modelId);
        this.getPageCache().put("dmmodelid", String.valueOf(modelId));
        // Runs after initTree because refreshBillList filters on the tree's selected node and
        // returns early when there is none.
        this.refreshBillList();
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        this.getView().setVisible(false,"btn_edit");
    }

    /**
     * 数据集分类操作前检查：体系不能为空，当前节点不能为只读
     * @param fourceNodeId
     * @return
     */
    private Boolean clickBeforeOperateCheck(String fourceNodeId){
        // Returns FALSE with a tip when no model is set, or when the focused node is among the
        // user's read-only category ids for this app. A null node id skips the read-only test.
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        String appNum = ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getAppnum();
        List<Long> onlyReadCatalogIds = PermissionHelper.getOnlyReadIds("far_datasetcategory",
                modelId, RequestContext.get().getUserId(), appNum);
        if(Objects.nonNull(fourceNodeId) && onlyReadCatalogIds.contains(LongUtil.toLong(fourceNodeId))){
            this.getView().showTipNotification(ResManager.loadKDString("当前节点您仅有只读权限，不能进行此操作。",
                    "AbsPivotPlugin_5", "epm-far-formplugin",new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     *按钮点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String fourceNodeId= this.getPageCache().get(FOCUSNODEID);
        // The check runs before the key switch, so a failed check stops every click this handler
        // receives, not only the category buttons.
        Boolean checkStatus=clickBeforeOperateCheck(fourceNodeId);
        if (!checkStatus) {
            return;
        }
        Control c = (Control) evt.getSource();
        // Locale.ENGLISH keeps the lower-casing of keys independent of the server's default
        // locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)){
            case "category_addnew":
                addCategory(fourceNodeId);
                break;
            case "category_delete":
                deleteCategory(fourceNodeId);
                break;
            case "category_modify":
                modifyCategory(fourceNodeId);
                break;
            case "category_up":
                moveUpCategory(fourceNodeId);
                break;
            case "category_down":
                moveDownCategory(fourceNodeId);
                break;
            default:
                break;
        }
    }

    /**
     *下移数据集分类
     *@param fourceNodeId
     **/
    private void moveDownCategory(String fourceNodeId) {
        // Swaps sequence numbers with the next sibling under the same parent. The query returns
        // the single row with the smallest sequence above the current one. Example: siblings at 1,
        // 3 and 7 with the current node at 3 pick 7; after the swap the current node holds 7 and
        // the neighbour holds 3.
        DynamicObject currentDynamicObject=BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        // The root category, numbered "root", can't be moved. The same test guards edit and
        // delete.
        if("root".equals(nodeNum)){
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12", "epm-far-formplugin", new Object[0]));
            return;
        }
        int currentSeq = currentDynamicObject.getInt("sequence");
        QFilter afterNodeSeqFilter=new QFilter("sequence", ">", currentSeq);
        Long parentId = currentDynamicObject.getLong("parent.id");
        QFilter parentNodeIdFilter=new QFilter("parent","=", parentId);
        QFilter[] sqlFilters={afterNodeSeqFilter,parentNodeIdFilter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "far_datasetcategory", "id,sequence", sqlFilters, "sequence asc",1);
        if (Objects.isNull(dcs) || dcs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最底层，不能下移。", "AbsPivotPlugin_8", "epm-far-formplugin", new Object[0]));
            return;
        }
        Long afterNodeId=dcs.get(0).getLong("id");
        DynamicObject afterDynamicObject=BusinessDataServiceHelper.loadSingle(afterNodeId, "far_datasetcategory");
        int afterSeq = afterDynamicObject.getInt("sequence");
        currentDynamicObject.set("sequence", afterSeq);
        afterDynamicObject.set("sequence", currentSeq);
        // Both records are saved in one call, so the two sequence values change together.
        SaveServiceHelper.save(currentDynamicObject.getDataEntityType(), new DynamicObject[]{currentDynamicObject, afterDynamicObject});

        String categoryName=currentDynamicObject.getString("name");
        String categoryNumber=currentDynamicObject.getString("number");
        AnalysisOpLogParam logParam = getCategorySingleLogParam(categoryName,categoryNumber);
        logParam.buildOpName(OperationName.NEXT_DATASET_CATALOG);
        logParam.buildOpResult(OperationResult.SUCCESS);
        AnalysisOpLogHelper.writeOperationLog(logParam);

        // refreshTreeView runs initTree, which resets FOCUSNODEID to the root. The put below
        // restores the moved node's id.
        refreshTreeView();
        String nodeText=afterDynamicObject.getString("name");
        this.getPageCache().put(FOCUSNODEID, fourceNodeId);
        TreeNode node = new TreeNode(String.valueOf(afterNodeId), fourceNodeId, nodeText);
        TreeView treeView = this.getControl(TREE_KEY);
        treeView.focusNode(node);
    }

    /**
     * 上移数据集分类
     * @param fourceNodeId
     */
    private void moveUpCategory(String fourceNodeId) {
        // Mirror of moveDownCategory. The query sorts descending with a limit of one, so it picks
        // the largest sequence below the current one. Example: siblings at 1, 3 and 7 with the
        // current node at 7 pick 3, and the two sequence values are swapped.
        DynamicObject currentDynamicObject=BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        if("root".equals(nodeNum)){
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12", "epm-far-formplugin", new Object[0]));
            return;
        }
        int currentSeq = currentDynamicObject.getInt("sequence");
        Long parentId = currentDynamicObject.getLong("parent.id");
        QFilter beforeNodeSeqFilter=new QFilter("sequence", "<", currentSeq);
        QFilter parentNodeIdFilter=new QFilter("parent","=", parentId);
        QFilter[] sqlFilters={beforeNodeSeqFilter,parentNodeIdFilter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "far_datasetcategory", "id,sequence", sqlFilters, "sequence desc",1);
        if (Objects.isNull(dcs) || dcs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbsPivotPlugin_7", "epm-far-formplugin", new Object[0]));
            return;
        }
        Long beforeNodeId=dcs.get(0).getLong("id");
        DynamicObject beforeDynamicObject=BusinessDataServiceHelper.loadSingle(beforeNodeId, "far_datasetcategory");
        int beforeSeq = beforeDynamicObject.getInt("sequence");
        currentDynamicObject.set("sequence", beforeSeq);
        beforeDynamicObject.set("sequence", currentSeq);
        SaveServiceHelper.save(currentDynamicObject.getDataEntityType(), new DynamicObject[]{currentDynamicObject, beforeDynamicObject});

        String categoryName=currentDynamicObject.getString("name");
        String categoryNumber=currentDynamicObject.getString("number");
        AnalysisOpLogParam logParam = getCategorySingleLogParam(categoryName,categoryNumber);
        logParam.buildOpName(OperationName.UP_DATASET_CATALOG);
        logParam.buildOpResult(OperationResult.SUCCESS);
        AnalysisOpLogHelper.writeOperationLog(logParam);

        refreshTreeView();
        this.getPageCache().put(FOCUSNODEID, fourceNodeId);
        String nodeText=beforeDynamicObject.getString("name");
        TreeNode node = new TreeNode(String.valueOf(beforeNodeId), fourceNodeId, nodeText);
        TreeView treeView = this.getControl(TREE_KEY);
        treeView.focusNode(node);
    }

    /**
     * 编辑数据集分类
     * @param fourceNodeId
     */
    private void modifyCategory(String fourceNodeId){
        // Opens the category form in EDIT mode for the focused node, passing its parent id,
        // number, name and the model id. When the form closes with return data,
        // modifyCategoryCloseCallBack rebuilds the tree and keeps focus on this node.
        DynamicObject currentDynamicObject=BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        if("root".equals(nodeNum)){
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。", "AbsPivotPlugin_3", "epm-far-formplugin", new Object[0]));
            return;
        }
        Object dmModel = this.getModel().getValue("dmmodel_id");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("far_datasetcategory");
        Long currentNodeId=Long.valueOf(fourceNodeId);
        QFilter q=new QFilter("id","=",currentNodeId);
        QFilter[] filters={q};
        String selectFields="name,number,parent.id,permclass.id";
        DynamicObject dynamicObject=QueryServiceHelper.queryOne("far_datasetcategory", selectFields, filters);
        Long parnetId=dynamicObject.getLong("parent.id");
        baseShowParameter.setCustomParam("parentid", parnetId);
        baseShowParameter.setCustomParam("selectnodeid", fourceNodeId);
        String selectNodeNumber=dynamicObject.getString("number");
        baseShowParameter.setCustomParam("selectnodenumber", selectNodeNumber);
        String selectNodeName=dynamicObject.getString("name");
        baseShowParameter.setCustomParam("selectnodename", selectNodeName);
        baseShowParameter.setPkId(Long.valueOf(fourceNodeId));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam("dmmodel", dmModel);
        baseShowParameter.setCustomParam("operate", "modify");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "modifycategoryclosecallback"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     *删除数据集分类
     *@param fourceNodeId
     **/
    private void deleteCategory(String fourceNodeId) {
        // Only stores the id and asks for confirmation. The delete itself runs in
        // deleteCategoryConfirmCallBack after a Yes.
        DynamicObject currentDynamicObject=BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_datasetcategory");
        String nodeNum = currentDynamicObject.getString("number");
        if("root".equals(nodeNum)){
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "AbsPivotPlugin_11", "epm-far-formplugin", new Object[0]));
            return;
        }
        this.getPageCache().put(DELETEIDPAGECACHE, fourceNodeId);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletecategoryconfirmcallback");
        getView().showConfirm(ResManager.loadKDString("是否删除选中的额数据集分类？", "DatasetListPlugin_20", "epm-far-formplugin", new Object[]{}), MessageBoxOptions.YesNo,confirmCallBacks);
    }

    /**
     * 新增数据集分类
     * @param fourceNodeId
     */
    private void addCategory(String fourceNodeId){
        // Opens a new category form with the focused node, which may be the root, as its parent.
        // When the form closes with return data, addCategoryCloseCallBack rebuilds the tree.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("far_datasetcategory");
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCustomParam("parentid", LongUtil.toLong(fourceNodeId));
        baseShowParameter.setCustomParam("selectnodeid", fourceNodeId);
        String selectNodeNumber=getSelectNodeNumber(fourceNodeId);
        baseShowParameter.setCustomParam("selectnodenumber", selectNodeNumber);
        Object dmModel = this.getModel().getValue("dmmodel_id");
        baseShowParameter.setCustomParam("dmmodel", dmModel);
        baseShowParameter.setCustomParam("operate", "add");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "addcategoryclosecallback"));
        this.getView().showForm(baseShowParameter);
    }

    private String getSelectNodeNumber(String fourceNodeId){
        // Long.valueOf requires a numeric node id. The result is used only for the new category
        // form's "selectnodenumber" param.
        QFilter q=new QFilter("id","=",Long.valueOf(fourceNodeId));
        QFilter[] filters={q};
        DynamicObject dynamicObject=QueryServiceHelper.queryOne("far_datasetcategory", "number", filters);
        String selectNodeNumber=dynamicObject.getString("number");
        return selectNodeNumber;
    }

    private void addPermClassFilter(QFilter qFilter) {
        // Collects the dataset ids under key "1" of the permission map for this model, user and
        // app, and adds a "not in" condition for them. refreshBillList relies on and() extending
        // the filter it passes in.
        Set<Long> noPermId = new HashSet<>(16);
        noPermId.addAll(PermClassEntityHelper.getDiscPermissionMap("fidm_dataset",getDMModelId(),getUserId(),getView().getFormShowParameter().getAppId()).get("1"));
        qFilter.and(new QFilter("id", "not in",noPermId));
    }

    @Override
    public void initialize() {
        // The package listener reads the maps that the before-package listener fills, so the two
        // work as a pair for each page of rows.
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.addBeforePackageDataListener(this::beforeBuildIndexAndParam);
        billList.addPackageDataListener(this::buildIndexAndParam);
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // With no valid model id the type defaults to CM, so no column is hidden. Only an EMR
        // model hides the two columns that buildIndexAndParam rewrites.
        Long dmModelId = this.getDMModelId();
        String modelType = DisModelTypeEnum.CM.getType();
        if(LongUtil.isvalidLong(dmModelId)){
            modelType = new ModelStrategyEx(dmModelId).getModel().getModelInfo().getModelType();
        }
        if(DisModelTypeEnum.EMR.getType().equalsIgnoreCase(modelType)){
            List<IListColumn> colnumlist = args.getListColumns();
            for(IListColumn column:colnumlist){
                String columnKey = ((ListColumn)column).getFieldKey();
                if("creator.number".equalsIgnoreCase(columnKey)){
                    column.setVisible(0);
                }else if("scope".equalsIgnoreCase(columnKey)){
                    column.setVisible(0);
                }else {
                    continue;
                }
            }
        }
    }

    /**
     * 刷新数据集列表
     */
    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The always-true "1" = 1 condition gives the later and() calls a base filter to extend.
        QFilter qFilter = new QFilter("1","=",1);
        TreeView tree=this.getView().getControl(TREE_KEY);
        List<Map<String,Object>> selectNodes=tree.getTreeState().getSelectedNodes();
        boolean  treecheckbox= (boolean) this.getModel().getValue("treecheckbox");
        // With no selected tree node, the list keeps its previous filter and is not refreshed.
        if(CollectionUtils.isEmpty(selectNodes)){
            return;
        }
        Map<String, Object> selectNode=selectNodes.get(0);
        String parentId= (String) selectNode.get("parentid");
        String currentNodeId=(String) (selectNode.get("id"));
        long modelId = getModelId();
        // With treecheckbox on and a non-root node, the list covers every category of the model
        // whose longnumber starts with the node's longnumber. Example: "A" brings in "A" and
        // "A!B". With the root selected, no category condition is added at all.
        if(treecheckbox){
            if(kd.bos.util.StringUtils.isNotEmpty(parentId)) {
                //包含子分组
                QFilter currentFilter = new QFilter("id","=",Long.parseLong(currentNodeId));
                String selectFields="id,longnumber";
                QFilter[] currentfilters = {currentFilter};
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_datasetcategory", selectFields, currentfilters);
                if (Objects.nonNull(dynamicObject)) {
                    String longNumber = dynamicObject.getString("longnumber");
                    QFilter modelFilter = new QFilter("model", "=",modelId);
                    modelFilter.and(new QFilter("longnumber","like",longNumber+"%"));
                    DynamicObjectCollection query = QueryServiceHelper.query("far_datasetcategory", selectFields, new QFilter[]{modelFilter});
                    qFilter.and("category", "in", query.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }else {
            if (kd.bos.util.StringUtils.isNotEmpty(parentId)) {
                qFilter.and("category", "=",Long.valueOf(currentNodeId));
            } else {
                // With treecheckbox off and the root selected, datasets whose category is 0 are
                // listed together with those in the root.
                qFilter.and("category", "in", Sets.newHashSet(Long.valueOf(currentNodeId), 0L));
            }
        }
        qFilter.and("discmodel", "=",modelId);
        qFilter.and(new QFilter("scope", "=", "1"));
        addPermClassFilter(qFilter);
        // The selection is cleared so actions don't apply to rows picked under the old filter.
        billList.clearSelection();
        FilterParameter fp=new FilterParameter();
        fp.getQFilters().add(qFilter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    private void beforeBuildIndexAndParam(BeforePackageDataEvent e) {
        // setDatasetSourceFrom returns the ids of the page's datasets that are not multi-valued,
        // and rewrites each row's displayed source type. Their single records are then loaded in
        // one query and keyed by dataset id.
        Set<Long> singleIds = this.setDatasetSourceFrom(e);
        // 多值数据集没有数据集来源
        if (CollectionUtils.isEmpty(singleIds)) {
            // Nothing is loaded when every row on the page is multi-valued. buildIndexAndParam
            // then blanks those rows' cells.
            return;
        }
        DynamicObject[] singleDys = BusinessDataServiceHelper.load("fidm_dataset_single",
                "datasrctype,datasrcid,dataset.id,expression,groupby,dimnum,data,joinentity.joinsource",
                new QFilter[]{new QFilter("dataset", "in", singleIds)});
        for (DynamicObject singleDy : singleDys) {
            singleMap.put(singleDy.getLong("dataset.id"), singleDy);
            String datasrctype = singleDy.getString(DATASRCTYPE);
            // Only model-type sources get a dimension list. The model type comes from the stored
            // source type together with the source id.
            if(DataSrcTypeEnum.isModel(datasrctype)){
                long modelId = singleDy.getLong("datasrcid");
                if (!dimMap.containsKey(modelId)) {
                    DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(singleDy.getString(DATASRCTYPE), modelId);
                    ModelStrategyEx strategyEx = new ModelStrategyEx(modelId,modelType.getType());
                    dimMap.put(modelId, strategyEx.getDim().getDimList());
                }
            }

        }
    }

    private Set<Long> setDatasetSourceFrom(BeforePackageDataEvent e) {
        // Walks the page rows in place. Multi-valued rows show MULTI_VALUE_CACULATE; other rows
        // are collected for loading, and their displayed datasrctype is remapped. Types in
        // DatasetUtil.DATASET_SOURCEFROM_LIST are left as they are. Nothing here saves these
        // changes.
        Set<Long> singleIds = Sets.newHashSetWithExpectedSize(10);
        for (DynamicObject dynamicObject : e.getPageData()) {
            String dataSetType = dynamicObject.getString("type");
            if (!DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(dataSetType)) {
                Long datasetid = dynamicObject.getLong("id");
                singleIds.add(datasetid);
                String dataSrcType = dynamicObject.getString(DATASRCTYPE);
                if (DatasetUtil.DATASET_SOURCEFROM_LIST.contains(dataSrcType)) {
                    continue;
                }
                // A MERGE_MODEL row shows BCM_EXTEND when its single record has an extendsmodelid
                // above 0, and BCM_DIMENSION otherwise. The check costs one exists query per row.
                if(DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType)){
                    QFilter qfilter = new QFilter("dataset", "=",datasetid);
                    qfilter.and(new QFilter("extendsmodelid",">",0L));
                    Boolean isExtendMode = QueryServiceHelper.exists("fidm_dataset_single", new QFilter[]{qfilter});
                   if(isExtendMode){
                       dynamicObject.set("datasrctype",DataSrcTypeEnum.BCM_EXTEND.getType());
                   }else{
                       dynamicObject.set("datasrctype",DataSrcTypeEnum.BCM_DIMENSION.getType());
                   }
                }else if(DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType)){
                    if(!DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(dataSrcType)){
                        dynamicObject.set("datasrctype",DataSrcTypeEnum.RPT_DIMENSION.getType());
                    }
                }else if(DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
                    // A CURRENT_MODEL row is resolved against this list's model, built once per
                    // such row. CM uses the same extendsmodelid test, EB maps to EB_MODEL, RPT
                    // maps to RPT_DIMENSION, and any other type leaves the value unchanged.
                    long dmModelId = getModelId();
                    ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
                    ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
                    String modelType = modelInfo.getModelType();
                    if (ModelSourceEnum.CM.getType().equals(modelType)) {
                        QFilter qfilter = new QFilter("dataset", "=",datasetid);
                        qfilter.and(new QFilter("extendsmodelid",">",0L));
                        Boolean isExtendMode = QueryServiceHelper.exists("fidm_dataset_single", new QFilter[]{qfilter});
                        if(isExtendMode){
                            dynamicObject.set("datasrctype",DataSrcTypeEnum.BCM_EXTEND.getType());
                        }else{
                            dynamicObject.set("datasrctype",DataSrcTypeEnum.BCM_DIMENSION.getType());
                        }
                    } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                        dynamicObject.set("datasrctype", DataSrcTypeEnum.EB_MODEL.getType());
                    } else if(ModelSourceEnum.RPT.getType().equals(modelType)){
                        dynamicObject.set("datasrctype", DataSrcTypeEnum.RPT_DIMENSION.getType());
                    }
                }
            } else {
                dynamicObject.set("datasrctype", DataSrcTypeEnum.MULTI_VALUE_CACULATE.getType());
            }
        }
        return singleIds;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 体系
        if (ctl_discmodel.equals(propertyName)) {
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
            // Choosing the same model again does nothing. Clearing the field, with a null new
            // value, leaves the cache, tree and list as they are.
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // The cache is updated before initTree and refresh, so getModelId already returns the
            // new model while the tree and list are rebuilt.
            if(newValue!=null) {
                this.getPageCache().put("dmmodelid", newValue.getString("id"));
                Long modelId = newValue.getLong("id");
                TreeView tree = this.getView().getControl(TREE_KEY);
                tree.deleteAllNodes();
                this.initTree(modelId);
                refreshBillList();
            }
        }
        // Toggling whether child categories are included only refilters the list.
        if("treecheckbox".equals(propertyName)){
            this.refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // 新增查询式数据集
            case "btn_newquery":
                actionNewQuery();
                break;
            // 新增向导式数据集
            case "btn_newguide":
                actionNewGuide();
                break;
            case "btn_newtemplate":
                actionNewTemplate();
                break;
            // 刷新
            case "btn_refresh":
                // Dropping the cached read-only list makes the next row click load permissions
                // again. The buttons are re-enabled until then.
                this.getPageCache().remove(READONLYDATASET);
                setButtonEnable(Boolean.TRUE);
                refreshBillList();
                break;
            // 编辑
            case "btn_edit":
                actionEdit();
                break;
            case "btn_manage":
                // Needs exactly one selected row; getSingleSelectId has already shown the tip when
                // it returns null.
                Long dataSetId = getSingleSelectId();
                if(Objects.isNull(dataSetId)){
                    return;
                }
                openManage(dataSetId);
                break;
            case "btn_query":
                openQueryPage();
                break;
            // 查看
            case "btn_info":
                openInfo();
                break;
            // 删除
            case "btn_del":
                actionDelete();
                break;
            // 复制
            case "btn_copy":
                actionCopy();
                break;
            // 启用
            case "btn_enable":
                actionEnable(true);
                break;
            // 禁用
            case "btn_disable":
                actionEnable(false);
                break;
            // 预览
            case "btn_preview":
                openPreviewPage();
                break;
            // 导入
            case "btn_import":
                openImportType();
                break;
            // 导出
            case "btn_export":
                beforeExport();
                break;
            case "displayproperty":
                openGuideWay();
                break;
            // 移动到分类
            case "btn_move":
                moveCategory();
                break;
            default:
                break;
        }
    }

    private void actionNewTemplate() {
        // Opens the new-style template editor in a new tab. Its DATASET_NEW_CLOSE callback
        // refreshes the list when the editor returns data.
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(fsp, getView(), getBizAppId());
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(ResManager.loadKDString("新增整表取数数据集-多行", "DatasetListPlugin_62", "epm-far-formplugin", new Object[0]));
        fsp.setFormId("far_dataset_template");
        fsp.setCustomParam("dmmodel_id", modelId);
        this.getView().showForm(fsp);
    }

    private void openInfo() {
        // Datasets not in QUERY style open in the guide editor instead. Query-style datasets pass
        // the edit permission check; then the EMR helper may open its own page, and otherwise the
        // far_dataset_info modal opens with the serialized dataset dto.
        Long dataSetId = getSingleSelectId();
        if(Objects.isNull(dataSetId)){
            return;
        }
        DatasetStyleEnum style = DatasetServiceHelper.getDatasetStyle(dataSetId);
        if(!Objects.equals(DatasetStyleEnum.QUERY,style)){
            this.openEditPageWithGuide(dataSetId,"fidm_dataset", false);
            return;
        }
        checkPerm("btn_edit");
        boolean emrResult = EMRDatasetDisplayEditHelper.openBaseInfoPage(this,dataSetId);
        if(emrResult){
            return;
        }
        String formId="far_dataset_info";
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(dataSetId);
        formShowParameter.setCustomParam("data", SerializationUtils.toJsonString(dto));
        formShowParameter.setCustomParam("isFromList", true);
        formShowParameter.setCustomParam("isCopy", false);
        formShowParameter.setCustomParam("dataset_id", getFormCustomParam("dataset_id")+"");
        String focusNodeId = this.getPageCache().get(FOCUSNODEID);
        // Long.valueOf needs FOCUSNODEID to be set, which initTree does when the form is created.
        formShowParameter.setCustomParam("categoryid",Long.valueOf(focusNodeId));
        formShowParameter.setCustomParam("dataset_id",String.valueOf(dto.getId()));
        formShowParameter.setCustomParam("dmmodel_id",getModelId()+"");
        formShowParameter.setCustomParam("dataset",getPageCache().get("dataset"));
        this.getView().showForm(formShowParameter);
    }

    private void openGuideWay() {
        // Only GUIDE-style datasets open; for any other style the click does nothing.
        Long dataSetId = getSingleSelectId();
        if(Objects.isNull(dataSetId)){
            return;
        }
        DatasetStyleEnum style = DatasetServiceHelper.getDatasetStyle(dataSetId);
        if(Objects.equals(DatasetStyleEnum.GUIDE,style)){
            this.openEditPageWithGuide(dataSetId,"fidm_dataset", false);
        }
    }

    private void openQueryPage() {
        Long dataSetId = getSingleSelectId();
        if(Objects.isNull(dataSetId)){
            return;
        }
        this.openDataSetDisplay(dataSetId, false);
    }

    /**
     * Shows a tip and returns null unless exactly one row is selected. The id then comes from the
     * list's focused row.
     */
    private Long getSingleSelectId(){
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
            return null;
        }
        Long dataSetId = (Long)billList.getFocusRowPkId();
       return dataSetId;
    }

    private void openManage(Long datasetId){
        // Only MULTIPLE_ROW datasets in a model whose type is not EMR open the manage tab. The
        // caption uses the localized name, or an empty name when none is set.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId,
                "fidm_dataset", "discmodel.id,type,currentstyle");
        String type = obj.getString("type");
        if(!DataSetTypeEnum.MULTIPLE_ROW.getType().equals(type)){
            this.getView().showTipNotification(ResManager.loadKDString("数据集管理页面需要查询式多行数据集打开。", "DatasetListPlugin_57", "epm-far-formplugin", new Object[0]));
            return;
        }
        Long dmModelId = this.getDMModelId();
        if(DisModelTypeEnum.EMR.getType().equalsIgnoreCase(new ModelStrategyEx(dmModelId).getModel().getModelInfo().getModelType())){
            this.getView().showTipNotification(ResManager.loadKDString("管报体系暂不支持数据管理。", "EMR_Plugin_07", "epm-far-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fidm_dataset_manage");
        String name = "";
        if(Objects.nonNull(obj.getLocaleString("name"))){
            name = obj.getLocaleString("name").getLocaleValue();
        }
        fsp.setCaption(String.format(ResManager.loadKDString("数据集管理-%s", "DatasetListPlugin_61", "epm-far-formplugin", new Object[0]),name));
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(fsp, getView(), getBizAppId());
        fsp.setCustomParam("datasetId",datasetId);
        fsp.setCustomParam("dataset",getPageCache().get("dataset"));
        this.getView().showForm(fsp);
    }

    /**
     * 移动数据集到分类
     */
    private void moveCategory() {
        // Opens the target-category picker. moveDatasetCategoryCallBack applies the chosen
        // category to the rows still selected when the picker closes.
        long modelId=this.getModelId();
        if(modelId==0){
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        BillList list = this.getControl(BILLLISTAP);
        BillList billList = this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的数据。", "DatasetListPlugin_58", "epm-far-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_move_datasetcategory");
        formShowParameter.setCustomParam("modelId",modelId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "movedatasetcategory"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     *新增向导式数据集
     **/
    private void actionNewGuide() {
        // The first step is a type picker tagged "guide". createGuideDatasetCallBack opens the
        // editor that matches the type it returns.
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-business", new Object[0]));
        fsp.setFormId("fidm_selectaddchaptertype");
        fsp.setCustomParam("DISC_MODEL_ID", String.valueOf(modelId));
        fsp.setCustomParam("sourcefrom", "datasetlist");
        fsp.setCustomParam("datasetshowtype", "guide");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "createguidedataset"));
        this.getView().showForm(fsp);
    }

    /**
     * The same type picker, tagged "query". createQueryDatasetCallBack opens the matching editor.
     */
    private void actionNewQuery() {
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-business", new Object[0]));
        fsp.setFormId("fidm_selectaddchaptertype");
        fsp.setCustomParam("DISC_MODEL_ID", String.valueOf(modelId));
        fsp.setCustomParam("sourcefrom", "datasetlist");
        fsp.setCustomParam("datasetshowtype", "query");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "createquerydataset"));
        this.getView().showForm(fsp);
    }

    /**
     * 查询式数据集-查询
     * @param dataSetId
     */
    private void openDataSetDisplay(Long dataSetId, boolean isCopy) {
        // The permission and model-usage checks come first and may throw. Nothing happens unless
        // the dmmodel field holds a value.
        checkPerm("btn_edit");
        ModelStrategy.checkUseModels(dataSetId,"");
        Object dmModel = this.getModel().getValue("dmmodel");
        if(Objects.nonNull(dmModel)){
            IFormView mainPageView = this.getView().getMainView();
            // The page id is the list page id plus the dataset id plus "fidm_dataset". Example:
            // list page "p1" and dataset 42 give "p142fidm_dataset". An already open tab for that
            // dataset is activated rather than opened a second time.
            String pageId = this.getView().getPageId() + dataSetId + "fidm_dataset";

            String selectFields = "type,name,datasrctype";
            DynamicObject dataSetObject = QueryServiceHelper.queryOne("fidm_dataset",
                    selectFields, new QFilter("id", "=", dataSetId).toArray());
            String type = dataSetObject.getString("type");
            // Multi-valued datasets are refused here; they open through openEditPageWithGuide
            // instead.
            if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单值或多行数据集。", "DatasetListPlugin_43", "epm-far-formplugin", new Object[0]));
                return;
            }
            checkTemplatePerm(dataSetId);
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCustomParam("dataset",getPageCache().get("dataset"));
                String dataSetName = dataSetObject.getString("name");
                if(StringUtils.isNotBlank(dataSetName)){
                    formShowParameter.setCaption(dataSetName);
                }
                // getQueryDatasetFromId picks the new or old display form. CM_TEMPLATE_NEW sources
                // override it with far_dataset_template.
                formShowParameter.setFormId(getQueryDatasetFromId());
                // 新版整表取数数据集使用单独的页面
                if(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(dataSetObject.getString(DATASRCTYPE))){
                    formShowParameter.setFormId("far_dataset_template");
                }
                String focusNodeId = this.getPageCache().get(FOCUSNODEID);
                formShowParameter.setCustomParam("categoryid",Long.valueOf(focusNodeId));
                formShowParameter.setCustomParam("dataset_type", type);
                formShowParameter.setCustomParam("dataset_id", dataSetId);
                Long dmModelId = ((DynamicObject)dmModel).getLong("id");
                formShowParameter.setCustomParam("dmmodel_id", dmModelId);
                formShowParameter.setCustomParam("isCopy",isCopy);
                formShowParameter.setStatus(OperationStatus.EDIT);
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
                formShowParameter.setPageId(pageId);
                this.getView().showForm(formShowParameter);
            }
        }

    }

    public static void checkTemplatePerm(Long dataSetId){
        // Only CM_TEMPLATE, CM_TEMPLATE_NEW and RPT_TEMPLATE sources are checked; others return at
        // once. In order, it throws when the user is not admin of the source model, when the
        // template is gone, when its status is not "1", or when BCMMsServiceHelper.getTemplate
        // lacks the template id. Blank data skips every test after the admin one.
        DynamicObject singleDS = DatasetDataReader.getSingleDS(dataSetId);
        String srcType = singleDS.getString(DATASRCTYPE);
        if(!Objects.equals(DataSrcTypeEnum.CM_TEMPLATE.getType(),srcType) && !Objects.equals(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType(),srcType)
         && !Objects.equals(DataSrcTypeEnum.RPT_TEMPLATE.getType(),srcType)){
            return;
        }
        Long sourceId = singleDS.getLong("datasrcid");
        IModel farModel = ModelStrategy.getStrategy(DisModelTypeEnum.getModelType(srcType,sourceId));
        if(!farModel.isAdmin(sourceId)){
            throw new KDBizException(ResManager.loadKDString("没有该数据来源体系权限，无法操作该数据集。",  "DatasetListPlugin_9", "epm-far-formplugin", new Object[0]));
        }
        String data = singleDS.getString("data");
        if(StringUtils.isBlank(data)){
            return;
        }
        DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "name,status", new QFilter[]{new QFilter("id","=",vo.getTemplate().getTemplateId())});
        if(Objects.isNull(dynamicObject)){
            throw new KDBizException(ResManager.loadKDString("数据集来源报表已被删除。", "DatasetListPlugin_54", "epm-far-formplugin", new Object[0]));
        }
        String name = dynamicObject.getString("name");
        if(!Objects.equals(dynamicObject.getString("status"),"1")){
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”报表已被禁用。", "DatasetListPlugin_55", "epm-far-formplugin", new Object[0]),name));
        }
        Map<Long, String> datasrcid = BCMMsServiceHelper.getTemplate(singleDS.getLong("datasrcid"));
        if(!CollectionUtils.isEmpty(datasrcid) && datasrcid.containsKey(vo.getTemplate().getTemplateId())){
            return;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("您没有“%s”报表权限。", "DatasetListPlugin_56", "epm-far-formplugin", new Object[0]),name));
    }

    private void beforeExport() {
        // Guards on the model before exporting. The DATASET_EXPORT_CONFIRM path calls exportData
        // directly.
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        exportData();
    }

    @Override
    public DynamicObject[] handleDys(DynamicObject[] dys) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getModelId());
        ModelInfo model = modelStrategyEx.getModel().getModelInfo();
        boolean isEb = false;
        if (Objects.equals(DisModelTypeEnum.EB.getType(), model.getModelType())) {//EB体系
            isEb = true;
        }
        // 查询来源体系编码的实体
        String entityName = "bcm_model";
        Map<Long, String> modelMap = Maps.newHashMap();
        String entityType = "";
        if (!ObjectUtils.isEmpty(dys)) {
            DynamicObject dy = dys[0];
            entityType = dy.getDataEntityType().toString();
        }
        if (entityType.equals("fidm_dataset_single")) {
            for (DynamicObject dy : dys) {
                this.handleSingleDys(modelMap, dy, isEb, entityName);
            }
        } else {
            Map<Object, List<DynamicObject>> dataset = Arrays.stream(dys).collect(Collectors.groupingBy(c -> c.get("dataset")));
            List<DynamicObject> adjSettingImportData = Lists.newArrayListWithExpectedSize(13);
            dataset.entrySet().stream().forEach((entry) -> {
                DynamicObject key = (DynamicObject)entry.getKey();
                List<DynamicObject> value = entry.getValue().stream().sorted(Comparator.comparing((DynamicObject e) -> {
                    return (Integer)e.get("desq");
                })).collect(Collectors.toList());
                DynamicObject descDy1 = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multi");
                descDy1.set("number", key.get("number"));
                descDy1.set("name", key.get("name"));
                DynamicObjectCollection desEntryEntity = descDy1.getDynamicObjectCollection("entryentity");
                value.forEach((c) -> {
                    DynamicObject desEntry = desEntryEntity.addNew();
                    desEntry.set("formulanumber", c.get("number"));
                    desEntry.set("formulatext", c.get("formulatext"));
                    desEntry.set("formulaname", c.get("name"));
                    desEntry.set("formulatype", c.get("formulatype"));
                });
                adjSettingImportData.add(descDy1);
            });
            // When there are no groups, for example on empty input, the original array is returned
            // unchanged.
            if (adjSettingImportData.size() > 0) {
                dys = adjSettingImportData.toArray(new DynamicObject[adjSettingImportData.size()]);
            }
        }
        return dys;
    }

    private void handleSingleDys(Map<Long, String> modelMap, DynamicObject dy, boolean isEb, String entityName) {
        // When the source-type guard lets a record through and its datasrcnumber is blank, the
        // number is filled from the bcm_model "shownumber". modelMap caches the number per source
        // id so each model is queried once.
        long dataSrcId = dy.getLong("datasrcid");
        String number = dy.getString("datasrcnumber");
        if (!StringUtils.equals(dy.getString(DATASRCTYPE), DataSrcTypeEnum.MERGE_MODEL.getType())
                || !StringUtils.equals(dy.getString(DATASRCTYPE), DataSrcTypeEnum.BCM_DIMENSION.getType())
                || !StringUtils.equals(dy.getString(DATASRCTYPE), DataSrcTypeEnum.BCM_EXTEND.getType())
                || !StringUtils.equals(dy.getString(DATASRCTYPE), DataSrcTypeEnum.RPT_MODEL.getType())
                || !StringUtils.equals(dy.getString(DATASRCTYPE), DataSrcTypeEnum.RPT_DIMENSION.getType())) {
            return;
        }
        if (StringUtils.isBlank(number)) {
            if (modelMap.containsKey(dataSrcId)) {
                dy.set("datasrcnumber", modelMap.get(dataSrcId));
            } else {
                DynamicObject srcModel = QueryServiceHelper.queryOne(entityName, "shownumber", new QFilter[]{(new QFilter("id", "=", dataSrcId))});
                number = srcModel.getString("shownumber");
                dy.set("datasrcnumber", number);
                modelMap.put(dataSrcId, number);
            }
        }

    }

    private void exportData() {
        // The log starts as SUCCESS and switches to FAILURE in the catch, and the finally block
        // writes it either way. Failures show a tip instead of propagating.
        AnalysisOpLogParam logParam = this.getSingleLogParam().buildOpName(OperationName.EXPORT);

        try {
            logParam.buildOpResult(OperationResult.SUCCESS);
            // Single records whose datasrctype is not in this list, such as COMPONENT or
            // CM_TEMPLATE_NEW, are left out of the single export.
            List<String> types = Lists.newArrayList(new String[]{DataSrcTypeEnum.MERGE_MODEL.getType(), DataSrcTypeEnum.BCM_DIMENSION.getType(), DataSrcTypeEnum.BCM_EXTEND.getType(), DataSrcTypeEnum.BCM_ISC_METADATA.getType(), DataSrcTypeEnum.CM_TEMPLATE.getType(), DataSrcTypeEnum.RPT_MODEL.getType(), DataSrcTypeEnum.RPT_DIMENSION.getType(), DataSrcTypeEnum.RPT_TEMPLATE.getType(), DataSrcTypeEnum.CURRENT_MODEL.getType(), DataSrcTypeEnum.ISC_METADATA.getType(), DataSrcTypeEnum.EB_MODEL.getType(), DataSrcTypeEnum.EPM_VOUCHER.getType(), DataSrcTypeEnum.CSV.getType()});
            QFBuilder singleFilters = this.getExportFilters().and("datasrctype", "in", types);
            QFBuilder mutilFilters = this.getExportFilters();

            BillList list =this.getControl(BILLLISTAP);

            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            // Selected rows take priority. When none are selected, the export covers the model's
            // scope-"1" datasets, limited to the focused category only when that node has a
            // non-empty parentid. Child categories are not included.
            if (Objects.nonNull(primaryKeyValues) && primaryKeyValues.length > 0) {
                QFBuilder qFilter = new QFBuilder("id", "in", primaryKeyValues);
                this.export(singleFilters, mutilFilters, qFilter);
                return;
            }

            TreeView tree =getControl("treeview_group");
            Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
            QFBuilder filter = new QFBuilder("discmodel", "=", this.getModelId());
            if (focusNode != null && Objects.nonNull(focusNode.get("id")) && Objects.nonNull(focusNode.get("parentid"))) {
                if (StringUtils.isNotEmpty(focusNode.get("parentid").toString())) {
                    Long id = LongUtil.toLong(focusNode.get("id"));
                    filter.and(new QFilter("category", "=", id));
                }
            }

            filter.and("scope", "=", "1");
            this.export(singleFilters, mutilFilters, filter);
        } catch (Exception e) {
            logParam.buildOpResult(OperationResult.FAILURE);
             this.getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：\"%s\"", "DatasetListPlugin_35", "epm-far-formplugin", new Object[0]), e.getMessage()));
        } finally {
            AnalysisOpLogHelper.writeOperationLog(logParam);
        }
    }

    private void export(QFBuilder singleFilters, QFBuilder mutilFilters, QFBuilder qFilter) {
        // Reads the id and type of the matching datasets and splits them by type. Single-valued
        // and multi-row ids go into one JSON export. Multi-valued ids go to the inherited
        // exportData with the multi-value import template. With no matching datasets, nothing is
        // exported and no tip is shown.
        DynamicObjectCollection ids = QueryServiceHelper.query("fidm_dataset", "id,type", qFilter.toArray());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        Map<String, Set<Long>> typeIds = (Map) ids.stream().collect(Collectors.groupingBy((dy) -> {
            return dy.getString("type");
        }, Collectors.mapping((dy) -> {
            return dy.getLong("id");
        }, Collectors.toSet())));
        Set<Long> singleIds = Sets.newHashSetWithExpectedSize(16);

        for (Map.Entry<String, Set<Long>> entry : typeIds.entrySet()) {
            if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(entry.getKey())) {
                singleIds.addAll(entry.getValue());
            } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(entry.getKey())) {
                singleIds.addAll(entry.getValue());
            } else if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(entry.getKey())) {
                mutilFilters.add(new QFilter("dataset", "in", entry.getValue()));
                this.exportData("fidm_dataset_multivalue", mutilFilters.toArray(), ResManager.loadKDString("多值数据集列表导出", "DatasetListPlugin_51", "epm-far-formplugin", new Object[0]), "fidm_dataset_multi_IMPT_S", "fidm_dataset_multi");
            }
        }

        if (!CollectionUtils.isEmpty(singleIds)) {
            singleFilters.and(new QFilter("dataset", "in", singleIds));
            this.exportSingleDataSetJson("fidm_dataset_single", singleFilters.toArray(), ResManager.loadKDString("单值和多行数据集列表导出", "DatasetListPlugin_50", "epm-far-formplugin", new Object[0]));
        }

    }

    private boolean checkAll() {
        TreeView tree = getControl("treeview_group");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (Objects.nonNull(focusNode)) {
            String number = focusNode.get("id").toString();
            if (StringUtils.equals("root", number)) {
                return true;
            }
        }

        return false;
    }

    private QFBuilder getExportFilters() {
        // Returns a new builder on each call, so the single and multi filters in exportData don't
        // share conditions. The fields are prefixed with "dataset." because the filters run
        // against the child entities.
        QFBuilder filter = new QFBuilder("dataset.discmodel", "=", this.getModelId());
        filter.and("dataset.scope", "=", "1");
        return filter;
    }

    /**
     *导入数据集
     **/
    public void openImportType() {
        // Opens the import-type chooser. handleImportFunction reads its return value.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("far_dataset_import");
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_importtype"));
        this.getView().showForm(fsp);
    }

    public void handleImportFunction( ClosedCallBackEvent evt) {
        // A return of "1" starts the single import and "2" the multi import; any other value is
        // ignored.
        if (Objects.isNull(evt.getReturnData()) || StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }

        String type = evt.getReturnData().toString();
        if (StringUtils.equals("1", type)) {
            importSingleData();
        } else if (StringUtils.equals("2", type)) {
            importMultiData();
        }

    }

    private void importSingleData() {
        // Passes the model and the focused category, or 0 when no node is focused. The
        // "importsingle" callback shows the result detail and then refreshes the list.
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, "importsingle");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setParentPageId(this.getView().getPageId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(closeCallBack);
            fsp.setFormId("far_singledataset_import");
            fsp.setCustomParam("modelId", modelId);
            fsp.setCustomParam("categoryId", this.getCategoryId());
            this.getView().showForm(fsp);
        }
    }

    /**
     * The import result is passed serialized to far_import_info as "Msg_Map"; empty results open
     * nothing.
     */
    public void openDetail( ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null || StringUtils.isEmpty(returnData.toString())) {
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "detail");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.setCloseCallBack(closeCallBack);
        fsp.setFormId("far_import_info");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("Msg_Map", evt.getReturnData() == null ? "" : ObjectSerialUtil.toByteSerialized(evt.getReturnData().toString()));
        this.getView().showForm(fsp);
    }

    public void exportSingleDataSetJson(String entityName, QFilter[] qFilters, String filename) {
        // An empty filter array returns at once, and a blank file name falls back to a localized
        // default. Records are loaded from cache, reshaped by handleDys and buildJson, then filled
        // back. The result is wrapped with the model type, serialized, written to a .json file,
        // and sent to the client as an authorized download.
        if (qFilters.length == 0) {
            return;
        }
        if (kd.bos.util.StringUtils.isEmpty(filename)) {
            filename = ResManager.loadKDString("导出数据", "BCMBaseFunction_7", "epm-far-formplugin", new Object[0]);
        }

        try {
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters).values().toArray(new DynamicObject[0]);
            List<DatasetSingleTmpModel> datasetSingleTmpModels = this.buildJson(this.handleDys(dys));
            DataSetSingleExportService.fillBack(datasetSingleTmpModels);
            // Throws when either the raw records or the built models are empty.
            if (dys.length <= 0 || datasetSingleTmpModels.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("暂无数据可以导出", "DataSetSingleImport_3", "epm-far-formplugin", new Object[0]));
            }

            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(getModelId());
            String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
            DataSetSingleImportDto dataSetSingleImportDto = new DataSetSingleImportDto(modelType, datasetSingleTmpModels);
            String jsonString = ObjectSerialUtil.toByteSerialized(dataSetSingleImportDto);
            String url = this.createJsonFile(jsonString, filename + ".json");
            if (kd.bos.util.StringUtils.isNotEmpty(url)) {
                this.authorizedDownLoadFileUrl(url);
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        } catch (KDBizException bizException) {
            // Every failure is rethrown as a KDBizException with only the message. exportData
            // catches it and shows it as a tip.
            throw new KDBizException(bizException.getMessage());
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public Long getCategoryId() {
        // Returns the focused node's id, or 0L when no node is focused or it has no id.
        TreeView tree = getControl("treeview_group");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (Objects.nonNull(focusNode) && Objects.nonNull(focusNode.get("id"))) {
            return LongUtil.toLong(focusNode.get("id"));
        }

        return 0L;
    }

    private void importMultiData() {
        // Delegates to AbsCommonImport with the multi-import plugin class. The "importdataback"
        // callback refreshes the list.
        long modelId = this.getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
            String listName = ResManager.loadKDString("数据集列表", "DatasetListPlugin_34", "epm-far-formplugin", new Object[0]);
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
            AbsCommonImport.invokeOperation("fidm_dataset_multi", "kd.epm.far.formplugin.common.dataset.DataSetImportMultiPlugin", closeCallBack, this.getModelId(), typeEnum, this.getView(), listName);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId){
            // 新增、编辑数据集页面关闭
            case DATASET_NEW_CLOSE:
            case "fidm_dataset_info_emr":
                // The list is refreshed only when the child form returned data.
                if (evt.getReturnData() != null){
                    this.refreshBillList();
                }
                break;
            // 导入
            case "importdataback":
                this.refreshBillList();
                break;
            case "importsingle":
                // The import detail opens before the list refreshes.
                this.openDetail(evt);
                this.refreshBillList();
                break;
            case "callback_importtype":
                this.handleImportFunction(evt);
                break;
            case "createquerydataset":
                createQueryDatasetCallBack(evt);
                break;
            case "createguidedataset":
                createGuideDatasetCallBack(evt);
                break;
            case "movedatasetcategory":
                moveDatasetCategoryCallBack(evt);
                break;
            case "addcategoryclosecallback":
                addCategoryCloseCallBack(evt);
                break;
            case "modifycategoryclosecallback":
                modifyCategoryCloseCallBack(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 修改数据集分类回调
     * @param evt
     */
    private void modifyCategoryCloseCallBack(ClosedCallBackEvent evt) {
        // Only a non-null return rebuilds the tree.
        Object returnData = evt.getReturnData();
        if(Objects.nonNull(returnData)){
            updateTreeView();
        }
    }

    private void updateTreeView() {
        // Unlike refreshTreeView, this keeps FOCUSNODEID: createRootNode is called with FALSE, and
        // the edited node is looked up in the new tree and refocused. It reads the ROOTNODEID that
        // initTree stored earlier.
        TreeView tree = this.getView().getControl(TREE_KEY);
        tree.deleteAllNodes();
        Long modelId= (Long) this.getModel().getValue("dmmodel_id");
        List<Map<String, String>> treeList = buildTreeList(modelId);
        getPageCache().put(TREELIST,SerializationUtils.toJsonString(treeList));
        TreeNode root=createRootNode(modelId,Boolean.FALSE);
        String rootNodeId=getPageCache().get(ROOTNODEID);
        BCMTreeUtils.setEntryNodeDm(root,treeList,rootNodeId);
        BCMTreeUtils.spreadAllNode(root);
        String fourceNodeId= this.getPageCache().get(FOCUSNODEID);
        TreeNode editNode=root.getTreeNode(fourceNodeId);
        tree.addNode(root);
        tree.updateNode(editNode);
        tree.focusNode(editNode);
    }

    /**
     * 刷新数据集分类树
     */
    private void refreshTreeView() {
        // Clears and rebuilds the whole tree. initTree moves the focus back to the root.
        TreeView tree=this.getView().getControl(TREE_KEY);
        tree.deleteAllNodes();
        Long modelId= (Long) this.getModel().getValue("dmmodel_id");
        initTree(modelId);
    }

    /**
     * 初始化数据集分类树
     * @param modelId
     */
    private void initTree(Long modelId) {
        // The root category is created for the model if it is missing before createRootNode looks
        // it up by number "root"; without it, that lookup finds no record.
        DatasetCatalogHelper.getAndCreateChapterCatalogRoot(modelId);
        List<Map<String, String>> treeList = buildTreeList(modelId);
        getPageCache().put(TREELIST,SerializationUtils.toJsonString(treeList));
        TreeNode root=createRootNode(modelId,Boolean.TRUE);
        String rootNodeId=getPageCache().get(ROOTNODEID);
        // The flat category list and the root id go to BCMTreeUtils to fill the root node before
        // it is added to the tree.
        BCMTreeUtils.setEntryNodeDm(root,treeList,rootNodeId);
        BCMTreeUtils.spreadAllNode(root);
        TreeView tree = this.getControl("treeview_group");
        tree.addNode(root);
        tree.focusNode(root);
    }

    /**
     * 新增数据集分类回调
     * @param evt
     */
    private void addCategoryCloseCallBack(ClosedCallBackEvent evt) {
        // Only a non-null return rebuilds the tree.
        Object returnData = evt.getReturnData();
        if(Objects.nonNull(returnData)){
            refreshTreeView();
        }
    }

    /**
     * 移动数据集分类回调
     * @param evt
     */
    private void moveDatasetCategoryCallBack(ClosedCallBackEvent evt) {
        // The return value is the target category id as a string. Each selected dataset is loaded,
        // given that category and updated one at a time. One log entry per dataset records the
        // model number and the dataset number.
        if (Objects.isNull(evt.getReturnData()) || StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }
        BillList billList =this.getControl(BILLLISTAP);
        AnalysisOpLogParam logParamSuccess = getMoveMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.SUCCESS);
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", this.getDMModelId())});
        String categoryId = evt.getReturnData().toString();
        for (ListSelectedRow row : billList.getSelectedRows()) {
            Object datasetId = row.getPrimaryKeyValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
            dynamicObject.set("category", categoryId);
            SaveServiceHelper.update(dynamicObject);
            logParamSuccess.buildBatchFormatParams(new Object[]{model.getString("number"), dynamicObject.getString("number")});
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        refreshBillList();
    }

    /**
     * 向导式数据集添加回调
     * @param evt
     */
    private void createGuideDatasetCallBack(ClosedCallBackEvent evt) {
        // A returned type of "1" or "2" opens fidm_dataset_single_edit, and "3" opens
        // fidm_dataset_multivalue_n. Any other type leaves the form id unset. The new dataset goes
        // to the focused category.
        if (Objects.isNull(evt.getReturnData()) || StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }
        String type = evt.getReturnData().toString();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        String focusNodeId = this.getPageCache().get(FOCUSNODEID);
        fsp.setCustomParam("categoryid", Long.valueOf(focusNodeId));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-formplugin", new Object[0]));
        if ("1".equals(type) || "2".equals(type)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else if ("3".equals(type)) {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        long modelId = getModelId();
        fsp.setCustomParam("dmmodelid","" + modelId);
        fsp.setCustomParam("type", type);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE ));
        this.getView().showForm(fsp);
    }

    /**
     * 查询式数据集添加回调
     * @param evt
     */
    private void createQueryDatasetCallBack(ClosedCallBackEvent evt) {
        // Type "3" opens the multi-value editor as a modal with DATASET_NEW_CLOSE. Any other type
        // opens the query display form in a new tab, with a single or multi-row caption chosen by
        // comparing against SINGLE_VALUED. No close callback is set on that branch.
        if (Objects.isNull(evt.getReturnData()) || StringUtils.isEmpty(evt.getReturnData().toString())) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        long modelId = this.getModelId();
        String type = evt.getReturnData().toString();
        String focusNodeId = this.getPageCache().get(FOCUSNODEID);
        formShowParameter.setCustomParam("categoryid",Long.valueOf(focusNodeId));
        if("3".equals(type)){
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
            formShowParameter.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "epm-far-formplugin", new Object[0]));
            formShowParameter.setFormId("fidm_dataset_multivalue_n");
            formShowParameter.setCustomParam("dmmodelid", modelId + "");
            formShowParameter.setCustomParam("type",type);
            this.getView().showForm(formShowParameter);
        }else {
            String title;
            if(DataSetTypeEnum.SINGLE_VALUED.getType().equals(type)){
                title = ResManager.loadKDString("新增查询式数据集-单值", "DatasetListPlugin_59", "epm-far-formplugin", new Object[0]);
            }else {
                title =  ResManager.loadKDString("新增查询式数据集-多行", "DatasetListPlugin_60", "epm-far-formplugin", new Object[0]);
            }
            formShowParameter.setCaption(title);
            formShowParameter.setFormId(getQueryDatasetFromId());
            formShowParameter.setCustomParam("dataset_type", type);
            formShowParameter.setCustomParam("dmmodel_id", modelId);
            formShowParameter.setCustomParam("isCopy",false);
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
            this.getView().showForm(formShowParameter);
        }
    }

    private String getQueryDatasetFromId(){
        // Probes whether entity type "epdm_dm" can be resolved. On success the new display form is
        // used; any exception is logged and the old form id is kept.
        String fromId = "far_dataset_display";
        try{
            DatasetUtil.getEntityType("epdm_dm");
            fromId = "far_dataset_display_new";
        } catch (Exception e){
            log.error("get epdm_dm error : " + e.getMessage());
        }
        return fromId;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Each branch acts only on a Yes answer; any other answer does nothing.
        switch (callBackId) {
            case DATASET_DELETE_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    actionDeleteResult();
                }
                break;
            case DATASET_EXPORT_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    exportData();
                }
                break;
            case "deletecategoryconfirmcallback":
                if(MessageBoxResult.Yes.equals(evt.getResult())){
                    deleteCategoryConfirmCallBack();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The node id comes from DELETEIDPAGECACHE, written before the confirm box, because this
     * callback has no other way to get it. The category and every category of the model whose
     * longnumber starts with its longnumber and "!" are deleted in one call. Datasets are not changed
     * here. One log entry is made per deleted category, each carrying the model number and the
     * deleted category's number.
     */
    private void deleteCategoryConfirmCallBack() {
        String fourceNodeId= this.getPageCache().get(DELETEIDPAGECACHE);
        QFilter currentFilter=new QFilter("id","=",Long.parseLong(fourceNodeId));
        String selectFields="id, name,number,parent.id,permclass.id,longnumber";
        QFilter[]  currentfilters ={currentFilter};
        DynamicObject dynamicObject=QueryServiceHelper.queryOne("far_datasetcategory", selectFields, currentfilters);
        String longNumber=dynamicObject.getString("longnumber");
        // The pattern takes the category itself plus any longnumber that starts with its
        // longnumber followed by "!". Example: "A" matches "A" and "A!B" but not "AB".
        QFilter longNumberFilter=new QFilter("longnumber","=",longNumber).or(new QFilter("longnumber","like",longNumber+"!%"));
        long modelId=getModelId();
        QFilter modelFilter=new QFilter("model","=",modelId);
        QFilter[] deletefilters={modelFilter,longNumberFilter};
        DynamicObjectCollection dynamicObjectCollection=QueryServiceHelper.query("far_datasetcategory", selectFields, deletefilters);
        Set<Long> categoryIds = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
        AnalysisOpLogParam logParamSuccess = getDelCategoryMultiLogParam(dynamicObjectCollection.size()).buildOpResult(OperationResult.SUCCESS);
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", this.getDMModelId())});
        for(DynamicObject delDynamicObject:dynamicObjectCollection){
            Long categoryId = delDynamicObject.getLong("id");
            categoryIds.add(categoryId);
            logParamSuccess.buildBatchFormatParams(new Object[]{model.getString("number"), delDynamicObject.getString("number")});
        }
        // All matched ids are deleted in one call, before the log is written and the tree and list
        // are rebuilt.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("far_datasetcategory"), categoryIds.toArray());
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        refreshTreeView();
        refreshBillList();
    }

    /**
     * 数据集编辑
     */
    private void actionEdit() {
        // Needs exactly one selected row. The row's toString is parsed as the dataset id, as
        // getSelectedRowIds also does.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        } else {
            this.openEditPageWithGuide(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", false);
        }
    }

    private void actionDelete() {
        // Asks for confirmation. confirmCallBack runs actionDeleteResult only on Yes.
        BillList billList =this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DatasetListPlugin_27", "epm-far-formplugin", new Object[0]));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "DatasetListPlugin_5", "epm-far-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DATASET_DELETE_CONFIRM, this));
        }
    }

    private void actionDeleteResult() {
        // Each selected row is either missing (shows a tip), blocked (checkActionDelete gives a
        // message and it is logged as a failure), or collected and logged as a success. Collected
        // ids are deleted together. Example: three rows, one of them enabled, delete two and
        // report a count of 2. Both log batches are always written.
        String msg = "";
        BillList billList = this.getControl(BILLLISTAP);
        Set<Long> ids = new HashSet<>(2);
        AnalysisOpLogParam logParamSuccess = getMultiLogParam(billList.getSelectedRows().size())
                .buildOpResult(OperationResult.SUCCESS);
        AnalysisOpLogParam logParamFailure = getMultiLogParam(billList.getSelectedRows().size())
                .buildOpResult(OperationResult.FAILURE);
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model","id,number,name",new QFilter[]{(new QFilter("id", "=", this.getDMModelId()))});
        for (ListSelectedRow row : billList.getSelectedRows()) {
            DynamicObject dynamicObject = DatasetServiceHelper.getDataSetById(LongUtil.toLong(row.getPrimaryKeyValue()));
            if (dynamicObject == null) {
                msg = String.format(ResManager.loadKDString("“%s”已删除，请刷新列表数据后再操作。", "DatasetListPlugin_28", "epm-far-formplugin", new Object[0]), row.getName());
                this.getView().showTipNotification(msg);
            } else {
                msg = this.checkActionDelete(dynamicObject.getLong("id"));
                if (!StringUtils.isEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    logParamFailure.buildBatchFormatParams(new Object[]{model.getString("number"),
                            dynamicObject.getString("number")});
                } else {
                    logParamSuccess.buildBatchFormatParams(new Object[]{model.getString("number"),
                            dynamicObject.getString("number")});
                    ids.add(dynamicObject.getLong("id"));
                }
            }
        }

        if (ids.size() > 0) {
            DatasetServiceHelper.deleteDataSet(ids);
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "DatasetListPlugin_29", "epm-far-formplugin", new Object[0]), ids.size());
            this.getView().showSuccessNotification(msg);
        }
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        AnalysisOpLogHelper.batchWriteOperationLog(logParamFailure);
        this.refreshBillList();
    }

    private String checkActionDelete(Long datasetId) {
        // Returns "" when the dataset can be deleted, otherwise the message for the first blocker
        // found. The order is: enabled status, a multi-valued dataset using it, a pivot scheme in
        // this model, a module with an existing catalog, then the chapter using that module. Each
        // lookup uses queryOne, so only the first match per kind is checked.
        String msg = "";
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        if (dataset == null) {
            return msg;
        } else {
            String datasetName = dataset.getString("name");
            if (dataset.getBoolean("status")) {
                return String.format(ResManager.loadKDString("数据集“%s”已启用，不可删除。", "DatasetListPlugin_33", "epm-far-formplugin", new Object[0]), datasetName);
            } else {
                DynamicObject multiDS = QueryServiceHelper.queryOne("fidm_dataset_multivalue", "id,dataset.name", (new QFilter("single.dataset", "=", datasetId)).toArray());
                if (multiDS != null) {
                    msg = String.format(ResManager.loadKDString("数据集”%1$s”被多值数据集”%2$s”引用，无法删除。", "DatasetListPlugin_38", "epm-far-formplugin", new Object[0]), datasetName, multiDS.getString("dataset.name"));
                    return msg;
                } else {
                    DynamicObject pivot = QueryServiceHelper.queryOne("far_pivot_scheme", "number, name", new QFilter[]{(new QFilter("model", "=", this.getModelId())).and("dataset", "=", datasetId)});
                    if (pivot != null) {
                        msg = String.format(ResManager.loadKDString("数据集“%1$s”被数据分析方案“%2$s”引用，无法删除。", "DatasetListPlugin_47", "epm-far-formplugin", new Object[0]), datasetName, pivot.getString("name"));
                        return msg;
                    } else {
                        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository", "id,number,name,catalog.id", new QFilter[]{(new QFilter("datasetid", "=", datasetId))});
                        if (module == null) {
                            return msg;
                        } else {
                            // From here on, the generic referenced message is the default result
                            // when no more specific case replaces it.
                            msg = String.format(ResManager.loadKDString("数据集“%s”已被引用，无法删除。", "DatasetListPlugin_25", "epm-far-formplugin", new Object[0]), datasetName);
                            Long moduleId = module.getLong("id");
                            if (module.getLong("catalog.id") > 0L) {
                                DynamicObject cate = QueryServiceHelper.queryOne("fidm_modulecatalog", "id,name,catalogtype", new QFilter[]{(new QFilter("id", "=", module.getLong("catalog.id")))});
                                if (cate != null) {
                                    msg = String.format(ResManager.loadKDString("数据集”%1$s”被组件库引用，无法删除。", "DatasetListPlugin_39", "epm-far-formplugin", new Object[0]), datasetName);
                                    return msg;
                                }
                            }

                            DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "id,name,number,entryentity,template.id,template.name,template.templatecatalog.catalogtype,group.id", new QFilter[]{(new QFilter("entryentity.module", "=", moduleId))});
                            if (chapter == null) {
                                return msg;
                            } else {
                                Long chapterId = chapter.getLong("id");
                                if (chapterId != null && chapterId > 0L) {
                                    String catalogtype;
                                    // A chapter that belongs to a template names that template.
                                    // Catalog type "2" picks the analysis-design message; any
                                    // other type picks the report-template message.
                                    if (chapter.getLong("template.id") > 0L) {
                                        catalogtype = chapter.getString("template.templatecatalog.catalogtype");
                                        if ("2".equals(catalogtype)) {
                                            msg = String.format(ResManager.loadKDString("数据集“%1$s”被分析设计“%2$s”引用，无法删除。", "DatasetListPlugin_31", "epm-far-formplugin", new Object[0]), datasetName, chapter.getString("template.name"));
                                        } else {
                                            msg = String.format(ResManager.loadKDString("数据集“%1$s”被报告模板“%2$s”引用，无法删除。", "DatasetListPlugin_26", "epm-far-formplugin", new Object[0]), datasetName, chapter.getString("template.name"));
                                        }
                                        return msg;
                                    } else {
                                        // A chapter with no template gets the chapter-library
                                        // message when it has a group, and a report referencing it
                                        // overrides that. Example: group id 5 and no report
                                        // returns the chapter-library message.
                                        if (chapter.getLong("group.id") > 0L) {
                                            msg = String.format(ResManager.loadKDString("数据集“%1$s”被章节库“%2$s”引用，无法删除。", "DatasetListPlugin_30", "epm-far-formplugin", new Object[0]), datasetName, chapter.getString("name"));
                                        }

                                        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name,entryentity,entryentity.chapter", new QFilter[]{(new QFilter("entryentity.chapter", "=", chapterId))});
                                        if (report != null) {
                                            msg = String.format(ResManager.loadKDString("数据集“%1$s”被我的报告“%2$s”引用，无法删除。", "DatasetListPlugin_40", "epm-far-formplugin", new Object[0]), datasetName, report.getString("name"));
                                            return msg;
                                        }

                                        return msg;
                                    }
                                } else {
                                    return msg;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void actionCopy() {
        // The copy log param is cached under OperationName.COPY's string. Query-style datasets
        // open the display form with isCopy true; others open the guide editor in copy mode.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        } else {
            AnalysisOpLogParam logParam = getSingleLogParam().buildOpName(OperationName.COPY);
            getPageCache().put(OperationName.COPY.toString(), logParam.toString());
            Long selectedId = Long.valueOf(selectedRows.get(0).toString());
            if(Objects.equals(DatasetStyleEnum.QUERY,DatasetServiceHelper.getDatasetStyle(selectedId))){
                this.openDataSetDisplay(selectedId,true);
            }else {
                this.openEditPageWithGuide(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", true);
            }
        }
    }

    private void openPreviewPage() {
        // Types "1" and "2" pass the model-usage check, which may throw, before the preview opens
        // for the selected row.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "epm-far-formplugin", new Object[0]));
        } else {
            Long datasetId = (Long) billList.getFocusRowPkId();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId, billList.getEntityType().getName(), "discmodel.id,type");
            String type = obj.getString("type");
            if("1".equals(type)||"2".equals(type)){
                ModelStrategy.checkUseModels(datasetId,type);
            }
            DatasetServiceHelper.openPreviewPage(this.getView(), this, this.getModelId(),
                    Long.parseLong(selectedRows.get(0).toString()),type);
        }
    }

    private void actionEnable(boolean enable) {
        // Sets status "1" or "0", the current user as modifier and the current time, then saves
        // all rows in one call. One log entry per dataset records the model and dataset numbers.
        // With nothing selected or loaded, the helper tips are the only feedback.
        DynamicObject[] dyns = loadSelectedRows();
        if (dyns != null && dyns.length > 0) {
            for (DynamicObject dyn : dyns) {
                dyn.set("status", enable ? "1" : "0");
                dyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dyn.set("modifytime", TimeServiceHelper.now());
            }

            DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name",
                    new QFilter[]{(new QFilter("id", "=", this.getDMModelId()))});
            List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dyns.length);
            Arrays.stream(dyns).forEach((dyn) ->
                    formatParamsList.add(new Object[]{model.getString("number"), dyn.getString("number")}));
            AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                    .buildOpCategory(OperationCategory.DATASET).buildFormNumber("fidm_dataset")
                    .buildAppId(this.getView()).buildOpResult(OperationResult.SUCCESS).buildFormatParamsList(formatParamsList);
            SaveServiceHelper.save(dyns);
            if(enable){
                logParam.buildOpName(OperationName.ENABLE);
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DatasetListPlugin_16", "epm-far-formplugin", new Object[0]));

            }else{
                logParam.buildOpName(OperationName.DISABLE);
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DatasetListPlugin_17", "epm-far-formplugin", new Object[0]));
            }
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            refreshBillList();
        }

    }

    private DynamicObject[] loadSelectedRows() {
        // Returns null with a tip when nothing is selected, or when no records load for the
        // selected ids.
        Set<Long> selectedRowIds = getSelectedRowIds();
        if (selectedRowIds != null && selectedRowIds.size() > 0) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", selectedRowIds);
            DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset", "id,number,status,type,modifier,modifytime", qfBuilder.toArray());
            if (dyns != null && dyns.length > 0) {
                return dyns;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("数据错误。", "DatasetListPlugin_6", "epm-far-formplugin", new Object[0]));
                return null;
            }
        } else {
            return null;
        }
    }

    private Set<Long> getSelectedRowIds() {
        // Returns null with a tip on an empty selection. Ids come from each row's toString, and
        // the set collapses duplicates.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DatasetListPlugin_4", "epm-far-formplugin", new Object[0]));
            return null;
        } else {
            Set<Long> idList = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                idList.add(Long.valueOf(selectedRow.toString()));
            }
            return idList;
        }
    }

    protected void setButtonEnable(Boolean status) {
        // listRowClick disables these four buttons for read-only rows, and btn_refresh or a normal
        // selection enables them again.
        this.getView().setEnable(status, "btn_copy");
        this.getView().setEnable(status, "btn_del");
        this.getView().setEnable(status, "btn_enable");
        this.getView().setEnable(status, "btn_disable");
    }

    private TreeNode createRootNode(Long modelId,Boolean needCache) {
        // The root is the category numbered "root" in the model, so initTree must have created it
        // first. needCache TRUE also points FOCUSNODEID and ROOTNODEID at it. The empty parentid
        // is how refreshBillList and exportData recognize the root.
        TreeNode root = new TreeNode();
        QFilter numberFilter=new QFilter("number", "=", "root");
        QFilter modelFilter=new QFilter("model","=",modelId);
        QFilter[] filters={numberFilter,modelFilter};
        DynamicObject dynamicObject= QueryServiceHelper.queryOne("far_datasetcategory", "id", filters);
        String rootNodeId=dynamicObject.getString("id");
        root.setId(rootNodeId);
        if(needCache) {
            getPageCache().put(FOCUSNODEID, rootNodeId);
            getPageCache().put(ROOTNODEID, rootNodeId);
        }
        root.setParentid("");
        root.setIcon("kdfont kdfont-wenjianjia");
        root.setText(ResManager.loadKDString("数据集分类", "DatasetListPlugin_7", "epm-far-formplugin", new Object[0]));
        return root;
    }

    private List<Map<String, String>> buildTreeList(Long modelId) {
        // Loads the model's categories that pass the read/write permission filter for this app,
        // ordered by sequence, as flat string maps with id, name, number, parentid and type
        // "catalog".
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("model","=",modelId));
        String appNum = ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getAppnum();
        QFilter permqFilter = PermissionHelper.getReadAndWritePermFilterWithAppNum(modelId, "far_datasetcategory",appNum);
        qFilters.add(permqFilter);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("far_datasetcategory",
                "id,name,number,parent,parent.id", qFilters.toArray(new QFilter[0]),"sequence");
        List<Map<String, String>> treeList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Long nodeId = dynamicObject.getLong("id");
            String nodeName = dynamicObject.getString("name");
            String nodeNumber = dynamicObject.getString("number");
            Long parentNodeId = dynamicObject.getLong("parent.id");
            Map<String, String> nodeMap = new HashMap<>(5);
            nodeMap.put("id", String.valueOf(nodeId));
            nodeMap.put("name", nodeName);
            nodeMap.put("number", nodeNumber);
            nodeMap.put("parentid", String.valueOf(parentNodeId));
            nodeMap.put("type", "catalog");
            treeList.add(nodeMap);
        }
        return treeList;
    }

    private boolean isRootNode(String nodeId) {
        return nodeId.equals(getPageCache().get(ROOTNODEID));
    }

    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Routes by dataset type. Single-valued opens the display form. Multi-valued checks the
        // edit permission and opens the guide editor. Multi-row opens the guide editor for a
        // COMPONENT source and the display form otherwise. Other types do nothing.
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Long selectId = (Long) list.getFocusRowPkId();
        DynamicObject datatset = DatasetDataReader.getDataSet(selectId);
        String type = datatset.getString("type");
        if (DataSetTypeEnum.SINGLE_VALUED.getType().equals(type)) {

            this.openDataSetDisplay(selectId, false);

        } else if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(type)) {
            checkPerm("btn_edit");
            this.openEditPageWithGuide(selectId, "fidm_dataset", false);

        } else if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(type)) {
            String dataSrcType = datatset.getString(DATASRCTYPE);
            if(DataSrcTypeEnum.COMPONENT.getType().equals(dataSrcType)){
                this.openEditPageWithGuide(selectId,list.getEntityType().getName(), false);
            }
            else {
                this.openDataSetDisplay(selectId, false);
            }
        }

    }

    private Boolean hasFdata(Long datasetId){
        // Returns false for blank data; otherwise DatasetUtil.checkDataSetVoExist decides on the
        // parsed data.
        DynamicObject singleDS = DatasetDataReader.getSingleDS(datasetId);
        String data = singleDS.getString("data");
        if(StringUtils.isBlank(data)){
            return false;
        }
        DatasetDataVo vo = JSON.parseObject(data, new TypeReference<DatasetDataVo>() {});
        return DatasetUtil.checkDataSetVoExist(vo);
    }


    private void openEditPageWithGuide(Long datasetId, String entityName, boolean isCopy){
        // Types "1" and "2" are refused when hasFdata is true; otherwise they get the single
        // editor after the model-usage check, which may throw. Any other type gets the multi-value
        // editor. Copying a COMPONENT dataset is refused. The close callback refreshes the list
        // when the editor returns data.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId,
                entityName, "discmodel.id,type,datasrctype");
        FormShowParameter fsp = new FormShowParameter();
        String type = obj.getString("type");
        if("1".equals(type) || "2".equals(type)){
            Boolean exist = hasFdata(datasetId);
            if(exist){
                this.getView().showTipNotification(ResManager.loadKDString("当前数据集不支持以向导式打开。", "DatasetListPlugin_48", "epm-far-formplugin", new Object[0]));
                return;
            }
            fsp.setFormId("fidm_dataset_single_edit");
            ModelStrategy.checkUseModels(datasetId,type);
        }  else {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }

        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        String datasrcType = obj.getString(DATASRCTYPE);
        if (isCopy) {
            if(DataSrcTypeEnum.COMPONENT.getType().equals(datasrcType)){
                this.getView().showTipNotification(ResManager.loadKDString("当前类型数据集不支持复制。",
                        "DatasetSingleEditPlugin_9", "epm-far-formplugin", new Object[0]));
                return;
            }
            fsp.setCaption(ResManager.loadKDString("复制数据集", "DatasetListPlugin_15", "epm-far-formplugin", new Object[0]));
        } else {
            fsp.setCaption(ResManager.loadKDString("编辑数据集", "DatasetListPlugin_8", "epm-far-formplugin", new Object[0]));
        }
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setCustomParam("dataset_id", datasetId + "");
        fsp.setCustomParam("dmmodelid", obj.getString("discmodel.id") + "");
        fsp.setCustomParam("scope", "1");
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("datasrctype", datasrcType);
        fsp.setCustomParam("isCopy",isCopy);
        fsp.setCustomParam("dataset",getPageCache().get("dataset"));
        this.getView().showForm(fsp);
    }

    @Override
    public long getModelId() {
        // The cached "dmmodelid" wins once afterCreateNewData or a model change has set it. Before
        // that, getDMModelId is used.
        String modelId=this.getPageCache().get("dmmodelid");
        if(StringUtils.isEmpty(modelId)){
            return this.getDMModelId();
        }
        return Long.parseLong(modelId);
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // If any selected row is in the read-only dataset list, buttons are disabled and the flag
        // becomes "true". Otherwise, a single selection whose category is read-only is handled the
        // same way. With no selection, buttons are enabled and the flag keeps its previous value.
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().size() > 0) {
            Object[] selectNodeIds=billList.getSelectedRows().getPrimaryKeyValues();
            List<Long> readOnlyIds = getReadOnlyIds();
            boolean hasOnlyReadNode=false;
            for(Object selectNode:selectNodeIds){
                if(readOnlyIds.contains(LongUtil.toLong(selectNode))) {
                    hasOnlyReadNode=true;
                    break;
                }
            }
            if(hasOnlyReadNode){
                setButtonEnable(Boolean.FALSE);
                getPageCache().put(ISDATASETREADONLY,"true");
                return ;
            }
            Boolean hasDatasetCategoryReadPerm = checkDataSetCategoryReadPerm(selectNodeIds);
            if ( hasDatasetCategoryReadPerm) {
                setButtonEnable(Boolean.FALSE);
                getPageCache().put(ISDATASETREADONLY,"true");
                return ;
            }else {
                setButtonEnable(Boolean.TRUE);
                getPageCache().put(ISDATASETREADONLY,"false");
                return ;
            }
        }
        setButtonEnable(Boolean.TRUE);
        return ;
    }

    /**
     * 检查数据集分类权限
     * @param selectNodeIds
     * @return
     */
    private Boolean checkDataSetCategoryReadPerm(Object[] selectNodeIds) {
        // Returns TRUE only when exactly one id is given and its category is among the user's
        // read-only category ids for this app. Multi-row selections always return FALSE.
        Boolean readPerm = Boolean.FALSE;
        if (selectNodeIds.length == 1) {
            Long dataSetId = (Long) selectNodeIds[0];
            DynamicObject dataSetObject = QueryServiceHelper.queryOne("fidm_dataset",
                    "number, category.id", new QFilter("id", "=", dataSetId).toArray());
            Long categoryId = dataSetObject.getLong("category.id");
            String appNum = ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getAppnum();
            long modelId = getModelId();
            List<Long> onlyReadCatalogIds = PermissionHelper.getOnlyReadIds("far_datasetcategory",
                    modelId, RequestContext.get().getUserId(), appNum);
            if (onlyReadCatalogIds.contains(categoryId)) {
                readPerm = Boolean.TRUE;
            }
        }
        return readPerm;
    }

    private List<Long> getReadOnlyIds() {
            // The first call reads the ids under key "2" of the dataset permission map and caches
            // them as JSON. Later calls deserialize that cache until btn_refresh removes it.
            if(getPageCache().get(READONLYDATASET)==null){
                ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getDiscPermissionMap("fidm_dataset",
                        getDMModelId(),getUserId(),getBizAppId());
                List<Long> onlyReadIds = permMap.get("2");
                getPageCache().put(READONLYDATASET, SerializationUtils.toJsonString(onlyReadIds));
                return onlyReadIds;
            }else{
                String readOnlyListSeriallize= getPageCache().get(READONLYDATASET);
                List<Long> onlyReadIds= (List<Long>) SerializationUtils.fromJsonString(readOnlyListSeriallize,List.class);
                return onlyReadIds;
            }
    }

    @Override
    public String getModelSign() {
        return "dmmodel";
    }

    private AnalysisOpLogParam getSingleLogParam() {
        // The model is queried on each call. Its number becomes the first format param of the log.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model",
                "id,number,name", new QFilter[]{(new QFilter("id", "=", this.getDMModelId()))});
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.DATASET).buildFormNumber("fidm_dataset")
                .buildAppId(this.getView()).buildFormatParams(new Object[]{model.getString("number")});

    }

    private AnalysisOpLogParam getMultiLogParam(int size) {
        // Sized for a batch and named DELETE; actionDeleteResult builds one for successes and one
        // for failures.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.DATASET)
                .buildFormNumber("fidm_dataset").buildAppId(this.getView())
                .buildOpName(OperationName.DELETE);
    }

    private AnalysisOpLogParam getMoveMultiLogParam(int size) {
        // Used when datasets are moved to another category. There is one batch entry per moved
        // dataset.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.DATASETCATEGORY)
                .buildFormNumber("far_datasetcategory").buildAppId(this.getView())
                .buildOpName(OperationName.MOVE_DATASET_CATALOG);
    }

    private AnalysisOpLogParam getDelCategoryMultiLogParam(int size) {
        // Used by deleteCategoryConfirmCallBack, sized to the number of categories deleted.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.DATASETCATEGORY)
                .buildFormNumber("far_datasetcategory").buildAppId(this.getView())
                .buildOpName(OperationName.DELETE_DATASET_CATALOG);
    }

    private AnalysisOpLogParam getCategorySingleLogParam(String categoryName, String categoryNumber) {
        // The format params are the model number and the category number. The move actions add the
        // operation name and result afterwards.
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model",
                "id,number,name", new QFilter[]{(new QFilter("id", "=", this.getDMModelId()))});
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.DATASETCATEGORY).buildFormNumber("far_datasetcategory")
                .buildAppId(this.getView()).buildFormatParams(new Object[]{model.getString("number"), categoryNumber});
    }
}
