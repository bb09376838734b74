/*
 * Form plug-in that copies an existing chapter into the model's chapter library. On create, it
 * pre-fills number and name from the source chapter given by the oldChapterId custom parameter. On
 * the btnok click, it checks the entries, clones the source chapter, rewrites the clone's number,
 * name, model, template and report, saves it, and returns the new id to the caller. Template and
 * report 0 are what mark a library chapter, both in the duplicate query and on the saved copy.
 */
package kd.epm.far.formplugin.disclosure.base;

import java.util.EventObject;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 另存为章节库（fidm_chaptersave）：把设计器的章节（oldChapterId）连同内容和组件复制为体系（dmmodelid）章节库的章节
 * （不属于模板和报告），编码在章节库内唯一；确定时把新章节id返回给设计器。
 */
public class ChapterSaveToLibraryPlugin extends AbstractBaseDMFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never be called for the confirm button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Number and name start out as the source chapter's, so the user only has to change what
        // must differ.
        DynamicObject chapter = DisclosureChapterHelper.getChapter(this.getOldChapterId());
        this.getModel().setValue("number", chapter.getString("number"));
        this.getModel().setValue("name", chapter.getString("name"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Other controls of the form are ignored here.
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String number = (String) this.getModel().getValue("number");
        String name = (String) this.getModel().getValue("name");
        // Both fields are tested as typed, without trimming, so a blank made of spaces passes this
        // check.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "ChapterSaveToLibraryPlugin_0", "epm-far-formplugin", new Object[0]));
            return;
        }
        // Uniqueness covers only library chapters of the current model, meaning rows with template
        // 0 and report 0; the same number may still exist inside a template.
        if (QueryServiceHelper.exists(DisclosureChapterHelper.ENTITY, new QFilter[]{new QFilter("model", "=", this.getDMModelId()),
                new QFilter("template", "=", 0L), new QFilter("report", "=", 0L), new QFilter("number", "=", number)})) {
            this.getView().showTipNotification(ResManager.loadKDString("章节库已存在相同编码的章节。", "ChapterSaveToLibraryPlugin_1", "epm-far-formplugin", new Object[0]));
            return;
        }
        // The source chapter is loaded again rather than reused from creation time, so the copy
        // reflects its state at the moment of the click.
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(DisclosureChapterHelper.getChapter(this.getOldChapterId()));
        copy.set("number", number);
        copy.set("name", name);
        copy.set("model", this.getDMModelId());
        // Zeroing template and report detaches the copy from its template and report, which places
        // it in the library the duplicate check searches.
        copy.set("template", 0L);
        copy.set("report", 0L);
        SaveServiceHelper.save(new DynamicObject[]{copy});
        // The key read after save is the copy's, not the source's, so the designer receives the
        // library chapter's id.
        this.returnDataToParent(String.valueOf(copy.getPkValue()));
        this.getView().close();
    }

    private Long getOldChapterId() {
        return LongUtil.toLong(this.getFormCustomParam("oldChapterId"));
    }
}
