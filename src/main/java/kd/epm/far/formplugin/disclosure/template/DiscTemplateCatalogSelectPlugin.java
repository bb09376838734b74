/*
 * Dialog that shows the catalog tree of one model and hands the focused node back to the caller on
 * confirm. beforeBindData builds the tree from the catalogs allowed by permissions for the
 * resolved catalog type and caches the root as JSON under "treeroot". Pressing Enter in the search
 * box walks that cached tree for case-insensitive substring matches, expands every node and
 * focuses the first match. It also caches the matches and the current index under "rowlist" and
 * "focus". The previous and next buttons then step through that list, resetting the colour of the
 * last highlighted node and marking the new one blue.
 */
package kd.epm.far.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.perm.PermClassTemplateHelper;
import kd.epm.far.common.common.MessageConstant;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

/**
 * 报表目录选择
 */
public class DiscTemplateCatalogSelectPlugin extends AbstractBaseFormPlugin {
    /**
     * Key of the tree control.
     */
    protected static final String TREEVIEWWAP = "treeviewap";
    /**
     * Page-cache key for the JSON of the fully built root node, which searches read.
     */
    protected static final String TREEROOT = "treeroot";
    /**
     * Page-cache key for the JSON array of nodes matched by the last search.
     */
    protected static final String ROWLIST = "rowlist";
    /**
     * Page-cache key for the index of the current match, stored as a string.
     */
    protected static final String FOCUS = "focus";

    @Override
    public void initialize() {
        super.initialize();
        Search se = (Search) this.getControl("searchap");
        // Blank input resets the cached match list and shows a tip instead of searching. The text
        // is trimmed after the blank check, so input made only of spaces becomes "", which every
        // node text contains, so every node matches.
        se.addEnterListener(e -> {
            if (e.getText() == null || "".equals(e.getText())) {
                this.getPageCache().put(ROWLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                return;
            }
            String text = e.getText().toLowerCase(Locale.ENGLISH).trim();
            searchMember(text);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel", "searchbefore", "searchnext");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Passing null makes initTree focus the root.
        initTree(null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_confirm":
                this.doConfirm();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:
                break;
        }
        // The previous and next buttons navigate the matches cached by the last search, so without
        // a search they only prompt the user.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String rowcache = this.getPageCache().get(ROWLIST);

            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
                        "DiscTemplateCatalogSelectPlugin_0", "epm-far-formplugin", new Object[0]));
                return;
            }
            TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
            // FOCUS is written together with ROWLIST in searchMember, so it is present whenever
            // ROWLIST is.
            int rowCount = Integer.parseInt(this.getPageCache().get(FOCUS));
            if ("searchbefore".equals(key)) {
                // With three matches, moving back from index 0 or forward from index 2 only shows
                // a tip, and any other step moves the index by one.
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                            "DiscTemplateCatalogSelectPlugin_5", "epm-far-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else {
                if ((rowList.length - 1) == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                            "DiscTemplateCatalogSelectPlugin_2", "epm-far-formplugin", new Object[0]));
                    return;
                }

