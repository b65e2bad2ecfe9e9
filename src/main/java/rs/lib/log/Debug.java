package rs.lib.log;

public final class Debug {
    /** On in debug builds: failures then throw instead of going to the crash report. */
    public static boolean enabled = false;
}
