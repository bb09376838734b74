/*
 * Connects the template designer's Vue front end to the EMR F7 member pickers. evDimF7Init shows
 * an empty F7 area. evFieldF7 and evDimF7 parse the "dim" JSON of a front-end request into open
 * requests and send them with the op keys "f7_open_window_requst" and "f7_dim_open_window_requst".
 * receiveMessage sends the matching "_result" op keys to receiveF7Result or receiveF7DimResult.
 * Both of those read the originating request back from the page cache under the EVENT_DIM_F7
 * callback type and return a member payload to Vue, tagged with that request's primaryKey. If no
 * request has been cached under that type, the results are dropped and the methods return false.
 */
package kd.epm.far.formplugin.emr.adapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.EMRF7Helper;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRMemberHelper;
import kd.epm.far.business.emr.base.EMRRangeEnum;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.f7.command.ModelDimExtendOpenRequst;
import kd.epm.far.business.emr.f7.command.ModelDimExtendOpenResult;
import kd.epm.far.business.emr.f7.command.ModelExtendOpenRequst;
import kd.epm.far.business.emr.f7.command.ModelExtendOpenResult;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;
import kd.epm.far.business.fidm.base.DisclosureConstants;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.business.fidm.base.DisclosureVueHelper;
import kd.epm.far.common.common.util.LongUtil;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.disclosure.base.common.ReportCommonExHelper;

public class EMRTemplateDesignAdapterHelper {
    /**
     * Used only by receiveMessage to log unexpected failures.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, EMRTemplateDesignAdapterHelper.class);
    public static final String F7_SELECT_CALLBACK = "emr_f7_select_callback_";
    public static final String F7_SELECT_CALLBACK_MUTIL = F7_SELECT_CALLBACK + "mutil";
    /**
     * Uses business model id 0 and an empty item list, then shows the same "emr_f7_area" form in
     * the "f7area" container that the report list uses.
     */
    public static void evDimF7Init(AbstractFormPlugin plugin, Long dmModelId) {
        ModelExtendInfo modelExtendInfo = new ModelExtendInfo(dmModelId, 0L);
        List<ModelExtendF7ItemInput> f7SingleItems = new ArrayList<>(1);

        ModelExtendF7Input input = new ModelExtendF7Input(modelExtendInfo, f7SingleItems);

        FormShowParameter lsp =  DisclosureFormHelper.createFormParam(input);
        lsp.setFormId("emr_f7_area");
        lsp.getOpenStyle().setTargetKey("f7area");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);

