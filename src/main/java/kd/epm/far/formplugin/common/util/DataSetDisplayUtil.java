/*
 * Static helpers behind the dataset extraction-condition forms: they build dimension trees and
 * combo boxes, turn the dimension-member expression string into member maps and back, decide which
 * dimensions a template treats as page, hidden or row/column, load member lists and push JSON
 * payloads to a custom control. Tree node ids from generateCustomTreeNodeId are "@"-joined
 * segments, and checkedTreeNode and buildPropertys later split them by position, so the segment
 * order must stay the same in all three. The saved dataset JSON in DatasetDto.getData is read by
 * getData, getExtendData, getExpressionDimInfo and setDataInit, and setDataVo writes it back.
 * There is no instance state; the only shared state is the static constant sets and the filter
 * list.
 */
package kd.epm.far.formplugin.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.business.bcm.BCMMsServiceHelper;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dimension.RPTDimType;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.AppUtil;
import kd.epm.far.business.common.dataset.calculate.cal.CalculateStrategy;
import kd.epm.far.business.common.dataset.dto.CheckTreeNodeInfo;
import kd.epm.far.business.common.dataset.dto.ColumnTypeEnum;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.dto.DatasetMetadataVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.common.dataset.dto.DatasetTemplateVo;
import kd.epm.far.business.common.dataset.dto.DatasetVoucherVo;
import kd.epm.far.business.common.dataset.dto.DimInfo;
import kd.epm.far.business.common.dataset.dto.FilterVo;
import kd.epm.far.business.common.dataset.dto.SourceEntityVo;
import kd.epm.far.business.common.dataset.operatestrategy.IDataSetOperate;
import kd.epm.far.business.common.dataset.scene.eb.EBDatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetCheckUtil;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.DimMemberAdapter;
import kd.epm.far.business.common.model.adapter.DimensionAdapter;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.IModel;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EBDimensionHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.business.far.enums.ModelSourceEnum;
import kd.epm.far.common.common.enums.DatasetModelTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.enums.dimension.OrgStoreStatusEnum;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dataset.SEUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据集抽取条件客户端工具类
 *
 */
public class DataSetDisplayUtil {

    public final static String DIMID = "dimId";

    public final static String EXTEND = "extend";

    /**
     * Holds the data-source type. It is the form field read by getSourceModelType and the
     * is*Template checks, and also a key in the init payload from sendDataInitVue.
     */
    public final static String SOURCEFROM = "sourcefrom";

    public final static String TYPESELECT = "typeselect";

    public final static String ALLNUMBERTYPE = "allNumType";

    public final static String DATASETTYPE = "datasetType";

    /**
     * Field of a model record read after the queries in this class; its value is the first
     * argument to the EbServiceHelper member and dimension calls.
     */
    public final static String SHOWNUMBER = "shownumber";

    public final static String DSEQ = "dseq";

    /**
     * Member-map key for a range suffix; buidExpression appends it to the member number, and
     * setDataInit also uses it as the response key for the range list.
     */
    public final static String RANGE = "range";

    public final static String RANGENAME = "rangename";

    /**
     * 标签
     */
    public final static String LABEL = "label";

    public final static String DIMLIST = "dimList";

    public final static String KEY_DIM = "dim";

    public final static String FILTERS = "filters";

    /**
     * Separator between the segments of custom tree node ids; checkedTreeNode and buildPropertys
     * split on it and read segments by index, so no segment text may contain it.
     */
    public final static String SPLITSYMBOL = "@";

    /**
     * Appended to a dimension short number to form the data of its name child node, e.g. short
     * number E gives E&&membername; checkedTreeNode compares node data with dimension keys, so
     * these suffixed nodes never match there.
     */
    public final static String MEMBERNAME = "&&membername";

    public final static String MEMBERNUMBER = "&&membernumber";

    public final static String CUSTOM = "&&custom";

    /**
     * Parent id given to every dimension node built by createDimensionNode.
     */
    public final static String ROOT = "root";

    /**
     * 字体文件 class
     */
    public final static String TEXTTYPE = "kdfont kdfont-qushu2";

    public final static String ISPARENT = "isParent";

    public final static String METADATA = "metadata";


    /**
     * Short numbers that getFilterDim always marks as PAGE when it builds its map for a template
     * source.
     */
    public static final Set<String> defaultShortNumber = Sets.newHashSet(
            DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(),
            DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber());

    /**
     * Same five short numbers plus process and audit trail; getFilterDim adds any of these still
     * missing as PAGE once the extend model id is valid.
     */
    public static final Set<String> extendDefaultShortNumber = Sets.newHashSet(
            DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(),
            DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber(),
            DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.AUDITTRIAL.getShortNumber());

    /**
     * Operator choices shipped in every init payload; each entry pairs the operator symbol with a
     * label loaded through ResManager. The list is built once at class initialization and the same
     * instance goes out with each payload.
     */
    public static final List<FilterVo> filters = Lists.newArrayList(
            new FilterVo("=", ResManager.loadKDString("等于", "DataSetDisplayPlugin_7", "epm-far-formplugin")),
            new FilterVo("in", ResManager.loadKDString("在......中", "DataSetDisplayPlugin_8", "epm-far-formplugin")),
            new FilterVo("like", ResManager.loadKDString("包含", "DataSetDisplayPlugin_9", "epm-far-formplugin")),
            new FilterVo(">", ResManager.loadKDString("大于", "DataSetDisplayPlugin_10", "epm-far-formplugin")),
            new FilterVo("<", ResManager.loadKDString("小于", "DataSetDisplayPlugin_11", "epm-far-formplugin")),
            new FilterVo(">=", ResManager.loadKDString("大于等于", "DataSetDisplayPlugin_12", "epm-far-formplugin")),
            new FilterVo("<=", ResManager.loadKDString("小于等于", "DataSetDisplayPlugin_13", "epm-far-formplugin")));

    /**
     * A null control is skipped, so callers may pass a control that is not on the current view.
     */
    public static void sendToVue(Object data, CustomControl custom) {
        if (custom != null) {
            custom.setData(data);
        }
    }

    /**
     * Each template id/name pair becomes one combo item, with the name as text and the id string
     * as value, in the map's iteration order. A null or empty map still sets an empty list, which
     * clears earlier items.
     */
    public static void buildTemplateCombo(ComboEdit comboEdit, Long modelId) {
        Map<Long, String> template = BCMMsServiceHelper.getTemplate(modelId);

        List<ComboItem> items = Lists.newArrayListWithExpectedSize(12);
        if (Objects.isNull(template) || template.isEmpty()) {
            comboEdit.setComboItems(items);
        } else {
            for (Map.Entry<Long, String> entry : template.entrySet()) {
                items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey().toString()));
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * Wraps the data-type string with a "t" timestamp, so two calls with the same type still send
     * different payloads.
     */
    public static void sendToVue(String propsDataTpye, CustomControl custom) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", propsDataTpye);
        dataObj.put("t", TimeServiceHelper.now());
        sendToVue(dataObj, custom);
    }

    /**
     * Payload shape:
     * {"dim":{"dimList":[...]},"filters":[...],"sourcefrom":...,"allNumType":...,"datasetType":...,"t":now,"dataType":...};
     * the dimension list sits one level down under "dim".
     */
    public static void sendDataInitVue(List<Map<String, Object>> dimList, String propsDataType, CustomControl custom,
                                       String sourceFrom, String datasetType, Set<String> allNumType) {
        JSONObject dataObj = new JSONObject();
        Map<String, List<Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(1);
        result.put(DIMLIST, dimList);
        dataObj.put(KEY_DIM, result);
        dataObj.put(FILTERS, filters);
        dataObj.put(SOURCEFROM, sourceFrom);
        dataObj.put(ALLNUMBERTYPE, allNumType);
        dataObj.put(DATASETTYPE, datasetType);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("dataType", propsDataType);
        sendToVue(dataObj, custom);
    }


