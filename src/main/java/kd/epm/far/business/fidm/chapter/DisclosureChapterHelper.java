/*
 * Loads, opens, changes and deletes template chapters for the designer's plugins. A plugin opens
 * the chapter form modally with openAdd or openEdit and receives the result in its close callback,
 * under the key each method sets. commit, sendback, enable and disable load the chapter, show a
 * tip instead of failing when it is missing, save the one changed field and then show a success
 * notice. getChapter is the shared loader, and updateSequence saves new sequences one chapter at a
 * time.
 */
package kd.epm.far.business.fidm.chapter;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.ChapterCommitStatusEnum;

/**
 * The chapters of templates (fidm_chapter rows of a template, report 0): name, sequence, commit
 * state ("commitstatus"), enabled ("enable"), the document ("content", with its components
 * "items"), the way it was last saved ("savewordtype").
 */
public class DisclosureChapterHelper {

    public static final String ENTITY = "fidm_chapter";

    public static DynamicObject getChapter(Long chapterId) {
        return getChapter(chapterId, true);
    }

    /** The chapter; when it does not exist, null or (required) a business error. */
    public static DynamicObject getChapter(Long chapterId, boolean required) {
        // A null or zero id is treated as no chapter, without a database call.
        DynamicObject chapter = chapterId == null || chapterId == 0L ? null : BusinessDataServiceHelper.loadSingle(chapterId, ENTITY);
        if (chapter == null && required) {
            throw new KDBizException(ResManager.loadKDString("章节不存在或已删除。", "DisclosureChapterHelper_0", "epm-far-business"));
        }
        return chapter;
    }

    /** Opens the chapter form to add a chapter to the template (callback "fidm_chapter"). */
    public static void openAdd(IFormView view, AbstractFormPlugin plugin, Long dmModelId, Long templateId, int wordType) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(ENTITY);
        param.setStatus(OperationStatus.ADDNEW);
        // The form receives the model, the template and the word type as custom parameters.
        param.setCustomParam("modelId", dmModelId);
        param.setCustomParam("templateId", templateId);
        param.setCustomParam("wordType", wordType);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is ENTITY, while openEdit uses "fidm_chapter_edit"; the plugin's close
        // callback tells an add from an edit by this key.
        param.setCloseCallBack(new CloseCallBack(plugin, ENTITY));
        view.showForm(param);
    }

    /** Opens the chapter form on the chapter (callback "fidm_chapter_edit"). */
    public static void openEdit(IFormView view, AbstractFormPlugin plugin, Long chapterId) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(ENTITY);
        param.setPkId(chapterId);
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(plugin, "fidm_chapter_edit"));
        view.showForm(param);
    }

    public static boolean commit(IFormView view, Long templateId, Long chapterId) {
        // Returns false with the tip when the chapter is already committed, and true after saving.
        return setCommitStatus(view, chapterId, ChapterCommitStatusEnum.COMMIT,
                ResManager.loadKDString("章节已提交。", "DisclosureChapterHelper_1", "epm-far-business"),
                ResManager.loadKDString("提交成功。", "DisclosureChapterHelper_2", "epm-far-business"));
    }

    public static boolean sendback(IFormView view, Long templateId, Long chapterId) {
        return setCommitStatus(view, chapterId, ChapterCommitStatusEnum.UNCOMMIT,
                ResManager.loadKDString("章节未提交，不能回退。", "DisclosureChapterHelper_3", "epm-far-business"),
                ResManager.loadKDString("回退成功。", "DisclosureChapterHelper_4", "epm-far-business"));
    }

    public static void enable(IFormView view, Long templateId, Long chapterId) {
        setEnable(view, chapterId, "1", ResManager.loadKDString("启用成功。", "DisclosureChapterHelper_5", "epm-far-business"));
    }

    public static void disable(IFormView view, Long templateId, Long chapterId) {
        setEnable(view, chapterId, "0", ResManager.loadKDString("禁用成功。", "DisclosureChapterHelper_6", "epm-far-business"));
    }

    /** Deletes a template chapter; false when it does not exist. */
    public static boolean delete(IFormView view, AbstractFormPlugin plugin, Long dmModelId, Long chapterId) {
        // A null id or a chapter that does not exist returns false before any delete is issued.
        if (chapterId == null || !QueryServiceHelper.exists(ENTITY, chapterId)) {
            return false;
        }
        // True only if at least one row was deleted.
        return DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", chapterId)}) > 0;
    }

    /** Gives the chapters (by id) their new sequences. */
    public static void updateSequence(Map<String, Integer> sequenceData) {
        for (Map.Entry<String, Integer> entry : sequenceData.entrySet()) {
            // Keys are chapter ids as text. A key that is not a number throws
            // NumberFormatException and a missing chapter throws the business error; chapters
            // saved earlier in the loop stay updated.
            DynamicObject chapter = getChapter(Long.valueOf(entry.getKey()));
            chapter.set("sequence", entry.getValue());
            SaveServiceHelper.update(chapter);
        }
    }

    private static boolean setCommitStatus(IFormView view, Long chapterId, ChapterCommitStatusEnum status, String sameMsg, String successMsg) {
        // Loaded with required set to false, so a missing chapter becomes a tip rather than an
        // exception.
        DynamicObject chapter = getChapter(chapterId, false);
        if (chapter == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择章节。", "DisclosureChapterHelper_7", "epm-far-business"));
            return false;
        }
        String current = chapter.getString("commitstatus");
        // An empty commit state counts as uncommitted. Sending back a chapter that was never
        // committed therefore shows the same tip as sending back twice, and committing it goes
        // ahead.
        if (status.getType().equals(current == null || current.isEmpty() ? ChapterCommitStatusEnum.UNCOMMIT.getType() : current)) {
            view.showTipNotification(sameMsg);
            return false;
        }
        chapter.set("commitstatus", status.getType());
        SaveServiceHelper.update(chapter);
        view.showSuccessNotification(successMsg);
        return true;
    }

    private static void setEnable(IFormView view, Long chapterId, String enable, String successMsg) {
        DynamicObject chapter = getChapter(chapterId, false);
        if (chapter == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择章节。", "DisclosureChapterHelper_7", "epm-far-business"));
            return;
        }
        // Enabled is stored as the text "1" or "0". Unlike the commit state, setting the same
        // value again is not refused and still shows success.
        chapter.set("enable", enable);
        SaveServiceHelper.update(chapter);
        view.showSuccessNotification(successMsg);
    }
}
