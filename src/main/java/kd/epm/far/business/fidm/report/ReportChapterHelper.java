/*
 * Reads and updates the chapters of disclosure reports and opens the chapter edit form. Template
 * chapters are fidm_chapter rows whose report is 0, while report chapters are rows keyed by the
 * report id. Report chapters are listed by sequence and filtered through a permission map from
 * PermClassReportHelper. toInfo shapes a row into the ordered map shared by the list and
 * single-chapter reads. Finalize and draft both go through setCheck, which makes sure the chapter
 * belongs to the report and refuses a change to its current state before saving.
 */
package kd.epm.far.business.fidm.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.common.util.ResultInfo;

/**
 * The chapters of disclosure reports: fidm_chapter rows of a report, made from the template's
 * chapter "tmplchapter"; "ischeck" marks a final chapter (no longer edited). The list plug-ins
 * log under this class's name.
 */
public class ReportChapterHelper {

    /** Checks that the template has chapters to make reports of (enabled ones). */
    public static void checkTemplateChapters(Long templateId) {
        // Fails early so report generation never starts on a template without enabled chapters.
        if (getTemplateChapters(templateId).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("报告模板没有可用的章节，不能生成报告。", "ReportChapterHelper_0", "epm-far-business"));
        }
    }

    /** The enabled chapters of a template, in order. */
    public static List<DynamicObject> getTemplateChapters(Long templateId) {
        // report = 0 selects the template's own rows rather than chapters already copied into
        // reports. Only enable "0" is excluded; any other value counts as enabled.
        return new ArrayList<>(QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,content,items,url,enable",
                new QFilter[]{new QFilter("template", "=", templateId), new QFilter("report", "=", 0L),
                        new QFilter("enable", "!=", "0")}, "sequence"));
    }

    /** The report as the editor shows it. */
    public static Object getReport(Long reportId) {
        // Throws the business error when the report is missing.
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        Map<String, Object> info = new LinkedHashMap<>();
        // The id is sent as a string, as toInfo does for chapters.
        info.put("id", String.valueOf(reportId));
        info.put("name", report.getString("name"));
        info.put("status", report.getString("status"));
        info.put("isarchived", report.getString("isarchived"));
        return info;
    }

    /** The chapters of the report the user may see (by the model's permission classes). */
    public static List<Map<String, Object>> getChapterInfoByReportAndPerm(Long dmModelId, Long reportId) {
        // The permission map is keyed by chapter id and built for this model and report.
        return getChapterInfoByReportAndPerm(reportId, PermClassReportHelper.getChapterPermMapByReport(dmModelId, reportId));
    }

    /** The chapters of the report the permissions do not hide, in order. */
    public static List<Map<String, Object>> getChapterInfoByReportAndPerm(Long reportId, Map<Long, String> chapterPermMap) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,ischeck",
                new QFilter[]{new QFilter("report", "=", reportId)}, "sequence")) {
            // A chapter missing from the map gets a null permission, and isNoPerm decides whether
            // it is shown.
            String perm = chapterPermMap.get(chapter.getLong("id"));
            if (!PermClassBaseHelper.isNoPerm(perm)) {
                Map<String, Object> info = toInfo(chapter);
                // Each visible chapter's entry also carries its permission value.
                info.put("perm", perm);
                list.add(info);
            }
        }
        return list;
    }

    /** A chapter of the report (id, number, name, sequence, ischeck); null when the report has no such chapter. */
    public static Map<String, Object> getChapterInfo(Long reportId, Long chapterId) {
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "id,number,name,sequence,ischeck",
                new QFilter[]{new QFilter("id", "=", chapterId), new QFilter("report", "=", reportId)});
        return chapter == null ? null : toInfo(chapter);
    }

    public static boolean isSingleReportChapter(Long reportId) {
        // True only for exactly one chapter; a report with none gives false.
        return QueryServiceHelper.query("fidm_chapter", "id", new QFilter[]{new QFilter("report", "=", reportId)}).size() == 1;
    }

    /** Opens the chapter form on a report chapter (callback REPORTCHAPTER_BASEINFO_CLOSED). */
    public static void openReportChapterEditView(IFormView view, AbstractFormPlugin plugin, Long reportId, Long chapterId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("fidm_chapter");
        param.setPkId(chapterId);
        param.setStatus(OperationStatus.EDIT);
        // The chapter opens in edit mode and receives the report id as the custom parameter
        // "reportId".
        param.setCustomParam("reportId", reportId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the form fires the plugin's callback under this key.
        param.setCloseCallBack(new CloseCallBack(plugin, "REPORTCHAPTER_BASEINFO_CLOSED"));
        view.showForm(param);
    }

    public static ResultInfo setDraft(Long reportId, Long chapterId) {
        return setCheck(reportId, chapterId, false);
    }

    public static ResultInfo setFinalize(Long reportId, Long chapterId) {
        return setCheck(reportId, chapterId, true);
    }

    private static ResultInfo setCheck(Long reportId, Long chapterId, boolean check) {
        // Non-throwing load, so a missing chapter becomes a fail result below.
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId, false);
        // The chapter must belong to the given report; otherwise it is reported as not found.
        if (chapter == null || chapter.getLong("report") != reportId) {
            return ResultInfo.fail(ResManager.loadKDString("章节不存在或已删除。", "ReportChapterHelper_1", "epm-far-business"));
        }
        // Setting the current state again fails: finalizing a final chapter says it is already
        // final, and drafting a draft says it is already a draft.
        if (chapter.getBoolean("ischeck") == check) {
            return ResultInfo.fail(check ? ResManager.loadKDString("章节已定稿。", "ReportChapterHelper_2", "epm-far-business")
                    : ResManager.loadKDString("章节已是草稿。", "ReportChapterHelper_3", "epm-far-business"));
        }
        chapter.set("ischeck", check);
        SaveServiceHelper.update(chapter);
        return ResultInfo.success();
    }

    /**
     * Field types are fixed for callers: the id is a string, the sequence an int and ischeck a
     * boolean.
     */
    private static Map<String, Object> toInfo(DynamicObject chapter) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", chapter.getString("id"));
        info.put("number", chapter.getString("number"));
        info.put("name", chapter.getString("name"));
        info.put("sequence", chapter.getInt("sequence"));
        info.put("ischeck", chapter.getBoolean("ischeck"));
        return info;
    }
}
