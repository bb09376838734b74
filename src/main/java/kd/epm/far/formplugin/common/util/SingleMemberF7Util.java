/*
 * Static helpers for forms with single-member pickers. One reads the primary key picked in a
 * base-data field as a string. The other computes whether the current user administers a model and
 * stores the answer in the page cache under MODEL_ADMIN_KEY, for later events of the same page to
 * read.
 */
package kd.epm.far.formplugin.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Helpers of single-member pickers.
 */
public class SingleMemberF7Util {

    /** Page cache key: whether the current user administers the picked model. */
    public static final String MODEL_ADMIN_KEY = "isModelAdmin";

    /**
     * The id picked in a base-data field; null when nothing is picked.
     */
    public static String getF7SelectId(IFormView view, String sign) {
        Object value = view.getModel().getValue(sign);
        // Any value that is not a DynamicObject gives null, and so does an empty field; otherwise
        // the primary key is turned into text, for example 1024 becomes "1024".
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : null;
    }

    /**
     * Caches whether the current user administers the model in the app.
     */
    public static void cacheModelPrem(IPageCache cache, Long modelId, ApplicationTypeEnum app) {
        // A platform administrator short-circuits the check, so MemberPermHelper is consulted only
        // for other users.
        boolean admin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())
                || MemberPermHelper.isFidmModelAdmin(modelId, app.getAppnum());
        // The cache holds strings, so the flag is stored as "true" or "false" and readers must
        // compare against that text.
        cache.put(MODEL_ADMIN_KEY, String.valueOf(admin));
    }
}
