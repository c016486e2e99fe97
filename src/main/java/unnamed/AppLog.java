/*
 * Filters Android log calls by one process-wide minimum level. Each method returns 0 without
 * logging when its level is below logLevel, and otherwise returns what the matching
 * android.util.Log call returns. The format overloads run String.format only after that check, so
 * a suppressed call does no formatting.
 */
package unnamed;

import android.util.Log;

/**
 * Utility class for logging. Wraps around Android's Log class to provide
 * leveled logging.
 * 
 */
public final class AppLog {
	/**
	 * Starts at INFO, so debug and verbose calls are dropped. Log constants rise from VERBOSE to
	 * ERROR, so a lower value lets more through.
	 */
	private static int logLevel = Log.INFO;

	/**
	 * Lowers the threshold so every level is logged, and nothing here raises it again.
	 */
	public static void enableVerboseLogging() {
		logLevel = Log.VERBOSE;
	}

	public static int error(String tag, String msg) {
		if (Log.ERROR < logLevel)
			return 0;
		return Log.e(tag, msg);
	}

	public static int warn(String tag, String msg) {
		if (Log.WARN < logLevel)
			return 0;
		return Log.w(tag, msg);
	}

	public static int info(String tag, String msg) {
		if (Log.INFO < logLevel)
			return 0;
		return Log.i(tag, msg);
	}

	public static int debug(String tag, String msg) {
		if (Log.DEBUG < logLevel)
			return 0;
		return Log.d(tag, msg);
	}

	public static int verbose(String tag, String msg) {
		if (Log.VERBOSE < logLevel)
			return 0;
		return Log.v(tag, msg);
	}

	/**
	 * When the third argument is a Throwable, Java picks this overload over the varargs one, so
	 * the message is logged as written along with the stack trace.
	 */
	public static int error(String tag, String msg, Throwable tr) {
		if (Log.ERROR < logLevel)
			return 0;
		return Log.e(tag, msg, tr);
	}

	public static int error(String tag, String format, Object ... args) {
		if (Log.ERROR < logLevel)
			return 0;
		return Log.e(tag, String.format(format, args));
	}

	public static int warn(String tag, String format, Object ... args) {
		if (Log.WARN < logLevel)
			return 0;
		return Log.w(tag, String.format(format, args));
	}

	public static int info(String tag, String format, Object ... args) {
		if (Log.INFO < logLevel)
			return 0;
		return Log.i(tag, String.format(format, args));
	}

	public static int debug(String tag, String format, Object ... args) {
		if (Log.DEBUG < logLevel)
			return 0;
		return Log.d(tag, String.format(format, args));
	}

	public static int verbose(String tag, String format, Object ... args) {
		if (Log.VERBOSE < logLevel)
			return 0;
		return Log.v(tag, String.format(format, args));
	}

	public static String getStackTrace(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
}
