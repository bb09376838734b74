package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/** Host stand-in: a plug-in that hears the answer to its confirm boxes. */
public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent event);
}
