/*
 * Builds the pages the web editor opens for template chapters, report chapters, whole reports and
 * previews, and writes what the editor saves back into the chapter record. Every chapter page
 * comes from page(), which reads the chapter's content, url and items; the edit methods only work
 * out readOnly from the commit status, the report state (isEditable), the chapter's ischeck flag
 * and the permission map. The save methods repeat the same checks on freshly loaded records before
 * calling keep(), which parses the save event, sets content, a newly uploaded docx url, items and
 * the save type, then updates the chapter once. WpsPluginServiceHelper calls these same methods
 * and then changes the page type.
 */
package kd.epm.far.business.fidm.web;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureUserHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.design.dto.ChapterPreviewResult;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;

/**
 * The documents of the web editor. Stand-in for the office-document editor: a chapter's document
 * is the text the editor saves ("word" of its save event, kept in the chapter's "content") with its
 * components ("itemList", kept in "items"); the editor opens a page of {pageConfig {id, name, type,
 * word, readOnly, url}, itemList, bookList, i18n, user}.
 */
public class WebServiceHelper {

    /** The page of a template chapter; read only when committed or without write permission. */
    public static JSONObject templateChapterEdit(Long dmModelId, Long chapterId, boolean readOnly, List<String> tips,
                                                 Map<Long, String> chapterPermMap) {
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // A null map, or a chapter missing from it, gives a null perm, which is passed unchanged
        // to the PermClassBaseHelper checks below.
        String perm = chapterPermMap == null ? null : chapterPermMap.get(chapterId);
        // The commit state is read from the stored chapter, so a chapter committed after the
        // caller loaded its own copy is still seen here.
        boolean committed = ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"));
        if (committed) {
            // The tip goes into the caller's list, so tips must be a mutable list whenever the
            // chapter can be committed.
            tips.add(ResManager.loadKDString("章节已提交，只能查看。", "WebServiceHelper_0", "epm-far-business"));
        }
        // Any one of the four conditions makes the page read only: a caller passing readOnly false
        // still gets a read-only page when the chapter is committed or the perm is read-only or
        // none.
        return page(chapter, readOnly || committed || PermClassBaseHelper.isReadPerm(perm) || PermClassBaseHelper.isNoPerm(perm));
    }

