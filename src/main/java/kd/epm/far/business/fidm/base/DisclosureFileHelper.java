package kd.epm.far.business.fidm.base;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * The files of disclosure pages: uploaded files in the temporary-file cache and stored attachments.
 */
public class DisclosureFileHelper {

    /** The content of a file by its URL: a temporary file (isTempFile) or a stored attachment. */
    public static InputStream getFileInputStream(String url, boolean isTempFile) {
        if (isTempFile) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
