/*
 * Checks the compliance validations of chapter items. getValidItems picks the items that carry at
 * least one rule, and check evaluates every rule of every such item against the item's "value" and
 * returns one result per rule. check reads "validations" without a null test, so callers pass it
 * the list getValidItems produced.
 */
package kd.epm.far.business.fidm.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.far.business.fidm.module.calculate.var.dto.ValidationCheckResult;

/**
 * Compliance validations of the components of a report chapter: an item's "validations" are rules
 * {id, name, min, max} on its number "value"; a rule passes when the value is within its bounds.
 */
public class ReportValidationResetService {

    /** The items that have validations. */
    public static List<JSONObject> getValidItems(JSONArray itemList) {
        List<JSONObject> result = new ArrayList<>();
        // A null item array gives an empty list.
        for (int i = 0; itemList != null && i < itemList.size(); i++) {
            JSONObject item = itemList.getJSONObject(i);
            JSONArray validations = item.getJSONArray("validations");
            // Items whose "validations" is missing or an empty array are left out.
            if (validations != null && !validations.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    /** The result of each validation of the items. */
    public static List<ValidationCheckResult> check(List<JSONObject> items) {
        List<ValidationCheckResult> results = new ArrayList<>();
        for (JSONObject item : items) {
            // The value is read once as a BigDecimal and compared against every rule of the item.
            BigDecimal value = item.getBigDecimal("value");
            JSONArray validations = item.getJSONArray("validations");
            // Requires a non-null "validations" array, which getValidItems guarantees.
            for (int i = 0; i < validations.size(); i++) {
                JSONObject rule = validations.getJSONObject(i);
                ValidationCheckResult result = new ValidationCheckResult();
                result.setId(rule.getString("id"));
                result.setName(rule.getString("name"));
                // Both bounds are inclusive and a missing bound is open. With min 0 and max 100,
                // the value 100 passes and 100.01 fails. An item without a "value" fails every one
                // of its rules.
                boolean pass = value != null && (rule.getBigDecimal("min") == null || value.compareTo(rule.getBigDecimal("min")) >= 0)
                        && (rule.getBigDecimal("max") == null || value.compareTo(rule.getBigDecimal("max")) <= 0);
                result.setPass(pass);
                // A passing rule gets an empty message. A failing one gets the localized text
                // filled with the item name, the value and the rule name, in that order.
                result.setMessage(pass ? "" : String.format(ResManager.loadKDString("“%1$s”的值%2$s不符合校验“%3$s”。",
                        "ReportValidationResetService_0", "epm-far-business"), item.getString("name"), value, rule.getString("name")));
                results.add(result);
            }
        }
        return results;
    }
}
