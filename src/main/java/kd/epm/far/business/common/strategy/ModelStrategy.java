/*
 * Decides, by model type, which entity and filter the source models come from. Through those it
 * answers which models the current user may use and whether they administer one. checkUseModels
 * relies on these answers to refuse datasets whose source model the user may not use. Each
 * instance is immutable and is built by getStrategy on every request.
 */
package kd.epm.far.business.common.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.dataset.util.DatasetDataReader;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.far.enums.DataSetTypeEnum;

/**
 * The source models of a model type: consolidation (CM) and report (RPT) models are rows of
 * bcm_model (reporttype "4" for report models), budgeting (EB) and EMR models rows of epm_model. A
 * user may use the models the permission service grants on that entity, and administers those whose
 * administrator records (bcm_modelperm) list the user; a platform administrator may do both on all.
 */
public class ModelStrategy implements IModel {

    private static final String FIELDS = "id,number,shownumber,name";

    private final String entity;
    /**
     * Narrows bcm_model to report or non-report models; it is null for epm_model, which has no
     * type filter.
     */
    private final QFilter typeFilter;

    private ModelStrategy(String entity, QFilter typeFilter) {
        this.entity = entity;
        this.typeFilter = typeFilter;
    }

    /** The source models of a model type; other types read consolidation models. */
    public static IModel getStrategy(DisModelTypeEnum modelType) {
        if (modelType == DisModelTypeEnum.RPT) {
            return new ModelStrategy("bcm_model", new QFilter("reporttype", "=", "4"));
        }
        if (modelType == DisModelTypeEnum.EB || modelType == DisModelTypeEnum.EMR) {
            return new ModelStrategy("epm_model", null);
        }
        // Every other type, null included, reads consolidation models: bcm_model rows whose
        // reporttype is not "4".
        return new ModelStrategy("bcm_model", new QFilter("reporttype", "!=", "4"));
    }

    @Override
    public List<DynamicObject> getUseModels() {
        long userId = RequestContext.get().getCurrUserId();
        HasPermDimObjResult perm = PermissionServiceHelper.getUserHasPermDimObjs(userId, entity);
        // A user with rights on all rows gets no id filter; otherwise only the ids the permission
        // service grants are kept.
        QFilter permFilter = perm.hasAllDimObjPerm() ? null : new QFilter("id", "in", perm.getHasPermDimObjs());
        // The result is sorted by number and copied into a new ArrayList.
        return new ArrayList<>(QueryServiceHelper.query(entity, FIELDS, new QFilter[]{typeFilter, permFilter}, "number"));
    }

    @Override
    public DynamicObject getModel(Long modelId) {
        // Reads by id alone, without the type filter or the user's rights, so it finds the model
        // even when the user may not use it.
        return QueryServiceHelper.queryOne(entity, FIELDS, new QFilter[]{new QFilter("id", "=", modelId)});
    }

    @Override
    public boolean isAdmin(Long modelId) {
        long userId = RequestContext.get().getCurrUserId();
        // A platform administrator counts as admin of every model without a query. Anyone else
        // needs a bcm_modelperm row for the model whose entries list them, and this holds for
        // epm_model models too.
        return PermissionServiceHelper.isAdminUser(userId) || QueryServiceHelper.exists("bcm_modelperm", new QFilter[]{
                new QFilter("fidmmodel", "=", modelId), new QFilter("entryentity.user", "=", userId)});
    }

    /**
     * Refuses, with a business error, a dataset whose source model the current user may not use.
     * A multi-valued dataset (type "2"; a blank type is read from the dataset) is checked through
     * the datasets its formulas read; sources other than models and templates are not checked.
     */
    public static void checkUseModels(Long datasetId, String type) {
        // A null or empty type is read from the dataset itself.
        if (type == null || type.isEmpty()) {
            type = DatasetDataReader.getDataSet(datasetId).getString("type");
        }
        Set<Long> datasetIds = new HashSet<>();
        // For a multi-valued dataset only the single datasets its rows list are checked, not the
        // multi-valued one itself; the set makes each one checked once.
        if (DataSetTypeEnum.MULTIPLE_VALUED.getType().equals(type)) {
            for (DynamicObject row : QueryServiceHelper.query("fidm_dataset_multivalue", "single.dataset",
                    new QFilter[]{new QFilter("dataset", "=", datasetId)})) {
                datasetIds.add(row.getLong("single.dataset"));
            }
        } else {
            datasetIds.add(datasetId);
        }
        for (Long id : datasetIds) {
            DynamicObject single = DatasetDataReader.getSingleDS(id);
            // Missing datasets, and sources that are not models, are skipped, so they never fail
            // the check.
            if (single == null || !DataSrcTypeEnum.isModel(single.getString("datasrctype"))) {
                continue;
            }
            String srcType = single.getString("datasrctype");
            Long srcId = single.getLong("datasrcid");
            // The source type and id choose the model type, and the id must be among the models of
            // that type the user may use. For example, source id 10 passes only when getUseModels
            // for its type lists a model with id 10.
            boolean canUse = getStrategy(DisModelTypeEnum.getModelType(srcType, srcId)).getUseModels().stream()
                    .anyMatch(model -> Objects.equals(srcId, model.getLong("id")));
            if (!canUse) {
                // The first dataset that fails stops the loop with this error.
                throw new KDBizException(ResManager.loadKDString("没有该数据来源体系使用权限，无法操作该数据集。", "ModelStrategy_0", "epm-far-business"));
            }
        }
    }
}
