/*
 * Runs a dialog that shows the pivot catalog tree passed in as the "treelist" show parameter. The
 * user can search node names and step through the matches, and confirming moves the scheme named
 * by "schemeId" into the focused catalog. beforeBindData builds the tree and caches it under
 * TREEROOT. A search stores its matches under ROWLIST and the current match index under FOCUS. The
 * previous and next buttons read those entries, so a search must come first. After validation and
 * permission checks, the move saves the scheme, writes an operation log, returns the new catalog
 * id to the parent and closes the dialog.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.BCMTreeUtils;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

@SuppressWarnings("unchecked")
public class PivotMovePlugin extends AbstractBaseFormPlugin {


    /**
     * Key used both for the show parameter holding the flat catalog list and for its JSON copy in
     * the page cache.
     */
    protected static final String TREE_LIST = "treelist";
    protected static final String FOCUS_NODEID = "focusnodeid";
    /**
     * Show parameter key carrying the Long id of the scheme to move.
     */
    public static final String SCHEMEID = "schemeId";
    /**
     * Page-cache key for the JSON array of nodes matched by the last search.
     */
    protected static final String ROWLIST = "rowlist";
    /**
     * Page-cache key for the index, stored as a string, of the current match within ROWLIST.
     */
    protected static final String FOCUS = "focus";
    /**
     * Page-cache key for the JSON of the full built tree, which searchMember reads back.
     */
    protected static final String TREEROOT = "treeroot";
    protected static final String TEMPLATECATALOG = "templatecatalog";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only searchbefore, searchnext and bar_add have branches in click.
        addClickListeners("bar_add", "bar_cancel", "searchbefore", "searchnext");

        Search se = getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Writes null to ROWLIST, the value click checks before stepping through matches.
                if ((event.getText() == null) || "".equals(event.getText())) {
                    getPageCache().put(ROWLIST, null);
                    getView().showTipNotification(MessageConstant.getName_NOINPUT());
                } else {
                    // The text is lower-cased with the English locale and trimmed before matching.
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                }
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTree();
    }

    private void initTree() {
        TreeNode catalog = new TreeNode();
        List<Map<String, String>> treeList = (List<Map<String, String>>)this.getView().getFormShowParameter()
                .getCustomParam(TREE_LIST);
        // Clears any focus left in the cache; initRootNode then sets it to the root id again.
        getPageCache().remove(FOCUS_NODEID);
        String headid = initRootNode(catalog);
        getPageCache().put(TREE_LIST, SerializationUtils.toJsonString(treeList));
        // Passes the flat list and the root id to BCMTreeUtils so the list entries are placed
        // under the root, then expands every node.
        BCMTreeUtils.setEntryNodeDm(catalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(catalog);
        // The tree control is only filled, and TREEROOT only cached, when the root carries an id.
        if (StringUtils.isEmpty(catalog.getId())) {
            return;
        }
        TreeView tree = getControl(TEMPLATECATALOG);
        tree.addNode(catalog);
        getPageCache().put(TREEROOT, SerializationUtils.toJsonString(catalog));
    }

    /**
     * 初始化根结点
     *
     */
    public String initRootNode(TreeNode catalog) {
        // The root always has id "0"; isValida rejects "0" as a move target.
        String headid = "0";
        String headName = ResManager.loadKDString("数据分析方案", "AbsPivotPlugin_4",
                "epm-far-formplugin", new Object[0]);
        catalog.setId(headid);
        catalog.setIcon("kdfont kdfont-wenjianjia");
        getPageCache().put(FOCUS_NODEID, headid);
        getPageCache().put("headnodeid", headid);
        catalog.setParentid("");
        catalog.setType("default");
        catalog.setText(headName);
        return headid;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Previous/next navigation walks the cached ROWLIST using the FOCUS index.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String rowcache = getPageCache().get(ROWLIST);
            if (rowcache == null) {
                getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
                        "DiscTemplateCatalogSelectPlugin_0",
                        "epm-far-formplugin", new Object[0]));
                return;
            }
            TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
            // FOCUS is set to "0" by searchMember whenever it stores a non-empty ROWLIST.
            int rowCount = Integer.parseInt(getPageCache().get(FOCUS));
            if ("searchbefore".equals(key)) {
                // Example: with 3 matches and FOCUS at 0, "previous" only shows a tip; with FOCUS
                // at 2, "next" only shows a tip; otherwise the index moves by one.
                if (0 == rowCount) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是第一条内容。",
                                    "DiscTemplateCatalogSelectPlugin_5",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else {
                if ((rowList.length - 1) == rowCount) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是最后一条内容。",
                                    "DiscTemplateCatalogSelectPlugin_2",
                                    "epm-far-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            getPageCache().put(FOCUS, String.valueOf(rowCount));

            TreeNode focusNode = rowList[rowCount];
            TreeView treeView = (TreeView)getControl(TEMPLATECATALOG);
            // The last focused node is kept as a Base64-serialized object, not JSON, and its color
            // is reset before the new node is focused.
            String oldnode = getPageCache().get("oldnode");
            TreeNode old = oldnode == null ? null
                    : (TreeNode)SerializationUtils.deSerializeFromBase64(oldnode);
            if (old != null) {
                old.setColor("");
                treeView.updateNode(old);
            }

            treeView.updateNode(focusNode);
            treeView.focusNode(focusNode);

            // Remembers this node so the next step can reset it.
            getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
        }else if("bar_add".equals(key)){
            if(isValida()){
                moveTemplate();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

    }

    /**
     * Checks, in order: a node is focused, it exists in far_pivotcatalog, it is not the root "0",
     * a modelId show parameter is present, and the user may write to it. The first failure shows a
     * tip and returns false.
     */
    private boolean isValida() {
        TreeView tree = (TreeView)getControl(TEMPLATECATALOG);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        if(Objects.isNull(map)){
            getView().showTipNotification(ResManager.loadKDString("请先选择分析分类。","PivotViewPlugin_13", "epm-far-formplugin", new Object[0]));
            return false;
        }
        String newNodeId = (String)map.get("id");
        // The focused node id is a string and is converted to Long for the existence query.
        if (!QueryServiceHelper.exists("far_pivotcatalog",LongUtil.toLong(newNodeId))) {
            getView().showTipNotification(ResManager.loadKDString("该方案分类不存在，可能已被删除。",
                    "PivotTableSchemePlugin_13",
                    "epm-far-formplugin", new Object[0]));
            return false;
        }
        if(StringUtils.equals(newNodeId,"0")){
            getView().showTipNotification(ResManager.loadKDString("根节点直接下级暂不支持分析方案。", "AbsPivotPlugin_14",
                    "epm-far-formplugin", new Object[0]));
            return false;
        }

        // The modelId show parameter is later cast to Long, so it must be passed as a Long.
        Object modelId =  getView().getFormShowParameter().getCustomParam("modelId");
        if(Objects.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "AbstractBaseFormPlugin_5",
                    "epm-far-formplugin", new Object[0]));
            return false;
        }

        // The permission map is fetched once per key: "1" holds forbidden node ids and "2"
        // read-only ids, both for the current user and the form's app.
        List<Long> noIds = PermClassEntityHelper.getDiscPermissionMap("far_pivotcatalog", (Long)modelId,
                LongUtil.toLong(RequestContext.get().getUserId()), getView().getFormShowParameter().getAppId()).get("1");
        // 只读结点
        List<Long> onlysIds = PermClassEntityHelper.getDiscPermissionMap("far_pivotcatalog", (Long)modelId,
                LongUtil.toLong(RequestContext.get().getUserId()), getView().getFormShowParameter().getAppId()).get("2");

        //合并禁止结点和只读结点
        noIds.addAll(onlysIds);
        // A node that is either forbidden or read-only blocks the move.
        if (noIds.contains(LongUtil.toLong(newNodeId))) {
            getView().showTipNotification(ResManager.loadKDString("您没有该分类的读写权限。",
                    "AbsPivotPlugin_15",
                    "epm-far-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Only called after isValida, so the focused node is known to be non-null here.
     */
    private void moveTemplate(){
        TreeView tree = getControl(TEMPLATECATALOG);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String newNodeId = (String)map.get("id");
        Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam(SCHEMEID);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(schemeId,"far_pivot_scheme");
        // When no scheme is found for the id, nothing is saved or logged, but the id is still
        // returned and the dialog closed.
        if(Objects.nonNull(dy)){
            dy.set("catalog",newNodeId);
            // The log parameter is built before saving so the finally block can always write it.
            AnalysisOpLogParam logParam = getSingleLogParam(dy);
            logParam.buildOpName(OperationName.SCHEME_MOVE);
            try {
                SaveServiceHelper.save(new DynamicObject[]{dy});
                logParam. buildOpResult(OperationResult.SUCCESS);
            }catch (Exception ex){
                logParam. buildOpResult(OperationResult.FAILURE);
                // The exception is rethrown after the failure result is recorded, so the dialog is
                // neither returned from nor closed on a failed save.
                throw ex;
            }finally {
                AnalysisOpLogHelper.writeOperationLog(logParam);
            }
        }
        
        // The parent receives the new catalog id as a string.
        this.getView().returnDataToParent(newNodeId);
        this.getView().close();
    }

    /**
     * Rebuilds the tree from TREEROOT, collects case-insensitive name matches, opens every node so
     * matches are visible, and focuses the first match.
     */
    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT),
                TreeNode.class);
        TreeView mTree = (TreeView)getControl(TEMPLATECATALOG);
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<TreeNode>();
        // Matching the empty string collects every node, since any text contains "", and these
        // nodes are then all marked opened.
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        // When nothing matches, ROWLIST and FOCUS keep the values from the previous search.
        if (!treeNodes.isEmpty()) {
            getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode firstMatch = treeNodes.get(0);
            getPageCache().put(FOCUS, "0");
            mTree.updateNode(firstMatch);
            mTree.focusNode(firstMatch);
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "DiscTemplateCatalogSelectPlugin_3",
                    "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 筛选匹配的节点树
     *
     * @param node 节点树
     * @param treeNodes 匹配到的结点列表
     * @param text 搜索文本
     * @return 匹配到的结点列表
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes,
                                                 String text) {
        // Depth-first, parent before children, so ROWLIST is in tree pre-order. Example: "ab"
        // matches a node named "Abc".
        if (node.getText().toLowerCase(Locale.ENGLISH)
                .contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        // Returns the same list it was given, now holding every match.
        return treeNodes;
    }

    /**
     * Resolves the model by querying the entity chosen by app type with the modelId show
     * parameter, rather than reading a model field from the form.
     */
    private AnalysisOpLogParam getSingleLogParam(DynamicObject scheme) {
        Object modelId =  getView().getFormShowParameter().getCustomParam("modelId");
        String entity="fidm_model";
        String numberField = "number";
        String selectedField = "id,number,name";
        if (isFAR()) {
            entity="fidm_model";
            numberField = "number";
            selectedField = "id,number,name";
        }
        else if (isCM()) {
            entity="bcm_model";
            numberField = "shownumber";
            selectedField = "id,shownumber,name";
        }
        // The select fields include the chosen number field, which supplies the model number in
        // the log format parameters.
        DynamicObject model = QueryServiceHelper.queryOne(entity,selectedField,new QFilter[]{new QFilter("id", "=",modelId)});
        String schemeNumber = scheme.getString("number");
        return new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.PIVOT_TABLE)
                .buildFormNumber("far_pivotcatalog")
                .buildAppId(getView())
                .buildFormatParams(model.getString(numberField), schemeNumber);
    }
}
