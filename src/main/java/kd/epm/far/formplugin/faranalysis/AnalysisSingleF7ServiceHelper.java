/*
 * Provides a board's dimensions and limits its member pickers. getDimList and getDimDataMap both
 * walk the dimensions of ModelStrategyEx(dmModelId) in model order. getDimDataMap keys each
 * dimension as "id/number", and beforeF7Select finds a dimension's allowed members by matching
 * that "dimId/" prefix. beforeF7Select adds filters for the model, the dimension and any allowed
 * members to the picker's list. BuildF7StyleForPreview only sets a layout name and position on an
 * element.
 */
package kd.epm.far.formplugin.faranalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.far.business.common.control.Element;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.far.enums.VariableTypeEnum;

/**
 * The dimensions of an analysis board's model and their member pickers (F7). A disclosure model
 * keeps the id of its source model, so the members are those of the model's own dimensions.
 */
public class AnalysisSingleF7ServiceHelper {

    /**
     * The model's dimensions as parameters of a board (entries of dimList): id, number, name,
     * shortNumber, entityName (member entity), valuetype DIM, isDim "1" (one
     * member), paramtype "dim" and no member yet.
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId, Long modelId) {
        List<Map<String, Object>> dimList = new ArrayList<>();
        // The list keeps the model's dimension order.
        for (DimensionInfo dim : new ModelStrategyEx(dmModelId).getDim().getDimList()) {
            Map<String, Object> map = new HashMap<>(12);
            // The id is sent as text.
            map.put("id", String.valueOf(dim.getId()));
            map.put("number", dim.getNumber());
            map.put("name", dim.getName());
            map.put("shortNumber", dim.getShortNumber());
            map.put("entityName", dim.getEntityName());
            map.put("valuetype", VariableTypeEnum.DIM.getStringCode());
            map.put("isDim", VariableTypeEnum.TEXT.getStringCode());
            map.put("paramtype", "dim");
            // Each parameter starts with an empty member map, meaning no member has been chosen.
            map.put("member", new LinkedHashMap<>(1));
            dimList.add(map);
        }
        return dimList;
    }

    /**
     * The dimensions a board's member pickers offer, as "dimensionId/number" to the members each
     * may pick (empty: all of the dimension).
     */
    public static Map<String, Set<Long>> getDimDataMap(Long dmModelId, Long sourceModelId, Long templateId) {
        Map<String, Set<Long>> map = new LinkedHashMap<>();
        for (DimensionInfo dim : new ModelStrategyEx(dmModelId).getDim().getDimList()) {
            // Every key starts with an empty set, which beforeF7Select treats as no member
            // restriction; for example, dimension 12 numbered "Entity" maps "12/Entity" to {}.
            map.put(dim.getId() + "/" + dim.getNumber(), new HashSet<>());
        }
        return map;
    }

    /**
     * Limits the member picker of the dimension dimKey to the members of that dimension in the
     * model, and to the members the board allows when it names some.
     */
    public static void beforeF7Select(BeforeF7SelectEvent evt, Long sourceModelId, Map<String, Set<Long>> templateDimMap,
                                      Map<String, Long> f7DimMap, Object scenario, String dimKey) {
        // read back from the page cache, the id may be an Integer
        Object cachedId = ((Map<String, ?>) f7DimMap).get(dimKey);
        // Going through Number accepts either an Integer or a Long from the cache.
        Long dimId = cachedId == null ? null : ((Number) cachedId).longValue();
        // An unknown dimKey, or a picker that is not a list, leaves the picker unfiltered.
        if (dimId == null || !(evt.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        // Members are limited to the source model and to the dimension found for dimKey.
        filters.add(new QFilter("model", "=", sourceModelId).and("dimension", "=", dimId));
        if (templateDimMap != null) {
            for (Map.Entry<String, ?> entry : ((Map<String, ?>) templateDimMap).entrySet()) {
                // read back from the page cache, the members are a list
                Collection<?> members = (Collection<?>) entry.getValue();
                // The "/" in the prefix stops dimension 12 from matching a key such as
                // "123/Account"; an empty or null member collection adds no id filter.
                if (entry.getKey().startsWith(dimId + "/") && members != null && !members.isEmpty()) {
                    filters.add(new QFilter("id", "in", members));
                }
            }
        }
    }

    /** Places a member field of a preview dialog at its position (the source names the dialog's use). */
    public static void BuildF7StyleForPreview(Element element, Integer index, String sourceName) {
        // A null or empty source gives the layout "preview"; a source of "report" gives
        // "preview-report".
        element.setLayout(sourceName == null || sourceName.isEmpty() ? "preview" : "preview-" + sourceName, index);
    }
}
