/*
 * Reads JSON into typed values through one shared Jackson mapper, configured to skip properties
 * the target type lacks.
 */
package kd.epm.far.common.common.json;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON through Jackson: properties a type does not have are skipped.
 */
public class JacksonUtils {

    /**
     * Built and configured once, before first use. A configured ObjectMapper can then be shared
     * across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The value of a JSON text as the type. */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            // The TypeReference keeps generic types, e.g. a List of Map, that a Class argument
            // would erase.
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // Malformed JSON raises a JsonProcessingException, which is an IOException; it comes
            // out unchecked here, so callers need no try block.
            throw new UncheckedIOException(e);
        }
    }
}
