/*
 * Keeps JSON callback payloads in the form's page cache under "KEY_" plus the callback type name,
 * and pushes data to the form's custom control. A payload must be stored with putCallBackType
 * before it can be read back as a JSON object or reduced to its primaryKey.
 */
package kd.epm.far.formplugin.disclosure.base.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.base.DisclosureConstants;

public class ReportCommonExHelper {
	
    /**
     * Key of the control that SendToVue writes to.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

	public static void putCallBackType(IPageCache pageCache, DisclosureConstants.CallBackType callBackType, String value) {
		pageCache.put("KEY_" + callBackType.toString(), value);
	}

	public static JSONObject getCallBackType(IPageCache pageCache, DisclosureConstants.CallBackType callBackType) {
		String data = pageCache.get("KEY_" + callBackType.toString());
		// A missing or empty cache entry yields null instead of being parsed.
		if(!StringUtils.isEmpty(data)) return JSON.parseObject(data);
		return null;
	}

	public static String getCallBackPrimaryKey(IPageCache pageCache, DisclosureConstants.CallBackType callBackType) {
		String result = "";
		JSONObject jsonObject = getCallBackType(pageCache, callBackType);
		if(Objects.nonNull(jsonObject)) {
			result = jsonObject.getString("primaryKey");
			// A missing or empty primaryKey is turned into "", so this method returns "" rather
			// than null.
			if(StringUtils.isEmpty(result)) result = "";
		}
		return result;
	}

	public static void SendToVue(IFormView view, Object data) {
		CustomControl custom = (CustomControl) view.getControl(CTL_CUSTOMCONTROLAP);
		custom.setData(data);
	}

}
