/*
 * Fills an entry grid with import messages passed in by the opening form. The Msg_Map custom
 * parameter is Base64-deserialized into a string, parsed as JSON into a key-to-message map, and
 * each pair becomes one row of entryentity.
 */
package kd.epm.far.formplugin.common.dataset;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseListPlugin;

/**
 * 导入信息展示插件
 */
public class ImportInfoPlugin extends AbstractBaseListPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object msg = getView().getFormShowParameter().getCustomParam("Msg_Map");

        if(msg == null) {
            return;
        }

        String json = msg.toString();

        try {
            String decodelStr = (String) SerializationUtils.deSerializeFromBase64(json);

            Map<String,String> map = JSONObject.parseObject(decodelStr, Map.class);

            // Rows are created in one batch sized to the map, so index i reaches rows 0 to n-1;
            // e.g. three entries fill rows 0, 1 and 2. Decode or parse failures are caught before
            // any row exists.
            getModel().batchCreateNewEntryRow("entryentity",map.size());

            int i=0;
            for(Map.Entry<String,String> entry:map.entrySet()) {
                getModel().setValue("number",entry.getKey(),i);
                getModel().setValue("desption",entry.getValue(),i);
                i++;
            }

            getView().updateView("entryentity");

        }catch (Exception ex) {

        }




    }
}
