/*
 * Save validator for template records, run over each data entity being saved. For every template
 * it records at most one error, checking in turn for a missing number or name, a missing catalog,
 * and a number already used by another template of the same model. A template that fails an
 * earlier check is not queried for duplicates.
 */
package kd.epm.far.formplugin.disclosure.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks the templates about to be saved: number and name given, a catalog chosen, the number
 * not taken by another template of the model.
 */
public class DiscTemplateSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (DynamicObject template : this.getDataEntities()) {
            String number = template.getString("number");
            // Both values count as missing when null or only spaces; for example a number of "  "
            // gives the first message and skips the remaining checks.
            if (number == null || number.trim().isEmpty() || template.getString("name") == null || template.getString("name").trim().isEmpty()) {
                this.addErrorMessage(ResManager.loadKDString("请输入编码和名称。", "DiscTemplateSaveValidator_0", "epm-far-formplugin"));
            } else if (template.getLong("templatecatalog") == 0L) {
                this.addErrorMessage(ResManager.loadKDString("请选择模板目录。", "DiscTemplateSaveValidator_1", "epm-far-formplugin"));
            } else if (QueryServiceHelper.exists("fidm_template", new QFilter[]{new QFilter("model", "=", template.getLong("model")),
                    new QFilter("number", "=", number.trim()), new QFilter("id", "!=", template.getLong("id"))})) {
                // The message shows the number as entered, untrimmed.
                this.addErrorMessage(String.format(ResManager.loadKDString("编码“%s”已存在。", "DiscTemplateSaveValidator_2",
                        "epm-far-formplugin"), number));
            }
        }
    }
}
