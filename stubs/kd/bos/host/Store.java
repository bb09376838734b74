/*
 * Keeps every entity's rows in static maps, each entity's rows in insertion order, and hands out
 * copies so callers never change stored rows. Saving assigns an id when the key is 0 and stamps
 * date fields. Queries test each row against QFilter trees, with comparisons done here.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the in-memory data store, rows by entity id. A stored row keeps a base-data
 * reference as the referenced id; rows handed out are copies, whose references resolve when read.
 * Filters are evaluated here on each row.
 */
public class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> ROWS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    // ids lie beyond int, as the platform's do (they stay Long through JSON)
    private static final AtomicLong IDS = new AtomicLong(100000000000L);

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, e -> {
            Meta meta = Meta.get(e);
            return meta == null ? new MainEntityType(e) : meta.createType();
        });
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    private static LinkedHashMap<Long, DynamicObject> rows(String entity) {
        // an entity kept in another's table (metadata "table") shares its rows
        Meta meta = Meta.get(entity);
        // An entity whose metadata names another "table" reads and writes that entity's map, so
        // both see the same rows and ids.
        return ROWS.computeIfAbsent(meta == null ? entity : meta.getTable(), e -> new LinkedHashMap<>());
    }

    public static synchronized void clear() {
        ROWS.clear();
    }

    /** The rows of every entity as they are now (stored rows are never changed in place). */
    public static synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new LinkedHashMap<>();
        ROWS.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    /** Puts back the rows of a snapshot: a rolled back transaction. */
    public static synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        ROWS.clear();
        ROWS.putAll(snapshot);
    }

    public static synchronized DynamicObject save(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        String entity = obj.getDataEntityType().getName();
        // fields of type "createdate" / "modifydate" take the time of the first / of each save, as on the platform
        obj.getDataEntityType().getProperties().forEach(p -> {
            String type = p instanceof DynamicProperty ? ((DynamicProperty) p).getType() : null;
            // && binds tighter than ||, so a "modifydate" field is stamped on every save, while a
            // "createdate" field is stamped only while it is still null.
            if ("modifydate".equals(type) || "createdate".equals(type) && obj.get(p.getName()) == null) {
                obj.set(p.getName(), new java.util.Date());
            }
        });
        rows(entity).put(DynamicObject.toLong(obj.getPkValue()), copy(obj, true));
        return obj;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return rows(entity).remove(DynamicObject.toLong(pk)) != null;
    }

    public static synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject row = rows(entity).get(DynamicObject.toLong(pk));
        return row == null ? null : copy(row, false);
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            DynamicObject c = copy(row, false);
            if (matches(c, filters)) {
                result.add(c);
            }
        }
        return result;
    }

    /** Copies a row; with flatten, base-data references become their ids, as the store keeps them. */
    private static DynamicObject copy(DynamicObject src, boolean flatten) {
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                rows.forEach(r -> copyRows.add(copy(r, flatten)));
                v = copyRows;
            } else if (v instanceof DynamicObject && flatten) {
                v = ((DynamicObject) v).getPkValue();
            }
            c.values().put(e.getKey(), v);
        }
        return c;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, QFilter f) {
        boolean result = false;
        for (Object value : pathValues(row, f.getProperty())) {
            // Nests fold left to right with no precedence: for a and b or c the result is (a and
            // b) or c.
            result = result || test(value, f.getCP(), f.getValue());
        }
        for (Object[] nest : f.getNests()) {
            boolean next = matches(row, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The values at a path; a path through an entry gives the value of each of its rows. */
    private static List<Object> pathValues(DynamicObject row, String path) {
        List<Object> values = new ArrayList<>();
        if (path.matches("\\d+")) {
            // a constant, as in the always-true "1 = 1"
            values.add(Long.valueOf(path));
            return values;
        }
        int dot = path.indexOf('.');
        Object head = dot < 0 ? null : row.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) head) {
                values.addAll(pathValues(r, path.substring(dot + 1)));
            }
            if (values.isEmpty()) {
                values.add(null);
            }
        } else {
            Object value = row.get(path);
            IDataEntityProperty p = row.getDataEntityType() == null ? null : row.getDataEntityType().getProperty(path);
            // an empty base-data field is stored as id 0, as on the platform
            boolean ref = p instanceof DynamicProperty && ((DynamicProperty) p).getRefEntity() != null;
            // When the reference resolves to nothing, the raw value stored under the lower-cased
            // key is used, and 0 is used when even that is absent.
            Object raw = ref && value == null ? row.values().get(path.toLowerCase()) : null;
            values.add(value == null && ref ? (raw != null ? raw : Long.valueOf(0L)) : value);
        }
        return values;
    }

    private static boolean test(Object left, String cp, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        switch (cp) {
            case "=":
                return compare(left, right) == 0;
            case "!=":
            case "<>":
                return compare(left, right) != 0;
            case ">":
                return left != null && compare(left, right) > 0;
            case ">=":
                return left != null && compare(left, right) >= 0;
            case "<":
                return left != null && compare(left, right) < 0;
            case "<=":
                return left != null && compare(left, right) <= 0;
            case "in":
                return contains(right, left);
            case "not in":
                return !contains(right, left);
            case "like":
                return left != null && Pattern.compile(toRegex(String.valueOf(right)), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                        .matcher(left.toString()).matches();
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                throw new UnsupportedOperationException("filter operator " + cp);
        }
    }

    private static String toRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (char ch : like.toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    private static boolean contains(Object values, Object item) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? java.util.Arrays.asList((Object[]) values)
                : values instanceof long[] ? java.util.Arrays.asList(java.util.Arrays.stream((long[]) values).boxed().toArray())
                : java.util.Collections.singletonList(values);
        for (Object v : list) {
            if (compare(item, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares two values, as numbers when both are numbers or numeric text; null sorts first. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(asBoolean(a), asBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        // Text is compared as a number only against an actual Number: compare(10, "9") is
        // positive, but compare("10", "9") compares the strings and is negative.
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean asBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Loads records as the user made them: {"entity id": [{"field": value, ...}, ...], ...}. A row
     * without "id" gets a new one; an entry field takes a list of rows.
     */
    public static void loadJson(String text) {
        JSONObject all = JSON.parseObject(text);
        for (String entity : all.keySet()) {
            JSONArray rows = all.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                save(fromJson(type(entity), rows.getJSONObject(i)));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            Object v = json.get(key);
            if (v instanceof JSONArray && obj.get(key) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (int i = 0; i < ((JSONArray) v).size(); i++) {
                    DynamicObject row = fromJson(rows.getDynamicObjectType(), ((JSONArray) v).getJSONObject(i));
                    if (row.getPkValue() == null) {
                        row.set("id", newId());
                    }
                    rows.add(row);
                }
            } else {
                // ids are long on the platform, however small the number in the file
                obj.set(key, "id".equals(key) && v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        return obj;
    }
}
