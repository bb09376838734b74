/*
 * Writes operation log entries for template chapters, reports and report chapters through
 * AnalysisOpLogHelper. Each public method picks the form number the entry is filed under and
 * builds the object's display name. The private write then fills a common-category parameter for
 * the fidm app with two format arguments: the model number first, then the object name.
 */
package kd.epm.far.business.fidm.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;

/**
 * Operation log entries of the disclosure objects: the model number, then the object's name.
 */
public class DisclosureLogHelper {

    /** An operation on a template chapter (logged on the template designer). */
    public static void writeTemplateChapter(OperationResult result, OperationName opName, ModelInfo modelInfo, Long chapterId) {
        // The chapter is loaded so that its template's name can be logged beside its own; template
        // "T1" and chapter "C2" give "T1 C2".
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // When the chapter cannot be loaded, the bare id is logged instead, so the entry is still
        // written.
        write("fidm_webdesign", opName, result, modelInfo, chapter == null ? String.valueOf(chapterId)
                : chapter.getString("template.name") + " " + chapter.getString("name"));
    }

    /** An operation on a report (logged on the report list). */
    public static void writeReportOper(OperationResult result, ModelInfo modelInfo, DynamicObject report, OperationName opName) {
        // report must not be null; its name alone identifies the object in the entry.
        write("fidm_myreportlist", opName, result, modelInfo, report.getString("name"));
    }

    /** An operation on a chapter of a report (logged on the report editor). */
    public static void writeReportChapter(OperationResult result, OperationName opName, ModelInfo modelInfo,
                                          DynamicObject report, DynamicObject chapter) {
        // The report and chapter names are joined by a space, and both objects must not be null.
        write("fidm_webreport_edit", opName, result, modelInfo, report.getString("name") + " " + chapter.getString("name"));
    }

    private static void write(String formNumber, OperationName opName, OperationResult result, ModelInfo modelInfo, String objectName) {
        // Every entry is filed under the fidm app with the common category, whichever public
        // method called this.
        AnalysisOpLogHelper.writeOperationLog(new AnalysisOpLogParam().buildOpCategory(OperationCategory.COMMON)
                .buildOpName(opName).buildOpResult(result).buildFormNumber(formNumber).buildAppId("fidm")
                .buildFormatParams(new Object[]{modelInfo.getNumber(), objectName}));
    }
}
