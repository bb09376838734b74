/*
 * Drives a card-view list of theme analysis records scoped to one model, whose id is kept as a
 * string under "dmmodelid" in the page cache. afterCreateNewData and propertyChanged fill that
 * cache, the search box fills SEARCH_LIST_TEMP, and refreshBill rebuilds the list filter from both
 * plus a permission exclusion. Toolbar items and buttons first require a model, then delete
 * (confirm first, delete later in confirmCallBack), copy, or open edit, preview or layout pages.
 * Child forms report back through closedCallBack, which refreshes the list. Row clicks cache the
 * row's permission string, which the layout page receives, and toggle the delete and copy buttons.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * @Description 主题分析 列表界面
 */
public class ThemeAnalysisListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener {
	/**
	 * Key of the model field on this form and also the column that setBillListFilter matches the
	 * cached model id against.
	 */
	public static final String disc_model = "model";
	// 列表
	public static final String BILLLISTAP = "billlistap";

	/**
	 * Ties the delete confirmation dialog to the matching branch in confirmCallBack.
	 */
	public static final String callbackid_del_confirm = "callbackid_del_confirm";
	/**
	 * Page cache key for the current search text; when it is absent, setBillListFilter adds no
	 * number or name condition.
	 */
	public static final String SEARCH_LIST_TEMP = "search_list_temp";

	// 复制
	public static final String BTN_COPY = "btn_copy";
	/**
	 * Toolbar variant of copy; itemClick sends it to copyNewThemeAnalysis without the
	 * single-selection check that click applies to BTN_COPY.
	 */
	public static final String BTN_COPY_1 = "btn_copy_1";
	/**
	 * Clickable control that click routes to actionLayout after checkExistThemeData passes.
	 */
	public static final String BTN_EDIT = "btn_edit";
	// 布局设置
	public static final String BTN_EDIT_ITEM = "btn_edit_item";
	// 新增
	public static final String BTN_ADDNEW = "btn_addnew";
	// 刪除
	public static final String BTN_DELETE = "btn_delete";
	// 刷新
	public static final String BTN_REFRESH = "btn_refresh";
	// 预览
	public static final String BTN_PREVIEW = "btn_preview";
	/**
	 * Toolbar variant of preview, handled in itemClick like BTN_PREVIEW in click, falling back to
	 * id 0 when no row has focus.
	 */
	public static final String BTN_PREVIEW_1 = "btn_preview_1";
	/**
	 * Custom parameter key sent to the edit form; its value is ADDNEW when no id is given and EDIT
	 * otherwise.
	 */
	public static final String OPERATION = "operation";
	public static final String ADDNEW = "addnew";
	public static final String EDIT = "edit";

	/**
	 * Names the same list control as BILLLISTAP.
	 */
	private static final String BILL_LIST_AP = "billlistap";

	/**
	 * Page cache key holding the permission string that listRowClick gets for the clicked row;
	 * openThemeAnalysisLayout passes it on as "perm".
	 */
	private static final String ANISISPERM = "anisisperm";
	
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hyperlink and row clicks on the list come back to hyperLinkClick and listRowClick on
		// this plugin.
		BillList billList = this.getControl(BILL_LIST_AP);
		billList.addHyperClickListener(this);
		billList.addListRowClickListener(this);
		// These keys are controls handled by click, not toolbar items handled by itemClick.
		this.addClickListeners(BTN_PREVIEW, BTN_COPY, BTN_EDIT);
		Search search = (Search) this.getControl("searchap");
		// A null or empty search removes the cached text so the list returns to all themes of the
		// model; any other text is cached and applied by the refresh below.
		search.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				if (event.getText() == null || "".equals(event.getText())) {
					getPageCache().remove(SEARCH_LIST_TEMP);
				} else {
					getPageCache().put(SEARCH_LIST_TEMP, event.getText());
				}
				refreshBill();
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A null or zero id counts as no selection; the cache then stays empty and
		// setBillListFilter falls back to model -1.
		Long modelId = this.getUserSelect();
		if (modelId != null && modelId != 0L) {
			this.getModel().setValue(disc_model, modelId);
			// Cached as a string because setBillListFilter and openThemeAnalysis read the model id
			// from the page cache, not from the field.
			getPageCache().put("dmmodelid", modelId.toString());
		}

