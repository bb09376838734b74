package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** Host stand-in: one row of an import file, its fields by key and its row number in the file. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
