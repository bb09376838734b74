/*
 * Builds an .xlsx workbook from data entities in memory with Apache POI, saves the bytes to the
 * platform temp file cache and returns the cache URL. The column list comes first, from the import
 * template or from the first entity's type. Each entity then takes a block of lines starting after
 * the last line used, and each column writes down into that block.
 */
package kd.epm.far.business.common.business.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exports data entities through an import template as a spreadsheet (.xlsx): one column a template
 * field (the template's "fields", else every field of the entity; a field of an entry as
 * "entry.field"), one line a row, its entry rows on the lines from its own, its fields on the
 * first of them only; the file goes to the temp file cache.
 */
public class ExportUtil {

    public static String export(DynamicObject[] dys, Object templateId, String routeAppId, String entity, String fileName) {
        DynamicObject template = QueryServiceHelper.queryOne("bos_importtemplate", "fields",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", templateId)});
        // Each template field is trimmed, so spaces after the commas do not break the lookups.
        List<String> fields = new ArrayList<>();
        if (template != null && template.getString("fields") != null) {
            for (String f : template.getString("fields").split(",")) {
                fields.add(f.trim());
            }
        } else if (dys.length > 0) {
            // Without template fields, the columns come from the first entity only, and later
            // entities are read by the same names. An entry property expands to one column per
            // entry field, named entry.field.
            for (IDataEntityProperty p : dys[0].getDataEntityType().getProperties()) {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).getEntryType() != null) {
                    ((DynamicProperty) p).getEntryType().getProperties().forEach(e -> fields.add(p.getName() + "." + e.getName()));
                } else {
                    fields.add(p.getName());
                }
            }
        }
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            Row head = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                head.createCell(c).setCellValue(fields.get(c));
            }
            for (DynamicObject dy : dys) {
                int first = sheet.getLastRowNum() + 1;
                for (int c = 0; c < fields.size(); c++) {
                    // The limit of 2 splits only at the first dot, so a path has at most an entry
                    // name and a field name.
                    String[] path = fields.get(c).split("\\.", 2);
                    List<Object> values = new ArrayList<>();
                    if (path.length == 1) {
                        values.add(dy.get(path[0]));
                    } else {
                        // An entry column gives one value per entry row, written down the block
                        // from its first line; a plain field gives one value, on the first line
                        // only.
                        for (DynamicObject entry : (DynamicObjectCollection) dy.get(path[0])) {
                            values.add(entry.get(path[1]));
                        }
                    }
                    for (int r = 0; r < values.size(); r++) {
                        // Lines are reused across columns, so the longest entry sets how many
                        // lines the entity takes.
                        Row row = sheet.getRow(first + r) == null ? sheet.createRow(first + r) : sheet.getRow(first + r);
                        // A referenced data entity is written as its number.
                        Object v = values.get(r) instanceof DynamicObject ? ((DynamicObject) values.get(r)).getString("number") : values.get(r);
                        // Numbers become numeric cells and other values text; a null value leaves
                        // its cell empty, although its line still exists.
                        if (v instanceof Number) {
                            row.createCell(c).setCellValue(((Number) v).doubleValue());
                        } else if (v != null) {
                            row.createCell(c).setCellValue(String.valueOf(v));
                        }
                    }
                }
                // An entity that wrote no line still gets an empty one, so the next entity starts
                // below it and two entities never share a line.
                if (sheet.getRow(first) == null) {
                    sheet.createRow(first);
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                    new ByteArrayInputStream(out.toByteArray()), 10 * 1000);
        } catch (IOException e) {
            // An IOException from building or writing the workbook is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
