package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: queries on the in-memory store. A result row holds the selected fields under
 * their names ("a.b" paths through references, "x as y" aliases); a reference gives its id.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return query(entity, select, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = sorted(Store.query(entity, filters), orderBy);
        String[] fields = Arrays.stream(select.split(",")).map(String::trim).filter(f -> !f.isEmpty()).toArray(String[]::new);
        if (fields.length == 1 && fields[0].matches("(?i)(count|max)\\(\\w+\\)\\s+\\w+")) {
            // one aggregate, "count(f) alias" or "max(f) alias": a single row (max of no rows is null)
            String[] parts = fields[0].split("[()\\s]+");
            DynamicObjectType aggregate = new DynamicObjectType(entity);
            aggregate.addProperty(new DynamicProperty(parts[2], null, null));
            DynamicObject out = new DynamicObject(aggregate);
            out.set(parts[2], "count".equalsIgnoreCase(parts[0]) ? (Object) rows.size() : rows.stream().map(r -> r.get(parts[1]))
                    .filter(java.util.Objects::nonNull).max(Store::compare).orElse(null));
            return new DynamicObjectCollection(aggregate, null, java.util.Collections.singletonList(out));
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String f : fields) {
            type.addProperty(new DynamicProperty(alias(f), null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : rows) {
            // a field of an entry ("entry.field"): one row per entry row, as on the platform
            String entry = Arrays.stream(fields).map(f -> f.split("\\.")[0]).filter(e -> row.get(e) instanceof DynamicObjectCollection).findFirst().orElse(null);
            for (DynamicObject entryRow : entry == null || row.getDynamicObjectCollection(entry).isEmpty()
                    ? java.util.Collections.<DynamicObject>singletonList(null) : row.getDynamicObjectCollection(entry)) {
                if (top >= 0 && result.size() >= top) {
                    break;
                }
                DynamicObject out = new DynamicObject(type);
                for (String f : fields) {
                    String path = f.split("(?i)\\s+as\\s+")[0].trim();
                    Object v = entry != null && path.startsWith(entry + ".") ? (entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1))) : row.get(path);
                    kd.bos.dataentity.metadata.IDataEntityProperty p = v != null || path.contains(".") ? null : row.getDataEntityType().getProperty(path);
                    // an empty base-data field reads as id 0, a multi-language text as its text, as on the platform
                    boolean emptyRef = p instanceof DynamicProperty && ((DynamicProperty) p).getRefEntity() != null;
                    out.set(alias(f), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : emptyRef ? (Object) 0L
                            : v instanceof kd.bos.dataentity.entity.LocaleString ? v.toString() : v);
                }
                result.add(out);
            }
        }
        return result;
    }

    private static String alias(String field) {
        String[] parts = field.split("(?i)\\s+as\\s+");
        return parts[parts.length - 1].trim();
    }

    /** Sorts rows by "field [asc|desc], ...". */
    public static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Store.compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<DynamicObject> copy = new ArrayList<>(rows);
        copy.sort(cmp);
        return copy;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /** Whether the entity has a row of this id. */
    public static boolean exists(String entity, Object pk) {
        return Store.loadSingle(entity, pk) != null;
    }

    /** The rows as a data set, with the selected fields as query gives them. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new kd.bos.algo.DataSet(query(entity, select, filters, orderBy));
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int limit) {
        return sorted(Store.query(entity, filters), orderBy).stream().limit(limit < 0 ? Long.MAX_VALUE : limit)
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
