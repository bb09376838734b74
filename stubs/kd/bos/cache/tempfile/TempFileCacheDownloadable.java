package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

/**
 * Host stand-in: the temporary-file cache as its download URL names a file: by the "configKey"
 * and "id" parameters of the URL's query (see kd.bos.cache.CacheFactory).
 */
public interface TempFileCacheDownloadable extends TempFileCache {

    Content get(String configKey, String id);

    /** A cached file. */
    interface Content {
        InputStream getInputStream();
    }
}
