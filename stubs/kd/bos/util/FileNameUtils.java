package kd.bos.util;

/** Host stand-in: where an attachment of a form's record is kept in the file service. */
public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object pkId,
                                               String fileName) {
        return String.join("/", tenantId, accountId, appId, formId, String.valueOf(pkId), fileName);
    }
}
