/*
 * Manages CSV data sources for one dimension model: a left tree of categories from
 * far_csv_category, and a bill list of far_csv_baseinfo rows filtered by the selected node.
 * Clicking a node stores its id in the page cache under FOCUSNODEID and refilters the list. The
 * category buttons (add, modify, delete, move up, move down) and the toolbar items (new, refresh,
 * delete, enable, disable) read that cached id or the list selection. Modal forms and confirm
 * boxes report back through closedCallBack and confirmCallBack, keyed by callback ids. The page
 * cache holds the state shared between these calls: the focused node id, the root node id, the
 * serialized tree list and the id of a category waiting to be deleted.
 */
package kd.epm.far.formplugin.common.dataset;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.perm.PermissionHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.OpenStyleUtil;
import kd.epm.far.common.common.util.QFBuilder;

/**
 * TREELIST holds the same string as TREEVIEWAP, so the tree control key also serves as the
 * page-cache key for the serialized tree list that initTree and updateTreeView store.
 */
public class DataSetCSVListPlugin extends DatasetCSVTreeListPlugin {
    private static final String TREEVIEWAP = "treeviewap";
    /**
     * Id of the focused category node. It is written by node clicks, by createRootNode when asked
     * to cache, and again after a move; the buttons, the hyperlink handler and actionNew read it.
     */
    private static final String FOCUSNODEID = "focusnodeid";
    private static final String BILLLISTAP = "billlistap";
    private static final String DMMODEL = "dmmodel";
    private static final String TREELIST = "treeviewap";
    /**
     * Written only by createRootNode with needCache true; updateTreeView reuses the cached value
     * instead of caching again.
     */
    private static final String ROOTNODEID = "rootNodeId";

    /**
     * Carries the category id from deleteCategory to the confirm callback, because the confirm box
     * answers later and the callback receives no node id.
     */
    private static final String DELETEIDPAGECACHE = "deleteidpagecache";
    /**
     * Close-callback id shared by the new and edit openings of far_csv_info; either form closing
     * leads to a list refresh.
     */
    private static final String CREATECSV = "createcsv";

    /**
     * Confirm-callback id for deleting the selected list rows.
     */
    private static final String DELETECSV = "deletecsv";

