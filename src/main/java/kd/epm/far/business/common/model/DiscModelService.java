/*
 * Reads and sets the enabled flag of disclosure model rows in fidm_model, and builds unsaved model
 * rows from a source model row. getDiscModelStatus reads through a plain query, while
 * updateDiscModelStatus loads full rows, changes status on each and saves them in one batch.
 * createDMModel only fills a new row and leaves saving to the caller.
 */
package kd.epm.far.business.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;

/**
 * Disclosure models (fidm_model): their status, "1" enabled and "0" disabled.
 */
public class DiscModelService {

    /**
     * The models of these ids (id, status), by id.
     */
    public static Map<Long, DynamicObject> getDiscModelStatus(Object[] ids) {
        Map<Long, DynamicObject> status = new HashMap<>();
        // Rows come back keyed by their own id, so an id given twice in the array still yields one
        // entry, and ids with no row are simply absent.
        for (DynamicObject model : QueryServiceHelper.query("fidm_model", "id,status", new QFilter[]{new QFilter("id", "in", ids)})) {
            status.put(model.getLong("id"), model);
        }
        return status;
    }

    public static void updateDiscModelStatus(String status, Object[] ids) {
        // Rows are loaded as business objects rather than query rows so they can be changed and
        // handed to save; ids with no row add nothing.
        DynamicObject[] models = BusinessDataServiceHelper.load("fidm_model", "id,status", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject model : models) {
            model.set("status", status);
        }
        // All rows are saved in one call, after every status has been set.
        SaveServiceHelper.save(models);
    }

    /**
     * A new enabled disclosure model (not saved) of a source model row (id, shownumber, name): the
     * same id, number and name, of the model type, for the app (apptype "2" FAR, "1" the others),
     * created by the user.
     */
    public static DynamicObject createDMModel(DynamicObject sourceModel, ApplicationTypeEnum app, String modelType, long userId) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        // The new row reuses the source model's id, so the disclosure model and its source share
        // one key.
        model.set("id", sourceModel.getLong("id"));
        model.set("number", sourceModel.getString("shownumber"));
        model.set("name", sourceModel.getString("name"));
        model.set("modeltype", modelType);
        // Any app other than FAR, null included, gets apptype "1".
        model.set("apptype", app == ApplicationTypeEnum.FAR ? "2" : "1");
        model.set("status", "1");
        model.set("creator", userId);
        model.set("createtime", TimeServiceHelper.now());
        return model;
    }
}
