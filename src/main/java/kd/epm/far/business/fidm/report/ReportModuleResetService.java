package kd.epm.far.business.fidm.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;

/**
 * Recomputation of the components (items) of a report chapter. An item made from a repository
 * component ("moduleId") takes the component's current properties again; its error mark is cleared.
 */
public class ReportModuleResetService {

    /** The items of the document to recompute: all, or only those whose computation failed ("error"). */
    public static List<JSONObject> getValidItems(JSONObject document, boolean resetAll) {
        JSONArray items = document.getJSONArray("itemList");
        if (items == null && document.getJSONObject("pageConfig") != null) {
            items = document.getJSONObject("pageConfig").getJSONArray("itemList");
        }
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (resetAll || item.getBooleanValue("error")) {
                result.add(item);
            }
        }
        return result;
    }

    /** Recomputes the input's items (those of the kept document when it names none). */
    public static ModuleResetResult reset(ModuleResetInput input, String document) {
        List<JSONObject> items = input.getModuleList();
        if ((items == null || items.isEmpty()) && document != null && document.trim().startsWith("{")) {
            items = getValidItems(JSON.parseObject(document), input.isResetAll());
        }
        List<JSONObject> moduleList = new ArrayList<>();
        for (JSONObject item : items == null ? new ArrayList<JSONObject>() : items) {
            JSONObject copy = JSON.parseObject(item.toJSONString());
            Long moduleId = copy.getLong("moduleId");
            DynamicObject module = moduleId == null ? null : BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
            if (module != null && module.getString("properties") != null && !module.getString("properties").isEmpty()) {
                JSONObject properties = JSON.parseObject(module.getString("properties"));
                properties.put("id", copy.get("id"));
                properties.put("moduleId", copy.get("moduleId"));
                copy = properties;
            }
            copy.remove("error");
            moduleList.add(copy);
        }
        ModuleResetResult result = new ModuleResetResult();
        result.setReportId(input.getReportId());
        result.setChapterId(input.getChapterId());
        result.setModuleList(moduleList);
        return result;
    }
}
