/*
 * Writes a list of strings as newline-separated text in memory and uploads it as an attachment
 * file, returning the URL the file service gives back. upload gets its input stream from
 * convertListToByteArrayInputStream, builds the stored path from the current tenant and account
 * through getAttachmentFileName, and hands both to the attachment file service.
 */
package kd.epm.far.formplugin.faranalysis.ai.vector.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class FileUtils {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(FileUtils.class);
    public static String upload(List<String> dataList, String fileName, String modelId) {
        String url = null;
        try (ByteArrayInputStream bais = convertListToByteArrayInputStream(dataList)) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            FileItem fileItem = new FileItem(fileName, getAttachmentFileName("far", "far_ai", modelId, fileName), bais);
            // Asks the service to create a new file when one already exists at the same path.
            fileItem.setCreateNewFileWhenExists(true);
            url = service.upload(fileItem);
        } catch (IOException e) {
            // Only IOException is caught; it is logged and null is returned because url was never
            // assigned.
            logger.error("File is upload IOException: %s", e);
        }
        return url;
    }


    private static String getAttachmentFileName(String appId, String formId, Object pkId, String filename) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, pkId, filename);
    }

    private static ByteArrayInputStream convertListToByteArrayInputStream(List<String> dataList) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // OutputStreamWriter without a charset encodes with the platform default; closing the
        // writer also closes baos, whose bytes stay readable afterwards.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(baos))) {
            for (String data : dataList) {
                writer.write(data);
                // Every entry, the last included, is followed by the platform line separator, so
                // ["a","b"] becomes "a\nb\n" on Unix.
                writer.newLine();
            }
            writer.flush();
        }

        return new ByteArrayInputStream(baos.toByteArray());
    }
}
