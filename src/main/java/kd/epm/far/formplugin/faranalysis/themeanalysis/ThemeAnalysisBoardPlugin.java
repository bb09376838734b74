/*
 * Backs a modal form that publishes an analysis board under a chosen theme analysis. When new data
 * is created, it fills the model id, the serialized view data and a default number and name from
 * the custom parameters set by the opener. For non-EMR apps it also builds dynamic dimension
 * controls from the view data's dimList. Lookups are filtered: the theme analysis picker by model
 * and permission, and dimension pickers through AnalysisCommonOperateHelper. Clicking save
 * validates the number, then in one transaction creates the board record at the next sequence plus
 * a publish log, writes an operation log, and on success returns the new id to the parent and
 * closes.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.far.model.ParamData;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;

public class ThemeAnalysisBoardPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    private static final String MODEL = "model";
    private static final String BIZMODEL = "bizmodel";
    private static final String THEMEANALYSIS = "themeanalysis";
    private static final String VIEWDATA = "viewdata";
    private static final String BTN_SAVE = "btn_save";

    /**
     * Collects the ids found under key "1" of the permission map for far_themeanalysis in this
     * model and user, and returns an id-not-in filter over them, so the picker leaves those
     * records out.
     */
    private static QFilter addNoPermAnalysisPackage(Long modelId, Long userId) {
        Set<Long> noPermsDataSet = new HashSet<>(16);
        noPermsDataSet.addAll(PermClassEntityHelper.getDiscPermissionMap("far_themeanalysis", modelId, userId, ApplicationTypeEnum.FAR.getAppnum()).get("1"));
        QFilter qFilter = new QFilter("id", "not in", noPermsDataSet);
        return qFilter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The theme analysis field gets this plugin as its lookup listener so that beforeF7Select
        // can attach the model and permission filter before the list opens.
        BasedataEdit datasetBasedata = (BasedataEdit) getControl(THEMEANALYSIS);
        datasetBasedata.addBeforeF7SelectListener(this);
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmModelId = getDmModelId();

        getModel().setValue(MODEL, dmModelId);
        // The same view data string is stored on the model and parsed below; save later reads it
        // again from the custom parameter rather than from the model.
        String eventArgs = (String) getView().getFormShowParameter().getCustomParam(VIEWDATA);
        getModel().setValue(VIEWDATA, eventArgs);
        initNumberAndName();
        // The view data must be JSON holding a queryConfig object, or this line fails; dimList
        // itself may be missing or empty.
        JSONArray transferDimList = JSON.parseObject(eventArgs).getJSONObject("queryConfig").getJSONArray("dimList");

        // The business model id is only kept for EMR, and click copies it onto the saved record
        // under the same condition.
        if (isEMR()) {
            Long bizModelId = getBizModelId();
            getModel().setValue(BIZMODEL, bizModelId);
        }
        // EMR boards, and boards whose dimList is missing or empty, get no dynamic dimension
        // controls and the default parameter panel is hidden.
        if (!isEMR() && Objects.nonNull(transferDimList) && transferDimList.size() > 0) {
            List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(eventArgs);
            AnalysisCommonOperateHelper.createDynamicControl(dimList, getView(), this, getPageCache());
            AnalysisCommonOperateHelper.setDefaultValue(dimList, getView(), getModel(), "");
        } else {
            getView().setVisible(false, "defaultparamflex");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Dynamic dimension controls are not in the static form layout, so when the framework asks
        // for a control key, the key is looked up among the dynamic page's elements and built by
        // the helper; keys that are not found get the default handling.
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (Objects.nonNull(c)) {
                Long dmModelId = getDmModelId();
                AnalysisCommonOperateHelper.getControl(e, c, dmModelId, getView(), getModel(), getPageCache(), this, this, null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the theme analysis field is handled here; any other lookup is treated as a dynamic
        // dimension field and filtered by the helper.
        if (key.equals(THEMEANALYSIS)) {
            setCatalogQfilter(evt);
        } else {
            Control scenarioControl = getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
            String dimKey = ((BasedataEdit) evt.getSource()).getKey();
            // When the form has a scenario control, period cannot be picked until a scenario is
            // chosen; throwing stops the lookup and shows the message.
            if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl) && getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "epm-far-formplugin"));
            }
            Long dmModelId = getDmModelId();
            AnalysisCommonOperateHelper.addF7Filter(evt, getModel(), getPageCache(), getView(), dimKey, dmModelId);
        }
    }

    /**
     * The combined model and permission filter is placed on both the list and its tree panel, so
     * both show only theme analyses of the current model that the user may see.
     */
    private void setCatalogQfilter(BeforeF7SelectEvent evt) {
        ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
        fsp.setCaption(ResManager.loadKDString("主题分析列表", "ThemeAnalysisListPlugin_12", "epm-far-formplugin"));
        QFilter qFilter = new QFilter(MODEL, "=", getDmModelId());
        List<QFilter> qFilters = new ArrayList<>();
        qFilter.and(addNoPermAnalysisPackage(getDmModelId(), Long.valueOf(getUserId())));
        qFilters.add(qFilter);
        fsp.getListFilterParameter().getQFilters().add(qFilter);
        fsp.getTreeFilterParameter().setQFilters(qFilters);
    }

    /**
     * dmmodelid may arrive as an Integer or a Long, and both are turned into a Long; a missing
     * value gives null, and any other type fails the cast.
     */
    public Long getDmModelId() {
        Long modelId = null;
        Object temp = getFormCustomParam("dmmodelid");
        if (temp instanceof Integer) {
            modelId = ((Integer) temp).longValue();
        } else {
            modelId = (Long) temp;
        }
        return modelId;
    }

    /**
     * The form id also names the entity used for the duplicate check, the max-sequence query and
     * the save, and it matches the id chosen by ThemeAnalysisHelper.openAdd.
     */
    protected String getThemeBoardFormId() {
        if (isEMR()) {
            return "far_themeanalysiboard_emr";
        }
        return "far_themeanalysisboard";
    }

    /**
     * Shows a tip and returns false at the first failed rule: empty number, bad characters, bad
     * dots or dashes, or a duplicate within the same model and theme analysis.
     */
    private boolean validateNumber() {
        String number = (String) getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            String showMsg = ResManager.loadKDString("“编码” 不能为空。", "ThemeAnalysisBoardPlugin_2", "epm-far-formplugin");
            getView().showTipNotification(showMsg);
            return false;
        }
        // Allows letters, digits, '-', '_' and '.', and forbids a leading underscore; for example
        // "A.1" passes and "_a" fails.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        String showMsg = String.format(ResManager.loadKDString("%s：“编码”不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "ThemeAnalysisBoardPlugin_0", "epm-far-formplugin"), number);
        if (!matcher.matches()) {
            getView().showTipNotification(showMsg);
            return false;
        }
        // Catches cases the pattern lets through: "a..b", ".a" and "-a" all match the regex but
        // are rejected here with the same message.
        if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            getView().showTipNotification(showMsg);
            return false;
        }
        Long pkId = null;
        // When opened as a bill with a primary key, that record is left out of the count below, so
        // it is not reported as a duplicate of itself.
        if (getView().getFormShowParameter() instanceof BillShowParameter) {
            pkId = (Long) ((BillShowParameter) getView().getFormShowParameter()).getPkId();
        }
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        Long themeanalysisId = DisclosureFormHelper.getFormControlValueLong(getModel().getValue(THEMEANALYSIS), "id");
        // Numbers are unique per model and theme analysis, so the same number may be reused under
        // a different theme analysis; a null model id is queried as 0.
        QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and("number", "=", number);
        filter.and(THEMEANALYSIS, "=", themeanalysisId);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }

        int count = QueryServiceHelper.queryOne(getThemeBoardFormId(), "count(id) num", new QFilter[]{filter}).getInt("num");
        if (count > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s：“编码”已存在。", "ThemeAnalysisBoardPlugin_1", "epm-far-formplugin"), number));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)) {
            // Nothing is written unless the number passes every rule.
            if (!this.validateNumber()) {
                return;
            }
            Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
            QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
            // A theme analysis must already be selected, since its value is read directly here.
            filter.and(THEMEANALYSIS, "=", ((DynamicObject) getModel().getValue(THEMEANALYSIS)).getLong("id"));
            // The new board goes after the current highest sequence in this model and theme
            // analysis; for example, a max of 4 gives the new record sequence 5.
            int sequence = QueryServiceHelper.queryOne(getThemeBoardFormId(), "max(sequence) num", new QFilter[]{filter}).getInt("num");
            boolean isSuccess = false;
            long id = 0L;
            // The board save and the publish log insert share one transaction. On any exception,
            // the failure is logged, the message is shown and the transaction is marked for
            // rollback, so isSuccess stays false and the form stays open.
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject newMyAnalysis = BusinessDataServiceHelper.newDynamicObject(getThemeBoardFormId());
                    newMyAnalysis.set("number", getModel().getValue("number"));
                    newMyAnalysis.set("name", getModel().getValue("name"));
                    newMyAnalysis.set("description", getModel().getValue("description"));
                    newMyAnalysis.set(THEMEANALYSIS, getModel().getValue(THEMEANALYSIS));
                    newMyAnalysis.set(VIEWDATA, getView().getFormShowParameter().getCustomParam(VIEWDATA));
                    newMyAnalysis.set(MODEL, getModel().getValue(MODEL));
                    newMyAnalysis.set("status", getModel().getValue("status"));
                    newMyAnalysis.set("enable", getModel().getValue("enable"));
                    // Every publish gets a fresh global id as its master id.
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                    newMyAnalysis.set("sequence", sequence + 1);

                    if (isEMR()) {
                        newMyAnalysis.set(BIZMODEL, getModel().getValue(BIZMODEL));
                    }

                    List<DynamicObject> logs = new ArrayList<>();
                    Long templateID = (Long) getView().getFormShowParameter().getCustomParam("templateID");
                    DynamicObject dy = (DynamicObject) getModel().getValue(THEMEANALYSIS);
                    // The log records the selected theme analysis name as its path, or an empty
                    // string when none is selected.
                    String path = Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue() : "";
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(templateID, getModel().getValue("name").toString(), path, "2");
                    logs.add(dylog);

                    SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                    // The id is read after the save, once the record has been persisted.
                    id = newMyAnalysis.getLong("id");
                    isSuccess = true;
                    writeOpLog(OperationResult.SUCCESS);
                } catch (Exception ex) {
                    writeOpLog(OperationResult.FAILURE);
                    getView().showTipNotification(ex.getMessage());
                    tx.markRollback();
                }
            }
            // The parent is told and the form closed only after the transaction block has ended,
            // and only when both writes succeeded.
            if (isSuccess) {
                returnDataToParent(id);
                getView().close();
            }
        }
    }

    /**
     * The operation log carries the template number and the board number as parameters, and either
     * becomes an empty string when the template row or the number is missing.
     */
    private void writeOpLog(OperationResult result) {
        Long templateID = (Long) getView().getFormShowParameter().getCustomParam("templateID");
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,number,name", new QFilter[]{new QFilter("id", "=", templateID)});
        String templateNumber = template != null ? template.getString("number") : "";
        String publishNumber = getValue("number") != null ? (String) getValue("number") : "";
        Object[] params = {templateNumber,publishNumber};
        super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, OperationName.PUBLISH_THEMEANALYSIS, result, "far_analysisdesign", params);
    }

    /**
     * Prefills name and number from the template values passed by the opener; empty values leave
     * the fields as they are.
     */
    private void initNumberAndName() {
        String name = (String) getFormCustomParam("key_temp_name");
        String number = (String) getFormCustomParam("key_temp_number");
        if (StringUtils.isNotEmpty(name)) {
            getModel().setValue("name", name);
        }
        if (StringUtils.isNotEmpty(number)) {
            getModel().setValue("number", number);
        }
    }
}
