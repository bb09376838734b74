/*
 * Builds a report interpretation request. The item's chart data is passed to the chat prompt as
 * the ChartData variable, and the fixed text INTERPRET_ITEM is the input.
 */
package kd.epm.far.formplugin.faranalysis.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class ModuleAiService {

    public static Object interpretItem(String eventArg) {
        JSONObject jsonObject = JSON.parseObject(eventArg);
        // itemList.data is turned into text as it stands, whether it is an object, an array or a
        // scalar.
        String dataStr = jsonObject.getJSONObject("itemList").get("data").toString();
        return FarGPTService.invokeGptText(AiConstant.INTERPRET_ITEM, buildModuleParams(dataStr));
    }

    public static Map<String, Object> buildModuleParams(String dataStr) {
        // The map holds a single entry, whose key is the prompt variable name ChartData.
        HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("ChartData", dataStr);
        return params;
    }
}
