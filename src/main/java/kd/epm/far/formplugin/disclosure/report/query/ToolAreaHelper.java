/*
 * Handles the toolbar of the report query form. The refresh button reloads the list, and the
 * reminder button opens a modal reminder form with the model and the members chosen in the filter
 * area. Before each list refresh the reminder button is enabled or disabled, depending on whether
 * the focused catalog node is read-only.
 */
package kd.epm.far.formplugin.disclosure.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.reportQurey.dto.ReportReminderInput;
import kd.epm.far.formplugin.disclosure.report.ReportQueryPlugin;

public class ToolAreaHelper {

    protected static final String BTN_REMINDER="btn_reminder";
    protected static final String BTN_REFRESH="btn_refresh";

    public static void registerListener(ReportQueryPlugin plugin){
        // Registers on "toolbarap" so that toolbar clicks reach itemClick.
        plugin.addItemClickListeners("toolbarap");
    }


    public static void itemClick(ReportQueryPlugin plugin, ItemClickEvent evt) {

        String key=evt.getItemKey();

        if(BTN_REFRESH.equalsIgnoreCase(key)){
            plugin.refreshBillList(true,false);
        }else if(BTN_REMINDER.equalsIgnoreCase(key)){
            reminder(plugin);
        }

    }


    public static void refreshBillListBefore(ReportQueryPlugin plugin ){

        String nodeId= TreeAreaHelper.getFocusCataLog(plugin);
        // With no focused catalog node, the reminder button stays enabled.
        if(!StringUtils.isEmpty(nodeId)&&TreeAreaHelper.isCataLogReadOnly(plugin,nodeId)){
            plugin.getView().setEnable(false,BTN_REMINDER);
        }else{
            plugin.getView().setEnable(true,BTN_REMINDER);
        }

    }

    /**
     * 催办
     * @param plugin
     */
    private static void reminder(ReportQueryPlugin plugin){

        Long dmModelId = FilterAreaHelper.getDmModelId(plugin);
        List<MutilF7DimsionInfo> mutilF7DimsionInfos=FilterAreaHelper.getPageF7Filter(plugin,dmModelId);

        List<DimensionInfo> dimensionInfoList = new ArrayList<DimensionInfo>(mutilF7DimsionInfos.size());
        for(MutilF7DimsionInfo mutilF7DimsionInfo:mutilF7DimsionInfos){
            DimensionInfo dimensionInfo=mutilF7DimsionInfo.getDimensionInfo();
            // Only dimensions with chosen members are passed; the members are set onto the
            // picker's own DimensionInfo object.
            if(mutilF7DimsionInfo.getMemberInfos().size()>0){
                dimensionInfo.setMembers(mutilF7DimsionInfo.getMemberInfos());
                dimensionInfoList.add(dimensionInfo);
            }
        }

        String formId="fidm_report_reminder";
        ReportReminderInput  reportReminderInput=new ReportReminderInput(dmModelId,dimensionInfoList);
        FormShowParameter showParameter = DisclosureFormHelper.createFormParam(reportReminderInput);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The form id doubles as the callback id, so the plugin can tell which form closed.
        showParameter.setCloseCallBack(new CloseCallBack(plugin,formId));

        plugin.getView().showForm(showParameter);
    }



}
