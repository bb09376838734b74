package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kd.bos.cache.CacheFactory;

/**
 * Host stand-in: the attachment file service. Files go to the local folder of the stand-in
 * (kd.bos.cache.CacheFactory.fileFolder()) under their path; the URL is the path.
 */
public class FileService {

    private static File file(String url) {
        return new File(CacheFactory.fileFolder(), url);
    }

    /** Stores the file; when its path is taken and the item asks for it, under a new name. */
    public String upload(FileItem item) {
        String url = item.getPath();
        for (int i = 1; item.isCreateNewFileWhenExists() && file(url).exists(); i++) {
            int dot = item.getPath().lastIndexOf('.');
            url = dot < 0 ? item.getPath() + "(" + i + ")" : item.getPath().substring(0, dot) + "(" + i + ")" + item.getPath().substring(dot);
        }
        try {
            file(url).getParentFile().mkdirs();
            Files.copy(item.getInputStream(), file(url).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public Long getFileSize(String url) {
        return file(url).length();
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return file(url).exists();
    }

    public void delete(String url) {
        file(url).delete();
    }
}
