/*
 * Builds the DatasetDto that fetches data from a business model, and derives column information
 * from it. getFilterMapInfo merges the model's field list with filters from a popup dimension list
 * and from the filter area, producing a map with dim, view and relation entries.
 * getDatasetDtoByFilter turns the dim and view parts into an expression and a view mapping on a
 * new DTO. getFullExpressionDto chains the two with no filters. getBizModelColumnInfo and
 * getMoneyKeySet parse that unfiltered expression to get column metadata.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.common.common.enums.FacTabFieldDefEnum;
import kd.epm.far.formplugin.faranalysis.pivot.uitls.PivotServiceHelper;

/**
 * 与业务模型取数数据集dto相关的帮助类
 */
public class EmrDatasetDtoHelper {

    public static final String COLTYPE = "col_type";

    public static DatasetDto getFullExpressionDto(Long modelId, Long bizModelId) {
        // Empty filter lists leave every field mapped to an empty member list, so the expression
        // includes all fields.
        return getDatasetDtoByFilter(modelId, bizModelId, getFilterMapInfo(modelId, bizModelId, Lists.newArrayList(), new JSONArray()));
    }

    /**
     * 获取所有金额类型的字段
     */
    public static Set<String> getMoneyKeySet(Long modelId, Long bizModelId) {
        // Keeps columns whose col_type is "2" and collects their number values; duplicates
        // collapse in the set.
        List<Map<String, Object>> columnMapList = getBizModelColumnInfo(modelId, bizModelId).stream().filter(e -> Objects.equals(e.get("col_type"), "2")).collect(Collectors.toList());
        return columnMapList.stream().map(e -> (String) e.get("number")).collect(Collectors.toSet());
    }

    /**
     * 解析业务模型取数公式,得到字段信息
     */
    public static List<Map<String, Object>> getBizModelColumnInfo(Long modelId, Long bizModelId) {
        DatasetDto dto = EmrDatasetDtoHelper.getFullExpressionDto(modelId, bizModelId);
        // Each call rebuilds the full DTO, which loads the business model field list again.
        return DatasetUtil.getColumnsByExpression(dto);
    }

    public static Map<String, Object> getFilterMapInfo(Long modelId, Long bizModelId, List<EmrFilterItem> filterItems, JSONArray dimList) {
        //得到业务模型所有维度和字段信息
        List<Map<String, Object>> bizModelFieldList = BizModelAnalysisServiceHelper.getBizModelFieldList(modelId, bizModelId);

        // Result keys: dim maps a number to member entries holding number and range, view maps a
        // dimension number to a view id and number, and relation maps a field number to a
        // one-element list holding a constant.
        Map<String, Object> filterMap = Maps.newHashMapWithExpectedSize(2);
        //key 维度number或者字段的number value是key对应的成员信息
        Map<String, List<Map<String, String>>> dimMap = Maps.newHashMapWithExpectedSize(bizModelFieldList.size());
        //key是维度number value是key对应的视图信息
        Map<String, Map<String, Object>> dimToViewMap = Maps.newHashMapWithExpectedSize(bizModelFieldList.size());
        //key 字段number value是key对应的常量
        Map<String, List<String>> relationMap = Maps.newHashMapWithExpectedSize(bizModelFieldList.size());
        filterMap.put("dim", dimMap);
        filterMap.put("view", dimToViewMap);
        filterMap.put("relation", relationMap);

        //初始化空操作的维度
        for (Map<String, Object> fieldInfo : bizModelFieldList) {
            String number = (String) fieldInfo.get("number");
            // Seeding every field with an empty list means that fields without any filter still
            // appear as dim keys, and so in the expression.
            dimMap.put(number, Lists.newArrayListWithCapacity(0));
        }

        //1.弹框补充过滤条件
        for (Object dimObj : dimList) {
            JSONObject dimInfo = (JSONObject) dimObj;
            String modifyValue = (String) dimInfo.get("modifyvalue");
            String isDim = (String) dimInfo.get("isDim");
            // Popup entries without a modifyvalue are skipped entirely, even when they carry
            // members.
            if (StringUtils.isEmpty(modifyValue)) {
                continue;
            }
            String number = dimInfo.getString("number");
            // isDim must be the string "1"; any other value, including a missing one, treats the
            // entry as a field and stores modifyvalue as its constant.
            if ("1".equals(isDim)) {
                JSONArray members = (JSONArray) dimInfo.get("members");
                if (members == null || members.size() == 0) {
                    continue;
                }
                //视图信息取第一个成员的
                JSONObject oneMember = members.getJSONObject(0);
                Map<String, Object> viewInfoMap = Maps.newHashMapWithExpectedSize(2);
                viewInfoMap.put("id", oneMember.getLong("viewId"));
                viewInfoMap.put("number", oneMember.getString("viewNumber"));
                dimToViewMap.put(number, viewInfoMap);
                dimMap.put(number, getDimMapItemByDimListSelectMember(members));
            }else {
                List<String> fieldList = Lists.newArrayListWithCapacity(1);
                fieldList.add(modifyValue);
                relationMap.put(number, fieldList);
            }
        }

        //2.过滤区的补充过滤条件
        for (EmrFilterItem filterItem : filterItems) {
            EmrF7Result emrF7Result = filterItem.getEmrF7Result();
            // An item flagged as a dimension but with no F7 result goes to the else branch and is
            // stored as a constant when its value is non-empty.
            if (filterItem.isDim() && emrF7Result != null) {
                Map<String, Object> viewInfoMap = Maps.newHashMapWithExpectedSize(2);
                // The F7 result keeps the view id as a string, so it is converted back to Long
                // here.
                viewInfoMap.put("id", LongUtil.toLong(emrF7Result.getViewId()));
                viewInfoMap.put("number", emrF7Result.getViewNumber());
                dimToViewMap.put(filterItem.getNumber(), viewInfoMap);
                dimMap.put(filterItem.getNumber(), getDimMapItemByEmrF7Result(emrF7Result));
            } else {
                String value = filterItem.getValue();
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                List<String> fieldList = Lists.newArrayListWithCapacity(1);
                fieldList.add(value);
                relationMap.put(filterItem.getNumber(), fieldList);
            }
        }
        return filterMap;
    }

