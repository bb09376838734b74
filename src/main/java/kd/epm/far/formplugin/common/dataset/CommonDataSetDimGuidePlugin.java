/*
 * Drives a two-pane wizard that moves dimension members or variables from a tree into a selected
 * grid and builds a dimension expression from them. Subclasses fill the trees through the
 * protected hooks called from afterCreateNewData and tabSelected; the source rows live as JSON in
 * the page cache under MEMBERLIST or VARIABLELIST. The page-cache entry CUR_TAB decides which
 * source list, tree and range rule apply. Every add or delete updates both the entryentity grid
 * and the JSON list cached under ALL_SELECTED_MEMBER, and the expression field is then rebuilt
 * from that cache. On OK the parent receives either the raw cache JSON or the expression.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.far.business.common.dataset.util.DatasetSpecialVarHelper;
import kd.epm.far.common.common.enums.DimTypesEnum;
import kd.epm.far.common.common.enums.RangeEnum;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;

/**
 * @Description 数据集维度选择向导插件基类
 *        变量选择：　valueCombo  <br>
 *        范围选择：  rangeCombo
 */

public class CommonDataSetDimGuidePlugin extends AbstractBaseDMFormPlugin implements TabSelectListener,TreeNodeClickListener{

    protected static final String treeviewap = "treeviewap";
    protected static final String MEMBERLIST = "memberlist";
    protected static final String VARIABLELIST = "variablelist";
    protected static final String MEMBER_TREEAP = "membertreeap";
    protected static final String VARIABLE_TREEAP = "variabletreeap";
    protected static final String DIM_NUMBER = "number";
    /**
     * Holds the root node id from initTreeViewAp, so switching back to the member tab can rebuild
     * the tree from the same root.
     */
    protected static final String TREE_NODE_ID = "tree_node_id";
    protected static final String DIM_NUMBER_MAP = "number_short_number_map";
    protected static final String DIM_TREE_NODE = "dimTreeNode";
    protected static final String entryentity = "entryentity";
    /**
     * Joins short number, member number and range into the composite key used to detect duplicates
     * and to match grid rows against cache entries.
     */
    protected static final String SPLIT_CODE = "#";
    protected static final String DIM_SHORT_NUMBER = "dimshortnumber";
    protected static final String TAB = "tabap";
    protected static final String CUR_TAB = "curtab";
    protected static final String VALUE_COMBO = "valuecombo";
    protected static final String RANGE_COMBO = "viewcombo";
    protected static final String DIM_EXPRESSSION = "dimexpresssion";
    protected static final String EMPTY_STRING = "";
    /**
     * Page-cache key for a JSON array of member maps (number, name, shortNumber, range, rangename
     * and any other fields of the source row); buildExpression reads only this list, not the grid.
     */
    protected static final String ALL_SELECTED_MEMBER = "all_selected_member";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(this);
        addClickListeners("addoneb", "addallb", "deloneb","delallb","btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        // 数据字段实体
        final String entityName = entryentity;
        final DynamicObjectCollection doc = model.getEntryEntity(entityName);
        // Each add and delete branch ends by regenerating the expression, so the expression field
        // always reflects the cache after the change.
        switch (key) {
            case "addoneb":
                List<String> ids = this.getSelectedIds();
                if (CollectionUtils.isEmpty(ids)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据行。",
                            "DataSetDimGuidePlugin_1", "epm-far-formplugin", new Object[0]));
                    return;
                }
                this.moveMember(model, doc, ids);
                this.getModel().setValue(DIM_EXPRESSSION,buildExpression());
                break;
            case "addallb":
                // Passing null ids moves every row of the active tab's source list.
                this.moveMember(model, doc, null);
                this.getModel().setValue(DIM_EXPRESSSION,buildExpression());
                break;
            case "deloneb":
                EntryGrid eg = this.getControl(entityName);
                int[] selectedRows = eg.getEntryState().getSelectedRows();
                if (selectedRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据行。",
                            "DataSetDimGuidePlugin_1", "epm-far-formplugin", new Object[0]));
                    return;
                }
                // Cache cleanup must run before the rows are deleted, because deletePageCache
                // reads the selected rows from doc by index; after deletion those indices would
                // point at other rows or beyond the end.
                this.deletePageCache(doc, selectedRows);
                model.deleteEntryRows(entityName, selectedRows);
                this.getModel().setValue(DIM_EXPRESSSION,buildExpression());
                break;
            case "delallb":
                // With null rows, deletePageCache removes only the cached entries of the current
                // dimension's short number, while the line below clears the whole grid.
                this.deletePageCache(doc, null);
                model.deleteEntryData(entityName);
                this.getModel().setValue(DIM_EXPRESSSION,buildExpression());
                break;
            case "btnok" :
                // The presence of a currentnode parameter selects which result goes back: the
                // selected-member JSON or the built expression string.
                String currentNode=(String)this.getView().getFormShowParameter().getCustomParam("currentnode");
                if (Objects.nonNull(currentNode)){
                    // updateCache is called before the page cache is read, as buildExpression also
                    // does.
                    model.updateCache();
                    String memberCache=this.getPageCache().get(ALL_SELECTED_MEMBER);
                    this.getView().returnDataToParent(memberCache);
                }else {
                    this.getView().returnDataToParent(buildExpression());
                }
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when a non-empty range is chosen and some new member's number is the $All
     * variable as judged by DatasetSpecialVarHelper.
     */
    private boolean checkHasAll(List<Map<String, String>> newMemberList,Map<String, String> rangeMap) {
        // 选择了范围时，不能有$All
        if (StringUtils.isEmpty(rangeMap.get("range"))){
          return false;
        }
        return newMemberList.stream().anyMatch(t->DatasetSpecialVarHelper.isEqualsAllVar(t.get("number")));
    }

    /**
     *　判断是否为科目维度
     */
    protected boolean isAccount(){
        String dimNumber = this.getPageCache().get(DIM_NUMBER);
        return DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber);
    }

    /**
     * Creates one grid row per new member in one batch; rows[index] pairs each map with its new
     * row. The maps are also edited in place, so the cached copy matches the grid.
     */
    private void buildModelEntryRow(IDataModel model, Map<String, String> rangeMap, String shortNumber, List<Map<String, String>> newMemberList) {
        int[] rows = model.batchCreateNewEntryRow(entryentity, newMemberList.size());
        int index = 0;
        boolean account = this.isAccount();
        for (Map<String, String> member : newMemberList) {
            member.put("shortNumber",shortNumber);
            model.setValue(DIM_SHORT_NUMBER, shortNumber, rows[index]);
            model.setValue("number", member.get("number"), rows[index]);
            if (account){
                // For the account dimension only the last space-separated token of the name is
                // kept, e.g. "1001 Cash" becomes "Cash", in both the row and the map.
                String[] split = member.get("name").split(" ");
                model.setValue("name", split[split.length - 1], rows[index]);
                member.put("name", split[split.length - 1]);
            }else {
                model.setValue("name", member.get("name"), rows[index]);
            }
            // An empty rangeMap means each member keeps its own range; otherwise the chosen range
            // overwrites it. getRange always returns both keys, so only a caller passing an empty
            // map reaches the first branch.
            if (CollectionUtils.isEmpty(rangeMap)) {
                model.setValue("range", member.get("range"), rows[index]);
                model.setValue("rangename", member.get("rangename"), rows[index]);
            } else {
                model.setValue("range", rangeMap.get("range"), rows[index]);
                model.setValue("rangename", rangeMap.get("rangename"), rows[index]);
                //保存当前选中范围
                member.put("range", rangeMap.get("range"));
                member.put("rangename", rangeMap.get("rangename"));
            }
            index++;
        }
    }

    // 移动数据到已选部分
    protected void move2right(List<Map<String, String>> memberList, List<DynamicObject> doc, IDataModel model, Map<String, String> rangeMap) {
        // 已存在的数据，以维度简码、成员编码和范围作为唯一键
        Set<String> keys = doc.stream().map(t->t.getString(DIM_SHORT_NUMBER) + SPLIT_CODE + t.getString(DIM_NUMBER) + SPLIT_CODE + t.getString("range")).collect(Collectors.toSet());
        // The duplicate key uses each member's own range when rangeMap is empty, otherwise the
        // chosen range. Example: short number "E", member "100", range "+1" gives "E#100#+1"; a
        // member whose key is already in the grid is skipped.
        boolean rangeFromEditPage = CollectionUtils.isEmpty(rangeMap);
        String shortNumber = this.getPageCache().get(DIM_SHORT_NUMBER);
        List<Map<String, String>> newMemberList = memberList
                .stream()
                .filter(t -> !keys.contains(shortNumber + SPLIT_CODE + t.get(DIM_NUMBER) + SPLIT_CODE + (rangeFromEditPage? t.get("range") : rangeMap.get("range")))).collect(Collectors.toList());
        // When every member is already selected, nothing changes and no message is shown.
        if (CollectionUtils.isEmpty(newMemberList)) {
            return;
        } else {
            // 选择了范围时，不能有$All
            if (this.checkHasAll(newMemberList,rangeMap)){
                this.getView().showTipNotification(ResManager.loadKDString("$All不符合公式规范，请检查后重试。",
                        "DataSetDimGuidePlugin_2", "epm-far-formplugin", new Object[0]));
                return;
            }
            this.buildModelEntryRow(model, rangeMap, shortNumber, newMemberList);
            String s = this.getPageCache().get(ALL_SELECTED_MEMBER);
            if (StringUtils.isEmpty(s)){
                this.getPageCache().put(ALL_SELECTED_MEMBER,JSON.toJSONString(newMemberList));
            }else {
                // New members are appended to the existing cache list; distinct drops maps that
                // are equal entry by entry.
                List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String, String>>>(){});
                members.addAll(newMemberList);
                this.getPageCache().put(ALL_SELECTED_MEMBER,JSON.toJSONString(members.stream().distinct().collect(Collectors.toList())));
            }
        }
    }

    /**
     * Rebuilds the cache list without the deleted rows. It returns early when the cache or the
     * grid is empty, so nothing is written in that case.
     */
    private void deletePageCache(DynamicObjectCollection doc, int[] selectedRows) {
        String s = this.getPageCache().get(ALL_SELECTED_MEMBER);
        if (StringUtils.isEmpty(s)|| CollectionUtils.isEmpty(doc)){
            return;
        }
        String shortNumber = this.getPageCache().get(DIM_SHORT_NUMBER);
        final List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String, String>>>(){});
        List<Map<String, String>> newPageCache;
        if (selectedRows==null){
            // Null selectedRows means "delete all": every cached entry whose shortNumber equals
            // the current dimension's is dropped.
            newPageCache = members.stream().filter(t->!shortNumber.equals(t.get("shortNumber"))).collect(Collectors.toList());
        }else {
            Set<String> deleteKey = Sets.newHashSetWithExpectedSize(selectedRows.length);
            for (int selectedRow : selectedRows) {
                DynamicObject dy = doc.get(selectedRow);
                deleteKey.add(dy.getString(DIM_SHORT_NUMBER)+"#"+dy.getString(DIM_NUMBER)+"#"+dy.getString("range"));
            }
            // The cache-side key is built the same way as the grid-side one; an entry with no
            // range gives an empty last part, e.g. "E#100#".
            newPageCache = members.stream().filter(t -> {
                StringBuilder sb = new StringBuilder();
                sb.append(t.get("shortNumber")).append("#").append(t.get(DIM_NUMBER)).append("#");
                if (t.get("range")!=null){
                    sb.append(t.get("range"));
                }
                boolean contains = deleteKey.contains(sb.toString());
                return !contains;
            }).collect(Collectors.toList());
        }
        this.getPageCache().put(ALL_SELECTED_MEMBER,JSON.toJSONString(newPageCache));
    }

    /**
     * The member list is the default source; the variable list is used only when the active tab is
     * "variabletab". A non-empty ids list keeps only maps whose "id" is among the selected node
     * ids.
     */
    private void moveMember(IDataModel model, DynamicObjectCollection doc, List<String> ids) {
        String curTab = this.getPageCache().get(CUR_TAB);
        List<Map<String, String>> memberList = SerializationUtils.fromJsonString(this.getPageCache().get(MEMBERLIST), List.class);
        if (Objects.equals(curTab,"variabletab")){
            memberList = SerializationUtils.fromJsonString(this.getPageCache().get(VARIABLELIST), List.class);
        }
        if (!CollectionUtils.isEmpty(ids)){
            memberList = memberList.stream().filter(t->ids.contains(t.get("id"))).collect(Collectors.toList());
        }
        this.move2right(memberList, doc, model,this.getRange());
    }

    /**
     * Always returns a map holding both "range" and "rangename", empty unless a range applies.
     */
    private Map<String, String> getRange() {
        String curTab = this.getPageCache().get(CUR_TAB);
        Map<String, String> returnMap = Maps.newHashMap();
        returnMap.put("range", EMPTY_STRING);
        returnMap.put("rangename", EMPTY_STRING);
        // On the member tab the range comes from the view combo via RangeEnum; VALUE_10 sets only
        // the display name and leaves the range code empty.
        if (Objects.equals(curTab,"membertab")){
            String range = (String)this.getModel().getValue(RANGE_COMBO);
            RangeEnum rangeEnum = RangeEnum.getRangeByNumberOrName(range);
            returnMap.put("rangename", rangeEnum.getName());
            if (Objects.equals(rangeEnum, RangeEnum.VALUE_10)){
                return returnMap;
            }
            returnMap.put("range", rangeEnum.getNumber());
            return returnMap;
        }
        String range = EMPTY_STRING;
        String dimNumber = this.getPageCache().get(DIM_NUMBER);
        // On other tabs only the year and period dimensions take a range, an offset from the value
        // combo. "3" gives range and name "+3", "-2" gives "-2", and "0" or an empty value leaves
        // both empty.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNumber) || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)){
            Object value = this.getModel().getValue(VALUE_COMBO);
            if (StringUtils.isEmpty((String) value)) {
                return returnMap;
            } else {
                int val = Integer.parseInt(value.toString());
                if (val == 0) {
                   return returnMap;
                }
                range = val > 0 ? range + "+" : range;
                returnMap.put("range", range + LongUtil.toLong(value));
                returnMap.put("rangename", range + LongUtil.toLong(value));
            }
        }
        return returnMap;
    }

    /**
     * Groups cached members by shortNumber and emits one segment per dimension, joined by commas.
     * Group order follows the HashMap, not selection order.
     */
    private String buildExpression() {
        this.getModel().updateCache();
        String s = this.getPageCache().get(ALL_SELECTED_MEMBER);
        if (StringUtils.isEmpty(s)){
            return EMPTY_STRING;
        }
        final List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String, String>>>(){});
        if (CollectionUtils.isEmpty(members)){
            return EMPTY_STRING;
        }
        StringBuilder ex = new StringBuilder();
        final Map<String, List<Map<String, String>>> map = members.stream().collect(Collectors.groupingBy(t -> t.get("shortNumber")));
        for (Map.Entry<String, List<Map<String, String>>> entry : map.entrySet()) {
            // 维度简码
            String key = entry.getKey();
            // 处理成员
            ex.append(key);
            List<Map<String, String>> value = entry.getValue();
            // 只有1个成员且没有范围
            if (value.size()==1 && StringUtils.isEmpty(value.get(0).get("range"))){
                ex.append(".").append(value.get(0).get("number"));
            }else {
                ex.append(".").append("{");
                for (Map<String,String> dy : value) {
                    ex.append(dy.get(DIM_NUMBER));
                    if (StringUtils.isNotEmpty(dy.get("range"))) {
                        String range = dy.get("range");
                        RangeEnum rangeByNumber = RangeEnum.getRangeByNumber(range);
                        // A range that is a RangeEnum number is joined with a dot ("200.R");
                        // offsets such as "+1" are appended directly.
                        if (Objects.nonNull(rangeByNumber)) {
                            ex.append(".");
                        }
                        ex.append(range);
                    }
                    ex.append(";");
                }
                // Removes the trailing semicolon; each group holds at least one member, so one is
                // always present.
                ex.deleteCharAt(ex.length()-1);
                ex.append("}");
            }
            ex.append(",");
        }
        // Removes the trailing comma after the last dimension segment.
        ex.deleteCharAt(ex.length() - 1);
        return ex.toString();
    }

    /**
     * Reads the selected node ids from whichever tree belongs to the active tab, the member tree
     * unless CUR_TAB is "variabletab".
     */
    private List<String> getSelectedIds() {
        String curTab = this.getPageCache().get(CUR_TAB);
        List<String> ids;
        if (Objects.equals(curTab,"variabletab")){
            TreeView tree = this.getControl(VARIABLE_TREEAP);
            ids = tree.getTreeState().getSelectedNodeId();
        }else {
            TreeView tree = this.getControl(MEMBER_TREEAP);
            ids = tree.getTreeState().getSelectedNodeId();
        }
        return ids;
    }

    // 初始化树形结构(个性化处理)
    protected TreeNode initTreeViewAp() {
        // The default returns null, but afterCreateNewData calls getId on the result, so a
        // subclass must return a root node.
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: the root node id is needed to build the member tree, then the variable
        // tree, variable visibility and preselected members are set.
        TreeNode treeNode = this.initTreeViewAp();
        this.initMemberTreeViewAp(treeNode.getId());
        this.initVariableViewAp();
        this.setVisible4variable();
        this.setSelectedMember();
        // 记录当前tab
        this.getPageCache().put(CUR_TAB,"membertab");
        this.getPageCache().put(TREE_NODE_ID,treeNode.getId());
    }


    /**
    * 判断是否当前应用
    */
    protected boolean isCurrentApp(){
        // The value is unboxed, so the opener must pass an isCurrentApp Boolean parameter.
        return (Boolean) this.getFormCustomParam("isCurrentApp");
    }
    /**
     * 判断非当前应用的数据来源，是否包含＄cur
     * 不包含，不管；包含，抛出异常
     */
    protected void checkExpression(String expression) {
        // The current application accepts any expression; for another application an expression
        // containing the $cur variable raises a KDBizException.
        if (this.isCurrentApp()){
            return;
        }
        if (DatasetSpecialVarHelper.isContainCurVar(expression)){
            throw new KDBizException(ResManager.loadKDString("非当前体系相同数据来源应用，不支持维度变量。",
                    "DataSetDimGuidePlugin_7", "epm-far-formplugin", new Object[0]));
        }
    }

    /**
     * The hooks below have empty bodies here; subclasses supply the member tree from the given
     * root id, the variable tree, variable visibility and preselected members.
     */
    protected void initMemberTreeViewAp(String id) {
    }

    protected void initVariableViewAp() {
    }

    protected void setVisible4variable() {
    }

    // 设置已选中成员
    protected void setSelectedMember() {
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Any tab key other than "membertab" is treated as the variable tab and rebuilds the
        // variable tree.
        if (Objects.equals(tabKey,"membertab")){
            String nodeId = this.getPageCache().get(TREE_NODE_ID);
            this.initMemberTreeViewAp(nodeId);
        }else {
            this.initVariableViewAp();
        }
        // Recording the new tab afterwards switches the source list, tree and range rule used by
        // later add actions.
        this.getPageCache().put(CUR_TAB,tabKey);
    }

}
