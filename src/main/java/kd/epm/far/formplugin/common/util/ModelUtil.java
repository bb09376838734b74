/*
 * Static helpers that turn the current user's model permissions into list filters and into a check
 * that stops an action. getDmModelFilter builds on getModelFilter, so both share one permission
 * query on fidm_model. queryApp maps a form to its application, and checkModelPerm takes that
 * application to decide whether the caller may go on. None of the helpers keep state between
 * calls; each one reads the current user from RequestContext.
 */
package kd.epm.far.formplugin.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Model helpers of the plug-ins: the app of a form and the models a user may pick.
 */
public class ModelUtil {

    /**
     * The models the current user holds permission on (dimension objects of fidm_model).
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        // The list is mutable, so callers such as getDmModelFilter can append further conditions
        // to it.
        List<QFilter> filters = new ArrayList<>();
        HasPermDimObjResult perm = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
        // With permission on every model no id filter is added, so an empty list means no
        // restriction rather than no models.
        if (!perm.hasAllDimObjPerm()) {
            filters.add(new QFilter("id", "in", perm.getHasPermDimObjs()));
        }
        return filters;
    }

    /**
     * The disclosure models the current user holds permission on in the app, or all of them.
     */
    public static HasPermDimObjResult getHasPermModel(ApplicationTypeEnum app) {
        return PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
    }

    /**
     * The enabled disclosure models the current user holds permission on.
     */
    public static List<QFilter> getDmModelFilter(IFormView view) {
        List<QFilter> filters = getModelFilter(view);
        // Appended to the permission filters, so a model must be both permitted and have status
        // "1" to pass.
        filters.add(new QFilter("status", "=", "1"));
        return filters;
    }

    /**
     * The app the form runs in; a form of no known app counts as the disclosure app.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(view.getFormShowParameter().getAppId());
        // getEnumByNumber returns null for an app id it does not know, and the fallback turns that
        // into FIDM, so callers never receive null.
        return app == null ? ApplicationTypeEnum.FIDM : app;
    }

    /**
     * Lets only a super administrator or an administrator of one of the app's models go on.
     */
    public static void checkModelPerm(ApplicationTypeEnum app) {
        // Throws only when both tests fail: a super administrator passes without the second
        // lookup, and anyone else passes if the admin list for the app number is not empty.
        if (!MemberPermHelper.isDiscModelSuperAdmin(app.getAppnum()) && MemberPermHelper.getDisModelAdmin(app.getAppnum()).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "ModelUtil_0", "epm-far-formplugin"));
        }
    }
}
