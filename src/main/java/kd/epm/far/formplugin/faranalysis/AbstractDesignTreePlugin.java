/*
 * Base form plug-in for a page that lists a model's boards by catalog. initTree queries
 * fidm_tmplcatalog for the model and the app's catalog type, builds the tree, and caches the rows
 * as "treelist". A node click stores "focusnodeid", switches buttons by the cached read-only list,
 * and calls refrushBillList, which subclasses fill in. The add, edit, delete and move buttons all
 * act on the catalog in "focusnodeid". Each path that changes catalogs ends in refrushTree, either
 * directly or through a dialog callback; refrushTree rebuilds the tree and keeps the focus when it
 * still exists, or falls back to the root.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * A page listing the analysis boards of a model (billlistap) by the catalogs of a tree
 * (templatecatalog: fidm_tmplcatalog of the model and of the page's catalog type, under its root
 * "root"): a click on a catalog lists its boards; the tree's buttons add, edit, delete and move
 * catalogs. The boards of the page are those of getTemplateFormId.
 */
public class AbstractDesignTreePlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener, ListRowClickListener {

    protected static final String CTL_TREE = "templatecatalog";
    protected static final String CTL_BILLLIST = "billlistap";
    protected static final String KEY_FOCUS_NODE = "focusnodeid";
    protected static final String KEY_TREELIST = "treelist";
    /**
     * Holds, as JSON, the ids of catalogs the user may only read; it is filled on first use and
     * nothing in this class removes it.
     */
    protected static final String KEY_READONLY_LIST = "readonlylist";
    protected static final String CATALOG_ENTITY = "fidm_tmplcatalog";
    private static final String CONFIRM_DELETE_CATALOG = "deleteCatalog_confirm";
    /**
     * Catalog buttons; they are registered for clicks and switched on or off by setButtonEnable
     * when its second argument is true.
     */
    private static final String[] TREE_BUTTONS = {"btn_addnew", "btn_modify", "btn_delete", "btn_up", "btn_down"};
    /**
     * Board buttons; setButtonEnable always switches these.
     */
    private static final String[] ROW_BUTTONS = {"bar_delete", "bar_copy", "bar_enable", "bar_disable", "bar_baseinfo", "bar_import"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(CTL_TREE);
        // The tree control may be absent on some page layouts, so the listener is added only when
        // it exists; the buttons are registered either way.
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        addClickListeners(TREE_BUTTONS);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built once when the page's data is created; later changes go through
        // refrushTree.
        initTree();
    }

    /** The catalog tree of the model, with the root in focus. */
    protected void initTree() {
        TreeView tree = getControl(CTL_TREE);
        List<Map<String, String>> treeList = new ArrayList<>();
        TreeNode root = null;
        for (DynamicObject row : QueryServiceHelper.query(CATALOG_ENTITY, "id,number,name,parent", new QFilter[]{
                new QFilter("model", "=", getDMModelId()), getCatalogtypeQFilter()}, "sequence,number")) {
            // A parent of 0 becomes the empty string, which makes the node top-level in the tree
            // and also in the cached parentid.
            String parent = row.getLong("parent") == 0L ? "" : row.getString("parent");
            // The row with number "root" is captioned from the app's catalog type instead of its
            // stored name.
            String name = "root".equals(row.getString("number")) ? getRootName() : row.getString("name");
            TreeNode node = new TreeNode(parent, row.getString("id"), name);
            tree.addNode(node);
            if ("root".equals(row.getString("number"))) {
                root = node;
            }
            Map<String, String> item = new HashMap<>(4);
            item.put("id", row.getString("id"));
            item.put("parentid", parent);
            item.put("name", name);
            treeList.add(item);
        }
        // The cached rows are id, parentid and name strings, the shape that queryAllChildNodeList
        // walks.
        getPageCache().put(KEY_TREELIST, SerializationUtils.toJsonString(treeList));
        String focus = getPageCache().get(KEY_FOCUS_NODE);
        // A cached focus is kept only if that node is in the rebuilt tree, so a deleted catalog's
        // id does not survive a rebuild.
        TreeNode focusNode = focus == null ? null : tree.getNode(focus);
        if (focusNode == null) {
            focusNode = root;
        }
        // With neither a valid focus nor a root row, the focus key is removed, which makes click
        // refuse catalog actions.
        if (focusNode != null) {
            tree.focusNode(focusNode);
            getPageCache().put(KEY_FOCUS_NODE, focusNode.getId());
        } else {
            getPageCache().remove(KEY_FOCUS_NODE);
        }
    }

