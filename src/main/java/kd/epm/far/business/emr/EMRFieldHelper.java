/*
 * getFieldBeans is the one store read for fields; every other field lookup here filters its list
 * in memory. As a result, each call, even one for a single field, reloads all fields of the
 * business model. getDimension resolves a field's dimension with a second query, and getDimList
 * combines the two to present dimension fields as report dimensions.
 */
package kd.epm.far.business.emr;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.model.dto.ModelDisplayInfoEx;
import kd.epm.far.business.emr.dto.EMRFieldDisplayInfo;
import kd.epm.far.common.common.util.LongUtil;

/**
 * Reads the fields of an EMR business model (emr_field: bizmodel, number, name, dimension: the
 * epm_dimension its values are members of, 0 for a value field; issub: a field of a joined table
 * rather than the main one; seq), in their order. The store is read each time, cached or not.
 */
public class EMRFieldHelper {

    /** All fields of a business model of the model. */
    public static List<EMRFieldDisplayInfo> getFieldBeans(Long modelId, Long bizModelId) {
        List<EMRFieldDisplayInfo> fields = new ArrayList<>();
        // The query filters on the business model id only; sorting by seq keeps the fields in
        // their defined order.
        for (DynamicObject row : QueryServiceHelper.query("emr_field", "id,number,name,dimension,issub",
                new QFilter[]{new QFilter("bizmodel", "=", bizModelId)}, "seq")) {
            // The main flag is the negation of issub, so a field is main exactly when issub is
            // false.
            fields.add(new EMRFieldDisplayInfo(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getLong("dimension"), !row.getBoolean("issub")));
        }
        return fields;
    }

    /** The fields of a business model whose values are members of a dimension. */
    public static List<EMRFieldDisplayInfo> getDimFields(Long modelId, Long bizModelId) {
        // A field counts as a dimension field when LongUtil.isvalidLong accepts its dimension id;
        // value fields carry 0.
        return getFieldBeans(modelId, bizModelId).stream().filter(f -> LongUtil.isvalidLong(f.getDimensionId())).collect(Collectors.toList());
    }

    /** The fields of the main table of a business model. */
    public static List<EMRFieldDisplayInfo> getMainFieldBeans(Long modelId, Long bizModelId) {
        return getFieldBeans(modelId, bizModelId).stream().filter(EMRFieldDisplayInfo::isMain).collect(Collectors.toList());
    }

    /** The field of an id among the fields; null when none has it. */
    public static EMRFieldDisplayInfo getFieldBean(List<EMRFieldDisplayInfo> fields, Long fieldId) {
        // Linear search: the first match wins and no match gives null.
        return fields.stream().filter(f -> f.getId().equals(fieldId)).findFirst().orElse(null);
    }

    /** The field of an id of a business model; null when it has none. */
    public static EMRFieldDisplayInfo getFieldBean(Long modelId, Long bizModelId, Long fieldId, boolean fromCache) {
        return getFieldBean(getFieldBeans(modelId, bizModelId), fieldId);
    }

    /** The field of an id of the business model a model is read by; null when it has none. */
    public static EMRFieldDisplayInfo getFieldBean(ModelDisplayInfoEx displayInfo, Long fieldId, boolean fromCache) {
        // Both the model id and the business model id come from the display info.
        return getFieldBean(displayInfo.getModelDisplayInfo().getId(), displayInfo.getEmrBizModel(), fieldId, fromCache);
    }

    /** The field of a number (case ignored) of a business model; null when it has none. */
    public static EMRFieldDisplayInfo getFieldBeanByNumber(Long modelId, Long bizModelId, String number) {
        // The stored number is the receiver of equalsIgnoreCase, so a null number argument matches
        // nothing and gives null.
        return getFieldBeans(modelId, bizModelId).stream().filter(f -> f.getNumber().equalsIgnoreCase(number)).findFirst().orElse(null);
    }

    /**
     * The dimension fields of the business model a model is read by, as the dimensions of a report:
     * the field's id, number (also as short number) and name, with the member entity of its
     * dimension.
     */
    public static List<DimensionInfo> getDimList(ModelDisplayInfoEx displayInfo) {
        List<DimensionInfo> dims = new ArrayList<>();
        for (EMRFieldDisplayInfo field : getDimFields(displayInfo.getModelDisplayInfo().getId(), displayInfo.getEmrBizModel())) {
            DimensionInfo dimension = getDimension(field);
            // Each report dimension carries the field's id, so later member lookups by this id go
            // through getFieldBean. Only the entity name comes from epm_dimension, and a missing
            // dimension leaves it null.
            dims.add(new DimensionInfo(field.getId(), field.getNumber(), field.getName(), field.getNumber(),
                    dimension == null ? null : dimension.getEntityName()));
        }
        return dims;
    }

    /** The dimension (epm_dimension) of a field's values; null for a value field. */
    public static DimensionInfo getDimension(EMRFieldDisplayInfo field) {
        // A null field (for instance from an unknown id in getFieldBean) and a value field both
        // return null without a query.
        if (field == null || !LongUtil.isvalidLong(field.getDimensionId())) {
            return null;
        }
        // One query per call, so getDimList runs one per dimension field.
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,shortnumber,membermodel",
                new QFilter[]{new QFilter("id", "=", field.getDimensionId())});
        return dim == null ? null : new DimensionInfo(dim.getLong("id"), dim.getString("number"), dim.getString("name"),
                dim.getString("shortnumber"), dim.getString("membermodel"));
    }
}
