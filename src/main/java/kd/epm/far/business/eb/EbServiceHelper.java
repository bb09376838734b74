/*
 * Reads budgeting data for dataset design, with each model known by its shownumber. Every public
 * read first turns the shownumber into a model id through getModelId. It then queries the
 * datasets, the dimensions or a dimension's members. Members come from the dimension's own member
 * entity: they are loaded once in full, then walked in memory by parent id to collect what a range
 * asks for.
 */
package kd.epm.far.business.eb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.eb.dto.EbDataset;
import kd.epm.far.business.eb.dto.EbDim;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * Reads the budgeting (EB) product's data: models (epm_model, known by their shownumber), their
 * datasets (epm_dataset: model, number, name), dimensions (epm_dimension) and the members of each
 * dimension (its membermodel entity: dimension, number, name, parent).
 */
public class EbServiceHelper {

    /** A model (id, number, name, shownumber); null when there is none. */
    public static DynamicObject getModel(Long modelId) {
        return QueryServiceHelper.queryOne("epm_model", "id,number,name,shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    /** The datasets of the model of a shownumber, by number. */
    public static List<EbDataset> getDataset(String modelNumber) {
        List<EbDataset> datasets = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_dataset", "number,name",
                new QFilter[]{new QFilter("model", "=", getModelId(modelNumber))}, "number")) {
            datasets.add(new EbDataset(row.getString("number"), row.getString("name")));
        }
        return datasets;
    }

    /** The dimensions a dataset of the model reads: all the model's dimensions, in their order. */
    public static List<EbDim> getDim(String modelNumber, String datasetNumber) {
        List<EbDim> dims = new ArrayList<>();
        // A null dimension number means no number filter, so every dimension of the model comes
        // back in dseq order.
        for (DynamicObject row : queryDims(modelNumber, null)) {
            dims.add(new EbDim(row.getLong("id"), row.getString("number"), row.getString("name"),
                    row.getString("shortnumber"), row.getString("membermodel")));
        }
        return dims;
    }

    /**
     * The members of a dimension (by number) within a range of one of its members; none when the
     * dimension or member does not exist.
     */
    public static List<EbMember> getMember(String modelNumber, String dataset, String dimNumber, String memberNumber, RangeEnum range) {
        List<EbMember> members = new ArrayList<>();
        // The dimension is looked up by number within the model; when there is none, an empty list
        // returns before any member query.
        DynamicObjectCollection dims = queryDims(modelNumber, dimNumber);
        if (dims.isEmpty()) {
            return members;
        }
        // Every member of the dimension is loaded in one query, sorted by number, so the walk
        // below needs no further queries.
        DynamicObjectCollection rows = QueryServiceHelper.query(dims.get(0).getString("membermodel"), "id,number,name,parent",
                new QFilter[]{new QFilter("dimension", "=", dims.get(0).getLong("id"))}, "number");
        for (DynamicObject row : rows) {
            // Every row carrying the member number becomes a starting point, so a number that
            // occurs twice adds its range twice.
            if (memberNumber.equals(row.getString("number"))) {
                // Ranges 10, 30 and 40 include the member itself; for example, 40 gives the member
                // and its children, while 20 gives only the children.
                if (range == RangeEnum.VALUE_10 || range == RangeEnum.VALUE_30 || range == RangeEnum.VALUE_40) {
                    members.add(new EbMember(row.getString("number"), row.getString("name")));
                }
                // Range 10 is the member alone; every other range also walks below it.
                if (range != RangeEnum.VALUE_10) {
                    addBelow(rows, row.getLong("id"), range, members);
                }
            }
        }
        return members;
    }

    /** The members below a member that the range takes: children only (20, 40), leaves only (60) or all. */
    private static void addBelow(DynamicObjectCollection rows, long parentId, RangeEnum range, List<EbMember> members) {
        for (DynamicObject row : rows) {
            if (row.getLong("parent") == parentId) {
                // A row is a leaf when no row names it as its parent.
                boolean leaf = rows.stream().noneMatch(r -> r.getLong("parent") == row.getLong("id"));
                // Range 60 adds only leaves but still descends through non-leaves; the other
                // ranges add every member they reach. For example, with A above B above C, range
                // 60 from A adds C only, and range 30 adds A, B and C.
                if (range != RangeEnum.VALUE_60 || leaf) {
                    members.add(new EbMember(row.getString("number"), row.getString("name")));
                }
                // Ranges 20 and 40 stop at the children. The others recurse depth first, so each
                // member is followed by its descendants before its next sibling, and siblings come
                // in number order.
                if (range != RangeEnum.VALUE_20 && range != RangeEnum.VALUE_40) {
                    addBelow(rows, row.getLong("id"), range, members);
                }
            }
        }
    }

    private static DynamicObjectCollection queryDims(String modelNumber, String dimNumber) {
        // A null dimension number leaves the number unfiltered, so every dimension of the model is
        // returned.
        QFilter numberFilter = dimNumber == null ? null : new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.query("epm_dimension", "id,number,name,shortnumber,membermodel",
                new QFilter[]{new QFilter("model", "=", getModelId(modelNumber)), numberFilter}, "dseq");
    }

    private static Long getModelId(String modelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        // A missing model gives 0 rather than null, so the callers' filters always receive a
        // number.
        return model == null ? 0L : model.getLong("id");
    }
}
