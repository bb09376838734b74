package kd.bos.form.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * Host stand-in: an attachment panel. A file the user uploads goes to the temporary-file cache;
 * the panel keeps it (url, name, type, size) and its upload listeners hear afterUpload.
 */
public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** The user uploads a local file. */
    public void upload(File file) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        try (InputStream in = new FileInputStream(file)) {
            attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 3600));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        attachment.put("name", file.getName());
        attachment.put("type", file.getName().substring(file.getName().lastIndexOf('.') + 1));
        attachment.put("size", file.length());
        attachments.add(attachment);
        UploadEvent event = new UploadEvent(this, new Object[]{attachment});
        new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(event));
    }
}
