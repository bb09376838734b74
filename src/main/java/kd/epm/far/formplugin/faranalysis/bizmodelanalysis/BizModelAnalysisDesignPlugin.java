/*
 * Drives the business-model variant of the analysis designer, turning front-end events and dialog
 * results into payloads pushed back with SendToVue. Picking dimension members takes two steps:
 * evEmrDimF7 caches the raw event under multiMemberF8 and opens the picker, and emrF7CallBack
 * later reads that cached event back to rebuild the dimension with the chosen members. Because of
 * this, the cache entry has to exist before the callback fires. Page-condition selection and
 * dataset filter editing follow the same pattern of opening a dialog and handling its close
 * callback.
 */
package kd.epm.far.formplugin.faranalysis.bizmodelanalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.id.ID;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.common.common.json.JacksonUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignConstants;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignHelper;
import kd.epm.far.formplugin.faranalysis.AnalysisDesignPlugin;

public class BizModelAnalysisDesignPlugin extends AnalysisDesignPlugin {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BizModelAnalysisDesignPlugin.class);
    /**
     * Serves both as the action id of the member picker's close callback and as the page-cache key
     * that holds the event which opened it.
     */
    protected static final String CLOSEDCALLBACK_MEMBER_SELECT = "multiMemberF8";

    @Override
    protected String getBaseInfoFormIdString() {
        return "far_analysis_baseinfo_emr";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
       // super runs first so the base designer handles its own action ids, and this switch only
       // adds the two business-model actions.
       super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "emr_selectdims":
                selectPageCondition(returnData);
                break;
            case CLOSEDCALLBACK_MEMBER_SELECT:
                emrF7CallBack(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // Only the dimension-F7 event is handled here; every other event name is left to the
        // superclass call above.
        if (eventName.equals(AnalysisDesignConstants.CallBackType.EVENT_EMR_DIM_F7.toString())) {
            evEmrDimF7(eventArgs);
        }
    }


    /**
     * A null returnData means the picker closed without a selection, so nothing is sent. Otherwise
     * the cached "dim" object gets the selected names as modifyvalue and the member list as
     * members, then is wrapped together with its id.
     */
    protected void emrF7CallBack(Object returnData) {
        if (Objects.isNull(returnData)) {
            return;
        }

        EmrF7Result f7Result = EmrF7ReturnResultHelper.getF7Result(returnData);
        List<EmrDimMember> selectedMemberList = f7Result.getSelectedMemberList();
        String nameOfMembers = f7Result.getNameOfMembers();

        // Relies on evEmrDimF7 having cached the opening event under the same key, because that
        // event supplies the "dim" object to update.
        String eventArgs = this.getPageCache().get(CLOSEDCALLBACK_MEMBER_SELECT);
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
        //修改后的成员
        dimJsonObject.put("modifyvalue", nameOfMembers);
        dimJsonObject.put("members", JSON.toJSON(selectedMemberList));
        JSONObject data = new JSONObject(4);
        data.put("dim", dimJsonObject);
        data.put("id", dimJsonObject.getString("id"));

        Object result = BizModelAnalysisDesignHelper.returnEmrDimF7Result(data);
        SendToVue(result);
    }

    /**
     * eventArgs must be JSON with a "dim" object holding a numeric field id. That field's
     * dimension decides which members the picker offers.
     */
    protected void evEmrDimF7(String eventArgs) {
        this.getPageCache().put(CLOSEDCALLBACK_MEMBER_SELECT, eventArgs);
        Long fieldId = JSON.parseObject(eventArgs).getJSONObject("dim").getLong("id");
        BizModelFilterHelper.openMemberPicker(this.getView(), this,
                EMRFieldHelper.getFieldBean(getDmModelId(), getBizModelId(), fieldId, true).getDimensionId(), CLOSEDCALLBACK_MEMBER_SELECT);
    }

    @Override
    protected void datasetFilterEntryCallback(Object returnData) {
        if (Objects.isNull(returnData)) {
            return;
        }

        List<EmrFilterItem> filterEntry = JacksonUtils.fromJson((String) returnData, new TypeReference<List<EmrFilterItem>>() {
        });
        String itemId = "";
        String filterView = "";
        // When no pending filter callback is recorded, itemId and the readable filterView stay
        // empty strings, but the raw entries are still returned.
        JSONObject jsonObject = getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER);
        if (Objects.nonNull(jsonObject)) {
            itemId = jsonObject.getString("itemId");
            filterView = BizModelFilterHelper.getFilterView(getDmModelId(), getBizModelId(), filterEntry);
        }

        JSONArray filterEntryJson = JSON.parseArray(JSON.toJSONString(filterEntry));
        JSONObject data = new JSONObject(4);
        data.fluentPut("itemId", itemId);
        data.fluentPut("dtoFilterItems", filterEntryJson);
        data.fluentPut("dtoFilterItemsStr", filterView);
        data.fluentPut("detail", EmrDatasetDtoHelper.getBizModelColumnInfo(getDMModelId(), getBizModelId()));
        // The pending callback's primary key is passed along so the front end can match this
        // result to its request.
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_FILTER_RESULT, data,
                getCallBackPrimaryKey(AnalysisDesignConstants.CallBackType.EVENT_DS_FILTER));
        SendToVue(result);

    }

    @Override
    protected void evGetItemId(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String itemId = String.valueOf(ID.genLongId());
        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);
        data.fluentPut("detail", EmrDatasetDtoHelper.getBizModelColumnInfo(getDMModelId(), getBizModelId()));
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_GETITEMID_RESULT, data,
                jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    @Override
    public void previewDesign(Long dmModelId, String eventArgs) {
        changeView(false);
        previewCallBack(toByteSerialized(eventArgs),false);
    }

    /**
     * returnData is the list of field ids chosen in emr_selectdims, resolved against the current
     * model's field map. Ids with no matching field are dropped. For example, ids [1,2,3] with
     * only 1 and 3 known yield two page conditions, in the chosen order.
     */
    private void selectPageCondition(Object returnData) {
        if (Objects.isNull(returnData)) {
            return;
        }
        List<Long> ids = (List<Long>) returnData;
        Map<Long, Map<String, Object>> bizModelFieldMap = BizModelAnalysisServiceHelper.getBizModelFieldMap(((Long) this.getFormCustomParam("modelId")), this.getBizModelId());
        List<Map<String, Object>> bizModelFieldList = Lists.newArrayListWithCapacity(ids.size());
        for (Long id : ids) {
            Map<String, Object> bizModelField = bizModelFieldMap.get(id);
            if (Objects.nonNull(bizModelField)) {
                bizModelFieldList.add(bizModelField);
            }
        }
        Object result = BizModelAnalysisDesignHelper.returnNewEmrPageCondition(bizModelFieldList);
        this.SendToVue(result);
    }

    @Override
    protected void evtOpenEmrPageCondition(String eventArgs) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("emr_selectdims");
        // selectPageCondition later reads modelId back from this form's custom params, not from
        // the dialog.
        formShowParameter.setCustomParam("modelId", this.getFormCustomParam("modelId"));
        formShowParameter.setCustomParam("bizModelId", this.getFormCustomParam("bizModelId"));
        formShowParameter.setCustomParam("selectDims", eventArgs);
        // The action id equals the form id, and that is the case closedCallBack switches on.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "emr_selectdims"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    protected void evDSFilter(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Falls back to an empty JSON array when the event carries no dtoFilterItems, so the
        // filter editor always receives a list.
        String dtoFilterItemsStr = "[]";
        Long bizModelId = getBizModelId();
        JSONArray dtoFilterItems = jsonObject.getJSONArray("dtoFilterItems");
        if (!Objects.isNull(dtoFilterItems)) {
            dtoFilterItemsStr = dtoFilterItems.toJSONString();
        }

        BizModelFilterHelper.openEdit(this.getView(), this, getDmModelId(), bizModelId, dtoFilterItemsStr);
    }

    @Override
    protected void dataReset() {
        // Passes true as isReset, which reaches both the query-config lookup and the final data
        // assembly.
        Object result = BizModelAnalysisServiceHelper.dataInit(getDmModelId(), getTemplateId(), getDefaultChapterId(), true);
        SendToVue(result);
    }

}
