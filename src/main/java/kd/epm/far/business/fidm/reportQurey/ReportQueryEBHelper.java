/*
 * Delegates to ReportQueryBCMHelper.query with prefix "eb", so the columns read ebtemplatename,
 * ebentity and so on. A null or empty dataset adds no dataset filter and gives the same rows as
 * the consolidation query.
 */
package kd.epm.far.business.fidm.reportQurey;

import java.util.List;

import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.fidm.reportQurey.dto.ReportQueryDto;

/**
 * Report completion of budget models: as for consolidation models, only reports of the EB
 * dataset, in the columns of the EB grid (prefix "eb").
 */
public class ReportQueryEBHelper {

    public static ReportQueryDto query(Long dmModelId, List<Long> templateIds, List<MutilF7DimsionInfo> dims, List<String> statusList,
                                       String ebDataset) {
        return ReportQueryBCMHelper.query(dmModelId, templateIds, dims, statusList, ebDataset, "eb");
    }
}
