/*
 * Marks exported file URLs as downloadable for the current request, through entries in the thread
 * cache.
 */
package kd.epm.far.common.common.util;

import kd.bos.cache.ThreadCache;

/**
 * Download authorisation of exported files.
 */
public class DownFileUtil {

    /** Request-cache key of the file URLs this request may hand out, with their form. */
    public static final String AUTHORIZED_URLS = "far_authorizedDownloadUrls";

    /**
     * Authorises the download of a file exported by a consolidation form for this request.
     */
    public static void authorizedDownLoadFileUrl4CM(String url, String entityId) {
        // The key is the prefix plus the URL, and the value is the form's entity id. A second call
        // with the same URL replaces the form, and the entry lasts only as long as the thread
        // cache.
        ThreadCache.put(AUTHORIZED_URLS + url, entityId);
    }
}
