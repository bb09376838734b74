/*
 * Groups elements under one form container key so that a Page can take them all at once.
 * Page.addArea copies only the elements held at that moment, so elements added to the area
 * afterwards never reach the page.
 */
package kd.epm.far.business.common.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A container of a form (by key) that a dynamic page fills with elements.
 */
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

    /**
     * Returns the live list, so adding to it changes the area directly.
     */
    public List<Element> getElements() {
        return elements;
    }

    /** The elements added so far, in their order. */
    public List<Element> getElementListList() {
        return elements;
    }

    public void addElement(Element element) {
        elements.add(element);
    }
}