		BillList billList = this.getControl(BILL_LIST_AP);
		// Opens the list in card view by default.
		billList.setDefaultView("cardview");
		billList.addHyperClickListener(this);
		refreshBill();
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillList list = (BillList) hyperLinkClickEvent.getSource();
		// The focused row's primary key identifies the theme whose hyperlink was clicked.
		Object pkId = list.getFocusRowPkId();
		this.openThemeAnalysisView(pkId.toString());
	}

	@Override
	@SuppressWarnings("deprecation")
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		case callbackid_del_confirm:
			// Only a Yes answer deletes; any other result leaves the data as it is.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				this.actionDeleteResult();
			}
			break;
		// Raised by copyNewThemeAnalysis when the copied number would clash or the number or name
		// would be too long; opens the maintenance form for the first selected theme.
		case "CopyTheme_Comfirm":
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// getSelectedIds shows a tip and returns null when nothing is selected, so the
				// null check also covers that case.
				Object[] selectedIds = getSelectedIds();
				if (selectedIds != null && selectedIds.length > 0) {
					BillList billList = this.getControl("billlistap");
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("modelId", getDMModelId());
					params.put("themeId", selectedIds[0]);
					// The form id also becomes the close callback id, so closedCallBack shows the
					// copy success tip when this form returns data.
					openFormPage("far_theme_copy",
							ResManager.loadKDString("编码名称维护", "AnalysisDesignListPlugin_15", "epm-far-formplugin"), params);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reloads every row still selected when the dialog closes and skips, with a tip, any row
	 * already gone or still referenced. It then deletes the remaining ids in one call and always
	 * refreshes, so stale rows disappear even when nothing was deleted.
	 */
	private void actionDeleteResult() {
		String msg = "";
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		// The expected size is only an initial capacity; the list grows with the selection.
		List<Long> ids = Lists.newArrayListWithExpectedSize(2);
		for (ListSelectedRow row : billList.getSelectedRows()) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
					"far_themeanalysis");
			// The record was removed after the list loaded; it is reported by name and left out of
			// the delete.
			if (dynamicObject == null) {
				msg = String.format(ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_15",
						"epm-far-formplugin"), row.getName());
				getView().showTipNotification(msg);
				continue;
			}
			// A non-empty message means a main page card still refers to this theme.
			msg = this.checkActionDelete(dynamicObject.getLong("id"));
			if (!StringUtils.isEmpty(msg)) {
				getView().showTipNotification(msg);
				continue;
			}
			ids.add(dynamicObject.getLong("id"));
		}
		if (ids.size() > 0) {
			// One IN filter deletes all accepted ids together, and the count in the success
			// message is ids.size().
			QFilter filter = new QFilter("id", QCP.in, ids);
			DeleteServiceHelper.delete("far_themeanalysis", filter.toArray());
			msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "ThemeAnalysisListPlugin_16", "epm-far-formplugin"),
					ids.size());
			getView().showSuccessNotification(msg);
		}
		this.refreshBill();
	}

	/**
	 * Returns an empty string when deletion is allowed, or a message naming the theme. It follows
	 * theme id to a far_moduleandcard row by thematicanalysis, then that row's card to
	 * bos_mainpagecardconfig by cardid. queryOne uses a single matching row at each step.
	 */
	private String checkActionDelete(Long copyFromId) {
		String msg = "";
		QFilter[] filters = new QFilter[] { new QFilter("id", QCP.equals, copyFromId) };
		DynamicObject copyFrom = QueryServiceHelper.queryOne("far_themeanalysis", "id,number,status,name",
				filters);
		// A theme that no longer exists has nothing referring to it, so deletion is not blocked
		// here.
		if (copyFrom == null) {
			return msg;
		}
		String copyFromName = copyFrom.getString("name");
		filters = new QFilter[] { new QFilter("thematicanalysis", QCP.equals, copyFromId) };
		DynamicObject moduleandcardFrom = QueryServiceHelper.queryOne("far_moduleandcard", "card", filters);
		if (moduleandcardFrom != null) {
			String fcardid = moduleandcardFrom.getString("card");
			// The card value is read as a string and parsed to long; a non-numeric value would
			// throw NumberFormatException.
			filters = new QFilter[] { new QFilter("cardid", QCP.equals, Long.parseLong(fcardid)) };
			DynamicObject pageCardConfigCollection = QueryServiceHelper.queryOne("bos_mainpagecardconfig", "cardid",
					filters);
			if (pageCardConfigCollection != null) {
				msg = String.format(
						ResManager.loadKDString("首页组件卡片关系”的字段“主题分析”引用了主题分析【%s】，不能被删除。",
								"ThemeAnalysisListPlugin_14", "epm-far-formplugin"),
						copyFromName);
				return msg;
			}
		}
		return msg;
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		Long modelId = this.getDMModelId();
		// Every toolbar action needs a current model; null or 0 stops here with a tip.
		if (modelId == null || modelId.equals(Long.valueOf(0))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin"));
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
		case BTN_ADDNEW:
			// A null id makes openThemeAnalysis open the form in new mode.
			this.openThemeAnalysis(null);
			break;
		case BTN_DELETE:
			this.actionDelete();
			break;
		case BTN_REFRESH:
			this.refreshBill();
			break;
		case BTN_COPY_1:
		case BTN_COPY:
			this.copyNewThemeAnalysis();
			break;
		case BTN_EDIT_ITEM:
			this.actionLayout();
			break;
		case BTN_PREVIEW_1:
			// Stops with a tip unless exactly one existing row is selected.
			if(checkExistThemeData()) return;
			BillList billList = this.getControl(BILL_LIST_AP);
			// Falls back to id 0 when no row has focus.
			Object pkId = billList.getFocusRowPkId()==null?0L:billList.getFocusRowPkId();
			this.openThemeAnalysisView(pkId.toString());
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Long modelId = this.getDMModelId();
		// Same model guard as itemClick, applied to the button controls.
		if (modelId == null || modelId.equals(Long.valueOf(0))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin"));
			return;
		}
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case BTN_COPY:
			// Unlike the toolbar copy, the button copy first requires exactly one existing
			// selected row.
			if(checkExistThemeData()) return;
			this.copyNewThemeAnalysis();
			break;
		case BTN_PREVIEW:
			if(checkExistThemeData()) return;
			BillList billList = this.getControl(BILL_LIST_AP);
			Object pkId = billList.getFocusRowPkId();
			if(pkId==null)pkId = 0L;
			this.openThemeAnalysisView(pkId.toString());
			break;
		case BTN_EDIT:
			if(checkExistThemeData()) return;
			this.actionLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true after showing a tip when the action must stop, and false when it may go on. For
	 * example, with two selected rows it shows the do-not-multi-select tip and returns true before
	 * any load; with one row whose record is gone it returns true after loadSingle gives null.
	 */
	protected boolean checkExistThemeData(){
		BillList listView = this.getControl(BILLLISTAP);
		if (listView.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "MyAnalysisListPlugin_5", "epm-far-formplugin", new Object[0]));
			return true;
		}
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		if(selectedRows.size()>1) {
			this.getView().showTipNotification(ResManager.loadKDString("请勿多选。", "MyAnalysisListPlugin_13", "epm-far-formplugin"));
			return true;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				listView.getSelectedRows().get(0).getPrimaryKeyValue(),
				"far_themeanalysis");
		if(dynamicObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_3","epm-far-formplugin"));
			return true;
		}
		return false;
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Action ids equal the form ids given as close callbacks when the forms were opened; null
		// return data means closed without saving, so nothing is shown or refreshed.
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
		case "far_themeanalysis":
			if (Objects.nonNull(returnData)) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "ThemeAnalysisListPlugin_1", "epm-far-formplugin", new Object[0]));
				this.refreshBill();
			}
			break;
		case "far_theme_copy":
			if (Objects.nonNull(returnData)) {
				this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisDesignListPlugin_8", "epm-far-formplugin"));
				this.refreshBill();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Used both as the form to open and as part of the preview page id.
	 */
	public String getThemeViewFormId() {
		return "far_themeanalysisview";
	}

	/**
	 * Used both as the form to open and as part of the layout page id.
	 */
	public String getThemeLayoutFormId() {
		return "far_themeanalysislayout";
	}

	// 刪除主题分析
	protected void actionDelete() {
		BillList listView = (BillList) this.getControl(BILL_LIST_AP);
		// Only a single selection is accepted; null or several rows show the select-data tip.
		if (listView.getSelectedRows() != null && listView.getSelectedRows().size() == 1) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
					listView.getSelectedRows().get(0).getPrimaryKeyValue(),
					"far_themeanalysis");
			if(dynamicObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_3","epm-far-formplugin"));
				return;
			}
			// Only asks; the delete itself runs in actionDeleteResult after a Yes in
			// confirmCallBack.
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("您正在删除编码为“%1$s”，名称为“%2$s”的主题分析，是否继续？",
							"ThemeAnalysisListPlugin_4", "epm-far-formplugin"), dynamicObject.getString("number"), dynamicObject.getString("name")),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_del_confirm, this));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ThemeAnalysisListPlugin_2", "epm-far-formplugin", new Object[0]));
		}
	}

	// 打开主题分析布局设置界面
	protected void actionLayout() {
		BillList listView = (BillList) this.getControl(BILL_LIST_AP);
		// Needs exactly one selected row that still exists before the layout page opens.
		if (listView.getSelectedRows() != null && listView.getSelectedRows().size() == 1) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
					listView.getSelectedRows().get(0).getPrimaryKeyValue(),
					"far_themeanalysis");
			if(dynamicObject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "ThemeAnalysisListPlugin_3","epm-far-formplugin"));
				return;
			}
			this.openThemeAnalysisLayout(dynamicObject.getString("id"));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一条需要编辑的数据。", "ThemeAnalysisListPlugin_9", "epm-far-formplugin"));
		}
	}

	// 刷新列表
	protected void refreshBill() {
		BillList listView = this.getControl(BILL_LIST_AP);
		FilterParameter fp = new FilterParameter();
		fp.setFilter(this.setBillListFilter());
		listView.setFilterParameter(fp);
		// Clearing the selection keeps later actions from using rows that the new filter may hide.
		listView.clearSelection();
		listView.refresh();
	}

	// 设置列表过滤条件
	private QFilter setBillListFilter() {
		// 获取当前体系
		if (this.getPageCache().get("dmmodelid") == null) {
			// With no cached model the filter matches model -1 instead of leaving the list
			// unfiltered.
			return new QFilter(disc_model, QCP.equals, -1);
		}
		Long modelId = Long.valueOf(this.getPageCache().get("dmmodelid"));
		QFilter filter = new QFilter(disc_model, QCP.equals, modelId);

		// 拼接查询条件
		if (this.getPageCache().get(SEARCH_LIST_TEMP) != null) {
			String searchStr = this.getPageCache().get(SEARCH_LIST_TEMP);
			// Both sides get %, so this is a substring match on number OR name, ANDed with the
			// model; e.g. "abc" becomes number like %abc% or name like %abc%.
			QFilter filter1 = new QFilter("number", QCP.like, "%" + searchStr + "%");
			filter1.or("name", QCP.like, "%" + searchStr + "%");
			filter.and(filter1);
		}
		// 权限
		List<Long> noPermIds = this.getNoPermIds(modelId);
		// Drops the ids that the permission map lists under "1" for this user and app.
		filter.and("id", QCP.not_in, noPermIds);
		return filter;
	}

	protected void openThemeAnalysis(String id) {
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "far_themeanalysis");
		// A null pkId together with ADDNEW below opens an empty record.
		openParameter.put("pkId", id);
		// 未设置当前体系时不能打开
		if (this.getPageCache().get("dmmodelid") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请进入体系管理页面设置当前体系。",
					"ThemeAnalysisListPlugin_5", "epm-far-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		formShowParameter.setCustomParam("dmmodelid",
				this.getPageCache().get("dmmodelid"));
		// Opens modally, with a close callback under the form id so closedCallBack can refresh
		// after a save.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (id == null) {
			formShowParameter.setCustomParam(OPERATION, ADDNEW);
			formShowParameter.setCaption(ResManager.loadKDString("主题新增", "ThemeAnalysisListPlugin_6", "epm-far-formplugin",
					new Object[0]));
		} else {
			formShowParameter.setCustomParam(OPERATION, EDIT);
			formShowParameter.setCaption(
					ResManager.loadKDString("主题编辑", "ThemeAnalysisListPlugin_7", "epm-far-formplugin", new Object[0]));
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "far_themeanalysis"));
		this.getView().showForm(formShowParameter);
	}

	// 打开主题分析预览界面
	protected void openThemeAnalysisView(String themeAnalysisId) {
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		Map<String, Object> customParams;
		FormShowParameter formShowParameter;
		String pageId;
		if (mainPageView != null) {
			pageId = themeAnalysisId + this.getThemeViewFormId() + mainPageView.getPageId();
		} else {
			// Without a main view a fixed suffix is used, so the id still depends only on the
			// theme.
			pageId = themeAnalysisId + this.getThemeViewFormId() + "0000000000000000";
		}

		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			// sendFormAction pushes the activation to the client; without it the tab would not
			// come to the front.
			this.getView().sendFormAction(childFormView);
		} else {
			customParams = new HashMap<>(8);
			// loadSingleFromCache fetches only id, name and number, which are all the view needs
			// here.
			DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(
					LongUtil.toLong(themeAnalysisId), "far_themeanalysis", "id, name, number");

			customParams.put("themeAnalysisId", templateDy.get("id"));
			customParams.put("number", templateDy.getString("number"));
			customParams.put("fileName", templateDy.getString("name"));
			customParams.put("appId", this.getBizAppId());
			customParams.put("dmmodelid", this.getDMModelId());

			formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(getThemeViewFormId());
			formShowParameter.setCustomParams(customParams);
			OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView, this.getBizAppId());
			formShowParameter.setCaption(templateDy.getString("name"));// 页签上显示主题分析名称
			formShowParameter.setPageId(pageId);
			// The new tab is shown through the parent view; if that view cannot be found, nothing
			// opens.
			if (parentView != null) {
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);
			}
		}
	}

	// 打开主题分析布局页面
	private void openThemeAnalysisLayout(String themeAnalysisId) {
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());

		Map<String, Object> customParams;
		FormShowParameter formShowParameter;
		String pageId;
		if (Objects.isNull(mainPageView)) {
			// Without a main view, two SecureRandom doubles make the page id unique, so each open
			// gets a new page and none is reused.
			Random random = new SecureRandom();
			pageId = themeAnalysisId + getThemeLayoutFormId() + random.nextDouble() + random.nextDouble();
		} else {
			pageId = themeAnalysisId + getThemeLayoutFormId() + mainPageView.getPageId();
		}

		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		} else {
			customParams = new HashMap<>(8);
			DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(
					LongUtil.toLong(themeAnalysisId), "far_themeanalysis", "id, name, number");
			String caption = String.format(
					ResManager.loadKDString("%s-布局", "ThemeAnalysisListPlugin_11", "epm-far-formplugin" ,new Object[0]) ,templateDy.getString("name"));
			customParams.put("themeAnalysisId", templateDy.get("id"));
			customParams.put("number", templateDy.getString("number"));
			customParams.put("fileName", templateDy.getString("name"));
			customParams.put("appId", this.getBizAppId());
			// The permission cached by listRowClick; it is null if no row has been clicked yet.
			customParams.put("perm", this.getPageCache().get(ANISISPERM));
			customParams.put("dmmodelid", this.getDMModelId());

			formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(getThemeLayoutFormId());
			formShowParameter.setCustomParams(customParams);
			OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView, this.getBizAppId());
			formShowParameter.setCaption(caption);// 页签上显示主题分析名称
			formShowParameter.setPageId(pageId);
			if (parentView != null) {
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();
		// Only a non-null model change updates the cached id and refreshes; clearing the model
		// keeps the old cached id.
		if (disc_model.equals(keyName) && e.getChangeSet()[0].getNewValue() != null) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newValue != null) {
				this.getPageCache().put("dmmodelid", newValue.getString("id"));
			}
			this.refreshBill();
		}
	}

	// 复制
	protected void copyNewThemeAnalysis() {
		BillList billList = this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection dys = billList.getSelectedRows();
		// The first selected row supplies the number written to the operation log.
		ListSelectedRow selectedRow = dys.isEmpty() ? null : dys.get(0);
		Object[] primaryKeyValues = dys.getPrimaryKeyValues();
		if (primaryKeyValues.length <= 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("先选中面板后进行复制操作。", "ThemeAnalysisListPlugin_8", "epm-far-formplugin"));
			return;
		}
		// Only the first row's number is checked; if its copy would clash, an OKCancel confirm
		// leads to the maintenance form through confirmCallBack.
		boolean existNumberThemeAnalysis = ThemeAnalysisServiceHelper.isExistNumberThemeAnalysis(getDMModelId(),
				dys.get(0).getNumber());
		if (existNumberThemeAnalysis) {
			String tips = String.format(ResManager.loadKDString(
					"复制失败。复制后的主题分析编码与“%1$s”编码重复，请修改“%2$s”编码后再执行复制。", "ThemeAnalysisListPlugin_10",
					"epm-far-formplugin"), dys.get(0).getNumber() + "_copy", dys.get(0).getNumber() + "_copy");
			this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("CopyTheme_Comfirm", this));
			// 跳转到编码维护界面
			return;
		}

		try {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues, billList.getEntityType());
			List<DynamicObject> dyList = Arrays.asList(dynamicObjects);
			// The limits include the "_copy" suffix: a 26-character number gives 31 characters,
			// over 30, and the confirm is shown instead of copying.
			if ((dys.get(0).getNumber() + "_copy").length() > 30
					|| (dys.get(0).getName() + "_copy").length() > 50) {
				this.getView().showConfirm(ResManager.loadKDString("编码或名称超过长度限制，请重新命名。", "AnalysisDesignListPlugin_6", "epm-far-formplugin"),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CopyTheme_Comfirm", this));
				return;
			}
			// Copies every loaded record, not only the first.
			ThemeAnalysisServiceHelper.copyThemeAnalysisToNew(dyList, null, null, this.isEMR());
			this.writeOpLog(OperationResult.SUCCESS, OperationName.COPY, selectedRow);
		} catch (Exception e) {
			// Failure is logged and the exception rethrown, so the framework still reports it and
			// the refresh below is skipped.
			this.writeOpLog(OperationResult.FAILURE, OperationName.COPY, selectedRow);
			throw e;
		}
		// Calls refresh directly, so unlike refreshBill the filter is not rebuilt and the
		// selection is not cleared.
		billList.refresh();
	}

	private void openFormPage(String formId, String caption, Map<String, Object> params) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParams(params);
		// The current page becomes the parent, and the form id is the close callback id for
		// closedCallBack.
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(caption);
		CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	protected Object[] getSelectedIds() {
		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "AnalysisDesignListPlugin_2", "epm-far-formplugin"));
			return null;
		}
		// Returns the keys of all selected rows; callers that copy use only index 0.
		return billList.getSelectedRows().getPrimaryKeyValues();
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		// Without a selection both buttons are enabled again.
		if (billList.getSelectedRows().size() > 0) {
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
			Long selectNodeId = 0L;
			// A null key array leaves the id at 0 for the permission lookup.
			if (selectNodeIds != null) {
				selectNodeId = LongUtil.toLong(selectNodeIds[0]);
			}
			String perm = PermClassEntityHelper.getSingleDiscPermission("far_themeanalysis",
					selectNodeId, this.getDMModelId(), this.getUserId(), "fidmmodel", this.getBizAppId());
			this.getPageCache().put(ANISISPERM, perm);
			// A permission of "2" disables delete and copy; any other value enables them.
			if (StringUtils.equals("2", perm)) {
				this.getView().setEnable(false, BTN_DELETE, BTN_COPY);
			} else {
				this.getView().setEnable(true, BTN_DELETE, BTN_COPY);
			}
		} else {
			this.getView().setEnable(true, BTN_DELETE, BTN_COPY);
		}
	}

	private List<Long> getNoPermIds(Long modelId) {
		List<Long> noPerms = new ArrayList<>();
		// getNoPermIds feeds setBillListFilter, using the app id from the form's show parameter.
		noPerms.addAll(PermClassEntityHelper
				.getDiscPermissionMap("far_themeanalysis", modelId, this.getUserId(),
						this.getView().getFormShowParameter().getAppId())
				.get("1"));
		return noPerms;
	}
	
	private void writeOpLog(OperationResult result, OperationName opName, ListSelectedRow selectedRow) {
		// Logs an empty number when no row was selected.
		String number = selectedRow != null ? selectedRow.getNumber() : "";
		super.writeOpLog(OperationCategory.THEMEANLYSIS, opName, result, "far_themeanalysis", number);
	}
	
}
