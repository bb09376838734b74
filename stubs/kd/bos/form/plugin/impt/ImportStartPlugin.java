package kd.bos.form.plugin.impt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Host stand-in: the import start form. The user picks the import type ("importtype": new by
 * default, override, overridenew) and the file ("file": a JSON array of rows, one object of
 * field values each, in place of the spreadsheet, or a spreadsheet .xlsx as an import template's export writes it: a
 * column a field, "entry.field" for a field of an entry, a line with fields a new row, its entry rows on the lines from
 * its own) and clicks "btnok". The import runs the plug-ins the opener
 * named in the "plugins" parameter, into the bill "BillFormId"; the options are the form's
 * parameters and the import type. The form then shows how many rows were imported and why each
 * failed row failed.
 */
public class ImportStartPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String file = (String) getModel().getValue("file");
        if (file == null || file.isEmpty()) {
            getView().showTipNotification("choose the file to import");
            return;
        }
        List<JSONObject> rows;
        try {
            rows = file.endsWith(".xlsx") ? readSheet(file)
                    : JSON.parseArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), JSONObject.class);
        } catch (IOException e) {
            getView().showErrorNotification("cannot read " + file);
            return;
        }
        Map<String, Object> option = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        option.put("importtype", getModel().getValue("importtype"));
        ImportLogger logger = new ImportLogger();
        ImportContext ctx = new ImportContext(getView().getFormShowParameter().getCustomParam("BillFormId"),
                getView().getFormShowParameter().getCustomParam("ServiceAppId"), option, rows, logger);
        List<Map<String, Object>> plugins = getView().getFormShowParameter().getCustomParam("plugins");
        for (Map<String, Object> plugin : plugins) {
            try {
                BatchImportPlugin importer = (BatchImportPlugin) Class.forName((String) plugin.get("ClassName")).getDeclaredConstructor().newInstance();
                importer.setContext(RequestContext.get(), ctx, new ArrayList<>()).importData();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("import plug-in " + plugin.get("ClassName"), e);
            }
        }
        getView().showMessage("imported " + logger.getImported() + ", failed " + logger.getFailures().size());
        logger.getFailures().forEach((row, message) -> getView().showErrorNotification("row " + row + ": " + message));
    }

    /** The rows of the first sheet of a spreadsheet (see the class). */
    private static List<JSONObject> readSheet(String file) throws IOException {
        List<JSONObject> rows = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(new java.io.File(file))) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Row head = sheet.getRow(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                JSONObject fields = new JSONObject();
                Map<String, JSONObject> entries = new HashMap<>();
                for (int c = 0; sheet.getRow(r) != null && c < head.getLastCellNum(); c++) {
                    String value = formatter.formatCellValue(sheet.getRow(r).getCell(c));
                    String[] path = head.getCell(c).getStringCellValue().split("\\.", 2);
                    if (!value.isEmpty() && path.length == 1) {
                        fields.put(path[0], value);
                    } else if (!value.isEmpty()) {
                        entries.computeIfAbsent(path[0], k -> new JSONObject()).put(path[1], value);
                    }
                }
                if (!fields.isEmpty() || rows.isEmpty()) {
                    rows.add(fields);
                }
                JSONObject row = rows.get(rows.size() - 1);
                entries.forEach((entry, values) -> {
                    if (row.getJSONArray(entry) == null) {
                        row.put(entry, new com.alibaba.fastjson.JSONArray());
                    }
                    row.getJSONArray(entry).add(values);
                });
            }
        }
        return rows;
    }
}
