package kd.epm.far.formplugin.faranalysis.uitls;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.far.business.common.control.Element;

/**
 * 分析设计和数据集表单的动态控件：为页面上动态添加的字段提供控件。
 */
public class AnalysisCommonOperateHelper {

    /**
     * 动态字段的控件：基础资料字段的选择由 f7Listener 处理，其余控件的点击由 clickListener 处理。
     */
    public static void getControl(OnGetControlArgs e, Element element, Long dmModelId, IFormView view, IDataModel model,
                                  IPageCache pageCache, BeforeF7SelectListener f7Listener, ClickListener clickListener, Long datasetId) {
        if (element == null) {
            return;
        }
        Control control = element.getControl(view);
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).addBeforeF7SelectListener(f7Listener);
        } else {
            control.addClickListener(clickListener);
        }
        e.setControl(control);
    }
}
