/*
 * Drives the data-range area of a dataset edit form: a tree of model fields whose checked nodes
 * match the rows of an entry grid. Each row holds a field, its dimension, chosen members, a
 * current-value flag and offsets. The row list is kept in the page cache as serialized
 * DataRangeRowDto objects. Each handler (tree check, F7 result, cell edit, text-form callback)
 * reads that list, changes it, writes the grid row and stores the list again, often refreshing the
 * display area. Change events do not say which cell was clicked, so a cell click stores the row
 * index in the cache and the next change or click reads it.
 */
package kd.epm.far.formplugin.emr.dataset.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.dataset.edit.EMRDatasetEditHelper;
import kd.epm.far.business.emr.dataset.edit.dto.BaseInfoAreaDto;
import kd.epm.far.business.emr.dataset.edit.dto.DataRangeRowDto;
import kd.epm.far.business.emr.dataset.edit.dto.DatasetShowTextFormInput;
import kd.epm.far.business.emr.dataset.edit.dto.DisplayInfoDto;
import kd.epm.far.business.emr.dataset.edit.dto.SpecialVarInfoDto;
import kd.epm.far.business.emr.dataset.expression.DatasetExpressionHelper;
import kd.epm.far.business.emr.dataset.expression.DatasetSpecialVarHelper;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.dto.EMRSelectedMember;
import kd.epm.far.business.emr.f7.command.ModelExtendOpenRequst;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.util.TypeUtils;
import kd.epm.far.formplugin.emr.dataset.EMRDatasetEditPlugin;

public class DataRangeAreaHelper {
    /**
     * Shared logger; in this class it only records tree checks that do not match the cached row
     * list.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DataRangeAreaHelper.class);
    /**
     * Keys of the field tree, its search box and the previous/next search buttons; getControl
     * looks controls up by these keys, so they must match the form.
     */
    protected static final String DIMSEARCH="dimsearch";
    protected static final String DIMSEARCHBEFORE="dimsearchbefore";
    protected static final String DIMSEARCHNEXT="dimsearchnext";
    protected static final String DIMTREE="dimtree";

    protected static final String RANGETOOL="rangetool";
    protected static final String BTNTEXT="btntext";

    /**
     * Key of the entry entity, used both as the grid control key and as the model entry name.
     */
    protected static final String DATARANGEENTRYENTITY = "datarangeentryentity";

    /**
     * Column keys of the entry rows: RANGEDIMCUR holds the boolean current-value flag,
     * RANGEDIMCUROFFSET the comma-joined offsets and RANGEDIMMEMBERS the display text of the
     * selected members.
     */
    protected static final String RANGEFIELDID = "rangefieldid";
    protected static final String RANGEDIMID = "rangedimid";
    protected static final String RANGENAME = "rangename";
    protected static final String RANGEDIMCUR = "rangedimcur";
    protected static final String RANGEDIMCUROFFSET = "rangedimcuroffset";
    protected static final String RANGEDIMMEMBERS = "rangedimmembers";

    /**
     * Wires the tree check, grid cell click and search Enter events to the handlers below; click
     * and item-click events reach click and itemClick through the plugin.
     */
    public static void registerListener(EMRDatasetEditPlugin plugin) {
        TreeView tview =(TreeView) plugin.getControl(DIMTREE);
        tview.addTreeNodeCheckListener(new TreeNodeCheckListener() {
            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                DataRangeAreaHelper.treeNodeCheckEx(plugin,evt);
            }
        });

