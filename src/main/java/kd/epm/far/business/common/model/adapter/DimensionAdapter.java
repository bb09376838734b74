/*
 * Reads one model's dimension rows from the dimension entity of the model's product and shapes
 * them as DimensionInfo lists or picker keys. getDimEntity picks the entity from the model type,
 * getDimList queries it in dseq order, and the id-based methods filter that list in memory, so
 * every method reads the store again.
 */
package kd.epm.far.business.common.model.adapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The dimensions of a model, read from its source product: budget (EB) and EMR models keep them
 * in epm_dimension, the others in bcm_dimension (model, number, name, shortnumber, membermodel,
 * dseq).
 */
public class DimensionAdapter {

    private final Long modelId;
    private final String modelType;

    public DimensionAdapter(Long modelId, String modelType) {
        this.modelId = modelId;
        this.modelType = modelType;
    }

    public String getDimEntity() {
        // Only the EB and EMR types use epm_dimension; any other type, null included, reads
        // bcm_dimension.
        return DisModelTypeEnum.EB.getType().equals(modelType) || DisModelTypeEnum.EMR.getType().equals(modelType) ? "epm_dimension" : "bcm_dimension";
    }

    /** The model's dimensions in their order. */
    public List<DimensionInfo> getDimList() {
        List<DimensionInfo> dims = new ArrayList<>();
        // Ordered by dseq, the dimensions' sequence in the model.
        for (DynamicObject dim : QueryServiceHelper.query(getDimEntity(), "id,number,name,shortnumber,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            dims.add(new DimensionInfo(dim.getLong("id"), dim.getString("number"), dim.getString("name"),
                    dim.getString("shortnumber"), dim.getString("membermodel")));
        }
        return dims;
    }

    /** The model's dimensions; the store is read each time, cached or not. */
    public List<DimensionInfo> getDimList(boolean fromCache) {
        // fromCache is not used.
        return getDimList();
    }

    /** The model's dimensions of the ids (as text), in their order. */
    public List<DimensionInfo> getDimDataByIds(List<String> dimIds) {
        List<DimensionInfo> dims = new ArrayList<>();
        for (DimensionInfo dim : getDimList()) {
            // Ids are compared as text, so "101" matches dimension 101 while "0101" does not;
            // unknown ids are skipped, and the model's order, not the order of dimIds, is kept.
            if (dimIds.contains(String.valueOf(dim.getId()))) {
                dims.add(dim);
            }
        }
        return dims;
    }

    /**
     * The model's dimensions (those of the ids, as text; all for null) as the member pickers of a
     * page take them: key "id/number/name/member entity", value the members a picker may offer
     * (empty: all the dimension's members).
     */
    public Map<String, Set<Long>> getDimDataMap(List<String> dimIds) {
        Map<String, Set<Long>> map = new LinkedHashMap<>();
        // A null list means every dimension; an empty list means none.
        for (DimensionInfo dim : dimIds == null ? getDimList() : getDimDataByIds(dimIds)) {
            // Example: dimension 7 with number D1, name Org and member entity m_entity gives key
            // "7/D1/Org/m_entity"; each value starts as an empty, changeable set.
            map.put(dim.getId() + "/" + dim.getNumber() + "/" + dim.getName() + "/" + dim.getEntityName(), new HashSet<>());
        }
        return map;
    }
}
