/*
 * Builds, for each dimension an EB dataset expression names, the list of member maps that the
 * dimension view shows. Each comma-separated item is split into short number and members. The
 * short number is translated to a dimension number through shortNumberMap. Each member is filled
 * in by DatasetExpressionHelper.buildMemberMap, and its name is then taken from the EB service.
 */
package kd.epm.far.business.common.dataset.scene.eb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.eb.dto.EbMember;
import kd.epm.far.common.common.enums.RangeEnum;

/**
 * Reads the expressions of datasets on budgeting (EB) models, whose members are known by their
 * numbers.
 */
public class EBDatasetExpressionHelper {

    /**
     * The members of each dimension (by short number) an expression names, as member maps (see
     * DatasetExpressionHelper.buildMemberMap; the id of an EB member is its number). Items that name
     * no dimension, such as variables, are left out.
     */
    public static Map<String, List<Map<String, String>>> getEBExpressionDimList(String modelNumber, String ebDataset,
                                                                               String expression, Map<String, String> shortNumberMap) {
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        // A null expression gives an empty map, with no service calls.
        if (expression == null) {
            return result;
        }
        for (String item : expression.split(",")) {
            String[] parts = DatasetExpressionHelper.splitDimAndMemb(item.trim());
            String dimNumber = shortNumberMap.get(parts[0]);
            // An item without "." yields a single part, so it is skipped even if its whole text
            // happens to be a key of shortNumberMap.
            if (parts.length < 2 || dimNumber == null) {
                continue;
            }
            // Braces are cut off as the first and last characters. Example:
            // "ACT.{1001;1002.IChild}" gives the members 1001 and 1002.IChild.
            String members = parts[1].startsWith("{") ? parts[1].substring(1, parts[1].length() - 1) : parts[1];
            List<Map<String, String>> list = new ArrayList<>();
            for (String member : members.split(";")) {
                Map<String, String> map = new HashMap<>();
                // No model number is passed here. The id set by buildMemberMap is therefore
                // replaced below with the member number.
                DatasetExpressionHelper.buildMemberMap(parts[0], member, map, null, dimNumber,
                        DatasetExpressionHelper.ExpressoinPurpose.DIMANALYSIS.toString());
                String number = map.get("number");
                map.put("id", number);
                // If several EB members are returned, the last one sets the name and label. If
                // none are returned, the map keeps the name and label from buildMemberMap, for
                // example "1001" and "1001 1001".
                for (EbMember ebMember : EbServiceHelper.getMember(modelNumber, ebDataset, dimNumber, number, RangeEnum.VALUE_10)) {
                    map.put("name", ebMember.getName());
                    map.put("label", number + " " + ebMember.getName());
                }
                list.add(map);
            }
            // Keyed by short number, so a dimension named in two items keeps only the members of
            // the later item.
            result.put(parts[0], list);
        }
        return result;
    }
}
