/*
 * Builds the completion grid column by column. query fixes the columns and takes the chosen
 * entities. For every template and entity it then looks for the newest report whose dimension rows
 * cover the chosen members, and writes one value into each column. hasMembers does the match
 * against the report's fidm_report_dim rows. ReportQueryEBHelper reuses the same path with a
 * dataset filter and a column prefix.
 */
package kd.epm.far.business.fidm.reportQurey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.report.DisclosureReportHelper;
import kd.epm.far.business.fidm.reportQurey.dto.ReportQueryColumn;
import kd.epm.far.business.fidm.reportQurey.dto.ReportQueryDto;

/**
 * Report completion of consolidation models: one row for each template and chosen entity, with
 * its report (templatename, entity, reportid, reportname, status) or status "0" when the report
 * is not created yet; rows kept by status (all for a null list, none for an empty one) and
 * counted by status. Reports must also have the chosen members of the other dimensions
 * (fidm_report_dim).
 */
public class ReportQueryBCMHelper {

    /**
     * The order here must match the values array in query, because value i is appended to column
     * i.
     */
    static final String[] FIELDS = {"templatename", "entity", "reportid", "reportname", "status"};

    /**
     * Consolidation grid: no dataset filter, and the column numbers carry no prefix.
     */
    public static ReportQueryDto query(Long dmModelId, List<Long> templateIds, List<MutilF7DimsionInfo> dims, List<String> statusList) {
        return query(dmModelId, templateIds, dims, statusList, null, "");
    }

    static ReportQueryDto query(Long dmModelId, List<Long> templateIds, List<MutilF7DimsionInfo> dims, List<String> statusList,
                                String ebDataset, String prefix) {
        List<ReportQueryColumn> columns = new ArrayList<>();
        for (String field : FIELDS) {
            ReportQueryColumn column = new ReportQueryColumn();
            column.setNumber(prefix + field);
            column.setCellValues(new ArrayList<>());
            columns.add(column);
        }
        Map<String, Integer> statusMap = new HashMap<>();
        List<DimMemberInfo> entities = new ArrayList<>();
        // Entities come from the last dimension numbered Entity, ignoring case; without one, no
        // rows are made and the status counts stay empty.
        for (MutilF7DimsionInfo dim : dims) {
            if ("Entity".equalsIgnoreCase(dim.getDimensionInfo().getNumber())) {
                entities = dim.getMemberInfos();
            }
        }
        for (Long templateId : templateIds) {
            DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,name", new QFilter[]{new QFilter("id", "=", templateId)});
            // Template ids with no template found are skipped, so they add neither rows nor
            // counts.
            if (template == null) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("model", "=", dmModelId));
            filters.add(new QFilter("template", "=", templateId));
            if (ebDataset != null && !ebDataset.isEmpty()) {
                filters.add(new QFilter("ebdataset", "=", ebDataset));
            }
            // Newest first, so the first matching report in the entity loop below is the latest
            // one created.
            List<DynamicObject> reports = new ArrayList<>(QueryServiceHelper.query("fidm_report", "id,name,status",
                    filters.toArray(new QFilter[0]), "createtime desc"));
            for (DimMemberInfo entity : entities) {
                DynamicObject found = null;
                for (DynamicObject report : reports) {
                    if (hasMembers(report, dims, entity)) {
                        found = report;
                        break;
                    }
                }
                String status = found == null ? "0" : found.getString("status");
                // Counted before the status filter, so the counts cover every template-entity
                // pair. For example, 2 templates by 3 entities always add up to 6, even when
                // statusList keeps only "0".
                statusMap.merge(status, 1, Integer::sum);
                if (statusList != null && !statusList.contains(status)) {
                    continue;
                }
                // With no report found, reportid is null and reportname is empty.
                Object[] values = {template.getString("name"), entity.getName(), found == null ? null : found.getLong("id"),
                        found == null ? "" : found.getString("name"), status};
                for (int i = 0; i < values.length; i++) {
                    columns.get(i).getCellValues().add(values[i]);
                }
            }
        }
        ReportQueryDto dto = new ReportQueryDto();
        dto.setCloumnList(columns);
        dto.setStatusMap(statusMap);
        return dto;
    }

    /** Whether the report has the entity and, of every other dimension with chosen members, one of them. */
    private static boolean hasMembers(DynamicObject report, List<MutilF7DimsionInfo> dims, DimMemberInfo entity) {
        for (MutilF7DimsionInfo dim : dims) {
            String number = dim.getDimensionInfo().getNumber();
            List<Long> ids = new ArrayList<>();
            if ("Entity".equalsIgnoreCase(number)) {
                ids.add(entity.getId());
            } else {
                dim.getMemberInfos().forEach(m -> ids.add(m.getId()));
            }
            // A dimension with no chosen members puts no condition on the report.
            if (ids.isEmpty()) {
                continue;
            }
            boolean match = false;
            for (DynamicObject row : DisclosureReportHelper.getReportDims(report.getLong("id"))) {
                // The dimension passes when any of the report's rows has the same dimension
                // number, ignoring case, and one of the ids. For example, chosen years 11 and 12
                // match a row for Year 12.
                match |= number.equalsIgnoreCase(row.getString("dimnumber")) && ids.contains(row.getLong("dimmemberid"));
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }
}
