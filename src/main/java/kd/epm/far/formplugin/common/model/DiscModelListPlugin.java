/*
 * Backs the list page of "fidm_model" records: it limits which rows are shown, labels each page of
 * rows, and runs the toolbar actions for creating, enabling, disabling, deleting, assigning admins
 * and vectorising a model. setFilter narrows rows by app type and the user's model permissions,
 * and afterCreateNewData stores the current model id in the page cache for beforePackageData to
 * mark the matching row and fill in admin names. Toolbar clicks go through itemClickCheck
 * (permission, then selection, then admin) before itemClick dispatches them. Delete and
 * vectorisation first show a confirm dialog whose answer arrives in confirmCallBack, and child
 * forms report back through closedCallBack, which refreshes the list or asks to rebuild.
 */
package kd.epm.far.formplugin.common.model;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCardView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.business.serviceHelper.MemberPermHelper;
import kd.epm.far.business.common.model.DiscModelService;
import kd.epm.far.business.common.model.ModelCreateHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.common.common.enums.ApplicationTypeEnum;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogHelper;
import kd.epm.far.common.common.log.oplog.AnalysisOpLogParam;
import kd.epm.far.common.common.log.oplog.OperationCategory;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;
import kd.epm.far.formplugin.common.util.ModelUtil;
import kd.epm.far.formplugin.faranalysis.ai.vector.dto.FileInfoVo;
import kd.epm.far.formplugin.faranalysis.ai.vector.dto.VectorModelDto;
import kd.epm.far.formplugin.faranalysis.ai.vector.dto.VectorParam;
import kd.epm.far.formplugin.faranalysis.ai.vector.service.VectorGptServiceHelper;
import kd.epm.far.formplugin.faranalysis.ai.vector.service.VectorMsService;
import kd.epm.far.formplugin.faranalysis.ai.vector.utils.FileUtils;
import kd.epm.far.formplugin.faranalysis.ai.vector.utils.MsUtils;

/**
 * 体系管理列表
 */
public class DiscModelListPlugin extends AbstractBaseDMListPlugin {

    /**
     * Toolbar item keys; the switch in itemClick and the check lists below compare against these
     * values.
     */
    private static final String BTN_ADDNEW = "btn_addnew";

    private static final String BTN_ENABLE = "btn_enable";

    private static final String BTN_DISABLE = "btn_disable";

    private static final String BTN_DELETE = "btn_delete";

    /**
     * Key of the bill list control from which every action reads its selected rows.
     */
    private static final String BILLSTAP = "billlistap";


    /**
     * Card-view buttons registered as click listeners in registerListener.
     */
    private static final String CARDEDIT = "card_edit";

    private static final String CARDDELETE = "card_delete";

    /**
     * Also used as the close-callback id of the bcm_modelperm form, so closedCallBack refreshes
     * the list when that form closes.
     */
    private static final String BTN_DISTRIBUTE = "btn_distribute";

    /**
     * Custom parameter key passed to the bcm_modelperm form, carrying this list's entity number.
     */
    private static final String PARENTFORMID = "parentFormId";

    /**
     * Vectorisation button; afterCreateNewData shows it only for the FAR application, and it is in
     * neither check list, so startVc checks selection and admin rights itself.
     */
    private static final String BTN_VC = "btn_vc";

    private static final Log LOGGER = LogFactory.getLog(DiscModelListPlugin.class);


    /**
     * Maps an item key to the permission item id that permCheck verifies; a key missing from this
     * map skips the permission check, so only add-new is checked here.
     */
    private static final Map<String, String> permItemMap = new ImmutableMap.Builder<String, String>().
            put(BTN_ADDNEW
                    , "47156aff000000ac").build();


    /**
     * Entity ids of parent forms; when the list is opened from one of them, setFilter limits rows
     * to models the user administers.
     */
    private static final List<String> NEED_ADMIN_FORM = Lists.newArrayList(
        "fidm_user_assignperm","fidm_user_assignrole","fidm_roleuserorg","fidm_roleorguser","fidm_auth"
    );

