/*
 * Prepares a pivot scheme form from its opener and the parent view's model_type. On save-as it
 * copies the stored dataparams of the source scheme. After a successful Save it returns the new id
 * and closes. The parent view must have a model with model_type, and the opener must supply
 * modelId, parentid and datasetId as custom parameters.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.EventObject;

import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 透视方案（far_pivot_scheme）新建、另存和编辑：新建时从透视页面带入体系、体系类型、分类和数据集，
 * 另存时再带入原方案的弹出式数据集取数公式，保存后把方案id返回给透视页面。
 */
public class PivotSchemeEditPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        this.getModel().setValue("model", param.getCustomParam("modelId"));
        // Read from the parent view, so the form must be opened from a view whose model has
        // model_type.
        this.getModel().setValue("model_type", this.getView().getParentView().getModel().getValue("model_type"));
        this.getModel().setValue("catalog", param.getCustomParam("parentid"));
        this.getModel().setValue("dataset", param.getCustomParam("datasetId"));
        Object schemeId = param.getCustomParam("schemeId");
        // schemeId is present only for save-as. The source scheme's dataparams JSON is copied as
        // stored, without being parsed.
        if (schemeId != null) {
            // 另存：原方案的弹出式数据集取数公式随新方案保存
            this.getModel().setValue("dataparams", QueryServiceHelper.queryOne("far_pivot_scheme", "dataparams",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(schemeId))}).get("dataparams"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed validation leaves the form open, so the user can correct it and save again.
        if (e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
            this.getView().close();
        }
    }
}
