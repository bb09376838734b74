/*
 * Builds the initial design and preview payloads for a business-model analysis template. dataInit
 * and previewSelect both resolve the template's business model and call getDataInit. getDataInit
 * uses the stored page and query configs and falls back to defaults when either is missing. The
 * default query config lists the model's fields as string-valued maps. moduleCalcute recomputes
 * one item's data from an event payload and attaches either the data or an error message.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class BizModelAnalysisServiceHelper {

    public static Object dataInit(Long dmModelId, Long templateId, Long chapterId, boolean isReset) {
        // A template with no business model resolves to id 0, which is passed on as the business
        // model id.
        Long bizModelId = BizModelAnalysisHelpers.getBizModelIdByTemplateId(templateId);
        Map<String, Object> dataInit = getDataInit(dmModelId, bizModelId, chapterId, isReset);
        List<Map<String, Object>> bizModelFieldList = getBizModelFieldList(dmModelId, bizModelId);

        return BizModelAnalysisDesignHelper.dataInit(dataInit.get("itemList"), dataInit.get("pageConfig"), dataInit.get("queryConfig"), bizModelFieldList,
                AnalysisServiceHelper.getI18n(), isReset, chapterId);
    }

    public static void previewSelect(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long templateId) {

        Long defaultChapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, templateId);
        Long bizModelId = BizModelAnalysisHelpers.getBizModelIdByTemplateId(templateId);
        Map<String, Object> dataInit = getDataInit(dmModelId, bizModelId, defaultChapterId, false);
        // Preview always uses "normal" as primaryKey, the template's default chapter, and isReset
        // false.
        dataInit.put("primaryKey", "normal");
        AnalysisServiceHelper.previewWindow(plugin, dmModelId, JSONObject.toJSONString(dataInit), templateId, ApplicationTypeEnum.EMR.appnum);
    }

    public static Map<String, Object> getDataInit(Long dmModelId, Long bizModelId, Long chapterId, boolean isReset) {

        // getQueryConfig fills this list as a side effect, and it is returned as itemList.
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        Map<String, Object> config = AnalysisServiceHelper.getQueryConfig(isReset, chapterId, realModules);

        Object pageConfig = config.get("pageconfig");
        // Each config gets its default independently: a missing pageconfig takes the shared
        // default, and a missing queryconfig is built from the model's fields.
        if (Objects.isNull(pageConfig)) {
            pageConfig = AnalysisServiceHelper.getDefaultPageConfig();
        }

        Object queryConfig = config.get("queryconfig");
        if (Objects.isNull(queryConfig)) {
            queryConfig = getDefaultQueryConfig(dmModelId, bizModelId);
        } else {
            JSONObject object = (JSONObject) queryConfig;
        }

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        result.put("bizmodelId", String.valueOf(bizModelId));
        // Ids are returned as strings, and a null chapter stays null instead of becoming text.
        result.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());

        return result;
    }

    public static Object getDefaultQueryConfig(Long modelId, Long bizModelId) {
        JSONObject dataObj = new JSONObject();
        // A new global id is generated on every call, so each default config gets a fresh id.
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "QueryConfig");
        dataObj.put("number", "QueryConfig");
        dataObj.put("type", ModuleEnum.Analysis_QUERY.getNumber());

        List<Map<String, Object>> dimList = getBizModelFieldList(modelId, bizModelId);

        dataObj.put("dimList", dimList);
        return dataObj;
    }

    public static List<Map<String, Object>> getBizModelFieldList(Long modelId, Long bizModelId) {
        //获取业务模型字段列表
        List<Map<String, Object>> fields = Lists.newArrayListWithCapacity(16);
        for (EMRFieldDisplayInfo field : EMRFieldHelper.getFieldBeans(modelId, bizModelId)) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(6);
            map.put("id", String.valueOf(field.getId()));
            map.put("number", field.getNumber());
            map.put("name", field.getName());
            map.put("shortNumber", field.getNumber());
            // isDim is "1" when the field has a valid dimension id and "0" otherwise. dimensionId
            // is stringified in both cases, so a field without a dimension still carries its raw
            // value as text.
            map.put("isDim", LongUtil.isvalidLong(field.getDimensionId()) ? "1" : "0");
            map.put("dimensionId", String.valueOf(field.getDimensionId()));
            fields.add(map);
        }
        return fields;
    }

    /**
     * Keys the field list by its id parsed back to Long. If two fields share an id, the later one
     * is kept.
     */
    public static Map<Long, Map<String, Object>> getBizModelFieldMap(Long modelId, Long bizModelId) {
        List<Map<String, Object>> bizModelFieldList = getBizModelFieldList(modelId, bizModelId);
        Map<Long, Map<String, Object>> getBizModelFieldMap = Maps.newHashMapWithExpectedSize(bizModelFieldList.size());
        for (Map<String, Object> bizModelField : bizModelFieldList) {
            Long id = LongUtil.toLong(bizModelField.get("id"));
            getBizModelFieldMap.put(id, bizModelField);
        }
        return getBizModelFieldMap;
    }

    /**
     * The item's old data is removed up front, so a request without a dataset returns the item
     * with no data. With a dataset, the column detail is attached and the preview is computed. An
     * errorMsg becomes error.msg, and its absence clears any earlier error. Data is copied only
     * when the result contains it.
     */
    public static JSONObject moduleCalcute(Long dmModelId, Long bizModelId, String eventArgs, AnalysisDataHandler anaLysisDataHandler) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        Map<String, Object> error = new HashMap<>();
        itemObject.remove("data");

        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if (Objects.nonNull(datasetObject)) {
            List<Map<String, Object>> bizModelFieldList = EmrDatasetDtoHelper.getBizModelColumnInfo(dmModelId, bizModelId);
            datasetObject.put("detail", bizModelFieldList);
            Map<String, Object> dataMap = BizModelAnalysisCalcHelper.getPreviewDataSetInfo(dmModelId, bizModelId, jsonObject,anaLysisDataHandler);
            if (dataMap.containsKey("errorMsg")) {
                error.put("msg", dataMap.get("errorMsg").toString());
            } else {
                itemObject.remove("error");
            }
            if (dataMap.containsKey("data")) {
                itemObject.put("data", dataMap.get("data"));
            }
        }


        // error stays empty unless an errorMsg was found, so no error key is added on success.
        if (error.size() > 0) {
            itemObject.put("error", error);
        }
        return itemObject;
    }

}
