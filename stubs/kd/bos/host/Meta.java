/*
 * Reads a form or entity's metadata from a JSON resource on the class path and keeps one Meta per
 * id in a static cache. get falls back to the shared member-tree file for a member-tree id without
 * a file, and points that file's self-referring fields at the requested id. require turns a
 * missing file into an exception. createType turns the "fields" and "entries" sections into an
 * entity type, and each row type gets an "id" property first.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Host stand-in: the metadata of one form or entity, read from "metadata/ID.json" on the class
 * path. Keys: "kind" (form, bill, base; a bill or base entity keeps rows in the store), "app",
 * "name", "table" (the entity whose table keeps its rows; its own by default), "plugins" (plug-in class names), "fields" ({key: {"type", "ref", "control", "default"}};
 * "ref" names the referenced base-data entity (a file's own id: the entity read with it), "control" the class of a field's own editor,
 * "default" the value of new data, of a new entry row and of a field emptied (of a field "part.field" of a part of the row, its
 * value when the row holds none), "name" the caption; type "createdate"/"modifydate" takes the time of the first/each save; type "multilang" gives its text as an
 * OrmLocaleValue, "boolean" and "integer" hold a Boolean and an Integer, "text" (no type) reads as "" when empty, "attachment" holds attachments), "entries" ({key: {"fields", "control", "rows": the rows new data starts with}}),
 * "controls" ({key: {"type", "items"}} for tabs, toolbars and buttons; "tree" with "multi": true
 * for several ticked nodes, "custom", "billlist" with "columns": the field keys it shows and, on a
 * form that is not a list, "entity": the entity it lists; a class name for other controls) and
 * "operations" ({key: {"type", "permItem", "plugins"}}, "plugins": operation plug-in classes; type
 * "deleteentry" deletes rows of the operation's "entry").
 */
public class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();
    private final String id;
    private final JSONObject json;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public static Meta get(String id) {
        if (id == null) {
            return null;
        }
        // A missing file returns before the put, and the map holds no nulls, so an absent id is
        // looked up on the class path again on each call; listMeta's wrappers are never cached.
        Meta meta = CACHE.get(id);
        if (meta == null) {
            // a member entity of a consolidation or budgeting dimension without a file of its own has the user-defined one's shape
            String file = id.endsWith("membertree") && Meta.class.getClassLoader().getResource("metadata/" + id + ".json") == null
                    ? "bcm_userdefinedmembertree" : id;
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + file + ".json")) {
                if (in == null) {
                    return null;
                }
                // in the order the file gives (an entry's columns keep their order)
                meta = new Meta(id, JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField));
                // a field of the shared file referring to the file's own id refers to the entity it gives the shape of
                for (Object field : meta.section("fields").values()) {
                    if (file.equals(((JSONObject) field).getString("ref"))) {
                        ((JSONObject) field).put("ref", id);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("metadata " + id, e);
            }
            CACHE.put(id, meta);
        }
        return meta;
    }

    public static Meta require(String id) {
        Meta meta = get(id);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        return meta;
    }

    /** The metadata of the entity's list form: its "list" section, under the entity's id. */
    public Meta listMeta() {
        return new Meta(id, section("list"));
    }

    /** The metadata of another list form of the entity (metadata/FORMID.json), under the entity's id. */
    public Meta listMeta(String formId) {
        return new Meta(id, require(formId).json);
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return json.getString("kind") == null ? "form" : json.getString("kind");
    }

    public String getApp() {
        return json.getString("app");
    }

    public String getTable() {
        return json.getString("table") == null ? id : json.getString("table");
    }

    public String getName() {
        return json.getString("name") == null ? id : json.getString("name");
    }

    public List<String> getPlugins() {
        return json.containsKey("plugins") ? json.getJSONArray("plugins").toJavaList(String.class) : Collections.emptyList();
    }

    public JSONObject section(String key) {
        JSONObject s = json.getJSONObject(key);
        return s == null ? new JSONObject() : s;
    }

    /** The controls of the form: its fields, its entries and the other declared controls, by key. */
    public List<String> controlKeys() {
        List<String> keys = new ArrayList<>(section("fields").keySet());
        keys.addAll(section("entries").keySet());
        keys.addAll(section("controls").keySet());
        return keys;
    }

    /** The type of a control: a field's or entry's type, or a declared control's. */
    public String controlType(String key) {
        JSONObject field = section("fields").getJSONObject(key);
        if (field != null && field.getString("control") != null) {
            return field.getString("control");
        }
        if (field != null) {
            return field.getString("ref") != null ? "basedata" : "field";
        }
        if (section("entries").containsKey(key)) {
            // an entry shown otherwise than as a grid (a card entry) names its control's class
            String entryControl = section("entries").getJSONObject(key).getString("control");
            return entryControl != null ? entryControl : "entry";
        }
        JSONObject control = section("controls").getJSONObject(key);
        return control == null ? null : control.getString("type");
    }

    public MainEntityType createType() {
        MainEntityType type = new MainEntityType(id);
        addFields(type, section("fields"));
        for (Map.Entry<String, Object> e : section("entries").entrySet()) {
            DynamicProperty entry = new DynamicProperty(e.getKey(), "entry", null);
            DynamicObjectType rowType = new DynamicObjectType(e.getKey());
            addFields(rowType, ((JSONObject) e.getValue()).getJSONObject("fields"));
            entry.setEntryType(rowType);
            type.addProperty(entry);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null));
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject f = (JSONObject) e.getValue();
            DynamicProperty property = new DynamicProperty(e.getKey(), f.getString("type"), f.getString("ref"));
            // a field of several base-data types: "refType" names the field holding the row's entity
            property.setRefTypeField(f.getString("refType"));
            property.setDisplayName(f.getString("name"));
            property.setDefaultValue(f.get("default"));
            type.addProperty(property);
        }
    }
}
