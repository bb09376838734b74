/*
 * Edits the base info of an existing analysis template in a form that receives the template id as
 * the custom parameter "analysis_id". When new data is created, the stored template is loaded and
 * its number, name, catalog, description, permission class and, for EMR, business model are copied
 * into the form. Clicking the OK button validates the form in a fixed order: permission, catalog,
 * non-empty number, number unique within the template's model, name, then number format. It then
 * writes the values back to a freshly loaded record, saves it together with its permission class
 * and closes the view. isEMR selects the entity and field list used by both loading paths, so
 * reading and saving always act on the same entity. The catalog F7 is limited to catalogs of the
 * current model.
 */
package kd.epm.far.formplugin.faranalysis.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.common.util.PlatUtil;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

public class AnalysisTemplateInfoPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener {
	
	private static final String CATALOG = "catalog";
	private static final String PERMCLASS="permclass";
	private static final String ANALYSIS_ID = "analysis_id";
	/**
	 * Key of the confirm button; click only reacts to this control.
	 */
	private static final String btn_save = "btnok";
	
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String TEMPLATECATALOG="templatecatalog";
	private static final String BIZMODEL="bizmodel";
	private static final String DESCRIPTION = "description";
	private static final String FIDMMODEL="fidmmodel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(btn_save);	
		BasedataEdit catalog = this.getControl(CATALOG);	
		catalog.addBeforeF7SelectListener(this);
		// The permission-class field is set up through the helper with the model id from the
		// custom parameter "dmmodelid", the model field key and the form's app id.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodelid");
		PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl(PERMCLASS), modelId, FIDMMODEL,this.getView().getFormShowParameter().getAppId());
	}
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initAnalysisBaseInfo();

    }

	@Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the catalog field gets an extra filter; other F7 fields keep whatever filtering
        // they already have.
        String key = evt.getProperty().getName();
        switch (key){
            case CATALOG:
                setCatalogQfilter(evt);
                break;
            default:
                break;
        }
    }
	
	/**
	 * Both record loads and the duplicate-number query use this id, so EMR templates are checked
	 * only against other EMR templates.
	 */
	private String getTemplateFormId(){
	    if(isEMR()){
	        return "fidm_template_emr";
	    } 
	    return "fidm_template";
	}
	
	/**
	 * Only the EMR field list includes bizmodel, which matters because initAnalysisBaseInfo reads
	 * bizmodel only when isEMR is true.
	 */
	private String getSelectFields(){
	    if(isEMR()){
	        return "number,name,templatecatalog,permclass,description,model,bizmodel";
	    } 
	    return "number,name,templatecatalog,permclass,description,model";
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (btn_save.equals(key)) {
			
			// The permission check runs first, so a denied user gets its message before any field
			// is validated or any record is loaded.
			String permMsg=checkAnalysisTemplatePerm();
			if (!StringUtils.isEmpty(permMsg)) {				
				this.getView().showTipNotification(permMsg);
				return;
			}
			
			Object catalog = getModel().getValue(CATALOG);
			if (Objects.isNull(catalog) || StringUtils.isEmpty(catalog.toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写必填项。", "AnalysisTemplateInfoPlugin_1", "epm-far-formplugin"));
				return;
			}
			Long analysis_id = (Long) this.getView().getFormShowParameter().getCustomParam(ANALYSIS_ID);
			// The stored record supplies the model id for the duplicate check and is also the
			// object that saveAnalysisBaseInfo modifies and saves.
			DynamicObject dns = BusinessDataServiceHelper.loadSingle(analysis_id, this.getTemplateFormId(), this.getSelectFields());
			
			Object number = getModel().getValue(NUMBER);
			if (number == null || StringUtils.isEmpty(String.valueOf(number))) {
				this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "ModuleReportityBakPlugin_0", "epm-far-formplugin"));
				return;
			}
		
			// The filter matches the same number in the same model but excludes this template's
			// own id, so saving with an unchanged number passes. If another template of the model
			// already uses "A01", entering "A01" is rejected.
			QFilter filter=new QFilter(NUMBER, "=", String.valueOf(number));
			filter.and(new QFilter("id", "!=", analysis_id));
			filter.and(new QFilter("model", "=", dns.getLong("model.id")));
			boolean existRepeatNumber = QueryServiceHelper.exists(this.getTemplateFormId(), new QFilter[] {filter });
			if (existRepeatNumber == true) {			
				this.getView().showTipNotification(ResManager.loadKDString("编码重复。", "ModuleReportityBakPlugin_1", "epm-far-formplugin"));
				return;
			}
		
			Object name = getModel().getValue(NAME);
			if (name == null || StringUtils.isEmpty(String.valueOf(name))) {
				this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "ModuleReportityBakPlugin_2", "epm-far-formplugin"));
				return;
			}
			
			// Runs after the duplicate check; a true result means the tip has already been shown.
			if(checkAnalysisNumber(String.valueOf(number))) {
				return;
			}
			
			try {
				saveAnalysisBaseInfo(dns,number);
				writeOpLog(OperationResult.SUCCESS, dns);			
			}catch (Exception e) {
				// The failure is logged and the exception rethrown, so the view stays open and the
				// error still reaches the caller.
				writeOpLog(OperationResult.FAILURE, dns);
				throw e;
			}		
			this.getView().close();
		}
	}
	
	private void initAnalysisBaseInfo() {
		Long analysis_id = (Long) this.getView().getFormShowParameter().getCustomParam(ANALYSIS_ID);
		DynamicObject dns = BusinessDataServiceHelper.loadSingle(analysis_id,this.getTemplateFormId(), this.getSelectFields());
				
			//编码 名称 目录 描述  bizmodel 字段
			Object number = dns.get(NUMBER);
			Object name = dns.get(NAME);
			Object description = dns.get(DESCRIPTION);
			Object templatecatalog = dns.get(TEMPLATECATALOG);
			Long modelId = dns.getDynamicObject("model").getLong("id");
					
		// 获取专题权限数据对象 权限范围  权限类型（锁定编辑类型）

			DynamicObject permClassEntity= PermClassEntityHelper.getDiscPermissionClassEntity(this.getTemplateFormId(), analysis_id, modelId,FIDMMODEL,ApplicationTypeEnum.FAR.getAppnum());
			if(permClassEntity != null) {
				Long permClassId=permClassEntity.getLong("permclass.id");			
				getModel().setValue(PERMCLASS, permClassId);
			}
			
			getModel().setValue(NUMBER, number);
			getModel().setValue(NAME, name);
			getModel().setValue(CATALOG, templatecatalog);
			getModel().setValue(DESCRIPTION, description);
			
			// 初始化业务模型值并锁定编辑
			if(this.isEMR()) {
				getModel().setValue(BIZMODEL, dns.get(BIZMODEL));
				// The business model is shown but disabled, and saveAnalysisBaseInfo never writes
				// bizmodel back.
				this.getView().setEnable(false, BIZMODEL);
			}
			
	}
	
	/**
	 * Copies the four editable fields onto the loaded record. The record save and the
	 * permission-class save run in the same lambda, so they share one new transaction. The helper
	 * reads the permission class from the form model rather than from the record. "Successful" is
	 * returned to the parent only after the transaction block completes.
	 */
	protected void saveAnalysisBaseInfo(DynamicObject dns, Object number) {
		Object name=getModel().getValue(NAME);
		Object catalog = getModel().getValue(CATALOG);
		Object description = getModel().getValue(DESCRIPTION);
		Long modelId = dns.getLong("model.id");
		dns.set("number", number);
		dns.set("name", name);
		dns.set("templatecatalog", catalog);
		dns.set("description", description);
		
		// 在新事务中保存
		PlatUtil.executeWithTXNew(tx -> {			
			SaveServiceHelper.save(dns.getDynamicObjectType(), new DynamicObject[] { dns });
			//保存专题权限类型和内容
			PermClassEntityHelper.saveDiscPermClass(this.getModel(),this.getTemplateFormId(), dns.getLong("id"), modelId, OperationStatus.EDIT,FIDMMODEL,this.getView().getFormShowParameter().getAppId());
		});
		returnDataToParent("Successful"); 
	}		
	
	private void setCatalogQfilter(BeforeF7SelectEvent evt) {
		ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
		// Restricts both the list and the tree of the catalog F7 to the current DM model. The FAR
		// catalog app allows catalog types "0" and "2"; any other app allows "0" and "1".
		QFilter qFilter = new QFilter("model", "=", getDMModelId());
		
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(qFilter);
        if (AppCatalogTypeEnum.FAR_CATALOG.getAppId().equals(this.getBizAppId())){
            qFilter.and("catalogtype", "in", Arrays.asList("0","2"));
        }else{
            qFilter.and("catalogtype", "in", Arrays.asList("0","1"));
        }
		fsp.getListFilterParameter().getQFilters().add(qFilter);
		fsp.getTreeFilterParameter().setQFilters(qFilters);
	}
	
	//编码规则校验，只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。
	private boolean checkAnalysisNumber(String number) {
			
		// For example, "A-1.2" passes. "a..b" fails because of "..", ".a" and "-a" fail on their
		// first character, and "a_b" fails the character class.
		Pattern pattern = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$");
		Matcher matcherNumber = pattern.matcher(number);
		if(!matcherNumber.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
			this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DiscTemplateEditPlugin_0", "epm-far-formplugin"));
            return true;
		}
		
		return false;
	}

	/**
	 * A null template is logged with an empty number. Because saveAnalysisBaseInfo sets the number
	 * before saving, a failure inside the save is still logged with the newly entered number.
	 */
	private void writeOpLog(OperationResult result, DynamicObject template) {
		String templateNumber = "";
		if (template != null) {
			templateNumber = template.getString(NUMBER);
		}
		super.writeOpLog(OperationCategory.ANALYSIS_DESIGN, OperationName.EDIT_BASEINFO, result, "far_analysisdesign",
				this.getDMModelId(),templateNumber);
	}
}
