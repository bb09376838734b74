package kd.epm.far.business.common.variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.business.common.variable.dto.Variable;

/**
 * The variables of disclosure models (fidm_disc_variable: model, number, name, scope "1" global).
 */
public class VariableService {

    /** The variables of the model with these numbers in a scope, by number. */
    public static List<Variable> getVariables(Long modelId, Collection<String> numbers, String scope) {
        return query(new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers),
                new QFilter("scope", "=", scope)});
    }

    /** The variables of the model with these ids, by number. */
    public static List<Variable> getVariables(Long modelId, List<Long> ids) {
        return query(new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", ids)});
    }

    private static List<Variable> query(QFilter[] filters) {
        List<Variable> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fidm_disc_variable", "id,number,name", filters, "number")) {
            Variable variable = new Variable();
            variable.setId(row.getLong("id"));
            variable.setNumber(row.getString("number"));
            variable.setName(row.getString("name"));
            list.add(variable);
        }
        return list;
    }
}
