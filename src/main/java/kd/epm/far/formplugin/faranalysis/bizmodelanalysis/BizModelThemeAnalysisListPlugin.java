/*
 * Shows a card-view list of theme analyses for the current model, and sends most actions through
 * the parent page before running them. On new data it writes the model id into the model field,
 * caches it as dmmodelid and refreshes the list. Picking another model records the related model
 * and tells the parent with modelChange. Toolbar items and hyperlink clicks first check that a
 * model id exists, then pass their key to the form emr_themeanalysis_list. Only a successful reply
 * with opCode itemClick or click runs a local action, chosen by the returned sign in
 * customItemClick or customClick.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.faranalysis.themeanalysis.ThemeAnalysisListPlugin;

/**
 * 业务模型的主题取数列表
 */
public class BizModelThemeAnalysisListPlugin extends ThemeAnalysisListPlugin implements FarInetPluginProviderService<Map<String, String>, Map<String, String>> {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // getDMModelId also records the related model, so opening the page registers it here.
        Long modelId = this.getDMModelId();

        // A null or zero id means no model is known, so the field and cache are left unset; later
        // clicks then stop at the tip notification.
        if (modelId != null && modelId != 0) {
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("dmmodelid", modelId.toString());
        }

        BillList billList = this.getControl("billlistap");
        billList.setDefaultView("cardview");
        // Registering this plugin as hyperlink listener is what routes card clicks into click(),
        // which forwards them to the parent.
        billList.addHyperClickListener(this);
        this.refreshBill();
    }

    @Override
    public Long getDMModelId() {
        Object id = this.getDiscModelId();
        // Every call, including the one made on each toolbar or hyperlink click, runs
        // createRelatedModel for the id before returning it.
        Long modelId = LongUtil.toLong(id);
        //记录与当前模型关联的业务模型
        BizModelAnalysisHelpers.createRelatedModel(modelId);
        return LongUtil.toLong(id);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the model field gets the model F7 list parameters built from the current view, and
        // only when the model sign is set and its control exists; other F7 fields keep their
        // default lookup.
        if (((BasedataEdit) evt.getSource()).getKey().equals(this.getModelSign()) && StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
            ModelListHelper.handleModelShowParam((ListShowParameter) evt.getFormShowParameter(), ModelListHelper.createModelF7Ctx(this.getView()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (Objects.equals(this.getModelSign(), key)) {
            // The model field holds a base-data object; a cleared field gives null, so nothing is
            // recorded or sent.
            DynamicObject modelDy = (DynamicObject) this.getModel().getValue(key);
            if (modelDy != null) {
                Long modelId = modelDy.getLong("id");
                //记录与所选模型关联的业务模型
                BizModelAnalysisHelpers.createRelatedModel(modelId);
                //通知父页面模型已切换
                this.sendToParent("modelChange", String.valueOf(modelId));
            }
        }
        // The parent's handling runs for every property, after the model-specific steps above.
        super.propertyChanged(e);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        Long modelId = getDMModelId();
        if (modelId == null || modelId.equals(0L)) {
            // Every toolbar action needs a model; without one the user sees a tip and nothing is
            // sent to the parent.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin"));
            return;
        }

        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
            case "btn_delete":
            case "btn_refresh":
            case "btn_copy":
            case "btn_edit_item":
                // These keys are not run here; the parent answers, and sendToParent passes the
                // returned sign to customItemClick. Other keys are ignored.
                this.sendToParent("itemClick", key);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Long modelId = getDMModelId();
        if (modelId == null || modelId.equals(0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin"));
            return;
        }

        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case "btn_copy":
            case "btn_preview":
            case "btn_edit":
                // Hyperlink keys are forwarded the same way and come back through customClick;
                // unknown keys do nothing.
                this.sendToParent("click", key);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the list action for a sign that the parent returned under opCode itemClick; it is
     * called only from sendToParent.
     */
    private void customItemClick(String key) {

        switch (key) {
            case "btn_addnew":
                //新增
                openThemeAnalysis(null);
                break;
            case "btn_delete":
                this.actionDelete();
                break;
            case "btn_refresh":
                this.refreshBill();
                break;
            case "btn_copy":
                this.copyNewThemeAnalysis();
                break;
            case "btn_edit_item":
                //编辑
                this.actionLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the card action for a sign returned under opCode click; each branch stops early when
     * checkExistThemeData returns true.
     */
    private void customClick(String key) {
        switch (key) {
            case "btn_copy":
                if (this.checkExistThemeData()) {
                    return;
                }
                this.copyNewThemeAnalysis();
                break;
            case "btn_preview":
                if (this.checkExistThemeData()) {
                    return;
                }
                BillList billListAp = this.getControl("billlistap");
                Object pkId = billListAp.getFocusRowPkId();
                // With no focused row the view is opened with id 0, passed as the string "0".
                if (pkId == null) {
                    pkId = 0L;
                }
                this.openThemeAnalysisView(pkId.toString());
                break;
            case "btn_edit":
                if (this.checkExistThemeData()) {
                    return;
                }
                this.actionLayout();
                break;
            default:
                break;
        }
    }

    /**
     * 发送消息给父页面，并按返回结果执行对应操作
     */
    private void sendToParent(String opKey, String sign) {

        // The parent page id and the page cache go to getPageIdAndCached before the message is
        // sent to the emr_themeanalysis_list form.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        BizModelAnalysisHelpers.getPageIdAndCached(this.getPageCache(), "emr_themeanalysis_list", parentPageId);

        Map<String, String> param = Maps.newHashMapWithExpectedSize(1);
        param.put("sign", sign);
        // The context carries opKey as its operation and the sign map as its data; sendMessage
        // returns a failed result when no EpbsOperationResult comes back.
        EpbsOperationResult<Map<String, String>> epbsOperationResult = this.sendMessage("emr_themeanalysis_list", new EpbsContext<>(opKey, param));

        boolean success = epbsOperationResult.isSuccess();
        // A failed reply ends here with no message. On success the reply's opCode chooses the
        // handler, not the opKey that was sent, so the parent can redirect a request by answering
        // with another sign or opCode.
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
    @Override
    public String getThemeViewFormId() {
        // These two overrides fix the forms used to open the view and layout pages for
        // business-model theme analyses.
        return "far_modeltheanalysisview";
    }

    @Override
    public String getThemeLayoutFormId() {
        return "far_modeltheanalylayout";
    }

}
