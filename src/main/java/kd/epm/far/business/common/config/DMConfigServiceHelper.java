package kd.epm.far.business.common.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The disclosure parameters, rows of fidm_configsetting: global ones have no model.
 */
public class DMConfigServiceHelper {

    private static final String ENTITY = "fidm_configsetting";

    /**
     * Whether a global parameter is on: its value is "1" or "true"; a missing parameter is off.
     */
    public static boolean getBoolByNumber(String number) {
        DynamicObject item = QueryServiceHelper.queryOne(ENTITY, "config",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", 0L)});
        if (item == null) {
            return false;
        }
        String config = item.getString("config");
        return "1".equals(config) || "true".equalsIgnoreCase(config);
    }
}
