/*
 * Reads the field list of one data source record as dataset columns. getStrategy maps the source
 * type to the entity the record lives in, and getColumn loads that record by id and turns each row
 * of its entryentity into a ColumnInfo, keeping the rows' order.
 */
package kd.epm.far.business.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.business.common.model.dto.ColumnInfo;

/**
 * A data source read as a table of fields (integration metadata, BCM integration data sources,
 * vouchers): the record of its source entity (DataSrcTypeEnum's form id) with its fields in
 * entryentity (number, name, datatype, ismeasure).
 */
public class SourceStrategyEx {

    private final String entity;

    private final Long sourceId;

    /**
     * Private: instances come only from getStrategy, which picks the entity from the source type.
     */
    private SourceStrategyEx(String entity, Long sourceId) {
        this.entity = entity;
        this.sourceId = sourceId;
    }

    /** The source of an id of a source type (DataSrcTypeEnum). */
    public static SourceStrategyEx getStrategy(String dataSrcType, Long sourceId) {
        return new SourceStrategyEx(DataSrcTypeEnum.getByType(dataSrcType).getFormId(), sourceId);
    }

    /** The source's fields, in their order; a number field is a measure when it is marked so. */
    public List<ColumnInfo> getColumn() {
        List<ColumnInfo> columns = new ArrayList<>();
        // A null id skips the load; a missing record or one without entryentity gives an empty
        // list, not an error.
        DynamicObject source = sourceId == null ? null : BusinessDataServiceHelper.loadSingle(sourceId, entity);
        if (source == null || source.getDynamicObjectCollection("entryentity") == null) {
            return columns;
        }
        for (DynamicObject field : source.getDynamicObjectCollection("entryentity")) {
            ColumnInfo column = new ColumnInfo();
            column.setNumber(field.getString("number"));
            column.setName(field.getString("name"));
            // The data type is copied as its stored text, unchanged.
            column.setType(field.getString("datatype"));
            column.setMeasure(field.getBoolean("ismeasure"));
            // Every column starts with an empty, changeable list of joined-model fields so callers
            // can add to it without a null check; its sub-columns stay null.
            column.setJsonFields(new ArrayList<>());
            columns.add(column);
        }
        return columns;
    }
}