    /**
     * Items that need exactly one selected row; selectCheck enforces this.
     */
    private static final List<String> CHECK_ITEM_KEY = Lists.newArrayList(
            BTN_ENABLE, BTN_DISABLE, BTN_DELETE, BTN_DISTRIBUTE
    );

    /**
     * Items that need the user to administer the first selected model. Every key here is also in
     * CHECK_ITEM_KEY, so the selection check has already made sure one row exists.
     */
    private static final List<String> CHECK_ADMIN_KEY = Lists.newArrayList(
            BTN_ENABLE, BTN_DISABLE, BTN_DELETE,BTN_DISTRIBUTE
    );

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //在可见行注册点击事件
        this.addClickListeners(CARDEDIT, CARDDELETE);  //可以注册多个按钮点击事件

        // Registers this plugin for clicks on the card view as well as the grid.
        ListCardView list = this.getView().getControl("cardview");
        list.addClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // When embedded in far_publishcardcontent no filter is added at all, not even the app
        // filter, so every model is listed.
        IFormView parentView = this.getView().getParentView();
        if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
            return;
        }
        List<QFilter> qFilters = e.getQFilters();
        // Outside that case the app-type filter is always applied first.
        qFilters.add(getAppFilter());
        // Admin-form branch: rows are limited to models the user administers, and the
        // permission-object filter below is skipped.
        if (this.needAdmin()) {
            String appNumber = this.getView().getFormShowParameter().getAppId();
            qFilters.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(appNumber)));
            return;
        }
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        // A null result adds nothing beyond the app filter; full object permission or super-admin
        // rights also leave the list unrestricted.
        HasPermDimObjResult result = ModelUtil.getHasPermModel(app);
        if (result != null) {
            if (result.hasAllDimObjPerm()|| MemberPermHelper.isDiscModelSuperAdmin(app.appnum)) {
                return;
            }
            // Otherwise only the ids in the user's permitted objects stay visible.
            qFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
        }
    }

    private QFilter getAppFilter() {
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        // FAR lists apptype "3" and "2", any other app lists "3" and "1", so "3" rows appear under
        // both apps.
        if (app == ApplicationTypeEnum.FAR) {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
        } else {
            return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
        }
    }

    private boolean needAdmin() {
        // The parent is looked up by parent page id without plugins; if none is found, as for a
        // top-level page, no admin filter applies.
        IFormView parentViewNoPlugin = this.getView()
            .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (Objects.isNull(parentViewNoPlugin)) {
            return false;
        }
        return NEED_ADMIN_FORM.contains(parentViewNoPlugin.getEntityId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hidden first, then shown for FAR only, so every other app ends up with the button
        // hidden.
        this.getView().setVisible(false, BTN_VC);
        if (isFAR()) {
            this.getView().setVisible( true, BTN_VC);
        }
        // 弹窗是需要展示表格
        if ("Modal".equals(this.getView().getFormShowParameter().getOpenStyle().getShowType().toString())) {
            BillList list = this.getView().getControl(BILLSTAP);
            list.setDefaultView("gridview");
        } else if (LongUtil.isvalidLong(this.getDMModelId())) {
            this.getPageCache().put("dmmodelid", String.valueOf(this.getDMModelId()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Create, model and admin-assignment forms all refresh the list on close; the vector
        // status form may return "rebuild", which leads to a confirm whose answer is handled in
        // confirmCallBack the same way as "startVc".
        switch (actionId) {
            case "fidm_model_create":
            case "fidm_model":
            case BTN_DISTRIBUTE:
                this.refreshBillList();
                break;
            case "vc_status":
                // returnData is checked for null before toString; any value other than "rebuild"
                // is ignored.
                if(returnData != null && "rebuild".equals(returnData.toString())){
                    this.getView().showConfirm(ResManager.loadKDString("重建向量化模型预计耗时较长，是否继续？", "DiscModelListPlugin_30", "epm-far-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("rebuild", this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opening a row by its link is cancelled when nothing is selected or the user does not
        // administer the first selected model.
        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys.isEmpty()) {
            args.setCancel(true);
            return;
        }
        Long pkId = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
        String msg = this.modelAdminCheck(pkId);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(args);
    }

    private void refreshBillList() {
        BillList billList = this.getControl(BILLSTAP);

        // Registers setFilter on the list so the refresh reapplies the same app and permission
        // filters, then clears the selection so later button checks do not act on stale rows.
        billList.addSetFilterListener(this::setFilter);
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Runs permission, selection and admin checks in that order and returns the first non-empty
     * message, or null when all pass.
     */
    private String itemClickCheck(String itemKey, ListSelectedRowCollection dys) {
        String errMsg = this.permCheck(itemKey);
        if (StringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }
        errMsg = this.selectCheck(itemKey, dys);
        if (StringUtils.isNotEmpty(errMsg)) {
            return errMsg;
        }
        errMsg = this.adminCheck(itemKey, dys);
        return errMsg;
    }


    private String adminCheck(String itemKey, ListSelectedRowCollection dys) {
        if (!CHECK_ADMIN_KEY.contains(itemKey)) {
            return null;
        }
        // The first row is read because selectCheck has already required exactly one selected row
        // for every key in CHECK_ADMIN_KEY.
        Long primaryKeyValue = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
        return this.modelAdminCheck(primaryKeyValue);
    }
    private String modelAdminCheck(Long pkId) {
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // Passes when the user administers this model or is super admin of the app, otherwise
        // returns the "not admin" message.
        if (!MemberPermHelper.isDiscModelAdmin(pkId, appNumber) && !MemberPermHelper.isDiscModelSuperAdmin(appNumber)) {
            return ResManager.loadKDString("您不是该体系管理员，无法操作。", "DiscModelListPlugin_23", "epm-far-formplugin");
        }
        return null;
    }

    private String permCheck(String itemKey) {

        // Keys with no mapped permission item return null at once and are not checked.
        String permItemId = permItemMap.get(itemKey);
        if (StringUtils.isEmpty(permItemId)) {
            return null;
        }
        // Checks the current user against the biz app's id, the "fidm_model" entity and the mapped
        // permission item.
        if (PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), "fidm_model", permItemId)) {
            return null;
        }
        return ResManager.loadKDString("您没有此操作权限。", "DiscModelListPlugin_18", "epm-far-formplugin");
    }

    /**
     * 选中校验
     */
    private String selectCheck(String itemKey, ListSelectedRowCollection dys) {
        // No rows gives the "select a row" message and more than one gives "only one model"; for
        // example, selecting two models and clicking delete stops here, though deleteModel could
        // handle a set.
        if (!CHECK_ITEM_KEY.contains(itemKey)) {
            return null;
        }
        if (CollectionUtils.isEmpty(dys)) {
            return ResManager.loadKDString("请选择具体行。", "DiscModelListPlugin_0", "epm-far-formplugin");
        }
        if (dys.size() != 1) {
            return ResManager.loadKDString("只能选中一个体系。", "DiscModelListPlugin_1",
                    "epm-far-formplugin");
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any check message is shown as a tip and the action does not run.
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        String errMsg = this.itemClickCheck(itemKey, dys);
        if (!StringUtils.isEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return;
        }
        switch (itemKey) {
            case BTN_ADDNEW:
                openGuidePage();
                break;
            case BTN_ENABLE:
            case BTN_DISABLE:
                // Enable maps to 1 and disable to 0; actionEnable uses the same number as the
                // target status.
                actionEnable(Objects.equals(BTN_ENABLE, itemKey) ? 1 : 0);
                break;
            case BTN_DELETE:
                actionDelete();
                break;
            case BTN_DISTRIBUTE:
                openPermMananger();
                break;
            case BTN_VC:
                startVc();
                break;

            default:
                break;
        }
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Cached current model id, compared as a string with each row's id; it is null when
        // nothing was cached.
        String id = this.getPageCache().get("dmmodelid");
        IFormView parentView = this.getView().getParentView();
        Map<Long, String> adminMap;
        // Admin names come from the FAR app when embedded in far_publishcardcontent, otherwise
        // from this list's biz app.
        if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
            adminMap = this.getFarAdminMap(e.getPageData());
        }else {
            adminMap = this.getAdminMap(e.getPageData());
        }
        for (DynamicObject obj : e.getPageData()) {
            // The row matching the cached id gets the "current model" label and a leftover label
            // on any other row is cleared, so at most that one row keeps it.
            if (Objects.equals(obj.getString("id"), id)) {
                obj.set("iscurrent",
                        ResManager.loadKDString("当前体系", "DiscModelListPlugin_5", "epm-far-formplugin"));
            } else if (StringUtils.isNotEmpty(obj.getString("iscurrent"))) {
                obj.set("iscurrent", "");
            }
            // Rows with no admin record in the map get a null admin name.
            obj.set("adminname", adminMap.get(obj.getLong("id")));
            result.add(obj);
        }
        // The same row objects are put back in the same order after the labels and names are set.
        e.getPageData().clear();
        e.getPageData().addAll(result);
    }

    private Map<Long, String> getAdminMap(DynamicObjectCollection pageData) {
        if (pageData.isEmpty()) {
            return Collections.emptyMap();
        }
        // Distinct row ids are collected so admin records for the whole page come from one query.
        Set<Long> ids = pageData.stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        // Result is keyed by model id; when a model has several admin records the merge keeps the
        // first, e.g. two records for model 5 named A and B give 5 → A.
        return MemberPermHelper.getDiscModelAdmin(ids, this.getBizAppId()).stream()
                .collect(Collectors.toMap(k -> k.getLong("fidmmodel.id"),
                        v -> this.getModelAdminUserName(v),
                        (v1, v2) -> v1));
    }

    private Map<Long, String> getFarAdminMap(DynamicObjectCollection pageData) {
        if (pageData.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<Long> ids = pageData.stream()
            .map(dy -> dy.getLong("id"))
            .collect(Collectors.toSet());
        // Same as getAdminMap except that the FAR app number is fixed instead of the biz app id.
        return MemberPermHelper.getDiscModelAdmin(ids, ApplicationTypeEnum.FAR.appnum).stream()
            .collect(Collectors.toMap(k -> k.getLong("fidmmodel.id"), v -> this.getModelAdminUserName(v), (v1, v2) -> v1));
    }

    /**
     * A null record or name gives an empty string; a multilingual name map is read through
     * LocaleString, any other value through toString, and both are trimmed.
     */
    private String getModelAdminUserName(DynamicObject modelPerm) {
        String nameStr = "";
        if (modelPerm == null) {
            return nameStr;
        }
        Object name = modelPerm.get("username");
        if (name == null) {
            return nameStr;
        }
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }
        return nameStr;
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn col : listColumns) {
            if (col.getListFieldKey().equals("iscurrent")) {
                col.getContext();
            }
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Delete runs only when the answer equals MessageBoxResult.Yes; any other answer leaves
        // the models unchanged.
        switch (callBackId) {
            case BTN_DELETE:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.deleteModel();
                }
                break;
            case "startVc":
            // Start and rebuild share one path: re-read the first selected row, upload the model
            // text (which first removes any existing vector model), then open the status window
            // with the newly saved vector id.
            case "rebuild":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    BillList billList = this.getControl(BILLSTAP);
                    ListSelectedRowCollection dys = billList.getSelectedRows();
                    if (dys.isEmpty()) {
                        return;
                    }
                    Long pkId = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
                    this.uploadMsToVc();
                    // If uploadMsToVc throws, the exception propagates and this line is not
                    // reached.
                    this.openVcStatusWindows(pkId,VectorGptServiceHelper.getVcModelDtoByModelId(pkId).getVectorId());
                }
                break;
            default:
                break;
        }
    }

    private void deleteModel() {

        BillList billList = this.getControl(BILLSTAP);
        // Ids from every selected row go into a set, so a duplicate key is deleted once.
        Set<Object> ids = new HashSet<>(10);
        billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
        int success = 0;
        ApplicationTypeEnum appEnum = this.queryApp();
        // Each model is deleted on its own; a business exception for one is shown as a tip and the
        // loop goes on, and only completed deletes raise the success count.
        for (Object id : ids) {
            try {
                ModelCreateHelper.deleteModel(appEnum, LongUtil.toLong(id));
                success++;
            } catch (KDBizException kdBizException) {
                this.getView().showTipNotification(kdBizException.getMessage());
            }
        }
        // The list refreshes whether or not any delete succeeded; the success tip appears only
        // when at least one did.
        this.refreshBillList();
        if (success > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "PaperTemplateListPlugin_04", "epm-far-formplugin"));
        }

    }

    private void actionDelete() {
        BillList billList = this.getControl(BILLSTAP);
        if ((billList.getSelectedRows() == null) || (billList.getSelectedRows().isEmpty())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要删除的体系。", "DiscModelListPlugin_12", "epm-far-formplugin"));
            return;
        }
        // The current model (getDMModelId) cannot be deleted; matching compares id strings, and a
        // hit writes a failure log for every selected model number.
        boolean containCurrent = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
                .anyMatch(s -> Objects.equals(this.getDMModelId().toString(), s.toString()));
        if (containCurrent) {
            AnalysisOpLogParam logParam = this.getMultiLogParam(billList)
                    .buildOpResult(OperationResult.FAILURE);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            this.getView().showTipNotification(ResManager.loadKDString("当前模型不可删除。",
                    "DiscModelListPlugin_24", "epm-far-formplugin"));
            return;
        }
        // Status is read as a boolean, and one enabled model blocks the whole batch with a failure
        // log and a tip.
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_model",
                "id,status",
                new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        if (dys.stream().anyMatch(dy -> dy.getBoolean("status"))) {
            AnalysisOpLogParam logParam = this.getMultiLogParam(billList)
                    .buildOpResult(OperationResult.FAILURE);
            AnalysisOpLogHelper.batchWriteOperationLog(logParam);
            this.getView().showTipNotification(ResManager.loadKDString("已启用体系不可删除。",
                    "DiscModelListPlugin_26", "epm-far-formplugin"));
            return;
        }
        // Deletion is deferred to confirmCallBack under the BTN_DELETE callback id.
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否删除", "DiscModelListPlugin_14", "epm-far-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));

    }

    private void actionEnable(int i) {

        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // Target status as the string stored in the model record: "1" to enable, "0" to disable.
        String enable = i == 0 ? "0" : "1";
        String msg = i == 0
                ? ResManager.loadKDString("已禁用。", "PaperTemplateListPlugin_15", "epm-far-formplugin")
                : ResManager.loadKDString("已启用。", "DiscModelListPlugin_25", "epm-far-formplugin");
        Map<Long, DynamicObject> modelStatus = DiscModelService.getDiscModelStatus(dys.getPrimaryKeyValues());
        List<Long> primaryKeyValues = new ArrayList<>(dys.size());
        DynamicObjectCollection dyc = QueryServiceHelper.query("fidm_model", "id,number,name",
                new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        // One log format parameter per selected model, holding its number.
        List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dys.size());
        dyc.forEach(dy -> formatParamsList.add(new Object[]{dy.getString("number")}));
        AnalysisOpLogParam logParam = new AnalysisOpLogParam()
                .buildOpCategory(OperationCategory.MODEL)
                .buildFormNumber("fidm_model")
                .buildAppId(this.getView()).buildFormatParamsList(formatParamsList);
        // Models whose status already equals the target are skipped; e.g. clicking enable on a
        // model with status "1" leaves the list empty, which writes a failure log and shows
        // "already enabled" with no update.
        for (Map.Entry<Long, DynamicObject> entry : modelStatus.entrySet()) {
            if (enable.equals(entry.getValue().getString("status"))) {
                continue;
            }
            primaryKeyValues.add(entry.getKey());
        }
        // The log result is preset to success and switched to failure only when there is nothing
        // to change.
        if (i == 1) {
            logParam.buildOpName(OperationName.ENABLE).buildOpResult(OperationResult.SUCCESS);
            if (primaryKeyValues.isEmpty()) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                this.getView().showTipNotification(
                        ResManager.loadKDString("体系已启用。", "DiscModelListPlugin_15", "epm-far-formplugin"));
                return;
            }
        } else if (i == 0){
            logParam.buildOpName(OperationName.DISABLE).buildOpResult(OperationResult.SUCCESS);
            if (primaryKeyValues.isEmpty()) {
                logParam.buildOpResult(OperationResult.FAILURE);
                AnalysisOpLogHelper.batchWriteOperationLog(logParam);
                this.getView().showTipNotification(
                        ResManager.loadKDString("体系已禁用。", "DiscModelListPlugin_16", "epm-far-formplugin"));
                return;
            }
        }
        // i + "" yields "1" or "0", the same value as enable; only models that need the change are
        // updated, then the log is written and the list refreshed.
        DiscModelService.updateDiscModelStatus(i + "", primaryKeyValues.toArray());
        AnalysisOpLogHelper.batchWriteOperationLog(logParam);
        this.getView().showSuccessNotification(msg);
        refreshBillList();
    }


    /**
     * Opens the creation form modally; its close-callback id matches a case in closedCallBack,
     * which refreshes the list.
     */
    private void openGuidePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "fidm_model_create";
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "fidm_model_create"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public String getModelSign() {
        return "";
    }

    /**
     * Builds the delete-model log parameters from the numbers of the selected rows; callers set
     * the result before writing.
     */
    private AnalysisOpLogParam getMultiLogParam(BillList billList) {
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_model", "id,number,name",
                new QFilter[]{new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues())});
        List<Object[]> formatParamsList = Lists.newArrayListWithCapacity(dys.size());
        dys.forEach(dy -> formatParamsList.add(new Object[]{dy.getString("number")}));
        return new AnalysisOpLogParam().buildOpCategory(OperationCategory.MODEL).buildOpName(OperationName.DELETE_MODEL)
                .buildFormNumber("fidm_model").buildAppId(this.getView()).buildFormatParamsList(formatParamsList);

    }


    /**
     * 分配权限
     */
    protected void openPermMananger() {
        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // 未选中
        if (dys.size() == 0) {
            return;
        }
        ListSelectedRow selectedRow = dys.get(0);
        // 模型id
        String billId = selectedRow.getPrimaryKeyValue().toString();
        // 模型名称
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("fidm_model", "name",
                new QFilter("id", "=", Long.valueOf(billId)).toArray());
        String modelName = dy.getString("name");

        // 查询是否存在模型管理员
        QFBuilder modelPermFilter = new QFBuilder();
        modelPermFilter.add(new QFilter("fidmmodel.id", "=", Long.valueOf(billId)));
        modelPermFilter.add(new QFilter("app", "=", this.getBizAppId()));
        DynamicObject modelPerm = QueryServiceHelper.queryOne("bcm_modelperm", "id",
                modelPermFilter.toArray());
        if (Objects.isNull(modelPerm)) {
            // 默认当前用户
            RequestContext context = RequestContext.get();
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name",
                    new QFilter("id", "=", Long.valueOf(context.getCurrUserId())).toArray());
            modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
            modelPerm.set("id", DBServiceHelper.genGlobalLongId());
            modelPerm.set("fidmmodel", Long.valueOf(billId));
            modelPerm.set("createtime", TimeServiceHelper.now());
            modelPerm.set("modifytime", TimeServiceHelper.now());
            modelPerm.set("creator", context.getCurrUserId());
            modelPerm.set("modifier", context.getCurrUserId());
            // Falls back to the context user name when the user is not found in the cache.
            modelPerm.set("username", user != null ? user.get("name") : context.getUserName());
            String appid = this.getView().getFormShowParameter().getAppId();
            modelPerm.set("app", appid);
            // 保存
            SaveServiceHelper.save(new DynamicObject[]{modelPerm});
        }

        // 跳转到体系管理
        Map<String, Object> openParameter = new HashMap<String, Object>();
        // Opens that admin record in edit mode, modally, with the model name in the caption;
        // closing it triggers a refresh through the BTN_DISTRIBUTE callback.
        openParameter.put("formId", "bcm_modelperm");
        openParameter.put("pkId", modelPerm.getString("id"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setCustomParam(DiscModelListPlugin.PARENTFORMID, this.getBizEntityNumber());
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCaption(String
                .format(ResManager.loadKDString("体系管理 - %s", "DiscModelListPlugin_21", "epm-far-formplugin"), modelName));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_DISTRIBUTE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void startVc() {
        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择具体行。", "DiscModelListPlugin_0", "epm-far-formplugin"));
            return;
        }
        // Only the first selected row is used even if several are selected.
        Long pkId = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());

        String msg = this.modelAdminCheck(pkId);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        // With no vector model yet, the user must confirm the asynchronous build ("startVc");
        // otherwise the existing status window opens directly.
        VectorModelDto vectorModelDto = VectorGptServiceHelper.getVcModelDtoByModelId(pkId);

        if(vectorModelDto == null){
            this.getView().showConfirm(ResManager.loadKDString("确认是否向量化该体系模型？该过程为异步任务，处理完成后才可以使用。", "DiscModelListPlugin_28", "epm-far-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("startVc", this));
        }else{
            this.openVcStatusWindows(pkId,vectorModelDto.getVectorId());
        }


    }



    /**
     * Re-checks selection and admin rights, since it runs from a confirm callback after the
     * original check.
     */
    private void uploadMsToVc(){
        BillList billList = this.getControl(BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        if (dys.isEmpty()) {
            return;
        }
        Long pkId = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());

        String msg = this.modelAdminCheck(pkId);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }

        if(pkId != null){
            // One transaction wraps removing the old vector model, uploading, creating the
            // repository and saving the link; on any exception the uploaded file is deleted if a
            // url exists, the transaction is marked for rollback and a generic business exception
            // is thrown.
            try(TXHandle tx = TX.required()) {
                FileService service = FileServiceFactory.getAttachmentFileService();
                String url = null;
                try {
                    // Any earlier vector model for this model is removed first, so a rebuild
                    // replaces it instead of adding a second one.
                    this.delVcModel(pkId);
                    ModelStrategyEx model = new ModelStrategyEx(pkId);
                    String id = String.valueOf(pkId);
                    ModelInfo modelInfo = model.getModel().getModelInfo();
                    String showNumber = modelInfo.getNumber();
                    // All text chunks of the model are uploaded as one file named
                    // "<id>-<number>.txt", e.g. model 123 with number M01 gives "123-M01.txt".
                    List <String> chunks = MsUtils.getAllChunks(pkId,modelInfo.getModelType(),null);
                    url = FileUtils.upload(chunks, String.format("%s-%s.txt", id, showNumber),id);
                    Long fileSize = service.getFileSize(url);
                    VectorParam vectorParam = this.getVectorParam(id, showNumber, url, fileSize);
                    Map<String, Object> repoInfo = VectorMsService.create(JSON.toJSONString(vectorParam));
                    Object status = repoInfo.get("status");
                    // Creation counts as successful only when "status" is Boolean true; "data" is
                    // then cast to Long and stored as the vector id.
                    if (status != null && (Boolean)status) {
                        Object data = repoInfo.get("data");
                        VectorModelDto vectorModelDto = new VectorModelDto();
                        vectorModelDto.setModelId(pkId);
                        vectorModelDto.setModelType(modelInfo.getModelType());
                        vectorModelDto.setVectorId((Long) data);
                        List<String> urls = new ArrayList<>(12);
                        urls.add(url);
                        vectorModelDto.setFileUrl(urls);
                        VectorGptServiceHelper.saveVectorModel(vectorModelDto);
                    }else{
                        // Any other status is turned into an exception so the catch below cleans
                        // up the uploaded file.
                        throw new KDBizException("repoInfo is exception");
                    }
                } catch (Exception e) {
                    if (service != null && StringUtils.isNotEmpty(url)){
                        service.delete(url);
                    }
                    tx.markRollback();
                    throw new KDBizException("upload is exception");
                }
            }
        }
    }

    /**
     * Does nothing when the model has no vector record; otherwise deletes the fidm_vector_model
     * row, the remote repository and each stored file, and any failure marks the transaction for
     * rollback and throws a localized message.
     */
    private void delVcModel(Long modelId) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        VectorModelDto vectorModelDto =  VectorGptServiceHelper.getVcModelDtoByModelId(modelId);
        if(vectorModelDto != null){
            try (TXHandle tx = TX.required()) {
                try {
                    DeleteServiceHelper.delete("fidm_vector_model", new QFilter[]{new QFilter("id", "=",vectorModelDto.getId())});
                    VectorMsService.deleteRepoById(vectorModelDto.getVectorId());
                    List<String> fileUrl = vectorModelDto.getFileUrl();
                    for (String url : fileUrl) {
                        service.delete(url);
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(ResManager.loadKDString("数据处理异常，请稍后再试。", "DiscModelListPlugin_29", "epm-far-formplugin"));
                }
            }
        }
    }


    /**
     * The status window opens only if a gai_repo_info record exists for the vector id; otherwise,
     * or on an exception, nothing is shown and the exception is only logged at info level.
     */
    private void openVcStatusWindows(Long modelId,Long vectorId){
        try{
            boolean gaiRepoInfo = QueryServiceHelper.exists("gai_repo_info", vectorId);
            if(gaiRepoInfo){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("far_vc_status");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("model", modelId);
                showParameter.setCustomParam("RepoId", vectorId);
                showParameter.setCloseCallBack(new CloseCallBack(this, "vc_status"));
                this.getView().showForm(showParameter);
            }

        } catch (Exception e){
            LOGGER.info(String.format("openVcStatusWindows is exception : %s",e));
        }

    }


    /**
     * The repository name and file name share the "<id>-<number>" pattern, the description is the
     * model number, the index method comes from the helper, and the single file entry is typed
     * "text" with the uploaded size and path.
     */
    private VectorParam getVectorParam(String id, String showNumber, String url,Long fileSize){
        VectorParam vectorParam = new VectorParam();
        vectorParam.setName(String.format("%s-%s", id, showNumber));
        vectorParam.setUseOrg(100000L);
        vectorParam.setDesc(showNumber);
        vectorParam.setIndexMethod(VectorGptServiceHelper.getAvailableIndex());
        FileInfoVo fileInfoVo = new FileInfoVo();
        fileInfoVo.setFileName(String.format("%s-%s.txt", id, showNumber));
        fileInfoVo.setFileType("text");
        fileInfoVo.setFileSize(fileSize);
        fileInfoVo.setFilePath(url);
        List<Object> fileInfoVos = new ArrayList<>(1);
        fileInfoVos.add(fileInfoVo);
        vectorParam.setFileInfos(fileInfoVos);
        return vectorParam;
    }

}
