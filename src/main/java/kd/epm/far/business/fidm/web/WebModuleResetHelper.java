/*
 * Wraps the result of a component recomputation as the props data the web editor reads for a
 * module reset: the chapter id as text and the recomputed items, packed by DisclosureVueHelper
 * under the module-reset data type.
 */
package kd.epm.far.business.fidm.web;

import com.alibaba.fastjson.JSONObject;

import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;

/**
 * The recomputed components of a chapter as the web editor takes them.
 */
public class WebModuleResetHelper {

    public static JSONObject moduleResetReturn(ModuleResetResult result) {
        JSONObject data = new JSONObject();
        data.put("chapterId", String.valueOf(result.getChapterId()));
        data.put("itemList", result.getModuleList());
        // The empty last argument and the cast follow DisclosureVueHelper's signature;
        // WpsModuleResetHelper adds its own keys to the object returned here.
        return (JSONObject) DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET, data, "");
    }
}
