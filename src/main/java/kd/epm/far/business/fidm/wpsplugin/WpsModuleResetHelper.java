/*
 * Extends the web editor's module-reset result for the WPS plug-in by marking the word type and
 * adding the reset document's location.
 */
package kd.epm.far.business.fidm.wpsplugin;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.fidm.report.dto.ModuleResetResult;
import kd.epm.far.business.fidm.web.WebModuleResetHelper;

/**
 * The recomputed components of a chapter as the WPS client plug-in takes them (as the web editor), with the URL of the reset document.
 */
public class WpsModuleResetHelper {

    public static JSONObject moduleResetReturn(ModuleResetResult result) {
        // Starts from the web result and adds wordType "wpsplugin" and url, taken from the
        // result's content.
        return WebModuleResetHelper.moduleResetReturn(result).fluentPut("wordType", "wpsplugin").fluentPut("url", result.getContent());
    }
}
