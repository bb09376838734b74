package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;

/**
 * Host stand-in: one import started from the import start form: the bill imported into, the app,
 * the options (the start form's parameters and the user's choices, such as "importtype"), the
 * rows of the uploaded file and the log of the rows that failed.
 */
public class ImportContext {
    private final String billFormId;
    private final String appId;
    private final Map<String, Object> option;
    private final List<JSONObject> rows;
    private final ImportLogger logger;

    public ImportContext(String billFormId, String appId, Map<String, Object> option, List<JSONObject> rows, ImportLogger logger) {
        this.billFormId = billFormId;
        this.appId = appId;
        this.option = option;
        this.rows = rows;
        this.logger = logger;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getAppId() {
        return appId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<JSONObject> getRows() {
        return rows;
    }

    public ImportLogger getLogger() {
        return logger;
    }
}
