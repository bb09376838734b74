/*
 * Drives editing of one report chapter in the WPS plugin mode, with the front end as a partner in
 * every exchange. dataInit loads either the requested chapter or a chapter chosen by the service,
 * applying the user's chapter permissions, and pushes it to the front end. Save, document-changed
 * and module-reset are round trips: a method here sends a typed props request, and the front end's
 * reply arrives in the matching ev* handler. A module reset ends in an asynchronous task whose
 * result resetDataResultSuccess turns into a payload for the front end.
 */
package kd.epm.far.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.business.fidm.chapter.DisclosureChapterHelper;
import kd.epm.far.business.fidm.design.DisclosureDesignHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportModuleResetService;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ReportEditFormInput;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskInput;
import kd.epm.far.business.fidm.task.dto.ModuleResetTaskResult;
import kd.epm.far.business.fidm.wpsplugin.WpsModuleResetHelper;
import kd.epm.far.business.fidm.wpsplugin.WpsPluginServiceHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.dynamic.MainPage;
import kd.epm.far.formplugin.disclosure.base.AbstractReportEidtPlugin;

/**
 * 报告编辑插件  
 * 处理报告编辑和编辑功能
 */
public class WpsPluginReportEditPlugin extends AbstractReportEidtPlugin implements UploadListener, BeforeF7SelectListener, MainPage{

	/**
	 * Toolbar whose item clicks registerListener routes to this plugin.
	 */
	protected static final String CTL_TOOLBAR_AP = "toolbarap";
	
	// =================================================================
    // OpenWord 抽象方法实现区域
    // =================================================================
    
    /**
     * 获取当前使用的WPS插件类型
     * 返回WPS插件方式参数
     * 
     * @return WPS插件类型
     */
    @Override
    protected OpenWordEnum getWordView() {
        return OpenWordEnum.WPSPLUGIN;
    }
	
	// =================================================================
	// 事件监听器注册区域
	// =================================================================
	
	/**
	 * 注册所有事件监听器
	 * 执行流程：
	 * 1. 调用父类事件注册方法
	 * 2. 添加工具栏按钮点击事件监听
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		// The parent registration runs first so its listeners stay in place alongside the toolbar
		// listener.
		super.registerListener(e);  // 调用父类事件注册
		
		// 添加工具栏项目点击监听
		this.addItemClickListeners(CTL_TOOLBAR_AP);
	}
	
	// =================================================================
    // 文档事件处理区域 - 处理文档相关的事件
    // =================================================================
    
	/**
     * 保存章节
     */
    @Override
    protected void evSave(String eventArgs) {
    	// The content in eventArgs is stored for the current report and selected chapter; only a
    	// true result shows the notification, so a false result gives the user no message.
    	if(WpsPluginServiceHelper.saveReportChapter(getReportId(), getSelectChapterId(), eventArgs)) {
    		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractReportPlugin_21", "epm-far-formplugin"));
    	}
    }
    
    /**
     * 文档内容变更检查（主动检查模式）
     *
     */
    @Override
    protected void evDocumentChanged(String eventArgs) {
    	
    	// The front end answers isDocChanged with a JSON object whose "data" field carries the
    	// changed flag, which is handed on to isDocChangedResult.
    	JSONObject jsonObject = JSON.parseObject(eventArgs);
    	boolean isChanged = jsonObject.getBoolean("data");
    	isDocChangedResult(isChanged);
    }
    
    // =================================================================
 	// 数据初始化区域  
 	// =================================================================
 	
 	/**
 	 * 根据指定章节ID初始化数据
 	 * 执行流程：
 	 * 1. 获取编辑表单输入参数和权限信息
 	 * 2. 智能加载章节数据（指定章节或默认章节）
 	 * 3. 显示提示消息
 	 * 4. 发送处理后的数据到前端
 	 * 
 	 * @param newChapterId 指定的新章节ID
 	 */
 	@Override
 	protected void dataInit(Long newChapterId) {
 		JSONObject result = null;
 		
         try {
         	// 获取编辑表单输入参数和权限映射
     		ReportEditFormInput input = this.getEditFormInput();
     		// Without an edit form input an empty map is used, so the service always receives a
     		// map, not null.
     		Map<Long, String> chapterPermMap = (input == null) ? new LinkedHashMap<>(10) : input.getChapterPermMap();
    		
         	// 错误提示消息缓存
     		List<String> strTips = new ArrayList<>(2);
     		
     		// 智能加载章节数据（验证章节ID有效性）
     		if (LongUtil.isvalidLong(newChapterId)) {
     			result = WpsPluginServiceHelper.myReportChapterEdit(getDmModelId(), getReportId(), newChapterId, strTips, chapterPermMap, true);
     		} else {
     			result = WpsPluginServiceHelper.myReportChapterEdit(getDmModelId(), getReportId(), strTips, chapterPermMap);
     		}
    		
     		// 显示累积的错误提示消息
     		strTips.forEach(m -> {
     			this.getView().showTipNotification(m);
     		});
    		
    		// 发送处理后的数据
    		SendToVue(result);
     		
 		} catch (Exception ex) {
 			// 发送错误信息到前端
 			SendToVue(DisclosureDesignHelper.dataError(ex));
 		}
 	}
    
