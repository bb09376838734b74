package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Host stand-in: the main entity type of a form or bill. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The fields by key, those of the entries' rows too. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entry = p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                    ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getEntryType() : null;
            if (entry == null) {
                fields.put(p.getName(), p);
            } else {
                entry.getProperties().forEach(f -> fields.putIfAbsent(f.getName(), f));
            }
        }
        return fields;
    }
}
