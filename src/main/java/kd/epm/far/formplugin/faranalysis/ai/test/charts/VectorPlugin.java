/*
 * Form plugin for a vector search test page with four buttons, dispatched in click by control key.
 * The query button reads the reid and item fields and searches the vector service with that text
 * against the single repository id for the top five matches. It writes the raw response JSON to
 * the process field and, when the response status is true, puts its data into res. A failure from
 * the service call shows a tip notification instead.
 */
package kd.epm.far.formplugin.faranalysis.ai.test.charts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.epm.far.formplugin.common.base.plugin.AbstractBaseFormPlugin;
import kd.epm.far.formplugin.faranalysis.ai.vector.service.VectorMsService;

public class VectorPlugin extends AbstractBaseFormPlugin {


    public static final String btn_upload = "btn_upload";
    public static final String btn_selectindex = "btn_selectindex";
    public static final String btn_create = "btn_create";
    public static final String btn_query = "btn_query";

    public String url = "";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_upload, btn_selectindex, btn_create, btn_query);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        if (btn_upload.equals(button.getKey())) {
            uploadMs();
        } else if (btn_selectindex.equals(button.getKey())) {
            catIndex();
        } else if (btn_create.equals(button.getKey())) {
            createRe();
        } else if (btn_query.equals(button.getKey())) {
            query();
        }
    }

    private void createRe() {

    }

    private void catIndex() {

    }

    private void uploadMs() {

    }

    /**
     * Does nothing unless both reid and item hold non-empty text.
     */
    public void query() {
        Object reid = this.getModel().getValue("reid");
        if (reid != null && StringUtils.isNotEmpty(reid.toString())) {
            Object item = this.getModel().getValue("item");
            if (item != null && StringUtils.isNotEmpty(item.toString())) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("input", item.toString());
                List<Long> ids = new ArrayList<>(1);
                // reid must be numeric text. The parse runs before the try, so its exception is
                // not turned into the tip below.
                ids.add(Long.parseLong(reid.toString()));
                jsonObject.put("repoIds", ids);
                jsonObject.put("topK", 5);
                try {
                    Map<String, Object> search = VectorMsService.search(jsonObject.toJSONString());
                    // The full response is shown before status is checked, so failed searches are
                    // visible too.
                    this.setProcess(JSON.toJSONString(search));
                    Object status = search.get("status");
                    // A missing status makes the boolean cast throw, and the catch turns that into
                    // the tip notification.
                    if (search != null && (boolean) status) {
                        this.getModel().setValue("res", search.get("data"));
                    }
                } catch (Exception e) {
                    this.getView().showTipNotification("search is exception");
                }

            }
        }
    }

    public void setProcess(String msg) {
        this.getModel().setValue("process", msg);
    }
}
