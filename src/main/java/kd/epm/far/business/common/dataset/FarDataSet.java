/*
 * Computes a dataset for an analysis component request. getParams gathers members by upper-case
 * dimension, first from item.dataset.dimParams and then, for dimensions not yet given, from
 * queryConfig.dimList. A PreviewDataSet built without the preview cap applies them, and the
 * handler drills into each dto just before it is calculated. The handler then post-processes the
 * result, and map rows get extra keys that copy columns to the full names an axis uses. Any
 * runtime failure is returned rather than thrown, so callers must check the result's type.
 */
package kd.epm.far.business.common.dataset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.far.model.AnalysisDataHandler;

/**
 * The data of a dataset as an analysis component shows it: read with the members its parameters
 * are given in the component's request (item.dataset.dimParams: "shortNumber" or "number", with
 * the member "value" or "modifyvalue", several joined by ","), else in the query area
 * (queryConfig.dimList by "shortNumber"), narrowed by the linkage or drill
 * down, and each row given the columns the request's axes name in full.
 */
public class FarDataSet {

    private final Long datasetId;

    private final JSONObject request;

    public FarDataSet(Long datasetId, JSONObject request) {
        this.datasetId = datasetId;
        this.request = request;
    }

    /**
     * The rows (or values) of the dataset; a failure is given back as its exception instead of
     * thrown. needFillProperty maps a column to the full name an axis gives it ("ENTITY" to
     * "ENTITY-1"): each row gets the column's value under the full name too.
     */
    @SuppressWarnings("unchecked")
    public Object getResult(AnalysisDataHandler handler, Map<String, String> needFillProperty) {
        try {
            // The anonymous subclass hooks calculate, so drill runs on every dto that
            // PreviewDataSet calculates, including each value of a multi-valued dataset, and it
            // runs before the parameters are applied.
            Object result = new PreviewDataSet(datasetId, getParams(), false) {
                @Override
                protected Object calculate(DatasetDto dto) {
                    if (handler != null) {
                        handler.drill(dto);
                    }
                    return super.calculate(dto);
                }
            }.getResult();
            if (handler != null) {
                result = handler.handle(result);
            }
            // Only a List result is filled; other results pass through as they are, and rows that
            // are not maps are skipped.
            if (result instanceof List && needFillProperty != null && !needFillProperty.isEmpty()) {
                for (Object row : (List<Object>) result) {
                    if (row instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) row;
                        needFillProperty.forEach((column, fullName) -> {
                            if (map.containsKey(column)) {
                                // E.g. with {"ENTITY" -> "ENTITY-1"}, the row {ENTITY: E1} becomes
                                // {ENTITY: E1, ENTITY-1: E1}; a row without the column gets
                                // nothing.
                                map.put(fullName, map.get(column));
                            }
                        });
                    }
                }
            }
            return result;
        } catch (RuntimeException e) {
            return e;
        }
    }

    private Map<String, Set<String>> getParams() {
        Map<String, Set<String>> params = new LinkedHashMap<>();
        JSONObject item = request == null ? null : request.getJSONObject("item");
        JSONObject dataset = item == null ? null : item.getJSONObject("dataset");
        JSONArray dimParams = dataset == null ? null : dataset.getJSONArray("dimParams");
        for (int i = 0; dimParams != null && i < dimParams.size(); i++) {
            JSONObject param = dimParams.getJSONObject(i);
            // shortNumber wins over number, and modifyvalue over value, each only when it is not
            // blank; a param missing either is skipped.
            String number = StringUtils.isNotBlank(param.getString("shortNumber")) ? param.getString("shortNumber") : param.getString("number");
            String value = StringUtils.isNotBlank(param.getString("modifyvalue")) ? param.getString("modifyvalue") : param.getString("value");
            if (StringUtils.isBlank(number) || StringUtils.isBlank(value)) {
                continue;
            }
            Set<String> members = new HashSet<>();
            // E.g. "A, B,,C" gives {A, B, C}: blank pieces are dropped, the others are trimmed,
            // and duplicates collapse in the set.
            for (String member : value.split(",")) {
                if (StringUtils.isNotBlank(member)) {
                    members.add(member.trim());
                }
            }
            // A later dimParams entry with the same upper-case key replaces an earlier one.
            params.put(number.toUpperCase(Locale.ENGLISH), members);
        }
        // the members picked in the query area (queryConfig.dimList: "member", or "members" of a several-members one)
        JSONObject query = request == null ? null : request.getJSONObject("queryConfig");
        JSONArray dimList = query == null ? null : query.getJSONArray("dimList");
        for (int i = 0; dimList != null && i < dimList.size(); i++) {
            JSONObject dim = dimList.getJSONObject(i);
            // Copies the "members" array, or an empty one, and adds the single "member" too, which
            // may be null; only JSON objects with a non-blank number count.
            List<Object> picked = new ArrayList<>(dim.getJSONArray("members") == null ? new JSONArray() : dim.getJSONArray("members"));
            picked.add(dim.get("member"));
            Set<String> members = new HashSet<>();
            for (Object member : picked) {
                if (member instanceof JSONObject && StringUtils.isNotBlank(((JSONObject) member).getString("number"))) {
                    members.add(((JSONObject) member).getString("number"));
                }
            }
            if (StringUtils.isNotBlank(dim.getString("shortNumber")) && !members.isEmpty()) {
                // putIfAbsent keeps dimParams members ahead of query-area members for the same
                // dimension; a dimension with no usable member is skipped.
                params.putIfAbsent(dim.getString("shortNumber").toUpperCase(Locale.ENGLISH), members);
            }
        }
        return params;
    }
}
