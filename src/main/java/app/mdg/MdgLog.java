/*
 * debug, warn and error all pass straight to one sink, which is created when the class is
 * initialized. The sink prints a tagged line, and for warn and error it also prints a stack trace.
 */
package app.mdg;

import java.io.PrintStream;

/**
 * Static logging front end. All output goes to one console sink on System.err.
 */
public abstract class MdgLog {
	private interface LogSink {
		public void logError(String tag, String msg, Throwable e);
		public void logDebug(String tag, String msg);
	}

	// by default, messages are not verbose
	public static boolean verbose;

	public static void debug(final String tag, final String msg) {
		sink.logDebug(tag, msg);
	}

	@SuppressWarnings("ThrowableInstanceNeverThrown")
	public static void warn(final String tag, final String message) {
		// A fresh exception is attached so the log shows the caller's stack trace.
		sink.logError(tag, message, new Exception().fillInStackTrace());
	}

	public static void error(final String tag, final String message, final Throwable error) {
		sink.logError(tag, message, error);
	}

	private static LogSink createDefaultSink()	{
		return new ConsoleLogger();
	}

	private static class ConsoleLogger implements LogSink {

		@Override
		public void logError(String tag, String msg, Throwable e) {
			PrintStream err = System.err;
			// The line is "E/" or "D/", then the tag, a tab and the message; for example, tag Net
			// and message down print as "E/Net", a tab, then "down".
			err.println("E/" + tag + "\t" + msg);
			e.printStackTrace(err);
		}

		@Override
		public void logDebug(String tag, String msg) {
			System.err.println("D/" + tag + "\t" + msg);
		}
	}

	/**
	 * Static initialization finishes before any static method of the class runs, so sink is
	 * already set when debug, warn or error is first called.
	 */
	private static final LogSink sink = createDefaultSink();
}