        EntryGrid entryGrid = (EntryGrid)plugin.getControl(DATARANGEENTRYENTITY);
        CellClickListener cellClickListener = new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                DataRangeAreaHelper.entryCellClickEx(plugin,cellClickEvent);
            }
            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
            }
        };
        entryGrid.addCellClickListener(cellClickListener);

        ((Search)plugin.getControl(DIMSEARCH)).addEnterListener(evt -> searchTree(plugin,evt.getText(),0));
        // The members cell button arrives in click and opens the selector; the search arrows call
        // searchTree with empty text and direction -1 or 1, so the text cached by the last Enter
        // is reused.
        plugin.addClickListeners(RANGEDIMMEMBERS,DIMSEARCHBEFORE,DIMSEARCHNEXT);
        plugin.addItemClickListeners(RANGETOOL);
    }

    /**
     * Handles edits of the three editable range columns and keeps the cached row list in step with
     * the grid.
     */
    public static void propertyChanged(EMRDatasetEditPlugin plugin,PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = -1;
        switch (name){
            case RANGEDIMMEMBERS:
                // The row comes from the index cached by the last cell click, not from the change
                // set, and is cleared at once so each stored click serves one change only.
                rowIndex = getRowFromCellClickRowIndex(plugin);
                if(rowIndex>=0) {
                    setRowFromCellClickRowIndex(plugin, -1);
                    //界面值被修改，且为删除时，重置维度成员
                    if(e.getChangeSet().length>0
                            && e.getChangeSet()[0].getNewValue()!=null
                            && e.getChangeSet()[0].getNewValue().toString().length()==0){
                        resetDimMembers(plugin,rowIndex);
                    }
                }
                break;
            case RANGEDIMCUR:
                // Same one-shot use of the clicked row index as for the members column.
                rowIndex = getRowFromCellClickRowIndex(plugin);
                if(rowIndex>=0) {
                    setRowFromCellClickRowIndex(plugin, -1);
                    updateDimVal(plugin, rowIndex);
                }
                break;
            case RANGEDIMCUROFFSET:
                // This case takes the row from the change set itself, so it works without a prior
                // cell click.
                if(e.getChangeSet().length>0
                    && e.getChangeSet()[0].getRowIndex()>=0) {
                    rowIndex = e.getChangeSet()[0].getRowIndex();
                    updateDimValOffset(plugin, rowIndex);
                }
                break;
        }
    }

    /**
     * Routes button clicks; the members button needs a row index cached by a cell click and does
     * nothing without one.
     */
    public static void click(EMRDatasetEditPlugin plugin,String key) {
        switch (key){
            case RANGEDIMMEMBERS:
                // The cached index is not cleared here, so the members property change that
                // follows can still read it.
                int rowIndex = getRowFromCellClickRowIndex(plugin);
                if(rowIndex>=0)
                    openF8(plugin,rowIndex);
                break;
            case DIMSEARCHBEFORE:
                searchTree(plugin,"",-1);
                break;
            case DIMSEARCHNEXT:
                searchTree(plugin,"",1);
                break;
        }
    }

    /**
     * Only the text button is handled; other toolbar items are ignored.
     */
    public static void itemClick(EMRDatasetEditPlugin plugin,ItemClickEvent evt) {
        String opkey = evt.getItemKey();
        switch (opkey){
            case BTNTEXT:
                showTextForm(plugin);
                break;
        }
    }

    /**
     * Receives the rows edited in the text form, rebuilds the grid from them and stores them with
     * a display-area refresh.
     */
    public static void closedCallBack(EMRDatasetEditPlugin plugin,ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if("fidm_dataset_showtext_emr".equalsIgnoreCase(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData == null)
                return;
            // Any non-list return value is ignored; list elements are cast to DataRangeRowDto
            // without a check.
            if (returnData instanceof List) {
                List<DataRangeRowDto> rangeRowDtos = (List<DataRangeRowDto>) returnData;
                initDimList(plugin,rangeRowDtos);
                setList(plugin,rangeRowDtos,true);
            }
        }
    }


    /**
     * Returns the root nodes saved by init for searching, or an empty list if none are cached.
     */
    public static List<TreeNode> getTreeList(EMRDatasetEditPlugin plugin){
        String data = plugin.getPageCache().get("dataRangeTreeList");
        if(StringUtils.isEmpty(data)){
            return  new ArrayList<>(1);
        }
        return (List<TreeNode>) plugin.deSerializedBytes(data);
    }

    /**
     * A null or empty list removes the cache key, which getTreeList then reports as an empty list.
     */
    protected static void setTreeList(EMRDatasetEditPlugin plugin,List<TreeNode> list){
        if(list==null || list.size()==0){
            plugin.getPageCache().remove("dataRangeTreeList");
        }else {
            plugin.getPageCache().put("dataRangeTreeList", plugin.toByteSerialized(list));
        }
    }


    /**
     * Returns the cached rows; position i in this list is taken as grid row i everywhere in this
     * class, and callers must pass a changed list to setList to keep it.
     */
    public static List<DataRangeRowDto> getList(EMRDatasetEditPlugin plugin){
        String data = plugin.getPageCache().get("dataRangeSelectedRowList");
        if(StringUtils.isEmpty(data)){
            return  new ArrayList<>(1);
        }
        return (List<DataRangeRowDto>) plugin.deSerializedBytes(data);
    }

    /**
     * Stores the rows and, when asked, reconciles the display area against them; if the display
     * area has no data, the refresh is skipped.
     */
    protected static void setList(EMRDatasetEditPlugin plugin,List<DataRangeRowDto> list,boolean refreshDisplayArea){
        if(list==null || list.size()==0){
            plugin.getPageCache().remove("dataRangeSelectedRowList");
        }else {
            plugin.getPageCache().put("dataRangeSelectedRowList", plugin.toByteSerialized(list));
        }
        if(refreshDisplayArea){
            DisplayInfoDto displayInfoDto = DisplayAreaHelper.getData(plugin);
            if(displayInfoDto!=null) {
                displayInfoDto = EMRDatasetEditHelper.checkAndUpdateDisplayInfo(list, displayInfoDto);
                DisplayAreaHelper.init(plugin, displayInfoDto, list);
            }
        }
    }

    /**
     * Returns -1 when no cell click is pending.
     */
    protected static int getRowFromCellClickRowIndex(EMRDatasetEditPlugin plugin){
        String data = plugin.getPageCache().get("dataRangeCellClickRowIndex");
        if(StringUtils.isEmpty(data)){
            return -1;
        }
        return TypeUtils.convertValueToInt(data);
    }

    /**
     * A negative index clears the pending click.
     */
    protected static void setRowFromCellClickRowIndex(EMRDatasetEditPlugin plugin,int rowIndex){
        if(rowIndex<0){
            plugin.getPageCache().remove("dataRangeCellClickRowIndex");
        }else {
            plugin.getPageCache().put("dataRangeCellClickRowIndex", String.valueOf(rowIndex));
        }
    }

    /**
     * Builds one tree root per field of the model and business model, checks the roots whose field
     * id is in dtoList, then caches the roots and the rows and fills the grid. If the model id is
     * not valid, the tree stays empty but the rows are still written.
     */
    public static void init(EMRDatasetEditPlugin plugin, BaseInfoAreaDto info, List<DataRangeRowDto> dtoList) {
        // A null list is treated as empty, so the tree is built with nothing checked and the grid
        // cleared.
        if(dtoList==null)
            dtoList = new ArrayList<>(1);
        List<TreeNode> checkNodes = new ArrayList<>(dtoList.size());
        List<TreeNode> roots = new ArrayList<>(100);
        if(LongUtil.isvalidLong(info.getEmrModelId())){
            List<EMRFieldDisplayInfo> fields = EMRFieldHelper.getFieldBeans(info.getEmrModelId(),info.getEmrBizmodelId());
            for(EMRFieldDisplayInfo field:fields){
                TreeNode rootNode = new TreeNode();
                rootNode.setId(field.getId().toString());
                rootNode.setParentid("");
                rootNode.setText(field.getName());
                roots.add(rootNode);
                // Rows match fields by Long equality of the field id; node ids are the same ids as
                // strings, which treeNodeCheckEx relies on.
                DataRangeRowDto find = dtoList.stream().filter(m->m.getFieldId().equals(field.getId())).findFirst().orElse(null);
                if(find!=null)
                    checkNodes.add(rootNode);
            }
        }

        TreeView tree = (TreeView) plugin.getControl(DIMTREE);
        // Old nodes are removed first so repeated init calls do not duplicate roots.
        tree.deleteAllNodes();
        for(TreeNode root:roots)
            tree.addNode(root);

        if(checkNodes.size()>0)
            tree.checkNodes(checkNodes);

        setTreeList(plugin,roots);
        // No display refresh here, since init only loads existing data.
        setList(plugin,dtoList,false);

        initDimList(plugin,dtoList);
    }

    /**
     * Replaces all grid rows with one row per DTO, in list order, so grid and cached list stay
     * index-aligned.
     */
    protected static void initDimList(EMRDatasetEditPlugin plugin,List<DataRangeRowDto> dtoList) {
        AbstractFormDataModel iModel = (AbstractFormDataModel)plugin.getView().getModel();
        EntryGrid entryGrid = (EntryGrid) plugin.getView().getControl(DATARANGEENTRYENTITY);
        // Rows are written between beginInit and endInit, and the model is marked unchanged
        // afterwards, so the rebuild does not count as a user edit.
        iModel.beginInit();
        iModel.deleteEntryData(DATARANGEENTRYENTITY);
        if (dtoList.size() > 0) {
            iModel.batchCreateNewEntryRow(DATARANGEENTRYENTITY, dtoList.size());
            for(int i = 0;i<dtoList.size();i++){
                DataRangeRowDto rowDto = dtoList.get(i);
                setRowValue(plugin,rowDto,i);
            }
        }
        iModel.setDataChanged(false);
        iModel.endInit();
        // Returns the grid to its first page and clears its entry state before pushing the entry
        // to the view.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        plugin.getView().updateView(DATARANGEENTRYENTITY);
    }

    /**
     * Inserts a grid row at index and fills it; callers pass the list position the DTO will take.
     */
    private static void insertRow(EMRDatasetEditPlugin plugin,DataRangeRowDto rowDto, int index){
        AbstractFormDataModel iModel = (AbstractFormDataModel)plugin.getView().getModel();
        iModel.insertEntryRow(DATARANGEENTRYENTITY, index);
        setRowValue(plugin,rowDto,index);
    }

    private static void deleteRow(EMRDatasetEditPlugin plugin, int index) {
        AbstractFormDataModel iModel = (AbstractFormDataModel)plugin.getView().getModel();
        iModel.deleteEntryRow(DATARANGEENTRYENTITY, index);
    }

    /**
     * Writes one DTO into grid row index: the members are shown as display text, the offsets are
     * turned into a comma-joined string, and then the offset cell is enabled or disabled.
     */
    private static void setRowValue(EMRDatasetEditPlugin plugin,DataRangeRowDto rowDto, int index){
        AbstractFormDataModel iModel = (AbstractFormDataModel)plugin.getView().getModel();
        iModel.setValue(RANGEFIELDID, rowDto.getFieldId(), index);
        iModel.setValue(RANGENAME, rowDto.getFieldName(), index);
        iModel.setValue(RANGEDIMID, rowDto.getDimId(), index);
        iModel.setValue(RANGEDIMCUR, rowDto.isDimVal(), index);
        iModel.setValue(RANGEDIMMEMBERS, EMRMemberHelper.getDisplayText(rowDto.getSelectedMember().getMembers()), index);
        iModel.setValue(RANGEDIMCUROFFSET, TypeUtils.toLongString(DatasetExpressionHelper.convertToOffsetList(rowDto.getSelectedVarList()),
                ","), index);
        refreshRangeDimCurOffset(plugin, rowDto, index);
    }

    /**
     * Keeps rows in step with tree checks: checking a field with no row appends one at the end,
     * unchecking a field with a row deletes it, and the two mismatched cases are only logged.
     */
    private static void treeNodeCheckEx(EMRDatasetEditPlugin plugin,TreeNodeCheckEvent evt){
        BaseInfoAreaDto modelInfo = BaseInfoAreaHelper.getBaseData(plugin);
        // A null node id becomes empty text, which matches no field id and so finds no row.
        String nodeId = evt.getNodeId()==null?"":evt.getNodeId().toString();

        List<DataRangeRowDto> rangeRowDtos = getList(plugin);
        DataRangeRowDto find = rangeRowDtos.stream().filter(m->m.getFieldId().toString().equalsIgnoreCase(nodeId)).findFirst().orElse(null);

        if(evt.getChecked()){
            if(find==null){
                // If the field cannot be loaded, no row is added.
                EMRFieldDisplayInfo field = EMRFieldHelper.getFieldBean(modelInfo.getEmrModelId(),modelInfo.getEmrBizmodelId(),TypeUtils.convertValueToLong(nodeId),true);
                if(field!=null){
                    DataRangeRowDto newRowDto = new DataRangeRowDto();
                    newRowDto.setFieldId(field.getId());
                    newRowDto.setDimId(field.getDimensionId());
                    newRowDto.setFieldName(field.getName());
                    newRowDto.setFieldNumber(field.getNumber());
                    // A new row starts with the flag off, no offsets and no members, so its offset
                    // cell starts disabled.
                    newRowDto.setDimVal(false);
                    newRowDto.setSelectedVarList(new ArrayList<>(1));
                    newRowDto.setSelectedMember(new EMRSelectedMember());
                    // Inserting at the current list size appends the grid row at the same position
                    // the DTO takes in the list.
                    insertRow(plugin, newRowDto, rangeRowDtos.size());
                    rangeRowDtos.add(newRowDto);
                    setList(plugin,rangeRowDtos,true);
                }
            }else{
                log.error("treeNodeCheckEx fail entity dui bu shang: true;"+evt.getNodeId());
            }
        }else{
            if(find==null){
                log.error("treeNodeCheckEx fail entity dui bu shang: false;"+evt.getNodeId());
            }else{
                // The list position is used as the grid row index, which holds only while both are
                // kept in the same order.
                int index = rangeRowDtos.indexOf(find);
                deleteRow(plugin, index);
                rangeRowDtos.remove(find);
                setList(plugin,rangeRowDtos,true);
            }
        }
    }


    /**
     * Only clicks on the members or current-flag columns record a row; other cells leave any
     * earlier index in place.
     */
    protected static void entryCellClickEx(EMRDatasetEditPlugin plugin, CellClickEvent evt) {
        int rowIndex = evt.getRow();
        String fieldKey = evt.getFieldKey();
        if((RANGEDIMMEMBERS).equalsIgnoreCase(fieldKey)
                || (RANGEDIMCUR).equalsIgnoreCase(fieldKey)){
           setRowFromCellClickRowIndex(plugin,rowIndex);
        }
    }

    /**
     * Sends a multi-select F7 request for the row's field, with the current members preselected;
     * nothing is sent when no row is found at that index.
     */
    private static void openF8(EMRDatasetEditPlugin plugin,int rowIndex){
        BaseInfoAreaDto modelInfo = BaseInfoAreaHelper.getBaseData(plugin);
        List<DataRangeRowDto> rangeRowDtos = getList(plugin);
        DataRangeRowDto find = TypeUtils.listIndexOf(rangeRowDtos, rowIndex);
        if(find!=null) {
            Long fieldId = find.getFieldId();
            ModelExtendOpenRequst command = new ModelExtendOpenRequst();
            command.setDisplayInfo(new ModelExtendInfo(modelInfo.getEmrModelId(),modelInfo.getEmrBizmodelId()));
            command.setFieldId(fieldId);
            command.setMutil(true);
            command.setMembers(EMRMemberHelper.emrMemberDisplayInfoConvertTo(find.getSelectedMember().getMembers()));
            plugin.sendMessage((IContext) new EpbsContext("f7_open_window_requst", command));
        }
    }

    /**
     * Finds the row by field id rather than by index, replaces its members, rewrites its grid row
     * and stores the list with a refresh; an unknown id is ignored.
     */
    public static void receiveF7Result(EMRDatasetEditPlugin plugin,Long fieldOrDimId,List<DimMemberInfo> selectedMembers){
        List<DataRangeRowDto> rangeRowDtos = getList(plugin);
        DataRangeRowDto find = rangeRowDtos.stream().filter(m->m.getFieldId().equals(fieldOrDimId)).findFirst().orElse(null);
        if(find!=null) {
            find.setSelectedMember(new EMRSelectedMember(selectedMembers));
            setRowValue(plugin,find,rangeRowDtos.indexOf(find));
            setList(plugin,rangeRowDtos,true);
        }
    }

    /**
     * Clears the cached member selection after the user empties the members cell; the grid cell is
     * already empty, so only the list is stored.
     */
    protected static void resetDimMembers(EMRDatasetEditPlugin plugin,int rowIndex){
        List<DataRangeRowDto> rangeRowDtos = getList(plugin);
        DataRangeRowDto find = TypeUtils.listIndexOf(rangeRowDtos, rowIndex);
        if(find!=null) {
            find.setSelectedMember(new EMRSelectedMember());
            setList(plugin,rangeRowDtos,true);
        }
    }

    /**
     * Copies the current-flag cell value into the row, stores it, then updates whether the offset
     * cell may be edited.
     */
    private static void updateDimVal(EMRDatasetEditPlugin plugin,int rowIndex){
        List<DataRangeRowDto> rangeRowDtos = getList(plugin);
        DataRangeRowDto find = TypeUtils.listIndexOf(rangeRowDtos, rowIndex);
        if(find!=null) {
            find.setDimVal(DisclosureFormHelper.getFormControlValueBool(plugin.getView().getModel().getValue(RANGEDIMCUR,rowIndex)));
            setList(plugin,rangeRowDtos,true);
            refreshRangeDimCurOffset(plugin, find, rowIndex);
        }
    }

    /**
     * Parses the offset cell text into special-variable entries, replaces the row's offsets and
     * stores them; the offset cell is then enabled or disabled again.
     */
    private static void updateDimValOffset(EMRDatasetEditPlugin plugin, int rowIndex){
        List<DataRangeRowDto> rangeRowDtos = getList(plugin);
        DataRangeRowDto find = TypeUtils.listIndexOf(rangeRowDtos, rowIndex);
        if(find!=null) {
            List<String> offsetLsit = DisclosureFormHelper.getFormControlValueStrList(plugin.getView().getModel().getValue(RANGEDIMCUROFFSET,rowIndex));
            List<SpecialVarInfoDto> selectedVarList = DatasetExpressionHelper.convertToSpecialVarInfoDto(offsetLsit);
            find.setSelectedVarList(selectedVarList);
            setList(plugin,rangeRowDtos,true);
            refreshRangeDimCurOffset(plugin, find, rowIndex);
        }
    }

    /**
     * The offset cell is enabled only when the row's current flag is on and its field is an offset
     * dimension of the model. Turning the flag off disables the cell but keeps the stored offsets.
     */
    private static void refreshRangeDimCurOffset(EMRDatasetEditPlugin plugin,DataRangeRowDto row, int rowIndex){
        if(row==null || rowIndex<0)
            return;
        boolean enable = false;
        if(row.isDimVal()){
            BaseInfoAreaDto modelInfo = BaseInfoAreaHelper.getBaseData(plugin);
            if(DatasetSpecialVarHelper.isOffsexDimension(modelInfo.getEmrModelId(),modelInfo.getEmrBizmodelId(),row.getFieldId()))
                enable = true;
        }
        plugin.getView().setEnable(enable,rowIndex,new String[]{RANGEDIMCUROFFSET});

    }

    /**
     * Turns the cached rows into an expression and opens the text form as a modal dialog; the
     * action id equals the form id, which is what closedCallBack checks.
     */
    private static void showTextForm(EMRDatasetEditPlugin plugin){
        BaseInfoAreaDto baseInfoAreaDto = BaseInfoAreaHelper.getData(plugin);
        String expression = DatasetExpressionHelper.convertToExpression(getList(plugin));

        DatasetShowTextFormInput formInput = new DatasetShowTextFormInput(baseInfoAreaDto.getEmrModelId(),baseInfoAreaDto.getEmrBizmodelId(),expression);

        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formInput);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fidm_dataset_showtext_emr");
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_dataset_showtext_emr"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Moves tree focus among roots whose text contains the search text, ignoring case. Enter
     * passes new text with operType 0; the arrows pass empty text, so the cached text is used.
     */
    protected static void searchTree(EMRDatasetEditPlugin plugin,String searchText,int operType) {

        if(StringUtils.isEmpty(searchText)){
            searchText = plugin.getPageCache().get("datarangesearchText");
        }else{
            plugin.getPageCache().put("datarangesearchText",searchText);
        }
        String realSearchText = searchText;
        TreeView tree = (TreeView) plugin.getControl(DIMTREE);
        // Nothing happens when no search text was ever entered.
        if(StringUtils.isEmpty(realSearchText))
            return;
        List<TreeNode> treeNodes = getTreeList(plugin);
        if(treeNodes.size()==0)
            return;
        List<TreeNode> findList = treeNodes.stream().filter(m-> TypeUtils.containsIgnore(m.getText(), realSearchText)).collect(Collectors.toList());
        if(findList.size()==0)
            return;

         String focusNodeId = tree.getTreeState().getFocusNodeId();
        // No current focus or a single match always goes to the first match.
        if(StringUtils.isEmpty(focusNodeId)|| findList.size()==1){
            tree.focusNode(findList.get(0));
        }else  if(operType == 1){
            TreeNode find = treeNodes.stream().filter(m->m.getId().contains(focusNodeId)).findFirst().orElse(null);
            if(find==null){
                tree.focusNode(findList.get(0));
            }else{
                int index = findList.indexOf(find);
                if(index+1<findList.size()){
                    tree.focusNode(findList.get(index +1));
                }else{
                    tree.focusNode(findList.get(findList.size()-1));
                }
            }
        }else  if(operType == -1){
            TreeNode find = treeNodes.stream().filter(m->m.getId().contains(focusNodeId)).findFirst().orElse(null);
            if(find==null){
                tree.focusNode(findList.get(0));
            }else{
                int index = findList.indexOf(find);
                if(index-1>=0){
                    tree.focusNode(findList.get(index-1));
                }else{
                    tree.focusNode(findList.get(0));
                }
            }
        }else{
            // Any other operType, such as 0 from Enter, jumps to the first match.
            tree.focusNode(findList.get(0));
        }
    }
}
