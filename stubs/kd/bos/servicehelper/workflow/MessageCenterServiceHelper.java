package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Host stand-in: the message center: a message goes to each receiver's inbox (bos_message in the store). */
public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo info) {
        Long first = null;
        for (Long userId : info.getUserIds()) {
            DynamicObject msg = Store.newObject("bos_message");
            msg.set("type", info.getType());
            msg.set("sender", info.getSenderId());
            msg.set("sendername", info.getSenderName());
            msg.set("title", info.getTitle());
            msg.set("content", info.getContent());
            msg.set("contenturl", info.getContentUrl());
            msg.set("receiver", userId);
            Store.save(msg);
            first = first == null ? Long.valueOf(DynamicObject.toLong(msg.getPkValue())) : first;
            Host.shown("message to user " + userId + ": " + info.getTitle());
        }
        return first;
    }
}
