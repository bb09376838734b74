/*
 * Drives the flow status of disclosure reports and logs each change. comfirmForm opens the confirm
 * dialog for a toolbar action, and getOperMsg turns toolbar keys into the action names used in
 * dialogs and errors. updateFlowStatus loads the report and checks that its status and archive
 * flag allow the action. It then writes the new value to status or isarchived and saves a
 * change-log row with the old and new values, remark, user and time. An unknown action key throws
 * before anything is written.
 */
package kd.epm.far.business.fidm.report;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.report.dto.ReportFlowFormInput;

/**
 * The flow of reports: submit (uncommitted or sent back → committed), send back (committed →
 * sent back), audit (committed → audited), unaudit (audited → committed), archive and unarchive
 * (of audited reports). Each change is kept in fidm_fieldchangelog (entitykey: the report,
 * dealfieldkey: status or isarchived, old and new value, remark, user, time).
 */
public class ReportFlowStatusHelper {

    /** Opens the confirm dialog of the flow action (the toolbar key) on the reports (callback "fidm_flowcommitpage"). */
    public static void comfirmForm(IFormView view, AbstractFormPlugin plugin, List<Long> reportIds, String operType) {
        ReportFlowFormInput input = new ReportFlowFormInput();
        // The report ids and action go into a DTO, which createFormParam puts on the show
        // parameter.
        input.setReports(reportIds);
        input.setOperType(operType);
        FormShowParameter param = DisclosureFormHelper.createFormParam(input);
        param.setFormId("fidm_flowcommitpage");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key equals the form id, so the close handler identifies this dialog by that
        // id.
        param.setCloseCallBack(new CloseCallBack(plugin, "fidm_flowcommitpage"));
        view.showForm(param);
    }

    /** The name of a flow action. */
    public static String getOperMsg(String operType) {
        switch (operType) {
            case "btn_submit":
                return ResManager.loadKDString("提交", "ReportFlowStatusHelper_0", "epm-far-business");
            case "btn_back":
                return ResManager.loadKDString("打回", "ReportFlowStatusHelper_1", "epm-far-business");
            case "btn_audit":
                return ResManager.loadKDString("审核", "ReportFlowStatusHelper_2", "epm-far-business");
            case "btn_unaudit":
                return ResManager.loadKDString("反审核", "ReportFlowStatusHelper_3", "epm-far-business");
            case "btn_archiver":
                return ResManager.loadKDString("归档", "ReportFlowStatusHelper_4", "epm-far-business");
            case "btn_cancelarchiver":
                return ResManager.loadKDString("取消归档", "ReportFlowStatusHelper_5", "epm-far-business");
            default:
                // An unknown key comes back unchanged, so messages still show the raw key.
                return operType;
        }
    }

    /** Applies the flow action to the report; a business error when its state does not allow it. */
    public static void updateFlowStatus(Long reportId, String operType, String remark) {
        DynamicObject report = DisclosureReportHelper.getReport(reportId);
        String status = report.getString("status");
        // Archiving lives in its own column. Every action except unarchive requires the report not
        // to be archived.
        boolean archived = MyReportStatusEnum.ARCHIVED.getValue().equals(report.getString("isarchived"));
        String field = "status";
        String newValue;
        switch (operType) {
            case "btn_submit":
                // Submit is allowed from uncommitted or sent-back reports, so a sent-back report
                // can be submitted again.
                check(!archived && (is(status, MyReportStatusEnum.UNCOMMIT) || is(status, MyReportStatusEnum.BACKED)), report, operType);
                newValue = MyReportStatusEnum.COMMITED.getValue();
                break;
            case "btn_back":
                check(!archived && is(status, MyReportStatusEnum.COMMITED), report, operType);
                newValue = MyReportStatusEnum.BACKED.getValue();
                break;
            case "btn_audit":
                check(!archived && is(status, MyReportStatusEnum.COMMITED), report, operType);
                newValue = MyReportStatusEnum.AUDITED.getValue();
                break;
            case "btn_unaudit":
                check(!archived && is(status, MyReportStatusEnum.AUDITED), report, operType);
                newValue = MyReportStatusEnum.COMMITED.getValue();
                break;
            case "btn_archiver":
                check(!archived && is(status, MyReportStatusEnum.AUDITED), report, operType);
                // Archiving changes isarchived and leaves status as audited; unarchive likewise
                // touches only that column.
                field = "isarchived";
                newValue = MyReportStatusEnum.ARCHIVED.getValue();
                break;
            case "btn_cancelarchiver":
                // Unarchive checks only the archive flag, whatever the status is.
                check(archived, report, operType);
                field = "isarchived";
                newValue = MyReportStatusEnum.UNARCHIVE.getValue();
                break;
            default:
                // The error text is the key itself, through getOperMsg's default branch.
                throw new KDBizException(getOperMsg(operType));
        }
        // The old value is read before the set, so the log records the actual transition.
        String oldValue = report.getString(field);
        report.set(field, newValue);
        // The report is saved before the log row, in two separate saves, so a failed log save
        // leaves the status change in place.
        SaveServiceHelper.update(report);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fidm_fieldchangelog");
        log.set("model", report.getLong("model"));
        log.set("entitykey", reportId);
        log.set("dealfieldkey", field);
        log.set("oldvalue", oldValue);
        log.set("newvalue", newValue);
        log.set("remark", remark);
        // The user who made the change is the current request user.
        log.set("dealuser", RequestContext.get().getCurrUserId());
        log.set("dealtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static boolean is(String status, MyReportStatusEnum value) {
        return value.getValue().equals(status);
    }

    private static void check(boolean allowed, DynamicObject report, String operType) {
        if (!allowed) {
            // %1$s takes the report name and %2$s the action name, so auditing a report that is
            // not committed names both the report and the audit action.
            throw new KDBizException(String.format(ResManager.loadKDString("报告“%1$s”当前状态不能%2$s。", "ReportFlowStatusHelper_6",
                    "epm-far-business"), report.getString("name"), getOperMsg(operType)));
        }
    }
}
