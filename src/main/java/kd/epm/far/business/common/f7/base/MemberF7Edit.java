/*
 * A base-data picker field fixed to one dimension of one model. The constructor limits its list,
 * setCustomFilter can replace that limit, and beforeF7Select adds the stored params each time the
 * picker opens.
 */
package kd.epm.far.business.common.f7.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The single-member picker of a dimension: it lists the members of the dimension in the model (or
 * those of its custom filter), and hands its parameters to the picker it opens.
 */
public class MemberF7Edit extends BasedataEdit implements IF7Operator {

    private final Map<String, Object> pickerParams;

    public MemberF7Edit(Long modelId, Long dimId, Map<String, Object> pickerParams) {
        this.pickerParams = pickerParams;
        setCustomFilter(new QFilter("model", "=", modelId).and("dimension", "=", dimId));
    }

    @Override
    public void setCustomFilter(QFilter filter) {
        // Replaces all filters with this one, so a custom filter drops the model and dimension
        // limit unless it includes them; the list wraps the fixed-size singleton in a mutable one.
        setQFilters(new ArrayList<>(Collections.singletonList(filter)));
    }

    @Override
    public BeforeF7SelectEvent beforeF7Select(ListShowParameter param, int row) {
        // For any key already in the show parameter, the value from pickerParams replaces it
        // before the base handling runs.
        param.getCustomParams().putAll(pickerParams);
        return super.beforeF7Select(param, row);
    }
}
