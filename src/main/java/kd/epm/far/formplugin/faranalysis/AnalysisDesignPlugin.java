/*
 * Opens a board for design and guards it with an edit lock. On creation the design toolbar is
 * shown, the board is sent to the designer, and a mutex keyed by the template id is requested. If
 * the lock is not granted, the holder's name is shown and the view is switched to read-only. The
 * page cache entry LOCK_GROUP records that this page holds the lock, and pageRelease reads it to
 * decide whether to release. The designer's events open the dataset picker and the filter dialog;
 * their results come back through closedCallBack, keyed by action id, and are sent to the designer
 * tagged with the primary key of the event they answer.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.far.business.common.mutex.MutexServiceHelper;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The designer of an analysis board (far_analysisdesign; custom parameters templateID, chapterId,
 * dmmodelid, appId): on open the board is sent to the designer (custom control) in design mode;
 * the designer's events save it, pick a dataset for a component and edit its filters; the toolbar
 * reloads or resets the board and edits its base information.
 */
public class AnalysisDesignPlugin extends AbstractAnalysisPlugin {

    protected static final String CTL_TOOLBAR = "toolbarap";
    protected static final String BTN_SAVE = "btn_save";
    protected static final String BTN_RESET = "btn_reset";
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_BASEINFO = "btn_baseinfo";
    /** The dataset filter dialog and its callback. */
    protected static final String CLOSEDCALLBACK_DSFILTER = "fidm_dsfilter_entry";
    /** The dataset picker's callback. */
    protected static final String CLOSEDCALLBACK_DSF7 = "far_dataset_f7";
    /** The edit lock of the board (its id) that the list reads. */
    protected static final String LOCK_ENTITY = "far_analysisdesign";
    /**
     * Also used as the page cache key that marks this page as the lock holder.
     */
    protected static final String LOCK_GROUP = "ANALYSIS_DESIGN";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the toolbar's item clicks to itemClick.
        addItemClickListeners(CTL_TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The design toolbar is shown first; if the lock is refused below, changeView(false) hides
        // it again.
        changeView(true);
        // The board is sent before the lock check, so a user who is refused the lock still sees
        // the board, only read-only.
        dataInit();
        // one user edits a board at a time: the list refuses to delete it while the lock is held
        if (MutexServiceHelper.request(getCurrTmpId(), LOCK_ENTITY, LOCK_GROUP)) {
            // Records the ownership so that only this page releases the lock in pageRelease.
            getPageCache().put(LOCK_GROUP, "true");
        } else {
            // The holder's id is the "userid" entry of the lock info, parsed as a long and looked
            // up to get the user's "name" for the message.
            Map<String, Object> holder = UserServiceHelper.getUserInfoByID(Long.parseLong(
                    MutexServiceHelper.getLockInfo(getCurrTmpId(), LOCK_ENTITY, LOCK_GROUP).get("userid")));
            getView().showTipNotification(String.format(ResManager.loadKDString("“%s”正在编辑该看板，当前只能查看。",
                    "AnalysisDesignPlugin_0", "epm-far-formplugin"), holder.get("name")));
            changeView(false);
        }
    }

    /** The page's lock of the board is released when it closes. */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // A page that only views the board never got the lock, so it must not release a lock held
        // by another user.
        if (getPageCache().get(LOCK_GROUP) != null) {
            MutexServiceHelper.release(getCurrTmpId(), LOCK_ENTITY, LOCK_GROUP);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Refresh and reset both resend the board and differ only in the isReset flag passed to
        // dataInit; any other toolbar key is ignored here.
        switch (evt.getItemKey()) {
            case BTN_REFRESH:
                dataInit();
                break;
            case BTN_RESET:
                dataReset();
                break;
            case BTN_BASEINFO:
                openBaseInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id tells the two dialogs apart: the filter dialog returns JSON text and the
        // picker returns selected rows.
        if (CLOSEDCALLBACK_DSFILTER.equals(e.getActionId())) {
            datasetFilterEntryCallback(e.getReturnData());
        } else if (CLOSEDCALLBACK_DSF7.equals(e.getActionId()) && e.getReturnData() instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            // A picker closed without a choice returns no rows and is ignored; with several rows,
            // only the first dataset is used.
            Object datasetId = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
            DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
            // The reply is tagged with the primary key of the EVENT_DS_F7 event, so the designer
            // can give the dataset to the component that asked for it.
            SendToVue(AnalysisServiceHelper.dsF7Result(getDmModelId(), getSourceModelId(), getDefaultChapterId(), dataset,
                    getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_DS_F7)));
        }
    }

    /** The board in design mode, sent to the designer. */
    protected void dataInit() {
        try {
            // With isReset false the designer is refreshed, not reset.
            SendToVue(AnalysisServiceHelper.dataInit(getDmModelId(), getSourceModelId(), getDefaultChapterId(), false));
        } catch (Exception ex) {
            // Failures are handed to dataError instead of propagating out of the event.
            dataError(ex);
        }
    }

