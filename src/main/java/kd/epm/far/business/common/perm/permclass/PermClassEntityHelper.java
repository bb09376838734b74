/*
 * Links objects to permission classes and works out a user's permission from them. Each object
 * (entity number plus data id) has at most one bcm_permclass_entity row per model and app. Saving
 * goes through saveClass, which updates the object's row or creates it. Reading goes either to one
 * object (getSinglePermission) or to every classed object of an entity (getPermissionMap); both
 * find the user through getPermission, which walks the class's entry rows. Most methods match the
 * model through a column the caller names (modelField), but the map and load methods always filter
 * on fidmmodel.
 */
package kd.epm.far.business.common.perm.permclass;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Permission classes of objects. A permission class (fidm_permclass) of a model and app lists
 * users with their permission: "1" none, "2" read only, "3" read and write; a user it does not list
 * has none. An object (an entity number and a data id) gets a class through a row of
 * bcm_permclass_entity; an object without a class is open to everyone.
 */
public class PermClassEntityHelper {

    private static final String PERM_CLASS = "fidm_permclass";

    private static final String PERM_CLASS_ENTITY = "bcm_permclass_entity";

    /**
     * The same name serves both as the form field that holds the picked class and as the column of
     * the class row, so one constant reads the choice and writes it.
     */
    private static final String PERM_CLASS_FIELD = "permclass";

    /** Permission of a user a class does not list. */
    private static final String NO_PERM = "1";

    /** Permission on an object without a class. */
    private static final String READ_WRITE = "3";

    /** The app of the disclosure objects. */
    private static final String FIDM_APP = "fidm";

    /**
     * Limits the picker of a permission class field to the classes of the model and app.
     */
    public static void setPermClassFilter(BasedataEdit edit, Object modelId, String modelField, String appId) {
        List<QFilter> filters = new ArrayList<>(2);
        // Both filters must hold, so the picker lists only classes of this model that also belong
        // to appId.
        filters.add(new QFilter(modelField, "=", DynamicObject.toLong(modelId)));
        filters.add(new QFilter("app", "=", appId));
        edit.setQFilters(filters);
    }

    /**
     * The row that gives the object its permission class in the model and app ("permclass.id"),
     * null when it has none.
     */
    public static DynamicObject getDiscPermissionClassEntity(String entityNumber, Long dataId, Long modelId,
                                                             String modelField, String appId) {
        // Reading permclass.id through the reference gives the class id without loading the class;
        // when no row matches all four filters the result is null.
        return QueryServiceHelper.queryOne(PERM_CLASS_ENTITY, "id,permclass.id",
                objectFilters(entityNumber, dataId, modelId, modelField, appId));
    }

    /**
     * Keeps the permission class of the model's "permclass" field as the saved object's class in
     * the model and app; an empty field leaves the object without a class.
     */
    public static void saveDiscPermClass(IDataModel model, String entityNumber, Long dataId, Long modelId,
                                         OperationStatus status, String modelField, String appId) {
        // A cleared field gives null, which is written to the row: the row stays but its class
        // becomes empty.
        DynamicObject permClass = (DynamicObject) model.getValue(PERM_CLASS_FIELD);
        saveClass(entityNumber, dataId, modelId, modelField, appId, permClass == null ? null : permClass.getPkValue());
    }

