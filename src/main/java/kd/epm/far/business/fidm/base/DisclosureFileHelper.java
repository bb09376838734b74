/*
 * Reads and stores disclosure files in one of two stores, chosen by an isTempFile flag: the common
 * temporary-file cache or the attachment file service. Readers return a stream or its bytes.
 * Writers decode base64 or copy an existing file and return the URL the store gives back, and
 * temporary copies live for 7200 seconds. Small helpers build unique file names and split off
 * extensions.
 */
package kd.epm.far.business.fidm.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

/**
 * The files of disclosure pages: uploaded files in the temporary-file cache and stored attachments.
 */
public class DisclosureFileHelper {

    /** The content of a file by its URL: a temporary file (isTempFile) or a stored attachment. */
    public static InputStream getFileInputStream(String url, boolean isTempFile) {
        // The flag picks the store and has to match the store the URL came from.
        if (isTempFile) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    /** The content of a file by its URL, as bytes. */
    public static byte[] getFileBytes(String url, boolean isTempFile) {
        // try-with-resources closes the stream even when reading fails. The IOException is
        // rethrown unchecked, so callers need no throws clause.
        try (InputStream in = getFileInputStream(url, isTempFile)) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The address of the server that the file URLs are relative to. */
    public static String getUrlPrefix() {
        return kd.bos.url.UrlService.getDomainContextUrl();
    }

    /** A file URL the browser may fetch: the stand-in's files need no access ticket. */
    public static String addTicket(String url) {
        return url;
    }

    /** A file URL an office client may fetch: the stand-in's files need no access token. */
    public static String addToken(String url) {
        return url;
    }

    /** A unique file name: the name, a random part and the extension (".docx" when none is given). */
    public static String getRandFileName(String name, String extension, boolean random) {
        // Normalises the extension: null or empty gives ".docx", and a missing leading dot is
        // added. Example: ("rep", "pdf", false) gives "rep.pdf".
        String ext = extension == null || extension.isEmpty() ? ".docx" : (extension.startsWith(".") ? extension : "." + extension);
        String base = name == null ? "" : name;
        // Adds a 32-character hex suffix (a UUID without dashes) when random is set or the name is
        // empty. For example, ("", null, false) gives "_" plus 32 hex characters plus ".docx".
        return random || base.isEmpty() ? base + "_" + UUID.randomUUID().toString().replace("-", "") + ext : base + ext;
    }

    /** Stores a file given as base64 text: as a temporary file, or as an attachment of the form's data. */
    public static String uploadGenealFile(String formId, Long dataId, String fileName, String base64, boolean isTempFile) {
        // Drops everything up to the first comma, such as a data-URL header, before decoding.
        // Invalid base64 throws IllegalArgumentException.
        String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
        byte[] bytes = Base64.getDecoder().decode(data);
        if (isTempFile) {
            // A temporary upload keeps the given name with no added extension and expires after
            // 7200 seconds.
            return uploadTempFile(new ByteArrayInputStream(bytes), fileName, getUrlPrefix(), "", 7200);
        }
        // Attachments are stored under the path formId/dataId/fileName, so the same name on the
        // same record always gives the same path.
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(fileName, formId + "/" + dataId + "/" + fileName, new ByteArrayInputStream(bytes)));
    }

    /** Stores content as a temporary file (the name plus the extension) for the given seconds; its URL. */
    public static String uploadTempFile(InputStream in, String fileName, String urlPrefix, String extension, int timeout) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + extension, in, timeout);
    }

    /** Copies a file (a temporary file, or not) to a new temporary file; its URL. */
    public static String uploadTempFile(String url, String urlPrefix, String fileName, boolean isTempFile) {
        // Reads the whole source into memory before saving the copy, which lives for 7200 seconds.
        return uploadTempFile(new ByteArrayInputStream(getFileBytes(url, isTempFile)), fileName, urlPrefix, "", 7200);
    }

    /** The extension of a file name, lower case, without the dot ("" for none). */
    public static String getFileType(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Cuts at the last dot, so "a.tar.gz" gives "gz". toLowerCase uses the default locale.
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    /** A file name without its extension. */
    public static String getFileNameNotFileType(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Also cuts at the last dot. A null name gives null, and a name with no dot comes back
        // unchanged.
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
