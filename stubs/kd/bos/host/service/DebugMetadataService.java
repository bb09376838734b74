package kd.bos.host.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;

/**
 * Host stand-in for the platform's debug service: what the manifest of deployed code says. The
 * deployed code is what the class path holds, jars or a build's output.
 */
public class DebugMetadataService {

    /**
     * The manifest lines, joined, of the code whose location or "ProjectName" contains the jar
     * name, and the location ("p:"); null when no code matches.
     */
    public static String getJarInfo(String jarname) {
        try {
            Enumeration<URL> manifests = DebugMetadataService.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                URL url = manifests.nextElement();
                byte[] bytes = IOUtils.toByteArray(url);
                String project = new Manifest(new ByteArrayInputStream(bytes)).getMainAttributes().getValue("ProjectName");
                String location = url.getPath().replaceFirst("!?/META-INF/MANIFEST.MF$", "");
                if (location.contains(jarname) || project != null && project.contains(jarname)) {
                    return new String(bytes, StandardCharsets.UTF_8).replaceAll("\r?\n", "") + "<br>p:" + location + "<br>";
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
