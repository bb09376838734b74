/*
 * Lists what an extend model offers a dataset: extend models of a model, fields sorted by their
 * sequence, and dimensions by short number or by full number. Field reads go through one private
 * loader that copies and sorts the field entries. Dimension numbers map the short numbers from
 * DatasetCheckUtil onto the dimensions of the extend model's own model. The source type and model
 * id arguments do not affect any of these results.
 */
package kd.epm.far.business.common.dataset.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.Tuple;

/**
 * The extend models of a consolidation model (bcm_extendsmodel: model, number, name, the short
 * numbers of its dimensions in dimentry and its fields in fieldentry: number, name, datatype,
 * dseq), which datasets may read besides the model's dimensions.
 */
public class DatasetDimService {

    /**
     * The extend models of a source model, by number: (number, name, id as text).
     */
    public List<Tuple<String, String, String>> getExtendsModel(String dataSrcType, Long modelId) {
        List<Tuple<String, String, String>> list = new ArrayList<>();
        // Sorted by number, so the combos filled from this list show the models in number order.
        for (DynamicObject row : QueryServiceHelper.query("bcm_extendsmodel", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            list.add(new Tuple<>(row.getString("number"), row.getString("name"), row.getString("id")));
        }
        return list;
    }

    /**
     * The fields of an extend model: number to name, or with withType "1" to "name;datatype".
     */
    public Map<String, String> getExtendsFields(String dataSrcType, long modelId, Long extendId, String withType) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (DynamicObject field : getFields(extendId)) {
            String name = field.getString("name");
            // Example: with withType "1", a field named Remark of datatype text maps to
            // "Remark;text". Any other withType, including null, maps it to "Remark".
            fields.put(field.getString("number"), "1".equals(withType) ? name + ";" + field.getString("datatype") : name);
        }
        return fields;
    }

    /**
     * The fields of an extend model: (number, name, "text" for a text field and "" for a number).
     */
    public List<Tuple<String, String, String>> getExtendsFieldstTuple(String dataSrcType, long modelId, Long extendId) {
        List<Tuple<String, String, String>> list = new ArrayList<>();
        for (DynamicObject field : getFields(extendId)) {
            // Any datatype other than "text", including null, becomes "".
            String type = "text".equals(field.getString("datatype")) ? "text" : "";
            list.add(new Tuple<>(field.getString("number"), field.getString("name"), type));
        }
        return list;
    }

    private static List<DynamicObject> getFields(Long extendId) {
        List<DynamicObject> fields = new ArrayList<>();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(extendId, "bcm_extendsmodel");
        if (model != null) {
            // The entries are copied into a new list, so the sort below does not reorder the
            // model's own collection.
            fields.addAll(model.getDynamicObjectCollection("fieldentry"));
            // Sorts by ascending dseq; Integer.compare avoids the overflow that subtracting two
            // ints could cause.
            fields.sort((a, b) -> Integer.compare(a.getInt("dseq"), b.getInt("dseq")));
        }
        return fields;
    }

    /** The short numbers of an extend model's dimensions. */
    public Set<String> getExtendsDims(Long extendId) {
        return DatasetCheckUtil.getExtendsDims(extendId);
    }

    /** The numbers of an extend model's dimensions (bcm_dimension of its model). */
    public Set<String> getExtendsDimNumbers(Long extendId) {
        Set<String> numbers = new LinkedHashSet<>();
        DynamicObject model = BusinessDataServiceHelper.loadSingle(extendId, "bcm_extendsmodel");
        Set<String> shortNumbers = DatasetCheckUtil.getExtendsDims(extendId);
        // Without the model or any dimension, no query runs and the result is empty.
        if (model != null && !shortNumbers.isEmpty()) {
            for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{
                    new QFilter("model", "=", model.getLong("model")), new QFilter("shortnumber", "in", shortNumbers)}, "dseq")) {
                numbers.add(dim.getString("number"));
            }
        }
        return numbers;
    }
}
