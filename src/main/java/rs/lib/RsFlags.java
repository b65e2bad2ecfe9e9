package rs.lib;

public final class RsFlags {
    /** Saves landscapes as documents in the storage tree the user granted, instead of app files. */
    public static boolean useDocumentStorage = false;
}
