/*
 * Backs a dialog that edits one disclosure report's name and permission class. The report id and
 * model id arrive as custom form parameters. On new data the form loads the report's name, its
 * template name and its current permission class. On the OK button it re-checks write permission,
 * saves the new name and then the permission class, returns "success" to the parent and closes.
 * The edit is logged as a success or a failure.
 */
package kd.epm.far.formplugin.disclosure.report;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.perm.permclass.PermClassEntityHelper;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.perm.PermClassBaseHelper;
import kd.epm.far.business.fidm.perm.PermClassReportHelper;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.QFBuilder;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;

public class ReportBaseInforPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the OK button; registerListener subscribes to it and click compares the clicked
     * control's key against it.
     */
    private static final String btn_save = "btnok";
    private static final String report_id = "reportId";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_save);
        BasedataEdit permclass = (BasedataEdit) this.getControl(PERMCLASS);
        // Hands the selector, the model id, the model field name and the calling app id to the
        // helper that sets the permission-class filter.
        PermClassEntityHelper.setPermClassFilter(permclass, this.getDMModelId(), FIDMMODEL, getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without write permission the page still loads its values and only a tip is shown, so the
        // save path has to check again.
        if (!checkReportPerm()) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。",
                    "ReportEditPlgin_15", "epm-far-formplugin", new Object[0]));
        }
        this.initPage();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (btn_save.equals(key)) {
            // Checked again because the dialog stays open after the first warning; without this a
            // user with no permission or read permission could still rename the report.
            if (!checkReportPerm()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。",
                        "ReportEditPlgin_15", "epm-far-formplugin", new Object[0]));
                return;
            }
            this.saveReportInfor();
        }
    }

    protected void saveReportInfor() {
        // The full report is loaded first so the operation log can record the report and its model
        // whichever way the save ends.
        Long reportId = this.getRportId();
        String report_name = this.getModel().getValue("report_name").toString();
        DynamicObject oldReport = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(oldReport.getLong("model.id"));
        ModelInfo modelInfo = modelStrategyEx.getModel().getModelInfo();
        // An empty name skips everything: nothing is saved, logged or returned, and the dialog
        // stays open.
        if (StringUtils.isNotEmpty(report_name)) {
            try {
                DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report", "name");
                report.set("name", report_name);
                SaveServiceHelper.save(report.getDynamicObjectType(), new Object[]{report});
                // Runs only after the name is saved; any exception from here or the lines above is
                // caught below and logged as a failed edit.
                this.savePermClass();
                this.returnDataToParent("success");
                this.getView().close();
                // 日志
                DisclosureLogHelper.writeReportOper(OperationResult.SUCCESS, modelInfo, oldReport, OperationName.EDIT_REPORT);
            } catch (Exception e) {
                // 日志
                DisclosureLogHelper.writeReportOper(OperationResult.FAILURE, modelInfo, oldReport, OperationName.EDIT_REPORT);
                log.error(e);
            }
        }
    }

    protected void initPage() {
        Long rportId = this.getRportId();
        // Loading the template reference lets template.name be read straight from the result.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(rportId, "fidm_report", "name,template");
        String template_name = report.getString("template.name");
        String report_name = report.getString("name");
        this.getModel().setValue("report_templatename", template_name);
        this.getModel().setValue("report_name", report_name);
        // Filled last, from the linked permission-class row if there is one.
        this.setPermClass();
    }

    protected void setPermClass() {
        // Looks up the row in bcm_permclass_entity that ties this report (entityname fidm_report,
        // entityid = report id) to a class within the current model; only the permclass column is
        // selected.
        QFBuilder permClassEntityFilter = new QFBuilder();
        permClassEntityFilter.add(new QFilter(FIDMMODEL, "=", this.getDMModelId()));
        permClassEntityFilter.add(new QFilter("entityid", "=", this.getRportId()));
        permClassEntityFilter.add(new QFilter("entityname", "=", "fidm_report"));
        String selectField = PERMCLASS;
        DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", selectField, permClassEntityFilter.toArray());
        // A report with no linked class leaves the field empty.
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong(PERMCLASS);
            this.getModel().setValue(PERMCLASS, permClassId);
        }
    }

    private void savePermClass() {
        PermClassEntityHelper.savePermClass(this.getModel(), "fidm_report",
                this.getRportId(), this.getDMModelId(), OperationStatus.EDIT,FIDMMODEL);
    }

    public Long getRportId() {
        // Null when the caller passed no reportId; the loads in initPage and saveReportInfor
        // depend on this value.
        Long reportId = (Long) this.getFormCustomParam(report_id);
        return reportId;
    }

    @Override
    public Long getDMModelId() {
        // Read from the modelId custom parameter; the permission filter, the link query and the
        // save all use this value.
        return (Long)this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    protected boolean checkReportPerm() {
        String perm = PermClassReportHelper.getReportPerm(this.getRportId());
        // Only a permission that is neither "no permission" nor "read" counts as writable.
        if (PermClassBaseHelper.isNoPerm(perm) || PermClassBaseHelper.isReadPerm(perm)) {
            return false;
        }
        return true;
    }
}
