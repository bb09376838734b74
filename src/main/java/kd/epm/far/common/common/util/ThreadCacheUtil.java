/*
 * Copies the app id of the form being shown into the per-request ThreadCache under CURRENT_APP_ID,
 * so code running later in the same request can read it without the view.
 */
package kd.epm.far.common.common.util;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.epm.far.common.common.cache.CacheKey;

/**
 * Request-cache values shared by the far plug-ins.
 */
public class ThreadCacheUtil {

    public static final String CURRENT_APP_ID = CacheKey.PrefixString + "currentAppId";

    /** Remembers the app of the form being served for this request. */
    public static void putCurrentAppId(IFormView view) {
        // Each link of the chain may be missing; if any is, nothing is written and whatever the
        // cache already held stays.
        if (view != null && view.getFormShowParameter() != null && view.getFormShowParameter().getAppId() != null) {
            ThreadCache.put(CURRENT_APP_ID, view.getFormShowParameter().getAppId());
        }
    }
}
