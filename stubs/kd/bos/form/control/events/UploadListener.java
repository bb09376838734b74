package kd.bos.form.control.events;

/** Host stand-in: hears uploads to an attachment panel. */
public interface UploadListener {
    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
