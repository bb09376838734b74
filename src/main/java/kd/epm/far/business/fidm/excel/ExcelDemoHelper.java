package kd.epm.far.business.fidm.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads the parts of an office file (a zip of XML parts: docx, xlsx).
 */
public class ExcelDemoHelper {

    /** The XML parts of the file by their name without folder and extension (document, styles, sheet1, ...). */
    public static Map<String, String> openXML(byte[] data) {
        Map<String, String> parts = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                if (!entry.isDirectory() && name.endsWith(".xml")) {
                    String key = name.substring(name.lastIndexOf('/') + 1, name.length() - 4);
                    parts.put(key, IOUtils.toString(zip, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return parts;
    }
}
