/*
 * The catalog form is filled on creation from its opener's custom parameters and the parent view's
 * model_type. Its sequence is computed among existing catalogs under the same model and parent.
 * The long number is set just before a Save runs, and after a successful Save the new id goes back
 * to the opener and the form closes.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.EventObject;

import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractCategoryPlugin;

/**
 * 透视方案分类（far_pivotcatalog）新增和编辑：新增时从透视页面带入体系、上级、体系类型和顺序号，
 * 保存时生成长编码，保存后把分类id返回给透视页面。
 */
public class PivotCatalogEditPlugin extends AbstractCategoryPlugin {

    private static final String ENTITY = "far_pivotcatalog";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long parentId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("parent"));
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("parent", parentId);
        // Read from the parent view, so this form must be opened from a view whose model has a
        // model_type field.
        this.getModel().setValue("model_type", this.getView().getParentView().getModel().getValue("model_type"));
        // The inherited nextSequence takes the entity, model and parent, so ordering is numbered
        // within one parent of one model.
        this.getModel().setValue("sequence", nextSequence(ENTITY, modelId, parentId));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs before the operation, so the saved record carries the long number built by
        // setLongNumber.
        if (args.getSource() instanceof Save) {
            setLongNumber();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            // Only the first saved primary key is returned, matching the single catalog saved by
            // this form.
            this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
            this.getView().close();
        }
    }
}
