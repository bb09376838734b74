/*
 * Builds report names from a template's naming rule, one name for each chosen entity member.
 * createReportName sorts the rule entries by desq and, for each entity, joins the text that
 * ruleText returns for every entry. It falls back to the template name when the joined text is
 * empty. ruleText dispatches on the first three letters of the field name; a dimension entry reads
 * the matching F7 selection, while the entity entry uses the entity being named. checkReportName
 * only rejects a blank name.
 */
package kd.epm.far.business.fidm.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.f7.dto.MutilF7DimsionInfo;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.fidm.report.dto.ReportNameResult;
import kd.epm.far.business.fidm.template.DisclosureTemplateHelper;

/**
 * The names of the reports generated from a template, by its naming rule (entry
 * reportnamedefined in desq order): a dimension's member ("dim" + the dimension key, value type
 * number, name or both), a typed value ("val"), today's date ("dat", value type: the date format)
 * or the report's sequence ("dsq").
 */
public class DisclosureReportNameHelper {


    /** One name for each chosen entity, in their order; the template name when it has no rule. */
    public static List<ReportNameResult> createReportName(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> dims) {
        DynamicObject template = DisclosureTemplateHelper.getTemplate(templateId);
        // Copied so that sorting does not reorder the template's own collection.
        List<DynamicObject> rules = new ArrayList<>(template.getDynamicObjectCollection("reportnamedefined"));
        // Ascending desq fixes the join order: desq 1 a dimension entry and desq 2 a date entry
        // give the member number followed by the date.
        rules.sort((a, b) -> Integer.compare(a.getInt("desq"), b.getInt("desq")));
        List<DimMemberInfo> entities = new ArrayList<>();
        for (MutilF7DimsionInfo dim : dims) {
            // If several Entity selections exist, the last one wins. With none, entities stays
            // empty and no names are returned.
            if ("Entity".equalsIgnoreCase(dim.getDimensionInfo().getNumber())) {
                entities = dim.getMemberInfos();
            }
        }
        List<ReportNameResult> results = new ArrayList<>(entities.size());
        for (int i = 0; i < entities.size(); i++) {
            StringBuilder name = new StringBuilder();
            for (DynamicObject rule : rules) {
                // The sequence is 1-based: the third entity gets "3" from a dsq entry.
                name.append(ruleText(rule, dims, entities.get(i), i + 1));
            }
            ReportNameResult result = new ReportNameResult();
            // The template name is used when there are no rules or every rule yields an empty
            // string.
            result.setName(name.length() == 0 ? template.getString("name") : name.toString());
            result.setEntityMember(entities.get(i));
            // desq stores the 0-based index, one less than the sequence a dsq entry prints.
            result.setDesq(i);
            results.add(result);
        }
        return results;
    }

    /** Checks a typed report name: given. */
    public static void checkReportName(Long dmModelId, Long templateId, List<MutilF7DimsionInfo> dims, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请输入报告名称。", "DisclosureReportNameHelper_0", "epm-far-business"));
        }
    }

    private static String ruleText(DynamicObject rule, List<MutilF7DimsionInfo> dims, DimMemberInfo entity, int sequence) {
        String field = rule.getString("fieldname");
        String valueType = rule.getString("valuetype");
        // A field shorter than three characters has no type prefix and adds nothing.
        if (field == null || field.length() < 3) {
            return "";
        }
        switch (field.substring(0, 3)) {
            case "val":
                return rule.getString("value") == null ? "" : rule.getString("value");
            case "dat":
                // With no value type the pattern yyyyMMdd applies, giving eight digits of year,
                // month and day. The date is taken at call time.
                return new SimpleDateFormat(valueType == null || valueType.isEmpty() ? "yyyyMMdd" : valueType).format(new Date());
            case "dsq":
                return String.valueOf(sequence);
            case "dim":
                String dimKey = field.substring(3);
                for (MutilF7DimsionInfo dim : dims) {
                    // The key after "dim" is compared case-insensitively with the F7 sign, and
                    // selections without members are skipped.
                    if (dimKey.equalsIgnoreCase(dim.getF7Sgin()) && !dim.getMemberInfos().isEmpty()) {
                        // For the entity key the member is the entity being named; for any other
                        // dimension it is the first selected member.
                        DimMemberInfo member = "entity_f7".equalsIgnoreCase(dimKey) ? entity : dim.getMemberInfos().get(0);
                        // A value type of "name" gives the name, "numbername" the number followed
                        // directly by the name with no separator, and anything else the number.
                        return "name".equals(valueType) ? member.getName()
                                : "numbername".equals(valueType) ? member.getNumber() + member.getName() : member.getNumber();
                    }
                }
                return "";
            default:
                return "";
        }
    }
}
