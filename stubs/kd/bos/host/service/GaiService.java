package kd.bos.host.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/**
 * AI service stand-in: the side bar of the AI app (GaiService). sideBarInit opens the side bar on
 * a root page with the process its configuration selects: the page keeps the configuration
 * ("gai_sidebar" of its page cache) and shows the process opened.
 */
public class GaiService {

    public static void sideBarInit(String rootPageId, String config) {
        FormView root = Host.findView(rootPageId);
        if (root == null) {
            throw new IllegalArgumentException("no page " + rootPageId);
        }
        root.getPageCache().put("gai_sidebar", config);
        JSONObject json = JSON.parseObject(config);
        Host.shown(root.getEntityId() + " side bar: process " + json.getString("selectedProcessId"));
    }
}
