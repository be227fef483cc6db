/*
 * Keeps a bounded in-memory log shared by every caller: logEvent, logEventWithError and
 * logIfEnabled each append a timestamp, a tag and a message as three consecutive strings to the
 * static list. The list's overridden add trims the oldest event before growing past the cap. The
 * CardLogger method log sends every level through logIfEnabled, which records only while
 * infoEnabled is set; logDebug and logError record nothing.
 */
package app.device;

import api.CardLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Collects timestamped log entries in memory.
 */
public final class Logger implements CardLogger {

	/**
	 * Counts events, not strings; the list holds up to three times this many.
	 */
	private static final int MAX_ENTRIES = 500;

	/**
	 * Shared by all callers. Each recorded event appends three consecutive strings: timestamp,
	 * tag, message. Once MAX_ENTRIES events are kept, the oldest goes as a new one comes.
	 */
	private static ArrayList<String> log = new ArrayList<String>() {
		@Override
		public boolean add(String entry) {
			// With 1500 strings held, a new event's timestamp first removes the oldest timestamp,
			// tag and message, leaving 1497, and is then appended; its tag and message bring the
			// size back to 1500. Events stay aligned in threes only because every writer adds
			// exactly three strings.
			if (size() >= 3 * MAX_ENTRIES) {
				removeRange(0, 3);
			}
			return super.add(entry);
		}
	};
	private static boolean debugEnabled = false;
	private static boolean infoEnabled = true;

	static {
		// Info logging starts enabled, so logIfEnabled records from first use.
		enableLogging();
	}

	public static void enableLogging() {
		Logger.infoEnabled = true;
	}

	public static void logDebug(String tag, String msg) {
		// Debug output is disabled.
	}

	public static void logError(String tag, String msg, Throwable error) {
		// Debug output is disabled.
	}

	public static void logEvent(String tag, String msg) {
		// The pattern is fixed to Locale.US and uses hyphens instead of colons in the time. A new
		// formatter is created per call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS",
				Locale.US);
		String formattedDate = sdf.format(new Date());
		log.add(formattedDate);
		log.add(tag);
		log.add(msg);

	}

	/**
	 * The Throwable is not recorded. Entries look the same as those from logEvent.
	 */
	public static void logEventWithError(String tag, String msg, Throwable error) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS",
				Locale.US);
		String formattedDate = sdf.format(new Date());
		log.add(formattedDate);
		log.add(tag);
		log.add(msg);
	}

	/**
	 * Records through logIfEnabled whatever the level.
	 */
	@Override
	public void log(LogLevel level, String tag, String message) {
		logIfEnabled(tag, message);
	}

	public static void logIfEnabled(String tag, String msg) {

		if (Logger.infoEnabled) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH-mm-ss-SSS", Locale.US);
			String formattedDate = sdf.format(new Date());
			log.add(formattedDate);
			log.add(tag);
			log.add(msg);
		}
	}

}
