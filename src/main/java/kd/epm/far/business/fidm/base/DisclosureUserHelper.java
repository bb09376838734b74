/*
 * Builds a small JSON object with the current user's id, as text, and name, read from the
 * RequestContext of the calling thread.
 */
package kd.epm.far.business.fidm.base;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

/**
 * The signed-in user as the editor shows it.
 */
public class DisclosureUserHelper {

    public static JSONObject getUser() {
        RequestContext context = RequestContext.get();
        JSONObject user = new JSONObject();
        user.put("id", String.valueOf(context.getCurrUserId()));
        user.put("name", context.getUserName());
        return user;
    }
}
