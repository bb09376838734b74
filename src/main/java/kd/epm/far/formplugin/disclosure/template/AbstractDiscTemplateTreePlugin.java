/*
 * Base list plug-in for the template lists, shared by their subclasses. The page cache carries its
 * state between events: "focusnodeid" holds the focused catalog and "treelist" holds the JSON of
 * the catalog rows last loaded. refreshTreeAndList reloads the catalogs, rebuilds the tree, stores
 * both entries, and then refreshes the list and calls the refreshControl hook. A tree click only
 * moves the focus before those two refreshes. isCataLogReadOnly and setButtonEnable are the pieces
 * subclasses use to disable buttons on a catalog the user may only read.
 */
package kd.epm.far.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * Base of the template lists: the catalog tree of the model ("treeview", the catalogs the user may
 * see, all open) beside the list ("billlistap"). A node click focuses the catalog, refreshes the
 * list and the buttons (disabled on a read-only catalog).
 */
public class AbstractDiscTemplateTreePlugin extends AbstractBaseDMListPlugin implements TreeNodeClickListener {

    protected static final String TREEVIEW = "treeview";

    private static final String BILL_LIST_AP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = this.getView().getControl(TREEVIEW);
        // Registers this plug-in for node clicks, which is how treeNodeClick gets called.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The focus is stored before the refreshes so that the list and refreshControl read the
        // clicked catalog from the cache.
        this.setFocusCataLog(evt.getNodeId().toString());
        this.refreshBillList();
        this.refreshControl();
    }

    /** Rebuilds the tree (focus on the node, or the root) and refreshes the list and the buttons. */
    protected void refreshTreeAndList(String focusNodeId) {
        // Catalogs come from the permission helper for the model and catalog type, so only the
        // ones the user may see reach the tree.
        List<DisclosureTreeDto> catalogs = PermClassTemplateHelper.getTemplateCatalogList(this.getDMModelId(), this.getCatalogType());
        // Cached before the tree is built, so isCataLogReadOnly sees the same rows the tree shows.
        this.setTreeList(catalogs);
        TreeView tree = this.getView().getControl(TREEVIEW);
        // Clears the old nodes first, since the root added below would otherwise sit beside the
        // previous tree.
        tree.deleteAllNodes();
        DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(catalogs);
        // With no root among the catalogs the tree stays empty and the focus is removed from the
        // cache.
        if (rootDto == null) {
            this.setFocusCataLog(null);
        } else {
            // The root's caption comes from the catalog type's name, not from the stored root row.
            TreeNode root = new TreeNode("", rootDto.getId(), DiscTemplateCatalogTypeEnum.getCatalogByType(this.getCatalogType()).getName());
            DisclosureTreeHelper.setEntryNode(root, catalogs, rootDto.getId());
            DisclosureTreeHelper.spreadAllNode(root);
            tree.addNode(root);
            TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);
            // A focus id that no longer exists in the rebuilt tree, such as a deleted catalog or
            // null, falls back to the root.
            focusNode = focusNode == null ? root : focusNode;
            tree.focusNode(focusNode);
            this.setFocusCataLog(focusNode.getId());
        }
        this.refreshBillList();
        this.refreshControl();
    }

    /** The catalog type of the app's templates. */
    protected String getCatalogType() {
        return DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId()).getType();
    }

    protected void refreshBillList() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.refresh();
    }

    /**
     * Does nothing here; subclasses override it to enable or disable their buttons after each
     * refresh.
     */
    protected void refreshControl() {
    }

    protected String getFocusCataLog() {
        return this.getPageCache().get("focusnodeid");
    }

    protected void setFocusCataLog(String nodeId) {
        // An empty or null id removes the key, so getFocusCataLog then returns nothing rather than
        // an empty string.
        if (StringUtils.isEmpty(nodeId)) {
            this.getPageCache().remove("focusnodeid");
        } else {
            this.getPageCache().put("focusnodeid", nodeId);
        }
    }

    protected List<DisclosureTreeDto> getTreeList() {
        String data = this.getPageCache().get("treelist");
        // Before any tree has been cached this returns an empty list, so every catalog lookup
        // misses.
        return StringUtils.isEmpty(data) ? new ArrayList<>(1) : JSONArray.parseArray(data, DisclosureTreeDto.class);
    }

    protected void setTreeList(List<DisclosureTreeDto> catalogs) {
        this.getPageCache().put("treelist", JSON.toJSONString(catalogs));
    }

    /** Whether the user may only read the catalog (an unknown one is writable). */
    protected boolean isCataLogReadOnly(String nodeId) {
        DisclosureTreeDto treeDto = DisclosureTreeHelper.findDtoById(this.getTreeList(), nodeId);
        // A catalog missing from the cached list counts as writable; otherwise its permission
        // class type decides.
        return treeDto != null && PermClassBaseHelper.isReadPerm(treeDto.getPermClassType());
    }

    protected void setButtonEnable(boolean enable) {
        // Covers adding, uploading, deleting, copying, enabling, disabling, editing the base info
        // of, and moving templates, all switched as one set.
        this.getView().setEnable(enable, "bar_add", "bar_uploadtemplate", "bar_delete", "bar_copy", "bar_enable",
                "bar_disable", "bar_baseinfo", "adv_moveup", "adv_movedown");
    }

    /** Whether a model is chosen (a tip when not). */
    protected boolean validator() {
        if (!LongUtil.isvalidLong(this.getDMModelId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AbstractDiscTemplateTreePlugin_0",
                    "epm-far-formplugin"));
            return false;
        }
        return true;
    }

    /** The selected templates; null with the tip when none is selected. */
    protected DynamicObject[] getSelectedTempDynaObjs(String tip) {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Null is returned only here, so callers must test for it before use.
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(tip);
            return null;
        }
        // Loads only the listed fields of the selected rows' primary keys from the business
        // entity; any other field read on the result is not loaded.
        return BusinessDataServiceHelper.load(this.getBizEntityNumber(), "id,number,name,status,model",
                new QFilter[]{new QFilter("id", QCP.in, billList.getSelectedRows().getPrimaryKeyValues())});
    }

    /** One log entry for each row (its number and name). */
    protected void batchWriteOpLogRows(OperationCategory category, OperationName opName, OperationResult result, String formId,
                                       ListSelectedRowCollection rows) {
        // Each row supplies its own number and name, so one entry is written per selected template
        // with the same category, name and result.
        for (ListSelectedRow row : rows) {
            this.writeOpLog(category, opName, result, formId, row.getNumber(), row.getName());
        }
    }
}
