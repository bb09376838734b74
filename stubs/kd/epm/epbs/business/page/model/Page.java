package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;

/** EPM base module replacement: what a dynamic page adds to its form: entries whose columns come at run time. */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<DynamicEntry> entries = new ArrayList<>();

    public void addEntry(DynamicEntry entry) {
        entries.removeIf(e -> e.getKey().equals(entry.getKey()));
        entries.add(entry);
    }

    public List<DynamicEntry> getEntries() {
        return entries;
    }

    /** Shows the page on the form: each entry's columns join the form's data model. */
    public void updatePage(IFormView view) {
        entries.forEach(entry -> entry.addTo(view.getModel().getDataEntityType().getProperties()));
    }
}
