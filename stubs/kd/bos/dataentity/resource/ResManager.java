package kd.bos.dataentity.resource;

/** Host stand-in: localized texts. It gives the text it is handed, with {0}, {1}, ... (or %s) filled in. */
public class ResManager {
    /**
     * Key and bundle are ignored here; the platform looks the text up by them for each language.
     */
    public static String loadKDString(String text, String key, String bundle, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        // a text with %s placeholders takes its arguments as String.format does
        return args != null && args.length > 0 && result.contains("%") ? String.format(result, args) : result;
    }

    /** A text with its arguments filled in, as loadKDString. */
    public static String loadResFormat(String text, String key, String bundle, Object... args) {
        return loadKDString(text, key, bundle, args);
    }

    /** A text as a LocaleString, as loadKDString gives it. */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String bundle) {
        return new kd.bos.dataentity.entity.LocaleString(loadKDString(text, key, bundle));
    }
}
