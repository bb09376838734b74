/*
 * Static helpers that drive the catalog tree on a report query page, keeping all of their state in
 * the page cache of the ReportQueryPlugin they are given. initTree loads the catalog entries
 * allowed by permissions for the plugin's model and builds an expanded TreeNode hierarchy under
 * the root. It caches the flat entry list as JSON under "treelist" and the focused node id under
 * "focusnodeid". A node click stores the clicked id as the focus and asks the plugin to refresh
 * its bill list. getTemplateIds and isCataLogReadOnly read the cached list back, so they depend on
 * initTree having run first.
 */
package kd.epm.far.formplugin.disclosure.report.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.AppCatalogTypeEnum;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.fidm.base.DisclosureTreeHelper;
import kd.epm.far.business.fidm.base.dto.DisclosureTreeDto;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.common.common.enums.Permission.DataTypeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.disclosure.report.ReportQueryPlugin;

/**
 * @Description 树区域
 */
public class TreeAreaHelper {

    protected static final String TREEVIEW = "treeview";

    /**
     * Routes every click on the treeview control to treeNodeClick with this same plugin, so the
     * helper keeps no instance state.
     */
    public static void registerListener(ReportQueryPlugin plugin){
        TreeView templateTree = (TreeView)plugin.getControl("treeview");
        templateTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeAreaHelper.treeNodeClick(plugin, evt);
            }
        });
    }



    /**
     * The focus is written before refreshBillList runs, so a read of getFocusCataLog during the
     * refresh sees the clicked node.
     */
    public static void treeNodeClick(ReportQueryPlugin plugin,TreeNodeEvent evt) {
        setFocusCataLog(plugin,evt.getNodeId().toString());
        plugin.refreshBillList(true,false);
    }



    public static String getFocusCataLog(ReportQueryPlugin plugin) {
        String nodeId = plugin.getPageCache().get("focusnodeid");
        return nodeId;
    }

    /**
     * A null or empty id clears the cache entry instead of storing a blank value.
     */
    protected static void setFocusCataLog(ReportQueryPlugin plugin,String nodeId) {
        if (StringUtils.isEmpty(nodeId)) {
            plugin.getPageCache().remove("focusnodeid");
        } else {
            plugin.getPageCache().put("focusnodeid", nodeId);
        }
    }

    /**
     * Returns a new empty list when nothing is cached, so callers can iterate without a null
     * check. Otherwise it parses the JSON written by setTreeList into new DTO objects on each
     * call.
     */
    protected static List<DisclosureTreeDto> getTreeList(ReportQueryPlugin plugin) {
        String data = plugin.getPageCache().get("treelist");
        if (StringUtils.isEmpty(data)) {
            return new ArrayList(1);
        } else {
            return JSONArray.parseArray(data, DisclosureTreeDto.class);
        }
    }

    /**
     * A null or empty list removes the cache entry, so getTreeList then yields an empty list.
     */
    protected static void setTreeList(ReportQueryPlugin plugin,List<DisclosureTreeDto> templatecatalogs) {
        if (templatecatalogs != null && templatecatalogs.size() != 0) {
            plugin.getPageCache().put("treelist", JSON.toJSONString(templatecatalogs));
        } else {
            plugin.getPageCache().remove("treelist");
        }

    }

    /**
     * Builds the whole tree from scratch. The children are attached and expanded before the root
     * is added to the control, and the focus falls back to the root when focusNodeId is null or
     * not found.
     */
    public static void initTree(ReportQueryPlugin plugin,String focusNodeId) {
        Long dmModelId = plugin.getDMModelId();
        List<DisclosureTreeDto> templatecatalogs = PermClassReportHelper.getReportTreeList(dmModelId,AppCatalogTypeEnum.FIDM_CATALOG.getType(),null);
        DisclosureTreeDto rootDto = DisclosureTreeHelper.getRoot(templatecatalogs);
        // With no root entry, the displayed tree, the cached list and the focus are all left
        // unchanged.
        if (rootDto == null) {
            return;
        }
        TreeNode root = new TreeNode();
        root.setId(rootDto.getId());
        root.setParentid("");
        // The root label comes from the catalog type of the business app, not from the root
        // entry's own data.
        root.setText(DiscTemplateCatalogTypeEnum.getCatalogByAppId(plugin.getBizAppId()).getName());
        if (StringUtils.isNotEmpty(rootDto.getIcon())) {
            root.setIcon(rootDto.getIcon());
        }
        DisclosureTreeHelper.setEntryNode(root, templatecatalogs, rootDto.getId());
        DisclosureTreeHelper.spreadAllNode(root);
        setTreeList(plugin,templatecatalogs);
        TreeView tree = (TreeView)plugin.getControl("treeview");
        // Clearing first keeps repeated initTree calls from stacking a second root into the
        // control.
        tree.deleteAllNodes();
        tree.addNode(root);
        TreeNode focusNode = DisclosureTreeHelper.findFocusNodeById(root, focusNodeId);
        if (focusNode == null) {
            focusNode = root;
        }

        tree.focusNode(focusNode);
        setFocusCataLog(plugin,focusNode.getId());
    }

    /**
     * Only a node that is found and whose permission class type equals the READ index, ignoring
     * case, counts as read-only. Unknown ids are treated as writable.
     */
    protected static boolean isCataLogReadOnly(ReportQueryPlugin plugin,String nodeId) {
        List<DisclosureTreeDto> treeDtos = getTreeList(plugin);
        DisclosureTreeDto treeDto = DisclosureTreeHelper.findDtoById(treeDtos, nodeId);
        if (treeDto == null) {
            return false;
        } else if (DataTypeEnum.READ.getIndex().equalsIgnoreCase(treeDto.getPermClassType())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取目录下所有的报表
     */
    public static List<Long> getTemplateIds(ReportQueryPlugin plugin,Long focusTemplateNodeId) {
        //树结构
        SetMultimap<Long, Long> relationMap = HashMultimap.create();
        // Rebuilds parent-to-children links from the cached flat list. Duplicate parent/child
        // pairs collapse, because the multimap stores a set for each key.
        List<DisclosureTreeDto> treeList = getTreeList(plugin);
        for (final DisclosureTreeDto tree : treeList) {
            Long parent = LongUtil.toLong(tree.getParentId());
            relationMap.put(parent, LongUtil.toLong(tree.getId()));
        }
        //寻找叶子节点
        Set<Long> leafNodeList = findLeafNodeList(focusTemplateNodeId, relationMap);
        // The order of the ids is arbitrary, because the leaves come out of a HashSet.
        return leafNodeList.stream().collect(Collectors.toList());

    }
    //递归获取所有的叶子节点
    private static Set<Long> findLeafNodeList(Long focusNodeId, SetMultimap<Long, Long> relationMap){
        // Recurses down from the focus and keeps only nodes without children. For example, with A
        // over B and C, and B over D, focusing on A yields {D, C}, while focusing on a leaf such
        // as C yields just {C}.
        Set<Long> leafNodeId = new HashSet<>(16);
        if (relationMap.get(focusNodeId)==null||relationMap.get(focusNodeId).size()==0){
            leafNodeId.add(focusNodeId);
        }else{
            Set<Long> childNodeList = relationMap.get(focusNodeId);
            for (Long childNode:childNodeList){
                leafNodeId.addAll(findLeafNodeList(childNode,relationMap));
            }
        }
        return leafNodeId;
    }

}
