package kd.epm.epbs.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** EPM base module replacement: a command between a main page and its sub pages: sender and receiver form ids, operation, parameters. */
public class CommandParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String sender;
    private final String receiver;
    private final String operation;
    private List<Object> param;

    public CommandParam(String sender, String receiver, String operation, Object... param) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        this.param = new ArrayList<>(Arrays.asList(param));
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public void setParam(List<Object> param) {
        this.param = param;
    }
}
