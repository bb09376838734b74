package kd.bos.fileservice;

/** Host stand-in: the file services; attachments go to a local folder. */
public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
