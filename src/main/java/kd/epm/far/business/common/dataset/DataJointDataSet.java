/*
 * Reads a saved dataset for one point clicked in an analysis component. getResult maps each
 * dimension short number, in upper case, to the point's members. For a dataset that does not come
 * from metadata, it rewrites each matching expression item to list those members and drops that
 * dimension from the map. Whatever remains goes to PreviewDataSet.applyParams, which filters
 * metadata columns instead, before DatasetUtil.getResult computes the value.
 */
package kd.epm.far.business.common.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.far.business.common.dataset.calculate.base.AbsDataSet;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.dataset.util.DatasetUtil;

/**
 * The data behind a point of an analysis component (the joint search): a saved dataset read for
 * the members of the point, which the event gives in "dimMembers" (dimension short number to a
 * member number or a list of them); the point's members replace the members of those dimensions.
 */
public class DataJointDataSet extends AbsDataSet {

    private final Long datasetId;

    private final JSONObject event;

    public DataJointDataSet(Long datasetId, JSONObject event) {
        this.datasetId = datasetId;
        this.event = event;
    }

    /** The dataset's value or rows at the point. */
    public Object getResult() {
        DatasetDto dto = DatasetUtil.getSingleDataSetDto(datasetId);
        Map<String, Set<String>> point = new LinkedHashMap<>();
        JSONObject members = event == null ? null : event.getJSONObject("dimMembers");
        if (members != null) {
            for (String key : members.keySet()) {
                Object value = members.get(key);
                // A JSON array becomes an ordered set, e.g. ["A","B"] gives {A, B}; any other
                // value becomes a one-member set of its text.
                point.put(key.toUpperCase(Locale.ENGLISH), value instanceof JSONArray
                        ? Sets.newLinkedHashSet(((JSONArray) value).toJavaList(String.class)) : Sets.newHashSet(String.valueOf(value)));
            }
        }
        if (!DatasetUtil.isMetadtaSrcType(dto)) {
            String expression = StringUtils.isNotBlank(dto.getTempExpression()) ? dto.getTempExpression() : dto.getExpression();
            List<String> items = new ArrayList<>();
            for (String item : StringUtils.isBlank(expression) ? new String[0] : expression.split(",")) {
                // The first part of the item is its dimension short number; it is matched in upper
                // case, so "entity" in the expression finds the key "ENTITY".
                String shortNumber = DatasetExpressionHelper.splitDimAndMemb(item.trim())[0];
                // Removing the entry stops applyParams from rewriting this dimension a second
                // time.
                Set<String> picked = point.remove(shortNumber.toUpperCase(Locale.ENGLISH));
                // E.g. the item "Entity.$Cur" with picked {A, B} becomes "Entity.{A;B}", whatever
                // member it had before; items with no picked dimension stay as they are, trimmed.
                items.add(picked == null ? item.trim() : shortNumber + ".{" + String.join(";", picked) + "}");
            }
            dto.setExpression(String.join(",", items));
            // Both expressions carry the result, since applyParams prefers the temp expression
            // whenever it is not blank.
            dto.setTempExpression(dto.getExpression());
        }
        PreviewDataSet.applyParams(dto, point);
        return DatasetUtil.getResult(dto);
    }
}
