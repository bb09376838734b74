package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** EPM base module replacement: a container of a form (by key) and the elements put in it at run time. */
public class Area implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final List<Element> elements = new ArrayList<>();

    public Area(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Element> getElements() {
        return elements;
    }

    public void addElement(Element element) {
        elements.add(element);
    }
}
