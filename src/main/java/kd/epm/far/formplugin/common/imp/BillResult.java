/*
 * Collects the outcome of saving one import row through setters and exposes it as a map; only id
 * can be read back directly.
 */
package kd.epm.far.formplugin.common.imp;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of saving one import row: its index among the rows kept for saving, number, id,
 * data, and whether it was saved (else why not).
 */
public class BillResult {

    private int index;

    private String number;

    /**
     * The field is spelled sucess, but toMap publishes it under the key "success".
     */
    private boolean sucess;

    private Map<String, Object> data;

    private Object id;

    private String message;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The result as the import reads it.
     */
    public Map<String, Object> toMap() {
        // All six fields go in under fixed keys, null ones included.
        Map<String, Object> map = new HashMap<>(8);
        map.put("index", index);
        map.put("number", number);
        map.put("success", sucess);
        // id is an Object, so the map holds whatever type was set.
        map.put("id", id);
        map.put("data", data);
        map.put("message", message);
        return map;
    }
}
