package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

/**
 * Host stand-in: one data entity. Values are kept by property name; a base-data field may hold the
 * referenced id, which is resolved from the store when read, so "a.b" paths reach its fields.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An entity of no type yet (values by name only). */
    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase()) || (type != null && type.getProperty(name) != null);
    }

    /**
     * In this stub, a name that is neither held nor declared gives null; the platform throws for a
     * property its type lacks.
     */
    public Object get(String name) {
        String key = name.toLowerCase();
        String refName = key.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (refName != null && type != null && type.getProperty(name) == null && type.getProperty(refName) != null) {
            // "x_id": the id that base-data field x holds
            Object ref = get(refName);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (values.containsKey(key) || name.indexOf('.') < 0) {
            Object v = values.get(key);
            IDataEntityProperty p = type == null ? null : type.getProperty(name);
            if (p instanceof DynamicProperty) {
                DynamicProperty dp = (DynamicProperty) p;
                if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection) && dp.getRefEntity() != null && !"0".equals(v.toString())) {
                    String refType = dp.getRefTypeField() == null ? null : getString(dp.getRefTypeField());
                    Object id = v;
                    v = Store.loadSingle(refType == null ? dp.getRefEntity() : refType, v);
                    // a reference to a deleted row keeps its id, as the platform's column does
                    values.put(key, v == null ? id : v);
                } else if (v == null && dp.getEntryType() != null) {
                    v = new DynamicObjectCollection(dp.getEntryType(), this);
                    values.put(key, v);
                } else if (v instanceof String && "multilang".equals(dp.getType())) {
                    // a multi-language text field gives its text as such
                    v = new OrmLocaleValue((String) v);
                }
            }
            return v;
        }
        if (type != null && type.getProperty(name) instanceof DynamicProperty) {
            // a field of a part of the row (declared as "part.field") that the row does not hold: its default
            return ((DynamicProperty) type.getProperty(name)).getDefaultValue();
        }
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    /** The value of the property at this place among the type's properties. */
    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /**
     * In this stub, any name is stored without checking the type; the platform throws for a
     * property its type lacks.
     */
    public void set(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** The text of the property at this place among the type's properties. */
    public String getString(int index) {
        return getString(type.getProperties().get(index).getName());
    }

    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(int index) {
        return getInt(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A text field in the current language. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return Long.parseLong(v.toString().trim());
    }

    /** Stored rows of one entity with the same id are equal, as the platform's references to one row are. */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof DynamicObject && key() != this && key().equals(((DynamicObject) o).key());
    }

    @Override
    public int hashCode() {
        return key() == this ? System.identityHashCode(this) : key().hashCode();
    }

    private Object key() {
        Object pk = getPkValue();
        return pk == null || "".equals(pk) || "0".equals(pk.toString()) ? this : type + "#" + pk;
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}