                rowCount++;
            }

            this.getPageCache().put(FOCUS, String.valueOf(rowCount));
            TreeNode focusNode = rowList[rowCount];
            TreeView treeView = (TreeView) this.getControl("treeviewap");
            // The previously highlighted node is kept Base64-serialized so its colour can be
            // cleared before the next one is marked.
            String oldnode = this.getPageCache().get("oldnode");
            TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
            if (old != null) {
                old.setColor("");
                treeView.updateNode(old);

            }
            focusNode.setColor("blue");
            treeView.updateNode(focusNode);
            treeView.focusNode(focusNode);
            this.getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
        }
    }

    /**
     * 确认
     */

    public void doConfirm() {
        // Returns the tree's current focus-node map, which may be the root if the user picked
        // nothing.
        TreeView tree = (TreeView) this.getControl("treeviewap");
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * Expects the "modelId" custom param to hold a Long.
     */
    private Long getDmModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    protected String getFocusCataLog() {
        String nodeId = this.getPageCache().get("focusnodeid");
        return nodeId;
    }

    /**
     * Null or empty ids clear the entry instead of storing a blank value.
     */
    protected void setFocusCataLog(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            this.getPageCache().remove("focusnodeid");
        } else {
            this.getPageCache().put("focusnodeid", nodeId);
        }
    }

    protected String getRootNode() {
        String nodeId = this.getPageCache().get("headnodeid");
        return nodeId;
    }

    /**
     * Same rule as setFocusCataLog, for the "headnodeid" entry that initTree fills with the root
     * id.
     */
    protected void setRootNode(String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            this.getPageCache().remove("headnodeid");
        } else {
            this.getPageCache().put("headnodeid", nodeId);
        }
    }

    /**
     * Returns a new empty list when nothing is cached; otherwise parses the JSON written by
     * setTreeList.
     */
    protected List<DisclosureTreeDto> getTreeList() {
        String data = this.getPageCache().get("treelist");
        if (StringUtils.isEmpty(data)) {
            return new ArrayList(1);
        } else {
            return JSONArray.parseArray(data, DisclosureTreeDto.class);
        }
    }

    protected void setTreeList(List<DisclosureTreeDto> templatecatalogs) {
        if (templatecatalogs != null && templatecatalogs.size() != 0) {
            this.getPageCache().put("treelist", JSON.toJSONString(templatecatalogs));
        } else {
            this.getPageCache().remove("treelist");
        }

    }

    /**
     * Builds the tree from the catalogs of getCatalogType(), labels the root with that type's
     * name, and expands all nodes before adding them to the cleared control. With no root entry it
     * returns without touching the control or the cache.
     */
    private void initTree(String focusNodeId) {
        Long dmModelId = this.getDmModelId();
        List<DisclosureTreeDto> templatecatalogs = PermClassTemplateHelper.getTemplateCatalogList(dmModelId, getCatalogType());
        DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(templatecatalogs);
        if (rootDto == null) {
            return;
        }
        TreeNode root = new TreeNode();
        root.setId(rootDto.getId());
        root.setParentid("");
        root.setText(DiscTemplateCatalogTypeEnum.getCatalogByType(getCatalogType()).getName());
        DisclosureTreeHelper.setEntryNode(root, templatecatalogs, rootDto.getId());
        DisclosureTreeHelper.spreadAllNode(root);
        setTreeList(templatecatalogs);
        TreeView tree = (TreeView) this.getControl("treeviewap");
        tree.deleteAllNodes();
        tree.addNode(root);
        TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);
        if (focusNode == null) {
            focusNode = root;
        }

        tree.focusNode(focusNode);
        this.setRootNode(rootDto.getId());
        this.setFocusCataLog(focusNode.getId());
        // The cached JSON holds the expanded tree, which searchMember later deserializes instead
        // of reading the control.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
    }

    /**
     * 根据名字查找list
     *
     * @param text
     */
    private void searchMember(String text) {
        // Works on a fresh copy of the cached root. The second pass with "" collects every node,
        // because every text contains an empty string. Those nodes are all marked open and pushed
        // to the control, so matches deep in the tree become visible.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = (TreeView) this.getControl(TREEVIEWWAP);
        List<TreeNode> treeNodes = new ArrayList<>(10);
        getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<>(10);
        getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        if (treeNodes.size() > 0) {
            // Caching the matches and resetting the index to 0 makes the previous and next buttons
            // start from the first match.
            this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode firstMatch = treeNodes.get(0);
            this.getPageCache().put(FOCUS, "0");
            mTree.updateNode(firstMatch);
            mTree.focusNode(firstMatch);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "DiscTemplateCatalogSelectPlugin_3", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * 遍历所有的树节点，获取匹配的树节点信息
     *
     * @param node
     * @param treeNodes
     * @param text
     */
    private void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Depth-first, pre-order walk, so a parent is listed before its children; both sides are
        // lower-cased with the English locale.
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }

    }

    /**
     * An explicit "ctg_type" custom param wins; otherwise the type is derived from the business
     * app id.
     */
    protected String getCatalogType() {
        if (StringUtils.isNotEmpty(this.getType())) {
            return this.getType();
        } else {
            return DiscTemplateCatalogTypeEnum.getCatalogByAppId(this.getBizAppId()).getType();
        }
    }

    private String getType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("ctg_type");
    }


}