    /**
     * 创建维度树节点
     */
    public static List<TreeNode> createDimensionNode(DimInfo dimInfo, DynamicObjectCollection memberProperties, TreeNode root, boolean isEb, boolean isTemplate) {

        // Returns a flat list with the dimension node first, followed by its children, and also
        // attaches the dimension node to root. checkedTreeNode scans exactly this flat list, so
        // every child must be added to both the list and the dimension node.
        Long currentDimId = dimInfo.getId();
        String dimId = String.valueOf(currentDimId);
        String dimName = dimInfo.getName();
        //维度简称
        String dimShortNumber = dimInfo.getShortNumber();
        List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(10);
        //维度节点
        TreeNode dimensionNode = BCMTreeUtils.createTreeNode(dimId, dimName, dimShortNumber, ROOT);
        dimensionNode.setIcon(TEXTTYPE);
        treeNodeList.add(dimensionNode);
        // For an EB source, and likewise for a template (isTemplate) just below, only the bare
        // dimension node is attached. No name, number or property children are built, so nothing
        // under it can be selected.
        if (isEb) {
            root.addChild(dimensionNode);
            return treeNodeList;
        }
        if (isTemplate) {
            root.addChild(dimensionNode);
            return treeNodeList;
        }

        //维度名称
        String localName = ResManager.loadKDString("名称", "DataSetDisplayPlugin_4", "epm-far-formplugin");
        String dimNumber = dimInfo.getNumber();
        //生成维度名称唯一id
        String nameId = generateCustomTreeNodeId(dimId, localName, "name", dimNumber, ColumnTypeEnum.FIXED_COLUMN.getCode());
        // Node data is the short number plus the name suffix, so the node can still be traced to
        // its dimension without matching as a dimension node in checkedTreeNode.
        TreeNode dimensionChildNmaeNode = BCMTreeUtils.createTreeNode(nameId, localName, dimShortNumber + MEMBERNAME, dimId);
        dimensionChildNmaeNode.setIcon(TEXTTYPE);

        treeNodeList.add(dimensionChildNmaeNode);

        dimensionNode.addChild(dimensionChildNmaeNode);

        //编码
        String localNumber = ResManager.loadKDString("编码", "DataSetDisplayPlugin_3", "epm-far-formplugin");
        String numberId = generateCustomTreeNodeId(dimId, localNumber, "number", dimNumber, ColumnTypeEnum.FIXED_COLUMN.getCode());
        TreeNode dimensionChildNumberNode = BCMTreeUtils.createTreeNode(numberId, localNumber, dimShortNumber + MEMBERNUMBER, dimId);
        dimensionChildNumberNode.setIcon(TEXTTYPE);

        treeNodeList.add(dimensionChildNumberNode);

        dimensionNode.addChild(dimensionChildNumberNode);

        //简称
        String localSimpleNmae = null;
        // Only the entity dimension (short name) and the account dimension (alias) get a third
        // fixed child; other dimensions keep just name and number.
        if (DimTypesEnum.ENTITY.getNumber().equals(dimInfo.getNumber())) {
            localSimpleNmae = ResManager.loadKDString("简称", "DataSetDisplayPlugin_50", "epm-far-formplugin");
        }
        if (DimTypesEnum.ACCOUNT.getNumber().equals(dimInfo.getNumber())) {
            localSimpleNmae = ResManager.loadKDString("别名", "DataSetDisplayPlugin_51", "epm-far-formplugin");
        }
        if (StringUtils.isNotBlank(localSimpleNmae)) {
            String simpleNameId = generateCustomTreeNodeId(dimId, localSimpleNmae, "simplename", dimNumber, ColumnTypeEnum.FIXED_COLUMN.getCode());
            // Its third id segment is "simplename", which buildPropertys handles like name and
            // number. Its data reuses the number suffix.
            TreeNode dimensionChildSimpleNameNode = BCMTreeUtils.createTreeNode(simpleNameId, localSimpleNmae, dimShortNumber + MEMBERNUMBER, dimId);
            dimensionChildSimpleNameNode.setIcon(TEXTTYPE);

            treeNodeList.add(dimensionChildSimpleNameNode);

            dimensionNode.addChild(dimensionChildSimpleNameNode);
        }

        //维度属性
        memberProperties.forEach(memberProperty -> {
            //维度id
            Long dimension = memberProperty.getLong("dimension");
            if (dimension.equals(currentDimId)) {
                //id
                Long id = memberProperty.getLong("id");
                //名称
                String name = memberProperty.getString("name");
                String number = memberProperty.getString("number");
                // Prefixing the property id gives a six-segment id:
                // 101@55@propName@propNum@D1@attrCode. buildPropertys then takes the number from
                // segment 3, the source from segment 4 and the type from segment 5.
                String customId = dimId + SPLITSYMBOL + id;
                String customNodeId = generateCustomTreeNodeId(customId, name, number, dimNumber, ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode());
                // The displayed text carries the localized custom-attribute prefix. getData
                // rebuilds its key from the saved column name, so that name must equal this text.
                TreeNode memberPropertyNode = BCMTreeUtils.createTreeNode(customNodeId, ResManager.loadKDString("自定义属性 - %s", "DataSetDisplayPlugin_6", "epm-far-formplugin", name), dimShortNumber + CUSTOM, dimension.toString());
                memberPropertyNode.setIcon(TEXTTYPE);
                treeNodeList.add(memberPropertyNode);
                dimensionNode.addChild(memberPropertyNode);
            }
        });
        root.addChild(dimensionNode);
        return treeNodeList;
    }

    /**
     * Checks tree nodes that match saved selections and returns them grouped under "dimnodelist"
     * and "filternodelist". Dimension nodes match when their data (the short number) is a key of
     * dimAndMember. Property nodes match by comparing an id-derived key with the keys from
     * getData. Extend and "fmoney" nodes are checked but placed in neither returned list.
     */
    public static Map<String, List<TreeNode>> checkedTreeNode(List<TreeNode> treeNodeList, Map<String, List<Map<String, String>>> dimAndMember, List<String> selectCustomDataList, String extendValue, TreeView tree) {
        Map<String, List<TreeNode>> returnSelectTreeNodeList = Maps.newHashMapWithExpectedSize(2);
        Set<String> dataDim = dimAndMember.keySet();
        List<String> extendList = Lists.newArrayListWithExpectedSize(10);
        // extendValue is the comma-joined list from getExtendData; each piece is compared with
        // whole node ids.
        if (StringUtils.isNotEmpty(extendValue)) {
            String[] extendValues = extendValue.split(",");
            extendList = Arrays.asList(extendValues);
        }

        // When dimAndMember is empty nothing is checked and an empty map is returned, so callers
        // find no "dimnodelist" or "filternodelist" key.
        if (dataDim.size() > 0) {
            List<TreeNode> dimNodeList = Lists.newArrayListWithCapacity(6);
            List<TreeNode> filterNodeList = Lists.newArrayListWithCapacity(6);

            //选中节点列表
            List<TreeNode> selectTreeNodeList = Lists.newArrayListWithExpectedSize(dataDim.size());
            for (TreeNode treeNode : treeNodeList) {
                String treeNodeId = treeNode.getId();
                String shortDim = (String) treeNode.getData();
                if (dataDim.contains(shortDim)) {
                    selectTreeNodeList.add(treeNode);
                    dimNodeList.add(treeNode);
                }

                //检查自定义属性
                if (treeNodeId.contains(SPLITSYMBOL)) {
                    int index = treeNodeId.indexOf(SPLITSYMBOL);
                    //截取自定义属性id
                    String subTreeNodeId = treeNodeId.substring(index + 1);
                    // For ids whose last segment is 3, segments 2 to 5 are joined again and
                    // wrapped in the custom-attribute label. For 101@55@propName@propNum@D1@3 the
                    // key becomes "<prefix> propName@propNum@D1@3", which matches a saved column
                    // named "<prefix> propName".
                    if (treeNodeId.endsWith("@3")) {
                        String[] customArr = treeNodeId.split(SPLITSYMBOL);
                        String customId = customArr[2] + SPLITSYMBOL + customArr[3] + SPLITSYMBOL + customArr[4] + SPLITSYMBOL + customArr[5];
                        subTreeNodeId = String.format(ResManager.loadKDString("自定义属性 - %s", "DataSetDisplayPlugin_6", "epm-far-formplugin"), customId);
                    }
                    if (selectCustomDataList.size() > 0 && selectCustomDataList.contains(subTreeNodeId)) {
                        selectTreeNodeList.add(treeNode);
                        filterNodeList.add(treeNode);
                    }
                }
                if (extendList.contains(treeNodeId) || "fmoney".equals(treeNodeId)) {
                    selectTreeNodeList.add(treeNode);
                }
            }
            // checkNodes is called once with all matches rather than per node; with no match the
            // tree is left untouched.
            if (selectTreeNodeList.size() > 0) {
                tree.checkNodes(selectTreeNodeList);
            }
            returnSelectTreeNodeList.put("dimnodelist", dimNodeList);
            returnSelectTreeNodeList.put("filternodelist", filterNodeList);
        }

        return returnSelectTreeNodeList;
    }

    /**
     * Turns each saved column into the key name@number@source@type that checkedTreeNode compares
     * against node ids. A column {name:L, number:"name", source:D1, type:c} gives L@name@D1@c.
     * Blank data returns an empty mutable list, but missing or empty columns return
     * Collections.emptyList(), which cannot be added to.
     */
    public static List<String> getData(DatasetDto dataSetDto) {
        List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(10);
        String data = dataSetDto.getData();
        if (data != null && StringUtils.isNotBlank(data)) {
            JSONObject customInfo = JSONObject.parseObject(data);
            JSONArray columns = customInfo.getJSONArray("columns");
            if (CollectionUtils.isEmpty(columns)) {
                return Collections.emptyList();
            }
            columns.forEach(column -> {
                Integer type = ((JSONObject) column).getInteger("type");
                String source = ((JSONObject) column).getString("source");
                String number = ((JSONObject) column).getString("number");
                String name = ((JSONObject) column).getString("name");
                String selectCustomData = generateCustomTreeWithoutNodeId(name, number, source, type);
                selectCustomDataList.add(selectCustomData);

            });
        }
        return selectCustomDataList;
    }

