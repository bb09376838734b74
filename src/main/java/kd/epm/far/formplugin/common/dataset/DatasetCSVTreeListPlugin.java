/*
 * Tree-list plugin that adds nothing and relies wholly on AbstractBaseDMListPlugin.
 */
package kd.epm.far.formplugin.common.dataset;

import kd.epm.far.formplugin.common.base.plugin.AbstractBaseDMListPlugin;

public class DatasetCSVTreeListPlugin extends AbstractBaseDMListPlugin {
}
