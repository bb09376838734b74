/*
 * A report is resolved to its model and business model through the business model number stored on
 * it. The members it keeps are then matched to the business model's dimension fields by field
 * number and loaded one at a time. The preview methods build the same model info, and the member
 * pickers, from an explicit business model id instead of a report.
 */
package kd.epm.far.business.emr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.common.model.extend.base.F7StyleEnum;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7Input;
import kd.epm.far.business.emr.f7.dto.ModelExtendF7ItemInput;
import kd.epm.far.business.emr.f7.dto.ModelExtendInfo;
import kd.epm.far.common.common.util.LongUtil;

/**
 * The EMR side of disclosure reports: a report of an EMR model (fidm_report: model, ebdataset the
 * number of the business model it reads) keeps one member per dimension field of the business
 * model's main table (fidm_report_dim: report, dimnumber the field's number, dimmemberid).
 */
public class EMRReportHelper {

    /** The model of a report with the business model it reads. */
    public static ModelDisplayInfoEx getModelDisplayInfoEx(Long reportId) {
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "model,ebdataset", new QFilter[]{new QFilter("id", "=", reportId)});
        // A missing report and a report whose model is gone end in the same localized error; a
        // business model number that no longer exists still yields info, with a null business
        // model id.
        ModelDisplayInfoEx info = report == null ? null : EMRDataReader.getModelInfoEx(report.getLong("model"), report.getString("ebdataset"), true);
        if (info == null) {
            throw new KDBizException(ResManager.loadKDString("报告不存在或已被删除。", "EMR_Report_1", "epm-far-business"));
        }
        return info;
    }

    /** The dimension fields of a report's business model, each with the members the report keeps for it. */
    public static List<DimensionInfo> getReportDims(Long reportId) {
        ModelDisplayInfoEx info = getModelDisplayInfoEx(reportId);
        // The list is built from all dimension fields, not only those of the main table.
        List<DimensionInfo> dims = EMRFieldHelper.getDimList(info);
        for (DynamicObject row : QueryServiceHelper.query("fidm_report_dim", "dimnumber,dimmemberid",
                new QFilter[]{new QFilter("report", "=", reportId)})) {
            for (DimensionInfo dim : dims) {
                // The stored dimnumber is matched to the field number ignoring case; a stored row
                // matching no field is skipped.
                if (dim.getNumber().equalsIgnoreCase(row.getString("dimnumber"))) {
                    // The dimension's id here is the field id, as getDimList sets it, so
                    // getMemberById can find the field; this runs one lookup per stored row.
                    DimMemberInfo member = EMRMemberHelper.getMemberById(info, dim.getId(), row.getLong("dimmemberid"));
                    // A member deleted since the report was saved is left out rather than causing
                    // a failure.
                    if (member != null) {
                        dim.getMembers().add(member);
                    }
                }
            }
        }
        return dims;
    }

    /** A model with one of its business models, for a preview or a generated report. */
    public static ModelDisplayInfoEx getPreviewModelInfoEx(Long dmModelId, Long bizModelId) {
        return EMRDataReader.getModelInfoEx(dmModelId, bizModelId, true);
    }

    /** One single, required member picker per dimension field of the business model's main table. */
    public static ModelExtendF7Input getPreviewF7Input(Long dmModelId, Long bizModelId) {
        List<ModelExtendF7ItemInput> items = new ArrayList<>();
        // An invalid business model id gives an input with no picker items rather than an error.
        if (LongUtil.isvalidLong(bizModelId)) {
            for (EMRFieldDisplayInfo field : EMRFieldHelper.getMainFieldBeans(dmModelId, bizModelId)) {
                if (LongUtil.isvalidLong(field.getDimensionId())) {
                    // Every item gets the same false and true flags and the ReportEdit style, and
                    // starts with an empty member list of capacity one.
                    items.add(new ModelExtendF7ItemInput(field.getId(), field.getName(), false, true, new ArrayList<>(1),
                            F7StyleEnum.ReportEdit.getIndex()));
                }
            }
        }
        return new ModelExtendF7Input(new ModelExtendInfo(dmModelId, bizModelId), items);
    }
}
