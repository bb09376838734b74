package kd.epm.far.business.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Disclosure models (fidm_model): their status, "1" enabled and "0" disabled.
 */
public class DiscModelService {

    /**
     * The models of these ids (id, status), by id.
     */
    public static Map<Long, DynamicObject> getDiscModelStatus(Object[] ids) {
        Map<Long, DynamicObject> status = new HashMap<>();
        for (DynamicObject model : QueryServiceHelper.query("fidm_model", "id,status", new QFilter[]{new QFilter("id", "in", ids)})) {
            status.put(model.getLong("id"), model);
        }
        return status;
    }

    public static void updateDiscModelStatus(String status, Object[] ids) {
        DynamicObject[] models = BusinessDataServiceHelper.load("fidm_model", "id,status", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject model : models) {
            model.set("status", status);
        }
        SaveServiceHelper.save(models);
    }
}
