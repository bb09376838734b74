package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** Host stand-in: the data model of an open form. */
public interface IDataModel {
    Object getValue(String key);

    /** A field of an entry row. */
    Object getValue(String key, int row);

    void setValue(String key, Object value);

    /** Sets a field of an entry row. */
    void setValue(String key, Object value, int row);

    /** Starts loading data: changes made until endInit are not told to the plug-ins. */
    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void createNewData();

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    /** Deletes these rows of an entry. */
    void deleteEntryRows(String entryKey, int[] rows);

    /** Creates count new entry rows; gives their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);

    /** Keeps the model's data for the next request of the page. */
    void updateCache();

    /** The captions of the fields the user changed since the data was loaded or saved; empty when none. */
    String getChangeDesc();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    /** A field of the form's entity type (or null). */
    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String key);

    /** The row of an entry the user is on (focused). */
    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    /** Moves a row of an entry one place up, or down. */
    void moveEntryRowUp(String entryKey, int row);

    void moveEntryRowDown(String entryKey, int row);

    /** Keeps an entry's rows for the next request of the page. */
    void updateEntryCache(DynamicObjectCollection rows);
}