        lsp.setPageId(InteractivePageUtil.getPageIdAndCache(plugin.getPageCache(), lsp.getFormId(), true));
        plugin.getView().showForm(lsp);
    }

    /**
     * Returns without action when the request is null. The picker opens for a field of the dataset
     * model, with the model id taken from the display info and the EMR business model from
     * datasetModelDisplay.
     */
    public static void evFieldF7(AbstractFormPlugin plugin, ModelDisplayInfoEx datasetModelDisplay, JSONObject request) {
        if(request == null) {
            return;
        }
        JSONObject dimJsonObject = request.getJSONObject("dim");
        Long fieldId = dimJsonObject.getLong("id");

        //2 为普通维度
        String isDim = DisclosureJsonHelper.getValue(dimJsonObject, "isDim", null);
        JSONObject member = dimJsonObject.getJSONObject("member");
        JSONArray membersArarry = dimJsonObject.getJSONArray("members");

        // Any isDim other than "2", including a missing value, opens a single-select picker: null
        // gives single select, "2" gives multi-select.
        boolean isSingleF7 = !"2".equals(isDim);

        ModelExtendOpenRequst command = new ModelExtendOpenRequst();
        command.setDisplayInfo(new ModelExtendInfo(datasetModelDisplay.getModelDisplayInfo().getId(),
                datasetModelDisplay.getEmrBizModel()));
        command.setFieldId(fieldId);

        if(isSingleF7) {
            List<DimMemberInfo> members = new ArrayList<>(1);
            // A missing member gives an empty selection; single-select members carry no range.
            if(member != null) {
                DimMemberInfo dimMemberInfo = new DimMemberInfo();
                dimMemberInfo.setId(member.getLong("id"));
                dimMemberInfo.setNumber(member.getString("number"));
                dimMemberInfo.setName(member.getString("name"));
                members.add(dimMemberInfo);
            }
            command.setMutil(false);
            command.setMembers(EMRMemberHelper.emrMemberDisplayInfoConvertTo(members));
        }
        else {

            List<DimMemberInfo> selectedMemberList = new ArrayList<>(1);
            if(membersArarry != null) {
                for (Object memberObj : membersArarry) {
                    JSONObject memberJson = (JSONObject) memberObj;
                    if (memberJson != null) {
                        DimMemberInfo dimMemberInfo = new DimMemberInfo();
                        dimMemberInfo.setId(memberJson.getLong("id"));
                        dimMemberInfo.setNumber(memberJson.getString("number"));
                        dimMemberInfo.setName(memberJson.getString("name"));
                        // In multi-select mode each member's range goes through
                        // EMRRangeEnum.getRangeByVal before its index is stored, while evDimF7
                        // copies the raw integer.
                        dimMemberInfo.setRange(EMRRangeEnum.getRangeByVal(memberJson.getInteger("range")).getIndex());
                        selectedMemberList.add(dimMemberInfo);
                    }
                }
            }

            command.setMutil(true);
            command.setMembers(EMRMemberHelper.emrMemberDisplayInfoConvertTo(selectedMemberList));
        }
        // receiveMessage handles the matching "f7_open_window_result" op key.
        DisclosureFormHelper.sendMessage(plugin, new EpbsContext("f7_open_window_requst",command));
    }

    public static void evDimF7(AbstractFormPlugin plugin, Long modelId, JSONObject request) {
        if(request == null) {
            return;
        }
        JSONObject dimJsonObject = request.getJSONObject("dim");
        Long dimId = dimJsonObject.getLong("id");

        JSONArray membersArarry = dimJsonObject.getJSONArray("members");
        // A missing isMutil flag means single select; this flag is also read back from the cached
        // request in receiveF7DimResult.
        boolean isMutil = DisclosureJsonHelper.getValue(dimJsonObject, "isMutil", false);

        ModelDimExtendOpenRequst command = new ModelDimExtendOpenRequst();
        command.setModelId(modelId);
        command.setDimId(dimId);
        List<DimMemberInfo> selectedMemberList = new ArrayList<>(1);
        if(membersArarry != null) {
            for (Object memberObj : membersArarry) {
                JSONObject memberJson = (JSONObject) memberObj;
                if (memberJson != null) {
                    DimMemberInfo dimMemberInfo = new DimMemberInfo();
                    dimMemberInfo.setId(memberJson.getLong("id"));
                    dimMemberInfo.setNumber(memberJson.getString("number"));
                    dimMemberInfo.setName(memberJson.getString("name"));

                    dimMemberInfo.setRange(memberJson.getInteger("range"));
                    selectedMemberList.add(dimMemberInfo);
                }
            }
        }

        command.setMutil(isMutil);
        command.setMembers(EMRMemberHelper.emrMemberDisplayInfoConvertTo(selectedMemberList));

        DisclosureFormHelper.sendMessage(plugin, new EpbsContext("f7_dim_open_window_requst",command));
    }

    /**
     * Op keys other than the two result keys are ignored. A KDBizException is shown to the user as
     * a tip; any other exception is only logged and not rethrown.
     */
    public static void receiveMessage(AbstractBaseFormPlugin plugin, IContext context) {
        try {
            //处理vue发送的事件
            if ("f7_open_window_result".equalsIgnoreCase(context.getOpKey())) {
                ModelExtendOpenResult f7ItemValue = EMRF7Helper.convertToF7Result(context.getData());
                receiveF7Result(plugin, f7ItemValue);
            }
            else if("f7_dim_open_window_result".equalsIgnoreCase(context.getOpKey())) {
                ModelDimExtendOpenResult f7ItemValue = EMRF7Helper.convertToF7DimResult(context.getData());
                receiveF7DimResult(plugin, f7ItemValue);
            }
        } catch (KDBizException kdBizException) {
            plugin.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            log.error("AbstractDesignPlugin receiveMessage fail", ex);
        }
    }



    /**
     * Returns false when there is no result, no cached request, or the cached extendInfo does not
     * convert to ModelDisplayInfoEx. Otherwise it looks up the field by the result's field id in
     * that model display.
     */
    protected static boolean receiveF7Result(AbstractFormPlugin plugin,
                                       ModelExtendOpenResult f7ItemValue
    ) {
        if(f7ItemValue == null) {
            return false;
        }

        List<DimMemberInfo> memberInfos = EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers());


        JSONObject preRequest = ReportCommonExHelper.getCallBackType(plugin.getPageCache(),
                DisclosureConstants.CallBackType.EVENT_DIM_F7);
        if(preRequest == null) {
            return false;
        }

        ModelDisplayInfoEx modelDisplay = DisclosureJsonHelper.convert(preRequest.getJSONObject("extendInfo"),ModelDisplayInfoEx.class);
        if(modelDisplay == null) {
            return false;
        }

        EMRFieldDisplayInfo field = EMRFieldHelper.getFieldBean(modelDisplay, f7ItemValue.getFieldId(), true);


        JSONObject data = new JSONObject(2);
        // Both the number and the short number are set to the field number.
        data.fluentPut("dimNumber", field.getNumber());
        data.fluentPut("dimShortNumber", field.getNumber());

        //不区分单多选
        boolean isSingle = false;
        // Because isSingle is fixed to false, every field result goes out in multi-select form: an
        // empty member map, the members list, the joined display text and isDim "2". evFieldF7
        // reads that isDim as multi-select the next time the picker opens.
        if(isSingle) {
            DimMemberInfo memberInfo = null;
            if(memberInfos.size() > 0) {
                memberInfo = memberInfos.get(0);
            }
            data.fluentPut("member", DimensionUtils.dimMemberConvertToMap(memberInfo));
            data.fluentPut("dislapyText", memberInfo == null ? "" :memberInfo.getName());
        }
        else {
            data.put("member", new LinkedHashMap(1));
            data.fluentPut("members", DimensionUtils.dimMemberConvertToMap(memberInfos));
            data.fluentPut("dislapyText", EMRMemberHelper.getDisplayString(memberInfos));

            data.fluentPut("isDim", "2");
        }

        // The primaryKey from the cached request is attached so the front end can match the result
        // to its request.
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DIM_F7_RESULT,
                data, preRequest.getString("primaryKey"));
        ReportCommonExHelper.SendToVue(plugin.getView(), result);
        return true;
    }

    /**
     * The dimension number, short number and single or multi mode come from the cached request,
     * not from the picker result. An invalid or missing dim id in that request returns false
     * without sending anything.
     */
    protected static boolean receiveF7DimResult(AbstractFormPlugin plugin,
                                          ModelDimExtendOpenResult f7ItemValue
    ) {
        if(f7ItemValue == null) {
            return false;
        }

        List<DimMemberInfo> memberInfos = EMRMemberHelper.memberDisplayInfoConvertTo(f7ItemValue.getMembers());

        JSONObject preRequest = ReportCommonExHelper.getCallBackType(plugin.getPageCache(),
                DisclosureConstants.CallBackType.EVENT_DIM_F7);
        if(preRequest == null) {
            return false;
        }

        Long dimId = DisclosureJsonHelper.getValue(preRequest,"dim","id", 0L);
        if(!LongUtil.isvalidLong(dimId)) {
            return false;
        }
        boolean isMutil = DisclosureJsonHelper.getValue(preRequest, "dim", "isMutil", false);


        JSONObject data = new JSONObject(2);
        data.fluentPut("dimNumber", DisclosureJsonHelper.getValue(preRequest,"dim","number", ""));
        data.fluentPut("dimShortNumber", DisclosureJsonHelper.getValue(preRequest,"dim","shortNumber", ""));
        // Single select sends only the first member, or null when nothing was picked; multi-select
        // sends the whole list under "members".
        if(!isMutil) {
            DimMemberInfo memberInfo = null;
            if(memberInfos.size() > 0) {
                memberInfo = memberInfos.get(0);
            }
            data.fluentPut("member", DimensionUtils.dimMemberConvertToMap(memberInfo));
        }
        else {
            data.fluentPut("members", DimensionUtils.dimMemberConvertToMap(memberInfos));
        }


        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DIM_F7_RESULT,
                data, preRequest.getString("primaryKey"));
        ReportCommonExHelper.SendToVue(plugin.getView(), result);
        return true;
    }
}
