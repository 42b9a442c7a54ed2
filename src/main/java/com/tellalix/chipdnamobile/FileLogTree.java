package com.tellalix.chipdnamobile;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Logs messages from all ChipDNAMobile classes to file.
 */
class FileLogTree extends Timber.Tree implements LogFileManager2
{
	/**
	 * New file names put a UTC timestamp in yyyyMMddHHmmss form after the only hyphen. This keeps
	 * a name sort in creation order and lets shouldRollOver read the creation time back from the
	 * name.
	 */
	private static String LOG_FILE_PATTERN = "ChipDNAMobile-%s.log";

	/*
		StackTrace index for the caller of this class.
	 */
	private static final int STACK_INDEX = 6;

	/*
		This duplicates Timber's method for generating a tag for android LogCat
	 */
	private static final Pattern ANONYMOUS_SUFFIX_PATTERN = Pattern.compile("(\\$\\d+)+$");
	/**
	 * Tags are cut to 23 characters, the same limit Timber applies to LogCat tags.
	 */
	private static final int TAG_MAX_LENGTH = 23;

	/**
	 * minimum timber level to log. defaults to 3 (DEBUG)
	 */
	private int minLevel = Log.DEBUG;

	/**
	 * maximum age of log file in seconds. defaults to 24 hours
	 */
	private int maxAgeSeconds = 24 * 60 * 60;

	/**
	 * maximum number of log files to keep. older files will be deleted. defaults to 90
	 */
	private int maxFileCount = 90;

	/**
	 * creates timestamps in a stable format for appending to log files
	 */
	private SimpleDateFormat timestampFormat;

	/**
	 * used to open the log file
	 */
	private Logger logger;

	/**
	 * sync lock for logging
	 */
	private Object logLock = new Object();

	/**
	 * flag to disable logging.
	 */
	private volatile Boolean enabled = true;

	/**
	 * the current file handler. will be null if no file is being written
	 */
	private FileHandler activeHandler;

	/**
	 * extra keys and values to insert at the start of new files
	 */
	private HashMap<String, String> extraHeaders = new HashMap<>();

	/**
	 * the dir to store log files in
	 */
	private File logDirectory;

	private ArchiveListener archiveListener;

	/**
	 * The delegated constructor runs first, so stale locks are already removed before these
	 * headers are stored. A null map is allowed, and then no header line is written.
	 */
	FileLogTree(File logDirectory, HashMap<String, String> extraHeaders) throws IOException {
		this(logDirectory);
		this.extraHeaders = extraHeaders;
	}

	FileLogTree(File logDirectory) throws IOException {
		timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
		logger = Logger.getLogger("com.tellalix.chipdnamobile");

		this.logDirectory = logDirectory;
		// Fails construction if the directory is missing and cannot be made. Nothing is ever
		// logged from an instance without a directory.
		if (!logDirectory.exists() && !this.logDirectory.mkdirs()) {
			throw new IOException(String
								.format("Failed to create logging dir: %s", this.logDirectory.getAbsolutePath()));
		}

		// FileHandler keeps a ".lck" file beside each open log. A lock left by an earlier process
		// would stop the same file name from being reused, so leftover locks are deleted before
		// any handler opens.
		removeStaleLocks();

		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		logger.setLevel(Level.ALL);
	}

	/**
	 * Write a log message to the file
	 * */
	@Override
	protected void log(int priority, String tag, String message, Throwable t) {

		// The roll-over check, handler swap and write all happen under one lock. This keeps
		// rollNow and close from swapping the handler part way through a write.
		synchronized (logLock) {
			// Checked under the lock because close clears the flag under the same lock. No write
			// can start after close returns.
			if (!enabled) return;

			StackTraceElement element = callerElement();
			String callerName = element.getClassName();

			// Only calls made from classes in this package reach the file. Everything else is
			// dropped without notice.
			if (callerName.startsWith("com.tellalix.chipdnamobile.")) {
				try {
					// With no log files at all, shouldRollOver is true, so the first message
					// creates the first file.
					if (shouldRollOver()) {
						rollOver();
					} else if (activeHandler == null) {
						activeHandler = openExistingHandler();
						logger.addHandler(activeHandler);
					}
				} catch (IOException ioe) {
					Log.w("TimberFileLogger", "Failed to open log", ioe);
					return;
				}

				// One line per call, for example "<UTC time> <thread id> WARN ChipDNAMobile
				// MerchantAccountList: text". The message is trimmed and gets exactly one newline,
				// because the formatter adds none.
				message = String.format(Locale.US, "%s %d %s %s %s: %s\n",
										timestampFormat.format(new Date()),
										Thread.currentThread().getId(),
										levelName(priority),
										"ChipDNAMobile",
										tagOf(element),
										message.trim());

				// Level.ALL passes the logger and handler levels, which are both ALL. Priority
				// filtering is done only in isLoggable.
				LogRecord record = new LogRecord(Level.ALL, message);
				record.setLoggerName(logger.getName());
				logger.log(record);
			}
		}
	}

