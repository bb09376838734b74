/*
 * Builds and stores the rows that record each publication of a board: callers make rows with
 * newAnalysisPublishLog, collect them, then persist them together with
 * batchInsertAnalysisPublishLog.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The publish log of analysis boards (far_analysispublishlog: template, name, path, publishtype
 * "1" My Analysis / "2" theme analysis, publisher, publishtime).
 */
public class AnalysisPublishLogServiceHelper {

    public static final String ENTITY = "far_analysispublishlog";

    /** A new (unsaved) log row: the board published under a name into a path. */
    public static DynamicObject newAnalysisPublishLog(Long templateId, String name, String path, String publishType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("template", templateId);
        log.set("name", name);
        log.set("path", path);
        log.set("publishtype", publishType);
        // Publisher and time are taken from the current request and clock when the row is built,
        // not when it is saved, so rows built earlier keep their own moment.
        log.set("publisher", RequestContext.get().getCurrUserId());
        log.set("publishtime", new Date());
        return log;
    }

    /** Saves the log rows. */
    public static void batchInsertAnalysisPublishLog(List<DynamicObject> logs) {
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
