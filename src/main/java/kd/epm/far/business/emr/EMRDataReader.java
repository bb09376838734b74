/*
 * Every public method here runs one or more fresh queries. Business model lookups all go through
 * the private query helper, which sorts by number and maps each row to EMRBizModelInfo. The two
 * model-info builders first resolve the missing half of the business model (the number from the
 * id, or the id from the number). They then hand both to one shared private builder, which reads
 * the model row. Nothing is kept between calls, so the methods can be called in any order.
 */
package kd.epm.far.business.emr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.ModelDisplayInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.dto.EMRBizModelInfo;
import kd.epm.far.business.emr.dto.EMRModelDomainDisplayInfo;

/**
 * Reads the EMR product's data: its models (epm_model; a disclosure model of an EMR model has the
 * model's id), their business domains (emr_businessdomain: model, number, name) and business
 * models (emr_bizmodel: model, number, name, domain, modeltype: "1" a fact table, "2" a relation
 * model, "3" an external multi-table model). The fields of a business model are read by
 * EMRFieldHelper, their members by EMRMemberHelper. The store is read each time, cached or not.
 */
public class EMRDataReader {

    private static final String BIZ_MODEL = "emr_bizmodel";

    /** The model types whose measure is one of their fields rather than the amount. */
    private static final String RELATION_MODEL = "2";
    private static final String EXT_MULTI_MODEL = "3";

    /** A model (id, number, name, shownumber); null when there is none. */
    public static DynamicObject getModel(Long modelId) {
        // Unlike the private builder below, this query also reads shownumber.
        return QueryServiceHelper.queryOne("epm_model", "id,number,name,shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /** The business models of a model, by number. */
    public static List<EMRBizModelInfo> getBizModels(Long modelId) {
        return query(new QFilter("model", "=", modelId));
    }

    /** The business model of an id; null when there is none. */
    public static EMRBizModelInfo getBizModel(Long bizModelId) {
        // Reuses the list query and takes the first row; an unknown id gives an empty list and so
        // null.
        List<EMRBizModelInfo> list = query(new QFilter("id", "=", bizModelId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The business model of an id; null when there is none. */
    public static EMRBizModelInfo getBizModel(Long bizModelId, boolean fromCache) {
        return getBizModel(bizModelId);
    }

    /** The business model of a number in a model; null when there is none. */
    public static EMRBizModelInfo getBizModelByNumber(Long modelId, String number, boolean fromCache) {
        // Both filters must hold; should several rows match, the one first by number is returned.
        List<EMRBizModelInfo> list = query(new QFilter("model", "=", modelId).and("number", "=", number));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The business domains of a model, by number, each with its business models; a business model
     * of no domain of the model is left out.
     */
    public static List<EMRModelDomainDisplayInfo> getModelDomains(Long modelId) {
        List<EMRModelDomainDisplayInfo> domains = new ArrayList<>();
        // Loaded once up front, so the domain loop below matches business models in memory instead
        // of querying once per domain.
        List<EMRBizModelInfo> bizModels = getBizModels(modelId);
        for (DynamicObject row : QueryServiceHelper.query("emr_businessdomain", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            EMRModelDomainDisplayInfo domain = new EMRModelDomainDisplayInfo(row.getLong("id"), row.getString("number"), row.getString("name"));
            for (EMRBizModelInfo bizModel : bizModels) {
                // Long.equals compares values, not references. A domain with no matching business
                // model is still added with an empty list, and a business model whose domain id
                // matches none of them is dropped.
                if (domain.getId().equals(bizModel.getBusinessDomainId())) {
                    domain.getBizModelInfos().add(bizModel);
                }
            }
            domains.add(domain);
        }
        return domains;
    }

    /** Whether a business model of the model is a relation or external multi-table model. */
    public static boolean isRelationModelOrExtMultiModel(Long modelId, Long bizModelId) {
        // Only the business model's own type is tested; a missing business model gives false.
        EMRBizModelInfo bizModel = getBizModel(bizModelId);
        return bizModel != null && (RELATION_MODEL.equals(bizModel.getModelType()) || EXT_MULTI_MODEL.equals(bizModel.getModelType()));
    }

    /** A model with one of its business models (by number) as the data set it is read by; null without the model. */
    public static ModelDisplayInfoEx getModelInfoEx(Long modelId, String bizModelNumber, boolean fromCache) {
        EMRBizModelInfo bizModel = getBizModelByNumber(modelId, bizModelNumber, fromCache);
        // If no business model has this number, the number is still kept as the dataset and only
        // the id becomes null.
        return getModelInfoEx(modelId, bizModelNumber, bizModel == null ? null : bizModel.getId());
    }

    /** A model with one of its business models (by id) as the data set it is read by; null without the model. */
    public static ModelDisplayInfoEx getModelInfoEx(Long modelId, Long bizModelId, boolean fromCache) {
        // A null id skips the query; an unknown id leaves the number null while the id itself is
        // still passed on.
        EMRBizModelInfo bizModel = bizModelId == null ? null : getBizModel(bizModelId);
        return getModelInfoEx(modelId, bizModel == null ? null : bizModel.getNumber(), bizModelId);
    }

    private static ModelDisplayInfoEx getModelInfoEx(Long modelId, String bizModelNumber, Long bizModelId) {
        // A missing model is the only case that makes these builders return null.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return null;
        }
        ModelDisplayInfoEx info = new ModelDisplayInfoEx();
        // The display type is always DisModelTypeEnum.EMR, whatever the model row holds.
        info.setModelDisplayInfo(new ModelDisplayInfo(modelId, model.getString("number"), model.getString("name"), DisModelTypeEnum.EMR.getType()));
        // The business model's number is stored as the EB dataset and its id as the EMR business
        // model; either may be null.
        info.setEbDataset(bizModelNumber);
        info.setEmrBizModel(bizModelId);
        return info;
    }

    private static List<EMRBizModelInfo> query(QFilter filter) {
        List<EMRBizModelInfo> list = new ArrayList<>();
        // Sorted by number, so every business model list this class returns has the same stable
        // order.
        for (DynamicObject row : QueryServiceHelper.query(BIZ_MODEL, "id,number,name,domain,modeltype", new QFilter[]{filter}, "number")) {
            list.add(new EMRBizModelInfo(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("domain"),
                    row.getString("modeltype")));
        }
        return list;
    }
}
