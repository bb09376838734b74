package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 透视方案分类（far_pivotcatalog）新增和编辑：新增时从透视页面带入体系、上级、体系类型和顺序号，
 * 保存时生成长编码，保存后把分类id返回给透视页面。
 */
public class PivotCatalogEditPlugin extends AbstractBaseFormPlugin {

    private static final String ENTITY = "far_pivotcatalog";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long parentId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("parent"));
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("parent", parentId);
        this.getModel().setValue("model_type", this.getView().getParentView().getModel().getValue("model_type"));
        // 排在同一上级的已有分类之后
        DynamicObjectCollection siblings = QueryServiceHelper.query(ENTITY, "sequence", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId)}, "sequence desc");
        this.getModel().setValue("sequence", siblings.isEmpty() ? 1 : siblings.get(0).getInt("sequence") + 1);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            String number = (String) this.getModel().getValue("number");
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            this.getModel().setValue("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
            this.getView().close();
        }
    }
}
