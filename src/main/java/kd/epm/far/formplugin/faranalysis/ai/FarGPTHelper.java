/*
 * Runs a prompt, looked up by its number, through the GPT platform service and returns the model's
 * text. invoke finds the prompt record in gai_prompt, hands its id to invokeSyncService, and then
 * reads the JSON reply. A failed lookup or a failed reply becomes a KDBizException.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class FarGPTHelper {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(FarGPTHelper.class);

    /**
     * 按提示语编码调用GPT场景并返回结果
     */
    public static String invoke(String promptNumber, String input,Map<String, Object> variableMap) {

        // 查询对应的提示语编码
        DynamicObject prompt = null;
        // Any failure of the query itself is reported as the environment not supporting GPT. The
        // prompt entity is assumed to exist only where the AI module is installed.
        try {
            prompt = QueryServiceHelper.queryOne("gai_prompt", "id,number,name",
                    new QFilter("number", "=", promptNumber).toArray());

        } catch (Exception e) {
            logger.error("Ai environment is not supported: " + promptNumber);
            throw new KDBizException(ResManager.loadKDString("当前环境暂不支持GPT场景，请联系管理员。", "AiDashBordPlugin_2", "epm-far-formplugin", new Object[0]));
        }
        // The query worked but found no prompt with this number.
        if (Objects.isNull(prompt)) {
            logger.error("Ai promptNumber not exists promptNumber:" + promptNumber);
            throw new KDBizException("PromptNumber:" + promptNumber + " not exists!");
        }
        // 调用对应的Gpt场景
        JSONObject gptResult = invokeSyncService(prompt.getLong("id"), input,variableMap);
        // A null reply skips every check and yields an empty string. A reply with status false
        // throws its errMsg. A true status without data.llmValue throws an empty-result error.
        if (Objects.nonNull(gptResult)) {
            if (gptResult.getBoolean("status")) {
                if (gptResult.getJSONObject("data") != null && gptResult.getJSONObject("data").getString("llmValue") != null) {
                    return  gptResult.getJSONObject("data").getString("llmValue");
                } else {
                    throw new KDBizException("Prompt Data Result is Empty!");
                }
            } else {
                throw new KDBizException(gptResult.getString("errMsg"));
            }
        }
        return "";
    }

    /**
     * 调用gpt服务获取结果
     */
    public static JSONObject invokeSyncService(Long promptId, String input,Map<String, Object> variableMap) {
        // A null map is swapped for an empty one, so the remote call always receives three
        // parameters.
        if (Objects.isNull(variableMap)) {
            variableMap = new HashMap<String, Object>(2);
        }
        Object[] params = new Object[]{promptId, input, variableMap};
        Object result = DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiPromptService", "syncCall", params);
        // The dispatched result is converted to a JSON string and parsed back. This gives a
        // JSONObject whatever concrete type the service returned.
        return JSON.parseObject(JSON.toJSONString(result));
    }
}