    /** The board as stored, with the designer's unsaved changes dropped. */
    protected void dataReset() {
        try {
            // With isReset true the designer's unsaved changes are dropped.
            SendToVue(AnalysisServiceHelper.dataInit(getDmModelId(), getSourceModelId(), getDefaultChapterId(), true));
        } catch (Exception ex) {
            dataError(ex);
        }
    }

    /** Saves the board's components, query and page settings into its chapter. */
    @Override
    protected void evSave(String eventArgs) {
        // eventArgs is the designer's raw JSON; the success tip shows only if save does not throw.
        AnalysisServiceHelper.save(getDmModelId(), getDefaultChapterId(), eventArgs);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractAnalysisPlugin_4", "epm-far-formplugin"));
    }

    /** Opens the picker of the model's enabled datasets for a component. */
    @Override
    protected void evDSF7(String eventArgs) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("fidm_dataset");
        // Lookup mode makes the list return the selected rows to closedCallBack.
        param.setLookUp(true);
        // Only datasets whose discmodel equals this board's model are listed.
        param.getListFilterParameter().getQFilters().add(new QFilter("discmodel", "=", getDmModelId()));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, CLOSEDCALLBACK_DSF7));
        getView().showForm(param);
    }

    /** Opens the filter rows of a component's dataset (datasetId, datesetFilterItems of the event). */
    @Override
    protected void evDSFilter(String eventArgs) {
        // A missing datasetId is passed on as a null custom parameter.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        FormShowParameter param = new FormShowParameter();
        // The dialog's form id is the same string that serves as its callback action id.
        param.setFormId(CLOSEDCALLBACK_DSFILTER);
        param.setCustomParam("dmModelId", getDmModelId());
        param.setCustomParam("datasetId", jsonObject.getString("datasetId"));
        // Missing filter items are sent as "[]", so the dialog always receives JSON array text.
        param.setCustomParam("filter", jsonObject.getJSONArray("datesetFilterItems") == null ? "[]" : jsonObject.getJSONArray("datesetFilterItems").toJSONString());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, CLOSEDCALLBACK_DSFILTER));
        getView().showForm(param);
    }

    /** The filter rows chosen for the component (JSON text) go back to it. */
    protected void datasetFilterEntryCallback(Object returnData) {
        // Nothing comes back when the dialog closes without returning data, and the designer is
        // then left unchanged.
        if (Objects.isNull(returnData)) {
            return;
        }
        // The recorded EVENT_DS_FILTER event names the component; without it, itemId is sent as an
        // empty string.
        JSONObject event = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER);
        JSONObject data = new JSONObject(4);
        data.fluentPut("itemId", event == null ? "" : event.getString("itemId"));
        // The returned text is parsed as a JSON array, so text that is not an array makes
        // parseArray throw.
        data.fluentPut("datesetFilterItems", JSON.parseArray(String.valueOf(returnData)));
        SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_FILTER_RESULT, data,
                getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER)));
    }

    /** Shows the design toolbar (design mode) or hides it (preview). */
    protected void changeView(boolean designView) {
        // The refresh button is not in this list, so it stays visible in both modes.
        getView().setVisible(designView, BTN_SAVE, BTN_RESET, BTN_BASEINFO);
        // The mode is kept in the page cache as "true" or "false".
        getPageCache().put("designmode", String.valueOf(designView));
    }

    /** The form editing the board's base information. */
    protected String getBaseInfoFormIdString() {
        // Subclasses override this to open a different base information form.
        return "far_analysis_baseinfo";
    }

    private void openBaseInfo() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(getBaseInfoFormIdString());
        Map<String, Object> params = new HashMap<>(4);
        params.put("analysis_id", getTemplateId());
        params.put("dmmodelid", getDmModelId());
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // No close callback is set, so base information changes are not reloaded into the
        // designer.
        getView().showForm(param);
    }

    /** The board (template) being designed. */
    protected Long getTemplateId() {
        return LongUtil.toLong(getFormCustomParam("templateID"));
    }

    /** The same board as text, the key of its lock. */
    protected String getCurrTmpId() {
        // A missing template id gives the key "null".
        return String.valueOf(getTemplateId());
    }

    /** The board's default chapter, which holds its components. */
    protected Long getDefaultChapterId() {
        Object chapterId = getFormCustomParam("chapterId");
        // An explicit chapterId parameter wins; otherwise each call looks up the default chapter
        // from the model and the template.
        return chapterId != null ? LongUtil.toLong(chapterId) : AnalysisServiceHelper.getDefaultChapterId(getDmModelId(), getTemplateId());
    }
}
