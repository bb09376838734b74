/*
 * Turns a Serializable object into Base64 text of its Java serialized form, so it can be stored as
 * a page cache string, and turns such text back. The two methods are inverses.
 */
package kd.epm.far.common.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Serializes objects to text for the page cache, and back.
 */
public class ObjectSerialUtil {

    public static String toByteSerialized(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A value that is not Serializable throws NotSerializableException here, which is
            // rethrown as IllegalStateException.
            out.writeObject(value);
            // Flushing before reading the buffer makes sure all written bytes are included.
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializedBytes(String text) {
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which is
        // not caught here.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            // The caller must cast the result back to the type that was stored.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
