/*
 * Maps a disclosure module's type code to a board component type by matching words in the
 * disclosure enum constant's name, and wraps the module in an anonymous AbstractCompoments
 * returning that type's number.
 */
package kd.epm.far.formplugin.faranalysis.components;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.far.business.far.enums.ModuleEnum;

/**
 * The component of a board a disclosure report's component (fidm_modulerepository) becomes, by its
 * type: a table, or a chart of the same kind (bar, line or pie).
 */
public class ComponentsFactory {

    public static AbstractCompoments getInstance(DynamicObject module) {
        // the module's type is a code of the disclosure components (e.g. "3" a pie): its name tells the kind
        kd.epm.far.business.common.enums.ModuleEnum kind = kd.epm.far.business.common.enums.ModuleEnum.getModuleByType(module.getString("type"));
        // An unknown type code gives an empty name, which matches no word and falls through to a
        // table.
        String type = kind == null ? "" : kind.name().toLowerCase();
        final ModuleEnum analysisType;
        // Order matters: pie and doughnut are tested before line and bar, so a name containing
        // both pie and bar becomes a pie.
        if (type.contains("pie") || type.contains("doughnut")) {
            analysisType = ModuleEnum.Analysis_CHART_PIE;
        } else if (type.contains("line")) {
            analysisType = ModuleEnum.Analysis_CHART_LINE;
        } else if (type.contains("bar") || type.contains("column") || type.contains("area")) {
            analysisType = ModuleEnum.Analysis_CHART_BAR;
        } else {
            // Anything not recognised as a chart, such as a text module, becomes a table.
            analysisType = ModuleEnum.Analysis_TABLE;
        }
        return new AbstractCompoments(module) {
            @Override
            protected String getAnalysisType() {
                return analysisType.getNumber();
            }
        };
    }
}
