package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** Host stand-in: the user answered a confirm box. */
public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    /** An answer by its number (MessageBoxResult.getValue). */
    public MessageBoxClosedEvent(Object source, String callBackId, int result) {
        this(source, callBackId, java.util.Arrays.stream(MessageBoxResult.values()).filter(r -> r.getValue() == result).findFirst().orElse(MessageBoxResult.Cancel));
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getResultValue() {
        return result.name();
    }
}
