/*
 * Computes the preview data for one component of a business-model analysis. The input JSON holds
 * "item", which carries the component config, an optional ready "sourceData" and a "dataset" with
 * filter items, and "queryConfig", which carries dimList. Without supplied source data, the filter
 * items and dimList are turned into a dataset DTO and a preview query is run. A calculate service
 * chosen by the component type then turns the source data into the returned map. Errors raised
 * while fetching or calculating are logged and returned as an "errorMsg" entry instead of being
 * thrown.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.business.far.calculate.CalculateHelper;
import kd.epm.far.business.far.calculate.ICalculate;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.business.common.dataset.filter.dto.DatasetFilterItem;
import kd.epm.far.common.common.json.JacksonUtils;

public class BizModelAnalysisCalcHelper {
    private static final Log log = LogFactory.getLog(BizModelAnalysisCalcHelper.class);

    public static Map<String, Object> getPreviewDataSetInfo(Long dmModelId, Long bizModelId, JSONObject jsonObject, AnalysisDataHandler anaLysisDataHandler){

        Map<String, Object> returnData = new HashMap<>();

        JSONObject itemObject = jsonObject.getJSONObject("item");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray dimList = queryConfig.getJSONArray("dimList");

        Object sourcePreData = itemObject.get("sourceData");

        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        // Filter items with an F7 result act as dimension-member filters in the query; the
        // remaining items are passed to the calculation as field filters.
        List<EmrFilterItem> dtoFilterItems = getDtoFilterItems(datasetObject.getJSONArray("dtoFilterItems"));

        // 源数据
        Object sourceData;

        try {
            // Supplied source data skips the query entirely.
            if (sourcePreData == null) {
                // 过滤项额外过滤
                Map<String, Object> filterMapInfo = EmrDatasetDtoHelper.getFilterMapInfo(dmModelId, bizModelId, dtoFilterItems, dimList);
                // 构建查询DTO并查询数据
                DatasetDto dto = EmrDatasetDtoHelper.getDatasetDtoByFilter(dmModelId, bizModelId, filterMapInfo);
                sourceData = DatasetUtil.getResultByPreview(dto, null);
            } else {
                sourceData = sourcePreData;
            }
            // A RuntimeException delivered as the data itself is treated as a failed fetch.
            if(sourceData instanceof RuntimeException){
                returnDataError(returnData,(RuntimeException) sourceData);
                return returnData;
            }
        } catch (Exception e1) {
            returnDataError(returnData, e1);
            return returnData;
        }

        // The dataset type is fixed to "2", so the money key set is always loaded for the model
        // and business model.
        String datasetType = "2";
        Set<String> moneyKeySet = null;
        if(Objects.equals("2",datasetType)){
            moneyKeySet = EmrDatasetDtoHelper.getMoneyKeySet(dmModelId, bizModelId);
        }
        try{
            // 获取响应组件计算service
            String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
            ICalculate calculateService = CalculateHelper.calInstance(moduleType, datasetType, sourceData, itemObject, getFieldFilterItems(dtoFilterItems), moneyKeySet, true);
            // 计算组件数据
            returnData = calculateService.calculate();
        }catch (Exception e){
            String title = ResManager.loadKDString("组件数据计算异常，请检查组件设置信息或异常日志信息。", "AnalysisCalcHelper_12", "epm-far-formplugin");
            String errorMsg;
            // Business exceptions show their own message; any other exception shows the generic
            // title, and the full exception is logged either way.
            if (e instanceof KDBizException) {
                errorMsg = e.getMessage();
            }else{
                errorMsg = title;
            }
            log.error(title, e);
            // If calculate threw, returnData is still the empty map created at the start, so
            // errorMsg is its only entry.
            returnData.put("errorMsg", errorMsg);
        }

        return returnData;
    }

    private static void returnDataError(Map<String, Object> returnData, Exception e) {
        String excepMsg = ResManager.loadKDString("组件取数异常", "BizModelAnalysisCalcHelper_0", "epm-far-formplugin");
        log.error(excepMsg, e);
        StringBuilder errorMsg = new StringBuilder();
        // The message is the localized title, a colon and the exception message, so an exception
        // with message "timeout" yields "<title>:timeout".
        errorMsg.append(excepMsg).append(":").append(e.getMessage());
        returnData.put("errorMsg", errorMsg.toString());
    }

    /**
     * 字段常量过滤（维度成员过滤已在取数时处理）
     */
    private static List<DatasetFilterItem> getFieldFilterItems(List<EmrFilterItem> dtoFilterItems) {
        // Copies number, link, condition and value only from items without an F7 result, because
        // member filters were already applied when the data was fetched.
        List<DatasetFilterItem> filterItems = new ArrayList<>(dtoFilterItems.size());
        for (EmrFilterItem emrFilterItem : dtoFilterItems) {
            if (emrFilterItem.getEmrF7Result() == null) {
                DatasetFilterItem filterItem = new DatasetFilterItem();
                filterItem.setNumber(emrFilterItem.getNumber());
                filterItem.setLink(emrFilterItem.getLink());
                filterItem.setCondition(emrFilterItem.getCondition());
                filterItem.setValue(emrFilterItem.getValue());
                filterItems.add(filterItem);
            }
        }
        return filterItems;
    }

    /**
     * 过滤列表
     * @return 过滤条件
     */
    @SuppressWarnings("unchecked")
    private static List<EmrFilterItem> getDtoFilterItems(JSONArray filterItemsObject){
        List<EmrFilterItem> dtoFilterItems = new ArrayList<>();
        if(Objects.nonNull(filterItemsObject)){
            // A null array yields an empty list; otherwise Jackson maps the JSON text onto
            // EmrFilterItem objects.
            dtoFilterItems = JacksonUtils.fromJson(filterItemsObject.toJSONString(), new TypeReference<List<EmrFilterItem>>() {});
        }
        return dtoFilterItems;
    }
}