    @Override
    public void registerListener(EventObject e) {
        // Wires the five category buttons, the tree node click, the list hyperlink and row clicks;
        // the button keys must match the cases in click.
        super.registerListener(e);
        this.addClickListeners("category_addnew"
                , "category_delete"
                , "category_modify"
                , "category_up"
                , "category_down");

        TreeView treeView = this.getControl(TREEVIEWAP);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                String nodeId = evt.getNodeId().toString();
                // The node id is cached before the refresh so later button clicks act on this
                // node; refreshBillList itself reads the tree's selected-node state rather than
                // this cache.
                DataSetCSVListPlugin.this.getPageCache().put(FOCUSNODEID, nodeId);
                DataSetCSVListPlugin.this.refreshBillList();
            }
        });
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.addHyperClickListener(this::billListHyperLinkClick);
        billList.addListRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the model field, then builds the tree before refreshing the list, so the root
        // category exists and is focused before the list is filtered.
        super.afterCreateNewData(e);
        Long modelId = this.getDMModelId();
        this.getModel().setValue(DMMODEL, modelId);
        this.initTree(modelId);
        this.refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        long modelId = getModelId();
        // A model id of 0 is treated as no model chosen, and every toolbar item, refresh included,
        // is refused with a tip.
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            case "addnew":
                this.actionNew();
                break;
            case "refresh":
                this.refreshBillList();
                break;
            case "delete":
                this.actionDelete();
                break;
            case "enable":
                this.actionEnable(Boolean.TRUE);
                break;
            case "disable":
                this.actionEnable(Boolean.FALSE);
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The focused node id comes from the page cache, so the buttons act on the last clicked
        // node, or on the root after the tree is rebuilt.
        String fourceNodeId = this.getPageCache().get(FOCUSNODEID);
        Boolean checkStatus = clickBeforeOperateCheck(fourceNodeId);
        if(!checkStatus){
            return;
        }
        Control c = (Control) evt.getSource();
        // The key is lowercased with a fixed locale so the switch matches the lowercase case
        // labels whatever the user's locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "category_addnew":
                this.addCategory(fourceNodeId);
                break;
            case "category_delete":
                this.deleteCategory(fourceNodeId);
                break;
            case "category_modify":
                this.modifyCategory(fourceNodeId);
                break;
            case "category_up":
                this.moveUpCategory(fourceNodeId);
                break;
            case "category_down":
                this.moveDownCategory(fourceNodeId);
                break;
            default:
                break;
        }

    }

    /**
     * 分类面板及CSV数据源界面 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Category forms refresh the tree only when they return data; a closed CSV form only
        // refreshes the list.
        switch (actionId) {
            // 新增分类
            case "addcategoryclosecallback":
                this.addCategoryCloseCallBack(evt);
                break;
            // 编辑分类
            case "modifycategoryclosecallback":
                this.modifyCategoryCloseCallBack(evt);
                break;
            case CREATECSV:
                this.refreshBillList();
                break;
            default:
                //ignore
        }
    }

    /**
     * 删除确认 处理回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Both cases act only on a Yes answer; any other result leaves data unchanged.
        switch (callBackId) {
            case DELETECSV:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 删除列表中选中的CSV数据源
                    this.actionDeleteResult();
                }
                break;
            // 删除分类
            case "deletecategoryconfirmcallback":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 删除选中分类及其下级分类
                    this.deleteCategoryConfirmCallBack();
                }
                break;
            default:
                //Do nothing
        }
    }

    @Override
    public String getModelSign() {
        return DMMODEL;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (DMMODEL.equals(propertyName)) {
            // Only the first change-set entry is read; when old and new values have the same
            // primary key, the tree is not rebuilt.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // When the model is cleared (new value null), the tree and list stay as they were.
            if (newValue != null) {
                // The new model id is also cached as a string under "dmmodelid".
                this.getPageCache().put("dmmodelid", newValue.getString("id"));
                Long modelId = newValue.getLong("id");

                TreeView tree = this.getView().getControl(TREEVIEWAP);
                // All nodes are removed first, because initTree adds a fresh root and would
                // otherwise place it beside the old tree.
                tree.deleteAllNodes();
                this.initTree(modelId);
                this.refreshBillList();
            }
        }
        // The tree checkbox switches whether subcategories are included, so the list is
        // refiltered.
        if ("treecheckbox".equals(propertyName)) {
            this.refreshBillList();
        }
    }

    protected void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Same no-model guard as the toolbar; without a model the edit form is not opened.
        long modelId = getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return;
        }
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        // The focused row's primary key is cast to Long, so the list's keys are expected to be
        // Long values.
        Long selectId = (Long) list.getFocusRowPkId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_csv_info");
        formShowParameter.setCustomParam(DMMODEL, modelId);
        formShowParameter.setCustomParam("csvinfoid", selectId);
        String focusNodeId = this.getPageCache().get(FOCUSNODEID);
        formShowParameter.setCustomParam("currentcategoryid", focusNodeId);
        QFilter idFilter = new QFilter("id", "=", selectId);
        QFilter[] filters = {idFilter};
        // Reads filepath and data for the clicked row and passes them as custom parameters, so the
        // edit form starts with the stored file path and content.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_baseinfo", "filepath, data", filters);
        String filePath = dynamicObject.getString("filepath");
        String data = dynamicObject.getString("data");
        formShowParameter.setCustomParam("filepath", filePath);
        formShowParameter.setCustomParam("data", data);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        // Opened in EDIT status with the CREATECSV callback, so closing the form refreshes the
        // list just as after creating a source.
        formShowParameter.setCloseCallBack(new CloseCallBack(this,CREATECSV));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 当前界面相关的操作前置判断
     */
    private Boolean clickBeforeOperateCheck(String fourceNodeId) {
        // Returns FALSE and shows a tip when no model is chosen or the current user has only read
        // permission on the focused category; a null node id skips the permission test.
        long modelId = getModelId();
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "epm-far-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        String appNum = ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getAppnum();
        // Read-only category ids are looked up per model, user and application number, then
        // compared with the focused id converted to Long.
        List<Long> onlyReadCatalogIds = PermissionHelper.getOnlyReadIds("far_csv_category", modelId, RequestContext.get().getUserId(), appNum);
        if(Objects.nonNull(fourceNodeId) && onlyReadCatalogIds.contains(LongUtil.toLong(fourceNodeId))){
            this.getView().showTipNotification(ResManager.loadKDString("当前节点您仅有只读权限，不能进行此操作。",
                    "AbsPivotPlugin_5", "epm-far-formplugin", new Object[0]));
            return Boolean.FALSE;
        }

        return Boolean.TRUE;

    }

    /**
     * 左侧树节点上右键菜单 新增分类
     *
     * @param fourceNodeId 选中节点id
     */
    private void addCategory(String fourceNodeId) {

        // Opens far_csv_category modally in ADDNEW status, with the focused node as parent and its
        // number and the model id as context.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 分类界面
        baseShowParameter.setFormId("far_csv_category");
        // 新增状态
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        // 自定义参数
        baseShowParameter.setCustomParam("parentid", LongUtil.toLong(fourceNodeId));
        // 选中节点id
        baseShowParameter.setCustomParam("selectnodeid", fourceNodeId);
        // 选中节点number
        String selectNodeNumber = getSelectNodeNumber(fourceNodeId);
        baseShowParameter.setCustomParam("selectnodenumber", selectNodeNumber);
        // 所在维度模型
        final Object dmModel = this.getModel().getValue("dmmodel_id");

        baseShowParameter.setCustomParam(DMMODEL, dmModel);
        baseShowParameter.setCustomParam("operate", "add");
        // The callback id must match the case in closedCallBack that refreshes the tree.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "addcategoryclosecallback"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 获取选中节点编码
     *
     * @param fourceNodeId 选中节点id
     * @return 选中节点编码
     */
    private String getSelectNodeNumber(String fourceNodeId) {
        // Long.valueOf fails on a null or non-numeric id, so this expects a cached focus id;
        // queryOne expects that category row to exist.
        QFilter q = new QFilter("id", "=", Long.valueOf(fourceNodeId));
        QFilter[] filters = {q};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_category", "number", filters);
        String selectNodeNumber = dynamicObject.getString("number");
        return selectNodeNumber;
    }


    /**
     * 新增分类 关闭回调
     */
    private void addCategoryCloseCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Null return data means the form was closed without saving, so the tree is left
        // untouched.
        if (Objects.nonNull(returnData)) {
            this.refreshTreeView();
        }
    }

    /**
     * 页面左侧树刷新
     */
    private void refreshTreeView() {
        // 刷新左侧树
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        // Rebuilding through initTree also refocuses the root and overwrites FOCUSNODEID and
        // ROOTNODEID with the root id.
        tree.deleteAllNodes();
        Long modelId = (Long) this.getModel().getValue("dmmodel_id");
        this.initTree(modelId);
    }


    private void initTree(Long modelId) {
        // The order matters: the root row must exist before createRootNode looks it up. The flat
        // list is then cached, attached under the root by BCMTreeUtils using the cached root id,
        // expanded, added and focused.
        this.createRootCategoryData(modelId);
        List<Map<String, String>> treeList = this.buildTreeList(modelId);
        this.getPageCache().put(TREEVIEWAP, SerializationUtils.toJsonString(treeList));

        // needCache TRUE makes the root the focused node in the page cache as well as in the
        // control.
        TreeNode root = this.createRootNode(modelId, Boolean.TRUE);
        String rootNodeId = this.getPageCache().get(ROOTNODEID);
        BCMTreeUtils.setEntryNodeDm(root, treeList, rootNodeId);
        BCMTreeUtils.spreadAllNode(root);
        TreeView tree = this.getControl(TREEVIEWAP);
        tree.addNode(root);
        // 默认选中根节点
        tree.focusNode(root);
    }


    private void createRootCategoryData(Long modelId) {
        // Runs on every tree build but inserts only when the model has no category numbered
        // "root", so each model gets exactly one root row from here.
        QFilter mqFilter = new QFilter("model", "=", modelId);
        QFilter nqFilter = new QFilter("number", "=", "root");
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle("far_csv_category", new QFilter[]{mqFilter, nqFilter});

        if (catalog == null) {
            catalog = BusinessDataServiceHelper.newDynamicObject("far_csv_category");
            catalog.set("model", modelId);
            catalog.set("number", "root");
            // The root's longnumber is "root", which is the prefix that descendant longnumbers are
            // matched against in the delete and list filters.
            catalog.set("longnumber", "root");
            catalog.set("name", ResManager.loadKDString("CSV数据源分类", "DataSetCSVListPlugin_1", "epm-far-formplugin", new Object[0]));
            catalog.set("isleaf", Boolean.TRUE);
            catalog.set("status", "C");
            catalog.set("enable", "1");

            SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
        }

    }

    private List<Map<String, String>> buildTreeList(Long modelId) {
        List<QFilter> qFilters = new ArrayList<>(1);
        // Rows are limited to the model and to categories the user may read or write, and sorted
        // by sequence so siblings appear in their stored order.
        qFilters.add(new QFilter("model", "=", modelId));
        String appNum = ApplicationTypeEnum.getEnumByNumber(this.getBizAppId()).getAppnum();
        // 添加权限控制
        QFilter permqFilter = PermissionHelper.getReadAndWritePermFilterWithAppNum(modelId, "far_csv_category", appNum);
        qFilters.add(permqFilter);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("far_csv_category", "id,name,number,parent,parent.id", qFilters.toArray(new QFilter[0]), "sequence");
        List<Map<String, String>> treeList = new ArrayList<>(dynamicObjectCollection.size());
        // Each row becomes a string map with id, name, number, parentid and type "catalog"; the
        // root row is included too, since it is not filtered out.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Long nodeId = dynamicObject.getLong("id");
            String nodeName = dynamicObject.getString("name");
            String nodeNumber = dynamicObject.getString("number");
            Long parentNodeId = dynamicObject.getLong("parent.id");

            Map<String, String> nodeMap = new HashMap<>(5);
            nodeMap.put("id", String.valueOf(nodeId));
            nodeMap.put("name", nodeName);
            nodeMap.put("number", nodeNumber);
            nodeMap.put("parentid", String.valueOf(parentNodeId));
            nodeMap.put("type", "catalog");

            treeList.add(nodeMap);
        }

        return treeList;
    }

    private TreeNode createRootNode(Long modelId, Boolean needCache) {
        // Builds only the root TreeNode from the model's "root" category; the children are
        // attached afterwards by the caller.
        TreeNode root = new TreeNode();
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter[] filters = {numberFilter, modelFilter};

        // queryOne expects the root row created by createRootCategoryData to exist.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_category", "id", filters);
        String rootNodeId = dynamicObject.getString("id");
        root.setId(rootNodeId);
        // initTree passes TRUE, so focus resets to the root; updateTreeView passes false, so the
        // edited node stays focused.
        if (needCache) {
            this.getPageCache().put(FOCUSNODEID, rootNodeId);
            this.getPageCache().put(ROOTNODEID, rootNodeId);
        }
        // An empty parent id marks the root; refreshBillList tests for it to choose the
        // whole-model or uncategorized filters.
        root.setParentid("");
        root.setIcon("kdfont kdfont-wenjianjia");
        root.setText(ResManager.loadKDString("CSV数据源分类", "DataSetCSVListPlugin_1", "epm-far-formplugin", new Object[0]));
        return root;
    }


    private void deleteCategory(String fourceNodeId) {
        // Loads by the string id to read its number; the model's root category cannot be deleted.
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_csv_category");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "AbsPivotPlugin_11", "epm-far-formplugin", new Object[0]));
            return;
        }

        // The id is cached before showing the confirm box because the callback runs in a later
        // request.
        this.getPageCache().put(DELETEIDPAGECACHE,fourceNodeId);

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletecategoryconfirmcallback");
        this.getView().showConfirm(
                ResManager.loadKDString("是否删除选中的额数据集分类？", "DatasetListPlugin_20",
                        "epm-far-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                confirmCallBacks);
    }


    /**
     * 删除分类 回调
     */
    private void deleteCategoryConfirmCallBack() {
        // Reads the id cached by deleteCategory and loads the category's longnumber to find its
        // subtree.
        String fourceNodeId= this.getPageCache().get(DELETEIDPAGECACHE);

        QFilter currentFilter = new QFilter("id", "=", Long.parseLong(fourceNodeId));

        String selectFields = "id, name,number,parent.id,permclass.id,longnumber";
        QFilter[] currentfilters = {currentFilter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_category", selectFields, currentfilters);

        String longNumber = dynamicObject.getString("longnumber");
        // The category and every category whose longnumber starts with its longnumber and the
        // separator "!" are selected, so the whole subtree is removed in one delete.
        QFilter longNumberFilter = new QFilter("longnumber", "=", longNumber).or(new QFilter("longnumber", "like", longNumber + "!%"));
        // The model filter is needed because every model has its own "root" row, so longnumbers
        // repeat across models.
        long modelId = getModelId();
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter[] deletefilters = {modelFilter, longNumberFilter};

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("far_csv_category", selectFields, deletefilters);

        Set<Long> categoryIds = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());

        //记录删除分类成功日志
        AnalysisOpLogParam logParamSuccess = this.getDelCategoryMultiLogParam(dynamicObjectCollection.size()).buildOpResult(OperationResult.SUCCESS);
        //查询维度模型相关字段
        DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", this.getDMModelId())});

        for (DynamicObject delDynamicObject : dynamicObjectCollection) {
            Long categoryId = delDynamicObject.getLong("id");
            categoryIds.add(categoryId);
            logParamSuccess.buildBatchFormatParams(new Object[]{model.getString("number"), model.getString("name"), delDynamicObject.getString("number"), delDynamicObject.getString("name")});
        }

        // All collected ids are deleted in one call; the tree is then rebuilt (focus goes back to
        // the root) and the list refreshed.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("far_csv_category"), categoryIds.toArray());

        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        this.refreshTreeView();
        this.refreshBillList();

    }

    /**
     * 拼多个删除分类日志信息
     */
    private AnalysisOpLogParam getDelCategoryMultiLogParam(final int size) {
        // size is the number of batch entries the caller will add, one per deleted category.
        return new AnalysisOpLogParam(size).buildOpCategory(OperationCategory.CSVCATEGORY).buildFormNumber("far_csv_category").buildAppId(this.getView()).buildOpName(OperationName.DELETE_DATASET_CATALOG);
    }

    /**
     * 刷新CSV列表
     */
    private void refreshBillList() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        // Starts from an always-true condition so the later and() calls have a filter to attach
        // to.
        QFilter qFilter = new QFilter("1", "=", 1);

        TreeView tree = this.getView().getControl(TREEVIEWAP);
        List<Map<String, Object>> selectNodes = tree.getTreeState().getSelectedNodes();
        boolean treecheckbox = (boolean) this.getModel().getValue("treecheckbox");
        // With no selected tree node the list keeps its current filter and is not refreshed.
        if (CollectionUtils.isEmpty(selectNodes)) {
            return;
        }
        Map<String, Object> selectNode = selectNodes.get(0);
        String parentId = (String) selectNode.get("parentid");
        String currentNodeId = (String) selectNode.get("id");
        long modelId = this.getModelId();
        // Four cases: checkbox on with a non-root node, checkbox on at the root with no category
        // filter (whole model), checkbox off with a non-root node, and checkbox off at the root.
        if (treecheckbox) {
            if (StringUtils.isNotEmpty(parentId)) {
                QFilter currentFilter = new QFilter("id", "=", Long.parseLong(currentNodeId));
                String selectFields = "id,longnumber";
                QFilter[] currentfilters = {currentFilter};
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_category", selectFields, currentfilters);

                String longNumber = dynamicObject.getString("longnumber");

                QFilter modelFilter = new QFilter("model", "=", modelId);
                // Selects categories of the model whose longnumber begins with the node's
                // longnumber, the node itself included, and lists data sources in any of them.
                modelFilter.and(new QFilter("longnumber", "like", longNumber + "%"));
                DynamicObjectCollection query = QueryServiceHelper.query("far_csv_category", selectFields, new QFilter[]{modelFilter});

                qFilter.and("csvcategory", "in", query.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));
            }
        } else {
            if (StringUtils.isNotEmpty(parentId)) {
                qFilter.and("csvcategory", "=", Long.valueOf(currentNodeId));
            } else {
                // At the root, rows in the root category and rows whose category is 0 (none
                // assigned) are both listed.
                qFilter.and("csvcategory", "in", Sets.newHashSet(Long.valueOf(currentNodeId), 0L));
            }
        }

        qFilter.and("model", "=", modelId);
        addPermClassFilter(qFilter);
        // The selection is cleared before the new filter is applied.
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        fp.getQFilters().add(qFilter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    /**
     * 按权限分配过滤列表数据
     */
    private void addPermClassFilter(QFilter qFilter) {
        //过滤没有查看权限
        Set<Long> noPermId = new HashSet<>(16);
        //过滤权限分配无查看权的数据
        noPermId.addAll(PermClassEntityHelper.getDiscPermissionMap("far_csv_baseinfo", getDMModelId(), this.getUserId(), this.getView().getFormShowParameter().getAppId()).get("1"));

        qFilter.and(new QFilter("id", "not in", noPermId));
    }


    /**
     * 编辑分类
     *
     * @param fourceNodeId 选中节点id
     */
    private void modifyCategory(String fourceNodeId) {
        // The root category cannot be edited; other categories open far_csv_category in EDIT
        // status with their primary key, parent, number and name.
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_csv_category");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。", "AbsPivotPlugin_3",
                    "epm-far-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 分类界面
        baseShowParameter.setFormId("far_csv_category");
        // 自定义参数
        QFilter q = new QFilter("id", "=", Long.valueOf(fourceNodeId));
        QFilter[] filters = {q};
        String selectFields = "name,number,parent.id,permclass.id";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_category", selectFields, filters);
        Long parnetId = dynamicObject.getLong("parent.id");
        baseShowParameter.setCustomParam("parentid", parnetId);
        // 选中节点id
        baseShowParameter.setCustomParam("selectnodeid", fourceNodeId);
        // 选中节点number
        String selectNodeNumber = dynamicObject.getString("number");
        baseShowParameter.setCustomParam("selectnodenumber", selectNodeNumber);
        // 选中节点name
        String selectNodeName = dynamicObject.getString("name");
        baseShowParameter.setCustomParam("selectnodename", selectNodeName);
        // 所在维度模型
        final Object dmModel = this.getModel().getValue("dmmodel_id");
        // 设置PKId
        baseShowParameter.setPkId(Long.valueOf(fourceNodeId));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam(DMMODEL, dmModel);
        baseShowParameter.setCustomParam("operate", "modify");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "modifycategoryclosecallback"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 编辑分类后 回调
     */
    private void modifyCategoryCloseCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Null return data means nothing was saved, so the tree is left as it is.
        if (Objects.nonNull(returnData)) {
            this.updateTreeView();
        }
    }

    /**
     * 编辑后左侧树刷新
     */
    private void updateTreeView() {
        // 刷新左侧树
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.deleteAllNodes();
        Long modelId = (Long) this.getModel().getValue("dmmodel_id");
        List<Map<String, String>> treeList = this.buildTreeList(modelId);
        this.getPageCache().put(TREEVIEWAP, SerializationUtils.toJsonString(treeList));

        TreeNode root = this.createRootNode(modelId, false);
        String rootNodeId = this.getPageCache().get(ROOTNODEID);
        BCMTreeUtils.setEntryNodeDm(root, treeList, rootNodeId);
        BCMTreeUtils.spreadAllNode(root);
        String fourceNodeId = this.getPageCache().get(FOCUSNODEID);


        // The edited node is looked up in the rebuilt tree by the cached focus id; updateNode then
        // pushes its refreshed text to the control.
        TreeNode editNode = root.getTreeNode(fourceNodeId);
        tree.addNode(root);
        tree.updateNode(editNode);
        tree.focusNode(editNode);
    }


    /**
     * 左侧树构件上移分类
     *
     * @param fourceNodeId 选中分类节点id
     */
    private void moveUpCategory(String fourceNodeId) {
        // Swaps sequence values with the nearest sibling above. Example: siblings at sequences 1,
        // 3 and 7, with the current node at 7: the query returns the node at 3, and after saving
        // the current node holds 3 and that node holds 7.
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_csv_category");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12",
                "epm-far-formplugin", new Object[0]));
            return;
        }
        // 获取当前节点的序号
        int currentSeq = currentDynamicObject.getInt("sequence");
        // 获取当前节点的父节点id
        Long parentId = currentDynamicObject.getLong("parent.id");

        // 当前节点序号前的节点id和序号
        QFilter beforeNodeSeqFilter = new QFilter("sequence", "<", currentSeq);
        // 当前节点的父节点id
        QFilter parentNodeIdFilter = new QFilter("parent", "=", parentId);

        QFilter[] sqlFilters = new QFilter[]{beforeNodeSeqFilter, parentNodeIdFilter};

        // The query is sorted by sequence descending and limited to one row, so it returns the
        // sibling with the largest sequence below the current one.
        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(),
                "far_csv_category",
                "id,sequence",
                sqlFilters,
                "sequence desc",
                1);

        // No such sibling means the category is already first under its parent.
        if (Objects.isNull(dcs) || dcs.size() == 0) {
            // 提示 该节点是当前父节点的最顶层不能上移
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最顶层，不能上移。", "AbsPivotPlugin_7",
                "epm-far-formplugin", new Object[0]));
            return;
        }

        Long beforeNodeId = dcs.get(0).getLong("id");
        DynamicObject beforeDynamicObject = BusinessDataServiceHelper.loadSingle(beforeNodeId, "far_csv_category");
        // 交换节点顺序
        int beforeSeq = beforeDynamicObject.getInt("sequence");
        currentDynamicObject.set("sequence", beforeSeq);
        beforeDynamicObject.set("sequence", currentSeq);

        // Both rows are saved in one call, so the two sequence values are exchanged together.
        SaveServiceHelper.save(currentDynamicObject.getDataEntityType(),
                new DynamicObject[]{currentDynamicObject, beforeDynamicObject});
        //记录上移分类日志
        String categoryName = currentDynamicObject.getString("name");
        String categoryNumber = currentDynamicObject.getString("number");
        AnalysisOpLogParam logParam = this.getCategorySingleLogParam(categoryName, categoryNumber);
        logParam.buildOpName(OperationName.UP_CSV_CATALOG);
        logParam.buildOpResult(OperationResult.SUCCESS);
        //写上移分类日志
        AnalysisOpLogHelper.writeOperationLog(logParam);

        // refreshTreeView resets FOCUSNODEID to the root, so the moved node's id is written back
        // afterwards, and a TreeNode carrying that id is focused.
        refreshTreeView();
        // 聚焦到当前移动的节点
        this.getPageCache().put(FOCUSNODEID, fourceNodeId);
        String nodeText = beforeDynamicObject.getString("name");
        TreeNode node = new TreeNode(String.valueOf(beforeNodeId), fourceNodeId, nodeText);
        ((TreeView) this.getControl(TREEVIEWAP)).focusNode(node);
    }

    private AnalysisOpLogParam getCategorySingleLogParam(String categoryName, String categoryNumber) {
        // Formats the log with the category number and name; the caller sets the operation name
        // and result.
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.CSVCATEGORY).buildFormNumber("far_csv_category").buildAppId(this.getView()).buildFormatParams(new Object[]{categoryNumber, categoryName});
    }


    /**
     * 左侧树构件下移分类
     *
     * @param fourceNodeId 选中分类节点id
     */
    private void moveDownCategory(String fourceNodeId) {
        // Mirrors moveUpCategory: the sibling with the smallest larger sequence is found with an
        // ascending sort limited to one row, and the two sequence values are swapped.
        DynamicObject currentDynamicObject = BusinessDataServiceHelper.loadSingle(fourceNodeId, "far_csv_category");
        String nodeNum = currentDynamicObject.getString("number");
        if ("root".equals(nodeNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移动。", "AbsPivotPlugin_12",
                "epm-far-formplugin", new Object[0]));
            return;
        }
        // 获取当前节点的序号
        int currentSeq = currentDynamicObject.getInt("sequence");

        // 当前节点序号后的节点id和序号
        QFilter afterNodeSeqFilter = new QFilter("sequence", ">", currentSeq);
        // 当前节点的父节点id
        Long parentId = currentDynamicObject.getLong("parent.id");
        QFilter parentNodeIdFilter = new QFilter("parent", "=", parentId);

        QFilter[] sqlFilters = new QFilter[]{afterNodeSeqFilter, parentNodeIdFilter};

        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(),
                "far_csv_category",
                "id,sequence",
                sqlFilters,
                "sequence asc",
                1);

        // No sibling with a larger sequence means the category is already last under its parent.
        if (Objects.isNull(dcs) || dcs.size() == 0) {
            // 提示该节点是当前节点的最底层，不能下移
            this.getView().showTipNotification(ResManager.loadKDString("该分类已是当前父节点的最底层，不能下移。", "AbsPivotPlugin_8",
                "epm-far-formplugin", new Object[0]));
            return;
        }

        Long afterNodeId = dcs.get(0).getLong("id");
        DynamicObject afterDynamicObject = BusinessDataServiceHelper.loadSingle(afterNodeId, "far_csv_category");
        // 交换节点顺序
        int afterSeq = afterDynamicObject.getInt("sequence");
        currentDynamicObject.set("sequence", afterSeq);
        afterDynamicObject.set("sequence", currentSeq);

        SaveServiceHelper.save(currentDynamicObject.getDataEntityType(),
                new DynamicObject[]{currentDynamicObject, afterDynamicObject});
        //记录下移分类日志
        String categoryName = currentDynamicObject.getString("name");
        String categoryNumber = currentDynamicObject.getString("number");
        AnalysisOpLogParam logParam = this.getCategorySingleLogParam(categoryName, categoryNumber);
        logParam.buildOpName(OperationName.NEXT_CSV_CATALOG);
        logParam.buildOpResult(OperationResult.SUCCESS);
        //写下移分类日志
        AnalysisOpLogHelper.writeOperationLog(logParam);

        // The focus id is written again after the rebuild, for the same reason as in
        // moveUpCategory.
        refreshTreeView();
        String nodeText = afterDynamicObject.getString("name");
        this.getPageCache().put(FOCUSNODEID, fourceNodeId);
        TreeNode node = new TreeNode(String.valueOf(afterNodeId), fourceNodeId, nodeText);
        ((TreeView) this.getControl(TREEVIEWAP)).focusNode(node);
    }

    /**
     * 工具栏新增
     */
    private void actionNew() {
        // Opens far_csv_info in ADDNEW status in a new tab, with the model and the focused
        // category as its starting context.
        long modelId = this.getModelId();
        String focusNodeId = this.getPageCache().get(FOCUSNODEID);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("far_csv_info");
        formShowParameter.setCustomParam(DMMODEL, modelId);
        formShowParameter.setCustomParam("currentcategoryid", focusNodeId);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), this.getBizAppId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,CREATECSV));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 工具栏 启用/禁用
     *
     * @param operate 启用还是禁用
     */
    private void actionEnable(Boolean operate) {
        // Sets status "1" when enabling or "0" when disabling, along with the current user as
        // modifier and the current time; all rows are saved in one call.
        BillList billList = this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() != null && billList.getSelectedRows().size() != 0) {
            DynamicObject[] dyns = this.loadSelectedRows();
            // When loadSelectedRows returns null, nothing is saved and only its own tip is shown.
            if (dyns != null && dyns.length > 0) {
                for (DynamicObject dyn : dyns) {
                    dyn.set("status", operate ? "1" : "0");
                    dyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                    dyn.set("modifytime", TimeServiceHelper.now());
                }
                SaveServiceHelper.save(dyns);

                AnalysisOpLogParam logParamSuccess = null;
                if (operate) {
                    logParamSuccess = this.getMultiLogParam(billList.getSelectedRows().size(), OperationName.ENABLE).buildOpResult(OperationResult.SUCCESS);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DatasetListPlugin_16", "epm-far-formplugin", new Object[0]));
                } else {
                    logParamSuccess = this.getMultiLogParam(billList.getSelectedRows().size(), OperationName.DISABLE).buildOpResult(OperationResult.SUCCESS);
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DatasetListPlugin_17",
                        "epm-far-formplugin", new Object[0]));
                }
                //循环拼接多条记录的日志参数
                for (ListSelectedRow row : billList.getSelectedRows()) {
                    Long id = LongUtil.toLong(row.getPrimaryKeyValue());
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_baseinfo", "name,number", new QFilter[]{new QFilter("id", "=", id)});
                    logParamSuccess.buildBatchFormatParams(new Object[]{dynamicObject.getString("number"), dynamicObject.getString("name")});
                }
                //批量写日志
                AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
                this.refreshBillList();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "DataSetCSVListPlugin_2",
                "epm-far-formplugin", new Object[0]));
        }
    }

    private DynamicObject[] loadSelectedRows() {
        // Returns null after a tip when nothing is selected, or when none of the selected ids load
        // from far_csv_baseinfo.
        Set<Long> selectedRowIds = this.getSelectedRowIds();
        if (selectedRowIds != null && selectedRowIds.size() > 0) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", selectedRowIds);
            // Only id, number, status, modifier and modifytime are loaded, which are the fields
            // actionEnable sets before saving.
            DynamicObject[] dyns = BusinessDataServiceHelper.load("far_csv_baseinfo"
                    , "id,number,status,modifier,modifytime"
                    , qfBuilder.toArray());
            if (dyns != null && dyns.length > 0) {
                return dyns;
            }
            this.getView().showTipNotification(ResManager.loadKDString("数据错误。", "DatasetListPlugin_6", "epm-far-formplugin", new Object[0]));
            return null;
        } else {
            return null;
        }
    }

    private Set<Long> getSelectedRowIds() {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no selection, a tip is shown and null is returned, which loadSelectedRows treats as
        // nothing to load.
        if (selectedRows != null && selectedRows.size() > 0) {
            Set<Long> idList = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                idList.add(Long.valueOf(selectedRow.toString()));
            }
            return idList;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DatasetListPlugin_4", "epm-far-formplugin", new Object[0]));
            return null;
        }
    }


    private void actionDelete() {

        BillList billList = this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() != null && billList.getSelectedRows().size() != 0) {

            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "DatasetListPlugin_5", "epm-far-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETECSV, this));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DatasetListPlugin_27", "epm-far-formplugin", new Object[0]));
        }
    }

    private void actionDeleteResult() {
        String msg = "";
        BillList billList = this.getControl(BILLLISTAP);
        Set<Long> ids = new HashSet<>(2);
        // The log is sized to the number of selected rows, with one number-and-name entry added
        // per row.
        AnalysisOpLogParam logParamSuccess = this.getMultiLogParam(billList.getSelectedRows().size()).buildOpResult(OperationResult.SUCCESS);
        for (ListSelectedRow row : billList.getSelectedRows()) {
            Long id = LongUtil.toLong(row.getPrimaryKeyValue());
            ids.add(id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_csv_baseinfo", "name,number", new QFilter[]{new QFilter("id", "=", id)});
            logParamSuccess.buildBatchFormatParams(new Object[]{dynamicObject.getString("number"), dynamicObject.getString("name")});
        }

        // The delete and the success message happen only when at least one id was collected. The
        // log is written afterwards unless the delete failed.
        if (ids.size() > 0) {
            if (!this.deleteCSVInfo(ids)) {
                this.refreshBillList();
                return;
            }
            // The success message fills the count of distinct ids into the %s placeholder; for
            // example, three selected rows give 3.
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "DatasetListPlugin_29", "epm-far-formplugin", new Object[0]), ids.size());
            this.getView().showSuccessNotification(msg);
        }
        //批量写日志
        AnalysisOpLogHelper.batchWriteOperationLog(logParamSuccess);
        this.refreshBillList();
    }

    /**
     * 删除CSV数据源及其明细
     *
     * @param ids 要删除的CSV数据源ids
     * @return 是否删除成功
     */
    private boolean deleteCSVInfo(Set<Long> ids) {
        // Deletes the base rows by id, then the detail rows in far_csv_entity whose csvinfo is
        // among the ids, both inside one transaction scope.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("far_csv_baseinfo", (new QFBuilder("id", "in", ids)).toArray());
                QFilter[] qFilters = (new QFBuilder("csvinfo", "in", ids)).toArray();
                DeleteServiceHelper.delete("far_csv_entity", qFilters);
                return true;
            } catch (Exception e) {
                log.error("deleteDataSet error", e);
                // On any exception the error is logged and the transaction is marked for rollback,
                // so neither delete is kept and false is returned to the caller.
                tx.markRollback();
                return false;
            }
        }
    }

    private AnalysisOpLogParam getMultiLogParam(int size) {
        // Fixed to the DELETE operation name and used by actionDeleteResult.
        return (new AnalysisOpLogParam(size)).buildOpCategory(OperationCategory.CSV).buildFormNumber("far_csv_baseinfo").buildAppId(this.getView()).buildOpName(OperationName.DELETE);
    }

    private AnalysisOpLogParam getMultiLogParam(int size, final OperationName operationname) {
        // Same as the delete variant but takes the operation name, used for the enable and disable
        // logs.
        return (new AnalysisOpLogParam(size)).buildOpCategory(OperationCategory.CSV).buildFormNumber("far_csv_baseinfo").buildAppId(this.getView()).buildOpName(operationname);
    }

}