    /**
     * 生成自定义节点id
     */
    public static String generateCustomTreeNodeId(String id, String name, String number, String source, Integer type) {
        // A blank id adds no leading segment, which is how generateCustomTreeWithoutNodeId gets
        // four segments. The other four parts are always appended, and a null part shows up as the
        // text "null" because StringBuilder.append(String) writes null that way.
        StringBuilder generateRule = new StringBuilder();
        if (StringUtils.isNotBlank(id)) {
            generateRule.append(id);
            generateRule.append(SPLITSYMBOL);
        }
        generateRule.append(name);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(number);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(source);
        generateRule.append(SPLITSYMBOL);
        generateRule.append(type);
        return generateRule.toString();
    }

    /**
     * 生成自定义节点id
     */
    public static String generateCustomTreeWithoutNodeId(String name, String number, String source, Integer type) {
        // The empty id drops the first segment, so the result lines up with node ids after their
        // first segment is stripped.
        String generateRule = generateCustomTreeNodeId("", name, number, source, type);
        return generateRule;
    }

    public static Boolean isMetadtaSrcType(DatasetDto dataSetDto) {
        return DatasetUtil.isMetadtaSrcType(dataSetDto);
    }

    /**
     * Only the BCM ISC metadata type gives TRUE; a null type gives FALSE because equals is called
     * on the enum's type value.
     */
    public static Boolean isBCMMetadtaSrcType(DatasetDto dataSetDto) {
        String dataSrcType = dataSetDto.getDataSrcType();
        if (DataSrcTypeEnum.BCM_ISC_METADATA.getType().equals(dataSrcType)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * Objects.equals keeps a null data-source type from throwing; it simply gives false.
     */
    public static Boolean isBCMSrcType(DatasetDto dataSetDto) {
        return Objects.equals(dataSetDto.getDataSrcType(), DataSrcTypeEnum.MERGE_MODEL.getType());
    }

    public static boolean checkIsCSV(DatasetDto dto) {
        return CalculateStrategy.checkIsCSV(dto);

    }

    /**
     * Collects the number of each saved column whose source is "extend" and joins them with
     * commas, e.g. columns A and B give "A,B". Blank data or no such column gives the empty
     * string, which checkedTreeNode treats as no extend selection.
     */
    public static String getExtendData(DatasetDto dataSetDto) {
        List<String> selectCustomDataList = Lists.newArrayListWithExpectedSize(10);
        String data = dataSetDto.getData();
        if (data != null && StringUtils.isNotBlank(data)) {
            JSONObject customInfo = JSONObject.parseObject(data);
            JSONArray columns = customInfo.getJSONArray("columns");
            columns.forEach(column -> {
                String source = ((JSONObject) column).getString("source");
                if (EXTEND.equals(source)) {
                    String number = ((JSONObject) column).getString("number");
                    selectCustomDataList.add(number);
                }
            });
        }
        String extendValue = kd.bos.util.StringUtils.getEmpty();
        if (selectCustomDataList.size() > 0) {
            extendValue = String.join(",", selectCustomDataList);
        }
        return extendValue;
    }

    /**
     * Resolves the model type, maps every dimension short number to its number, and parses the
     * temp expression into member maps keyed by short number. EB goes through
     * EBDatasetExpressionHelper; RPT and CM go through getCMExpressionDimList; any other type
     * leaves the map empty. A source-entity entry under "SE" is then added from the saved data.
     */
    public static Map<String, List<Map<String, String>>> getExpressionDimInfo(DatasetDto dataSetDto) {
        String expression = dataSetDto.getTempExpression();
        String modelType = DisModelTypeEnum.getModelType(dataSetDto.getDataSrcType(), dataSetDto.getDataSrcId()).getType();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dataSetDto.getDataSrcId(), modelType);

        DimensionAdapter dimensionAdapter = modelStrategyEx.getDim();
        List<DimensionInfo> dimensionInfoList = dimensionAdapter.getDimList();

        // Collectors.toMap throws IllegalStateException when two dimensions share a short number,
        // so short numbers must be unique in the model.
        Map<String, String> shortNumberMap = dimensionInfoList.stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber));

