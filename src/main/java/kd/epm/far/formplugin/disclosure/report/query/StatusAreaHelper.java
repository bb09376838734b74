/*
 * Keeps the report status checkboxes of the query form in step and turns them into a status
 * filter. Five status boxes are mapped to status codes in FlowControls, plus a "box_all" box. A
 * change to any box_ property runs refreshFlowControl, which copies box_all onto the five or works
 * box_all out from them, under a page-cache lock. A reset flag set in refreshBillListBefore lets
 * afterBindData update the count labels. getFlowStatusList returns null when no status filter
 * applies.
 */
package kd.epm.far.formplugin.disclosure.report.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.reportQurey.dto.ReportQueryDto;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.formplugin.disclosure.report.ReportQueryPlugin;

public class StatusAreaHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, StatusAreaHelper.class);

    protected static final String BOX_ALL="box_all";

    protected static final String BOX_UNCREATE="box_uncreate";
    protected static final String BOX_UNCOMMIT="box_uncommit";
    protected static final String BOX_COMMITED="box_commited";
    protected static final String BOX_AUDIT="box_audit";
    protected static final String BOX_BACKED="box_backed";

    /**
     * A LinkedHashMap keeps the boxes in a fixed order; keys are checkbox keys and values the
     * status codes they filter on, with the uncreate box mapped to the literal "0".
     */
    public static final Map<String,String> FlowControls=new LinkedHashMap<String,String>(){
        {
            put(BOX_UNCREATE,"0");
            put(BOX_UNCOMMIT, MyReportStatusEnum.UNCOMMIT.getValue());
            put(BOX_COMMITED, MyReportStatusEnum.COMMITED.getValue());
            put(BOX_AUDIT, MyReportStatusEnum.AUDITED.getValue());
            put(BOX_BACKED, MyReportStatusEnum.BACKED.getValue());
        }
    };


    /**
     * Page-cache flag set while refreshFlowControl is writing checkbox values.
     */
    protected static final String KEY_FLOWCONTROLS_VALUE_LOCK="key_flowcontrols_value_lock";
    /**
     * Page-cache flag telling afterBindData to rewrite the count labels.
     */
    protected static final String KEY_FLOWCONTROLS_RESET="key_flowcontrols_reset";


    public static void propertyChanged(ReportQueryPlugin plugin, PropertyChangedArgs e){

        String name=e.getProperty().getName();
        // Matches box_all as well as the five status boxes.
        if(name.startsWith("box_")){
            refreshFlowControl(plugin,name);
        }

    }

    /**
     * 状态选择
     * @param plugin
     * @param controlFlag
     */
    private static void refreshFlowControl(ReportQueryPlugin plugin ,String controlFlag) {

        if (StringUtils.isEmpty(controlFlag)) return;

        // The setValue calls below can fire propertyChanged again; the lock makes those nested
        // calls return at once, so only the outermost call reaches the list refresh.
        if (plugin.getPageCache().get(KEY_FLOWCONTROLS_VALUE_LOCK) != null) return;
        plugin.getPageCache().put(KEY_FLOWCONTROLS_VALUE_LOCK, "1");
        try {

            boolean currentControl = DisclosureFormHelper.getFormControlValueBool(plugin.getView().getModel().getValue(controlFlag));

            // A key containing "all" is treated as the select-all box.
            if (!controlFlag.toLowerCase().contains("all")) {
                //非全选
                boolean isAll = true;

                // box_all ends up true only if all five boxes are ticked; unticking box_audit, for
                // example, sets box_all to false.
                for(String itemFlag:FlowControls.keySet()){
                    boolean itemFlagValue= DisclosureFormHelper.getFormControlValueBool(plugin.getView().getModel().getValue(itemFlag));
                    if(!itemFlagValue){
                        isAll=false;
                        break;
                    }
                }
                plugin.getView().getModel().setValue(BOX_ALL, isAll);

            } else {

                for(String itemFlag:FlowControls.keySet()){
                    plugin.getView().getModel().setValue(itemFlag,currentControl);
                }

            }

        } catch (Exception ex) {
            log.error("dm report update flowcontrol error", ex);
        } finally {
            // The lock is removed even when an error is logged, so later clicks are not ignored.
            plugin.getPageCache().remove(KEY_FLOWCONTROLS_VALUE_LOCK);
        }

        //刷新当前列表
        plugin.refreshBillList(false,false);

    }

    public static void refreshBillListBefore(ReportQueryPlugin plugin,boolean isRefreshFlowContrl){
        if(isRefreshFlowContrl){
            // Resets the status filter to all and flags the labels for updating once the data is
            // bound.
            plugin.getView().getModel().setValue(BOX_ALL,true);
            plugin.getPageCache().put(KEY_FLOWCONTROLS_RESET, "1");
        }else{
            plugin.getPageCache().remove(KEY_FLOWCONTROLS_RESET);
        }

    }

    public static void afterBindData(ReportQueryPlugin plugin,ReportQueryDto queryDto){

        Map<String, Integer> statusMap=queryDto.getStatusMap();

        if(plugin.getPageCache().get(KEY_FLOWCONTROLS_RESET)!=null) {

            int sum = 0;
            for (Map.Entry<String,String> controlFlag:FlowControls.entrySet()) {

                // Label keys follow the box keys, e.g. "box_audit" gives "lab_audit".
                String labelName = controlFlag.getKey().replace("box_","lab_");
                Integer item = statusMap.get(controlFlag.getValue());
                // A status missing from the map counts as 0; with counts 2 and 3 and the rest
                // missing, lab_all shows "（5）".
                int labCount = item == null ? 0 : item;
                sum += labCount;
                setLabelText(plugin, labelName, "（" + labCount + "）");
            }
            setLabelText(plugin, "lab_all", "（" + sum + "）");
        }

    }


    private static void  setLabelText(ReportQueryPlugin plugin ,String labelName ,String text) {
        try {

            Label lab = plugin.getControl(labelName);
            // A missing label is skipped, and any error is logged rather than thrown.
            if (lab != null) lab.setText(text);

        } catch (Exception ex) {
            log.error(" reportquery reports setValue  controlFlag error", ex);
        }
    }

    /**
     * 获取状态
     * @param plugin
     * @return
     */
    public static List<String>  getFlowStatusList(ReportQueryPlugin plugin){

        boolean all = DisclosureFormHelper.getFormControlValueBool(plugin.getView().getModel().getValue(BOX_ALL));
        // Null means no status filter.
        if(all) return null;

        List<String> statusList=new ArrayList<>(10);
        for(Map.Entry<String,String> controlFlag:FlowControls.entrySet()) {

            boolean c=DisclosureFormHelper.getFormControlValueBool(plugin.getView().getModel().getValue(controlFlag.getKey()));
            if(c){
                statusList.add(controlFlag.getValue());
            }

        }

        // All five ticked while box_all is false also gives null; nothing ticked gives an empty
        // list.
        if(statusList.size()==FlowControls.size()) return null;
        return statusList;
    }


}
