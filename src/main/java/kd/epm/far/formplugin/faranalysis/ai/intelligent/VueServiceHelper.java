/*
 * Serves AI analysis items in the designer front end. Each entry takes the raw event JSON and runs
 * it through AnalysisServiceHelper's AI calculation. It wraps the computed item under an "item"
 * key and turns that into a data-item refresh result keyed by the event's primaryKey. calCompData
 * recalculates one item from its SourceData. evAiItemNewDrilling first trims the item's drilling
 * path and swaps its legend, then recalculates with drilling dimensions on a dataset built by
 * getRequestDatasetDto. Both return null for empty input.
 */
package kd.epm.far.formplugin.faranalysis.ai.intelligent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.bcm.dimension.BCMMemberReader;
import kd.epm.far.business.bcm.dto.BCMMemberTreeNode;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.far.enums.MoudleLinkageEnum;
import kd.epm.far.business.far.model.AnalysisDataHandler;
import kd.epm.far.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;

public class VueServiceHelper {

    /**
     * Returns the refresh result for an item recalculated from the event's SourceData, or null
     * when eventArgs is null or empty.
     */
    public static Object calCompData(String eventArgs){
        if (StringUtils.isEmpty(eventArgs)) {
            return null;
        }

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Object sourceData = jsonObject.get("SourceData");
        JSONObject itemResult = AnalysisServiceHelper.moduleSingleAiCalcute(eventArgs, sourceData);
        JSONObject data = new JSONObject(2);
        data.fluentPut("item", itemResult);

        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data,
                jsonObject.getString("primaryKey"));

        return result;
    }


    /**
     * Recalculates an item after a drill step and returns the refresh result tagged with
     * eventName. It returns null when eventArgs is empty or the item has no drilling path.
     * dmModelId serves both for the member lookup and as the dataset's source model.
     */
    public static JSONObject evAiItemNewDrilling(Long dmModelId,String eventArgs,String eventName) {

        if (StringUtils.isEmpty(eventArgs)) {
            return null;
        }

        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject item = jsonObject.getJSONObject("item");
        JSONObject dataset =item.getJSONObject("dataset");
        JSONObject request = dataset.getJSONObject("request");
        // Kept so the response can carry the caller's legend even when the calculation runs with a
        // rotated one.
        String oldLegendNumber = request.getString("legendNumber");

        AbstractAnalysisPlugin analysisPlugin = new AbstractAnalysisPlugin();
        JSONArray drillingPath = analysisPlugin.getDrillingPath(item);

        // A null path is treated as empty, which leads to the null return at the end.
        if(Objects.isNull(drillingPath)){
            drillingPath=new JSONArray();
        }
        JSONObject data = new JSONObject(2);

        if(drillingPath.size()>0) {
            JSONObject pathItemObj = drillingPath.getJSONObject(drillingPath.size() - 1);
            String type = pathItemObj.getString("type");
            String dimNumber = pathItemObj.getString("dimNumber");
            String seriesNumber = pathItemObj.getString("seriesNumber");
            // Only a last step of type next_direct with both numbers set is checked against the
            // model's members.
            if(StringUtils.equals(type, "next_direct") && StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(seriesNumber)){
                // Unboxing here requires dmModelId to be non-null.
                long dataSrcId = dmModelId;
                BCMMemberTreeNode memberByNumber = BCMMemberReader.findMemberByNumber(BCMMemberReader.findModelNumberById(dataSrcId),
                        dimNumber, seriesNumber);

                if(memberByNumber!=null&& memberByNumber.isLeaf()) {
                    //如果最后一个维度成员为明细，则删除当前最后一级钻取维度
                    drillingPath.remove(drillingPath.size() - 1);
                }
            }
            //去掉钻取路径后，获取当前会影响的停泊系列
            String rotateSeriesNumber = analysisPlugin.getRotateSeriesNumber(drillingPath);
            // The request object is part of jsonObject's tree, so setting legendNumber changes
            // what is serialized next. With an empty rotate series the incoming legend stays.
            if(StringUtils.isNotEmpty(rotateSeriesNumber)) {
                request.put("legendNumber", rotateSeriesNumber);
            }
            // Re-serialized so the calculation sees the updated legendNumber rather than the
            // original string.
            eventArgs = JSONObject.toJSONString(jsonObject);
            //获取有效维度
            Map<String, String> availableDims = analysisPlugin.getAvailableDims(drillingPath);

            JSONObject itemObject = jsonObject.getJSONObject("item");
            String ex = itemObject.getJSONObject("dataset").getString("formula_ai");
            // The dataset is rebuilt from the item's formula_ai expression against the same model.
            DatasetDto datasetDto = getRequestDatasetDto(dmModelId, ex);
            // The DRILLING handler limits the calculation to the dimensions still available for
            // the trimmed path.
            JSONObject itemResult = AnalysisServiceHelper.moduleAiCalcute(eventArgs, datasetDto,new AnalysisDataHandler( MoudleLinkageEnum.DRILLING, availableDims));

            data.fluentPut("item", itemResult);

            JSONObject requestResult = itemResult.getJSONObject("dataset").getJSONObject("request");
            if(Objects.nonNull(requestResult)){
                // Puts the original legend back on the returned request. For example, a call sent
                // with legend L and rotated to R for the calculation still answers with L.
                requestResult.put("legendNumber", oldLegendNumber);
            }
            Object propsDataResult = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ITEM_REFRESH_RESULT, data,
                    jsonObject.getString("primaryKey"));

            // Converted to a JSONObject so the event name can be attached for the caller to match
            // the reply.
            JSONObject result = (JSONObject)JSON.toJSON(propsDataResult);
            result.put("eventName", eventName);

            return result;
        }
        return null;
    }

    /**
     * Builds a type "2" dataset whose discmodel and data source are both dmModelId and whose value
     * is FMONEY. Its data source type is the model's type, and ex is set as both the expression
     * and the temporary expression.
     */
    public static DatasetDto getRequestDatasetDto(Long dmModelId, String ex) {
        DatasetDto datasetDto = new DatasetDto();
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);

        datasetDto.setDiscmodelId(dmModelId);
        datasetDto.setDataSrcId(dmModelId);
        datasetDto.setType("2");
        // Reads the model type by loading the model through ModelStrategyEx.
        String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
        datasetDto.setDataSrcType(modelType);
        datasetDto.setExpression(ex);
        datasetDto.setTempExpression(ex);
        datasetDto.setValue("FMONEY");
        return datasetDto;
    }

}
