package kd.epm.far.formplugin.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Model helpers of the plug-ins: the app of a form and the models a user may pick.
 */
public class ModelUtil {

    /**
     * The models the current user holds permission on (dimension objects of fidm_model).
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        List<QFilter> filters = new ArrayList<>();
        HasPermDimObjResult perm = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
        if (!perm.hasAllDimObjPerm()) {
            filters.add(new QFilter("id", "in", perm.getHasPermDimObjs()));
        }
        return filters;
    }

    /**
     * The enabled disclosure models the current user holds permission on.
     */
    public static List<QFilter> getDmModelFilter(IFormView view) {
        List<QFilter> filters = getModelFilter(view);
        filters.add(new QFilter("status", "=", "1"));
        return filters;
    }

    /**
     * The app the form runs in; a form of no known app counts as the disclosure app.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(view.getFormShowParameter().getAppId());
        return app == null ? ApplicationTypeEnum.FIDM : app;
    }
}