    /** Keeps the document of a template chapter the editor saved; false when the chapter is committed. */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // Checked again at save time, so a page opened before the chapter was committed cannot
        // overwrite it afterwards.
        if (ChapterCommitStatusEnum.COMMIT.getType().equals(chapter.getString("commitstatus"))) {
            return false;
        }
        keep(chapter, eventArgs, OpenWordEnum.WEB);
        return true;
    }

    /** The page of a report chapter; read only when the report or chapter may not be edited. */
    public static JSONObject myReportChapterEdit(Long dmModelId, Long reportId, Long chapterId, List<String> tips,
                                                 Map<Long, String> chapterPermMap) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        String perm = chapterPermMap == null ? null : chapterPermMap.get(chapterId);
        // Editing needs both an editable report and a chapter whose ischeck flag is off.
        boolean editable = isEditable(report) && !chapter.getBoolean("ischeck");
        // The tip explains only the report state; a chapter made read only by ischeck or by
        // permission gets no tip.
        if (!isEditable(report)) {
            tips.add(ResManager.loadKDString("报告已提交或归档，只能查看。", "WebServiceHelper_1", "epm-far-business"));
        }
        JSONObject page = page(chapter, !editable || PermClassBaseHelper.isReadPerm(perm) || PermClassBaseHelper.isNoPerm(perm));
        // page() fills only chapter fields, so the report id is added to the same pageConfig
        // object afterwards for the editor's later calls.
        page.getJSONObject("pageConfig").put("reportId", String.valueOf(reportId));
        return page;
    }

    /** The page of a report without a chosen chapter: the whole report to read. */
    public static JSONObject myReportChapterEdit(Long dmModelId, Long reportId, Map<Long, String> chapterPermMap) {
        // Without a chapter this opens the whole report through myReportView, which is always read
        // only.
        return myReportView(dmModelId, reportId);
    }

    /**
     * Keeps the document of a report chapter the editor saved: item1 whether it was kept, item2
     * whether the editor must reload the chapter (its stored document stands: report or chapter
     * no longer editable).
     */
    public static Tuple<Boolean, Boolean> saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // Same rule as myReportChapterEdit, evaluated on freshly loaded records so a change made
        // while the page was open is respected.
        if (!isEditable(report) || chapter.getBoolean("ischeck")) {
            // Not kept, and the editor is told to reload so it shows the stored document again
            // instead of the rejected edit.
            return new Tuple<>(false, true);
        }
        keep(chapter, eventArgs, OpenWordEnum.WEB);
        return new Tuple<>(true, false);
    }

    /** A component (item) of a report chapter by its id, under "data"; null when the chapter has none such. */
    public static JSONObject getModuleByReport(Long reportId, Long chapterId, Long itemId) {
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        // A null or empty items string becomes an empty array, so the loop finds nothing and the
        // method returns null.
        JSONArray items = chapter.getString("items") == null || chapter.getString("items").isEmpty() ? new JSONArray()
                : JSON.parseArray(chapter.getString("items"));
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Ids are compared as strings: itemId 42 matches an item whose id is "42"; a null
            // itemId becomes "null" and matches only an item with that literal id.
            if (String.valueOf(itemId).equals(item.getString("id"))) {
                return new JSONObject().fluentPut("data", item);
            }
        }
        // No item with that id, including a chapter without items, yields null rather than an
        // empty result.
        return null;
    }

    /** The whole report to read: its chapters' documents in order. */
    public static JSONObject myReportView(Long dmModelId, Long reportId) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        JSONArray chapters = new JSONArray();
        // All chapters of the report, ordered by their sequence field; only id, name and content
        // are read, so items and file urls are left out.
        for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id,name,content",
                new QFilter[]{new QFilter("report", "=", reportId)}, "sequence")) {
            // Each chapter's stored content is sent as its word, the same text page() uses for a
            // single chapter.
            chapters.add(new JSONObject().fluentPut("id", chapter.getString("id")).fluentPut("name", chapter.getString("name"))
                    .fluentPut("word", chapter.getString("content")));
        }
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("reportId", String.valueOf(reportId));
        pageConfig.put("name", report.getString("name"));
        pageConfig.put("type", "web");
        // Always read only, whatever the report state or permissions are.
        pageConfig.put("readOnly", true);
        pageConfig.put("url", report.getString("docurl"));
        pageConfig.put("chapters", chapters);
        // Unlike the chapter pages, this page has no itemList, bookList or i18n, only pageConfig
        // and user.
        return new JSONObject().fluentPut("pageConfig", pageConfig).fluentPut("user", DisclosureUserHelper.getUser());
    }

    /** Opens the preview page on a preview's document. */
    public static void previewByUrl(IFormView view, String appId, Long dmModelId, ChapterPreviewResult previewResult) {
        // Navigation is left to DisclosurePageJumpHelper, which gets only the model id and the
        // preview result.
        DisclosurePageJumpHelper.preview(view, dmModelId, previewResult);
    }

    /** The page of a preview document (read only). */
    public static JSONObject previewView(ChapterPreviewResult previewResult) {
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("type", "web");
        pageConfig.put("readOnly", true);
        pageConfig.put("url", previewResult.getPreviewUrl());
        pageConfig.put("name", previewResult.getFileName());
        // The page is built with only pageConfig, with no items or user; what the caller receives
        // is whatever convertVueToFile returns for it.
        return DisclosureDesignHelper.convertVueToFile(new JSONObject().fluentPut("pageConfig", pageConfig));
    }

    /**
     * True only when isedit is "0", isarchived is not the ARCHIVED value, and status is UNCOMMIT
     * or BACKED; for example, a report with isedit "0" and status BACKED is editable, while any
     * other status makes it read only.
     */
    public static boolean isEditable(DynamicObject report) {
        String status = report.getString("status");
        return "0".equals(report.getString("isedit")) && !MyReportStatusEnum.ARCHIVED.getValue().equals(report.getString("isarchived"))
                && (MyReportStatusEnum.UNCOMMIT.getValue().equals(status) || MyReportStatusEnum.BACKED.getValue().equals(status));
    }

    /** Keeps the saved document ("word", else the whole event) and its items in the chapter. */
    public static void keep(DynamicObject chapter, String eventArgs, OpenWordEnum type) {
        // The event must be JSON text, because fastjson's parseObject rejects anything else;
        // pageConfig may be absent.
        JSONObject args = JSON.parseObject(eventArgs);
        JSONObject pageConfig = args.getJSONObject("pageConfig");
        // The text is taken from the top-level word first, then from pageConfig.word, and
        // otherwise the whole event string is stored as the document.
        String word = args.getString("word") != null ? args.getString("word")
                : pageConfig != null && pageConfig.getString("word") != null ? pageConfig.getString("word") : eventArgs;
        // After this, the text is split into paragraphs, rendered to docx bytes and uploaded as a
        // temporary file named after the chapter; the returned url replaces the chapter's url.
        chapter.set("content", word);
        // the saved document as a file (a chapter without one counts as never saved)
        chapter.set("url", DisclosureFileHelper.uploadTempFile(new java.io.ByteArrayInputStream(DisclosureReportFileHelper.toDocx(
                DisclosureReportFileHelper.getParagraphs(word))), DisclosureFileHelper.getRandFileName(chapter.getString("name"), ".docx", true),
                DisclosureFileHelper.getUrlPrefix(), "", 7200));
        // Items are replaced only when the event carries an itemList, so a save without one keeps
        // the chapter's earlier components.
        if (args.getJSONArray("itemList") != null) {
            chapter.set("items", args.getJSONArray("itemList").toJSONString());
        }
        // Records which editor saved last; WpsPluginServiceHelper.keepFile later overwrites this
        // with its own type.
        chapter.set("savewordtype", type.getType());
        // A single update at the end: if parsing or the upload throws, nothing of this save
        // reaches the chapter.
        SaveServiceHelper.update(chapter);
    }

    /**
     * The shared page shape for one chapter; callers decide readOnly and may add keys to
     * pageConfig afterwards.
     */
    private static JSONObject page(DynamicObject chapter, boolean readOnly) {
        JSONObject pageConfig = new JSONObject();
        pageConfig.put("id", chapter.getString("id"));
        pageConfig.put("name", chapter.getString("name"));
        pageConfig.put("type", "web");
        pageConfig.put("word", chapter.getString("content"));
        pageConfig.put("url", chapter.getString("url"));
        pageConfig.put("readOnly", readOnly);
        // The same empty-or-null handling as getModuleByReport, so a chapter without items opens
        // with an empty itemList.
        JSONArray items = chapter.getString("items") == null || chapter.getString("items").isEmpty() ? new JSONArray()
                : JSON.parseArray(chapter.getString("items"));
        JSONObject page = new JSONObject();
        page.put("pageConfig", pageConfig);
        page.put("itemList", items);
        // bookList is derived from the same parsed items array, so it always matches the itemList
        // sent alongside it.
        page.put("bookList", DisclosureDesignHelper.convertToBookList(items));
        page.put("i18n", DisclosureDesignHelper.getI18n());
        page.put("user", DisclosureUserHelper.getUser());
        return page;
    }
}
