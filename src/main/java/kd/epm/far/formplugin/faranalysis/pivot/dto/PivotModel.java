/*
 * Serializable carrier the pivot table is built from. Constructors fill the column list and rows,
 * and optionally the scheme id. The layout objects are set afterwards through setters.
 */
package kd.epm.far.formplugin.faranalysis.pivot.dto;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * What the pivot table draws: the scheme (id), its layout (fields: rows, columns, values; config),
 * the columns of the data and the data rows.
 */
public class PivotModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Left null by every constructor, as is config, until the setters are called.
     */
    private JSONObject fields;
    private JSONObject config;
    private List<ColsField> meta;
    /**
     * Typed as Object so any row structure can pass through; nothing here checks that it matches
     * meta.
     */
    private Object data;

    public PivotModel() {
    }

    public PivotModel(List<ColsField> meta, Object data) {
        this.meta = meta;
        this.data = data;
    }

    public PivotModel(String id, List<ColsField> meta, Object data) {
        this.id = id;
        this.meta = meta;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getFields() {
        return fields;
    }

    public void setFields(JSONObject fields) {
        this.fields = fields;
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public List<ColsField> getMeta() {
        return meta;
    }

    public void setMeta(List<ColsField> meta) {
        this.meta = meta;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