    /**
     * @param modelId    业务模型id
     * @param bizModelId 业务模型的业务模型id
     * @param filterMap  过滤信息，使用其中的dim和view
     */
    public static DatasetDto getDatasetDtoByFilter(Long modelId, Long bizModelId, Map<String, Object> filterMap) {

        // The DTO is marked as an EMR model source with type "2". The model id becomes the source
        // id, the business model id becomes the dataset string, and the money field becomes the
        // value field.
        DatasetDto dto = new DatasetDto();
        dto.setEmr(true);
        dto.setDataSrcType(DataSrcTypeEnum.EMR_MODEL.getType());
        dto.setType("2");
        dto.setDataSrcId(modelId);
        dto.setEbDataset(String.valueOf(bizModelId));
        dto.setValue(FacTabFieldDefEnum.FIELD_MONEY.getField());

        // Only view and dim are read here; the relation constants collected by getFilterMapInfo do
        // not go into the DTO.
        Map<String, Map<String, Object>> dimToViewMap = (Map<String, Map<String, Object>>) filterMap.get("view");
        Map<String, List<Map<String, String>>> dimMap = (Map<String, List<Map<String, String>>>) filterMap.get("dim");


        Map<String, Set<String>> allCurs = new HashMap<>();
        // All dim numbers, filtered or not, are passed to the expression builder under the curs
        // key.
        Set<String> curs = dimMap.keySet();
        allCurs.put("curs", curs);
        //得到表达式
        String expression = DatasetUtil.buildExpression(dimMap, allCurs, false);

        // Fetch parameters built from the same dim map replace the dimension variables in the
        // expression. The result is stored as both the expression and the temporary expression.
        Map<String, Set<String>> fetchDataParams = PivotServiceHelper.buildFetchDataParams(dimMap, true);
        //表达式中参数替换
        expression = DatasetUtil.replaceExpressionDimVar(null, expression, fetchDataParams, false);

        dto.setExpression(expression);
        dto.setTempExpression(expression);
        dto.setDimToViewMap(dimToViewMap);
        return dto;
    }

    public static List<Map<String,String>> getDimMapItemByEmrF7Result(EmrF7Result emrF7Result) {
        // A null F7 result yields an empty list, the same as the seeded entries in
        // getFilterMapInfo.
        if (emrF7Result == null) {
            return Lists.newArrayListWithCapacity(0);
        }
        List<EmrDimMember> selectedMemberList = emrF7Result.getSelectedMemberList();
        List<Map<String,String>> res = Lists.newArrayListWithCapacity(selectedMemberList.size());
        for (EmrDimMember dimMember : selectedMemberList) {
            Map<String, String> oneItem = Maps.newHashMapWithExpectedSize(4);
            oneItem.put("number",dimMember.getNumber());
            // The int scope is stored as its decimal string under range. This map layout matches
            // getDimMapItemByDimListSelectMember, so both sources feed the same expression
            // builder.
            oneItem.put("range",String.valueOf(dimMember.getScope()));
            res.add(oneItem);
        }
        return res;
    }

    //根据选中的成员生成成员及范围信息
    public static List<Map<String,String>> getDimMapItemByDimListSelectMember(JSONArray members) {
        List<Map<String,String>> res = Lists.newArrayListWithCapacity(members.size());
        for (Object memberObject : members) {
            JSONObject member = (JSONObject) memberObject;
            Map<String, String> oneItem = Maps.newHashMapWithExpectedSize(4);
            oneItem.put("number",member.getString("number"));
            oneItem.put("range",String.valueOf(member.get("scope")));
            res.add(oneItem);
        }
        return res;
    }
}
