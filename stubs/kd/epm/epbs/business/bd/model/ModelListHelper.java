package kd.epm.epbs.business.bd.model;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * EPM base module replacement: the picker of models: it lists the models that the user holds
 * permission on (the platform's permission on the model entity's rows), all for an administrator.
 */
public class ModelListHelper {

    /** Who picks, and on which app's page. */
    public static Map<String, Object> createModelF7Ctx(IFormView view) {
        Map<String, Object> ctx = new java.util.HashMap<>();
        ctx.put("userId", RequestContext.get().getCurrUserId());
        ctx.put("appId", view.getFormShowParameter().getAppId());
        return ctx;
    }

    public static void handleModelShowParam(ListShowParameter param, Map<String, Object> ctx) {
        HasPermDimObjResult perm = PermissionServiceHelper.getUserHasPermDimObjs((Long) ctx.get("userId"), param.getBillFormId());
        if (!perm.hasAllDimObjPerm()) {
            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", perm.getHasPermDimObjs()));
        }
    }
}
