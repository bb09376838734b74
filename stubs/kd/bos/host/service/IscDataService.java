package kd.bos.host.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Integration platform stand-in (IscDataService): the data of its objects (isc_metadata_schema),
 * of the consolidation product's integration data sources (bcm_isdatasource) and of the EPM
 * data platform's data models that vouchers are read from (epdm_dm). Their rows are
 * kept in the store as isc_objectdata records (loadable with the console's --data): "object", the
 * id of the object or source, and the row's fields by number.
 */
public class IscDataService {

    /** The rows of an object or source: field number to value. */
    public static List<Map<String, Object>> queryData(Long objectId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : Store.query("isc_objectdata", new QFilter[]{new QFilter("object", "=", objectId)})) {
            Map<String, Object> row = new LinkedHashMap<>(record.values());
            row.remove("id");
            row.remove("object");
            rows.add(row);
        }
        return rows;
    }
}
