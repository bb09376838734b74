/*
 * Relays co-editing messages between the pages that have the same chapter open in this process. A
 * page registers through createWebsocketData and gets a random client id, which the static CLIENTS
 * map links to its chapter id and form view. receiveMessage looks up the sender, then pushes the
 * command to the editor control of every other registered page on that chapter. An entry stays in
 * the map until unRegister is called with its client id.
 */
package kd.epm.far.business.fidm.webSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.far.business.fidm.base.DisclosureUserHelper;
import kd.epm.far.business.fidm.webSocket.dto.WordWebSocketCommand;

/**
 * Co-editing of a chapter: the editors of one chapter pass each other their changes. Stand-in for
 * the web socket server: the editors are the open pages of this process (registered by client id
 * with their chapter), and a message goes straight to the editor control ("customcontrolap") of
 * every other page on the chapter as {"type": "DATA_WORD_SOCKET_MSG", "data": the command}.
 */
public class WordWebSocketService {

    /**
     * Client id to a two-slot array: index 0 is the chapter id string, index 1 is the page's
     * IFormView. The concurrent map lets pages register and leave while a message is being
     * relayed, without the iteration failing.
     */
    private static final Map<String, Object[]> CLIENTS = new ConcurrentHashMap<>();

    /** Registers the page as an editor of the chapter; what the editor needs to take part (client id, user). */
    public static JSONObject createWebsocketData(AbstractFormPlugin plugin, String chapterId) {
        // A new random id on every call, so the same page registering twice appears as two
        // clients.
        String clientId = UUID.randomUUID().toString();
        CLIENTS.put(clientId, new Object[]{chapterId, plugin.getView()});
        JSONObject data = new JSONObject();
        data.put("clientId", clientId);
        data.put("chapterId", chapterId);
        data.put("user", DisclosureUserHelper.getUser());
        return data;
    }

    /** Passes a message of one editor to the other editors of its chapter. */
    public static void receiveMessage(WordWebSocketCommand command) {
        Object[] sender = CLIENTS.get(command.getClientId());
        // Messages from an unknown client id, or naming a chapter other than the one the sender
        // registered, are dropped without any error.
        if (sender == null || (command.getChapterId() != null && !command.getChapterId().equals(sender[0]))) {
            return;
        }
        // A command without a chapter id goes to the sender's registered chapter.
        String chapterId = command.getChapterId() != null ? command.getChapterId() : (String) sender[0];
        for (Map.Entry<String, Object[]> client : CLIENTS.entrySet()) {
            // The sender itself is skipped; only pages registered on the same chapter receive the
            // message.
            if (!client.getKey().equals(command.getClientId()) && client.getValue()[0].equals(chapterId)) {
                CustomControl control = ((IFormView) client.getValue()[1]).getControl("customcontrolap");
                // A page without the editor control is skipped instead of failing the whole relay.
                if (control != null) {
                    // The command object itself is the data, so every field the sender set reaches
                    // the other editors unchanged.
                    control.setData(new JSONObject().fluentPut("type", "DATA_WORD_SOCKET_MSG").fluentPut("data", command));
                }
            }
        }
    }

    /**
     * Must be called when a page leaves; otherwise its view stays registered and keeps receiving
     * messages.
     */
    public static void unRegister(String clientId) {
        CLIENTS.remove(clientId);
    }
}
