/*
 * Builds the JSON envelopes the server sends to the front-end editor. Every envelope starts from
 * the three-argument getPropsDataResult, so each carries the type, the data, the answered key, a
 * success flag and the current time. getErrorResult takes that envelope, sets success to false and
 * adds the message. dataPreviewResult builds only the data part of a preview page.
 */
package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSONObject;

/**
 * The results sent to the front-end editor: {"type", "data", "primaryKey" (the request answered),
 * "success", "message", "t"}.
 */
public class DisclosureVueHelper {

    public static Object getPropsDataResult(DisclosureConstants.PropsDataType type) {
        return getPropsDataResult(type, null, "");
    }

    public static Object getPropsDataResult(DisclosureConstants.PropsDataType type, Object data, String primaryKey) {
        JSONObject result = new JSONObject();
        result.put("type", type.toString());
        result.put("data", data);
        // A null key is stored as "", so the editor always receives a string.
        result.put("primaryKey", primaryKey == null ? "" : primaryKey);
        result.put("success", true);
        result.put("t", System.currentTimeMillis());
        return result;
    }

    public static Object getErrorResult(DisclosureConstants.PropsDataType type, String message, String primaryKey) {
        // Built from the success envelope so that errors have the same shape; the data stays null.
        JSONObject result = (JSONObject) getPropsDataResult(type, null, primaryKey);
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    /** The data of a preview page: its settings, texts, items, bookmarks and the user. */
    public static JSONObject dataPreviewResult(Object pageConfig, Object i18n, Object itemList, Object bookList, Object user) {
        JSONObject data = new JSONObject();
        data.put("pageConfig", pageConfig);
        data.put("i18n", i18n);
        data.put("itemList", itemList);
        data.put("bookList", bookList);
        data.put("user", user);
        return data;
    }
}
