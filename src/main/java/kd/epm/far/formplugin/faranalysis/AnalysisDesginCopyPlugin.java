/*
 * Handles the confirm button of a dialog that copies a report template under a new number and
 * name. It checks that both fields are filled and that the number has an allowed form and is not
 * already used by a `fidm_template` row in the same model. It then loads the source template and
 * hands it to one of two copy helpers. The model id, template id and caller class name come from
 * the dialog's custom parameters. On success it returns `Boolean.TRUE` to the parent view and
 * closes.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.EventObject;
import java.util.Map;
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
import kd.epm.far.business.fidm.template.DisclosureTemplateCopyHelper;
import kd.epm.far.common.common.util.AppUtils;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

/**
 * @description 复制报表表样插件
 */
public class AnalysisDesginCopyPlugin extends AbstractFormPlugin {
	private static final String CLASSNAME_ANALYSISDESIGN = "kd.epm.far.formplugin.faranalysis.AnalysisDesignListPlugin";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("btnok".equals(key)) {
			String newNumber = this.getModel().getValue("number").toString();
			String newName = this.getModel().getValue("name").toString();
			if (!(StringUtils.isNotEmpty(newNumber) && StringUtils.isNotEmpty(newName))) {
				getView().showTipNotification(
						ResManager.loadKDString("请输入编码和名称。", "DiscTemplateEdit4Copy_2", "epm-far-formplugin"));
				return;
			}
			// The character class allows a leading dot or dash and repeated dots, so the checks
			// below reject those cases, e.g. "1..2" matches the pattern but fails on the "..".
			String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
			Matcher matcher = Pattern.compile(regEx).matcher(newNumber);
			if (!(matcher.matches() && !newNumber.contains("..") && !newNumber.startsWith(".") && !newNumber.startsWith("-"))) {
				getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
						"DiscTemplateEdit4Copy_0", "epm-far-formplugin"), 5000);
				return;
			}
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			// The caller must put a `Long` under "modelId`, or this cast fails.
			Long modelId = (Long) customParams.get("modelId");
			Object templateId = customParams.get("templateId");
			Object sourceClassName = customParams.get("classname");
			// Uniqueness is checked only inside the same model, so the same number may exist in
			// another model.
			QFilter qf = new QFilter("model", "=", modelId);
			qf.and("number", "=", newNumber);
			boolean exists = QueryServiceHelper.exists("fidm_template", qf.toArray());
			if (exists) {
				getView().showTipNotification(
						ResManager.loadKDString("已存在相同编码的数据，请修改。", "DiscTemplateEdit4Copy_1", "epm-far-formplugin"));
				return;
			}

			// The dialog uses the parent view's app id and falls back to "far" when it has no
			// parent; that app id picks both the source entity and the copy path.
			String appId = getView().getParentView() != null ? getView().getParentView().getFormShowParameter().getAppId() : "far";

			DynamicObject templateDy;
			if (AppUtils.isEmrFrom(appId)) {
				templateDy = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template_emr");
			} else {
				templateDy = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
			}

			// Only callers that pass the analysis design list class name take the analysis copy
			// path and get a success tip here. Any other caller gets the disclosure template copy,
			// with no notification from this dialog.
			if (CLASSNAME_ANALYSISDESIGN.equals(sourceClassName)) {
				AnalysisCommonOperateHelper.copyTempalte(templateDy, newNumber, newName, appId);
				getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8", "epm-far-formplugin"));
			} else {
				DisclosureTemplateCopyHelper.copyTempalte(templateDy, newNumber, newName);
			}

			// Returns TRUE so the parent's close callback can tell a finished copy from a dialog
			// closed without copying.
			getView().returnDataToParent(Boolean.TRUE);
			getView().close();
		}
	}
}
