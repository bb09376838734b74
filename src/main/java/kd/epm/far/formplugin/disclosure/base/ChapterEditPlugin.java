/*
 * Form plug-in for a chapter record that reacts to three events in order. On create in add mode,
 * it fills in the model, template, word type and next sequence from the designer's custom
 * parameters. Before a Save, it cancels the operation when the number or name is missing or the
 * number is taken. After a successful save, it returns the new primary key to the calling form and
 * closes. The report value 0 set on create is the same value the duplicate check filters on, so
 * chapters of one template are compared with each other.
 */
package kd.epm.far.formplugin.disclosure.base;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 章节（fidm_chapter）新增和编辑：新增时从设计器带入体系（modelId）、模板（templateId）和编辑方式（wordType），
 * 排在模板已有章节之后；保存时校验编码、名称必填且在同一模板（报告）内唯一，保存后把章节id返回给设计器。
 */
public class ChapterEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only in ADDNEW status; when editing, the loaded record keeps its own model,
        // template and sequence.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            Long templateId = LongUtil.toLong(this.getFormCustomParam("templateId"));
            this.getModel().setValue("model", LongUtil.toLong(this.getFormCustomParam("modelId")));
            this.getModel().setValue("template", templateId);
            // Set straight on the data entity to 0, the value that both the sequence query and the
            // duplicate check filter on for template chapters.
            this.getModel().getDataEntity().set("report", 0L);
            this.getModel().setValue("savewordtype", String.valueOf((Object) this.getFormCustomParam("wordType")));
            // 排在模板已有章节之后
            DynamicObjectCollection chapters = QueryServiceHelper.query(DisclosureChapterHelper.ENTITY, "sequence", new QFilter[]{
                    new QFilter("template", "=", templateId), new QFilter("report", "=", 0L)}, "sequence desc", 1);
            // The query sorts by sequence descending and keeps one row, so it yields the highest
            // sequence: if the template's chapters end at 4 the new one gets 5, and the first
            // chapter of a template gets 1.
            this.getModel().setValue("sequence", chapters.isEmpty() ? 1 : chapters.get(0).getInt("sequence") + 1);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation other than Save passes through untouched.
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        String number = (String) this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");
        // The name is trimmed before the emptiness test, so a name of only spaces is refused; the
        // number is tested as typed.
        if (StringUtils.isEmpty(number) || name == null || StringUtils.isEmpty(name.toString().trim())) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "ChapterEditPlugin_0", "epm-far-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Looks for another chapter with the trimmed number under the same template and report;
        // excluding the record's own id lets an edited chapter keep its number.
        if (QueryServiceHelper.exists(DisclosureChapterHelper.ENTITY, new QFilter[]{new QFilter("number", "=", number.trim()),
                new QFilter("template", "=", LongUtil.toLong(this.getModel().getValue("template"))),
                new QFilter("report", "=", LongUtil.toLong(this.getModel().getValue("report"))),
                new QFilter("id", "!=", this.getModel().getValue("id"))})) {
            this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "ChapterEditPlugin_1", "epm-far-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only a Save whose validation succeeded returns a result, so a cancelled or failed save
        // leaves the form open.
        if (e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            // The first successful primary key is the saved chapter, since this form saves one
            // record at a time.
            this.returnDataToParent(String.valueOf(e.getOperationResult().getSuccessPkIds().get(0)));
            this.getView().close();
        }
    }
}
