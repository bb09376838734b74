/*
 * Static helpers for a pivot-analysis page's catalog tree. The tree lookups read the focused node
 * id ("focusnodeid") and the serialized root ("TREEROOT") from the page cache, find and focus that
 * node in the "catalog" tree view, and then classify it or resolve its catalog by its parentid.
 * Other helpers create the default catalog and improvisation scheme for a model and type if they
 * are missing, create or clone schemes, flatten permitted catalogs and schemes into string maps
 * for the tree, and open the catalog form with a close callback. initRootNode seeds the focus id
 * "0", so lookups made before any other selection resolve to the root.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.formplugin.faranalysis.pivot.AbsPivotPlugin;

public class PivotTreeHelper {

    /**
     * Field list that matches the keys buildTreeNodeList reads from a catalog record: id, name,
     * number and parent.
     */
    public static String getSelectFields(){
       return "id,name,number,parent";
    }

    /**
     * Depth-first preorder search that checks the node itself and then its children from left to
     * right, returning the first match. It returns null for an empty id, a null tree or no match,
     * and recursion depth equals tree depth.
     */
    public static TreeNode findFocusNodeById(String id, TreeNode tree){
        if(StringUtils.isEmpty(id) || tree== null){
            return null;
        }else{
            if(id.equals(tree.getId())){
                return tree;
            }else{
                if(tree.getChildren() != null){
                    for(TreeNode c:tree.getChildren()){
                        TreeNode fc =  findFocusNodeById(id,c);
                        if(fc!=null){
                            return fc;
                        }
                    }
                }else{
                    // A leaf whose id did not match ends this branch.
                    return null;
                }
            }
        }

       return null;
    }

    /**
     * Rebuilds the root from the cached JSON, focuses the matching node in the tree view, and
     * returns the view's focus-node state map. If the id is not found, the view's existing focus
     * is returned unchanged. It returns null when either cache entry is empty.
     */
    public static Map<String, Object> getCurTreeNode(AbsPivotPlugin pivotPlugin) {
        TreeView tview = pivotPlugin.getControl("catalog");
        String nodeId = pivotPlugin.getPageCache().get("focusnodeid");
        String treeRoot = pivotPlugin.getPageCache().get("TREEROOT");
        if (!StringUtils.isEmpty(treeRoot) && !StringUtils.isEmpty(nodeId)) {
            TreeNode root = SerializationUtils.fromJsonString(pivotPlugin.getPageCache().get("TREEROOT"), TreeNode.class);
            TreeNode focusNodeById = PivotTreeHelper.findFocusNodeById(nodeId, root);
            if (focusNodeById != null) {
                tview.focusNode(focusNodeById);
            }
            return tview.getTreeState().getFocusNode();
        } else {
            return null;
        }
    }

    public static boolean isSchemeNode(AbsPivotPlugin pivotPlugin) {
        Map<String, Object> curTreeNode = PivotTreeHelper.getCurTreeNode(pivotPlugin);
        // Returns true only when parentid is non-null, non-empty and not "0". So the root, whose
        // parentid initRootNode sets to "", and any node whose parentid is "0" both give false.
        if (Objects.nonNull(curTreeNode) && Objects.nonNull(curTreeNode.get("parentid")) &&
                StringUtils.isNotEmpty(curTreeNode.get("parentid").toString()) && !StringUtils.equals("0", curTreeNode.get("parentid").toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends one map per record. Catalogs use their plain name and their "parent" field as
     * parentid. Schemes use the localized name and the id of their "catalog" reference, so each
     * scheme hangs under its catalog in the tree.
     */
    public static void buildTreeNodeList(List<Map<String, String>> treeList, DynamicObject dc, boolean isCatalog) {
        Map<String, String> memberMap = new HashMap<String, String>(12);
        memberMap.put("id", dc.getString("id"));
        memberMap.put("number", dc.getString("number"));

        if (isCatalog) {
            memberMap.put("name", dc.getString("name"));
            memberMap.put("parentid", dc.getString("parent"));
            memberMap.put("type", "catalog");
        } else {
            memberMap.put("name", dc.getLocaleString("name").getLocaleValue());
            memberMap.put("parentid", ((DynamicObject) dc.get("catalog")).getString("id"));
            memberMap.put("icon", "kdfont kdfont-qingfenxibaobiao");
            memberMap.put("type", "scheme");
        }
        treeList.add(memberMap);
    }

    /**
     * Picks the catalog to act on, defaulting to 0. If the root (id "0") is focused, it takes the
     * first entry of the cached "treelist", e.g. [{id:"101"}] gives 101. If a node with parentid
     * "0" is focused, it takes that node's own id. Otherwise it takes the parentid, e.g. a scheme
     * with parentid "205" gives 205.
     */
    public static Long getCatalogParentId(AbsPivotPlugin pivotPlugin){
        Map<String, Object> curTreeNode = PivotTreeHelper.getCurTreeNode(pivotPlugin);
        Long catalogId = 0L;
        if (Objects.nonNull(curTreeNode)) {
            // Assumes the focus map always carries an id.
            String id = curTreeNode.get("id").toString();
            if (StringUtils.equals("0", id)) {
                String treeListStr = pivotPlugin.getPageCache().get("treelist");
                if (StringUtils.isNotEmpty(treeListStr)) {
                    List<Map<String, Object>> treeList = SerializationUtils.fromJsonString(treeListStr, List.class);
                    if (!treeList.isEmpty()) {
                        Map<String, Object> node = treeList.get(0);
                        catalogId = Long.parseLong(node.get("id").toString());
                    }
                }
            } else {
                if (StringUtils.equals("0", curTreeNode.get("parentid").toString())) {
                    catalogId = Long.parseLong(curTreeNode.get("id").toString());
                } else {
                    catalogId = Long.parseLong(curTreeNode.get("parentid").toString());
                }
            }

        }
        return catalogId;
    }

    /**
     * Inserts a catalog numbered "default" for this model and type only when none exists. A save
     * failure propagates to the caller, and true is returned otherwise.
     */
    public static boolean addCatalogRoot(Long dmModelId, String modelType) {
        QFilter mqFilter = new QFilter("model", "=", dmModelId);
        mqFilter.and("number", "=", "default").and("model_type", "=", modelType);
        boolean exists = QueryServiceHelper.exists("far_pivotcatalog", new QFilter[]{mqFilter});
        if (!exists){
            try {
                DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("far_pivotcatalog");
                catalog.set("model", dmModelId);
                catalog.set("model_type", modelType);
                catalog.set("number", "default");
                // longnumber is set the same as number because this catalog is created as a leaf
                // at the top level.
                catalog.set("longnumber", "default");
                catalog.set("name", ResManager.getLocaleString("默认分析分类",
                        "PivotServiceHelper_2", "epm-far-formplugin"));
                catalog.set("isleaf", true);
                catalog.set("status", "C");
                catalog.set("enable", "1");
                SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
            } catch (Exception e) {
                throw e;
            }

        }
        return true;
    }

    /**
     * Uses the same filter as getImprovisationQFilter, so the existence check matches exactly the
     * record created here: number "improvisation-analysis" with catalog 0.
     */
    public static boolean addImprovisation(Long modelId, String modelType) {
        boolean exists = QueryServiceHelper.exists("far_pivot_scheme", new QFilter[]{getImprovisationQFilter(modelId,modelType)});
        if (!exists){
            try {
                DynamicObject sch = BusinessDataServiceHelper.newDynamicObject("far_pivot_scheme");
                sch.set("model", modelId);
                sch.set("model_type", modelType);
                sch.set("number", "improvisation-analysis");
                sch.set("name", ResManager.loadKDString("即席分析", "PivotServiceHelper_3", "epm-far-formplugin"));
                // Catalog 0 is the value getImprovisationQFilter matches on.
                sch.set("catalog", 0L);
                SaveServiceHelper.save(sch.getDynamicObjectType(), new Object[]{sch});
            } catch (Exception e) {
                throw e;
            }

        }
        return true;
    }

    /**
     * Saves a new scheme on every call without checking for an existing one. Its number
     * "improvisation-analysis-new" differs from the one addImprovisation filters on, so these
     * records never satisfy that check. The id is read from the object after the save.
     */
    public static Long newImprovisationScheme(Long modelId, String modelType) {
            DynamicObject sch = BusinessDataServiceHelper.newDynamicObject("far_pivot_scheme");
            sch.set("model", modelId);
            sch.set("model_type", modelType);
            sch.set("number", "improvisation-analysis-new");
            sch.set("name", ResManager.loadKDString("即席分析关联方案", "PivotServiceHelper_4", "epm-far-formplugin"));
            sch.set("catalog", 0L);
            SaveServiceHelper.save(sch.getDynamicObjectType(), new Object[]{sch});
        return sch.getLong("id");
    }

    /**
     * Loads the scheme by id, clones it with CloneUtils(true, true), saves the copy and returns
     * the copy's id.
     */
    public static Long cloneImprovisationScheme(Long schemeId) {
        DynamicObject sch = BusinessDataServiceHelper.loadSingle(schemeId, "far_pivot_scheme");
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject scheNew = (DynamicObject) cloneUtils.clone(sch);
        SaveServiceHelper.save(new DynamicObject[]{scheNew});
        return scheNew.getLong("id");
    }

    /**
     * Shared by addImprovisation, so the query and the inserted record stay in step.
     */
    public static QFilter getImprovisationQFilter(Long modelId, String modelType) {
        QFilter mqFilter = new QFilter("model", "=", modelId);
        mqFilter.and("number", "=", "improvisation-analysis").and("catalog", "=", 0L).and("model_type", "=", modelType);
        return mqFilter;
    }

    /**
     * Sets up the root node: id "0", empty parentid, type "default" and a folder icon. It also
     * stores "0" as both the focused and the head node id, so getCurTreeNode focuses the root
     * until another node is chosen. Returns "0".
     */
    public static String initRootNode(TreeNode catalog, AbsPivotPlugin pivotPlugin) {
        String headid = "0";
        String headName = ResManager.loadKDString("数据分析方案", "AbsPivotPlugin_4", "epm-far-formplugin");

        catalog.setId(headid);
        catalog.setIcon("kdfont kdfont-wenjianjia");

        pivotPlugin.getPageCache().put("focusnodeid", headid);// 存放默认选中树节点id
        pivotPlugin.getPageCache().put("headnodeid", headid);
        catalog.setParentid("");
        catalog.setType("default");
        catalog.setText(headName);
        return headid;
    }


    /**
     * Fills treeList in two passes. First it adds catalogs in the order of dcs, skipping ids in
     * noPerms and collecting the permitted ids. Then it adds this model's schemes whose catalog is
     * among those ids, newest first, skipping those the current user lacks permission for.
     * modelEntity is compared with model_type, and appType is used only for the permission lookup.
     */
    public static void loadTreeNode(long modelId,DynamicObjectCollection dcs,List<Long> noPerms,
                                    List<Map<String, String>> treeList, ApplicationTypeEnum appType, String modelEntity){
        Set<Long> ids = new HashSet<Long>(12);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                if(noPerms.contains(task.getLong("id"))){
                    continue;
                }
                ids.add(task.getLong("id"));
                buildTreeNodeList(treeList, task, true);
            }
        }

        // Schemes under catalogs that were skipped are excluded too, because only permitted
        // catalog ids go into ids.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("catalog", "in", ids).and("model_type", "=", modelEntity);
        Collection<DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("far_pivot_scheme",
                "id,number,name,catalog", new QFilter[]{qFilter}, "createtime desc").values();
        List<Long> noPermScheme = PivotPermHelper.getNoPermIds("far_pivot_scheme", modelId,
                RequestContext.get().getUserId(), appType);
        // 方案在所有分类之后加入treeList，按创建时间倒序，不按分类排序
        if(!schemes.isEmpty()){
            for (DynamicObject scheme : schemes) {
                if(noPermScheme.contains(scheme.getLong("id"))){
                    continue;
                }
                buildTreeNodeList(treeList, scheme, false);
            }
        }

    }

    /**
     * Opens the far_pivotcatalog form as a modal, and its close event returns under the key
     * "CATALOGNODE_CALLBACK". Add mode passes id 0, so showForm opens a new record. Edit mode
     * parses nodeId as the primary key and throws NumberFormatException if it is not numeric. Both
     * modes pass parent "0".
     */
    public static void newCatalog(String nodeId,boolean isAddNew,AbsPivotPlugin pivotPlugin){
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("model", pivotPlugin.getPageCache().get("dmmodelid"));

        CloseCallBack closeCallBack = new CloseCallBack(pivotPlugin, "CATALOGNODE_CALLBACK");
        if (isAddNew) {
            params.put("parent", "0");
            params.put("type", "add");
            PivotTreeHelper.showForm("far_pivotcatalog", params, closeCallBack, ShowType.Modal, 0, pivotPlugin);
        } else {
            long id = Long.parseLong(nodeId);
            params.put("parent", "0");
            params.put("type", "edit");
            PivotTreeHelper.showForm("far_pivotcatalog", params, closeCallBack, ShowType.Modal, id, pivotPlugin);
        }
    }


    /**
     * An id of 0 opens a new record. Any other id opens that record in EDIT status. params must be
     * mutable because "entity" is put into it before it is attached as custom parameters.
     */
    public static void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id,AbsPivotPlugin pivotPlugin) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        params.put("entity", "far_pivotcatalog");

        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }

        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        pivotPlugin.getView().showForm(param);
    }

}
