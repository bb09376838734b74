package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Store;

/**
 * Host stand-in: the data model of an open form, one data entity of the form's entity type.
 * Setting a base-data field takes the referenced row or its id; a changed value is told to the
 * form's plug-ins (propertyChanged).
 */
public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();
    private boolean initializing;
    private final List<Consumer<PropertyChangedArgs>> changeListeners = new ArrayList<>();
    /** The row of each entry that the user works in (the entry's current row). */
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        changeListeners.add(listener);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataChanged = false;
    }

    /** Binds a stored row, as a bill or base-data form opened with its id. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // This stub ignores includeEntry and always returns the same entity with its entries,
        // while on the platform the flag chooses whether entry rows are included.
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        if (type.getProperty(key) == null) {
            // a field of an entry: its value in the entry's current row
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).getEntryType() != null
                        && ((DynamicProperty) p).getEntryType().getProperty(key) != null) {
                    return getValue(key, getEntryCurrentRowIndex(p.getName()));
                }
            }
        }
        return text(type.getProperty(key), dataEntity.get(key));
    }

    /** An empty text field reads as "", as on the platform. */
    private static Object text(IDataEntityProperty p, Object value) {
        return value == null && p instanceof DynamicProperty && "text".equals(((DynamicProperty) p).getType())
                && ((DynamicProperty) p).getRefEntity() == null ? "" : value;
    }

    /** A value as the field holds it: a combo field the text of its item's value, a boolean field a Boolean, an integer field an Integer. */
    private static Object typed(IDataEntityProperty property, Object value) {
        String fieldType = property instanceof DynamicProperty ? ((DynamicProperty) property).getType() : null;
        if (value == null && property instanceof DynamicProperty) {
            // a field emptied holds its default value
            return ((DynamicProperty) property).getDefaultValue();
        }
        if (value != null && "combo".equals(fieldType)) {
            return value.toString();
        }
        if (value instanceof String && "integer".equals(fieldType)) {
            return Integer.valueOf((String) value);
        }
        return value instanceof String && "boolean".equals(fieldType) ? Boolean.valueOf((String) value) : value;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key, int row) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty entry = p instanceof DynamicProperty ? (DynamicProperty) p : null;
            if (entry != null && entry.getEntryType() != null && entry.getEntryType().getProperty(key) != null) {
                DynamicObject rowEntity = getEntryRowEntity(entry.getName(), row);
                return rowEntity == null ? null : text(entry.getEntryType().getProperty(key), rowEntity.get(key));
            }
        }
        throw new IllegalArgumentException("no entry field " + key + " on " + type.getName());
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty property = type.getProperty(key);
        if (property == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
            // "x_id": base-data field x set by the referenced id
            setValue(key.substring(0, key.length() - 3), value);
            return;
        }
        for (IDataEntityProperty p : property == null ? type.getProperties() : new ArrayList<IDataEntityProperty>()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getEntryType() != null
                    && ((DynamicProperty) p).getEntryType().getProperty(key) != null) {
                // a field of an entry: set in the entry's current row
                setValue(key, value, getEntryCurrentRowIndex(p.getName()));
                return;
            }
        }
        if (property == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        Object newValue = typed(property, value);
        if (property instanceof DynamicProperty && ((DynamicProperty) property).getRefEntity() != null) {
            if (value == null || "".equals(value) || "0".equals(value.toString())) {
                newValue = null;
            } else if (value instanceof Object[]) {
                // a field of several base-data items set by their ids: a row per item, the item under "fbasedataid"
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
                for (Object id : (Object[]) value) {
                    DynamicObject row = new DynamicObject();
                    row.set("fbasedataid", Store.loadSingle(((DynamicProperty) property).getRefEntity(), id));
                    row.set("fbasedataid_id", id);
                    rows.add(row);
                }
                newValue = rows;
            } else if (!(value instanceof DynamicObject)) {
                newValue = Store.loadSingle(((DynamicProperty) property).getRefEntity(), value);
            }
        }
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, newValue);
        if (Store.compare(oldValue, newValue) != 0 && !initializing) {
            dataChanged = true;
            changedFields.add(property.getDisplayName().getLocaleValue());
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(0, dataEntity, oldValue, newValue)});
            new ArrayList<>(changeListeners).forEach(l -> l.accept(args));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject newRow = getEntryEntity(entryKey).addNew();
        newRow.set("id", Store.newId());
        // a new row's fields hold their default values
        newRow.getDataEntityType().getProperties().forEach(p -> {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                newRow.set(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        });
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> deleted = new ArrayList<>();
        for (int row : rows) {
            deleted.add(entry.get(row));
        }
        entry.removeAll(deleted);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty entry = p instanceof DynamicProperty ? (DynamicProperty) p : null;
            if (entry != null && entry.getEntryType() != null && entry.getEntryType().getProperty(key) != null) {
                // Unlike the header-field path of setValue, a change to an entry field here tells
                // no propertyChanged listener and leaves dataChanged and getChangeDesc as they
                // were, while on the platform an entry cell's change also reaches the plug-ins,
                // with its row index in the change set.
                getEntryRowEntity(entry.getName(), row).set(key, typed(entry.getEntryType().getProperty(key), value));
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + key + " on " + type.getName());
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** Creates count new entry rows; gives their indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Creates one entry row for each row of values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        for (java.util.Map<String, Object> row : values.getRows()) {
            DynamicObject entryRow = getEntryRowEntity(entryKey, createNewEntryRow(entryKey));
            row.forEach(entryRow::set);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** In one process the model stays as it is between requests: nothing to keep. */
    @Override
    public void updateCache() {
    }

    /** In one process the entry's rows stay as they are: nothing to keep. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.getProperty(key);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /** Puts a new row at this place of an entry. */
    public void insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        newRow.set("id", Store.newId());
        rows.add(Math.min(Math.max(row, 0), rows.size()), newRow);
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row > 0 && row < rows.size()) {
            rows.add(row - 1, rows.remove(row));
        }
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size() - 1) {
            rows.add(row + 1, rows.remove(row));
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changedFields);
    }

    @Override
    public String toString() {
        return Objects.toString(dataEntity);
    }
}
