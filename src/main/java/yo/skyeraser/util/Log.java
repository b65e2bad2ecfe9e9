/*
 * d and v log at debug and verbose level, debug and verbose just forward to them, and error logs
 * at error level. Arguments are formatted with Locale.US, so numbers keep a dot for the decimal
 * point on any device.
 */
package yo.skyeraser.util;

import java.util.Locale;

/**
 * Logs through android.util.Log. The message is a format string only when arguments are given.
 */
public final class Log {

	public static void d(String tag, String message, Object... args) {
		android.util.Log.d(tag, format(message, args));
	}

	public static void v(String tag, String message, Object... args) {
		android.util.Log.v(tag, format(message, args));
	}

	public static void debug(String tag, String message, Object... args) {
		d(tag, message, args);
	}

	public static void verbose(String tag, String message, Object... args) {
		v(tag, message, args);
	}

	public static void error(String tag, String message, Object... args) {
		android.util.Log.e(tag, format(message, args));
	}

	private static String format(String message, Object[] args) {
		// With no arguments the message is used as it is, so a '%' in it is never read as a format
		// specifier.
		return args.length == 0 ? message : String.format(Locale.US, message, args);
	}
}