	/**
	 * Check if the log level is high enough for us to write logs
	 */
	@Override
	public boolean isLoggable(String tag, int priority) {
		// The default minLevel of 3 is Log.DEBUG, so VERBOSE (2) is skipped.
		return enabled && priority >= minLevel;
	}

	/**
	 * Get the current file handler
	 *
	 * @return The current log file handler
	 */
	private FileHandler openExistingHandler() throws IOException {
		if (activeHandler != null) {
			return activeHandler;
		}

		Log.i("TimberFileLogger", "Attempting to open existing log file");
		File logFile = new File(logDirectory, currentLogFile());
		// Opened in append mode so a restart continues the newest file. Extra headers are not
		// written again here.
		FileHandler newHandler = new FileHandler(logFile.getPath(), true);

		configureHandler(newHandler);

		return newHandler;
	}

	/**
	 * Create a new file handler
	 *
	 * @return A new file handler
	 */
	private FileHandler createNewHandler() throws IOException {
		// Names have one-second resolution. A second roll-over in the same second finds the name
		// taken, createNewFile returns false, and an IOException is thrown.
		SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		fileNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		File newFile = new File(logDirectory,
								String.format(LOG_FILE_PATTERN, fileNameFormat.format(new Date())));

		if (!newFile.createNewFile()) {
			throw new IOException(String
								  .format("Failed to create file\n%s", newFile.getAbsolutePath()));
		}

		Log.i("TimberFileLogger", String.format("Created new log file at: %s", newFile.getAbsolutePath()));
		FileHandler handler = new FileHandler(newFile.getPath());
		configureHandler(handler);
		// Headers go only at the start of newly created files.
		writeExtraHeaders(handler);
		int attempts = 0;
		// Pruning runs after the new file exists, so the new file is counted. With maxFileCount 90
		// and 91 ".log" names, the oldest by name is deleted. After 3 failed deletions the loop
		// gives up instead of spinning on a file it cannot remove.
		while (listLogFiles().size() > maxFileCount && attempts < 3) {
			String oldestLogFile = oldestLogFile();
			Log.i("TimberFileLogger", String.format("Attempting to delete expired file %s", oldestLogFile));
			if (!new File(logDirectory, oldestLogFile).delete()) {
				Log.w("TimberFileLogger", String.format("Failed to delete old log file %s", oldestLogFile));
				attempts++;
			} else {
				Log.i("TimberFileLogger", String.format("Deleted old log file %s", oldestLogFile));
			}
		}
		return handler;
	}

	/**
	 * Mark the current file as finished and open a new file
	 *
	 * @throws IOException Failed to open a new log file handler
	 */
	private void rollOver() throws IOException {
		// The handler is closed before the rename so the file is no longer held open.
		if (activeHandler != null) {
			logger.removeHandler(activeHandler);
			activeHandler.close();
			activeHandler = null;
		}

		// The newest name is archived only if some log file exists. The listener receives the name
		// from before the rename.
		if (!listLogFiles().isEmpty()) {
			String currentFile = currentLogFile();
			archiveFile(currentFile);
			if (archiveListener != null) {
				archiveListener.onFileArchived(currentFile);
			}
		}

		activeHandler = createNewHandler();
		logger.addHandler(activeHandler);
	}

	/**
	 * Renames a log file to a '.archived.' file
	 *
	 * @param fileName The log file to rename
	 */
	private void archiveFile(String fileName) {
		String archivedName = ChipDnaMobileUtils.insertExtension(fileName, "archived");
		if (!new File(logDirectory, fileName).renameTo(new File(logDirectory, archivedName))) {
			Log.w("TimberFileLogger", "Failed to archive log file: " + fileName);
		} else {
			Log.i("TimberFileLogger", "Archived file: " + fileName + " to: " + archivedName);
		}
	}

	/**
	 * force the logger to move to the next file
	 */
	public void rollNow() {
		try {
			synchronized (logLock) {
				rollOver();
			}
		} catch (IOException e) {
			Log.w("TimberFileLogger", "Failed to force log file to roll", e);
		}
	}

