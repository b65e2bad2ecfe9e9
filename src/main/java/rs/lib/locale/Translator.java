package rs.lib.locale;

public final class Translator {

    /** No translations are shipped, so every key stands for itself. */
    public static String get(String key) {
        return key;
    }
}
