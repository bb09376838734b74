/*
 * Turns the current user's dimension-object permission into a query filter for one dimension of
 * one model. The model type is resolved first. That type's strategy gives the dimension list, the
 * dimension gives the member entity, and the platform permission service gives the permitted
 * members.
 */
package kd.epm.far.business.bcm.dto;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.adapter.ModelAdapter;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelInfo;
import kd.epm.far.business.common.enums.DisModelTypeEnum;

/**
 * The data permission of the current user on the members of a consolidation model's dimension
 * (the source model's; of a disclosure model, that of its type, e.g. a budgeting model's): the
 * members (rows of the dimension's member entity) the user holds permission on.
 */
public class BcmPermService {

    private final Long modelId;

    private final Long dimId;

    public BcmPermService(Long modelId, Long dimId) {
        this.modelId = modelId;
        this.dimId = dimId;
    }

    /**
     * A filter on the member id field: the members the user may read; every member for a user
     * holding them all.
     */
    public QFilter getPermQFilter(String idField) {
        ModelInfo model = ModelAdapter.getModelInfo(modelId, false);
        // A model the adapter cannot find is treated as a consolidation model.
        String type = model == null ? DisModelTypeEnum.CM.getType() : model.getModelType();
        DimensionInfo dimension = DimensionUtils.getDimById(new ModelStrategyEx(modelId, type).getDim().getDimList(), dimId);
        HasPermDimObjResult perm = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(),
                dimension.getEntityName());
        // Full permission yields an is-not-null filter that every member with an id passes;
        // otherwise only the ids the service returns pass.
        return perm.hasAllDimObjPerm() ? new QFilter(idField, "is not null", null) : new QFilter(idField, "in", perm.getHasPermDimObjs());
    }
}