    /**
	 * 检查编辑文档是否变更（重写父类方法-主动检查模式）
	 * 向前端发送文档变更检查请求
	 */
	@Override
	protected void isDocChanged() { 
		// Only sends the check request with the selected chapter id; the answer comes back
		// separately through evDocumentChanged, so this method decides nothing itself.
		JSONObject data = new JSONObject(2);
		data.fluentPut("id", getSelectChapterId());
		
		Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
		SendToVue(result);
	}
    

	// ============================================================
	// 模块数据重置相关方法  
	// ============================================================
	
    /**
     * 模块数据重置操作
     * 处理从表单到前端的模块重置请求
     * 执行流程：
     * 1. 构建模块重置请求数据到Vue组件
     * 2. 设置章节ID
     * 3. 发送模块重置请求
     */
    @Override
    protected void resetDataOper() {
        // Asks the front end for the current chapter's page configuration; its reply is what
        // evModuleDataReset receives as eventArgs.
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getSelectChapterId());
         
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET, data, "");
        SendToVue(result);
    }
    
	/**
	 * 模块数据重置事件处理
	 * 完整的模块数据重置流程：
	 * 1. 解析前端传递的模块配置信息
	 * 2. 构建模块重置输入数据
	 * 3. 分发异步任务执行模块重置
	 * 
	 * @param eventArgs 前端传递的模块配置JSON字符串
	 */
	@Override
    protected void evModuleDataReset(String eventArgs) {
		// Empty arguments, or no chapter record for the selected id, end the reset without
		// dispatching a task.
		if (StringUtils.isEmpty(eventArgs)) { return ; }
		
		Long selectChapterId = this.getSelectChapterId();
		
		// 获取章节信息
		DynamicObject chapter = DisclosureChapterHelper.getChapter(selectChapterId, false);
		if(chapter == null) { return ; }
		
		// 获取报告信息
		DynamicObject report = DisclosureReportHelper.getReport(this.getReportId());
		
		// 解析前端传递的JSON数据
		JSONObject jsonObject = JSON.parseObject(eventArgs);
		
		// 生成随机文件名
		String fileName = DisclosureFileHelper.getRandFileName(report.getString("name") + "_" + chapter.getString("name"), "", false);
		
		// 获取源文件URL
		String saveUploadUrl = DisclosureJsonHelper.getValue(jsonObject, "pageConfig", "saveUploadUrl", "");
		// Without the uploaded document URL from pageConfig there is no source file to reset, so
		// nothing is dispatched.
		if(!StringUtils.isEmpty(saveUploadUrl)) {
			// 获取有效的模块列表（根据重置范围过滤）
			List<JSONObject> itemList = ReportModuleResetService.getValidItems(jsonObject, this.isResetDataALL());
			
			// 获取报告的维度默认值
			List<DimensionInfo> dimDefaultMembers = DisclosureReportHelper.getDimList(this.getDmModelId(), this.getReportId());
			
			// 构建模块重置输入数据
			ModuleResetInput input = new ModuleResetInput();
			input.setDmModelId(this.getDmModelId()); // 数据模型ID
			input.setReportId(this.getReportId()); // 报告ID
			input.setChapterId(selectChapterId); // 章节ID
			input.setDimensionInfos(dimDefaultMembers); // 维度信息
			input.setModuleList(itemList); // 模块列表
			// The modifier recorded is the report's creator, not the user running the reset.
			input.setModifyName(report.getString("creator.name")); // 修改者名称
			input.setResetAll(this.isResetDataALL()); // 是否全部重置
			input.setResetWord(true); // 是否重置Word文档
			input.setFileName(fileName); // 输出文件名
			input.setSourceUrl(saveUploadUrl); // 源文件URL
			input.setUrlPrefix(DisclosureFileHelper.getUrlPrefix()); // URL前缀
			
			// 构建任务输入
			ModuleResetTaskInput taskInput = new ModuleResetTaskInput();
			taskInput.setInput(input);
			
			// 分发异步任务执行模块重置
			DisclosureTaskHepler.moduleResetDispatch(this, getView(), taskInput);
		}
	}
    
    /**
     * 模块重置结果成功处理
     * 处理模块重置任务成功后的结果返回
     * 
     * @param taskResult 任务执行结果
     */
    @Override
    protected void resetDataResultSuccess(ModuleResetTaskResult taskResult) {
    	try {
    		// The raw task result is converted into the front-end payload; a conversion failure
    		// becomes an error payload instead.
    		JSONObject result = WpsModuleResetHelper.moduleResetReturn(taskResult.getResult());
    		
    		SendToVue(result);
    		
		} catch (Exception ex) {
			// 发送错误信息到前端
			SendToVue(DisclosureDesignHelper.dataError(ex));
		}
    }
    
    /**
     * Checks in turn that a chapter is selected, that its name is not blank, and that the
     * analysis-template permission check returns no message. Each failure shows a tip and returns
     * false. True only means the DATA_SAVE request went to the front end; the content is stored
     * later through evSave.
     */
    @Override
    public boolean saveDoc() {
    	if (!this.checkSelectReportChapter()) {
             return false;
        }
     
        Long chapterId = this.getSelectChapterId();
        // The chapter record is reloaded from "fidm_chapter" so the name check uses the stored
        // value.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        
        if (StringUtils.isBlank(chapter.getString("name"))) {
            this.getView().showTipNotification(ResManager.loadKDString("文件名不能为空。", "AbstractReportPlugin_23", "epm-far-formplugin"));
             return false;
        }
        
        String msg = this.checkAnalysisTemplatePerm();
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return false;
        }
        
        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
        return true;
    }
}
