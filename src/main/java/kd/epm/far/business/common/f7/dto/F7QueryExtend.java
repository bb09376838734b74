/*
 * Serializable holder of the map a picker passes on; a map created here keeps insertion order.
 */
package kd.epm.far.business.common.f7.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra data a member picker hands to the member list (such as the year, period and scenario the
 * entity members are read for).
 */
public class F7QueryExtend implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> customData = new LinkedHashMap<>();

    public F7QueryExtend() {
    }

    public F7QueryExtend(Map<String, Object> customData) {
        setCustomData(customData);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        // Null becomes an empty map, so getCustomData never returns null; a non-null map is stored
        // itself, so later changes to it show here.
        this.customData = customData == null ? new LinkedHashMap<>() : customData;
    }
}
