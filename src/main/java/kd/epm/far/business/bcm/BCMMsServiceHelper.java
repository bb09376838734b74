/*
 * Reads consolidation report templates and their data. getTemplate lists a model's enabled
 * templates. getAreaByTemplateId and getTemplateData both parse a template's JSON layout through
 * getTemplateLayout; getTemplateData then loads all of the model's facts and sums fmoney per row
 * and value column in memory. batchGetMemberNumbers resolves the model, the dimension and the
 * member entity in turn, then walks the member rows by parent id through the recursive addBelow to
 * gather a member's range. Every method reads through QueryServiceHelper and writes nothing.
 */
package kd.epm.far.business.bcm;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.bcm.dto.BcmTemplateVo;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * Reads the consolidation product's report templates (bcm_templateentity: model, number, name,
 * status "1" enabled).
 */
public class BCMMsServiceHelper {

    /**
     * The enabled templates of a consolidation model: id to name, in the order of their numbers.
     */
    public static Map<Long, String> getTemplate(Long modelId) {
        // A LinkedHashMap keeps the query's order, which is sorted by number; a plain HashMap
        // would lose that order.
        Map<Long, String> templates = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("status", "=", "1")}, "number")) {
            templates.put(row.getLong("id"), row.getString("name"));
        }
        return templates;
    }

    /**
     * The areas of a report template, from its layout ("data" of bcm_templateentity, JSON): hideDim
     * (its hidden dimensions: dimNumber and the member under number), pageDim (page dimension number to its members),
     * dimensionMap, extendsMap (extend model number to the short numbers of its row and column
     * dimensions), hasDim (whether it has a multi-dimensional area) and hasExtend; empty without the
     * template.
     */
    public static Map<String, Object> getAreaByTemplateId(Long templateId) {
        Map<String, Object> area = new HashMap<>();
        JSONObject data = getTemplateLayout(templateId);
        if (data == null) {
            return area;
        }
        // A missing section becomes an empty object, so the map always holds every key and the
        // hasDim and hasExtend tests below never meet null.
        JSONObject pageDim = data.getJSONObject("pageDim") == null ? new JSONObject() : data.getJSONObject("pageDim");
        JSONObject dimensionMap = data.getJSONObject("dimensionMap") == null ? new JSONObject() : data.getJSONObject("dimensionMap");
        JSONObject extendsMap = data.getJSONObject("extendsMap") == null ? new JSONObject() : data.getJSONObject("extendsMap");
        area.put("hideDim", data.getJSONArray("hideDim") == null ? new JSONArray() : data.getJSONArray("hideDim"));
        area.put("pageDim", pageDim);
        area.put("dimensionMap", dimensionMap);
        area.put("extendsMap", extendsMap);
        // A template counts as multi-dimensional when either its page dimensions or its dimension
        // map has entries; extendsMap on its own only sets hasExtend.
        area.put("hasDim", !pageDim.isEmpty() || !dimensionMap.isEmpty());
        area.put("hasExtend", !extendsMap.isEmpty());
        return area;
    }

    /**
     * The value columns of a report template (columnHeader of its layout: column key to name) read
     * for the members of its dimensions (dimension number to member): a row per entry of "rows" of
     * its layout (row dimension number to member; the row dimensions are dimensionMap's "row"), with
     * the row's members and, per value column, the sum of the template model's facts (bcm_fact) on
     * the given members, the hidden dimensions' members, the row's and the column's ("columns": column
     * key to dimension number to member).
     */
    public static BcmTemplateVo getTemplateData(Long templateId, Map<String, String> dimMembers) {
        BcmTemplateVo vo = new BcmTemplateVo();
        JSONObject data = getTemplateLayout(templateId);
        // The header is filled even when the layout has no rows, so a template without rows still
        // returns its column names.
        if (data != null && data.getJSONObject("columnHeader") != null) {
            for (Map.Entry<String, Object> column : data.getJSONObject("columnHeader").entrySet()) {
                // Column names are stored as text; a null name stays null rather than becoming the
                // text "null".
                vo.getColumnHeader().put(column.getKey(), column.getValue() == null ? null : column.getValue().toString());
            }
        }
        if (data == null || data.getJSONArray("rows") == null) {
            return vo;
        }
        // Members are layered by precedence: the given members first, then the hidden dimensions'
        // fixed members, which replace a given member of the same dimension.
        Map<String, Object> fixed = new HashMap<>(dimMembers);
        for (Object hidden : data.getJSONArray("hideDim") == null ? new JSONArray() : data.getJSONArray("hideDim")) {
            fixed.put(((JSONObject) hidden).getString("dimNumber"), ((JSONObject) hidden).getString("number"));
        }
        JSONObject dimensionMap = data.getJSONObject("dimensionMap");
        // Row dimensions come only from dimensionMap's "row" list; a missing map or list leaves
        // rowDims empty.
        for (Object rowDim : dimensionMap == null || dimensionMap.getJSONArray("row") == null ? new JSONArray() : dimensionMap.getJSONArray("row")) {
            vo.getRowDims().add(((JSONObject) rowDim).getString("number"));
        }
        JSONObject columns = data.getJSONObject("columns") == null ? new JSONObject() : data.getJSONObject("columns");
        // The fact query must select every dimension that any cell filters on. The field list
        // therefore gathers the keys of the fixed members, of every row and of every column,
        // lowercased to the fact field names, plus fmoney.
        Set<String> fields = new LinkedHashSet<>(fixed.keySet());
        data.getJSONArray("rows").forEach(row -> fields.addAll(((JSONObject) row).keySet()));
        columns.values().forEach(column -> fields.addAll(((JSONObject) column).keySet()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "model", new QFilter[]{new QFilter("id", "=", templateId)});
        // All facts of the template's model are loaded once and filtered in memory for each cell,
        // so the work grows with the model's whole fact table rather than with the number of
        // cells.
        List<DynamicObject> facts = QueryServiceHelper.query("bcm_fact", String.join(",", fields).toLowerCase() + ",fmoney",
                new QFilter[]{new QFilter("model", "=", template.getLong("model"))});
        for (Object templateRow : data.getJSONArray("rows")) {
            // The output row starts as a copy of the template row, so it carries the row
            // dimensions' members before the column amounts are added under the column keys.
            Map<String, Object> row = new LinkedHashMap<>((JSONObject) templateRow);
            for (String column : vo.getColumnHeader().keySet()) {
                // Each cell's filter is built from the fixed members, then the row, then the
                // column, so a column's member wins over a row's and a row's over a fixed one. For
                // example, fixed {Entity: E1}, row {Account: A1} and column c1 {Period: P1} give
                // the filter Entity E1, Account A1, Period P1. Matching facts with fmoney 100 and
                // 50 then make the cell 150.
                Map<String, Object> cell = new HashMap<>(fixed);
                cell.putAll((JSONObject) templateRow);
                cell.putAll(columns.getJSONObject(column) == null ? new JSONObject() : columns.getJSONObject(column));
                // A fact matches when every filter value, turned to text with String.valueOf,
                // equals the fact's field under the lowercased dimension number. With no match the
                // cell is BigDecimal.ZERO, never null.
                row.put(column, facts.stream().filter(fact -> cell.entrySet().stream().allMatch(e -> String.valueOf(e.getValue())
                        .equals(fact.getString(e.getKey().toLowerCase())))).map(fact -> fact.getBigDecimal("fmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            vo.getRows().add(row);
        }
        return vo;
    }

    /**
     * Parses the template's data field as JSON. A missing template or a blank layout gives null,
     * which both callers treat as an empty result.
     */
    private static JSONObject getTemplateLayout(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "data", new QFilter[]{new QFilter("id", "=", templateId)});
        return template == null || StringUtils.isBlank(template.getString("data")) ? null : JSON.parseObject(template.getString("data"));
    }

    /**
     * The numbers of the members of a dimension (by number) of a consolidation model (by number)
     * that a member's range takes; none without the dimension or member.
     */
    public static Set<String> batchGetMemberNumbers(String modelNumber, String dimNumber, String memberNumber, RangeEnum range) {
        Set<String> numbers = new LinkedHashSet<>();
        // Each lookup depends on the one before it: without the model no dimension is read, and
        // without the dimension an empty set is returned.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{new QFilter("number", "=", modelNumber)});
        DynamicObject dim = model == null ? null : QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{
                new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return numbers;
        }
        // The dimension names its own member entity in membermodel. All of its members are loaded
        // once, sorted by number, and the tree is then walked in memory.
        List<DynamicObject> rows = QueryServiceHelper.query(dim.getString("membermodel"), "id,number,parent",
                new QFilter[]{new QFilter("dimension", "=", dim.getLong("id"))}, "number");
        for (DynamicObject row : rows) {
            // Every row with the member's number is handled, and the set drops any repeated
            // numbers.
            if (row.getString("number").equals(memberNumber)) {
                // With no range, or with VALUE_10, VALUE_30 or VALUE_40, the member itself comes
                // first. VALUE_10 and null stop there, while the other ranges go on below the
                // member.
                if (range == null || range == RangeEnum.VALUE_10 || range == RangeEnum.VALUE_30 || range == RangeEnum.VALUE_40) {
                    numbers.add(memberNumber);
                }
                if (range != null && range != RangeEnum.VALUE_10) {
                    addBelow(rows, row.getLong("id"), range, numbers);
                }
            }
        }
        return numbers;
    }

    /** The members below a member that the range takes: children only (20, 40), leaves only (60) or all. */
    private static void addBelow(List<DynamicObject> rows, long parentId, RangeEnum range, Set<String> numbers) {
        for (DynamicObject row : rows) {
            if (row.getLong("parent") == parentId) {
                // A row is a leaf when no loaded row names it as parent; this scans every row for
                // each child.
                boolean leaf = rows.stream().noneMatch(r -> r.getLong("parent") == row.getLong("id"));
                if (range != RangeEnum.VALUE_60 || leaf) {
                    numbers.add(row.getString("number"));
                }
                // VALUE_20 and VALUE_40 stop after the direct children. Other ranges recurse
                // depth-first, so each subtree follows its parent in number order; with VALUE_60
                // the recursion still passes through parents but adds only the leaves.
                if (range != RangeEnum.VALUE_20 && range != RangeEnum.VALUE_40) {
                    addBelow(rows, row.getLong("id"), range, numbers);
                }
            }
        }
    }
}
