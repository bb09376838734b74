package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

/** Host stand-in: a message of the message center: sender, title, content, link and receivers. */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private Long senderId;
    private String senderName;
    private String title;
    private String content;
    private String contentUrl;
    private List<Long> userIds;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
