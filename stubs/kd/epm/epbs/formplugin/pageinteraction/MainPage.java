package kd.epm.epbs.formplugin.pageinteraction;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/**
 * EPM base module replacement: a plug-in of a main page, which holds sub pages (forms it opened
 * with a page id kept in its page cache's "pagePool": page id to form id). A command to a form goes
 * to the open sub pages of that form, whose SubPage plug-ins deal with it; a command a sub page
 * sends reaches the main page (disPatchMsg).
 */
public interface MainPage {
    String PAGE_POOL = "pagePool";

    void dealMsg(CommandParam com);

    /** Sends a command to this page's sub pages of the receiver form; whether one took it. */
    @SuppressWarnings("unchecked")
    default boolean sendMsg(IFormView view, CommandParam com) {
        String cache = view.getPageCache().get(PAGE_POOL);
        Map<String, String> pool = cache == null ? new java.util.HashMap<>() : JSON.parseObject(cache, Map.class);
        boolean sent = false;
        for (Map.Entry<String, String> page : pool.entrySet()) {
            IFormView sub = view.getView(page.getKey());
            if (page.getValue().equals(com.getReceiver()) && sub instanceof FormView && !((FormView) sub).isClosed()) {
                for (Object plugin : ((FormView) sub).getPlugins()) {
                    if (plugin instanceof SubPage) {
                        ((SubPage) plugin).dealMsg(com);
                        sent = true;
                    }
                }
            }
        }
        return sent;
    }

    /** A command reaches this main page: passed on to its sub pages of the receiver form, or else dealt with here. */
    default void disPatchMsg(IFormView view, CommandParam com) {
        if (!sendMsg(view, com)) {
            dealMsg(com);
        }
    }
}
