/*
 * Looks up the record for a user and app sign and updates its model id, creating the record when
 * none exists.
 */
package kd.epm.far.formplugin.common.usermemory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The model each user last worked on, per app (far_usermemory).
 */
public class UserMemoryUtil {

    /**
     * Remembers the model for the user in the app, replacing what was remembered before.
     */
    public static void saveUserMemory(long userId, Long modelId, String appSign) {
        DynamicObject memory = BusinessDataServiceHelper.loadSingle("far_usermemory",
                new QFilter[]{new QFilter("modifier", "=", userId), new QFilter("appsign", "=", appSign)});
        // Only a new record has the user and app sign set here; an existing one keeps them and has
        // just modelid replaced.
        if (memory == null) {
            memory = BusinessDataServiceHelper.newDynamicObject("far_usermemory");
            memory.set("modifier", userId);
            memory.set("appsign", appSign);
        }
        memory.set("modelid", modelId);
        // A save happens on every call, even when the model id is unchanged.
        SaveServiceHelper.save(new DynamicObject[]{memory});
    }
}
