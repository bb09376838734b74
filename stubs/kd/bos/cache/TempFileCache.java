package kd.bos.cache;

import java.io.InputStream;

/** Host stand-in: temporary files handed to the browser by URL. */
public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeout);

    InputStream getInputStream(String url);
}
