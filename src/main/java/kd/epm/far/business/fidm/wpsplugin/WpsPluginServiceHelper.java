/*
 * Serves the WPS plug-in pages by reusing WebServiceHelper and then setting each page's type to
 * "wpsplugin". Saves first go through the web save, which checks editability and stores the text
 * and items; only when that succeeds does keepFile reload the chapter, replace its url with the
 * file the client uploaded, and mark it as saved by the plug-in. Each successful save therefore
 * updates the chapter twice, and the plug-in's url and save type are the last ones written.
 */
package kd.epm.far.business.fidm.wpsplugin;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.web.WebServiceHelper;

/**
 * The documents of the WPS client plug-in. Stand-in for the office client: its pages are those of
 * the web editor with type "wpsplugin" and the document file ("url"); a save hands the file the
 * client uploaded ("saveUploadUrl" of the page) with the document text, and the chapter keeps both.
 */
public class WpsPluginServiceHelper {

    public static JSONObject templateChapterEdit(Long dmModelId, Long chapterId, boolean readOnly, List<String> tips,
                                                 Map<Long, String> chapterPermMap) {
        // The web page as it is, with only the type changed; readOnly and the tips follow
        // WebServiceHelper's rules.
        return wps(WebServiceHelper.templateChapterEdit(dmModelId, chapterId, readOnly, tips, chapterPermMap));
    }

    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
        // A committed chapter stops the save here, so keepFile never changes the file of a refused
        // save.
        if (!WebServiceHelper.saveTemplateChapter(dmModelId, chapterId, eventArgs)) {
            return false;
        }
        keepFile(chapterId, eventArgs);
        return true;
    }

    /** The page of a report chapter (the first one the permissions show when none is given). */
    public static JSONObject myReportChapterEdit(Long dmModelId, Long reportId, Long chapterId, List<String> tips,
                                                 Map<Long, String> chapterPermMap, boolean withItems) {
        // Opens exactly the chapter given; withItems is not passed on.
        return wps(WebServiceHelper.myReportChapterEdit(dmModelId, reportId, chapterId, tips, chapterPermMap));
    }

    public static JSONObject myReportChapterEdit(Long dmModelId, Long reportId, List<String> tips, Map<Long, String> chapterPermMap) {
        for (DynamicObject chapter : QueryServiceHelper.query("fidm_chapter", "id", new QFilter[]{new QFilter("report", "=", reportId)}, "sequence")) {
            // Chapters whose permission entry is "1" are skipped; the first other chapter in
            // sequence order opens, and every chapter opens when the map is null.
            if (chapterPermMap == null || !"1".equals(chapterPermMap.get(chapter.getLong("id")))) {
                return myReportChapterEdit(dmModelId, reportId, chapter.getLong("id"), tips, chapterPermMap, true);
            }
        }
        // When every chapter is skipped or the report has none, the whole report opens read only
        // instead.
        return wps(WebServiceHelper.myReportView(dmModelId, reportId));
    }

    public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
        // Only the kept flag is checked; when the web save refuses, the file is left as it was and
        // false is returned.
        if (!WebServiceHelper.saveReportChapter(reportId, chapterId, eventArgs).item1) {
            return false;
        }
        keepFile(chapterId, eventArgs);
        return true;
    }

    /** The report to read from its document file. */
    public static Object myReportView(Long reportId, String docUrl, boolean readOnly) {
        // The model id comes from the report record, since the caller passes only the report id.
        JSONObject page = WebServiceHelper.myReportView(DisclosureReportHelper.getReport(reportId).getLong("model"), reportId);
        page.getJSONObject("pageConfig").put("url", docUrl);
        // The caller's url and readOnly replace the report's docurl and the always-read-only flag
        // set by myReportView.
        page.getJSONObject("pageConfig").put("readOnly", readOnly);
        return wps(page);
    }

    /** What the middle page hands the WPS client: the type of the document form and its URL. */
    public static JSONObject dataMiddle(String documentFormType, String url) {
        // Only the form type and url are passed on; no page config is built.
        return new JSONObject().fluentPut("type", documentFormType).fluentPut("url", url);
    }

    private static JSONObject wps(JSONObject page) {
        // Mutates the given page and returns the same object.
        page.getJSONObject("pageConfig").put("type", "wpsplugin");
        return page;
    }

    private static void keepFile(Long chapterId, String eventArgs) {
        // The event is parsed again here; without a pageConfig there is no upload url, and only
        // the save type is changed.
        JSONObject pageConfig = JSON.parseObject(eventArgs).getJSONObject("pageConfig");
        String uploadUrl = pageConfig == null ? null : pageConfig.getString("saveUploadUrl");
        // Loaded again after the web save, so it already holds that save's content, url and items.
        DynamicObject chapter = DisclosureChapterHelper.getChapter(chapterId);
        if (uploadUrl != null && !uploadUrl.isEmpty()) {
            // A given upload url replaces the docx url just written by WebServiceHelper.keep with
            // a copy of the client's file under a random name based on the chapter name.
            chapter.set("url", DisclosureFileHelper.uploadTempFile(uploadUrl, DisclosureFileHelper.getUrlPrefix(),
                    DisclosureFileHelper.getRandFileName(chapter.getString("name"), ".docx", true), true));
        }
        // Overwrites the WEB type set moments before by the web save, so a plug-in save is always
        // recorded as the plug-in's.
        chapter.set("savewordtype", OpenWordEnum.WPSPLUGIN.getType());
        SaveServiceHelper.update(chapter);
    }
}
