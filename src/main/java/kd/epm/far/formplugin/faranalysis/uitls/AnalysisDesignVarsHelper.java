/*
 * Turns variable maps, as AnalysisVariableHelper.setVarStructure builds them, into the parameter
 * maps the designer and preview take. Each map copies the variable's texts, is marked as a var
 * parameter with no modified value and, for a member variable naming a dimension, gains that
 * dimension's id, entity and short number from the model.
 */
package kd.epm.far.formplugin.faranalysis.uitls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.far.business.common.enums.DmVariableTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;

/**
 * The variables of a board in the form of the parameters the designer and the preview dialog
 * take (entries of dimList: paramtype "var"; a member variable carries its dimension in dimid and
 * the dimension's member entity in dimentity).
 */
public class AnalysisDesignVarsHelper {

    public static List<Map<String, Object>> buildCommonVarParams(List<Map<String, String>> vars, Long dmModelId) {
        List<Map<String, Object>> params = new ArrayList<>(vars.size());
        List<DimensionInfo> dims = null;
        for (Map<String, String> var : vars) {
            Map<String, Object> param = new HashMap<>(var);
            param.put("paramtype", "var");
            param.put("modifyvalue", null);
            if (DmVariableTypeEnum.DIM.getIndex().equals(var.get("valuetype")) && var.get("disc_dim") != null) {
                // The model's dimensions are loaded once, on the first member variable, and
                // reused; with no member variable the model is never read.
                if (dims == null) {
                    dims = new ModelStrategyEx(dmModelId).getDim().getDimList();
                }
                for (DimensionInfo dim : dims) {
                    // Ids are compared as text because disc_dim holds the dimension id as a
                    // string.
                    if (String.valueOf(dim.getId()).equals(var.get("disc_dim"))) {
                        param.put("dimid", String.valueOf(dim.getId()));
                        param.put("dimentity", dim.getEntityName());
                        param.put("shortNumber", dim.getShortNumber());
                    }
                }
            }
            params.add(param);
        }
        return params;
    }
}