    /** Keeps the class (its id, none for null) of the object in the model and app. */
    private static void saveClass(String entityNumber, Long dataId, Long modelId, String modelField, String appId, Object permClassId) {
        // Loaded with loadSingle so the row can be changed and saved back; it uses the same four
        // filters as the readers, so a later read finds what is saved here.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(PERM_CLASS_ENTITY, "id,permclass",
                objectFilters(entityNumber, dataId, modelId, modelField, appId));
        // The four keys are written only when the row is created; an existing row keeps its keys
        // and only its class changes.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(PERM_CLASS_ENTITY);
            row.set("entityname", entityNumber);
            row.set("entityid", dataId);
            row.set(modelField, modelId);
            row.set("app", appId);
        }
        // A null class id leaves an empty class, which every reader treats like no row: read and
        // write in getSinglePermission, skipped in getPermissionMap, and no value shown in
        // loadPermClass.
        row.set(PERM_CLASS_FIELD, permClassId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * The user's permission on the objects of the entity that have a class in the model, by
     * permission: key "1" holds the ids the user may not see, "2" those the user may only read.
     */
    public static ArrayListMultimap<String, Long> getFIDMPermissionMap(String entityNumber, Long modelId, Long userId) {
        // The model column is fixed to fidmmodel and there is no app filter, so rows of every app
        // count; an object with rows in two apps appears once per row.
        return getPermissionMap(new QFilter[]{new QFilter("entityname", "=", entityNumber), new QFilter("fidmmodel", "=", modelId)}, userId);
    }

    /**
     * The user's permission on the objects of the entity that have a class in the model and app, by
     * permission: key "1" holds the ids the user may not see, "2" those the user may only read.
     */
    public static ArrayListMultimap<String, Long> getDiscPermissionMap(String entityNumber, Long modelId, long userId, String appId) {
        // Same as getFIDMPermissionMap with an app filter added, so only that app's rows count.
        return getPermissionMap(new QFilter[]{new QFilter("entityname", "=", entityNumber), new QFilter("fidmmodel", "=", modelId),
                new QFilter("app", "=", appId)}, userId);
    }

    /** The user's permission ("1" no access, "2" read only, ...) on each object whose class row the filters pick. */
    private static ArrayListMultimap<String, Long> getPermissionMap(QFilter[] filters, Long userId) {
        // Ids are grouped under the permission string their class gives the user. For example, a
        // class listing the user with "2" puts the object id under "2", a class not listing the
        // user puts it under "1", and one listing the user with "3" puts it under "3".
        ArrayListMultimap<String, Long> map = ArrayListMultimap.create();
        // load is used rather than query so that permclass comes back as an object whose
        // entryentity rows getPermission can walk.
        for (DynamicObject row : BusinessDataServiceHelper.load(PERM_CLASS_ENTITY, "entityid,permclass", filters)) {
            DynamicObject permClass = row.getDynamicObject(PERM_CLASS_FIELD);
            // Rows with an empty class are skipped, so objects without a class never appear in the
            // map.
            if (permClass != null) {
                map.put(getPermission(permClass, userId), row.getLong("entityid"));
            }
        }
        return map;
    }

    /**
     * Keeps the permission class of the model's "permclass" field as the saved object's class in
     * the model, for the disclosure app.
     */
    public static void savePermClass(IDataModel model, String entityNumber, Long dataId, Long modelId,
                                     OperationStatus status, String modelField) {
        // Same as saveDiscPermClass with the app fixed to the disclosure app.
        saveDiscPermClass(model, entityNumber, dataId, modelId, status, modelField, FIDM_APP);
    }

    /**
     * Keeps the "permclass" of a saved object (of a model: its "model" field) as its class in the
     * disclosure app.
     */
    public static void savePermClass(DynamicObject data, String modelField) {
        // Same as the three-argument saveDiscPermClass with the app fixed to the disclosure app.
        saveDiscPermClass(data, modelField, FIDM_APP);
    }

    /**
     * Keeps the "permclass" of a saved object (of a model: its "model" field) as its class in the
     * model and app; an object without the field, or with it empty, is left without a class.
     */
    public static void saveDiscPermClass(DynamicObject data, String modelField, String appId) {
        // containsProperty keeps types without a permclass field from failing; they save a null
        // class.
        Object permClass = data.containsProperty(PERM_CLASS_FIELD) ? data.get(PERM_CLASS_FIELD) : null;
        // The object's type name serves as the entity number and its primary key as the data id.
        // The model id always comes from the object's "model" field; modelField only names the
        // column of the class row. A permclass value that is a class object is saved by its
        // primary key, and any other value is passed on as it is.
        saveClass(data.getDataEntityType().getName(), DynamicObject.toLong(data.getPkValue()), DynamicObject.toLong(data.get("model")),
                modelField, appId, permClass instanceof DynamicObject ? ((DynamicObject) permClass).getPkValue() : permClass);
    }

    /**
     * Shows in the model's "permclass" field the class the object the form shows has in the model
     * (in any app).
     */
    public static void loadPermClass(IDataModel model, Object modelId) {
        DynamicObject data = model.getDataEntity();
        // There is no app filter, so an object with rows in several apps shows the class of
        // whichever row queryOne returns.
        DynamicObject row = QueryServiceHelper.queryOne(PERM_CLASS_ENTITY, "permclass.id", new QFilter[]{
                new QFilter("entityname", "=", data.getDataEntityType().getName()),
                new QFilter("entityid", "=", DynamicObject.toLong(data.getPkValue())),
                new QFilter("fidmmodel", "=", DynamicObject.toLong(modelId))});
        // An empty class reads as 0; the field is then left as it was rather than cleared.
        if (row != null && row.getLong("permclass.id") != 0L) {
            model.setValue(PERM_CLASS_FIELD, row.getLong("permclass.id"));
        }
    }

    /**
     * The user's permission on an object in the model and app: "1" none, "2" read only, "3" read
     * and write (also for an object without a class).
     */
    public static String getSingleDiscPermission(String entityNumber, Long dataId, Long modelId, long userId,
                                                 String modelField, String appId) {
        return getSinglePermission(objectFilters(entityNumber, dataId, modelId, modelField, appId), userId);
    }

    /**
     * The user's permission on an object in the model, whatever the app: as getSingleDiscPermission.
     */
    public static String getSingleFIDMPermission(String entityNumber, Long dataId, Long modelId, long userId, String modelField) {
        return getSinglePermission(new QFilter[]{new QFilter("entityname", "=", entityNumber), new QFilter("entityid", "=", dataId),
                new QFilter(modelField, "=", modelId)}, userId);
    }

    private static String getSinglePermission(QFilter[] filters, long userId) {
        // No row and a row with an empty class both end as "3", read and write.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(PERM_CLASS_ENTITY, "id,permclass", filters);
        DynamicObject permClass = row == null ? null : row.getDynamicObject(PERM_CLASS_FIELD);
        // For example, with class entries (user 100, "2") and (user 200, "1"), user 100 gets "2",
        // user 300 gets "1" because the class does not list them, and an object without a class
        // gives "3" to everyone.
        return permClass == null ? READ_WRITE : getPermission(permClass, userId);
    }

    private static String getPermission(DynamicObject permClass, Long userId) {
        // The first entry for the user wins; later entries for the same user are never reached.
        for (DynamicObject entry : permClass.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("user") == userId) {
                return entry.getString("permission");
            }
        }
        return NO_PERM;
    }

    private static QFilter[] objectFilters(String entityNumber, Long dataId, Long modelId, String modelField, String appId) {
        // These filters are the four keys of an object's row: entity, data id, model (in the named
        // column) and app.
        return new QFilter[]{new QFilter("entityname", "=", entityNumber), new QFilter("entityid", "=", dataId),
                new QFilter(modelField, "=", modelId), new QFilter("app", "=", appId)};
    }
}
