/*
 * Drives the report list page: a catalog tree of templates, dimension member pickers (F7) built
 * for the selected model, status check boxes and a bill list of reports. Picking a model, a tree
 * node, a member or a status box each ends in refreshBillList. refreshBillList makes the list call
 * setFilter, which builds the query and saves it in the page cache; afterBindData reads that saved
 * query back to fill the archive and status count labels. Most state lives in the page cache:
 * model id, focus and root node ids, the tree list JSON, serialized member permissions and several
 * flags. Toolbar actions, confirm dialogs and pop-up forms report back through itemClick,
 * confirmCallBack and closedCallBack.
 */
package kd.epm.far.formplugin.disclosure.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.far.business.bcm.dto.BcmPermService;
import kd.epm.far.business.common.config.DMConfigServiceHelper;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.strategy.ModelStrategy;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.emr.EMRF7Helper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.design.DisclosurePageJumpHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.report.ReportFlowStatusHelper;
import kd.epm.far.business.fidm.report.dto.GenerateFormInput;
import kd.epm.far.business.fidm.report.dto.GenerateFormResult;
import kd.epm.far.business.fidm.report.dto.GenerateResult;
import kd.epm.far.business.fidm.report.dto.MyReportListInput;
import kd.epm.far.business.fidm.report.dto.ReportDownloadInput;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormResult;
import kd.epm.far.business.fidm.task.DisclosureTaskHepler;
import kd.epm.far.business.fidm.task.dto.GenerateTaskInput;
import kd.epm.far.business.fidm.task.dto.GenerateTaskResult;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskInput;
import kd.epm.far.business.fidm.task.dto.ReportDownloadTaskResult;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.ObjectSerialUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.dynamic.DynamicPage;
import kd.epm.far.formplugin.common.f7.MutipleMemberF7Helper;
import kd.epm.far.formplugin.emr.adapter.EMRReportListAdapterHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇报多维主界面插件
 */
