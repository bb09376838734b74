/*
 * Reads and writes disclosure parameter rows in fidm_configsetting, where model 0 marks a global
 * parameter and any other id a model's own value. The preset list is parsed from a classpath JSON
 * resource on every call and supplies defaults, option lists and editor forms. repair seeds
 * missing global rows from it, and getItemByNumber falls back from a model's row to the global
 * one. save creates a missing model row by copying the global row's name and description. Reads
 * use QueryServiceHelper; rows that are written go through BusinessDataServiceHelper and
 * SaveServiceHelper.
 */
package kd.epm.far.business.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.common.enums.OpenWordEnum;

/**
 * The disclosure parameters, rows of fidm_configsetting: global ones have no model. The preset
 * parameters, their editors and options are in config/fidm_configsetting.json.
 */
public class DMConfigServiceHelper {

    private static final String ENTITY = "fidm_configsetting";

    /**
     * The fields read by getList; creator.name and modifier.name follow the user references.
     */
    private static final String SELECT = "number,name,config,configtext,description,creator.name,createtime,modifier.name,modifytime";

    /**
     * Whether a global parameter is on: its value is "1" or "true"; a missing parameter is off.
     */
    public static boolean getBoolByNumber(String number) {
        // Only the global row (model 0) is read, so a model's own value never affects this check.
        DynamicObject item = QueryServiceHelper.queryOne(ENTITY, "config",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", 0L)});
        if (item == null) {
            return false;
        }
        String config = item.getString("config");
        // "1" must match exactly, while "true" matches in any case; null or any other value, such
        // as "0" or "yes", counts as off.
        return "1".equals(config) || "true".equalsIgnoreCase(config);
    }

    /**
     * The way documents are edited (type of OpenWordEnum): the global parameter FIDM01 when it
     * names a known way, else the web editor.
     */
    public static String getAndCheckOpenWordEnum() {
        DynamicObject item = QueryServiceHelper.queryOne(ENTITY, "config",
                new QFilter[]{new QFilter("number", "=", "FIDM01"), new QFilter("model", "=", 0L)});
        String type = item == null ? null : item.getString("config");
        // Falls back to the web type when the row is missing, when its config is null or when it
        // names no known OpenWordEnum type.
        return OpenWordEnum.getByType(type) == null ? OpenWordEnum.WEB.getType() : type;
    }

    /**
     * The preset parameters, in their order.
     */
    public static JSONArray getPresets() {
        // The resource is read as UTF-8 and parsed afresh on every call, so each getPreset,
        // getConfigName and getConfigItem call repeats the parse; an IOException becomes an
        // IllegalStateException.
        try (InputStream in = DMConfigServiceHelper.class.getClassLoader().getResourceAsStream("config/fidm_configsetting.json")) {
            return JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject getPreset(String number) {
        JSONArray presets = getPresets();
        for (int i = 0; i < presets.size(); i++) {
            // The first preset with the number wins; a number that is not in the file gives null.
            if (presets.getJSONObject(i).getString("number").equals(number)) {
                return presets.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Adds each preset parameter that has no global row yet, with its default value.
     */
    public static void repair() {
        JSONArray presets = getPresets();
        List<DynamicObject> missing = new ArrayList<>();
        // Each preset costs one existence query on its global row; existing rows are left
        // untouched even when the preset's values differ.
        for (int i = 0; i < presets.size(); i++) {
            JSONObject preset = presets.getJSONObject(i);
            if (!QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("number", "=", preset.getString("number")),
                    new QFilter("model", "=", 0L)})) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("number", preset.getString("number"));
                row.set("name", preset.getString("name"));
                row.set("description", preset.getString("description"));
                row.set("config", preset.getString("config"));
                row.set("creator", RequestContext.get().getCurrUserId());
                row.set("modifier", RequestContext.get().getCurrUserId());
                row.set("createtime", new Date());
                row.set("modifytime", new Date());
                missing.add(row);
            }
        }
        // All missing rows are saved in one call, each with the preset's config as its value and
        // the current user and time as creator and modifier.
        SaveServiceHelper.save(missing.toArray(new DynamicObject[0]));
    }

    /**
     * The parameters of a model (0 for the global ones) in the app, in preset order: number,
     * name, shown value (configname), description, creator and modifier names, times.
     */
    public static List<Map<String, Object>> getList(Long modelId, String appId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, SELECT,
                new QFilter[]{new QFilter("model", "=", modelId == null ? 0L : modelId)}, "number");
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> item = new HashMap<>();
            item.put("number", row.getString("number"));
            item.put("name", nvl(row.getString("name")));
            // A choice parameter shows the name of its option instead of the stored value.
            item.put("configname", getConfigName(row.getString("number"), row.getString("config")));
            item.put("description", nvl(row.getString("description")));
            item.put("creator", nvl(row.getString("creator.name")));
            item.put("createtime", row.getDate("createtime"));
            item.put("modifier", nvl(row.getString("modifier.name")));
            item.put("modifytime", row.getDate("modifytime"));
            list.add(item);
        }
        return list;
    }

    /** The shown value of a parameter: the name of its chosen option, else the value itself. */
    private static String getConfigName(String number, String config) {
        JSONObject preset = getPreset(number);
        JSONArray items = preset == null ? null : preset.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            // Options are matched on their exact value text. With no match, or with no preset or
            // items, the stored value is shown, and a null value is shown as an empty string.
            if (items.getJSONObject(i).getString("value").equals(config)) {
                return items.getJSONObject(i).getString("name");
            }
        }
        return nvl(config);
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    /**
     * A parameter of a model (0 for the global ones): number, name, description, config and
     * configtext. A model without its own row gets the global one; an unknown parameter gives null.
     */
    public static Map<String, Object> getItemByNumber(Long modelId, String number) {
        DynamicObject row = getRow(modelId, number);
        // A model id other than null or 0 with no row of its own falls back to the global row; for
        // example, model 5 without an FIDM01 row returns the global FIDM01.
        if (row == null && modelId != null && modelId != 0L) {
            row = getRow(0L, number);
        }
        if (row == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>();
        item.put("number", row.getString("number"));
        item.put("name", nvl(row.getString("name")));
        item.put("description", nvl(row.getString("description")));
        item.put("config", nvl(row.getString("config")));
        item.put("configtext", nvl(row.getString("configtext")));
        return item;
    }

    private static DynamicObject getRow(Long modelId, String number) {
        // loadSingle returns a full data entity that save can change and store; a null model id
        // means the global row.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "number,name,description,config,configtext,model,modifier,modifytime",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId == null ? 0L : modelId)});
    }

    /**
     * The options of a choice parameter.
     */
    public static List<ComboItem> getConfigItem(String number) {
        JSONObject preset = getPreset(number);
        JSONArray items = preset == null ? null : preset.getJSONArray("items");
        List<ComboItem> comboItems = new ArrayList<>();
        for (int i = 0; items != null && i < items.size(); i++) {
            comboItems.add(new ComboItem(new LocaleString(items.getJSONObject(i).getString("name")),
                    items.getJSONObject(i).getString("value")));
        }
        return comboItems;
    }

    /**
     * Stores the value of a parameter of a model (0 for the global ones): updates its row, or adds
     * one for the model named as the global one. False for an unknown parameter.
     */
    public static boolean save(Long modelId, String number, String config, String configtext) {
        Long model = modelId == null ? 0L : modelId;
        DynamicObject row = getRow(model, number);
        // With no row for this model, the parameter must at least exist globally, since
        // getItemByNumber with 0 reads only the global row; otherwise nothing is saved and false
        // is returned.
        if (row == null) {
            Map<String, Object> item = getItemByNumber(0L, number);
            if (item == null) {
                return false;
            }
            // The new row copies its name and description from the global row and takes the target
            // model; the creator and creation time are set only here, when the row is created.
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("number", number);
            row.set("name", item.get("name"));
            row.set("description", item.get("description"));
            row.set("model", model);
            row.set("creator", RequestContext.get().getCurrUserId());
            row.set("createtime", new Date());
        }
        // The value, text, modifier and modification time are set on every save, whether the row
        // is new or existing.
        row.set("config", config);
        row.set("configtext", configtext);
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return true;
    }

    /**
     * Opens the editor of a parameter; the plug-in hears "fidm_configsetting" when it closes.
     */
    public static void openEidtView(IFormView view, AbstractFormPlugin plugin, Long modelId, String number) {
        JSONObject preset = getPreset(number);
        FormShowParameter param = new FormShowParameter();
        // The preset's form is the editor; a number with no preset opens the settings entity's own
        // form.
        param.setFormId(preset == null ? ENTITY : preset.getString("form"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("paramNumber", number);
        // The close callback carries the entity name as its action id, and the plugin receives it
        // under that id when the editor closes.
        param.setCloseCallBack(new CloseCallBack(plugin, ENTITY));
        view.showForm(param);
    }
}
