/*
 * List plugin that supplies a MySingleListDataProvider as the list's data provider just before the
 * list creates one.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

public class DatasetSingleList extends AbstractBaseDMListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

		args.setListDataProvider(new MySingleListDataProvider());
	}


}
