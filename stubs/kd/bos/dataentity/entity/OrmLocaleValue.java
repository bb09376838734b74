package kd.bos.dataentity.entity;

/**
 * Host stand-in: the value of a multi-language text field (a field of type "multilang" in the
 * metadata); the stand-in keeps the one text it is given, so it holds one language or none.
 */
public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The number of languages with a text. */
    public int size() {
        // At most 1 in this stub, unlike the platform.
        return getLocaleValue() == null || getLocaleValue().isEmpty() ? 0 : 1;
    }
}
