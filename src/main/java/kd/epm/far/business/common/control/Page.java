/*
 * Collects elements and entries to add to a form at run time, then applies them in updatePage.
 * First the main fields join the form's entity type and their signs go to the page cache; next
 * each entry swaps its row type for an extended copy; last the view looks up each control by sign.
 * Properties are added to the live entity type of the view's model, so elements and entries must
 * be added before updatePage runs.
 */
package kd.epm.far.business.common.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.far.business.common.control.entry.DynamicEntry;

/**
 * The controls a dynamic page adds to a form; their fields join the form's entity type.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Element> elements = new ArrayList<>();

    private final List<DynamicEntry> entries = new ArrayList<>();

    private boolean changeable;

    public List<Element> getElements() {
        return elements;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    /** Puts an entry on the page: its elements become fields of the form's entry rows. */
    public void addEntry(DynamicEntry entry) {
        entries.add(entry);
    }

    /** Puts an area on the page: the elements it holds now join the page. */
    public void addArea(Area area) {
        // Copies the area's current elements; the area's key is not kept.
        elements.addAll(area.getElements());
    }

    /** Shows the page on the form: each element's field joins the form's data, its control the view. */
    public void updatePage(IFormView view) {
        // Both this step and the entry step read the properties of the view model's entity type,
        // so the fields go into the form's own type.
        cacheMainProp(view.getPageCache(), view.getModel().getDataEntityType().getProperties());
        entries.forEach(entry -> entry.cacheEntryProp(view.getModel().getDataEntityType().getProperties()));
        bindCtrlMapping(view);
    }

    /** Whether the page changes the form's data, so the data entity must be built first. */
    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public Element findElementBySign(String sign) {
        for (Element element : elements) {
            // Matching ignores case, so "ORG" finds the element with sign "org"; if two elements
            // share a sign, the first one wins.
            if (element.getSign().equalsIgnoreCase(sign)) {
                return element;
            }
        }
        return null;
    }

    /** Makes each element's control known to the view. */
    public void bindCtrlMapping(IFormView view) {
        // as on the platform, a control's key is its sign in lower case
        elements.forEach(e -> view.getControl(e.getSign().toLowerCase()));
    }

    /** Adds a field for each element to the entity type's properties, and remembers the signs. */
    public void cacheMainProp(IPageCache cache, DataEntityPropertyCollection properties) {
        List<String> signs = new ArrayList<>();
        for (Element element : elements) {
            // A sign already in the collection keeps its existing property, so a second call adds
            // nothing, though the sign is still listed.
            if (!properties.containsKey(element.getSign())) {
                properties.add(element.createProperty());
            }
            signs.add(element.getSign());
        }
        // Signs are stored joined by commas under "page_mainprops", e.g. "org,period" for two
        // elements.
        cache.put("page_mainprops", String.join(",", signs));
    }
}
