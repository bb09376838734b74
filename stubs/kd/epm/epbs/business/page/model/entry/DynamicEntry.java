package kd.epm.epbs.business.page.model.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.epm.epbs.business.page.model.Element;

/** EPM base module replacement: an entry of a form (by key) whose columns are added at run time. */
public class DynamicEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final List<Element> elements = new ArrayList<>();

    public DynamicEntry(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }

    /** The form's entry of this key gets a copy of its row type with a field for each element (the shared type stays). */
    public void addTo(DataEntityPropertyCollection properties) {
        IDataEntityProperty entry = properties.get(key);
        if (!(entry instanceof DynamicProperty) || ((DynamicProperty) entry).getEntryType() == null) {
            throw new IllegalStateException("no entry " + key);
        }
        DynamicObjectType rowType;
        try {
            rowType = (DynamicObjectType) ((DynamicProperty) entry).getEntryType().clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (Element element : elements) {
            if (rowType.getProperty(element.getSign()) == null) {
                rowType.addProperty(element.createProperty());
            }
        }
        DynamicProperty copy = new DynamicProperty(key, "entry", null);
        copy.setEntryType(rowType);
        properties.set(properties.indexOf(entry), copy);
    }
}
