package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/**
 * Host stand-in: the cache factory. App caches live in memory; temporary files go to a local
 * folder (system property "host.files", by default target/host-files) and their URL is a download
 * URL whose "id" parameter is the file's name there (URL-encoded), as
 * "http://localhost/tempfile/download.do?configKey=tempfile&id=1_a.csv".
 */
public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();
    private static final Map<String, Map<String, Object>> APP_CACHES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public static File fileFolder() {
        File dir = new File(System.getProperty("host.files", "target/host-files"));
        dir.mkdirs();
        return dir;
    }

    /** Empties every app cache (a fresh server). */
    public static void clearAppCaches() {
        APP_CACHES.values().forEach(Map::clear);
    }

    public IAppCache getAppCache(String appName) {
        Map<String, Object> map = APP_CACHES.computeIfAbsent(appName, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            public <T> void put(String key, T value) {
                map.put(key, value);
            }

            public <T> T get(String key, Class<T> type) {
                return type.cast(map.get(key));
            }

            public void remove(String key) {
                map.remove(key);
            }
        };
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCacheDownloadable() {
            // The timeout is not used here, so the file stays in the local folder; the platform's
            // temporary-file cache drops a file once its timeout has passed.
            public String saveAsUrl(String name, InputStream in, int timeout) {
                String stored = SEQ.incrementAndGet() + "_" + name;
                try {
                    Files.copy(in, new File(fileFolder(), stored).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return "http://localhost/tempfile/download.do?configKey=tempfile&id=" + URLEncoder.encode(stored, "UTF-8");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public InputStream getInputStream(String url) {
                return get("tempfile", url.substring(url.indexOf("id=") + 3)).getInputStream();
            }

            public Content get(String configKey, String id) {
                return () -> {
                    try {
                        return new FileInputStream(new File(fileFolder(), URLDecoder.decode(id, "UTF-8")));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                };
            }
        };
    }
}
