/*
 * Confirms a batch flow-status operation on reports. The input parameter carries the report ids
 * and the operation type. The label shows a prompt naming the operation. On OK, each report's
 * status is updated with the typed remark, then the successful ids and the per-report error
 * messages go back to the parent and the dialog closes.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.report.ReportFlowStatusHelper;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormInput;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormResult;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class ReportFlowConfirmPlugin extends AbstractBaseFormPlugin {


    protected static final String TEXTAREAFIELD = "textareafield";
    protected static final String LABELAP_INFO = "labelap_info";
    protected static final String BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //准备数据
        ReportFlowFormInput flowFormInput = this.getFormInputParam();
        //展示界面
        Label labelapInfo = getControl(LABELAP_INFO);
        // The prompt is built from the operation type alone; the report list is not read until OK
        // is pressed.
        labelapInfo.setText(getOperMsg(flowFormInput.getOperType()));
    }


    /**
     * 获取操作提示语
     */

    private String getOperMsg(String operType) {
        // The %s in the localized template receives the helper's display text for the operation
        // type.
        String msg = String.format(ResManager.loadKDString("您正在进行报告%s操作，是否继续？",
                "ReportFlowConfirmPlugin_6", "epm-far-formplugin", new Object[0]), ReportFlowStatusHelper.getOperMsg(operType));
        return msg;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Button sources are handled, so clicks from other control types do nothing here.
        if (evt.getSource() instanceof Button) {
            String key = ((Button) evt.getSource()).getKey();
            switch (key) {
                case BTNOK: {
                    confrimOper();
                    break;
                }
            }


        }
    }


    private void confrimOper() {
        ReportFlowFormInput flowFormInput = getFormInputParam();
        //输入的备注信息
        String remark = DisclosureFormHelper.getFormControlValueStr(this.getModel().getValue(TEXTAREAFIELD));

        // Both collections are sized to the report count; the LinkedHashMap keeps errors in the
        // order the reports were given.
        List<Long> susccessIds = new ArrayList<>(flowFormInput.getReports().size());
        LinkedHashMap<Long, String> errorResult = new LinkedHashMap<>(flowFormInput.getReports().size());

        // Each report is updated on its own. A KDBizException is recorded with its message and the
        // loop moves on, so a batch of three with one rejected returns two ids and one error
        // entry. Other exception types are not caught and stop the loop.
        for (Long reportId : flowFormInput.getReports()) {
            try {
                ReportFlowStatusHelper.updateFlowStatus(reportId, flowFormInput.getOperType(), remark);
                susccessIds.add(reportId);
            } catch (KDBizException kdBizException) {
                errorResult.put(reportId, kdBizException.getMessage());
            }

        }

        // The input is returned with the results so the parent can read the operation and the
        // report list alongside the outcome.
        ReportFlowFormResult reportFlowFormResult = new ReportFlowFormResult();
        reportFlowFormResult.setInput(flowFormInput);
        reportFlowFormResult.setSuccessResult(susccessIds);
        reportFlowFormResult.setErrorResult(errorResult);

        this.getView().returnDataToParent(reportFlowFormResult);
        this.getView().close();


    }


    private ReportFlowFormInput getFormInputParam() {

        // Parsed from the view on every call, so afterCreateNewData and confrimOper each read it
        // separately.
        return DisclosureFormHelper
                .getFormInputParam(this.getView(), ReportFlowFormInput.class, true);

    }
}
