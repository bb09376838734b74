/*
 * Drives the edit form for a theme analysis record. On create it stamps the model id and a source
 * flag, lets the user pick analysis templates into the board_list entry, and on save validates the
 * number and writes the record. Board picking is two-step: addBoard opens a multi-select template
 * list, and closedCallBack turns the returned keys into entry rows through addRows. Saving starts
 * in click, which blocks read-only views and then sends records whose id is null or 0 to addData
 * and all others to editData. Both paths share validateNumber, commit inside one transaction, and
 * close the form returning the id only on success, while isEMR selects the template form, board
 * entity and source value.
 */
package kd.epm.far.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DiscTemplateCatalogTypeEnum;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMFormPlugin;
import kd.epm.far.formplugin.faranalysis.AnalysisServiceHelper;
import kd.epm.far.formplugin.faranalysis.bizmodelanalysis.BizModelAnalysisHelpers;
import kd.epm.far.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;

/**
 * Form state lives in the data model and page cache; the plugin holds nothing but constants of its
 * own.
 */
public class ThemeAnalysisPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {
    /**
     * Key of the custom parameter that validateNumber compares with EDIT to decide how a matching
     * number is treated.
     */
    public static final String OPERATION = "operation";
    public static final String ADDNEW = "addnew";

    public static final String EDIT = "edit";
    private static final String MODEL = "model";
    /**
     * Field key of the permission class; FIDMMODEL is passed with the model id and app id to every
     * PermClassEntityHelper call below.
     */
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Holds "2" for EMR and "1" otherwise; set on new data and copied onto the saved record.
     */
    private static final String SOURCE_FROM = "sourcefrom";
    private static final String BTN_SAVE = "btn_save";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String BTN_ADD = "btn_add",BTN_PARAM_EDIT="btn_param_edit";
    private static final String BOARD_LIST = "board_list";
    /**
     * Page-cache key for a JSON map from board id (as a string) to the default parameter JSON that
     * addData stores on a board.
     */
    private static final String PARAM_CACHE = "param_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Restricts the permission-class picker to the current model and app before the form is
        // shown.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS),
                getDMModelId(),FIDMMODEL,getBizAppId());
        this.addClickListeners(BTN_SAVE);
        // Toolbar item clicks are routed to itemClick, where only btn_add is acted on.
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmModelId = getDmModelId();
        // The value comes from the dmmodelid custom parameter and is null when that parameter is
        // absent.
        this.getModel().setValue(MODEL, dmModelId);
        // The source flag is fixed once at creation; addData copies it onto the record.
        if (this.isEMR()){
            this.getModel().setValue(SOURCE_FROM, "2");
        }else {
            this.getModel().setValue(SOURCE_FROM, "1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // A null or "0" id means an unsaved record: only then is the analysismanageflex container
        // visible, so it is shown during create and hidden when an existing record is opened.
        if(Objects.isNull(this.getValue("id")) || "0".equals(this.getValue("id").toString())){
            this.getView().setVisible(true, new String[]{"analysismanageflex"});
        }else{
            this.getView().setVisible(false, new String[]{"analysismanageflex"});
        }
        // EMR hides the permission class field, but both save paths still copy whatever value it
        // holds.
        if (this.isEMR()){
            getView().setVisible(Boolean.FALSE,PERMCLASS);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(BTN_ADD.equals(key)){
            addBoard();
        }
    }

    /**
     * Returns an immutable empty map when nothing is cached, so lookups yield null and addData
     * falls back to computed defaults; otherwise the cached JSON is deserialized as a raw map.
     */
    private Map<String, String> getParamMap() {
        String paramStr = this.getPageCache().get(PARAM_CACHE);
        if (StringUtils.isEmpty(paramStr)) {
            return Collections.emptyMap();
        } else {
            return SerializationUtils.fromJsonString(paramStr, Map.class);
        }
    }



    /**
     * Requires exactly one selected row: an empty array throws the "select a board" message, and
     * two or more throw the "only one" message, both as KDBizException.
     */
    private void checkSelectedRow(int[] selectRows) {
        if (selectRows.length == 0)
            throw new KDBizException(ResManager.loadKDString("请选中看板。", "ThemeAnalysisPlugin_3", "epm-far-formplugin",
                    new Object[0]));
        if (selectRows.length != 1)
            throw new KDBizException(ResManager.loadKDString("只能选择一条数据。", "ThemeAnalysisPlugin_4",
                    "epm-far-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_SAVE.equals(key)){
            // A read-only perm parameter yields a message and aborts before any validation or
            // write.
            String msg = checkAnalysisPerm();
            if (!StringUtils.isEmpty(msg)){
                this.getView().showTipNotification(msg);
                return;
            }
            // Uses the same id test as afterBindData, so the visible layout and the chosen save
            // path agree.
            if(Objects.isNull(this.getValue("id"))|| "0".equals(this.getValue("id").toString()))
                addData();
            else
                editData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // 获取返回的标识，不同的设置不同的标识
        String actionId = e.getActionId();
        // 获取返回的数据
        Object returnData = e.getReturnData();
        // 判断是哪个弹出页面关闭，以此采取相应的措施
        switch (actionId) {
            // Both ids are handled alike because addBoard registers getTemplateFormId as the
            // callback action id; a null return (list closed without choosing) adds nothing.
            case "fidm_template_emr":
            case "fidm_template":
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if (Objects.nonNull(selectedRows)) {
                    // Primary keys are converted with LongUtil.toLong; duplicates collapse later
                    // because addRows queries with "in".
                    List<Long> selectedValues = new ArrayList<>(2);
                    for (ListSelectedRow row : selectedRows) {
                        selectedValues.add(LongUtil.toLong(row.getPrimaryKeyValue()));
                    }
                    addRows(selectedValues);
                }
                break;

        }
    }

    /**
     * Looks up the picked templates again, restricted to the current model and ordered by template
     * sequence, so rows follow template order rather than pick order: picking sequence 3 then
     * sequence 1 adds the sequence 1 template first. Keys outside the model are dropped silently.
     */
    private void addRows(List<Long> selectedValues) {
        String selectFields = "id,name,number";
        QFilter fmodelid = new QFilter("model", "=", getDmModelId());
        QFilter fid = new QFilter("id", "in", selectedValues);
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getTemplateFormId(), selectFields,
                new QFilter[]{fmodelid, fid}, "sequence");
        // Rows are created in init mode between beginInit and endInit, and the grid is refreshed
        // explicitly with updateView so the client shows them.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("boardid");
        vs.addField("boardname");
        vs.addField("boardnumber");
        for (DynamicObject item : dcs) {
            vs.addRow(new Object[]{
                    item.getLong("id"), item.getString("name"), item.getString("number")
            });
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(BOARD_LIST, vs);
        this.getModel().endInit();
        this.getView().updateView(BOARD_LIST);
    }

    /**
     * Reads the dmmodelid custom parameter through its string form; returns null when the
     * parameter is absent.
     */
    public Long getDmModelId() {
        Long modelId = null;
        Object temp = getFormCustomParam("dmmodelid");
        if (Objects.nonNull(temp)) {
            modelId = LongUtil.toLong(temp.toString());
        }
        return modelId;
    }

    /**
     * The returned id doubles as the list's bill form id and the close-callback action id that
     * closedCallBack switches on.
     */
    public String getTemplateFormId() {
        if (this.isEMR()){
            return "fidm_template_emr";
        }else {
            return "fidm_template";
        }
    }
    
    public void addBoard() {
        String selectFields = "id,number,name,catalogtype";
        QFilter fmodelid = new QFilter("model", "=", getDmModelId());
        // Only catalogs of the model whose catalog type matches the business app are collected;
        // their ids then scope the template list.
        QFilter ftype = DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(getBizAppId());
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "fidm_tmplcatalog", selectFields,
                new QFilter[]{fmodelid,ftype}, "sequence");
        List<Long> catelogIds= Lists.newArrayListWithExpectedSize(2);
        for (DynamicObject item : dcs) {
            catelogIds.add(item.getLong("id"));
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(getTemplateFormId(), true);
        lsp.setCloseCallBack(new CloseCallBack(this, getTemplateFormId()));
        lsp.setHasRight(true);
        lsp.setCaption(ResManager.loadKDString("分析设计", "ThemeAnalysisPlugin_2",
                "epm-far-formplugin", new Object[0]));
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(getTemplateFormId());
        lsp.setMultiSelect(true);
        // The list offers only templates of the model whose status is true and whose catalog is
        // one of those found above, and it is reopened with the rebuilt filter list.
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("model", "=", getDMModelId()));
        qFilters.add(new QFilter("status", "=", true));
        qFilters.add(new QFilter("templatecatalog", "in", catelogIds));
        lsp.setListFilterParameter(new ListFilterParameter(qFilters,(String) null));
        this.getView().showForm(lsp);
    }

    /**
     * Shows a tip and returns false on the first failed rule; the format rules apply only to a
     * non-empty number, while the duplicate check always runs.
     */
    private boolean validateNumber() {
        String number = (String) this.getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            // The lookahead rejects a leading underscore, and the class allows only hyphen,
            // letters, digits, underscore and dot. For example, "_a" fails here, ".a" and "a..b"
            // pass here but are caught by the next check, and "a.b-1" passes both.
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString(
                    "%s：“编码”不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。"
                    , "ThemeAnalysisPlugin_0",
                    "epm-far-formplugin", new Object[0]), number);
            // 编码只允许数字、字母、小数点、横线和下划线，且不以下划线开头
            if (!matcher.matches()) {
                this.getView().showTipNotification(showMsg);
                return false;
            }
            // 小数点和横线不允许做首字符，小数点不允许连续出现
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                this.getView().showTipNotification(showMsg);
                return false;
            }
        }

        // pkId is set only when the form was opened as a bill and is used to exclude the current
        // record from the duplicate count.
        Long pkId = null;
        if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            pkId = LongUtil.toLong(billShowParameter.getPkId());
        }
        Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        // Counts records in the same model with the same number, other than the current one.
        QFilter filter = new QFilter("model", "=", Objects.nonNull(modelId) ? modelId : 0L);
        filter.and("number", "=", number);
        if (Objects.nonNull(pkId)) {
            filter.and("id", "!=", pkId);
        }
        int count = QueryServiceHelper.queryOne("far_themeanalysis", "count(id) num", new QFilter[]{filter}).getInt("num");
        // Outside edit mode any match is a duplicate.
        if (count > 0 && !EDIT.equals(this.getFormCustomParam(OPERATION))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s：“编码”已存在。"
                    , "ThemeAnalysisPlugin_1",
                    "epm-far-formplugin", new Object[0]), number));
            return false;
        }
        // In edit mode a match is rejected unless its id equals pkId; because the filter already
        // excludes pkId, any row found here differs from it, and with a null pkId every match is
        // rejected.
        if (count > 0 && EDIT.equals(this.getFormCustomParam(OPERATION))){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_themeanalysis", "id", new QFilter[]{filter});
            Long id = dynamicObject.getLong("id");
            if (!Objects.equals(pkId, id)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "%s：“编码”已存在。"
                        , "ThemeAnalysisPlugin_1",
                        "epm-far-formplugin", new Object[0]), number));
                return false;
            }
        }
        return true;
    }

    /**
     * Updates the record's basic fields and permission class, then returns its id to the parent on
     * success.
     */
    private void editData(){
        if (!validateNumber()) {
            return;
        }
        long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        boolean isSuccess = false;
        // The generated id is kept only when the form has no id; for an existing record it is
        // replaced by the current id, which is what gets returned to the parent.
        long id = GlobalIdUtil.genGlobalLongId();
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject newMyAnalysis = null;
                if(!Objects.isNull(this.getValue("id"))&& !"0".equals(this.getValue("id").toString())){
                    id = LongUtil.toLong(this.getValue("id"));
                    QFilter filter = new QFilter("model","=",modelId);
                    filter.and("id","=",id);
                    String selctFields = "id,number,name,description,modifier,modifytime,permclass";
                    // Loads the existing row for this model with the fields that the update below
                    // sets.
                    newMyAnalysis = BusinessDataServiceHelper.loadSingle("far_themeanalysis",selctFields, new QFilter[]{filter});
                }else{
                    newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysis");
                    newMyAnalysis.set("id", id);
                    newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newMyAnalysis.set(MODEL, this.getValue(MODEL));
                    newMyAnalysis.set("createtime", TimeServiceHelper.now());
                    newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
                    newMyAnalysis.set("status", this.getValue("status"));
                    newMyAnalysis.set("enable", this.getValue("enable"));
                    newMyAnalysis.set(SOURCE_FROM, this.getValue(SOURCE_FROM));
                }
                // The permission class is stored as its id, and an empty field stores null.
                DynamicObject permclass = (DynamicObject) getValue(PERMCLASS);
                newMyAnalysis.set(PERMCLASS, Objects.isNull(permclass) ? null : permclass.get("id"));

                newMyAnalysis.set("number", this.getValue("number"));
                newMyAnalysis.set("name", this.getValue("name"));
                newMyAnalysis.set("description", this.getValue("description"));
                newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
                newMyAnalysis.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{newMyAnalysis});
                // The permission class is saved from the form's data entity in the same
                // transaction, so a failure here also rolls back the record save.
                PermClassEntityHelper.saveDiscPermClass(this.getModel().getDataEntity(),FIDMMODEL,getBizAppId());
                isSuccess = true;
                this.writeOpLog(OperationResult.SUCCESS, OperationName.EDIT_BASEINFO);
            }catch (Exception e1) {
                this.writeOpLog(OperationResult.FAILURE, OperationName.EDIT_BASEINFO);
                this.getView().showTipNotification(e1.getMessage());
                tx.markRollback();
            }
        }
        // The form is closed and the id returned only after the transaction block ends without an
        // exception.
        if (isSuccess) {
            this.getModel().setDataChanged(false);
            returnDataToParent(id);
            this.getView().close();
        }
    }

    /**
     * Builds the new record and its boards in memory first, then writes everything in one
     * transaction.
     */
    private void addData(){
        if (!validateNumber()) {
            return;
        }

        // The record id is generated up front so each board can reference it before the record
        // itself is saved.
        long themeanalysisId = GlobalIdUtil.genGlobalLongId();
        Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        DynamicObjectCollection boardList = this.getModel().getEntryEntity(BOARD_LIST);
        List<DynamicObject> saveBoardList = new ArrayList<>(10);
        List<DynamicObject> logs = new ArrayList<>();
        Map<String, String> paramMap = getParamMap();
        if (Objects.nonNull(boardList)) {
            // The sequence increases for every entry row, including skipped ones, so three rows
            // whose second has no default chapter give boards with sequences 1 and 3.
            int sequence=0;
            for (DynamicObject item : boardList) {
                sequence++;
                Long templateId = item.getLong("boardid");
                Long chapterId = AnalysisServiceHelper.getDefaultChapterId(modelId, templateId);
                // A template without a default chapter gets no board and no publish log, and no
                // message is shown.
                if (Objects.nonNull(chapterId)) {
                    Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(modelId, modelId, chapterId,false);
                    DynamicObject newBoard = BusinessDataServiceHelper.newDynamicObject(this.isEMR()?"far_themeanalysiboard_emr":
                            "far_themeanalysisboard");
                    newBoard.set("id", GlobalIdUtil.genGlobalLongId());
                    // The board number is a fresh generated id, separate from the board's own id.
                    newBoard.set("number", GlobalIdUtil.genGlobalLongId());
                    newBoard.set("name", item.getString("boardname"));
                    newBoard.set("description", "");
                    newBoard.set("themeanalysis", themeanalysisId);//主题分析
                    newBoard.set("viewdata", SerializationUtils.toJsonString(dataInit));
                    // A cached parameter JSON for this board id is stored as is; otherwise
                    // defaults are derived from the dimList of queryConfig in the init data.
                    if(Objects.isNull(paramMap.get(item.getString("boardid")))){
                        Map<String, Object> defaultparamData = AnalysisServiceHelper.getDefaultparamData(((JSONObject) dataInit.get("queryConfig")).getJSONArray("dimList"));
                        newBoard.set("defaultparam", SerializationUtils.toJsonString(defaultparamData));
                    }else{
                        newBoard.set("defaultparam", paramMap.get(item.getString("boardid")));
                    }

                    newBoard.set(MODEL, this.getValue(MODEL));

                    // New boards are always stored with status "C" and enable "1", independent of
                    // the record's own values.
                    newBoard.set("status", "C");
                    newBoard.set("enable", "1");
                    newBoard.set("masterid", GlobalIdUtil.genGlobalLongId());
                    newBoard.set("createtime", TimeServiceHelper.now());
                    newBoard.set("creator", RequestContext.get().getCurrUserId());
                    newBoard.set("modifier", RequestContext.get().getCurrUserId());
                    newBoard.set("modifytime", TimeServiceHelper.now());
                    newBoard.set("sequence", sequence);
                    if (this.isEMR()){
                        // EMR boards are also linked to the business model found for their
                        // template.
                        Long bizModelId = BizModelAnalysisHelpers.getBizModelIdByTemplateId(templateId);
                        newBoard.set("bizmodel",bizModelId);
                    }
                    saveBoardList.add(newBoard);
                    // One publish log per created board, carrying the record name and the type
                    // value "2".
                    DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(item.getLong("boardid"),
                            item.getString("boardname"), this.getValue("name").toString(), "2");
                    logs.add(dylog);
                }

            }
        }

        // The record's own fields come straight from the form; the permission class and source
        // flag are copied as the model holds them.
        DynamicObject newAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysis");
        newAnalysis.set("id", themeanalysisId);
        newAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
        newAnalysis.set(MODEL, this.getValue(MODEL));
        newAnalysis.set("createtime", TimeServiceHelper.now());
        newAnalysis.set("creator", RequestContext.get().getCurrUserId());
        newAnalysis.set("status", this.getValue("status"));
        newAnalysis.set("enable", this.getValue("enable"));
        newAnalysis.set("number", this.getValue("number"));
        newAnalysis.set("name", this.getValue("name"));
        newAnalysis.set("description", this.getValue("description"));
        newAnalysis.set("modifier", RequestContext.get().getCurrUserId());
        newAnalysis.set("modifytime", TimeServiceHelper.now());
        newAnalysis.set(PERMCLASS, this.getModel().getValue(PERMCLASS));
        newAnalysis.set(SOURCE_FROM, this.getModel().getValue(SOURCE_FROM));

        boolean isSuccess = false;
        // The record, boards, publish logs and permission class are written in one transaction, so
        // any failure rolls back all of them.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {newAnalysis});
                // Empty board or log lists skip their save calls.
                if (saveBoardList.size()>0){
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[saveBoardList.size()]));
                }

                if(logs.size()>0){
                    AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
                }
                // Unlike editData, the permission class is saved from the newly built record
                // rather than the form's data entity.
                PermClassEntityHelper.saveDiscPermClass(newAnalysis,FIDMMODEL,getBizAppId());
                isSuccess = true;
                this.writeOpLog(OperationResult.SUCCESS, OperationName.CREATE);
            }catch (Exception e1) {
                this.writeOpLog(OperationResult.FAILURE, OperationName.CREATE);
                this.getView().showTipNotification(e1.getMessage());
                tx.markRollback();
            }
        }
        // The form is closed and the new id returned only when the transaction block succeeded.
        if (isSuccess) {
            this.getModel().setDataChanged(false);
            returnDataToParent(themeanalysisId);
            this.getView().close();
        }
    }

    public void afterLoadData(EventObject e) {
        // After an existing record is loaded, its permission class is restored from the separate
        // permission store.
        Long dynId = getModel().getDataEntity().getLong("id");
        loadPermClass(dynId);
    }

    private void loadPermClass(Long dynId) {
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("far_themeanalysis",
                dynId,
                getDMModelId(), FIDMMODEL,getBizAppId());
        // Without a stored entry the field keeps its current value.
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong("permclass.id");
            getModel().setValue(PERMCLASS,permClassId );
        }
    }

    /**
     * Only a perm parameter of "2" yields the read-only message; any other value, including none,
     * returns an empty string and allows saving.
     */
    private String checkAnalysisPerm(){
        String perm = (String)this.getView().getFormShowParameter().getCustomParam("perm");
        String msg = "";
        if ("2".equals(perm)){
            msg = ResManager.loadKDString("当前“主题分析”为只读权限，无法保存。",
                    "ThemeAnalysisLayoutPlugin_1",
                    "epm-far-formplugin", new Object[0]);
        }
        return msg;
    }


    /**
     * The form's current number, or an empty string, identifies the record in the log, so a
     * failure is logged under the number as typed even if it failed validation.
     */
    private void writeOpLog(OperationResult result, OperationName opName) {
        String templateNumber = this.getValue("number") != null ? this.getValue("number").toString() : "";
        super.writeOpLog(OperationCategory.THEMEANLYSIS, opName, result, "far_themeanalysis",
                templateNumber);
    }
}
