package kd.epm.far.business.common.business.serviceHelper;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model administrators: rows of bcm_modelperm, a model and app with the users in its entry.
 */
public class MemberPermHelper {

    /**
     * Whether the current user administers the model in the app.
     */
    public static boolean isFidmModelAdmin(Long modelId, String appId) {
        return QueryServiceHelper.exists("bcm_modelperm", new QFilter[]{
                new QFilter("fidmmodel", "=", modelId),
                new QFilter("app", "=", appId),
                new QFilter("entryentity.user", "=", RequestContext.get().getCurrUserId())});
    }
}
