/*
 * Reads a model's board variables from fidm_disc_variable and flattens each row into a map of
 * strings. One query picks global variables by scope, the other one board's variables by
 * chapterid, both ordered by number. Both pass through setVarStructure, which stamps every map
 * with the scope the caller names, since scope itself is not among the selected fields.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The variables of an analysis board (fidm_disc_variable: model, number, name, scope, valuetype,
 * defaultvalue, disc_dim for a member variable, chapterid for a board's own variable).
 */
public class AnalysisVariableHelper {

    private static final String ENTITY = "fidm_disc_variable";
    private static final String FIELDS = "id,number,name,valuetype,defaultvalue,disc_dim";

    /** The scopes of a variable. */
    public enum VariableType {
        /** A variable of the whole model. */
        GLOBAL("1"),
        /** A variable of one board (its chapter). */
        LOCAL("2");

        private final String type;

        VariableType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /** The model's global variables. */
    public static List<Map<String, String>> getGlobalVariableList(Long dmModelId) {
        return setVarStructure(QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("model", "=", dmModelId),
                new QFilter("scope", "=", VariableType.GLOBAL.getType())}, "number"), dmModelId, VariableType.GLOBAL.getType());
    }

    /** The variables of one board (chapter) of the model. */
    public static List<Map<String, String>> getChapterVariableList(Long dmModelId, Long chapterId) {
        // This query filters by chapterid alone, not by scope, yet every row it returns is
        // labelled LOCAL.
        return setVarStructure(QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("model", "=", dmModelId),
                new QFilter("chapterid", "=", chapterId)}, "number"), dmModelId, VariableType.LOCAL.getType());
    }

    /** The variables as texts: id, number, name, valuetype, defaultvalue, disc_dim (dimension id) and scope. */
    public static List<Map<String, String>> setVarStructure(DynamicObjectCollection rows, Long modelId, String type) {
        List<Map<String, String>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, String> var = new HashMap<>(8);
            var.put("id", row.getString("id"));
            var.put("number", row.getString("number"));
            var.put("name", row.getString("name"));
            var.put("valuetype", row.getString("valuetype"));
            // A missing default becomes an empty string, so the map never holds null for
            // defaultvalue.
            var.put("defaultvalue", row.getString("defaultvalue") == null ? "" : row.getString("defaultvalue"));
            Object dim = row.get("disc_dim");
            // disc_dim may come back as a referenced object or as its raw id; either way only the
            // primary key is kept.
            if (dim instanceof DynamicObject) {
                dim = ((DynamicObject) dim).getPkValue();
            }
            // No dimension and the id 0 both become null, so a later test of disc_dim != null, as
            // in buildCommonVarParams, passes only for a nonzero dimension id.
            var.put("disc_dim", dim == null || "0".equals(String.valueOf(dim)) ? null : String.valueOf(dim));
            var.put("scope", type);
            list.add(var);
        }
        return list;
    }
}
