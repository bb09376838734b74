package kd.bos.mservice.svc.attach;

/** Host stand-in: the service of attachment fields (kd.bos.service.ServiceFactory gives it). */
public interface IAttachmentFieldModelProxy {
    /** Whether the form's entity has an attachment field (a field of type "attachment"). */
    boolean checkIfHasAttProp(String formId);

    /** Drops the attachments uploaded in a page and not saved: its attachment fields are emptied. */
    void removeTempAttachments(String pageId);
}
