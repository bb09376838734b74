/*
 * Restricts the scheme list by appending a model filter to the filters the base class sets.
 */
package kd.epm.far.formplugin.faranalysis.pivot.uitls;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;

/**
 * 切换方案：透视分析打开的方案列表（far_pivotscheme_list），列出其体系（modelId）的方案
 */
public class PivotSchemeListPlugin extends AbstractBaseListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added after super.setFilter, so the base filters stay in place and this one narrows them
        // further.
        e.getQFilters().add(new QFilter("model", "=", getFormCustomParam("modelId")));
    }
}
