package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;

/**
 * 业务模型分析设计事件数据构建
 */
public class BizModelAnalysisDesignHelper {

    /**
     * 初始化参数事件数据
     * @param itemList 组件列表信息
     * @param pageConfig 页面信息
     * @param queryConfig 查询信息
     * @param bizModelFieldList 业务模型字典属性信息
     * @param i18n 多语言设定
     * @param isReset 重置设定
     * @param chapterId 节点iD
     * @return 初始化数据
     */
    public static Object dataInit(Object itemList, Object pageConfig, Object queryConfig, Object bizModelFieldList, Object i18n, boolean isReset, Long chapterId) {
        // Payload tagged EMR_DATA_INIT. It is always in design mode, and the field list goes out
        // under the key "dimList".
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.EMR_DATA_INIT.toString());
        dataObj.put("designMode", true); // 设计态
        dataObj.put("i18n", i18n);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("itemList", itemList);
        dataObj.put("isReset", isReset);
        dataObj.put("dimList", bizModelFieldList);
        // Every payload carries the current server time in "t", so two otherwise equal payloads
        // still differ.
        dataObj.put("t", TimeServiceHelper.now());
        // chapterId is sent as text, or null when absent.
        dataObj.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());
        return dataObj;
    }

    /**
     * 预览结果数据
     * 
     * @param isDesignMode 数据展示模式
     * @param itemList 组件列表信息
     * @param pageConfig 页面信息
     * @param queryConfig 查询信息
     * @param i18n 多语言设定
     * @return 预览结果数据
     */
    public static Object dataPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig,
            Object i18n, Long chapterId) {
        // Unlike dataInit, design mode comes from the caller, and no dimension list, reset flag or
        // chapter id is sent.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.EMR_DATA_PREVIEW_RESULT.toString());
        dataObj.put("designMode", isDesignMode); // 是否设计态
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("i18n", i18n);
        dataObj.put("itemList", itemList);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * emr 返回新 pageCondition Option 化
     * 
     * @param dimList 属性条件项
     * @return 响应新的过滤项信息
     */
    public static Object returnNewEmrPageCondition(Object dimList) {
        // Event replies carry only their data type, the payload and the time.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.EVENT_EMR_OPENPAGECONDITION_RESULT.toString());
        dataObj.put("dimList", dimList);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * emrF7 事件结果返回
     * 
     * @param data 属性条件事件
     * @return emrF7返回结果
     */
    public static Object returnEmrDimF7Result(Object data) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.EVENT_EMR_DIM_F7_RESULT.toString());
        dataObj.put("data", data);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }
}