        Map<String, List<Map<String, String>>> listInfo = Maps.newHashMapWithExpectedSize(shortNumberMap.size());
        if (ModelSourceEnum.EB.getType().equals(modelType)) {
            String ebDataset = dataSetDto.getEbDataset();

            DynamicObject model = EbServiceHelper.getModel(dataSetDto.getDataSrcId());
            // For EB the map is replaced by the helper's result, so the "SE" entry below goes onto
            // that returned map.
            listInfo = EBDatasetExpressionHelper.getEBExpressionDimList(model.getString(SHOWNUMBER), ebDataset, expression, shortNumberMap);
        } else if (ModelSourceEnum.RPT.getType().equals(modelType) || ModelSourceEnum.CM.getType().equals(modelType)) {
            getCMExpressionDimList(dataSetDto.getDataSrcId(), listInfo, expression, shortNumberMap);
        }
        String data = dataSetDto.getData();
        // Together the two checks amount to a blank test: null, empty or whitespace-only data
        // returns the parsed dimensions without any "SE" entry.
        if (StringUtils.isEmpty(data) || !StringUtils.isNotBlank(data)) {
            return listInfo;
        }
        DatasetDataVo datasetDataVo = JSONObject.parseObject(data, DatasetDataVo.class);
        if (datasetDataVo == null) {
            return listInfo;
        }
        // A stored source-entity object supplies real members. Failing that, a column whose source
        // is "SourceEntity" still adds an "SE" entry, built from SEUtils.buildInitData(null).
        if (datasetDataVo.getSourceEntityVo() != null) {
            SourceEntityVo sourceEntityVo = datasetDataVo.getSourceEntityVo();
            List<DimMemberInfo> members = sourceEntityVo.getMembers();
            List<Map<String, String>> maps = SEUtils.buildInitData(members);
            listInfo.put("SE", maps);
        } else {
            List<DatasetPropertyVo> columns = datasetDataVo.getColumns();
            if (columns == null || columns.isEmpty()) {
                return listInfo;
            }
            List<DatasetPropertyVo> collect = columns.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                List<Map<String, String>> maps = SEUtils.buildInitData(null);
                listInfo.put("SE", maps);
            }
        }
        return listInfo;
    }

    /**
     * Parses a comma-separated expression into listInfo, keyed by the short number written in the
     * expression. An item is either X.{a;b} (several members) or Y.c (one member). Because the
     * string is split on commas first, members inside braces must be separated by ";" and never by
     * ",". A later item with the same short number replaces the earlier list.
     */
    public static void getCMExpressionDimList(Long modelId, Map<String, List<Map<String, String>>> listInfo, String expression, Map<String, String> shortNumberMap) {
        String modelNum = BCMMemberReader.findModelNumberById(modelId);
        String[] split = expression.split(",");
        for (String s : split) {
            if (StringUtils.isBlank(s)) {
                continue;
            }
            List<Map<String, String>> memberList = Lists.newArrayList();
            DimInfo dimSE = SEUtils.getSEDimInfo();
            if (s.contains("{")) {
                // For "X.{a;b}" the split gives "X." and "a;b}"; the closing brace is cut from the
                // members and the trailing dot from the short number, leaving X with members a and
                // b.
                String[] split1 = s.split("\\{");
                String members = split1[1];
                members = members.substring(0, members.length() - 1);
                //维度简称
                String realShortNumber = split1[0].substring(0, split1[0].length() - 1);
                String shortNumber = realShortNumber;
                // A source-entity short number is looked up as the entity dimension so that
                // buildMemberMap can find its members. The map's shortNumber and dimNumber are
                // then set back to the source-entity values, so callers still see SE.
                if (dimSE.getShortNumber().equals(realShortNumber)) {
                    shortNumber = DimTypesEnum.ENTITY.getShortNumber();
                }
                String[] split2 = members.split(";");
                for (String member : split2) {
                    Map<String, String> map = Maps.newHashMap();
                    DatasetExpressionHelper.buildMemberMap(shortNumber, member, map, modelNum, shortNumberMap.get(shortNumber), DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString());
                    if (dimSE.getShortNumber().equals(realShortNumber)) {
                        map.put("shortNumber", dimSE.getShortNumber());
                        map.put("dimNumber", dimSE.getNumber());
                    }
                    memberList.add(map);
                }
                listInfo.put(realShortNumber, memberList);
            } else {
                // An item with no "." and no brace cannot be a dimension.member pair and stops the
                // whole parse with a business exception; so does a split from the helper that
                // yields fewer than two parts.
                String[] splitCheck = s.split("\\.");
                if (splitCheck.length < 2) {
                    throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6", "epm-far-formplugin"));
                }

                String[] split1 = DatasetExpressionHelper.splitDimAndMemb(s);
                if (split1.length < 2) {
                    throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员", "DataSetDimGuidePlugin_6", "epm-far-formplugin"));
                }
                //维度简称
                String realShortNumber = split1[0];
                String shortNumber = realShortNumber;
                if (dimSE.getShortNumber().equals(realShortNumber)) {
                    shortNumber = DimTypesEnum.ENTITY.getShortNumber();
                }
                Map<String, String> map = Maps.newHashMap();
                DatasetExpressionHelper.buildMemberMap(shortNumber, split1[1], map, modelNum, shortNumberMap.get(shortNumber), DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString());
                if (dimSE.getShortNumber().equals(realShortNumber)) {
                    map.put("shortNumber", dimSE.getShortNumber());
                    map.put("dimNumber", dimSE.getNumber());
                }
                memberList.add(map);
                listInfo.put(realShortNumber, memberList);
            }
        }
    }

    /**
     * 构造表达式
     */
    public static String buidExpression(List<Map<String, String>> members, boolean isTemplate) {
        // Rebuilds the expression that getCMExpressionDimList parses. Members are grouped by
        // "shortNumber" into a HashMap, so dimension order in the output follows hash order, not
        // input order, and a member with no shortNumber makes groupingBy throw. Example: X/a, Y/b
        // with range R and Y/c give "X.a,Y.{b.R;c}".
        StringBuilder ex = new StringBuilder();
        //如果是模板 需要把模板参数排除
        Map<String, List<Map<String, String>>> map = members.stream().collect(Collectors.groupingBy(t -> t.get("shortNumber")));
        for (Map.Entry<String, List<Map<String, String>>> entry : map.entrySet()) {
            // The row/column check reads rptDimType from the first member of the group only, so
            // every member of one dimension is expected to carry the same value.
            String rptDimType = entry.getValue().get(0).get("rptDimType");
            //模板的行列维度参数不出现在表达式中
            if (!(isTemplate && RPTDimType.ROWCOL.getValue().equals(rptDimType))) {
                String key = entry.getKey();
                ex.append(key);
                //有多个
                List<Map<String, String>> value = entry.getValue();
                // The short form X.a is used only for a single member without a range; a ranged
                // single member still goes in braces, e.g. X.{a.R}.
                if (value.size() == 1 && StringUtils.isEmpty(value.get(0).get(RANGE))) {
                    // In a template, an ALL variable as the single member is rejected. The message
                    // names the organization when the key is "E" and page dimensions otherwise.
                    if (isTemplate && DatasetSpecialVarHelper.isEqualsAllVar(value.get(0).get("number"))) {
                        String msg = ResManager.loadKDString("组织暂不支持选ALL。", "DataSetDisplayPlugin_26", "epm-far-formplugin");
                        if (!Objects.equals(key, "E")) {
                            msg = ResManager.loadKDString("页面维暂不支持选ALL。", "DataSetDisplayPlugin_27", "epm-far-formplugin");
                        }
                        throw new KDBizException(msg);
                    }
                    //单个
                    ex.append(".").append(value.get(0).get("number"));
                } else {
                    // A template allows several members, or a ranged member, only for the "E"
                    // dimension; any other key reaching the brace form throws.
                    if (isTemplate && !Objects.equals(key, "E")) {
                        throw new KDBizException(ResManager.loadKDString("页面维参数暂不支持多选。", "DataSetDisplayPlugin_28", "epm-far-formplugin"));
                    }
                    ex.append(".").append("{");
                    for (Map<String, String> dy : value) {
                        if (isTemplate && DatasetSpecialVarHelper.isEqualsAllVar(dy.get("number"))) {
                            throw new KDBizException(ResManager.loadKDString("组织暂不支持选ALL。", "DataSetDisplayPlugin_26", "epm-far-formplugin"));
                        }
                        ex.append(dy.get("number"));
                        if (StringUtils.isNotEmpty(dy.get(RANGE))) {
                            // A number containing "$" gets its range appended directly with no
                            // dot; other numbers use number.range.
                            if (!dy.get("number").contains("$")) {
                                ex.append(".");
                            }
                            ex.append(dy.get(RANGE));
                        }
                        ex.append(";");
                    }
                    // Removes the trailing ";" after the last member before the closing brace.
                    ex.deleteCharAt(ex.length() - 1);
                    ex.append("}");
                }
                ex.append(",");
            }
        }
        // Drops the final comma. An empty member list, or one where every group was skipped as
        // row/column, returns "".
        if (ex.length() > 1) {
            ex.deleteCharAt(ex.length() - 1);
        }
        return ex.toString();
    }

    /**
     * Returns one {label, value} map for each RangeEnum constant whose getValue() is at most 110,
     * in enum declaration order. LinkedHashMap keeps label ahead of value in the JSON.
     */
    public static List getRangeData(String dataSrcType) {
        ArrayList result = Lists.newArrayListWithExpectedSize(7);
        RangeEnum[] values = RangeEnum.values();
        for (RangeEnum value : values) {
            if (value.getValue() <= 110) {
                LinkedHashMap map = Maps.newLinkedHashMapWithExpectedSize(2);
                map.put(LABEL, value.getName());
                map.put("value", value.getNumber());
                result.add(map);
            }

        }
        return result;
    }

    /**
     * 设置源下拉框
     *
     * @param comboEdit
     */
    public static void buildSourceComboEdit(ComboEdit comboEdit) {
        // The five base sources are always listed in a fixed order. The voucher and EMR sources
        // are added only when looking up the "epdm_dm" entity type does not throw; any exception
        // just leaves those two out.
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.MERGE_MODEL.getName()), DataSrcTypeEnum.MERGE_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.RPT_MODEL.getName()), DataSrcTypeEnum.RPT_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.EB_MODEL.getName()), DataSrcTypeEnum.EB_MODEL.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.ISC_METADATA.getName()), DataSrcTypeEnum.ISC_METADATA.getType()));
        items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.CSV.getName()), DataSrcTypeEnum.CSV.getType()));
        try {
            DatasetUtil.getEntityType("epdm_dm");
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.EPM_VOUCHER.getName()), DataSrcTypeEnum.EPM_VOUCHER.getType()));
            items.add(new ComboItem(new LocaleString(DataSrcTypeEnum.EMR_MODEL.getName()), DataSrcTypeEnum.EMR_MODEL.getType()));
        } catch (Exception ignore) {

        }

        comboEdit.setComboItems(items);
    }

    /**
     * 设置取值来源下拉框
     *
     * @param comboEdit
     * @param array
     */
    public static void buildDataSrcIdComboEdit(ComboEdit comboEdit, List<DynamicObject> array) {

        // Each record shows as "shownumber name" with its id string as value; an empty list sets
        // no items.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(array.size());
        if (CollectionUtils.isEmpty(array)) {
            comboEdit.setComboItems(items);
            return;
        }

        array.forEach(dynamicObject -> {
            items.add(new ComboItem(new LocaleString(dynamicObject.getString("shownumber") + " " + dynamicObject.getString("name")), dynamicObject.getString("id")));
        });
        comboEdit.setComboItems(items);
    }

    public static ModelInfo getModelInfo(Long currentModelId) {
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(currentModelId);
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        return modelInfo;
    }

    /**
     * Maps the model's type to a data-source type: EB, RPT and EMR have their own types, and every
     * other model type, null included, falls back to MERGE_MODEL.
     */
    public static String getSrcType(Long currentModelId) {
        ModelInfo modelInfo = getModelInfo(currentModelId);
        String modelType = modelInfo.getModelType();
        String dataSrcType = DataSrcTypeEnum.MERGE_MODEL.getType();
        if (ModelSourceEnum.EB.getType().equals(modelType)) {
            dataSrcType = DataSrcTypeEnum.EB_MODEL.getType();
        } else if (ModelSourceEnum.RPT.getType().equals(modelType)) {
            dataSrcType = DataSrcTypeEnum.RPT_MODEL.getType();
        } else if (ModelSourceEnum.EMR.getType().equals(modelType)) {
            dataSrcType = DataSrcTypeEnum.EMR_MODEL.getType();
        }
        return dataSrcType;
    }

    /**
     * Picks a model strategy from the form's source field. RPT model and RPT template share the
     * RPT strategy, EB and EMR get their own, and an unknown or null type or any other enum value
     * keeps the CM strategy.
     */
    public static IModel getSourceModelType(IDataModel dataModel, IDataSetOperate dataSetOperate) {
        IModel strategy;
        String dataSrcType = dataSetOperate.getStringValue(SOURCEFROM, dataModel);

        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        strategy = ModelStrategy.getStrategy(DisModelTypeEnum.CM);
        if (Objects.isNull(typeEnum)) {
            return strategy;
        } else {
            switch (typeEnum) {
                case RPT_MODEL:
                case RPT_TEMPLATE:
                    strategy = ModelStrategy.getStrategy(DisModelTypeEnum.RPT);
                    break;
                case EB_MODEL:
                    strategy = ModelStrategy.getStrategy(DisModelTypeEnum.EB);
                    break;
                case EMR_MODEL:
                    strategy = ModelStrategy.getStrategy(DisModelTypeEnum.EMR);
                    break;
                default:
                    break;
            }
        }
        return strategy;
    }

    /**
     * 获取维度信息
     */
    public static List<DimInfo> getDimInfo(Long modelSelectId, String dataSrcType, String dataSetNumber, String sourceFrom, String pageDimStr, String hiddenDimStr, String dimensionMap, String extendModelValue) {
        // The EB branch reads dimensions from the EB service for the given table, returning an
        // empty list when the table number is blank and throwing when the model record is missing.
        // Other sources read the model strategy's dimensions and filter them with getFilterDim. An
        // empty filter map keeps every dimension; a non-empty one keeps only listed short numbers
        // and tags each with its RPTDimType.
        List<DimInfo> dimInfoList = Lists.newArrayListWithExpectedSize(12);
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,name," + SHOWNUMBER, new QFilter[]{new QFilter("id", "=", modelSelectId)});
            if (Objects.isNull(model)) {
                throw new KDBizException(ResManager.loadKDString("预算体系不存在。", "DataSetDisplayPlugin_1", "epm-far-formplugin"));
            }
            //预算表
            if (StringUtils.isBlank(dataSetNumber)) {
                return Collections.emptyList();
            }
            List<EbDim> dim = EbServiceHelper.getDim(model.getString(SHOWNUMBER), dataSetNumber);
            for (EbDim dimInfo : dim) {
                DimInfo dimInfoObject = new DimInfo();
                Long dimId = dimInfo.getId();
                dimInfoObject.setId(dimId);
                dimInfoObject.setDimId(String.valueOf(dimId));
                String dimName = dimInfo.getName();
                dimInfoObject.setName(dimName);
                String number = dimInfo.getNumber();
                dimInfoObject.setNumber(number);
                String shortNumber = dimInfo.getShortNumber();
                dimInfoObject.setShortNumber(shortNumber);
                String memberModel = dimInfo.getMemberModel();
                dimInfoObject.setMemberModel(memberModel);
                dimInfoList.add(dimInfoObject);
            }
        } else {

            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelSelectId);
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelSelectId, modelType.getType());
            List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
            Map<String, RPTDimType> extendDim = getFilterDim(dimensionInfos, sourceFrom, pageDimStr, hiddenDimStr, dimensionMap, extendModelValue);
            for (DimensionInfo v : dimensionInfos) {
                String shortNumber = v.getShortNumber();
                // Output order follows the model's dimension list, not the order of the filter
                // map.
                if (Objects.nonNull(extendDim) && !extendDim.isEmpty() && !extendDim.containsKey(shortNumber)) {
                    continue;
                }
                DimInfo dimInfoObject = new DimInfo();
                Long dimId = v.getId();
                dimInfoObject.setId(dimId);
                dimInfoObject.setDimId(String.valueOf(dimId));
                String dimName = v.getName();
                dimInfoObject.setName(dimName);
                String number = v.getNumber();
                dimInfoObject.setNumber(number);
                dimInfoObject.setShortNumber(shortNumber);
                String entityNumber = v.getEntityName();
                dimInfoObject.setMemberModel(entityNumber);
                if (Objects.nonNull(extendDim) && extendDim.containsKey(shortNumber)) {
                    dimInfoObject.setRptDimType(extendDim.get(shortNumber));
                }
                dimInfoList.add(dimInfoObject);
            }
        }

        return dimInfoList;
    }

    /**
     * 获取指定维度
     * PAGE页面维，ROWCOL为行列维，HIDDEN为隐藏维
     */
    public static Map<String, RPTDimType> getFilterDim(List<DimensionInfo> dimensionInfos, String sourceFrom, String pageDimStr, String hiddenDimStr, String dimensionMapStr, String extendModelValue) {
        // Classifies dimensions for templates and extend models. In a CM template with an extend
        // model, the five defaults are PAGE, and each extended dimension becomes PAGE if it is a
        // page dimension, HIDDEN if it is hidden and ROWCOL otherwise. A non-template extend model
        // maps every extended dimension to None. A source that is not a template gives an empty
        // map.
        if (StringUtils.isNotBlank(extendModelValue) && DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom)) {
            Map<String, RPTDimType> returnMap = defaultShortNumber.stream().collect(Collectors.toMap(dim -> dim, dim -> RPTDimType.PAGE, (a1, a2) -> a1));
            //返回值：页面：PAGE，隐藏：HIDDEN，行列：ROWCOL，无模型：None
            Set<String> pageDimSet = Sets.newHashSetWithExpectedSize(8);
            // Page and hidden JSON name dimensions by number, so this number-to-short-number map
            // translates them; duplicate numbers make toMap throw.
            Map<String, String> collect = dimensionInfos.stream().collect(Collectors.toMap(t -> t.getNumber(), t -> t.getShortNumber()));
            if (StringUtils.isNotBlank(pageDimStr)) {
                Map<String, List<Map<String, Object>>> pageDim = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(pageDimStr, Map.class);
                pageDim.keySet().forEach(key -> {
                    pageDimSet.add(collect.get(key));
                });
            }
            Set<String> hiddenDimSet = Sets.newHashSetWithExpectedSize(8);
            if (StringUtils.isNotBlank(hiddenDimStr)) {
                List<Map<String, Object>> hidden = (List<Map<String, Object>>) SerializationUtils.fromJsonString(hiddenDimStr, List.class);
                // Hidden entries give their dimension number under "dimNumber"; a hidden dimension
                // that is already a default stays PAGE.
                Set<String> hiddenDimsSet = hidden.stream().map(member -> (String) member.get("dimNumber")).collect(Collectors.toSet());
                hiddenDimsSet.stream().forEach(dim -> {
                    if (returnMap.containsKey(collect.get(dim))) {
                        return;
                    }
                    hiddenDimSet.add(collect.get(dim));
                });
            }
            // Long.valueOf throws NumberFormatException when the extend model value is not a
            // number.
            Long extendId = Long.valueOf(extendModelValue);
            Set<String> extendDimsSet = DatasetCheckUtil.getOtherExtendsDims(extendId);
            // Only dimensions in the other-extends set get a role here, so a page or hidden
            // dimension outside that set does not appear in the result.
            for (String dim : extendDimsSet) {
                if (returnMap.containsKey(dim)) {
                    continue;
                }
                if (pageDimSet.contains(dim)) {
                    returnMap.put(dim, RPTDimType.PAGE);
                    continue;
                }
                if (hiddenDimSet.contains(dim)) {
                    returnMap.put(dim, RPTDimType.HIDDEN);
                    continue;
                }
                //其余维度作为行列维
                returnMap.put(dim, RPTDimType.ROWCOL);
            }
            // Process and audit trail are added as PAGE only when the extend id is a valid long,
            // and never overwrite a role already set.
            if (LongUtil.isvalidLong(extendId)) {
                for (String shortNumber : extendDefaultShortNumber) {
                    if (returnMap.containsKey(shortNumber)) {
                        continue;
                    }
                    returnMap.put(shortNumber, RPTDimType.PAGE);
                }
            }
            return returnMap;
        }
        if (StringUtils.isNotBlank(extendModelValue)) {
            Long extendId = Long.valueOf(extendModelValue);
            // Duplicate dimension names from the extend model collapse into one key, since the
            // merge function keeps the first.
            return DatasetCheckUtil.getExtendsDims(extendId).stream().collect(Collectors.toMap(dim -> dim, dim -> RPTDimType.None, (a1, a2) -> a1));
        }
        if (!(DataSrcTypeEnum.CM_TEMPLATE.getType().equals(sourceFrom) || DataSrcTypeEnum.RPT_TEMPLATE.getType().equals(sourceFrom) || DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(sourceFrom))) {
            return Collections.emptyMap();
        }

        //返回值：页面：PAGE，隐藏：HIDDEN，行列：ROWCOL，无模型：None
        Map<String, RPTDimType> returnMap = Sets.newHashSet(defaultShortNumber).stream().collect(Collectors.toMap(dim -> dim, dim -> RPTDimType.PAGE, (a1, a2) -> a1));
        Map<String, String> collect = dimensionInfos.stream().collect(Collectors.toMap(t -> t.getNumber(), t -> t.getShortNumber()));
        //构建map
        //页面维
        if (StringUtils.isNotBlank(pageDimStr)) {
            Map<String, List<Map<String, Object>>> pageDim = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(pageDimStr, Map.class);
            pageDim.keySet().forEach(key -> {
                RPTDimType type = returnMap.put(collect.get(key), RPTDimType.PAGE);
            });
        }
        //隐藏维
        if (StringUtils.isNotBlank(hiddenDimStr)) {
            List<Map<String, Object>> hidden = (List<Map<String, Object>>) SerializationUtils.fromJsonString(hiddenDimStr, List.class);
            Set<String> hiddenDimsSet = hidden.stream().map(member -> (String) member.get("dimNumber")).collect(Collectors.toSet());
            hiddenDimsSet.stream().forEach(dim -> {
                if (returnMap.containsKey(collect.get(dim))) {
                    return;
                }
                returnMap.put(collect.get(dim), RPTDimType.HIDDEN);
            });
        }
        //行列维
        if (StringUtils.isNotBlank(dimensionMapStr)) {
            // The row/column JSON holds "col" and "row" lists whose entries give the dimension
            // number under "number"; either list may be missing.
            Map<String, List<Map<String, Object>>> dimensionMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(dimensionMapStr, Map.class);
            List<Map<String, Object>> colList = dimensionMap.get("col");
            List<Map<String, Object>> rowList = dimensionMap.get("row");
            List<Map<String, Object>> dimensionList = Lists.newArrayListWithExpectedSize(8);
            if (Objects.nonNull(colList)) {
                dimensionList.addAll(colList);
            }
            if (Objects.nonNull(rowList)) {
                dimensionList.addAll(rowList);
            }
            Set<String> dimensionDim = dimensionList.stream().map(member -> (String) member.get("number")).collect(Collectors.toSet());
            dimensionDim.stream().forEach(dim -> {
                if (returnMap.containsKey(collect.get(dim))) {
                    return;
                }
                returnMap.put(collect.get(dim), RPTDimType.ROWCOL);
            });
        }
        return returnMap;
    }

    /**
     * EB members have no separate id, so the member number fills both "id" and "number". Every map
     * carries the dimension id as a string.
     */
    public static List<Map<String, Object>> getMemberList(List<EbMember> dcs, Long dimension) {
        if (dcs == null || dcs.size() == 0) {
            return new ArrayList<>();
        } else {
            List<Map<String, Object>> menberList = Lists.newArrayListWithExpectedSize(7);
            for (EbMember task : dcs) {
                Map<String, Object> memberMap = Maps.newHashMapWithExpectedSize(7);
                memberMap.put("id", task.getNumber());
                memberMap.put("number", task.getNumber());
                memberMap.put("name", task.getName());
                memberMap.put("dimension", String.valueOf(dimension));
                menberList.add(memberMap);
            }
            return menberList;
        }
    }

    /**
     * Adds the display sequence to each map, and turns the id to text with toString, so every
     * record must have an id.
     */
    public static List<Map<String, Object>> getMemberList(DynamicObjectCollection dcs, Long dimension) {
        if (CollectionUtils.isEmpty(dcs)) {
            return new ArrayList<>();
        } else {
            List<Map<String, Object>> menberList = Lists.newArrayListWithExpectedSize(7);
            for (DynamicObject task : dcs) {
                Map<String, Object> memberMap = Maps.newHashMapWithExpectedSize(7);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", task.getString("number"));
                memberMap.put("name", task.getString("name"));
                memberMap.put(DSEQ, task.getString(DSEQ));
                memberMap.put("dimension", String.valueOf(dimension));
                menberList.add(memberMap);
            }
            return menberList;
        }
    }


    /**
     * Queries enabled members of one dimension, ordered by long number and then display sequence,
     * and returns at most 500 rows. A non-blank search matches name or number with a like pattern.
     * Special year and period members are removed. Under an EPM app, four audit-trail members and
     * offset entities are excluded too. When an entity name is given, a permission filter on id is
     * added.
     */
    public static DynamicObjectCollection getPresetMemberDoc(Long modelId, Long dimension, String entityName, String search, IFormView view) {
        String orderBys = "longnumber asc,dseq asc";
        String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq";
        QFilter filter1 = new QFilter("dimension", "=", dimension);
        filter1.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
        if (!StringUtils.isBlank(search)) {
            QFilter filter2 = new QFilter("name", "like", "%" + search + "%").or("number", "like", "%" + search + "%");
            filter1.and(filter2);
        }
        filterFyAndPeriod(filter1, entityName);
        if ("bcm_audittrialmembertree".equals(entityName) && AppUtil.isEpmAppId(ModelUtil.queryApp(view).getAppnum())) {
            filter1.and(new QFilter("number", "not in", Arrays.asList("ADJE", "CWP", "ManualJournal", "AutoJournal")));
        }
        if ("bcm_entitymembertree".equals(entityName) && AppUtil.isEpmAppId(view.getFormShowParameter().getAppId())) {
            selectFields = selectFields + ",entitypart.isoffsetentry";
            filter1.and("entitypart.isoffsetentry", "=", false);
        }
        if (entityName != null) {
            BcmPermService bcmPermService = new BcmPermService(modelId, dimension);
            QFilter filter2 = bcmPermService.getPermQFilter("id");
            filter1.and(filter2);
        }
        QFilter[] filters = new QFilter[]{filter1};
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys, 500);
    }

    /**
     * 获取成员数据
     */
    public static List<Map<String, Object>> getMemberData(IFormView view,
                                                          String dataSrcType,
                                                          Long modelId,
                                                          Long dimId,
                                                          String ebDataSet,
                                                          String number,
                                                          String entityName,
                                                          String search) {
        // Returns member maps for one dimension; a null model or dimension id gives an empty list.
        // EB members come from the EB service and are filtered by plain substring on name or
        // number, which is case-sensitive, and any exception there returns the list as it stands.
        // Other sources query preset members, with "SE" first mapped to the model's entity
        // dimension.
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> memberList = null;
        if (modelId == null || dimId == null) {
            return result;
        }
        Map<String, List<Map<String, String>>> dimDefaultMap = new HashMap<>();
        List<Map<String, String>> checkMember = dimDefaultMap.get(dimId.toString());
        Set<String> memberNumber = Sets.newHashSetWithExpectedSize(16);
        if (CollectionUtils.isNotEmpty(checkMember)) {
            memberNumber = checkMember.stream().map(c -> c.get("number")).collect(Collectors.toSet());
        }

        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(modelId);

            try {
                List<EbMember> member = EbServiceHelper.getMember(model.getString(SHOWNUMBER), ebDataSet, number, number, RangeEnum.VALUE_30);
                memberList = getMemberList(member, dimId);
                if (!StringUtils.isBlank(search)) {
                    memberList = memberList.stream().filter(x -> x.get("name").toString().contains(search) || x.get("number").toString().contains(search)).collect(Collectors.toList());
                }
                // Both branches add the full, already filtered EB list.
                if (CollectionUtils.isNotEmpty(memberNumber)) {
                    List<Map<String, Object>> collect = memberList.stream().collect(Collectors.toList());
                    result.addAll(collect);
                } else {
                    result.addAll(memberList);
                }
            } catch (Exception e) {
                return result;
            }
        } else {
            if ("SE".equals(entityName)) {
                // The source-entity pseudo-dimension has no member table of its own, so its
                // dimension id and member entity are taken from the CM model's entity dimension
                // before the query.
                DimInfo dimInfo = conVertSE(modelId);
                dimId = Long.parseLong(dimInfo.getDimId());
                entityName = dimInfo.getMemberModel();
            }
            DynamicObjectCollection dcs = getPresetMemberDoc(modelId, dimId, entityName, search, view);
            memberList = getMemberList(dcs, dimId);
            result.addAll(memberList);
        }

        return result;
    }

    /**
     * Looks up the dimension whose short number is "E" in the CM view of the model. A model with
     * no dimensions returns a DimInfo without id or member model. A model that has dimensions must
     * have an "E" one, or Optional.get throws NoSuchElementException.
     */
    public static DimInfo conVertSE(Long modelId) {
        DimInfo dimInfo = new DimInfo();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, DisModelTypeEnum.CM.getType());
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        if (!dimList.isEmpty()) {
            Optional<DimensionInfo> first = dimList.stream().filter(v -> "E".equals(v.getShortNumber())).findFirst();
            dimInfo.setDimId(String.valueOf(first.get().getId()));
            dimInfo.setMemberModel(first.get().getEntityName());
        }
        return dimInfo;
    }

    /**
     * 过滤会计年度和期间的特殊成员
     */
    public static void filterFyAndPeriod(QFilter filter, String membermodel) {
        // Changes the caller's filter in place; member entities other than the year and period
        // trees are left alone.
        if ("bcm_fymembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[]{"LastYear", "CurrentYear"}));
        }
        if ("bcm_periodmembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[]{"CurrentPeriod", "LastPeriod", "LastPeriodX"}));
        }
    }

    /**
     * Builds the default selections keyed by short number. CM and RPT models get fixed audit-trail
     * ATTotal and process Rpt members with range "self". Every other dimension in the list then
     * maps to one shared empty list instance, so anything added through one key shows under all of
     * them. A model that is neither CM, RPT nor EB gives an empty map.
     */
    public static Map<String, List<Map<String, String>>> initDimAndMember(ModelStrategyEx modelStrategyEx, List<DimInfo> dimInfoList, String modelType) {
        DimMemberAdapter dimMember = modelStrategyEx.getDimMember();
        // The ATTotal lookup runs for every model type but its id is read only in the CM/RPT
        // branch; for CM/RPT the member must exist, or getId would fail on a null result.
        DimMemberInfo ATMemberInfo = dimMember.findMemberByNumber("AuditTrail", "ATTotal");
        Map<String, List<Map<String, String>>> dimAndMember = Maps.newHashMap();
        if (ModelSourceEnum.CM.getType().equals(modelType) || ModelSourceEnum.RPT.getType().equals(modelType)) {
            List<Map<String, String>> ATMemberList = Lists.newArrayListWithExpectedSize(11);
            Map<String, String> ATMember = Maps.newHashMapWithExpectedSize(1);
            ATMember.put("shortNumber", DimTypesEnum.AUDITTRIAL.getShortNumber());
            ATMember.put("number", "ATTotal");
            String ATMemberExport = "1";
            ATMember.put(DSEQ, ATMemberExport);
            ATMember.put(RANGENAME, RangeEnum.VALUE_10.getName());
            ATMember.put("dimnumber", "AuditTrail");
            ATMember.put("name", ResManager.loadKDString("数据汇总", "DataSetDisplayPlugin_16", "epm-far-formplugin"));
            ATMember.put("range", "self");
            String ATMemberId = String.valueOf(ATMemberInfo.getId());
            ATMember.put("id", ATMemberId);
            ATMember.put(LABEL, "ATTotal ATTotal");
            ATMember.put("dimension", "bcm_audittrialmembertree");
            ATMemberList.add(ATMember);
            List<Map<String, String>> BPMemberList = Lists.newArrayListWithExpectedSize(11);
            DimMemberInfo BPMemberInfo = dimMember.findMemberByNumber("Process", "Rpt");
            Map<String, String> BPMember = Maps.newHashMapWithExpectedSize(1);
            BPMember.put("shortNumber", DimTypesEnum.PROCESS.getShortNumber());
            BPMember.put("number", "Rpt");
            String BPMemberExport = "1";
            BPMember.put(DSEQ, BPMemberExport);
            BPMember.put(RANGENAME, RangeEnum.VALUE_10.getName());
            BPMember.put("dimnumber", DimTypesEnum.PROCESS.getNumber());
            BPMember.put("name", ResManager.loadKDString("报表调整后", "DataSetDisplayPlugin_17", "epm-far-formplugin"));
            BPMember.put("range", "self");
            String BPMemberId = String.valueOf(BPMemberInfo.getId());
            BPMember.put("id", BPMemberId);
            BPMember.put(LABEL, "Rpt Rpt");
            BPMember.put("dimension", "bcm_processmembertree");
            BPMemberList.add(BPMember);
            dimAndMember.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), ATMemberList);
            dimAndMember.put(DimTypesEnum.PROCESS.getShortNumber(), BPMemberList);
        }
        List<Map<String, String>> memberList = Lists.newArrayListWithExpectedSize(11);
        dimInfoList.forEach(dim -> {
            String shorNumber = dim.getShortNumber();
            if (ModelSourceEnum.CM.getType().equals(modelType) || ModelSourceEnum.RPT.getType().equals(modelType)) {
                // For CM and RPT, audit trail and process keep their preset members instead of
                // being replaced by the shared empty list.
                if (!DimTypesEnum.AUDITTRIAL.getShortNumber().equals(shorNumber) && !DimTypesEnum.PROCESS.getShortNumber().equals(shorNumber)) {
                    dimAndMember.put(shorNumber, memberList);
                }
            } else if (ModelSourceEnum.EB.getType().equals(modelType)) {
                dimAndMember.put(shorNumber, memberList);
            }

        });
        return dimAndMember;
    }

    /**
     * Turns checked tree nodes into column definitions. An id without "@" is a measure whose id
     * doubles as its number. An id with "@" is split: when segment 2 is name, number or
     * simplename, type comes from segment 4 and source from segment 3; otherwise number, source
     * and type come from segments 3, 4 and 5. These positions must match createDimensionNode's
     * ids.
     */
    public static void buildPropertys(List<CheckTreeNodeInfo> showList, List<DatasetPropertyVo> propertyVos) {
        for (CheckTreeNodeInfo checkTreeNodeInfo : showList) {
            if (!checkTreeNodeInfo.getId().contains(SPLITSYMBOL)) {
                DatasetPropertyVo vo = new DatasetPropertyVo();
                vo.setId(checkTreeNodeInfo.id);
                vo.setType(ColumnTypeEnum.MEASURE.getCode());
                vo.setName(checkTreeNodeInfo.text);
                vo.setNumber(checkTreeNodeInfo.id);
                propertyVos.add(vo);
            } else {
                /**
                 * 判断类型
                 */
                String checkNodeId = checkTreeNodeInfo.getId();
                if (checkNodeId.contains(SPLITSYMBOL)) {
                    String[] split = checkNodeId.split(SPLITSYMBOL);
                    DatasetPropertyVo vo = new DatasetPropertyVo();
                    vo.setId(checkTreeNodeInfo.id);
                    String memberNameOrNum = split[2];
                    if ("name".equals(memberNameOrNum) || "number".equals(memberNameOrNum) || "simplename".equals(memberNameOrNum)) {
                        vo.setType(Integer.parseInt(split[4]));
                        vo.setSource(split[3]);
                        vo.setNumber(split[2]);
                    } else {
                        vo.setNumber(split[3]);
                        vo.setSource(split[4]);
                        vo.setType(Integer.parseInt(split[5]));
                    }
                    if (Objects.equals(vo.getType(), ColumnTypeEnum.ATTRIBUTE_COLUMN.getCode())) {
                        vo.setName(checkTreeNodeInfo.text.split("-")[1]);
                    } else {
                        vo.setName(checkTreeNodeInfo.text);
                    }
                    vo.setName(checkTreeNodeInfo.text);
                    propertyVos.add(vo);
                }
            }
        }
    }


    /**
     * 转换树形数据的格式
     */

    public static Map<String, List<Map<String, Object>>> conversionTreeData(List<CheckTreeNodeInfo> select) {

        // Groups checked nodes by parent id in first-seen order and returns {"dimList":[{"dimId",
        // "input"}]}. Parent nodes, and nodes with an empty parent id, get their own id as parent
        // id; this changes the input objects, so a dimension node lands in the same group as its
        // children. A group holding only parent nodes gets no "input" key.
        Map<String, List<Map<String, Object>>> result = new HashMap<>();

        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(7);
        List<CheckTreeNodeInfo> collect = select.stream().map(c -> {
            boolean isParent = c.isParent();
            if (isParent || "".equals(c.getParentid())) {
                c.setParentid(c.getId());
            }
            return c;
        }).collect(Collectors.toList());

        List<DatasetPropertyVo> propertyVos = Lists.newArrayListWithExpectedSize(16);
        //设置到数据对象中
        Map<Object, List<CheckTreeNodeInfo>> groupbyMap = collect.stream().collect(Collectors.
                groupingBy(CheckTreeNodeInfo::getParentid, LinkedHashMap::new, Collectors.toList()));

        for (Map.Entry<Object, List<CheckTreeNodeInfo>> entry : groupbyMap.entrySet()) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            String dimId = entry.getKey().toString();
            map.put("dimId", dimId);
            //属性／取值
            List<CheckTreeNodeInfo> value = entry.getValue();
            List<CheckTreeNodeInfo> showList = value.stream().filter(c -> !c.isParent()).collect(Collectors.toList());
            if (showList.size() > 0) {
                // A fresh list for each group keeps one dimension's columns out of the next
                // group's "input".
                propertyVos = Lists.newArrayListWithExpectedSize(16);
                buildPropertys(showList, propertyVos);
                map.put("input", propertyVos);
            }
            list.add(map);

        }
        result.put(DIMLIST, list);

        return result;
    }

    /**
     * EB looks up the dimension record by model, dimension id and dataset, so dataSet must be
     * non-null because toString is called on it. Other sources look the id up in the model
     * strategy's dimension list. When nothing is found the DimInfo comes back empty, not null.
     */
    public static DimInfo getDimInfo(Long dimId, String dataSrcType, Long modelId, Object dataSet) {
        DimInfo ebDim = new DimInfo();
        if (DataSrcTypeEnum.EB_MODEL.getType().equals(dataSrcType)) {
            DynamicObject dynamicObject = EBDimensionHelper.getEbDimInfoByModelIdAndDimId(modelId, dimId, dataSet.toString());
            if (dynamicObject != null) {
                ebDim.setId(dynamicObject.getLong("id"));
                ebDim.setDimId(String.valueOf(dimId));
                ebDim.setName(dynamicObject.getString("name"));
                ebDim.setNumber(dynamicObject.getString("number"));
                ebDim.setShortNumber(dynamicObject.getString("shortnumber"));
                ebDim.setMemberModel(dynamicObject.getString("membermodel"));
            }
        } else {
            DisModelTypeEnum modelType = DisModelTypeEnum.getModelType(dataSrcType, modelId);
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId, modelType.getType());
            List<DimensionInfo> dimensionInfos = modelStrategyEx.getDim().getDimList();
            DimensionInfo dimensionInfo = DimensionUtils.getDimById(dimensionInfos, dimId);
            if (dimensionInfo != null) {
                ebDim.setId(dimensionInfo.getId());
                ebDim.setDimId(String.valueOf(dimensionInfo.getId()));
                ebDim.setName(dimensionInfo.getName());
                ebDim.setNumber(dimensionInfo.getNumber());
                ebDim.setShortNumber(dimensionInfo.getShortNumber());
                ebDim.setMemberModel(dimensionInfo.getEntityName());
            }
        }
        return ebDim;
    }

    /**
     * 数据集抽取数据初始化
     *
     * @param view 视图
     */

    public static List<Map<String, Object>> setDataInit(IFormView view, Map<String, String> extSelects, List<DimInfo> selectDimInfoList, Long modelSelectId, String ebDataSet, String dataSrcType, Map<String, List<Map<String, String>>> dimAndMember, DatasetDto dataSetDto) {
        // Builds one response map per selected dimension: its info, saved columns whose source
        // equals the dimension number, members, ranges and defaults. When the source is not the
        // new CM template, it may also append an extend entry. Saved columns are grouped by
        // source, so a dimension with no saved columns gets a null "input".
        Map<String, List<DatasetPropertyVo>> columns = Maps.newHashMapWithExpectedSize(16);
        if (StringUtils.isNotBlank(dataSetDto.getData())) {
            DatasetDataVo datasetDataVo = JSON.parseObject(dataSetDto.getData(), new TypeReference<DatasetDataVo>() {
            });
            if (CollectionUtils.isNotEmpty(datasetDataVo.getColumns())) {
                columns.putAll(datasetDataVo.getColumns().stream().collect(Collectors.groupingBy(DatasetPropertyVo::getSource)));
            }
        }

        List<Map<String, Object>> dimList = Lists.newArrayListWithExpectedSize(11);

        selectDimInfoList.forEach(dim -> {
            Map<String, Object> responseData = Maps.newHashMapWithExpectedSize(6);
            Long dimId = dim.getId();
            responseData.put("dimInfo", dim);
            responseData.put("input", columns.get(dim.getNumber()));
            String dimNumber = dim.getNumber();
            String memberModel = dim.getMemberModel();
            List<Map<String, Object>> memberData = getMemberData(view, dataSrcType, modelSelectId, dimId, ebDataSet, dimNumber, memberModel, "");
            responseData.put("member", memberData);
            responseData.put(RANGE, getRangeData(dataSrcType));
            String shortNumber = dim.getShortNumber();
            List<Map<String, String>> memeberList = dimAndMember.get(shortNumber);
            // Every selected dimension's short number must be a key of dimAndMember, because its
            // list is streamed without a null check. Current-period variables are left out of the
            // defaults.
            responseData.put("default", memeberList.stream().filter(t -> !DatasetSpecialVarHelper.isEqualsCurVar(t.get("number"))).collect(Collectors.toList()));
            dimList.add(responseData);
        });

        //自定义
        String value = dataSetDto.getValue();
        Boolean isFmoney = Boolean.FALSE;
        String currentPageSrcType = dataSetDto.getDataSrcType();
        // The new CM template page has no extend or measure entry, so it returns the dimension
        // entries alone.
        if(DataSrcTypeEnum.CM_TEMPLATE_NEW.getType().equals(currentPageSrcType)){
            return dimList;
        }
        // The measure case applies only when the value is exactly "FMONEY" and the source is not a
        // template.
        if (kd.bos.util.StringUtils.isNotEmpty(value) &&
                "FMONEY".equals(value) && !DataSrcTypeEnum.isTemplate(currentPageSrcType)) {
            isFmoney = value.equals("FMONEY");
        }
        Boolean isExtend = LongUtil.isvalidLong(dataSetDto.getExtendsModelId());
        if (isExtend || isFmoney) {
            Map<String, Object> responseData = Maps.newHashMapWithExpectedSize(6);
            DimInfo dimInfo = new DimInfo();
            dimInfo.setNumber(EXTEND);
            dimInfo.setName(ResManager.loadKDString("拓展维", "DataSetDisplayPlugin_2", "epm-far-formplugin"));
            responseData.put("dimInfo", dimInfo);
            // With an extend model but no value, the method returns without an extend entry; the
            // prepared map is never added.
            if (isExtend && StringUtils.isBlank(value)) {
                return dimList;
            }
            List<DatasetPropertyVo> propertyVos = columns.get(EXTEND);
            Set<String> extendsMember = Sets.newHashSetWithExpectedSize(16);
            if (CollectionUtils.isNotEmpty(propertyVos)) {
                extendsMember.addAll(propertyVos.stream().map(DatasetPropertyVo::getNumber).collect(Collectors.toList()));
            } else {
                propertyVos = Lists.newArrayListWithExpectedSize(16);
            }
            if (Objects.nonNull(value)) {
                // Saved extend columns come first. Each comma piece of the value not already saved
                // is appended as a new measure column with source "extend". Example: saved A and
                // value "A,B" give input [A, B]. In the measure case each new column is named with
                // the measure label, replacing any name from extSelects.
                for (String s : value.split(",")) {
                    if ((isExtend && extendsMember.contains(s)) || (isFmoney && extendsMember.contains(s))) {
                        continue;
                    }
                    DatasetPropertyVo propertyVo = new DatasetPropertyVo();
                    propertyVo.setId(s);
                    propertyVo.setNumber(s);
                    propertyVo.setType(ColumnTypeEnum.MEASURE.getCode());
                    propertyVo.setSource(EXTEND);
                    if (Objects.nonNull(extSelects)) {
                        propertyVo.setName(extSelects.get(s));
                    }
                    if (isFmoney) {
                        propertyVo.setName(ResManager.loadKDString("度量值", "DatasetMultiLineShowPlugin_0", "epm-far-formplugin"));
                    }
                    propertyVos.add(propertyVo);
                }
            }
            responseData.put("input", propertyVos);
            dimList.add(responseData);
        }
        return dimList;
    }

    /**
     * Reads the "custom" array from the event JSON as the column list, marks the dto as having a
     * source organisation when any column's source is "SourceEntity", and writes a new data JSON
     * back to the dto. That flag is only ever set to true here, never cleared. The previous data
     * string is overwritten, not merged.
     */
    public static void setDataVo(DatasetDto datasetDto, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        List<DatasetPropertyVo> datas = JSON.parseObject(jsonObject.getString("custom"), new TypeReference<List<DatasetPropertyVo>>() {
        });
        List<DatasetPropertyVo> collect = datas.stream().filter(v -> "SourceEntity".equals(v.getSource())).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            datasetDto.setHasSourceOrg(true);
        }

        DatasetDataVo datasetDataVo = new DatasetDataVo();
        datasetDataVo.setColumns(datas);
        Long metadataId = datasetDto.getMetadataId();
        // Metadata details are written only when the metadata id is a valid long; the metadata
        // type is added only when non-null.
        if (LongUtil.isValidLong(metadataId)) {
            DatasetMetadataVo datasetMetadataVo = new DatasetMetadataVo();
            datasetDataVo.setMetadata(datasetMetadataVo);
            datasetMetadataVo.setMetadataId(metadataId);
            String metadataType = datasetDto.getMetadataType();
            if (Objects.nonNull(metadataType)) {
                datasetMetadataVo.setMetadataType(metadataType);
            }
        }
        // Voucher and template parts are always written, copied from the dto even when their
        // fields are null.
        DatasetVoucherVo datasetVoucherVo = new DatasetVoucherVo();
        datasetVoucherVo.setId(datasetDto.getVoucherId());
        datasetVoucherVo.setVoucherNumber(datasetDto.getVoucherNumber());
        datasetVoucherVo.setVoucherType(datasetDto.getVoucherType());
        datasetDataVo.setDatasetVoucherVo(datasetVoucherVo);

        DatasetTemplateVo templateVo = new DatasetTemplateVo();
        templateVo.setTemplateId(datasetDto.getTemplateId());
        templateVo.setArea(datasetDto.getArea());
        datasetDataVo.setTemplate(templateVo);
        datasetDto.setData(JSON.toJSONString(datasetDataVo));
    }

    public static boolean isCMTemplate(IDataModel model) {
        String dataSrcType = (String) model.getValue(SOURCEFROM);
        // Matches only when the source is the merge model and the type field equals the template
        // index; equals is used, so the field must hold the same type as getIndex().
        return Objects.equals(dataSrcType, DataSrcTypeEnum.MERGE_MODEL.getType()) && DatasetModelTypeEnum.TEMPLATE.getIndex().equals(model.getValue(TYPESELECT));
    }

    public static boolean isRPTTemplate(IDataModel model) {
        String dataSrcType = (String) model.getValue(SOURCEFROM);
        return Objects.equals(dataSrcType, DataSrcTypeEnum.RPT_MODEL.getType()) && DatasetModelTypeEnum.TEMPLATE.getIndex().equals(model.getValue(TYPESELECT));
    }

    public static boolean isBCMMetadata(IDataModel model) {
        String dataSrcType = (String) model.getValue(SOURCEFROM);
        // Same check as isCMTemplate, but with the integration index, which marks a merge-model
        // source as BCM metadata.
        return Objects.equals(dataSrcType, DataSrcTypeEnum.MERGE_MODEL.getType()) && DatasetModelTypeEnum.INTEGRATION.getIndex().equals(model.getValue(TYPESELECT));
    }

}
