package kd.epm.far.business.bcm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the consolidation product's report templates (bcm_templateentity: model, number, name,
 * status "1" enabled).
 */
public class BCMMsServiceHelper {

    /**
     * The enabled templates of a consolidation model: id to name, in the order of their numbers.
     */
    public static Map<Long, String> getTemplate(Long modelId) {
        Map<Long, String> templates = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            templates.put(row.getLong("id"), row.getString("name"));
        }
        return templates;
    }
}
