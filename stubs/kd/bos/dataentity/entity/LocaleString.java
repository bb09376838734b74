package kd.bos.dataentity.entity;

/** Host stand-in: a text in several languages; the stand-in keeps the one text it is given. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text of a map by language: the current language's, else the first one. */
    public static LocaleString fromMap(java.util.Map<String, ?> texts) {
        Object text = texts.get(kd.bos.context.RequestContext.get().getLang());
        if (text == null && !texts.isEmpty()) {
            text = texts.values().iterator().next();
        }
        return new LocaleString(text == null ? null : text.toString());
    }

    /** The text in the current language. */
    public String getLocaleValue() {
        // In this stub, the one text is returned whatever the language; the platform picks the
        // current language's text.
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
