/*
 * List form of configuration parameters, split across a global tab and a local tab. The selected
 * tab key is kept in the page cache under KEY_PAGENAME: afterCreateNewData sets it to the global
 * tab, tabSelected replaces it, and refresh reads it to choose which rows to load. Each load
 * repairs the stored items, fetches the list for the chosen model (0 for global) and the business
 * app, replaces every grid row, then disables the grid. Clicking a row opens the edit view for
 * that row's number, and a return under fidm_configsetting shows a success notice and reloads.
 */
package kd.epm.far.formplugin.common.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * 披露参数设置列表界面
 *
 */
public class DMConfigListPlugin extends AbstractBaseDMFormPlugin implements TabSelectListener, RowClickEventListener {

	private static final String DMMODEL        = "model";

	/**
	 * These are the keys of the two tab pages, and also the values stored in the page cache to
	 * mark which one is current.
	 */
	private static final String GLOBALPARAMETER       = "globalparameter";//参数
	private static final String LOCALPAAPMETER        = "localparameter";//参数

	/**
	 * 缓存当前页签标识
	 */
	private static final String KEY_PAGENAME          = "KEY_PAGENAME";

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DMConfigListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit edit = getControl(DMMODEL);
		edit.addBeforeF7SelectListener(this);

		Tab tab = (Tab) this.getControl("tabap");
		tab.addTabSelectListener(this);

		addItemClickListeners("toolbarap");
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addRowClickListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 默认显示主页
		getView().setVisible(false, new String[] { LOCALPAAPMETER });
		// The form starts on the global tab. The local page and the model picker are hidden
		// because global rows load with model id 0.
		getView().setVisible(false, new String[] { "model" });

		// 缓存标记：参数
		this.getPageCache().put(KEY_PAGENAME, GLOBALPARAMETER);

		refresh();

	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("close".equals(key)) {
			getView().close();
		} else if ("refresh".equals(key)) {
			refresh();
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		DynamicObject curRow = this.getModel().getEntryRowEntity("entryentity", evt.getRow());
		if(curRow != null) {
			// Global rows open with model id 0, matching the id the global list was loaded with.
			// Local rows open with the source model id, together with the clicked row's number.
			DMConfigServiceHelper.openEidtView(this.getView(), this, GLOBALPARAMETER.equals(getPageCache().get(KEY_PAGENAME)) ? 0L : getSourceModelId(), curRow.getString("number"));
		}
	}

	private void refresh() {
		// This throws if the cache key is absent, so afterCreateNewData must store it before the
		// first refresh.
		boolean isAll = this.getPageCache().get(KEY_PAGENAME).equals(GLOBALPARAMETER);

		// On the local tab the selected model is passed. A null model makes initEntryRows fall
		// back to id 0.
		initEntryRows(isAll ? null : this.getDMModel());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		// Only a close of the fidm_configsetting action that carries return data triggers the
		// notice and reload; a dialog closed without data changes nothing.
		if ("fidm_configsetting".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","DMConfigListPlugin_0",
					"epm-far-formplugin", new Object[0]));
			refresh();
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {

		// 切换后，缓存标记也相应变化
		this.getPageCache().put(KEY_PAGENAME, tabSelectEvent.getTabKey());

		// The model picker is shown only while the local tab is selected; the tab key is compared
		// case-insensitively.
		getView().setVisible(LOCALPAAPMETER.equalsIgnoreCase(tabSelectEvent.getTabKey()), new String[] { "model" });

		refresh();

	}

	/**
	 * 重新进行查询并展示数据
	 */
	private void initEntryRows(ModelInfo dmModel) {
		Long modelId = 0L;
		if (dmModel != null) {
			modelId = dmModel.getModelId();
		}

		// repair runs on every load, before the list is read.
		DMConfigServiceHelper.repair();

		String bizAppId = this.getBizAppId();
		boolean hasPerm =
				PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), bizAppId,
						"fidm_configsettinglist");	// 具有查看权限

		TableValueSetter ts = null;
		List<Map<String, Object>> list = DMConfigServiceHelper.getList(modelId, bizAppId);
		// Without view permission on fidm_configsettinglist, the fetched list is replaced by an
		// empty one and the grid ends up empty.
		if (!hasPerm)
		{
			list = new ArrayList<>(1);
		}

		if (list.size() > 0) {
			ts = new TableValueSetter();
			int index = 0;
			for (Map<String, Object> item : list) {
				ts.set("number", item.get("number").toString(), index);
				ts.set("name", item.get("name").toString(), index);
				// Each value is read with toString, so every listed key must be present and
				// non-null. The two time columns are cast to Date instead.
				ts.set("configname", item.get("configname").toString(), index);
				ts.set("description", item.get("description").toString(), index);
				ts.set("creator", item.get("creator").toString(), index);
				ts.set("createtime", (Date)item.get("createtime"), index);
				ts.set("modifier", item.get("modifier").toString(), index);
				ts.set("modifytime",(Date)item.get("modifytime"), index);
				index++;
			}
		}

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Old rows are always removed first, so switching tabs never mixes the two lists. New rows
		// are added only when some were found.
		model.deleteEntryData("entryentity");
		if (ts != null) {
			model.batchCreateNewEntryRow("entryentity", ts);
		}
		// Marking the model unchanged keeps this programmatic rebuild from counting as a user
		// edit.
		model.setDataChanged(false);

		EntryGrid entryGrid = getView().getControl("entryentity");
		entryGrid.setPageIndex(1);
		entryGrid.clearEntryState();// 切换分录时，需清除界面行选中状态，避免影响后续业务操作
		// The grid is disabled for direct editing; changes go through the edit view opened from
		// entryRowClick.
		getView().setEnable(false, new String[] { "entryentity" });
	}

	@Override
	public String getModelSign() {
		return DMMODEL;
	}
}
