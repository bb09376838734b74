/*
 * The model id comes from the "dmmodel" custom parameter and is reused by every step: the
 * permclass F7 filter, new-data defaults, the duplicate check and saving the permission class. On
 * edit, number and parent are locked. On add, the parent is taken from "parentid" and the sequence
 * follows its siblings. Save is checked for a duplicate number only when the "operate" parameter
 * is "add". The long number is built just before saving. After a successful save, the permission
 * class is stored, the ids are returned and the form closes.
 */
package kd.epm.far.formplugin.common.dataset;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.operate.Save;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractCategoryPlugin;

/**
 * 数据集分类（far_datasetcategory）新增和编辑：新增时从列表带入上级、体系和顺序号，保存时校验编码在体系内唯一、
 * 生成长编码，保存后记录权限分类并把分类id返回给数据集列表。
 */
public class DatasetCategoryEditPlugin extends AbstractCategoryPlugin {

    private static final String ENTITY = "far_datasetcategory";

    private static final String DMMODEL = "dmmodel";

    private Long getDmModelId() {
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam(DMMODEL));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getDmModelId(), "fidmmodel",
                this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Loaded categories can't change number or parent, the two inputs of setLongNumber.
        this.getView().setEnable(false, "number", "parent");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> listParam = this.getView().getFormShowParameter().getCustomParams();
        // Defaults are filled only for ADDNEW forms that carry custom parameters.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && listParam != null) {
            Long parentId = LongUtil.toLong(listParam.get("parentid"));
            this.getModel().setValue("parent", parentId);
            this.getModel().setValue("model", this.getDmModelId());
            this.getView().setEnable(Boolean.FALSE, "parent");
            // The sequence is computed for the same model and parent that were just set.
            this.getModel().setValue("sequence", nextSequence(ENTITY, this.getDmModelId(), parentId));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save goes through the duplicate check and the long-number step.
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        String number = (String) this.getModel().getValue("number");
        // The duplicate check runs only when the operate parameter is "add", and it checks numbers
        // within the current model only.
        if ("add".equals(this.getView().getFormShowParameter().getCustomParam("operate"))
                && QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("number", "=", number).and("model", "=", this.getDmModelId())})) {
            this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "MyAnalysisListPlugin_18", "epm-far-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The long number is set last, so it reflects the final number and parent.
        setLongNumber();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Nothing happens after a failed save; the form stays open.
        if (e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            // Only the first saved id is used, since this form saves one category.
            PermClassEntityHelper.saveDiscPermClass(this.getModel(), ENTITY, LongUtil.toLong(ids.get(0)), this.getDmModelId(),
                    this.getView().getFormShowParameter().getStatus(), "fidmmodel", this.getView().getFormShowParameter().getAppId());
            // The whole list of saved ids goes to the parent view.
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }
}
