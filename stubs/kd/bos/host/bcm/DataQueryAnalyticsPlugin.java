/*
 * On each button click, builds one CommandParam from the chosen model, the scheme ids and the
 * page's query fields. Sends it to the MainPage plug-ins of every open child view of form
 * bcm_far_pivot. dealMsg takes the first parameter of the reply as a map.
 */
package kd.bos.host.bcm;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 * Stand-in for the consolidation app's data-query page (form bcm_dataqueryanalytics), which holds
 * the only-analysis pivot (bcm_far_pivot opened from it with onlyAnalysis=true). Its buttons send the
 * open pivots the page's messages with what the user chose: btn_init "initView", btn_query
 * "queryScheme", btn_save, btn_addscheme and btn_saveas "saveScheme" (actions addscheme, saveasscheme),
 * btn_delete "deleteSchemes" (the scheme). They carry the model, the scheme, "clearsetting", the
 * report type "type" (1 report, 2 step), the members by dimension short number "dimmap" (JSON), the
 * value columns "fmoney" (comma-separated) and the row and column fields "dpromap" (JSON). The
 * pivot's answer ("saveResult") puts the scheme it names into "scheme" and shows its message.
 */
public class DataQueryAnalyticsPlugin extends AbstractFormPlugin implements MainPage {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_init", "btn_query", "btn_save", "btn_addscheme", "btn_saveas", "btn_delete");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        Map<String, Object> params = new HashMap<>();
        params.put("model", model == null ? null : model.getPkValue());
        params.put("modelId", model == null ? null : model.getPkValue());
        params.put("schemeId", scheme == null ? 0L : scheme.getPkValue());
        params.put("schemeIds", Collections.singletonList(scheme == null ? 0L : scheme.getPkValue()));
        params.put("actionId", "btn_addscheme".equals(key) ? "addscheme" : "btn_saveas".equals(key) ? "saveasscheme" : "");
        params.put("clearSetting", getModel().getValue("clearsetting"));
        params.put("type", getModel().getValue("type"));
        params.put("dimMap", JSON.parseObject((String) getModel().getValue("dimmap")));
        params.put("fmoney", JSON.parseArray(JSON.toJSONString(((String) getModel().getValue("fmoney")).split(","))));
        params.put("dproMap", JSON.parseArray((String) getModel().getValue("dpromap")));
        String operation = "btn_init".equals(key) ? "initView" : "btn_query".equals(key) ? "queryScheme"
                : "btn_delete".equals(key) ? "deleteSchemes" : "saveScheme";
        CommandParam com = new CommandParam("bcm_dataqueryanalytics", "far_pivot", operation, params);
        for (FormView pivot : ((FormView) getView()).getChildren().values()) {
            if (!pivot.isClosed() && "bcm_far_pivot".equals(pivot.getEntityId())) {
                pivot.getPlugins().stream().filter(p -> p instanceof MainPage).forEach(p -> ((MainPage) p).disPatchMsg(pivot, com));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void dealMsg(CommandParam com) {
        Map<String, Object> result = (Map<String, Object>) com.getParam().get(0);
        getModel().setValue("scheme", result.get("schemeId"));
        getView().showTipNotification(String.valueOf(result.get("message")));
    }
}
