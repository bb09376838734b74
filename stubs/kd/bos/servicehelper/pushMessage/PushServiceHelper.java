package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

/** Host stand-in: a pushed message reaches its page in the browser: recorded as an action of that page. */
public class PushServiceHelper {
    public static void push(PushMessage message) {
        FormView page = Host.findView(message.getPageId());
        if (page != null) {
            page.getActions().add("push " + message.getContent());
        }
        Host.shown(message.getPageId() + " push: " + message.getContent());
    }
}
