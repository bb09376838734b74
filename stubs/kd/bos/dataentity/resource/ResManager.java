package kd.bos.dataentity.resource;

/** Host stand-in: localized texts. It gives the text it is handed, with {0}, {1}, ... filled in. */
public class ResManager {
    public static String loadKDString(String text, String key, String bundle, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /** A text with its arguments filled in, as loadKDString. */
    public static String loadResFormat(String text, String key, String bundle, Object... args) {
        return loadKDString(text, key, bundle, args);
    }
}
