package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Host stand-in: loads whole data entities from the in-memory store (selected fields or not). */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadSingle(entity, pk);
    }

    /**
     * The select list is ignored here and in the other overloads that take one: the whole stored
     * row comes back, where the platform loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * This stub keeps no cache, so each FromCache method here reads the store afresh, where the
     * platform serves these loads from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.loadSingle(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return Store.loadSingle(entity, pk);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.sorted(Store.query(entity, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        Store.query(entity, filters).forEach(r -> map.put(r.getPkValue(), r));
        return map;
    }

    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        List<DynamicObject> rows = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.loadSingle(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return Store.loadSingle(type.getName(), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        QueryServiceHelper.sorted(Store.query(entity, filters), orderBy).forEach(r -> map.put(r.getPkValue(), r));
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }
}
