/*
 * Form plug-in for choosing the value type of a name rule. On create, it fills the combo box with
 * either dimension value types or date formats, depending on the nametype custom parameter. On
 * btnok, it returns the chosen text to the calling form and closes, or shows a tip if nothing is
 * chosen. Each combo item uses the same string as both its caption and its value, so what is
 * returned is the display text.
 */
package kd.epm.far.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 名称规则值类型（fidm_comboitem）：按字段类型（参数 nametype）列出可选值类型，维度（dim）为编码、名称、编码+名称，
 * 日期（dat）为日期格式；确定时把所选值类型（显示文本，模板保存时转换）返回给模板。
 */
public class NameRuleValueTypePlugin extends AbstractBaseFormPlugin {

    private static final String COMBOITEM = "comboitem";

    /**
     * Keys turned into captions by DisclosureTemplateHelper.changeValuetoText before they are
     * shown.
     */
    private static final String[] DIM_TYPES = {"number", "name", "numbername"};

    /**
     * Shown and returned unchanged, since a format is its own caption.
     */
    private static final String[] DATE_FORMATS = {"yyyyMMdd", "yyyy-MM-dd", "yyyyMM"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Any nametype other than "dim", including a missing one, gets the date formats.
        boolean dim = "dim".equals(this.getFormCustomParam("nametype"));
        List<ComboItem> items = new ArrayList<>(3);
        for (String type : dim ? DIM_TYPES : DATE_FORMATS) {
            String text = dim ? DisclosureTemplateHelper.changeValuetoText(type) : type;
            // The value equals the caption, so the model later holds, for example, "yyyy-MM-dd"
            // itself or the converted text for "number".
            items.add(new ComboItem(new LocaleString(text), text));
        }
        ((ComboEdit) this.getControl(COMBOITEM)).setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            String valueType = (String) this.getModel().getValue(COMBOITEM);
            // An empty selection keeps the form open with a tip instead of returning an empty
            // value.
            if (StringUtils.isEmpty(valueType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择值类型。", "NameRuleValueTypePlugin_0", "epm-far-formplugin", new Object[0]));
                return;
            }
            this.returnDataToParent(valueType);
            this.getView().close();
        }
    }
}
