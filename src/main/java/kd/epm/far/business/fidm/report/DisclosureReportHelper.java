package kd.epm.far.business.fidm.report;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.enums.MyReportStatusEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.emr.EMRFieldHelper;
import kd.epm.far.business.emr.EMRReportHelper;

/**
 * The disclosure reports (fidm_report): model, template, name, flow status ("status", see
 * MyReportStatusEnum), "isarchived", "isedit" ("0": the chapters may be edited), the member of each
 * fixed dimension in its own column (bcmentity, year, period, scenario; epmentity, budgetperiod,
 * version) and all members in rows of fidm_report_dim (report, dimnumber, dimmemberid,
 * dimmembernumber, dimmembername). Its chapters are fidm_chapter rows of the report.
 */
public class DisclosureReportHelper {

    public static final String ENTITY = "fidm_report";

    /** The fixed dimensions of the reports of consolidation models, in list order. */
    public static final List<String> BCMDIM = Arrays.asList("Entity", "Year", "Period", "Scenario");

    /** The fixed dimensions of the reports of budget models. */
    public static final List<String> EPMDIM = Arrays.asList("Entity", "BudgetPeriod", "Version");

    public static DynamicObject getReport(Long reportId) {
        return getReport(reportId, true);
    }

    /** The report; when it does not exist, null or (required) a business error. */
    public static DynamicObject getReport(Long reportId, boolean required) {
        DynamicObject report = reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, ENTITY);
        if (report == null && required) {
            throw new KDBizException(ResManager.loadKDString("报告不存在或已删除。", "DisclosureReportHelper_0", "epm-far-business"));
        }
        return report;
    }

    /** The report column of a dimension's member: the fixed column of the model type, else the number in lower case. */
    public static String changeDimNumber2F7Sign(String dimNumber, String modelType) {
        if ("Entity".equalsIgnoreCase(dimNumber)) {
            return DisModelTypeEnum.EB.getType().equals(modelType) ? "epmentity" : "bcmentity";
        }
        return dimNumber.toLowerCase();
    }

    /** Deletes a report with its chapters; refused once it is committed, audited or archived. */
    public static ResultInfo deleteReport(Long dmModelId, Long reportId) {
        DynamicObject report = getReport(reportId, false);
        if (report == null) {
            return ResultInfo.fail(ResManager.loadKDString("报告不存在或已删除。", "DisclosureReportHelper_0", "epm-far-business"));
        }
        String status = report.getString("status");
        if (MyReportStatusEnum.ARCHIVED.getValue().equals(report.getString("isarchived"))
                || MyReportStatusEnum.COMMITED.getValue().equals(status) || MyReportStatusEnum.AUDITED.getValue().equals(status)) {
            return ResultInfo.fail(ResManager.loadKDString("报告已提交、审核或归档，不能删除。", "DisclosureReportHelper_1", "epm-far-business"));
        }
        DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{new QFilter("report", "=", reportId)});
        DeleteServiceHelper.delete("fidm_report_dim", new QFilter[]{new QFilter("report", "=", reportId)});
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", reportId)});
        return ResultInfo.success();
    }

    /**
     * The dimensions of the report's model (of an EMR model, the dimension fields of the report's
     * business model) with the report's member of each (only those it has).
     */
    public static List<DimensionInfo> getDimList(Long dmModelId, Long reportId) {
        List<DynamicObject> rows = getReportDims(reportId);
        List<DimensionInfo> dims = new ArrayList<>();
        for (DimensionInfo dim : DisModelTypeEnum.EMR == DisModelTypeEnum.getModelType(DataSrcTypeEnum.CURRENT_MODEL.getType(), dmModelId)
                ? EMRFieldHelper.getDimList(EMRReportHelper.getModelDisplayInfoEx(reportId)) : new ModelStrategyEx(dmModelId).getDim().getDimList()) {
            for (DynamicObject row : rows) {
                if (dim.getNumber().equalsIgnoreCase(row.getString("dimnumber"))) {
                    DimMemberInfo member = new DimMemberInfo();
                    member.setId(row.getLong("dimmemberid"));
                    member.setNumber(row.getString("dimmembernumber"));
                    member.setName(row.getString("dimmembername"));
                    List<DimMemberInfo> members = new ArrayList<>(1);
                    members.add(member);
                    dim.setMembers(members);
                    dims.add(dim);
                }
            }
        }
        return dims;
    }

    /** The members of the report, one row a dimension. */
    public static List<DynamicObject> getReportDims(Long reportId) {
        return new ArrayList<>(QueryServiceHelper.query("fidm_report_dim", "dimnumber,dimmemberid,dimmembernumber,dimmembername",
                new QFilter[]{new QFilter("report", "=", reportId)}));
    }

    /** The model of the report with its members, as the component computations take it. */
    public static ModelDisplayInfoEx getModelDisplayInfoEx(Long reportId) {
        DynamicObject report = getReport(reportId);
        ModelInfo model = new ModelStrategyEx(report.getLong("model")).getModel().getModelInfo();
        ModelDisplayInfoEx info = new ModelDisplayInfoEx();
        info.setModelDisplayInfo(new ModelDisplayInfo(model.getId(), model.getNumber(), model.getName(), model.getModelType()));
        info.setEbDataset(report.getString("ebdataset"));
        return info;
    }

    /**
     * Gathers the report's chapters into its document (docurl): a Word file of all chapters in
     * order, stored as an attachment of the report. Nothing is added to the tips.
     */
    public static void mergeReport(Long reportId, List<String> tips) {
        DynamicObject report = getReport(reportId);
        List<DynamicObject> chapters = new ArrayList<>(QueryServiceHelper.query("fidm_chapter", "id,name,content",
                new QFilter[]{new QFilter("report", "=", reportId)}, "sequence"));
        report.set("docurl", FileServiceFactory.getAttachmentFileService().upload(new FileItem(report.getString("name") + ".docx",
                "fidm_report/" + reportId + ".docx", new ByteArrayInputStream(DisclosureReportFileHelper.toDocument(chapters, "docx")))));
        SaveServiceHelper.update(report);
    }
}
