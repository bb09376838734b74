/*
 * Wraps the platform permission check, the operation metadata lookup and the operation log writer
 * for the base plug-ins.
 */
package kd.epm.far.formplugin.common.util;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;

/**
 * Permission and log helpers of the base plug-ins.
 */
public class BcmBasePluginUtil {

    /**
     * 1 when the user holds the permission item on the entity in the app, else 0.
     */
    public static int checkPermission(Long userId, Long modelId, String appId, String entityNum, String permItemId) {
        // modelId takes no part in the check; the boolean result becomes 1 or 0.
        return PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId) ? 1 : 0;
    }

    /**
     * The permission item of an operation: {entity, permission item}; null when the operation has none.
     */
    public static String[] getPerm(String opkey, String entityId) {
        Map<String, Object> operate = EntityMetadataCache.getDataEntityOperate(entityId, opkey);
        // null comes back both when the entity has no operation with that key and when the
        // operation has no permItem entry.
        if (operate == null || operate.get("permItem") == null) {
            return null;
        }
        // Example: an operation on entity E whose permItem is P gives {"E", "P"}.
        return new String[]{entityId, operate.get("permItem").toString()};
    }

    /**
     * Writes an operation log entry of the form.
     */
    public static void writeLog(IFormView view, String logType, String content) {
        // The log is filed under the view's entity id, with the log type and the content as the
        // two format parameters.
        AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam()
                .buildFormNumber(view.getEntityId())
                .buildAppId(view)
                .buildFormatParams(new Object[]{logType, content}));
    }
}
