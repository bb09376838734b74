/*
 * Form plugin for a model that locks the model type, number and model fields once data is bound,
 * and closes the view after a successful save in EDIT status.
 */
package kd.epm.far.formplugin.common.model;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 *
 * 披露体系插件
 */
public class DiscModelFormPlugin extends AbstractBaseDMFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final IFormView view = this.getView();
        view.setEnable(false, new String[]{"modeltype","number","model"});
    }
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        // The view closes only after a successful save in EDIT status. In other statuses the form stays open
        // after saving.
        final String operateKey = ((FormOperate)e.getSource()).getOperateKey();
        // The status comes from the show parameter, that is, from how the form was opened, not
        // from the current data.
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //编辑状态下保存后关闭页面
        if ("save".equals(operateKey) && OperationStatus.EDIT.equals(status)
                && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getView().close();
        }
    }
}
