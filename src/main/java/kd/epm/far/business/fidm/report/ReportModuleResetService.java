/*
 * Recomputes a report chapter's component items and, on request, replaces its Word document. reset
 * picks the items (the caller's list, or the failed or all items of the stored document via
 * getValidItems), copies each one, refreshes it from the module repository and clears its error
 * flag. It then passes them with the members from getParams to calculate, which writes each
 * dataset's result into the item itself. The String overload of calculate runs the same step on a
 * stored JSON array with generation settings, and scale applies those settings' unit and decimals.
 * All methods are static and keep no state, so the only shared data is the item objects they
 * change in place.
 */
package kd.epm.far.business.fidm.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.business.common.dataset.PreviewDataSet;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.fidm.base.DisclosureFileHelper;
import kd.epm.far.business.fidm.report.dto.GenerateInputFormular;
import kd.epm.far.business.fidm.report.dto.ModuleResetInput;
import kd.epm.far.business.fidm.report.dto.ModuleResetResult;

/**
 * Recomputation of the components (items) of a report chapter. An item made from a repository
 * component ("moduleId") takes the component's current properties again; an item that reads a
 * dataset ("dataset": {id}) takes the dataset's result for the report's members (those of its
 * $Cur/$Curs variables): the result in "data", a single number also in "value"; an item whose
 * dataset cannot be computed is marked "error" (the failed ones a later recomputation may take alone).
 * A reset of the Word document takes the client's document (the source URL) as the chapter's new
 * document (named by the file name), whose URL is the result's content.
 */
public class ReportModuleResetService {

