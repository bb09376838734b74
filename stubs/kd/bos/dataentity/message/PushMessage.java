package kd.bos.dataentity.message;

import java.io.Serializable;

/** Host stand-in: a message the server pushes to a page of the browser, unasked. */
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final PushMessageRange range;
    private final String pageId;
    private final String content;

    public PushMessage(PushMessageRange range, String pageId, String content) {
        this.range = range;
        this.pageId = pageId;
        this.content = content;
    }

    public PushMessageRange getRange() {
        return range;
    }

    public String getPageId() {
        return pageId;
    }

    public String getContent() {
        return content;
    }
}