	/**
	 * Insert the extra headers at the start of a new file
	 *
	 * @param handler The handler to write headers for
	 */
	private void writeExtraHeaders(FileHandler handler) {
		if (extraHeaders != null && extraHeaders.size() > 0) {
			StringBuilder builder = new StringBuilder("[");
			for (String key : extraHeaders.keySet()) {
				builder.append(String.format("%s : %s, ", key, extraHeaders.get(key)));
			}
			// Removes the trailing ", ": {a=1, b=2} gives "[a : 1, b : 2]". HashMap order is not
			// fixed, so pair order can vary between files.
			builder.delete(builder.lastIndexOf(", "), builder.length());
			builder.append("]");
			LogRecord record = new LogRecord(Level.ALL,
											 String.format("%s\n", builder.toString()));
			// Published straight to the new handler, bypassing the logger, so the header goes to
			// this file only.
			handler.publish(record);
		}
	}

	/**
	 * Get a list of all log files in the working directory
	 *
	 * @return A list of log file names in the working directory
	 */
	@Override
	public ArrayList<String> listLogFiles() {
		ArrayList<String> files = new ArrayList<>();
		String[] fileArray = logDirectory.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches ".log" in any letter case.
				return name.toUpperCase(Locale.US).endsWith(".LOG");
			}
		});
		if (fileArray != null && fileArray.length > 0) {
			files.addAll(Arrays.asList(fileArray));
		}
		// The zero-padded UTC timestamps make this name sort chronological. The last entry is the
		// newest file and the first is the oldest.
		Collections.sort(files);
		return files;
	}

	/**
	 * Get a value to indicate if the current log file should be closed and archived
	 *
	 * @return If the log file has expired and should be archived
	 */
	private boolean shouldRollOver() {
		boolean shouldRollOver = true;
		if (!listLogFiles().isEmpty()) {
			// For "ChipDNAMobile-<14 digits>.log", part [1] is "<14 digits>.log", and the text
			// before the first dot is parsed.
			String[] fileNameParts = currentLogFile().split("-");
			Date now = new Date();
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date creationDate = sdf.parse(fileNameParts[1].split("\\.")[0]);
				long timeDiff = now.getTime() - creationDate.getTime();
				long timeDiffSeconds = TimeUnit.SECONDS.convert(timeDiff, TimeUnit.MILLISECONDS);
				// The file rolls once it is at least maxAgeSeconds old, which is 86400 by default.
				shouldRollOver = timeDiffSeconds >= maxAgeSeconds;
			} catch (ParseException pe) {
				// A name that cannot be parsed forces a new file rather than appending to it.
				shouldRollOver = true;
				Log.w("TimberFileLogger", "Failed to parse creation log date. creating new log file", pe);
			}
		}
		return shouldRollOver;
	}


	/**
	 * get the latest log file generated.
	 *
	 * @return the log file name.
	 * */
	@Override
	public String currentLogFile() {
		ArrayList<String> logFiles = listLogFiles();

		if (!logFiles.isEmpty()) {
			return logFiles.get(logFiles.size() - 1);
		}

		return null;
	}

	/**
	 * get the oldest log file.
	 *
	 * @return the log file name.
	 * */
	@Override
	public String oldestLogFile() {
		ArrayList<String> logFiles = listLogFiles();

		if (!logFiles.isEmpty()) {
			return logFiles.get(0);
		}

		return null;
	}

	/**
	 * list all archived files
	 *
	 * @return List of archived file objects
	 */
	@Override
	public ArrayList<File> listArchivedFiles() {
		ArrayList<File> files = new ArrayList<>();
		File[] archiveArray = logDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.contains(".archived.");
			}
		});

		if (archiveArray != null && archiveArray.length > 0) {
			files.addAll(Arrays.asList(archiveArray));
		}

		// File objects sort by path, which for one directory means by name.
		Collections.sort(files);

		return files;
	}

	/**
	 * remove lock files from old sessions
	 */
	private void removeStaleLocks() {
		String[] staleLocks = logDirectory.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toUpperCase(Locale.US).endsWith(".LCK");
			}
		});
		if (staleLocks != null && staleLocks.length > 0) {
			Log.i("TimberFileLogger", "Removing old log file locks");
			for (String fileName : staleLocks) {
				if (!new File(logDirectory, fileName).delete()) {
					Log.w("TimberFileLogger", String.format("Failed to delete lock: %s", fileName));
				}
			}
		}
	}

	/**
	 * get the timber level name
	 *
	 * @return string level name
	 */
	private String levelName(int timberLevel) {
		// Timber priorities are the android.util.Log values. ERROR (6) and ASSERT (7) are both
		// written as FATAL, and VERBOSE (2) as UNKNOWN.
		switch (timberLevel) {
			case Log.DEBUG: {
				return "DEBUG";
			}

			case Log.INFO: {
				return "INFO";
			}

			case Log.WARN: {
				return "WARN";
			}

			case Log.ERROR:
			case Log.ASSERT: {
				return "FATAL";
			}

			default:
				return "UNKNOWN";
		}
	}

	/**
	 * Apply common java.util.Logging.FileHandler settings
	 * @param handler The FileHandler to be configured
	 */
	private void configureHandler(FileHandler handler) {
		handler.setLevel(Level.ALL);
		// Writes the message unchanged. Timestamp, level and newline are already built into it by
		// log.
		handler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord record) {
				return record.getMessage();
			}
		});
		// Handler write failures go to LogCat as warnings instead of being lost.
		handler.setErrorManager(new LogErrorManager());
	}

	/**
	 * Set the minimum 'Timber level' to log at
	 *
	 * @param minLevel A priority constant from Android.Util.Log
	 */
	public void setMinLevel(int minLevel) {
		this.minLevel = minLevel;
	}

	/**
	 * Set the maximum number of seconds to keep an active log file
	 *
	 * @param maxAgeSeconds Seconds to keep a log file before archiving
	 */
	public void setMaxAgeSeconds(int maxAgeSeconds) { this.maxAgeSeconds = maxAgeSeconds; }

	/**
	 * Set the maximum number of log files to keep in the logging directory
	 *
	 * @param maxFileCount Max number of log files to keep
	 */
	public void setMaxFileCount(int maxFileCount) {
		this.maxFileCount = maxFileCount;
	}

	/**
	 * Close the log file, preventing further logging
	 */
	public void close() {
		synchronized (logLock) {
			// There is no way to re-enable once closed. Later log calls return at the enabled
			// check.
			enabled = false;
			if (activeHandler != null) {
				logger.removeHandler(activeHandler);
				activeHandler.close();
				activeHandler = null;
			}
		}
		Log.i("TimberFileLogger", "Closed");
	}

	/**
	 * Get the directory log files are saved in
	 *
	 * @return directory the log files are saved in
	 */
	@Override
	public File getLogDirectory() { return logDirectory; }

	private String simpleClassTag(StackTraceElement element) {
		String tag = element.getClassName();
		// Strips anonymous class suffixes, so "Foo$1$2" becomes "Foo".
		Matcher m = ANONYMOUS_SUFFIX_PATTERN.matcher(tag);
		if (m.find()) {
			tag = m.replaceAll("");
		}

		// Drops the package, so "com.tellalix.chipdnamobile.FileLogTree" becomes "FileLogTree".
		tag = tag.substring(tag.lastIndexOf('.') + 1);
		if (tag.length() <= TAG_MAX_LENGTH) {
			return tag;
		}

		return tag.substring(0, TAG_MAX_LENGTH);
	}

	/**
	 * Extract the tag which should be used for the message from the
	 * {@code element}. By default this will use the class name without any anonymous
	 * class suffixes (e.g., {@code Foo$1} becomes {@code Foo}).
	 */
	private final String tagOf(StackTraceElement element) {
		return simpleClassTag(element);
	}

	/**
	 * Return the stack trace element of the log caller, according to our calculated index
	 *
	 * @return The log caller's StackTraceElement
	 */
	private final StackTraceElement callerElement() {
		// Index 6 counts the frames from here, through log and Timber's dispatch, up to the code
		// that called Timber. Any change in that call depth points it at the wrong frame. A stack
		// shorter than that throws.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		if (stackTrace.length <= STACK_INDEX) {
			throw new IllegalStateException(
					"Synthetic stacktrace didn't have enough elements: are you using proguard?");
		}
		return stackTrace[STACK_INDEX];
	}

	public void setArchiveListener(ArchiveListener listener) {
		this.archiveListener = listener;
	}

	interface ArchiveListener {
		/**
		 * Called when the last used file has rolled over and been archived
		 *
		 * @param name The name of the recently-archived log file
		 */
		void onFileArchived(String name);
	}

	/**
	 * gets exceptions wrote to the logger
	 */
	private class LogErrorManager extends ErrorManager {
		@Override
		public void error(String msg, Exception ex, int code) {
			// The code is one of the ErrorManager constants, such as WRITE_FAILURE.
			Log.w("TimberFileLogger", String.format("%d: %s", code, msg), ex);
		}
	}
}
