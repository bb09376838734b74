package kd.epm.far.business.common.business.export;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exports data entities through an import template: one column a template field (the template's
 * "fields", else every field of the entity), one line a row; the file goes to the temp file cache.
 */
public class ExportUtil {

    public static String export(DynamicObject[] dys, Object templateId, String routeAppId, String entity, String fileName) {
        DynamicObject template = QueryServiceHelper.queryOne("bos_importtemplate", "fields",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", templateId)});
        List<String> fields = new ArrayList<>();
        if (template != null && template.getString("fields") != null) {
            for (String f : template.getString("fields").split(",")) {
                fields.add(f.trim());
            }
        } else if (dys.length > 0) {
            for (IDataEntityProperty p : dys[0].getDataEntityType().getProperties()) {
                fields.add(p.getName());
            }
        }
        StringWriter out = new StringWriter();
        try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            printer.printRecord(fields);
            for (DynamicObject dy : dys) {
                List<Object> values = new ArrayList<>();
                for (String f : fields) {
                    Object v = dy.get(f);
                    values.add(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v);
                }
                printer.printRecord(values);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)), 10 * 1000);
    }
}
