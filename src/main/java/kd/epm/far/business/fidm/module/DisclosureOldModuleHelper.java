package kd.epm.far.business.fidm.module;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Components (fidm_modulerepository) saved by earlier versions keep their settings flat in
 * "properties"; the current version keeps the type's own settings (component, area) under
 * "specialMap" and the component's id, number, name and type beside them.
 */
public class DisclosureOldModuleHelper {

    private static final String[] SPECIAL_KEYS = {"componentId", "area", "templateId"};

    /** The component (id, name, number, type, properties) in the current form; null when it has no properties. */
    public static JSONObject converToNewVersion(Long dmModelId, long templateId, Map<String, Object> moduleMap) {
        Object text = moduleMap.get("properties");
        if (text == null || text.toString().trim().isEmpty()) {
            return null;
        }
        Object parsed = JSON.parse(text.toString());
        JSONObject properties = parsed instanceof JSONArray ? ((JSONArray) parsed).getJSONObject(0) : (JSONObject) parsed;
        JSONObject specialMap = properties.getJSONObject("specialMap");
        if (specialMap == null) {
            specialMap = new JSONObject();
            for (String key : SPECIAL_KEYS) {
                if (properties.containsKey(key)) {
                    specialMap.put(key, properties.remove(key));
                }
            }
            properties.put("specialMap", specialMap);
        }
        for (String key : new String[]{"id", "name", "number", "type"}) {
            properties.put(key, moduleMap.get(key));
        }
        return properties;
    }
}
