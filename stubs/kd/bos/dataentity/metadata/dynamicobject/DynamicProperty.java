package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a field of an entity, read from the form or entity metadata. A field with a
 * refEntity holds a base-data reference; a field of type "entry" holds rows of the entry type.
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private DynamicObjectType entryType;
    private String refTypeField;
    private String displayName;

    public DynamicProperty(String name, String type, String refEntity) {
        this.name = name;
        this.type = type == null ? "text" : type;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The field of the same row naming the referenced entity, for a field of several base-data types. */
    public String getRefTypeField() {
        return refTypeField;
    }

    public void setRefTypeField(String refTypeField) {
        this.refTypeField = refTypeField;
    }

    /** The caption of the field ("name" in the metadata), else its key. */
    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private Object defaultValue;

    /** The field's value when it holds nothing ("default" in the metadata), e.g. "" for a text that is never null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }
}