    /** Builds the tree again from the store, keeping the focused catalog. */
    public void refrushTree() {
        TreeView tree = getControl(CTL_TREE);
        // initTree only adds nodes, so the old ones are removed first to avoid duplicates.
        tree.deleteAllNodes();
        initTree();
    }

    /** Lists the boards of the focused catalog; the page that lists them says how. */
    public void refrushBillList() {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // The node id is stored as text, and that text is the key every catalog action reads back.
        getPageCache().put(KEY_FOCUS_NODE, String.valueOf(event.getNodeId()));
        boolean readOnly = isNodeReadOnly(String.valueOf(event.getNodeId()));
        // Read-only catalogs disable both the board buttons and the catalog buttons; other
        // catalogs enable both sets.
        setButtonEnable(!readOnly, Boolean.TRUE);
        refrushBillList();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The model check runs before the focus check, so with no model chosen only the model tip
        // appears.
        if (!validator()) {
            return;
        }
        // The key is lower-cased with a fixed locale so the comparisons below do not depend on the
        // user's language.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        if (getPageCache().get(KEY_FOCUS_NODE) == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选中模板分类树节点后再操作。", "AbstractTemplateTreePlugin_11", "epm-far-formplugin"));
            return;
        }
        switch (key) {
            case "btn_addnew":
                // Both calls pass true for the permission class, so the editor always offers it
                // from these buttons.
                newTemplateCatalog(true, true);
                break;
            case "btn_modify":
                newTemplateCatalog(false, true);
                break;
            case "btn_delete":
                deleteTemplateCatelog();
                break;
            case "btn_up":
            // Both move buttons share one handler, which reads the direction from the key.
            case "btn_down":
                downAndUpMember(key);
                break;
            default:
                break;
        }
    }

    /** Whether a model is chosen; a tip asks for one otherwise. */
    protected boolean validator() {
        Long dmModelId = getDMModelId();
        // Both null and 0 count as no model.
        if (dmModelId == null || dmModelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AbstractTemplateTreePlugin_25", "epm-far-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Opens the catalog editor: a new catalog under the focused one (isNew), or the focused catalog
     * itself; with withPermClass the catalog's permission class is edited too. The tree is built
     * again when the editor saves.
     */
    protected void newTemplateCatalog(boolean isNew, boolean withPermClass) {
        String focus = getPageCache().get(KEY_FOCUS_NODE);
        // The focused catalog is loaded in full, because its number, parent and catalog type feed
        // the editor's parameters.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(Long.valueOf(focus), CATALOG_ENTITY);
        // Only editing is refused for the root; adding a child under the root is allowed.
        if (!isNew && "root".equals(catalog.getString("number"))) {
            getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "AbstractTemplateTreePlugin_26", "epm-far-formplugin"));
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId(CATALOG_ENTITY);
        param.setCustomParam("model", getDMModelId());
        // A new catalog goes under the focused one, while an edited catalog keeps its own parent.
        param.setCustomParam("parent", isNew ? catalog.getPkValue() : catalog.getLong("parent"));
        param.setCustomParam("catcalogType", catalog.getString("catalogtype"));
        param.setCustomParam("type", isNew ? "add" : "edit");
        param.setCustomParam("disablePermClass", !withPermClass);
        if (!isNew) {
            // Only edit mode opens an existing record; add mode opens a blank form.
            param.setPkId(catalog.getPkValue());
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the entity name, which closedCallBack matches before rebuilding the
        // tree.
        param.setCloseCallBack(new CloseCallBack(this, CATALOG_ENTITY));
        getView().showForm(param);
    }

    /** Asks to delete the focused catalog: not the root, nor one with sub-catalogs or boards. */
    protected void deleteTemplateCatelog() {
        String focus = getPageCache().get(KEY_FOCUS_NODE);
        DynamicObject catalog = QueryServiceHelper.queryOne(CATALOG_ENTITY, "id,number", new QFilter[]{new QFilter("id", "=", Long.valueOf(focus))});
        // A catalog that can no longer be found is refused with the same root message.
        if (catalog == null || "root".equals(catalog.getString("number"))) {
            getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractTemplateTreePlugin_1", "epm-far-formplugin"));
            return;
        }
        // Blocks the delete if any catalog names this one as parent or any board of
        // getTemplateFormId sits in it.
        if (QueryServiceHelper.exists(CATALOG_ENTITY, new QFilter[]{new QFilter("parent", "=", Long.valueOf(focus))})
                || QueryServiceHelper.exists(getTemplateFormId(), new QFilter[]{new QFilter("templatecatalog", "=", Long.valueOf(focus))})) {
            getView().showTipNotification(ResManager.loadKDString("该分类下存在子分类或看板，不能删除。", "AbstractTemplateTreePlugin_2", "epm-far-formplugin"));
            return;
        }
        // Nothing is deleted here; the delete itself runs in confirmCallBack after the user
        // answers Yes.
        getView().showConfirm(ResManager.loadKDString("确定删除该分类吗？", "AbstractTemplateTreePlugin_3", "epm-far-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_DELETE_CATALOG, this));
    }

    /** Swaps the focused catalog with the one above (btn_up) or below (btn_down) it under the same parent. */
    protected void downAndUpMember(String key) {
        String focus = getPageCache().get(KEY_FOCUS_NODE);
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(Long.valueOf(focus), CATALOG_ENTITY);
        List<DynamicObject> siblings = new ArrayList<>();
        // Siblings are rows of the same model, parent and catalog type, and they include the
        // focused catalog.
        for (DynamicObject row : BusinessDataServiceHelper.load(CATALOG_ENTITY, "id,sequence,number,parent", new QFilter[]{
                new QFilter("model", "=", getDMModelId()), new QFilter("parent", "=", catalog.getLong("parent")), getCatalogtypeQFilter()})) {
            siblings.add(row);
        }
        // Sorted like the tree, by sequence and then number, so the positions match what the user
        // sees.
        siblings.sort((a, b) -> a.getInt("sequence") != b.getInt("sequence") ? Integer.compare(a.getInt("sequence"), b.getInt("sequence"))
                : String.valueOf(a.getString("number")).compareTo(String.valueOf(b.getString("number"))));
        int index = -1;
        for (int i = 0; i < siblings.size(); i++) {
            if (Objects.equals(siblings.get(i).getPkValue(), catalog.getPkValue())) {
                index = i;
            }
        }
        // Moving up pairs the catalog with the previous sibling and moving down with the next one;
        // the bounds test below turns the first catalog moving up, or the last moving down, into a
        // tip.
        int other = "btn_up".equals(key) ? index - 1 : index + 1;
        if (index < 0 || other < 0 || other >= siblings.size()) {
            getView().showTipNotification("btn_up".equals(key)
                    ? ResManager.loadKDString("已经是第一个分类。", "AbstractTemplateTreePlugin_4", "epm-far-formplugin")
                    : ResManager.loadKDString("已经是最后一个分类。", "AbstractTemplateTreePlugin_5", "epm-far-formplugin"));
            return;
        }
        for (int i = 0; i < siblings.size(); i++) {
            // Every sibling is renumbered by its sorted position with the two swapped: for
            // sequences 3, 7, 9 and the middle catalog moved up, they become 1, 0, 2, so gaps and
            // ties disappear after any move.
            siblings.get(i).set("sequence", i == index ? other : i == other ? index : i);
        }
        SaveServiceHelper.save(siblings.toArray(new DynamicObject[0]));
        // Rebuilds from the saved sequences, and the focus stays on the moved catalog.
        refrushTree();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Acts only on the delete confirmation answered with Yes; other message boxes pass through
        // to the superclass.
        if (CONFIRM_DELETE_CATALOG.equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String focus = getPageCache().get(KEY_FOCUS_NODE);
            DeleteServiceHelper.delete(CATALOG_ENTITY, new QFilter[]{new QFilter("id", "=", Long.valueOf(focus))});
            // The focus is removed before the rebuild, so initTree falls back to the root instead
            // of the deleted id.
            getPageCache().remove(KEY_FOCUS_NODE);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_7", "epm-far-formplugin"));
            refrushTree();
            // The list is refreshed as well, since it was showing the deleted catalog's boards.
            refrushBillList();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Closing the editor without return data, for example by cancelling, leaves the tree as it
        // is.
        if (CATALOG_ENTITY.equals(evt.getActionId()) && evt.getReturnData() != null) {
            refrushTree();
        }
    }

    /** Whether the user may only read the boards of a catalog (its permission class); kept in the page cache until refreshed. */
    @SuppressWarnings("unchecked")
    protected boolean isNodeReadOnly(String nodeId) {
        String cached = getPageCache().get(KEY_READONLY_LIST);
        List<Object> readOnly;
        if (cached == null) {
            // Only the ids stored under key "2" of the permission map are kept, and they are
            // computed once per page for the model, user and app.
            readOnly = new ArrayList<>(PermClassEntityHelper.getDiscPermissionMap(CATALOG_ENTITY, getDMModelId(), getUserId(), getBizAppId()).get("2"));
            getPageCache().put(KEY_READONLY_LIST, SerializationUtils.toJsonString(readOnly));
        } else {
            readOnly = SerializationUtils.fromJsonString(cached, List.class);
        }
        for (Object id : readOnly) {
            // Ids are compared as text because the JSON round trip may change their numeric type.
            if (String.valueOf(id).equals(nodeId)) {
                return true;
            }
        }
        return false;
    }

    /** Enables (or disables) the buttons that change boards and, with treeButtons, those that change catalogs. */
    protected void setButtonEnable(Boolean enable, Boolean treeButtons) {
        // Unboxes enable, and treeButtons below decides whether the catalog buttons follow too.
        getView().setEnable(enable, ROW_BUTTONS);
        if (treeButtons) {
            getView().setEnable(enable, TREE_BUTTONS);
        }
    }

    /** The boards selected in the list (a tip when none is). */
    protected DynamicObject[] getSelectedTempDynaObjs(String tip) {
        BillList billList = getControl(CTL_BILLLIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.isEmpty()) {
            getView().showTipNotification(tip);
            return null;
        }
        // Loads full objects of the board entity by the selected primary keys, taking the entity
        // type from a blank board record.
        return BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), BusinessDataServiceHelper.newDynamicObject(getTemplateFormId()).getDynamicObjectType());
    }

    /** The ids of the catalogs below a catalog (treeList rows: id, parentid), into result. */
    protected void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> result) {
        // Walks depth first and adds each child before its own children; for A with children B and
        // C, where B has child D, the result is B, D, C.
        for (Map<String, String> node : treeList) {
            if (nodeId.equals(node.get("parentid"))) {
                result.add(node.get("id"));
                queryAllChildNodeList(node.get("id"), treeList, result);
            }
        }
    }

    /** The catalogs of the page's kind (by app). */
    protected QFilter getCatalogtypeQFilter() {
        // Limits catalogs to the app's kind; initTree and downAndUpMember both use it so the tree
        // and the sibling set agree.
        return DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(getBizAppId());
    }

    /** The caption of the tree's root. */
    protected String getRootName() {
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(getBizAppId()).getName();
    }

    /** The boards listed. */
    protected String getTemplateFormId() {
        // Subclasses override this to list another entity; the delete check and
        // getSelectedTempDynaObjs follow it.
        return "fidm_template";
    }

    /** The browser's side of the page (downloads and other client actions). */
    protected IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    /** The model chosen. */
    protected ModelInfo getDiscModel() {
        return getDMModel();
    }
}
