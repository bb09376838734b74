/*
 * Hands the areas to the plug-in's dynamic-page update and then makes every element of those areas
 * visible. The plug-in passed in must implement DynamicPage, or the cast throws
 * ClassCastException.
 */
package kd.epm.far.business.epbs;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * Pages built at run time through the EPM base module.
 */
public class EPBSFormPageHelper {

    /**
     * Puts the areas' controls on the page of a dynamic page plug-in, each area in place of its
     * earlier content, and shows them.
     */
    public static void updatePage(AbstractFormPlugin plugin, IFormView view, List<Area> areas) {
        ((DynamicPage) plugin).updateDynamicPage(areas);
        // Runs after the update, so it acts on the controls the areas have just put on the page.
        // Each element's sign is the control key, and an area with no elements changes nothing.
        for (Area area : areas) {
            for (Element element : area.getElements()) {
                view.setVisible(true, element.getSign());
            }
        }
    }
}