public class ReportListPlugin extends AbstractBaseDMListPlugin
		implements DynamicPage, TreeNodeClickListener, HyperLinkClickListener,
		CreateListColumnsListener, InetConsumerService {

	/**
	 * Field key of the model selector; a change to it rebuilds the model controls, tree, pickers
	 * and list in propertyChanged.
	 */
	public static final String MODEL = "model";
	protected static final String TREEVIEW = "treeview";
	public final static String FLEXPANELAP = "f7flex";
	public final static String F7AREA = "f7area";
	/**
	 * Field key of the EB dataset combo; only EB models show it, and it is used both as a list
	 * filter and when building single-member pickers.
	 */
	protected final static String EBDATASET = "ebdataset";
	private final static String BILL_LIST_AP = "billlistap";
	private final static String TEMPLATE = "template";

	/**
	 * 判断是否通过树形结构改变的
	 */
	private static final String TREENODECLICKFLAG = "treenodeclick";
    /**
     * 保存当前F7成员 全部成员权限
     */
    protected static final String KEY_DIMMEBERPERMLIST = "key_dimmeberpermlist";

	/**
	 * Status check boxes; BOX_ALL is deliberately not in FlowControls, so loops over that map
	 * touch only the four concrete statuses.
	 */
	protected static final String BOX_ALL = "box_all";
	protected static final String BOX_UNCOMMIT = "box_uncommit";
	protected static final String BOX_COMMITED = "box_commited";
	protected static final String BOX_AUDIT = "box_audit";
	protected static final String BOX_BACKED = "box_backed";
	/**
	 * Maps each status box key to the report status value it filters on; LinkedHashMap keeps
	 * insertion order, so label updates and the status filter walk the boxes in this order.
	 */
	public static final Map<String, String> FlowControls = new LinkedHashMap<String, String>(){
		{
			put(BOX_UNCOMMIT, MyReportStatusEnum.UNCOMMIT.getValue());
			put(BOX_COMMITED, MyReportStatusEnum.COMMITED.getValue());
			put(BOX_AUDIT, MyReportStatusEnum.AUDITED.getValue());
			put(BOX_BACKED, MyReportStatusEnum.BACKED.getValue());
		}
	};
	/**
	 * Page cache flag set while refreshFlowControl is changing box values, so nested calls that
	 * arrive during that window return at once.
	 */
	protected final static String KEY_FLOWCONTROLS_VALUE_LOCK = "key_flowcontrols_value_lock";
	/**
	 * 保存当前Query 查询条件
	 */
	protected static final String KEY_QUARYDATAFILTERS = "key_quarydatafilters";

	/**
	 * Present in the page cache only after refreshBillList(true); afterBindData recounts the
	 * status labels only while it is there.
	 */
	protected static final String KEY_FLOWCONTROLS_RESET = "key_flowcontrols_reset";
	// action
	private final static String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";

	/**
	 * resetAppId runs before super.initialize so the base class sees the app id; the bill list is
	 * bound to fidm_report and gets this plugin as column listener, which routes column setup to
	 * createListColumns.
	 */
	@Override
	public void initialize() {
		DisclosureFormHelper.resetAppId(getView());
		super.initialize();
		BillList billList = getView().getControl(BILL_LIST_AP);
		billList.setBillFormId("fidm_report");
		billList.addCreateListColumnsListener(this);
	}

	/**
	 * Wires tree clicks, hyperlinks, row clicks and the list filter to this plugin, and resets the
	 * tree-click flag to "0" so a later member change in propertyChanged may refresh the list.
	 */
	@Override
	public void registerListener(EventObject e) {
		DisclosureFormHelper.resetAppId(getView());
		super.registerListener(e);
		TreeView templateTree = getControl(TREEVIEW);
		getPageCache().put(TREENODECLICKFLAG, "0");
		templateTree.addTreeNodeClickListener(this);

		BillList billList = getView().getControl(BILL_LIST_AP);
		billList.setBillFormId("fidm_report");
		billList.addHyperClickListener(this);
		billList.addListRowClickListener(this);
		billList.addSetFilterListener(this::setFilter);

	}

	/**
	 * Stores the clicked node as the focus catalog, sets the tree-click flag to "1" and reloads
	 * the list; setFilter reads the focus node to choose which templates' reports to show.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		setFocusCataLog(evt.getNodeId().toString());
		getPageCache().put(TREENODECLICKFLAG, "1");
		refreshBillList(true);
	}

	/**
	 * Enables or disables all the report-changing toolbar items together: delete, the more-actions
	 * bar item and the six workflow buttons.
	 */
	private void setButtonEnable(Boolean status) {
		this.getView().setEnable(status,
				"delete",
				"baritemap",
				"btn_submit",
				"btn_back",
				"btn_audit",
				"btn_unaudit",
				"btn_archiver",
				"btn_cancelarchiver");
	}

	/**
	 * With no focus node, or a node whose catalog is not read-only, the buttons are enabled; only
	 * a read-only focus catalog disables them.
	 */
	protected void refreshControl() {
		String nodeId = getFocusCataLog();
		if (!StringUtils.isEmpty(nodeId) && isCataLogReadOnly(nodeId)) {
			setButtonEnable(false);
		} else {
			setButtonEnable(true);
		}
	}

	/**
	 * 新建数据后，初始化界面并刷新列表
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		DisclosureFormHelper.resetAppId(getView());
		initModel();
		super.afterCreateNewData(e);
		initModelControl();
		initTree(null);
		initF7();
		getView().setVisible(false,"report_cat");
		DMConfigServiceHelper.repair();
		refreshBillList(true);
	}

	/**
	 * Caches the members picked for one field or dimension under a key built from its id, e.g. id
	 * 42 gives "preview_emr_single_member_42"; an empty or null list removes the entry and an
	 * invalid id does nothing.
	 */
	protected void setSingleMemberList(Long fieldOrDimId, List<DimMemberInfo> selectedMembers) {
		if (!LongUtil.isvalidLong(fieldOrDimId)) {
			return;
		}
		String key = "preview_emr_single_member_" + fieldOrDimId;
		if ((selectedMembers == null) || (selectedMembers.size() == 0)) {
			getPageCache().remove(key);
		} else {
			getPageCache().put(key, ObjectSerialUtil.toByteSerialized(selectedMembers));
		}
	}

	/**
	 * Takes a member-picker message, stores the picked members for that field, then reloads the
	 * list so the new members take part in the filter.
	 */
	public EpbsOperationResult receiveMessage(IContext context) {
		EMRF7Helper.receiveMessage(context, f7ItemValue -> {
			setSingleMemberList(f7ItemValue.getFieldId(), EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers()));
			refreshBillList(true);
		});
		return new EpbsOperationResult();
	}

	/**
	 * 初始化模型控件
	 */
	private void initModel() {
		// A model id in the form's input parameter takes precedence over the user's stored choice;
		// if the input asks for it, the model field is hidden as well.
		Long dmModelId = getUserSelect();
		MyReportListInput input = getFormInputParam();
		if (input != null) {
			dmModelId = input.getDmModelId();
			if (input.isHideModel()) {
				getView().setVisible(false, MODEL);
			}
		}
		// A null or zero id leaves the field and the "dmmodelid" cache entry unset, so initF7
		// later finds no valid model and builds no pickers.
		if (dmModelId != null && dmModelId != 0) {
			getModel().setValue(MODEL, dmModelId);
			getPageCache().put("dmmodelid", String.valueOf(dmModelId));
		}
	}

	/**
	 * 初始化模型，根据模型设置显示隐藏对应字段
	 */
	private void initModelControl() {
		// Works out which model-specific controls to show: EB models get the dataset combo, EMR
		// models get the emrdomain field, and all other types get neither.
		Long dmModelId = getDMModelId();
		boolean isShowEbdataset = false;
		boolean isShowBizModel = false;
		if (LongUtil.isvalidLong(dmModelId)) {
			ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
			ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
			if (DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())) {
				isShowEbdataset = true;
                setEBDataSetComboEdit(dmModelId);
			} else if (DisModelTypeEnum.EMR.getType().equals(modelInfo.getModelType())) {
				isShowBizModel = true;
                EMRReportListAdapterHelper.setEMRBizModelComboEdit(this, dmModelId);
			}
		}
		// The dataset value is cleared on every call, so switching models never carries a dataset
		// from the previous model into the filter.
		getModel().setValue(EBDATASET, null);
		getView().setVisible(isShowEbdataset, EBDATASET);
		getView().setVisible(isShowBizModel, "emrdomain");
		// EMR models hide the report-query and batch-generate entries; every other model type
		// shows them.
		getView().setVisible(!isShowBizModel,
				"baritemap_reportquery",
				"batchgeneratereport"
				);
	}

	private void setEBDataSetComboEdit(Long dmModelId) {
		// 判断是否有eb数据集控件
		Control ebPanel = getControl(EBDATASET);
		if (ebPanel == null) {
			return;
		}
		// Fills the combo from the datasets of the EB model's shownumber, using each dataset's
		// name as the label and its number as the value; with no datasets the combo is left with
		// an empty item list.
		ComboEdit comboEdit = (ComboEdit) getControl(EBDATASET);
		DynamicObject model = ModelStrategy.getStrategy(DisModelTypeEnum.EB).getModel(dmModelId);
		List<EbDataset> datasets = EbServiceHelper.getDataset(model.getString("shownumber"));
		List<ComboItem> items = Lists.newArrayListWithExpectedSize(datasets.size());
		if (CollectionUtils.isEmpty(datasets)) {
			comboEdit.setComboItems(items);
			return;
		}
		for (EbDataset data : datasets) {
			items.add(new ComboItem(new LocaleString(data.getName()), data.getNumber()));
		}
		comboEdit.setComboItems(items);
		getView().setVisible(true, EBDATASET);
	}

	/**
	 * Reads the model id that initModel cached, not the value currently in the model field.
	 */
	protected Long getDmModelId() {
		return LongUtil.toLong(getPageCache().get("dmmodelid"));
	}

	protected String getFocusCataLog() {
		String nodeId = getPageCache().get("focusnodeid");
		return nodeId;
	}

	protected void setFocusCataLog(String nodeId) {
		if (StringUtils.isEmpty(nodeId)) {
			getPageCache().remove("focusnodeid");
		} else {
			getPageCache().put("focusnodeid", nodeId);
		}
	}

	/**
	 * Root node id of the catalog tree, saved by initTree.
	 */
	protected String getRootNode() {
		String nodeId = getPageCache().get("headnodeid");
		return nodeId;
	}

	protected void setRootNode(String nodeId) {
		if (StringUtils.isEmpty(nodeId)) {
			getPageCache().remove("headnodeid");
		} else {
			getPageCache().put("headnodeid", nodeId);
		}
	}

	/**
	 * 树形控件的模板集合
	 *
	 * @return
	 */
	protected List<DisclosureTreeDto> getTreeList() {
		String data = getPageCache().get("treelist");
		if (StringUtils.isEmpty(data)) {
			return new ArrayList<>(1);
		}
		return JSONArray.parseArray(data, DisclosureTreeDto.class);
	}

	/**
	 * 树形控件的模板集合
	 *
	 * @param templatecatalogs
	 */
	protected void setTreeList(List<DisclosureTreeDto> templatecatalogs) {
		// An empty or null list removes the cache key, which getTreeList then reads back as an
		// empty list.
		if (templatecatalogs == null || templatecatalogs.size() == 0) {
			getPageCache().remove("treelist");
		} else {
			getPageCache().put("treelist", JSON.toJSONString(templatecatalogs));
		}
	}

	/**
	 * 展开树形结构所有节点
	 */
	private void initTree(String focusNodeId) {
		// Builds the catalog tree the user may see, optionally narrowed to the template ids from
		// the form input, and refocuses focusNodeId if it is still present, otherwise the root.
		List<Long> limitTempalteIds = new ArrayList<>(1);
		MyReportListInput input = getFormInputParam();
		if (input != null) {
			limitTempalteIds = input.getLimitTemplateIds();
		}
		Long dmModelId = getDMModelId();
		List<DisclosureTreeDto> templatecatalogs = PermClassReportHelper.getReportTreeList(dmModelId, AppCatalogTypeEnum.FIDM_CATALOG.getType(), limitTempalteIds);
		DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(templatecatalogs);
		// With no root in the permitted catalogs the tree control and the cached ids are left
		// untouched.
		if (rootDto == null) {
			return;
		}
		TreeNode root = new TreeNode();
		root.setId(rootDto.getId());
		root.setParentid("");
		// The root's caption comes from the catalog type of the current business app, not from the
		// root node itself.
		root.setText(DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getName());
		if (StringUtils.isNotEmpty(rootDto.getIcon())) {
			root.setIcon(rootDto.getIcon());
		}
		DisclosureTreeHelper.setEntryNode(root, templatecatalogs, rootDto.getId());
		DisclosureTreeHelper.spreadAllNode(root);

		setTreeList(templatecatalogs);
		//展示树形菜单
		TreeView tree = getControl(TREEVIEW);
		// All nodes are cleared first, so repeated calls, such as a refresh, rebuild the tree
		// rather than appending to it.
		tree.deleteAllNodes();
		tree.addNode(root);
		TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);
		if (focusNode == null) {
			focusNode = root;
		}
		tree.focusNode(focusNode);
		// Root and focus ids go to the page cache, where setFilter, refreshControl and itemClick
		// read them.
		setRootNode(rootDto.getId());
		setFocusCataLog(focusNode.getId());
	}

	/**
	 * true means a full refresh: BOX_ALL is ticked and the reset flag set so afterBindData
	 * recounts every status label; false keeps the current box choices and leaves the counts as
	 * they are.
	 */
	public void refreshBillList(boolean isRefreshFlowContrl) {
		if (isRefreshFlowContrl) {
			getModel().setValue(BOX_ALL, true);
			getPageCache().put(KEY_FLOWCONTROLS_RESET, "1");
		} else {
			getPageCache().remove(KEY_FLOWCONTROLS_RESET);
		}
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		// Clears the selection so buttons enabled for earlier rows do not act on rows that may no
		// longer be listed; the filter and bind listeners are attached again before refresh, and
		// refreshControl then sets the buttons from the focus catalog.
		billList.setClearSelection(true);
		billList.addSetFilterListener(this::setFilter);
		billList.addAfterBindDataListener(this::afterBindData);
		billList.refresh();
		this.refreshControl();
	}

	/**
	 * 遍历集合，根据关系表找到终极叶子节点
	 *
	 * @param focusNodeId
	 * @param relationMap
	 * @return
	 */
	private Set<Long> findLeafNodeList(Long focusNodeId, SetMultimap<Long, Long> relationMap) {
		// Returns the leaf ids below focusNodeId by recursing through the parent-to-children map.
		// Example: with 1→{2,3} and 2→{4}, node 1 gives {3,4}, and a node with no children gives
		// just itself.
		Set<Long> leafNodeId = new HashSet<>(16);
		// 如果没有子节点，自己就是子节点
		if (relationMap.get(focusNodeId) == null || relationMap.get(focusNodeId).size() == 0) {
			leafNodeId.add(focusNodeId);
			return leafNodeId;
		} else { // 如果有子节点，找子节点
			Set<Long> childNodeList = relationMap.get(focusNodeId);
			for (Long childNode : childNodeList) {
				leafNodeId.addAll(findLeafNodeList(childNode, relationMap));
			}
		}
		return leafNodeId;
	}

	/**
	 * 构建树形关系
	 *
	 * @return
	 */
	private SetMultimap<Long, Long> buildRelationMap() {
		// Maps each cached tree node's parent id to its own id; HashMultimap keeps every child of
		// a parent and drops a repeated pair.
		SetMultimap<Long, Long> relationMap = HashMultimap.create();
		List<DisclosureTreeDto> treeList = getTreeList();
		for (DisclosureTreeDto tree : treeList) {
			Long parent = LongUtil.toLong(tree.getParentId());
			relationMap.put(parent, LongUtil.toLong(tree.getId()));
		}
		return relationMap;
	}
	/**
	 * A catalog is read-only only when its node is in the cached tree and its permission class
	 * type equals the READ index, case-insensitively; an unknown node counts as writable.
	 */
	protected boolean isCataLogReadOnly(String nodeId){

		List<DisclosureTreeDto> treeDtos=getTreeList();
		DisclosureTreeDto treeDto=DisclosureTreeHelper.findDtoById(treeDtos,nodeId);
		if(treeDto == null ){
			return false;
		}
		if(DataTypeEnum.READ.getIndex().equalsIgnoreCase(treeDto.getPermClassType())){
			return  true;
		}
		return false;
	}

	/**
	 * 选中多行数据
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// With rows selected, the buttons stay enabled only if every selected report has write
		// permission; a single report with no permission or read permission disables them all.
		super.listRowClick(evt);
		BillList billList = getView().getControl(BILL_LIST_AP);
		String nodeId = getFocusCataLog();
		boolean cateLogReadOnly = isCataLogReadOnly(nodeId);
		if (billList.getSelectedRows().size() > 0) {
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();

			Map<Long, String> reportPermMap = PermClassReportHelper.getReportPermMap(getDMModelId(),
					TypeUtils.convertValueToLongList(selectNodeIds));

			boolean isWrite = true;
			for (Map.Entry<Long,String> cateEntry : reportPermMap.entrySet()) {
				if (PermClassBaseHelper.isNoPerm(cateEntry.getValue())||PermClassBaseHelper.isReadPerm(cateEntry.getValue())) {
					isWrite = false;
					break;
				}
			}
			if (isWrite) {
				setButtonEnable(true);
			}
			else{
				setButtonEnable(false);
			}
		} else if (billList.getSelectedRows().size() == 0 && !cateLogReadOnly) { // 没有选中
			setButtonEnable(true);
		}
	}

	/**
	 * Empties the values of all dimension picker fields on the page.
	 */
	private void refreshPageF7() {
		MutipleMemberF7Helper.resetEmpty(this, getModel());
	}

	/**
	 * 初始化MEF7成员控件
	 */

	private void initF7() {
		// Reads the model id from the page cache, so initModel must have stored it; without a
		// valid id no picker area is built.
		Long dmModelId = LongUtil.toLong(getPageCache().get("dmmodelid"));
		if (!LongUtil.isvalidLong(dmModelId)) {
			return;
		}
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);

		// EMR models use their own picker area (F7AREA); other models get a generated dimension
		// panel in FLEXPANELAP, and only one of the two is visible.
		if (DisModelTypeEnum.EMR.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
			EMRReportListAdapterHelper.initF7(this, dmModelId);
			getView().setVisible(true, F7AREA);
			getView().setVisible(false, FLEXPANELAP);
		} else {
			List<DimensionInfo> allDims = modelStrategyEx.getDim().getDimList();
			List<DimensionInfo> filterDims = new ArrayList<>(allDims.size());

			String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
			if (DisModelTypeEnum.EB.getType().equals(modelType)) {
				// EB models keep dimensions whose number is in EPMDIM, in the model's own order;
				// other models walk BCMDIM in that list's order and add each dimension the model
				// has, skipping those it lacks.
				filterDims = allDims.stream().filter(m -> TypeUtils.containsIgnore(DisclosureReportHelper.EPMDIM, m.getNumber())).collect(Collectors.toList());
			} else {
				for (String dimNumber : DisclosureReportHelper.BCMDIM) {
					DimensionInfo find = allDims.stream().filter(m -> dimNumber.equalsIgnoreCase(m.getNumber())).findFirst().orElse(null);
					if (find != null) {
						filterDims.add(find);
					}
				}
			}
			List<MutilF7DimsionInfo> mutilF7DimsionInfos = new ArrayList<>(filterDims.size());
			for (DimensionInfo dim : filterDims) {
				MutilF7DimsionInfo mutilF7DimsionInfo = new MutilF7DimsionInfo();
				mutilF7DimsionInfo.setDimensionInfo(dim);
				mutilF7DimsionInfo.setMutil(false);
				// Only the Entity dimension allows several members; the field sign is the
				// lower-cased dimension number plus "_f7", so Entity becomes "entity_f7", the key
				// that click listens for.
				if (dim.getNumber().equalsIgnoreCase("Entity")) {
					mutilF7DimsionInfo.setMutil(true);
				}
				mutilF7DimsionInfo.setF7Sgin(dim.getNumber().toLowerCase() + "_f7");
				mutilF7DimsionInfos.add(mutilF7DimsionInfo);
			}
			MutipleMemberF7Helper.createDimensionPage(this, this, FLEXPANELAP, mutilF7DimsionInfos, MutipleMemberF7Helper.PageEnum.ReportList);
			// 初始化成员权限信息
			saveDimMemberPerms();
			getView().setVisible(false, F7AREA);
			getView().setVisible(true, FLEXPANELAP);
		}

	}

    /**
     * 获取维度F7成员权限
	 *
	 * @return
     */
    private QFilter getDimMemberPerms() {
		// Joins each picker dimension's member permission filter with AND, using the column name
		// the model type maps that dimension to; if no dimension has a filter the result is null.
		Long dmModelId = LongUtil.toLong(getPageCache().get("dmmodelid"));
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
		List<MutilF7DimsionInfo> mutilF7DimsionInfos = MutipleMemberF7Helper.getMutilF7DimsionInfos(this);
		QFilter qFilter = null;
		for (MutilF7DimsionInfo mutilF7DimsionInfo : mutilF7DimsionInfos) {
			String columName = DisclosureReportHelper.changeDimNumber2F7Sign(mutilF7DimsionInfo.getDimensionInfo().getNumber(), modelType);

			//成员权限
			QFilter bcmQf = modelStrategyEx.getDimMember().getPerm(columName, mutilF7DimsionInfo.getDimensionInfo().getId());
			if (bcmQf != null) {
				if (qFilter == null) {
					qFilter = bcmQf;
				} else {
					qFilter.and(bcmQf);
				}
			}
		}
		return qFilter;
	}

    /**
     * 存储维度F7成员权限，存在redis
     */
	private void saveDimMemberPerms() {
		QFilter qFilter = getDimMemberPerms();
		// A null filter is stored as an empty string, which getDimMemberPermsFromRedis turns back
		// into null.
		getPageCache().put(KEY_DIMMEBERPERMLIST, qFilter == null ? "" : qFilter.toSerializedString());
	}

	/**
	 * 获取F7维度成员权限
	 *
	 * @return
	 */
	public QFilter getDimMemberPermsFromRedis() {
		// Deserializes the cached permission filter; if that throws, the filter is computed again
		// and returned without being cached, so the next call tries the cache again.
		QFilter qFilter = null;
		String permStr = getPageCache().get(KEY_DIMMEBERPERMLIST);
		if (StringUtils.isEmpty(permStr)) {
			return null;
		}
		try {
			qFilter = QFilter.fromSerializedString(permStr);
		} catch (Exception ex) {
			log.error("dm myreportlist getDimMemberPermsFromRedis error:", ex);
			//异常后，在重新获取一次，不做缓存
			qFilter = getDimMemberPerms();
		}
		return qFilter;
	}

	@Override
	public void afterBindData(EventObject e) {
		// Counts reports by status and by archive flag using the query setFilter saved, so the
		// labels match what the list is filtered on.
		Map<String,Integer> statusMap = new HashMap<>(10);
		Map<String,Integer> isarchivedMap = new HashMap<>(10);
		String quryStr = getPageCache().get(KEY_QUARYDATAFILTERS);
		// Both archive counters start at zero, so the summary prints 0 rather than null when no
		// report of that kind exists or no query is saved.
		isarchivedMap.put(MyReportStatusEnum.ARCHIVED.getValue(), 0);
		isarchivedMap.put(MyReportStatusEnum.UNARCHIVE.getValue(), 0);
		if (!StringUtils.isEmpty(quryStr)) {
			List<QFilter> filters = DisclosureFormHelper.fromSerializedString(quryStr);
			if (filters.size() > 0) {
				Collection<DynamicObject> reports = BusinessDataServiceHelper.loadFromCache("fidm_report", "id,status,isarchived", filters.toArray(new QFilter[0])).values();
				for (DynamicObject report : reports) {
					String status = report.getString("status");
					Integer stautsItem = statusMap.get(status);
					// Each report adds one to its status count; a status seen for the first time
					// starts from 0, e.g. three uncommitted reports give that status 3.
					statusMap.put(status, (stautsItem == null ? 0 : stautsItem) + 1);

					String isarchived = report.getString("isarchived");
					Integer isarchivedItem = isarchivedMap.get(isarchived);
					isarchivedMap.put(isarchived, (isarchivedItem == null ? 0 : isarchivedItem) + 1);
				}
			}
		}
		String sumTips = String.format(ResManager.loadKDString("归档合计：%1s;  未归档合计：%2s","ReportListPlugin_30","epm-far-formplugin",new Object[0]),isarchivedMap.get(MyReportStatusEnum.ARCHIVED.getValue()),isarchivedMap.get(MyReportStatusEnum.UNARCHIVE.getValue()));
		setLabelText("lab_sumtips",sumTips);
		// Status labels are refreshed only after a full refresh, when BOX_ALL is ticked and the
		// query has no status filter, so they show totals for every status. Each box key maps to
		// its label by swapping the prefix, e.g. box_uncommit to lab_uncommit, and lab_all shows
		// the sum of the four.
		if (getPageCache().get(KEY_FLOWCONTROLS_RESET) != null) {
			int sum = 0;
			for (Map.Entry<String,String> controlFlag : FlowControls.entrySet()) {
				String labelName = controlFlag.getKey().replace("box_", "lab_");
				Integer item = statusMap.get(controlFlag.getValue());
				int labCount = item == null ? 0 : item;
				sum += labCount;
				setLabelText(labelName, "（" + labCount + "）");
			}
			setLabelText("lab_all", "（" + sum + "）");
		}
	}

	/**
	 * A missing label is skipped and any error from setting it is logged, so a bad label never
	 * stops the list from binding.
	 */
	private void setLabelText(String labelName, String text) {
		try {
			Label lab = getControl(labelName);
			if (lab != null) {
				lab.setText(text);
			}
		} catch (Exception ex) {
			log.error(" reports setValue  controlFlag error", ex);
		}
	}

	/**
	 * 添加模型成员f7
	 *
	 * @param e
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Builds controls only for keys that are fields of the generated dimension panel and
		// belong to a picker dimension; other keys fall through to the base handling in
		// getBcmControl.
		getBcmControl(e);
		if (getPage(getView()) != null) {
			Element c = getPage(getView()).findElementBySign(e.getKey());
			if (c != null) {
				String f7sign = e.getKey();
				MutilF7DimsionInfo find = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(this, f7sign);
				if (find == null) {
					return;
				}
				// A multi-select dimension gets a plain text field whose click opens the
				// multi-member picker in click; a single-select one gets a base-data member picker
				// built for the model and the current EB dataset.
				if (find.isMutil()) {
					TextEdit edit = new TextEdit();
					edit.setKey(e.getKey());
					edit.setModel(getModel());
					edit.setView(getView());
					edit.addClickListener(this);
					e.setControl(edit);
				} else {
					BasedataEdit f7 = new ModelStrategyEx(getDMModelId()).getDimensionF7().createSingleMemberF7(getView(), this,
							find.getDimensionInfo(), f7sign, null, false, DisclosureFormHelper.getFormControlValueStr(getModel().getValue(EBDATASET)));
					e.setControl(f7);
				}
			}
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// The model selector needs no member filtering; for other pickers, CM models add the
		// user's member permission filter on id before the helper applies its own selection rules.
		super.beforeF7Select(beforeF7SelectEvent);
		String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if (MODEL.equalsIgnoreCase(dimKey)) {
			return;
		}
		Long dmModelId = getDMModelId();
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		MutilF7DimsionInfo f7DimsionInfo = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(this, dimKey);

		List<QFilter> newFilterList = new ArrayList<>(10);
		//BCM模型成员权限数据过滤
		if (f7DimsionInfo != null && DisModelTypeEnum.CM.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
			// 权限
			BcmPermService bcmPermService = new BcmPermService(dmModelId, f7DimsionInfo.getDimensionInfo().getId());
			QFilter filter = bcmPermService.getPermQFilter("id");
			newFilterList.add(filter);
		}
		//权限指定成员显示
		MutipleMemberF7Helper.createBeforeF7Select(this, beforeF7SelectEvent, dmModelId, newFilterList);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// The tree-click flag is read before any handling, so a member change refreshes the list
		// only while the flag still reads "0".
		String treeNodeClickFlag = getPageCache().get(TREENODECLICKFLAG);
        EMRReportListAdapterHelper.propertyChanged(this, e);
		// A model change redoes the setup in the same order as afterCreateNewData, then empties
		// the old picker values before a full list refresh.
		if (MODEL.equals(name)) {
			initModelControl();
			initTree(null);
			initF7();
			refreshPageF7();
			refreshBillList(true);
		} else if (EBDATASET.equals(name)) {
			refreshBillList(true);
		} else if (name.startsWith("box_")) {
			refreshFlowControl(name);
		} else {
			MutilF7DimsionInfo f7DimsionInfo = MutipleMemberF7Helper.findMultiDimInfoByF7Sign(this, name);
			if (f7DimsionInfo != null) {
				// Clearing a multi-select field also clears its cached member selection, so the
				// emptied field stops filtering the list.
				if (f7DimsionInfo.isMutil() && (getModel().getValue(name) == null || getModel().getValue(name).toString().equals(""))) {
					MutipleMemberF7Helper.clearMultiDimInfoByF7Sign(this, name);
				}
				if ("0".equals(treeNodeClickFlag)) {
					refreshBillList(true);
				}
			}

		}
	}

	/**
	 * Keeps BOX_ALL and the status boxes in step, then refreshes the list while keeping the box
	 * choices. Ticking one status box sets BOX_ALL only when all four are ticked; changing BOX_ALL
	 * copies its value to all four.
	 */
	private void refreshFlowControl(String controlFlag) {
		if (StringUtils.isEmpty(controlFlag)) {
			return;
		}
		// While the lock is held, calls caused by the setValue calls below return at once instead
		// of cascading into more updates and refreshes.
		if (getPageCache().get(KEY_FLOWCONTROLS_VALUE_LOCK) != null) {
			return;
		}
		getPageCache().put(KEY_FLOWCONTROLS_VALUE_LOCK, "1");
		try {
			boolean currentControl = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(controlFlag));
			if (!controlFlag.toLowerCase().contains("all")) {
				boolean isAll = true;
				for (String itemFlag : FlowControls.keySet()) {// 设置其它值
					boolean itemFlagValue = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(itemFlag));
					if (!itemFlagValue) {
						isAll = false;
						break;
					}
				}
				getModel().setValue(BOX_ALL, isAll);
			} else {
				for (String itemFlag : FlowControls.keySet()) {// 设置其它值
					getModel().setValue(itemFlag, currentControl);
				}
			}
		} catch (Exception ex) {
			log.error("dm report update flowcontrol error", ex);
		} finally {
			getPageCache().remove(KEY_FLOWCONTROLS_VALUE_LOCK);
		}
		// false keeps the user's box choices and leaves the status counts unchanged.
		refreshBillList(false);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Every action needs a valid model; without one a tip is shown and nothing runs, including
		// actions that need no selection.
		super.itemClick(evt);
		String opKey = evt.getItemKey();
		BillList control = getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRowCollection = control.getSelectedRows();
		Long dmModelId = getDMModelId();
		if (!LongUtil.isvalidLong(dmModelId)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "epm-far-formplugin", new Object[]{}));
			return;
		}
		Long focusNodeId = LongUtil.toLong(getFocusCataLog());
		switch (opKey) {
		case "delete"://删除
			actionDelete();
			break;
			case "report_cat":
				if(selectedRowCollection.size()==0) {
					getView().showTipNotification(ResManager.loadKDString("请选择数据。","ReportListPlugin_31","epm-far-formplugin",new Object[0]));
					return;
				}
				DisclosurePageJumpHelper.openEditPage(getView(), LongUtil.toLong(selectedRowCollection.get(0).getPrimaryKeyValue()),dmModelId);
				break;
		case "baritemap_refresh"://刷新
			// Refresh rebuilds the tree while keeping the focused node if it still exists, then
			// does a full list refresh.
			initTree(getFocusCataLog());
			refreshBillList(true);
			break;
		case "generatereport"://生成
			// Generation needs the focused node to be in the cached tree; if it is not, the switch
			// ends without a message, and checkTemplate decides whether the node is a usable
			// template.
			if (LongUtil.isvalidLong(focusNodeId)) {
                List<DisclosureTreeDto> treeList = getTreeList();
                for (DisclosureTreeDto tree : treeList) {
                    if (focusNodeId.toString().equals(tree.getId())) {
                        checkTemplate(tree, focusNodeId.longValue(), "generate");
                        return;
                    }
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "ReportListPlugin_12", "epm-far-formplugin", new Object[]{}));
                return;
            }
			break;
		case "btn_submit"://提交
		case "btn_back"://驳回
		case "btn_audit"://审核
		case "btn_unaudit"://反审核
		case "btn_archiver"://归档
		case "btn_cancelarchiver"://取消归档
		    // 提交、驳回、审核、取消审核、归档、反归档;
			updateReportStatus(opKey);
			break;
		// 下载
		case "btn_downloadword":
		case "btn_downloadpdf":
			if(selectedRowCollection.size()==0) {
				getView().showTipNotification(ResManager.loadKDString("请选择数据。","ReportListPlugin_31","epm-far-formplugin",new Object[0]));
				return;
			}
			// Primary keys are cast straight to Long; the download runs as a background task whose
			// result comes back through closedCallBack under task_reportdownload_close_back.
			List<Object> reports = selectedRowCollection.stream().map(row->row.getPrimaryKeyValue()).collect(Collectors.toList());
			List<Long> ids = new ArrayList<>(reports.size());
			for (Object report : reports) {
				ids.add((Long)report);
			}
			ReportDownloadInput reportDownloadInput = new ReportDownloadInput();
			reportDownloadInput.setReportIds(ids);
			// The PDF button asks for pdf files and the Word button for docx; the files are always
			// zipped.
			reportDownloadInput.setFileType("btn_downloadpdf".equals(opKey) ? "pdf" : "docx");
			reportDownloadInput.setUrlPrefix(DisclosureFileHelper.getUrlPrefix());
			reportDownloadInput.setNeedZip(true);
			ReportDownloadTaskInput taskInput = new ReportDownloadTaskInput();
			taskInput.setInput(reportDownloadInput);
			DisclosureTaskHepler.reportDownloadDispatch(this, getView(), taskInput);
			break;
			case "batchgeneratereport"://批量生成
				if (LongUtil.isvalidLong(focusNodeId)) {
                    List<DisclosureTreeDto> treeListMap = getTreeList();
                    for (DisclosureTreeDto tree : treeListMap) {
                        if (focusNodeId.toString().equals(tree.getId())) {
                            checkTemplate(tree, focusNodeId.longValue(), "batchgenerate");
                            return;
                        }
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "ReportListPlugin_12", "epm-far-formplugin", new Object[]{}));
                    return;
                }
                break;
		case "report_edit":
			if(selectedRowCollection.size()==0) {
				getView().showTipNotification(ResManager.loadKDString("请选择数据。","ReportListPlugin_31","epm-far-formplugin",new Object[0]));
				return;
			}
			// When editing goes through the WPS client plugin only one row may be opened at a
			// time; other edit modes open one report page per selected row.
			String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
			if (openType.equals(OpenWordEnum.WPSPLUGIN.getType()) && selectedRowCollection.size() != 1) {
				getView().showTipNotification(ResManager.loadKDString("当前文件编辑方式为金山WPS客户端，请选择一行数据。",
						"ReportListPlugin_35",
						"epm-far-formplugin", new Object[0]));
				return;
			}
			for (ListSelectedRow row : selectedRowCollection) {
				 DisclosurePageJumpHelper.openReportPage(getView(), LongUtil.toLong(row.getPrimaryKeyValue()), dmModelId);
			}
			break;
		case "baritemap_reportquery":
			reportquery();
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		// Only the Entity text field opens the multi-member picker; its selection comes back in
		// closedCallBack as select_member_close.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("entity_f7".equals(key)) {
			MutipleMemberF7Helper.showMultiF7(this, getDMModelId(), "Entity", true, DisclosureFormHelper.getFormControlValueStr(getModel().getValue(EBDATASET)));
		}

	}

	/**
	 * 生成选择模板后的条件过滤
	 *
	 * @param tree
	 * @param focusNodeId
	 */
	private void checkTemplate(DisclosureTreeDto tree, Long focusNodeId, String operateMode) {
		// Generation goes ahead only for a template node that still exists, has at least one
		// chapter and is enabled; each failed check shows its own tip and stops.
		if ("template".equals(tree.getType())) {
			DynamicObject tmpl = BusinessDataServiceHelper.loadSingleFromCache(focusNodeId, "fidm_template", "status");
			if (tmpl == null) {
				getView().showTipNotification(ResManager.loadKDString("该模板已不存在。", "ReportListPlugin_23", "epm-far-formplugin", new Object[]{}));
				return;
			}
			if (!QueryServiceHelper.exists("fidm_chapter", new QFilter(TEMPLATE, "=", focusNodeId).toArray())) {
				getView().showTipNotification(ResManager.loadKDString("请先进入模板编辑页面，新增章节后再生成报告。", "DiscTemplateListPlugin_20", "epm-far-formplugin", new Object[0]));
				return;
			}
			if (tmpl.getBoolean("status")) {
				openGeneratePage(focusNodeId, getDMModelId(), operateMode);
			} else {
				getView().showTipNotification(ResManager.loadKDString("该模板已禁用，请先启用。", "ReportListPlugin_22", "epm-far-formplugin", new Object[]{}));
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择一个模板。", "ReportListPlugin_12", "epm-far-formplugin", new Object[]{}));
		}
	}

	/**
	 * Collects the selected report ids and hands them with opKey to the flow confirm form; with no
	 * selection a tip is shown and nothing is sent.
	 */
	private void updateReportStatus(String opKey) {
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
		List<Long> reportIds = new ArrayList<>(selectedRowCollection.size());
		for (ListSelectedRow row : selectedRowCollection) {
			reportIds.add(LongUtil.toLong(row.getPrimaryKeyValue()));
		}
		if (reportIds.size() <= 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportListPlugin_1", "epm-far-formplugin", new Object[0]));
			return;
		}
		ReportFlowStatusHelper.comfirmForm(getView(), this, reportIds, opKey);
	}


	/**
	 * Sums up a workflow run: with no errors a success toast shows the count; otherwise a message
	 * lists each error under a title with both counts, e.g. 3 done and 1 left. Both paths do a
	 * full list refresh.
	 */
	private void updateReportStatusResult(ReportFlowFormResult formResult) {
		if (formResult == null) {
			return;
		}
		int successCount = formResult.getSuccessResult().size();
		if (formResult.getErrorResult().size() == 0) {
			getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功%s条。", "ReportListPlugin_29", "epm-far-formplugin", new Object[0]), successCount));
			refreshBillList(true);
			return;
		}
		List<String> msgs = new ArrayList<>(formResult.getErrorResult().size() + 1);
		String title = String.format(ResManager.loadKDString("操作成功%1$s条，存在未处理记录%2$s条。","ReportListPlugin_34","epm-far-formplugin",new Object[0]),successCount,formResult.getErrorResult().size());
		for (Map.Entry<Long, String> item : formResult.getErrorResult().entrySet()) {
			msgs.add(item.getValue());
		}
		getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
		refreshBillList(true);
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
			case CALLBACKID_DEL_CONFIRM:
				if (mbce.getResult().equals(MessageBoxResult.Yes)) {
					actionDeleteResult();
				}
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Each branch matches the callback id that the form or task was opened with in this
		// plugin.
		switch (actionId) {
			case "fidm_fieldchangelog_list":
				refreshBillList(true);
				break;
			// The generate form returns a serialized GenerateFormResult string; after
			// deserializing, generation is dispatched as a background task that reports back as
			// task_general_close_back.
			case "fidm_report_generate":
				if (returnData != null) {
					GenerateFormResult genetateFormResult = (GenerateFormResult) deSerializedBytes((String)returnData);
					if (genetateFormResult == null) {
						return;
					}
					GenerateTaskInput generateTaskInput = new GenerateTaskInput();
					generateTaskInput.setGenetateFormResult(genetateFormResult);
					DisclosureTaskHepler.generateDispatch(this, getView(), generateTaskInput);
				}
				break;
			// A failed task shows its message; success with results shows a toast and refreshes
			// the list, and if the generate form asked to go to the report, the first generated
			// report's edit page opens after a permission check.
			case "task_general_close_back": {
				GenerateTaskResult generateTaskResult = DisclosureTaskHepler.getGeneralCallBackData(returnData);
				if (generateTaskResult == null) {
					return;
				}
				if (!generateTaskResult.getSuccess()) {
					getView().showTipNotification(generateTaskResult.getMessage());
					return;
				}
				List<GenerateResult> generateResults = generateTaskResult.getResult();
				if (generateResults == null || generateResults.size() == 0) {
					return;
				}
				getView().showSuccessNotification(ResManager.loadKDString("生成成功。", "ReportListPlugin_28", "epm-far-formplugin", new Object[0]));
				this.refreshBillList(true);
				if (generateResults.size() > 0) {
					GenerateResult firstResult = generateResults.get(0);
					if (generateTaskResult.getInput().getGenetateFormResult().getGoToReportDetail()) {
						this.checkPerm("report_cat");
						DisclosurePageJumpHelper.openEditPage(getView(), firstResult.getReportId(), getDMModelId());
					}
				}
			}
			break;
			case "select_member_close":
				// Writes the members chosen in the multi-member picker back into the page's
				// fields, using the model's current EB dataset.
				MutipleMemberF7Helper.setMemberNum(this, getModel(), getDMModelId(), getEbdataset(getDMModelId()), evt.getReturnData());
				break;
			// The flow commit page returns a ReportFlowFormResult object directly, not a
			// serialized string.
			case "fidm_flowcommitpage":
				if (evt.getReturnData() != null) {
					ReportFlowFormResult reportFlowFormResult = (ReportFlowFormResult) returnData;
					if (reportFlowFormResult != null) {
						this.updateReportStatusResult(reportFlowFormResult);
					}
				}
				break;
			// Download task results: a failure shows its message, a success starts the file
			// download.
			case "task_reportdownload_close_back":
				ReportDownloadTaskResult reportDownloadTaskResult = DisclosureTaskHepler.getReportDownloadCallBackData(returnData);
				if (reportDownloadTaskResult == null) {
					return;
				}
				if (!reportDownloadTaskResult.getSuccess()) {
					getView().showTipNotification(reportDownloadTaskResult.getMessage());
					return;
				}
				downloadFile(reportDownloadTaskResult);
				break;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillList list = (BillList)hyperLinkClickEvent.getSource();
		Object pkId = list.getFocusRowPkId();
		if ("status".equals(hyperLinkClickEvent.getFieldName()) || "isarchived".equals(hyperLinkClickEvent.getFieldName())) {
			openFlowListPage(pkId.toString(), hyperLinkClickEvent.getFieldName());
		} else if("name".equals(hyperLinkClickEvent.getFieldName())) {
			this.checkPerm("report_cat");
			DisclosurePageJumpHelper.openEditPage(getView(), LongUtil.toLong(pkId.toString()),getDMModelId());
		}
	}

	/**
	 * Opens the change log as a modal list filtered by model, report id and field key, sorted by
	 * dealtime; closing it triggers a full list refresh in closedCallBack.
	 */
	private void openFlowListPage(String entitykey, String fieldkey) {
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("fidm_fieldchangelog_list");
		QFilter qf = new QFilter("model", "=", getDMModelId());
		qf.and(new QFilter("entitykey", "=", LongUtil.toLong(entitykey)));
		qf.and(new QFilter("dealfieldkey", "=", fieldkey));
		ListFilterParameter filterParameter =  formShowParameter.getListFilterParameter();
		filterParameter.setFilter(qf);
		filterParameter.setOrderBy("dealtime");
		formShowParameter.setCustomParam("isCustom","1");
		formShowParameter.setCaption(ResManager.loadKDString("操作记录","ReportListPlugin_21","epm-far-formplugin",new Object[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "fidm_fieldchangelog_list"));
		getView().showForm(formShowParameter);
	}

	/**
	 * 删除
	 */
	private void actionDelete() {
		// Deletion first asks for confirmation; the actual delete runs in actionDeleteResult once
		// confirmCallBack sees Yes.
		Object[] selectedIds = getSelectedIds();
		if ((selectedIds == null) || (selectedIds.length == 0)) {
			getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ChapterRepositoryListPlugin_18", "epm-far-formplugin", new Object[0]));
			return;
		}
		getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ChapterRepositoryListPlugin_4", "epm-far-formplugin", new Object[0]), MessageBoxOptions.YesNo
				, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
	}

	private void actionDeleteResult() {
		String msg = "";
		Long dmModelId = getDMModelId();
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		// Deletes reports one by one; a failure shows that report's name and message and moves on
		// to the next, so one bad row does not stop the rest.
		List<Long> deleteSuccessIds = new ArrayList<>(billList.getSelectedRows().size());
		for (ListSelectedRow row : billList.getSelectedRows()) {
			Long reportId = LongUtil.toLong(row.getPrimaryKeyValue());
			try {
				ResultInfo resultInfo = DisclosureReportHelper.deleteReport(dmModelId, reportId);
				if (!resultInfo.isSuccess()) {
					msg = row.getName() + "：" + resultInfo.getMessage();
					getView().showTipNotification(msg);
					continue;
				}
				deleteSuccessIds.add(reportId);
			} catch (Exception ex) {
				throw ex;
			}
		}
		// The success toast appears only when at least one report was deleted, but the list is
		// refreshed either way.
		if (deleteSuccessIds.size() > 0) {
			msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "ChapterRepositoryListPlugin_20", "epm-far-formplugin", new Object[0]), deleteSuccessIds.size());
			getView().showSuccessNotification(msg);
		}
		refreshBillList(true);
	}

	/**
	 * Opens the generate form as a modal with the template, model and mode ("generate" or
	 * "batchgenerate"); the callback id equals the form id, fidm_report_generate, which
	 * closedCallBack matches.
	 */
	private void openGeneratePage(Long templateId, Long modelId, String type) {
		String formId = "fidm_report_generate";
		GenerateFormInput formInput = new GenerateFormInput();
		formInput.setDmModelId(modelId);
		formInput.setTemplateId(templateId);
		formInput.setOperType(type);
		FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formInput);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId(formId);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
		getView().showForm(formShowParameter);
	}

	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		// Without a valid model the columns are laid out as for a CM model.
		Long dmModelId = getDMModelId();
		String modelType = DisModelTypeEnum.CM.getType();
		if (LongUtil.isvalidLong(dmModelId)) {
			modelType = new ModelStrategyEx(dmModelId).getModel().getModelInfo().getModelType();
		}
		List<IListColumn> colnumlist = args.getListColumns();
		int index = 0;
		// index becomes the position of the template name column, so the model's dimension columns
		// follow it; with no such column they go in at positions 1 to 4. The param columns are
		// hidden here and shown again only for EMR models.
		for (IListColumn column : colnumlist) {
			if ("template.name".equals(column.getListFieldKey())) {
				index = colnumlist.indexOf(column);
			}
			if ("param".equals(column.getListFieldKey())) {
				column.setVisible(0);
			} else if ("paramnumber".equals(column.getListFieldKey())) {
				column.setVisible(0);
			}
		}
		if (DisModelTypeEnum.EB.getType().equals(modelType)) {
			// 数据类型
			ListColumn datatype = this.createListColumn("datatype.name", ResManager.loadKDString("数据类型", "ReportListPlugin_17", "epm-far-formplugin", new Object[0]), index + 1);
			colnumlist.add(index + 1, datatype);
			//组织
			ListColumn entity = this.createListColumn("epmentity.name", ResManager.loadKDString("组织", "ReportListPlugin_14", "epm-far-formplugin", new Object[0]), index + 2);
			colnumlist.add(index + 2, entity);
			//期间
			ListColumn version = this.createListColumn("budgetperiod.name", ResManager.loadKDString("预算期间", "ReportListPlugin_18", "epm-far-formplugin", new Object[0]), index + 3);
			colnumlist.add(index + 3, version);
			ListColumn budgetperiod = this.createListColumn("version.name", ResManager.loadKDString("版本", "ReportListPlugin_19", "epm-far-formplugin", new Object[0]), index + 4);
			colnumlist.add(index + 4, budgetperiod);
		} else if (DisModelTypeEnum.EMR.getType().equals(modelType)) {
			for (IListColumn column : colnumlist) {
				if ("param".equals(column.getListFieldKey())) {
					column.setVisible(1);
				} else if ("paramnumber".equals(column.getListFieldKey())) {
					column.setVisible(1);
				}
			}
		} else {
			//情景
			ListColumn scenario = this.createListColumn("scenario.name", ResManager.loadKDString("情景", "ReportListPlugin_13", "epm-far-formplugin", new Object[0]), index + 1);
			colnumlist.add(index + 1, scenario);
			//组织
			ListColumn entity = this.createListColumn("bcmentity.name", ResManager.loadKDString("组织", "ReportListPlugin_14", "epm-far-formplugin", new Object[0]), index + 2);
			colnumlist.add(index + 2, entity);
			//财年
			ListColumn year = this.createListColumn("year.name", ResManager.loadKDString("财年", "ReportListPlugin_15", "epm-far-formplugin", new Object[0]), index + 3);
			colnumlist.add(index + 3, year);
			//期间
			ListColumn period = this.createListColumn("period.name", ResManager.loadKDString("期间", "ReportListPlugin_16", "epm-far-formplugin", new Object[0]), index + 4);
			colnumlist.add(index + 4, period);
		}
	}

	/**
	 * Builds a sortable, filterable column in which the list field key, key and field name all
	 * equal key, with sequence colIndex and a width of 8%.
	 */
	private ListColumn createListColumn(String key, String caption, int colIndex) {
		ListColumn col = new ListColumn();
		col.setCaption(new LocaleString(caption));
		col.setColumnOrderAndFilter(true);
		col.setListFieldKey(key);
		col.setKey(key);
		col.setFieldName(key);
		col.setSeq(colIndex);
		col.setWidth(new LocaleString("8%"));
		return col;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Without a model or a valid focus node the condition 1 != 1 matches no row, and the saved
		// query is dropped so afterBindData shows zero counts.
		Long focusTemplateNodeId = LongUtil.toLong(getFocusCataLog());
		if (getModel().getValue(MODEL) == null || !LongUtil.isvalidLong(focusTemplateNodeId)) {
			e.getQFilters().add(new QFilter("1", "!=", 1));
			getPageCache().remove(KEY_QUARYDATAFILTERS);
			return;
		}
		Long dmModelId = getDMModelId();
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		//构建关系表
		SetMultimap<Long, Long> relationMap = HashMultimap.create();
		relationMap.putAll(buildRelationMap());
		//遍历集合寻找子节点
		Set<Long> leafNodeList = findLeafNodeList(focusTemplateNodeId, relationMap);
		QFilter qFilter = new QFilter(MODEL, "=", dmModelId);
		qFilter.and(new QFilter(TEMPLATE, "in", leafNodeList));
		qFilter.and(new QFilter("ispreview", "=", Boolean.FALSE));
		// Member choices, the EB dataset, EMR conditions, the status boxes and report permissions
		// are each added with AND only when they give a filter.
		QFilter f7QFilter = getPageF7Filter(dmModelId);
		if (f7QFilter != null) {
			qFilter.and(f7QFilter);
		}
		QFilter ebQfiler = getEBDatasetFilter(dmModelId);
		if (ebQfiler != null) {
			qFilter.and(ebQfiler);
		}
		if (DisModelTypeEnum.EMR.getType().equals(modelStrategyEx.getModel().getModelInfo().getModelType())) {
			QFilter emrQfiler = EMRReportListAdapterHelper.getQFilter(this, dmModelId, leafNodeList);
			if (emrQfiler != null) {
				qFilter.and(emrQfiler);
			}
		}
		QFilter flowFilter = getFlowStatusFilter();
		if (flowFilter != null) {
			qFilter.and(flowFilter);
		}
		Set<Long> noPermId = getNotPermClassReportIds(dmModelId);
		if (noPermId.size() > 0) {
			qFilter.and(new QFilter("id", "not in", noPermId));
		}
		e.getQFilters().add(qFilter);
		e.setOrderBy("name");
		// Saves the final filters so afterBindData can count reports by status and archive state
		// with the same conditions.
		getPageCache().put(KEY_QUARYDATAFILTERS, DisclosureFormHelper.toSerializedString(e.getQFilters()));
	}

	private QFilter getFlowStatusFilter() {
		// A ticked BOX_ALL, or all four status boxes ticked, adds no status condition; no box
		// ticked gives 1 != 1, which matches nothing; otherwise status must be one of the ticked
		// values, e.g. uncommitted and audited only.
		boolean all = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(BOX_ALL));
		if (all) {
			return null;
		}
		List<String> statusList = new ArrayList<>(10);
        for (Map.Entry<String, String> controlFlag : FlowControls.entrySet()) {
			boolean c = DisclosureFormHelper.getFormControlValueBool(getModel().getValue(controlFlag.getKey()));
			if (c) {
				statusList.add(controlFlag.getValue());
			}
		}
		if (statusList.size() == FlowControls.size()) {
			return null;
		}
		if (statusList.size() == 0) {
			QFilter qFilter = new QFilter("1", "!=", 1);
			return qFilter;
		}
		return new QFilter("status", "in", statusList);
	}


	private QFilter getPageF7Filter(Long dmModelId) {
		// Returns null when no picker has members chosen; otherwise each dimension with members
		// adds an "in" condition on the column its number maps to for this model type.
		List<MutilF7DimsionInfo> dimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(this, getModel(), dmModelId);
		if (dimsionInfos.size() == 0) {
			return null;
		}
		ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
		String modelType = modelStrategyEx.getModel().getModelInfo().getModelType();
		QFilter qFilter = new QFilter(MODEL, "=", dmModelId);
		for (MutilF7DimsionInfo dimsionInfo : dimsionInfos) {
			String columName = DisclosureReportHelper.changeDimNumber2F7Sign(dimsionInfo.getDimensionInfo().getNumber(), modelType);
			if (dimsionInfo.getNotRangeMemberInfos().size() > 0) {
				List<Long> memberIds = new ArrayList<>(1);
				// Entity members are looked up again by number to get their ids in this model,
				// while other dimensions use the ids stored in the selection directly.
				if ("Entity".equalsIgnoreCase(dimsionInfo.getDimensionInfo().getNumber())) {
					List<String> memberNumbers = dimsionInfo.getNotRangeMemberInfos().stream().map(m -> m.getMember().getNumber()).collect(Collectors.toList());
					List<DimMemberInfo> memberInfos = modelStrategyEx.getDimMember().getMemberIdsByNumber(dimsionInfo.getDimensionInfo(), memberNumbers);
					memberIds = memberInfos.stream().map(m -> m.getId()).collect(Collectors.toList());
				} else {
					memberIds = dimsionInfo.getNotRangeMemberInfos().stream().map(m -> m.getMember().getId()).collect(Collectors.toList());
				}
				// Dimensions that map to no column are skipped, so their choices do not narrow the
				// list.
				if (StringUtils.isNotEmpty(columName)) {
					qFilter.and(new QFilter(columName, "in", memberIds));
				}
			}
		}
		// 成员权限
        QFilter permList = getDimMemberPermsFromRedis();
		if (permList != null) {
			qFilter.and(permList);
		}

		return qFilter;
	}

	private QFilter getEBDatasetFilter(Long dmModelId) {
		String ebDataset = getEbdataset(dmModelId);
		if (StringUtils.isNotEmpty(ebDataset)) {
			return new QFilter(EBDATASET, "=", ebDataset);
		}
		return null;
	}

	/**
	 * Returns the chosen dataset only for EB models; any other or invalid model gives an empty
	 * string, so getEBDatasetFilter adds no condition.
	 */
	private String getEbdataset(Long dmModelId) {
		String ebDataset = "";
		if (LongUtil.isvalidLong(dmModelId)) {
			ModelStrategyEx modelStrategyEx = new ModelStrategyEx(dmModelId);
			ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
			if (DisModelTypeEnum.EB.getType().equals(modelInfo.getModelType())) {
				ebDataset = DisclosureFormHelper.getFormControlValueStr(getModel().getValue(EBDATASET));
			}
		}
		return ebDataset;
	}

	/**
	 * Writes an export log entry for each selected row, sends the zip URL to the client as a
	 * download action, and then lists any per-file problems the task reported.
	 */
	private void downloadFile(ReportDownloadTaskResult reportDownloadTaskResult) {
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		for (ListSelectedRow row : billList.getSelectedRows()) {
			this.writeOpLog(OperationResult.SUCCESS, OperationName.EXPORT, row);
		}
		this.getView().getService(IClientViewProxy.class).addAction("download", reportDownloadTaskResult.getResult().getZipUrl());

		List<String> strMessage = reportDownloadTaskResult.getResult().getTips();

		if (strMessage != null && strMessage.size() > 0) {
			String title = ResManager.loadKDString("文件下载异常信息","ReportListPlugin_36","epm-far-formplugin",new Object[0]);
			getView().showMessage(title, Joiner.on("\n").join(strMessage), MessageTypes.Default);
		}
	}

	/**
	 * Opens the report query page with the model, focus node, chosen dimensions and dataset, so it
	 * starts with the same scope as this list.
	 */
	private void reportquery() {
		Long dmModelId = getDMModelId();
		Long templateId = TypeUtils.convertValueToLong(getFocusCataLog());
		List<MutilF7DimsionInfo> mutilF7DimsionInfos = new ArrayList<>(10);
		if (LongUtil.isvalidLong(dmModelId)) {
			mutilF7DimsionInfos = MutipleMemberF7Helper.getRealMutilF7DimsionInfos(this, getModel(), dmModelId);
		}
		MyReportListInput reportListInput = new MyReportListInput(dmModelId, templateId, mutilF7DimsionInfos, getEbdataset(dmModelId));
		String formId = "fidm_report_query";
		FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(reportListInput);
		formShowParameter.setFormId(formId);
		formShowParameter.setParentPageId(this.getView().getPageId());
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
		formShowParameter.setCaption(ResManager.loadKDString("报告查询","ReportListPlugin_37","epm-far-formplugin",new Object[0]));
		getView().showForm(formShowParameter);
	}

	private Object[] getSelectedIds() {
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();
		return selectIds;
	}

	/**
	 * Ids of reports in permission classes the user cannot access; setFilter excludes them with
	 * "not in" only when the set is not empty.
	 */
	private Set<Long> getNotPermClassReportIds(Long dmModelId) {
		Set<Long> noPermIds = new HashSet<>(100);
		noPermIds.addAll(PermClassBaseHelper.getNoPermIds(dmModelId, "fidm", "fidm_report"));
		return noPermIds;
	}
	private MyReportListInput getFormInputParam() {
		return DisclosureFormHelper.getFormInputParam(this.getView(), MyReportListInput.class, false);
	}

	/**
	 * Logs under the report category for fidm_myreportlist, naming the report by the pinyin of its
	 * row name.
	 */
	private void writeOpLog(OperationResult result, OperationName opName, ListSelectedRow row) {
		super.writeOpLog(OperationCategory.REPORT, opName, result, "fidm_myreportlist", TypeUtils.toPinYinString(row.getName()));
	}
}
