/*
 * List plugin for dataset schemes that shows only rows with status 1 and supplies its own list
 * data provider.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

/**
 * 数据取数列表界面插件
 * 
 */
public class DatasetList extends AbstractBaseDMListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //只显示正常状态下的数据集方案
        e.getQFilters().add(new QFilter("status","=","1"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default data provider on every list load.
        args.setListDataProvider(new MyListDataProvider());
    }
}
