/*
 * Runs the business-model analysis template list with its catalog tree, but routes toolbar and
 * button clicks through the parent page. Each click is sent as a message with opKey itemClick or
 * click and the key as "sign". On a successful reply, its opCode and sign choose the local action
 * in customItemClick or customClick. Selecting a model, and reading the model id, both ensure a
 * related fidm_model record exists. The remaining overrides fix the form ids, catalog type and
 * root catalog this list uses.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignListPlugin;

public class BizModelAnalysisListPlugin extends AnalysisDesignListPlugin implements FarInetPluginProviderService<Map<String, String>, Map<String, String>>, BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Records the parent page id in the page pool against this list's form id as soon as new
        // data is created.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        BizModelAnalysisHelpers.getPageIdAndCached(this.getPageCache(), "emr_modelanalysis_list", parentPageId);
    }

    @Override
    public Long getDMModelId() {
        Object id = this.getDiscModelId();

        Long modelId = LongUtil.toLong(id);
        // Creates the related model record if it is missing, on every read, before the id is
        // returned.
        BizModelAnalysisHelpers.createRelatedModel(modelId);

        return LongUtil.toLong(id);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the model selector field is adjusted; F7 events from other fields, or when no model
        // sign is set, return without changes.
        if (!((BasedataEdit) evt.getSource()).getKey().equals(this.getModelSign()) || StringUtils.isEmpty(this.getModelSign())) {
            return;
        }
        // The list parameter is customized only when the model control is present on this form.
        if (this.getControl(this.getModelSign()) != null) {
            ModelListHelper.handleModelShowParam((ListShowParameter) evt.getFormShowParameter(), ModelListHelper.createModelF7Ctx(this.getView()));
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // When the model field changes to a non-null value, the related record is created before
        // the parent receives the new id as a string. super runs in every case, after this
        // handling.
        if (Objects.equals(this.getModelSign(), key)) {

            DynamicObject modelDy = (DynamicObject) this.getModel().getValue(key);
            if (modelDy != null) {
                Long modelId=modelDy.getLong("id");
                BizModelAnalysisHelpers.createRelatedModel(modelId);
                this.sendToParent("modelChange",String.valueOf(modelId));
            }

        }
        super.propertyChanged(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Each listed key is forwarded unchanged as the sign of an itemClick message. The action
        // itself runs only when the parent's reply routes it back to customItemClick.
        switch (key) {
            case "bar_add":
                sendToParent("itemClick","bar_add");
                break;
            case "bar_delete":
                sendToParent("itemClick","bar_delete");
                break;
            case "bar_baseinfo":
                sendToParent("itemClick","bar_baseinfo");
                break;
            case "bar_copy":
                sendToParent("itemClick","bar_copy");
                break;
            case "bar_enable":
                sendToParent("itemClick","bar_enable");
                break;
            case "bar_disable":
                sendToParent("itemClick","bar_disable");
                break;
            case "bar_preview":
                sendToParent("itemClick","bar_preview");
                break;
            case "bar_refresh":
                sendToParent("itemClick","bar_refresh");
                break;
            case "subject_analysis":
                sendToParent("itemClick","subject_analysis");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Stops silently if validator fails, and with a tip if no tree node is focused, so nothing
        // reaches the parent without a focused catalog node.
        if (!validator()) {
            return;
        }
        String nodeId = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(nodeId)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选中模板分类树节点后再操作。",
                                    "AbstractTemplateTreePlugin_11", "epm-far-formplugin", new Object[0]));
            return;
        }
        // Lowercases with a fixed English locale so matching does not depend on the server's
        // default locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_addnew":
                sendToParent("click","btn_addnew");
                break;
            case "btn_delete":
                sendToParent("click","btn_delete");
                break;
            case "btn_modify":
                sendToParent("click","btn_modify");
                break;
            case "btn_up":
                sendToParent("click","btn_up");
                break;
            case "btn_down":
                sendToParent("click","btn_down");
                break;
            default:
                break;
        }
    }

    /**
     * Receives the sign from the parent's reply rather than from the click event. Refresh reloads
     * the tree, then the permission cache, then the bill list.
     */
    public void customItemClick(String key) {
        switch (key) {
            case "bar_add":
                addTemplate();
                break;
            case "bar_delete":
                deleteTemplate();
                break;
            case "bar_baseinfo":
                modifyBaseInfo();
                break;
            case "bar_copy":
                copyTempalte();
                break;
            case "bar_enable":
                setStatus(true);
                break;
            case "bar_disable":
                setDisable();
                break;
            case "bar_preview":
                preview();
                break;
            case "bar_refresh":
                refrushTree();
                refreshPermCache();
                refrushBillList();
                break;
            case "subject_analysis":
                publishThemeAnalysis();
                break;
            default:
                break;
        }
    }

    /**
     * Add and modify share newTemplateCatalog and differ only in the first flag; up and down share
     * one handler that receives the key.
     */
    public void customClick(String key) {
        switch (key) {
            case "btn_addnew":
                newTemplateCatalog(true, true);
                break;
            case "btn_delete":
                deleteTemplateCatelog();
                break;
            case "btn_modify":
                newTemplateCatalog(false, true);
                break;
            case "btn_up":
            case "btn_down":
                downAndUpMember(key);
                break;
            default:
                break;
        }
    }

    @Override
    protected String getRootName() {
        // The root node's name is the name of catalog type "4".
        return DiscTemplateCatalogTypeEnum.getCatalogByType(
                "4").getName();
    }

    @Override
    protected String getDesignFormId() {
        return "far_analysisdesign_emr";
    }

    @Override
    protected String getTemplateFormId() {
        return "fidm_template_emr";
    }

    @Override
    protected String getBaseInfoFormId() {
        return "far_analysis_baseinfo_emr";
    }

    @Override
    protected String getType() {
        return DiscTemplateCatalogTypeEnum.FAR_EMR_CATALOG.getType();
    }

    @Override
    protected QFilter getCatalogtypeQFilter() {
         return new QFilter("catalogtype", "=", DiscTemplateCatalogTypeEnum.FAR_EMR_CATALOG.getType());
    }

    @Override
    protected DiscTemplateCatalogTypeEnum getRootCatalogEnum() {
        return DiscTemplateCatalogTypeEnum.FAR_EMR_CATALOG;
    }

	/**
	 * Re-caches the parent page id on every send, then messages emr_modelanalysis_list. An
	 * unsuccessful reply does nothing, and an unknown opCode or sign falls through to the default
	 * branches.
	 */
	private void sendToParent(String opKey, String sign) {
		String parentPageId = this.getView().getFormShowParameter().getParentPageId();
		BizModelAnalysisHelpers.getPageIdAndCached(this.getPageCache(), "emr_modelanalysis_list", parentPageId);
	
		Map<String, String> param = Maps.newHashMapWithExpectedSize(1);
		param.put("sign", sign);
		EpbsOperationResult<Map<String, String>> epbsOperationResult = sendMessage("emr_modelanalysis_list", new EpbsContext(opKey, param));
		boolean success = epbsOperationResult.isSuccess();
		if (success) {
			String opCode = epbsOperationResult.getOpCode();
			Map<String, String> returnParam = epbsOperationResult.getData();
			if ("itemClick".equals(opCode)) {
				this.customItemClick(returnParam.get("sign"));
			} else if ("click".equals(opCode)) {
				this.customClick(returnParam.get("sign"));
			}
		}
	}

}
