/*
 * Base form plugin for viewing a disclosure report. When a new page is created it reads the model
 * id and report id from the form's custom parameters and checks report permission. If allowed, it
 * caches a JSON ReportEditFormInput in the page cache, then sets up the model field, the EB
 * dataset combo, the F7 parameter fields, the flow buttons and the base-info button, calling the
 * dataInit hook along the way. Toolbar clicks open the base-info modal, download the report, or
 * start a flow status confirmation, and the callbacks show notifications and refresh the buttons.
 * Most later steps read the cached input through getEditFormInput, so initEditFormInput must run
 * before them; when permission is denied nothing is cached and those steps skip work or fall back
 * to custom parameters.
 */
package kd.epm.far.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportFileHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportFlowStatusHelper;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormResult;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.emr.adapter.EMRReportEditorAdapterHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * 描述: 报告显示界面
 */
public class AbstractReportViewPlugin extends AbstractBaseDMFormPlugin implements UploadListener{

    /**
     * Used in this class only by the catch block in initModelControl.
     */
    protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractReportViewPlugin.class);
    private static final String CTL_MODEL= "model";
    protected static final String EBDATASET= "ebdataset";
    private static final String TOOLBARAP = "toolbarap";
    private static final String BTN_SAVE = "btn_save";
	private static final String BTN_BASEINFO = "btn_baseinfo";
	private static final String BTN_DOWNLOADWORD = "btn_downloadword";
	private static final String BTN_DOWNLOADPDF = "btn_downloadpdf";
	private static final String BTN_SUBMIT = "btn_submit";
	private static final String BTN_BACK = "btn_back";
	private static final String BTN_AUDIT = "btn_audit";
	private static final String BTN_UNAUDIT = "btn_unaudit";
	private static final String BTN_ARCHIVER = "btn_archiver";
	private static final String BTN_CANCELARCHIVER = "btn_cancelarchiver";
    private static final String PARAM_REPORT_ID = "reportId";
    private static final String REPORT_BASEINFOR_CLOSED = "report_baseinfor_closed";
    protected static final String FIDM_MSG_CLOSE = "fidm_msg_close";
    /**
     * Page cache key for the JSON form of ReportEditFormInput; written only in initEditFormInput
     * and read only in getEditFormInput.
     */
    protected static final String KEY_DESIGN_REPORT_INNPUT = "KEY_DESIGN_REPORT_INNPUT";
    
    /**
     * 获取显示类型
     */
    protected OpenWordEnum getWordView() {
        // Returns WEB unless a subclass overrides it; nothing in this class calls it.
        return OpenWordEnum.WEB;
    }

    @Override
    public void initialize() {
    	// The app id on the view is reset before the superclass runs, the same way as in
    	// registerListener and afterCreateNewData.
    	DisclosureFormHelper.resetAppId(this.getView());
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
    	DisclosureFormHelper.resetAppId(this.getView());
        super.registerListener(e);
        // Without this registration itemClick would not receive the toolbar button keys.
        this.addItemClickListeners(TOOLBARAP);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	DisclosureFormHelper.resetAppId(this.getView());
        super.afterCreateNewData(e);
        
        // Order matters: initEditFormInput fills the page cache that initModelControl,
        // initFlowButton and setRefreshControl read, and dataInit runs after the latest report
        // merge and the F7 setup.
        this.initModel();
        this.initEditFormInput();
        this.initModelControl();
        this.initParamsF7();
        this.initGetLasestReport();
        this.dataInit();
        this.initFlowButton();
        this.setRefreshControl();
    }
    
    protected void initModel() {
        // 模型
		Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
		this.setValue(CTL_MODEL, modelId);
		// The model field is filled from the custom parameter and then locked.
		this.getView().setEnable(false,CTL_MODEL);
    }
    
    protected void initEditFormInput() {
		Long reportId = (Long) this.getFormCustomParam(PARAM_REPORT_ID);
        
        String perm = PermClassReportHelper.getReportPerm(reportId);
        // On no permission a message is shown whose callback id makes confirmCallBack close the
        // view; nothing is cached, so the later init steps see a null input.
        if(PermClassBaseHelper.isNoPerm(perm)){
            String msg = ResManager.loadKDString("报告无权限或已删除。", "AbstractChapterPlugin_15", "epm-far-formplugin");
            this.getView().showMessage(msg, MessageTypes.Default, new ConfirmCallBackListener(FIDM_MSG_CLOSE));
            return;
        }
        
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        Map<Long, String> chapterPermMap = PermClassReportHelper.getChapterPermMapByReport(this.getDmModelId(), reportId);
        
        ReportEditFormInput formInput = new ReportEditFormInput();
        formInput.setDmModelId(this.getDmModelId());
        formInput.setReportId(reportId);
        formInput.setReportPerm(perm);
        formInput.setChapterPermMap(chapterPermMap); 
        // 是否可编辑
        formInput.setEdit("0".equals(report.getString("isedit")));
        // Stored as a JSON string because the page cache holds strings; getEditFormInput parses it
        // back.
        this.getPageCache().put(KEY_DESIGN_REPORT_INNPUT, JSON.toJSONString(formInput));
    }
    
    private void initModelControl() {
        
        ReportEditFormInput input = getEditFormInput();
        // A null input means permission was denied, so the model control is left untouched.
        if(input == null) {
            return;
        }
        
        Long dmModelId = input.getDmModelId();
        boolean isShowEbdataset = false;
        // Only a valid model id of EB type turns on the dataset field and loads its options.
        if(LongUtil.isvalidLong(dmModelId)) {
            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
            ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
            if(DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())) {
                isShowEbdataset = true;
                setEBDataSetComboEdit(dmModelId);
            }
        }
        String ebdataset =  null;
        // When the report is not found, ebdataset stays null and the field is set to null.
        DynamicObject report = DisclosureReportHelper.getReport(input.getReportId(), false);
        if(report != null){
           ebdataset =  report.getString("ebdataset");
        }
        // Failures while setting the value or visibility are logged and not rethrown, so page
        // setup continues.
        try{
        	getModel().setValue(EBDATASET, ebdataset);
        	//EB模型才显示报告数据集
        	this.getView().setVisible(isShowEbdataset, EBDATASET);
        }catch (Exception ex){
        	logger.error("initModelControl fail", ex);
        }
       
    }
    
    private void setEBDataSetComboEdit(Long dmModelId){
        Control ebPanel = this.getControl(EBDATASET);
        // Forms without the ebdataset control skip option loading.
        if(ebPanel == null) {
            return;
        }
        ComboEdit comboEdit = (ComboEdit)this.getControl(EBDATASET);

        DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(dmModelId);
        List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
        
        // With no datasets the combo gets an empty item list, which clears any previous options.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(datasets.size());

        if(CollectionUtils.isEmpty(datasets)){
            comboEdit.setComboItems(items);
            return;
        }

        for(EbDataset data: datasets){
            // The caption is the dataset name and the stored value is the dataset number, so the
            // report's ebdataset value must match a number to be shown as selected.
            items.add(new ComboItem(new LocaleString(data.getName()),data.getNumber()));
        }

        comboEdit.setComboItems(items);
        this.getView().setVisible(true, EBDATASET);
    }
    
    protected ReportEditFormInput getEditFormInput() {
        String data = this.getPageCache().get(KEY_DESIGN_REPORT_INNPUT);
        // Null when nothing was cached; each call parses a new object, so changes made to the
        // returned object are not written back.
        if(data == null) {
            return null;
        }
        return JSON.parseObject(data, ReportEditFormInput.class);
    }
    
    /**
     * 初始化F7参数
     */
    protected void initParamsF7() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        // Uses the model id from the custom parameters and the report id as resolved by
        // getReportId.
        AbstractReportViewPlugin.this.initParamsF7(modelId, getReportId(), this.getView());
    }
    
    protected void initGetLasestReport() {
        // Called with an empty list, before dataInit in afterCreateNewData.
        DisclosureReportHelper.mergeReport(getReportId(), new ArrayList<>(2));
    }
    
    protected void initFlowButton() {
    	
        // Status and archive flag are read from the database each time, so calling this after a
        // flow operation reflects the new status.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,status,isarchived", new QFilter("id", "=", getReportId()).toArray());
        if(report == null) {
            return;
        }
        
        // 是否可编辑
        boolean isEdit = true;
        ReportEditFormInput input = this.getEditFormInput();
        if(input != null) {
            String perm = input.getReportPerm();
            if(PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                isEdit = false;
            }
        }
        
        // 按钮权限控制
        String status = report.getString("status");
        String isarchived = report.getString("isarchived");
        // Both the uncommitted and the backed status count as not yet submitted.
        boolean unCommit = MyReportStatusEnum.UNCOMMIT.getValue().equals(status) || MyReportStatusEnum.BACKED.getValue().equals(status);
        // 提交
        this.getView().setVisible(isEdit && unCommit && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_SUBMIT);
        // 退回
        this.getView().setVisible(isEdit && MyReportStatusEnum.COMMITED.getValue().equals(status) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_BACK);
        // 审核
        this.getView().setVisible(isEdit && MyReportStatusEnum.COMMITED.getValue().equals(status) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_AUDIT);
        // 反审核
        this.getView().setVisible(isEdit && MyReportStatusEnum.AUDITED.getValue().equals(status) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_UNAUDIT);
        // 归档
        this.getView().setVisible(isEdit && MyReportStatusEnum.AUDITED.getValue().equals(status) && MyReportStatusEnum.UNARCHIVE.getValue().equals(isarchived), BTN_ARCHIVER);
        // 取消归档
        this.getView().setVisible(isEdit && MyReportStatusEnum.AUDITED.getValue().equals(status) && MyReportStatusEnum.ARCHIVED.getValue().equals(isarchived), BTN_CANCELARCHIVER);
        // 保存
        this.getView().setVisible(false, BTN_SAVE);
    }
    
    private void setRefreshControl() {
        
        boolean reportInfoEnable = true;
        
        ReportEditFormInput input = this.getEditFormInput();
        if(input != null) {
            // The base-info button is disabled only when the cached input marks the report as not
            // editable.
            if(!input.isEdit()) {
                reportInfoEnable = false;
            }
        }
        
        this.getView().setEnable(reportInfoEnable, BTN_BASEINFO);
    }
    
    /**
     * 获取模型id
     */
    protected Long getDmModelId() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }
    
    protected Long getReportId() {
        
        ReportEditFormInput input = getEditFormInput();
        Long reportId = (Long) this.getFormCustomParam(PARAM_REPORT_ID);
        if(input != null) {
            // The cached report id wins over the custom parameter; the parameter is used only when
            // nothing is cached.
            reportId = input.getReportId();
        }
        return reportId;
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        
        switch(itemKey) {
	        case BTN_BASEINFO:
	            this.checkPerm(itemKey);
	            this.modifyBaseInfo();
	            break;
	        case BTN_DOWNLOADWORD:
	        case BTN_DOWNLOADPDF:
	        	this.checkPerm(itemKey);
	        	this.downloadReport(itemKey);
	        	break;
	        case BTN_SUBMIT:
	        case BTN_BACK:
	        case BTN_AUDIT:
	        case BTN_UNAUDIT:
	        case BTN_ARCHIVER:
	        case BTN_CANCELARCHIVER:
	        	this.checkPerm(itemKey);
	        	// Flow operations also require write permission from the cached input; without it
	        	// a tip is shown and nothing else happens.
	        	if(!checkPermClass()) {
	        		return;
	        	}
	            // The confirmation is started for a single report id with the clicked button key
	            // as the operation.
	            ReportFlowStatusHelper.comfirmForm(this.getView(), this, Collections.singletonList(getReportId()), itemKey);
	        	break;
	        default:
	        	break;
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch(key) {
	        case FIDM_MSG_CLOSE: 
	            // 关闭
	            this.getView().close();
	            break;
	        default:
	        	break;
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch(actionId) {
	        case REPORT_BASEINFOR_CLOSED:
	            // 弹窗关闭
	            if(returnData != null) {
	                getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "AbstractReportViewPlugin_2", "epm-far-formplugin", new Object[0])); 
	            }
	            break;
	        case "fidm_flowcommitpage":
	            if(returnData != null) {
	                ReportFlowFormResult reportFlowFormResult = (ReportFlowFormResult) returnData;
	                if(reportFlowFormResult != null) {
	                    this.updateReportStatusResult(reportFlowFormResult);
	                }
	            }
	            break;
	        default:
	        	break;
        }
    }
    
    private void updateReportStatusResult(ReportFlowFormResult formResult) {
        if(formResult == null) {
            return;
        }
        
        // An empty error map means success; otherwise each error message is shown as its own tip.
        if(formResult.getErrorResult().size() == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("流程操作成功。", "AbstractReportViewPlugin_1", "epm-far-formplugin", new Object[0]));
            this.initFlowButton();
            return;
        }
        
        // 异常信息
        for(Map.Entry<Long, String> item : formResult.getErrorResult().entrySet()) {
            this.getView().showTipNotification(item.getValue());
        }
        // 还要刷新状态
        this.initFlowButton();
    }
    
    /**
     * 修改基本信息
     *
     */
    private void modifyBaseInfo() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id ties the modal's close to the REPORT_BASEINFOR_CLOSED case in
        // closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, REPORT_BASEINFOR_CLOSED));
        fsp.setCaption(ResManager.loadKDString("基本信息", "AbstractReportViewPlugin_3", "epm-far-formplugin", new Object[0]));
        fsp.setFormId("fidm_report_baseinfo");
        // The model id goes under the key "modelId", not KEY_MODEL_ID as used by this form.
        fsp.setCustomParam("modelId", getDmModelId());
        Long rportId= getReportId();
        fsp.setCustomParam(PARAM_REPORT_ID, rportId);
        this.getView().showForm(fsp);
    }
    
    /**
     * 导出报告
     * @param opKey
     */
    private void downloadReport(String opKey) {
    	// The PDF button gives "pdf"; every other key that reaches here, which is only the Word
    	// button, gives "docx".
    	DisclosureReportFileHelper.downloadReport(this.getView(), getReportId(), opKey.equals(BTN_DOWNLOADPDF) ? "pdf" : "docx");
    }
    
    /**
     * Hook called from afterCreateNewData after the F7 setup and the report merge; empty here.
     */
    protected void dataInit() {
        // 子类实现      
    }
    
    protected void initParamsF7(Long modelId, Long reportId, IFormView view) {
        
        // A null model id skips both the visibility switch and the value filling.
        if(Objects.isNull(modelId)) {
            return;
        }
        
        // EB models show the EPM fields, EMR models are set up by the adapter helper, and every
        // other type shows the BCM fields.
        String modelType = new ModelStrategyEx(modelId).getModel().getModelInfo().getModelType();
        if(DisModelTypeEnum.EB.getType().equals(modelType)) {
            this.setF7Visable(false, view);
        }else if(DisModelTypeEnum.EMR.getType().equals(modelType)){
            EMRReportEditorAdapterHelper.initParamsF7(this, reportId);
        }else {
            this.setF7Visable(true, view);
        }
        
        // Runs for every model type, so EMR reports also get the BCM fields filled by the non-EB
        // branch.
        this.setF7Value(modelType, reportId, view);
    }
    
    protected void setF7Visable(boolean visable, IFormView view) {
        // The two field groups are always set opposite to each other: true shows the BCM group and
        // hides the EPM group.
        view.setVisible(visable, "bcmentity", "bcmfy", "bcmperiod");
        view.setVisible(!visable, "epmentity", "budgetperiod", "epmver");
    }
    
    protected void setF7Value(String type, Long reportId, IFormView view) {
        // The report's version fills epmver, year fills bcmfy and period fills bcmperiod.
        String selectFileds = "name,bcmentity,epmentity,year,budgetperiod,period,version";
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", selectFileds, new QFilter("id", "=", reportId).toArray());
        if(report == null) {
            return;
        }
        if(DisModelTypeEnum.EB.getType().equals(type)) {
            view.getModel().setValue("epmentity", report.get("epmentity"));
            view.getModel().setValue("budgetperiod", report.get("budgetperiod"));
            view.getModel().setValue("epmver", report.get("version"));
        }else {
            view.getModel().setValue("bcmentity", report.get("bcmentity"));
            view.getModel().setValue("bcmfy", report.get("year"));
            view.getModel().setValue("bcmperiod", report.get("period"));
        }
        // The report name is kept in the given view's page cache under "Report_Name".
        view.getPageCache().put("Report_Name", report.getString("name"));
    }
    
    protected boolean checkPermClass() {
        ReportEditFormInput input = this.getEditFormInput();
        if(input == null) {
            // With no cached input the check passes.
            return true;
        }
        Long reportId = getReportId();
        // An invalid report id also passes; only a valid id with no or read-only permission is
        // refused.
        if(LongUtil.isvalidLong(reportId)) {
            String perm = input.getReportPerm();
            if(PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "AbstractReportPlugin_2", "epm-far-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
