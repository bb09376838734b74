package kd.bos.form;

import java.io.Serializable;

/** Host stand-in: which plug-in hears, under which action id, that a child form closed. */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this((Object) className, actionId);
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
