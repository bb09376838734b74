/*
 * Collects, for each requested dimension, the distinct non-null values that a chart's rows hold
 * under that column, in first-seen order. setDataDrillingInfo rebuilds the map from scratch on
 * each call, and getDataDrillingInfo hands out that same live map.
 */
package kd.epm.far.formplugin.faranalysis.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The members a chart component can be drilled or linked by: for each of its dimensions (the
 * columns of its data named by the component's axes and legend), the members its data holds, in
 * the order they come.
 */
public class DrillingData {

    /**
     * Insertion-ordered, so dimensions come out in the iteration order of dimNumbers. It holds
     * only dimensions that matched at least one value.
     */
    private final Map<String, List<String>> dataDrillingInfo = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public void setDataDrillingInfo(Object sourceData, Set<String> dimNumbers) {
        // Cleared first, so a call with non-list data or with no matches leaves an empty map
        // rather than stale members.
        dataDrillingInfo.clear();
        if (!(sourceData instanceof List)) {
            return;
        }
        for (String dimNumber : dimNumbers) {
            if (dimNumber == null || dimNumber.isEmpty()) {
                continue;
            }
            Set<String> members = new LinkedHashSet<>();
            for (Object row : (List<Object>) sourceData) {
                if (row instanceof Map) {
                    for (Map.Entry<String, Object> column : ((Map<String, Object>) row).entrySet()) {
                        // Column names match case-insensitively, so a row key "Entity" fills
                        // dimension "entity". Values pass through String.valueOf, so 1001 and
                        // "1001" merge into one member.
                        if (column.getKey().equalsIgnoreCase(dimNumber) && column.getValue() != null) {
                            members.add(String.valueOf(column.getValue()));
                        }
                    }
                }
            }
            if (!members.isEmpty()) {
                dataDrillingInfo.put(dimNumber, new ArrayList<>(members));
            }
        }
    }

    public Map<String, List<String>> getDataDrillingInfo() {
        return dataDrillingInfo;
    }
}
