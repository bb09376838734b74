/*
 * Handles AI requests from the front end, which arrive as a JSON string holding content, type and
 * primaryKey. invokeGpt checks the request and picks a handler by type. FAR_CHAT sends content
 * straight to a fixed chat prompt. INTERPRET_ITEM passes the whole request to ModuleAiService. Any
 * other type is rejected. The handler's output is then wrapped by buildAiResult into an Ai_Resp
 * envelope stamped with the current time.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;

public class FarGPTService {

    public static JSONObject invokeGpt(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String content = jsonObject.getString("content");
        String type = jsonObject.getString("type");
        String primaryKey = jsonObject.getString("primaryKey");
        // The check runs before dispatch, so an empty type fails even when the later branches
        // would also reject it.
        checkRequestValida(content, type);

        Object data = null;
        if (StringUtils.equals(AiConstant.FAR_CHAT, type)) {
            data = FarGPTService.invokeGptText(content, null);
        } else if (StringUtils.equals(AiConstant.INTERPRET_ITEM, type)) {
            // This branch receives the raw eventArgs, not content, because interpretation reads
            // itemList.data from the full request.
            data = ModuleAiService.interpretItem(eventArgs);
        } else {
            throw new KDBizException(ResManager.loadKDString("输入GPT类型不支持，请检查前后端版本是否一致。", "FarGPTService_3", "epm-far-formplugin", new Object[0]));
        }
        return buildAiResult(data, primaryKey);
    }

    /**
     * Every chat call uses this one fixed prompt number. The caller supplies only the input text
     * and optional prompt variables.
     */
    public static String invokeGptText(String input, Map<String, Object> variableMap) {
        // 对应的提示语编码
        String promptNumber = "prompt-231205AD04585E";
        return FarGPTHelper.invoke(promptNumber, input, variableMap);
    }

    public static JSONObject buildAiResult(Object data, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        // dataType is INTERPRET_ITEM and success is true for every envelope, whichever request
        // type produced the data.
        dataObj.put("dataType", AiConstant.INTERPRET_ITEM);
        dataObj.put("type", "Ai_Resp");
        dataObj.put("data", data);
        dataObj.put("success", true);
        dataObj.put("time", TimeServiceHelper.now());
        // A null or empty primaryKey is sent as an empty string so the field is always present.
        dataObj.put("primaryKey", StringUtils.isEmpty(primaryKey) ? "" : primaryKey);
        return dataObj;
    }

    /**
     * type is always required. content is required only for FAR_CHAT, so an INTERPRET_ITEM request
     * may have empty content.
     */
    public static void checkRequestValida(String content, String type) {
        if (StringUtils.isEmpty(type)) {
            throw new KDBizException(ResManager.loadKDString("操作类型为空，请检查。", "FarGPTService_0", "epm-far-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(content) && StringUtils.equals(AiConstant.FAR_CHAT, type)) {
            throw new KDBizException(ResManager.loadKDString("输入内容为空，请检查。", "FarGPTService_1", "epm-far-formplugin", new Object[0]));
        }
    }
}
