/*
 * Carries one co-editing message between the editors of a chapter; WordWebSocketService reads only
 * the client and chapter ids and relays the whole object as the data of the control message.
 */
package kd.epm.far.business.fidm.webSocket.dto;

import java.io.Serializable;

/**
 * A co-editing message between the editors of one chapter.
 */
public class WordWebSocketCommand implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Kind of message; the relay does not read it and passes it on unchanged.
     */
    private String type;
    /**
     * May be null, in which case the relay uses the chapter the sender registered with.
     */
    private String chapterId;
    /**
     * Must be a registered client id; otherwise the relay drops the message.
     */
    private String clientId;
    /**
     * Passed to the other editors as it is; the relay does not read it.
     */
    private String content;
    private String url;
    /**
     * Flag carried with the message to the other editors; the relay does not read it.
     */
    private boolean ayncFileUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAyncFileUrl() {
        return ayncFileUrl;
    }

    public void setAyncFileUrl(boolean ayncFileUrl) {
        this.ayncFileUrl = ayncFileUrl;
    }
}
