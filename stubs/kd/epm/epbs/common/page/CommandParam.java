package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.page.dispatcher.CustomEventDispatcher;

/**
 * EPM base module replacement: a call from one page to a method of the plug-ins of another
 * (sender and receiver form ids, method name, arguments); the dispatcher makes it, the results
 * are gathered here.
 */
public class CommandParam {
    private final String sender;
    private final String receiver;
    private final String method;
    private final Object[] args;
    private CustomEventDispatcher dispatcher;
    private final List<Object> result = new ArrayList<>();

    public CommandParam(String sender, String receiver, String method, Object[] args) {
        this.sender = sender;
        this.receiver = receiver;
        this.method = method;
        this.args = args;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }

    public CustomEventDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(CustomEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public List<Object> getResult() {
        return result;
    }
}
