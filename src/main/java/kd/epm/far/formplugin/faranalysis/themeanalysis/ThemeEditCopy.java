/*
 * Handles the OK button of a theme analysis copy dialog. It validates the entered number and name
 * and checks that the number is unused in the model from the custom parameters. It then copies the
 * record named by themeId, boards included. On success it returns true to the parent view and
 * closes the dialog; each failed check only shows a tip and leaves the dialog open.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.common.util.ModelUtil;

public class ThemeEditCopy extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] { "btnok"});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String newNumber = this.getModel().getValue("number").toString();
            String newName = this.getModel().getValue("name").toString();
            // Both the number and the name must be non-empty before any other check runs.
            if (!StringUtils.isNotEmpty(newNumber) || !StringUtils.isNotEmpty(newName)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "DiscTemplateEdit4Copy_2", "epm-far-formplugin" , new Object[0]));
                return;
            }
            // The pattern admits only ASCII letters, digits, dots and hyphens. The checks after it
            // reject a leading dot or hyphen and consecutive dots: A-1.2 passes while .A1, -A1 and
            // A..1 are refused.
            String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
            Matcher matcher = Pattern.compile(regEx).matcher(newNumber);
            if (!matcher.matches() || newNumber.contains("..") || newNumber.startsWith(".") || newNumber.startsWith("-")) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DiscTemplateEdit4Copy_0", "epm-far-formplugin" , new Object[0]),5000);
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long modelId = (Long)customParams.get("modelId");
            Object themeId = customParams.get("themeId");
            // The exact entered number, without any suffix, is looked up among theme analyses of
            // the same model.
            boolean exists = QueryServiceHelper.exists("far_themeanalysis", new QFilter("number", "=", newNumber ).and(new QFilter("model", "=", modelId)).toArray());
            if (exists) {
                String tips = String.format(ResManager.loadKDString("复制失败。复制后的主题分析编码与“%1$s”编码重复，请修改“%2$s”编码后再执行复制。", "ThemeAnalysisListPlugin_10", "epm-far-formplugin" , new Object[0]), newNumber, newNumber);
                this.getView().showTipNotification(tips);
                return;
            }
            // Without a themeId nothing is copied and the dialog stays open.
            if (Objects.nonNull(themeId)){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(themeId, "far_themeanalysis");
                List<DynamicObject> dyList = new ArrayList<>();
                // The loaded record is renamed in memory only. The helper clones it under a new id
                // and also receives the same number and name explicitly, so the clone gets them
                // either way.
                dynamicObject.set("number", newNumber);
                dynamicObject.set("name", newName);
                dyList.add(dynamicObject);
                ThemeAnalysisServiceHelper.copyThemeAnalysisToNew(dyList,newNumber,newName,isEMR());
                this.getView().returnDataToParent(Boolean.TRUE);
                this.getView().close();
            }
        }
    }

    private boolean isEMR(){
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        // This flag makes the helper copy boards into the EMR board entity, including its bizmodel
        // field.
        return ApplicationTypeEnum.EMR == sign ? true : false;
    }
}