    /** The items of the document to recompute: all, or only those whose computation failed ("error"). */
    public static List<JSONObject> getValidItems(JSONObject document, boolean resetAll) {
        // The top-level "itemList" wins; "pageConfig"."itemList" is read only when the top level
        // has none.
        JSONArray items = document.getJSONArray("itemList");
        if (items == null && document.getJSONObject("pageConfig") != null) {
            items = document.getJSONObject("pageConfig").getJSONArray("itemList");
        }
        List<JSONObject> result = new ArrayList<>();
        // With no item list in either place the loop does not run and an empty list is returned.
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // getBooleanValue reads a missing "error" as false, so without resetAll only items
            // that calculate marked as failed come back.
            if (resetAll || item.getBooleanValue("error")) {
                result.add(item);
            }
        }
        return result;
    }

    /** Recomputes the input's items (those of the kept document when it names none). */
    public static ModuleResetResult reset(ModuleResetInput input, String document) {
        // Items named by the caller take precedence; the stored document is used only when the
        // caller sends none.
        List<JSONObject> items = input.getModuleList();
        // The document is parsed only if, after trimming, it starts with "{". Anything else leaves
        // items null, and the method then recomputes nothing and returns an empty module list.
        if ((items == null || items.isEmpty()) && document != null && document.trim().startsWith("{")) {
            items = getValidItems(JSON.parseObject(document), input.isResetAll());
        }
        List<JSONObject> moduleList = new ArrayList<>();
        for (JSONObject item : items == null ? new ArrayList<JSONObject>() : items) {
            // A JSON round trip makes an independent copy, so the removes and puts below never
            // touch the caller's item objects.
            JSONObject copy = JSON.parseObject(item.toJSONString());
            Long moduleId = copy.getLong("moduleId");
            // Without a "moduleId" there is no repository lookup, and the item keeps its own
            // settings, including its "dataset".
            DynamicObject module = moduleId == null ? null : BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
            // The repository properties replace the copy wholesale. Only "id" and "moduleId" are
            // carried over, so every other field the client sent is dropped, and the dataset then
            // comes from the repository.
            if (module != null && module.getString("properties") != null && !module.getString("properties").isEmpty()) {
                JSONObject properties = JSON.parseObject(module.getString("properties"));
                properties.put("id", copy.get("id"));
                properties.put("moduleId", copy.get("moduleId"));
                copy = properties;
            }
            // A failure flag from an earlier run is cleared here, and calculate sets it again only
            // if the dataset still fails. Items with no dataset therefore always come back without
            // "error".
            copy.remove("error");
            moduleList.add(copy);
        }
        // With null settings calculate computes every item that has a dataset, with no
        // module-range filter, no unit division and no rounding.
        calculate(moduleList, getParams(input.getDimensionInfos()), null);
        ModuleResetResult result = new ModuleResetResult();
        result.setReportId(input.getReportId());
        result.setChapterId(input.getChapterId());
        result.setModuleList(moduleList);
        // Content stays null unless both the reset-Word flag and a source URL are given.
        if (input.isResetWord() && input.getSourceUrl() != null) {
            result.setContent(DisclosureFileHelper.uploadTempFile(input.getSourceUrl(), input.getUrlPrefix(), input.getFileName(), true));
        }
        return result;
    }

    /** The members of the report's dimensions by short number (upper case), as a dataset's $Cur/$Curs variables take them. */
    public static Map<String, Set<String>> getParams(List<DimensionInfo> dims) {
        // Maps an upper-cased dimension short number to the set of its member numbers.
        Map<String, Set<String>> params = new HashMap<>();
        // A null dimension list gives an empty map.
        for (DimensionInfo dim : dims == null ? new ArrayList<DimensionInfo>() : dims) {
            Set<String> numbers = new HashSet<>();
            for (DimMemberInfo member : dim.getMembers()) {
                // Members without a number are skipped, and duplicate numbers collapse in the set.
                if (member.getNumber() != null) {
                    numbers.add(member.getNumber());
                }
            }
            // A dimension counts only if it has a short number and at least one numbered member.
            // Two short numbers that differ only in case, such as "Entity" and "ENTITY", share one
            // key, and the later dimension replaces the earlier one.
            if (dim.getShortNumber() != null && !numbers.isEmpty()) {
                // A fixed locale keeps the upper-casing the same on every server, whatever the
                // default locale is.
                params.put(dim.getShortNumber().toUpperCase(Locale.ENGLISH), numbers);
            }
        }
        return params;
    }

    /** The kept items of a chapter ("items") with the results of their datasets for the members, as the generation settings ask. */
    public static String calculate(String items, Map<String, Set<String>> params, GenerateInputFormular formular) {
        // Null, blank or non-array text such as a JSON object is returned exactly as given.
        if (items == null || !items.trim().startsWith("[")) {
            return items;
        }
        List<JSONObject> list = JSON.parseArray(items, JSONObject.class);
        calculate(list, params, formular);
        // The list is serialized again, so the returned text carries the new "data", "value" and
        // "error" fields.
        return JSON.toJSONString(list);
    }

    /**
     * Puts the result of each item's dataset, for the members, in the item (see the class); with
     * generation settings, only the items whose type is in the module range, their numbers in the
     * unit ("unit": 0 yuan, 1 thousands, 2 ten thousands, 3 millions, 4 hundred millions) and
     * rounded to the decimals when asked.
     */
    public static void calculate(List<JSONObject> items, Map<String, Set<String>> params, GenerateInputFormular formular) {
        for (JSONObject item : items) {
            // An item is skipped when it has no dataset id. With settings, it is also skipped when
            // a non-empty module range does not contain the item's "type"; for example, range
            // ["table"] skips type "text". Skipped items keep their old value, data and error
            // unchanged.
            JSONObject dataset = item.getJSONObject("dataset");
            Long datasetId = dataset == null ? null : dataset.getLong("id");
            if (datasetId == null || formular != null && formular.getModuleRange() != null && !formular.getModuleRange().isEmpty()
                    && !formular.getModuleRange().contains(item.getString("type"))) {
                continue;
            }
            // Old results are removed before the computation, so a failed item ends with only
            // "error": true and no stale numbers.
            item.remove("value");
            item.remove("data");
            try {
                // scale changes map and list results in place and replaces a single number with
                // its scaled copy.
                Object result = scale(new PreviewDataSet(datasetId, params, false).getResult(), formular);
                // JSON.toJSON turns the result into JSON objects and arrays so that it serializes
                // with the item.
                item.put("data", JSON.toJSON(result));
                // Only a single-number result also fills "value"; a table or list result fills
                // "data" alone.
                if (result instanceof BigDecimal) {
                    item.put("value", result);
                }
                item.remove("error");
            } catch (RuntimeException e) {
                item.put("error", true);
            }
        }
    }

    /**
     * A unit code is an index into this array. Every divisor is a product of 2s and 5s, so
     * BigDecimal.divide always has an exact quotient and never throws for a non-terminating
     * result.
     */
    private static final BigDecimal[] UNITS = {BigDecimal.ONE, new BigDecimal(1000), new BigDecimal(10000), new BigDecimal(1000000), new BigDecimal(100000000)};

    /** The numbers of a result in the unit and decimals of the settings. */
    @SuppressWarnings("unchecked")
    private static Object scale(Object value, GenerateInputFormular formular) {
        // Without settings, or for other value types, the value comes back unchanged.
        if (formular != null && value instanceof BigDecimal) {
            // A null or empty unit means index 0, which divides by one. For example, 1234567 with
            // unit "1" becomes 1234.567, and with unit "3" it becomes 1.234567.
            BigDecimal number = ((BigDecimal) value).divide(UNITS[formular.getUnit() == null || formular.getUnit().isEmpty() ? 0 : Integer.parseInt(formular.getUnit())]);
            // Rounding is HALF_UP, so 1234.567 with 2 decimals becomes 1234.57. A decimal count
            // larger than the quotient's scale pads with zeros, and without decimalEnable the
            // exact quotient's scale is kept.
            return formular.isDecimalEnable() ? number.setScale(formular.getDecimal(), RoundingMode.HALF_UP) : number;
        } else if (formular != null && value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((key, v) -> scale(v, formular));
        } else if (formular != null && value instanceof List) {
            ((List<Object>) value).replaceAll(v -> scale(v, formular));
        }
        return value;
    }
}
