package logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Logging and debugging utility.
 * Log messages are recorded in memory (last {@link LogConfig#maxRecords}) and optionally saved in
 * text files in device storage (external if mounted, otherwise internal).
 * Set {@link LogConfig#setDebugEnabled(boolean)} to control general input.
 * By default, only <code>Level.SEVERE</code> messages are logged!
 * Set {@link LogConfig#setFileLoggingEnabled(boolean)} to enabled file logging.
 *
 */
public class LogWriter {
    /** The logging facility */
    public static Logger logger = Logger.getLogger("runSync Logger");
    public static HashMap<Integer, Long> lastLogTimes = new HashMap<>();
    /** Saves recent application logs in memory. */
    public static Vector<String> recentLogs = new Vector<String>(LogConfig.maxRecords);
    /** The log file root directory. */
    public static File logDir = null;
    /** The stream for creating log files */
    public static FileOutputStream logStream = null;
    private static int logCount;
    /** Set once a failure to write the log file has been reported, so it is reported only once */
    private static boolean errorReported;
    /** Used to limit one thread writing at a time */
    private static final Object lock = new Object();

    private static Handler logHandler;

    /**
     * When set, it gets an empty message with what 0 after each record is stored. A null value
     * means no one is notified.
     */
    private static android.os.Handler uiHandler;

    /**
     * Package-private so other classes here can hold the same lock that publish() takes while
     * storing a record.
     */
    static Object getLock() {
        return lock;
    }

    /**
     * Prevents tabs and new lines from breaking column alignment
     */
    private static String escapeText(String str) {
        if (str == null)
            return str;

        // Keeps each record's message and trace on one line. For example, "a<TAB>b" becomes
        // "a\/tb". Null is returned unchanged.
        return str.replace("\t", "\\/t").replace("\n", "\\/n");
    }

    /**
     * Deletes old log files, help save storage space.
     */
    private static void clearOldLogs() {
        // Both directories are cleared, because files may have been written to either one
        // depending on mount state. External storage is only touched while mounted.
        if (LogConfig.externalLogDir != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            LogWriter.deleteOldFiles(LogConfig.externalLogDir);

        if (LogConfig.internalLogDir != null) {
            LogWriter.deleteOldFiles(LogConfig.internalLogDir);
        }
    }


    /**
     * Delete log files older than {@link LogConfig#maxLogAge} milliseconds.
     */
    private static void deleteOldFiles(String path) {
        File logDir;
        int total = 0;
        try {
            logDir = new File(path);
            // listFiles() returns null if the path is not a readable directory. The resulting
            // exception lands in the catch below.
            if (!logDir.exists())
                return;

            // delete old files, exception handled
            for (File f : logDir.listFiles()) {
                // Only regular files are aged by last-modified time. With the default 345,600,000
                // ms, a file last written over 4 days ago is deleted.
                if (f.isFile() && System.currentTimeMillis() - f.lastModified() > LogConfig.maxLogAge)
                    if (f.delete())
                    total++;
            }

            logCaller(Level.INFO, "Success on clearing " + total + " log files", "VayoLog");
        } catch(Exception e) {
            Log.e("VayoLog", "Error while deleting old log files, managed to clear " + total + " files", e);
        }
    }

    static {
        recentLogs.add("Log Initialized: " + LogConfig.dateFormat.format(System.currentTimeMillis()));


        Log.i("[VL]", "[VL] Log Initialized: " + LogConfig.dateFormat.format(System.currentTimeMillis()));

        // add handler to save in-memory logs and possibly generate a log file
        logger.addHandler(logHandler = new Handler() {
            @Override
            public void close() {
                try {
                    LogWriter.logStream.close();
                } catch (IOException e) {
                    // unable to close
                }
            }

            @Override
            public void flush() {
                try {
                    LogWriter.logStream.flush();
                } catch (IOException e) {
                    // unable to flush
                }
            }

            /**
             * Format and save a {@link LogRecord}.
             */
            @Override
            public void publish(LogRecord record) {
                String oLog;
                // Trimming, appending, file writing and notifying happen as one step under the
                // shared lock. This keeps memory and file in the same order across threads.
                synchronized (LogWriter.getLock()) {
                    // The level is checked again here against the current debugEnabled. Only kept
                    // records are formatted.
                    if (LogConfig.debugEnabled || record.getLevel() == Level.SEVERE) {
                        oLog = LogWriter.formatRecord(record);
                    } else
                        return;

                    // limited count of recent logs
                    if (LogWriter.recentLogs.size() >= LogConfig.maxRecords) {
                        // Dropping the oldest keeps the size at maxRecords. With 100, the 101st
                        // record evicts the first, including the "Log Initialized" line.
                        LogWriter.recentLogs.removeElementAt(0);
                    }

                    // update memory
                    LogWriter.recentLogs.add(oLog);

                    // write to file if allowed
                    LogWriter.writeToFile(oLog);
                    // Runs after the record is in memory and on file, so a receiver reading
                    // recentLogs sees it.
                    if (uiHandler != null) uiHandler.sendEmptyMessage(0);
                }
            }

        });

        // remove old logs
        clearOldLogs();

    }



    /** Formats a <code>LogRecord</code> into multi-line string for easier viewing
     */
    public static String formatRecord(LogRecord record) {

        String stacktrace;
        ByteArrayOutputStream stackTrace = null;
        // A trace is captured only for a thrown object with stackTraceEnabled on. Otherwise "NA"
        // is written.
        if (record.getThrown() != null && LogConfig.stackTraceEnabled) {
            try {
                //if error, record stack trace
                stackTrace = new ByteArrayOutputStream();
                record.getThrown().printStackTrace(new PrintStream(stackTrace));
            } finally {
                if (stackTrace != null)
                    try {
                        stackTrace.close();
                    } catch (Exception e) {

                    }
            }

        }
        // Example: sequence 12, pid 4321, thread 7 and no throwable give "12.{date} [Thread:
        // 4321,7] SEVERE<TAB>{class}<TAB>{method}", then a message line and an "NA" line.
        stacktrace = (stackTrace != null ? stackTrace.toString() : null);

        // escape tabs and new lines, format log
        return String.format("%s.%s [Thread: %s,%s] %s\t%s\t%s\n%s\n%s",
                record.getSequenceNumber(),
                LogConfig.dateFormat.format(new Date(record.getMillis())),
                android.os.Process.myPid(),
                record.getThreadID(),
                record.getLevel(),
                record.getSourceClassName(),
                record.getSourceMethodName(),
                escapeText(record.getMessage()),
                (stacktrace != null ? escapeText(stacktrace) : "NA"));
    }

    /** Provides the log directory for storing logs */
    private static String getLogDir() {
        // Called only while logDir is null, so the choice made at the first write stays in place
        // after later mount changes.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return LogConfig.externalLogDir;
        return LogConfig.internalLogDir;
    }

    /** Creates a log header for each log file, provides information about how to read the log.
     */
    public static String getLogHeader() {

        // Describes the layout of formatRecord() and must keep the same format string. The record
        // separator matches the "\n\n" appended in writeToFile().
        return "@VayoLog@ver=1@recordSeparator=\n\n@dateFormat=" + LogConfig.dateFormat.toPattern() + "@record_format="
                + String.format("%s.%s [Thread: %s,%s] %s\t%s\t%s\n%s\n%s", "{SequenceNumber}", "{Date}", "{Pid}",
                "{ThreadID}", "{LogLevel}", "{Class}", "{Method}", "[{ModuleTag}] {Message}", "{StackTrace}") + "\n\n";
    }


    /**
     * Builds a prefix for the log with a specified or default tag
     */
    private static String buildPrefix(Throwable e, String tag) {
        // Both branches give the same prefix. A null tag yields "[NDEF] " with the default tag.
        if (e == null) {
            return "[" + (tag == null ? LogConfig.defaultTag : tag) + "] ";
        }
        return "[" + (tag == null ? LogConfig.defaultTag : tag) + "] ";
    }

    /**
     * Adjust log level based on {@link LogConfig#debugEnabled}
     */
    private static void updateLogLevel() {
        // Runs before every logp call, so setDebugEnabled() applies to the next message. With
        // debug off, the logger drops records below SEVERE before they reach the handler.
        if (LogConfig.debugEnabled)
            logger.setLevel(Level.ALL);
        else
            logger.setLevel(Level.SEVERE);
    }


    /**
     * Log the provided message based on the appropriate log level using the default tag. Not recommended.
     * Call {@link #log(Level, Class, String, String)} or {@link LogWriter#logException} instead
     */
    public static void logDefault(Level logLevel, String logData) {
        // logCaller reads a fixed stack index, so the frame it reports depends on how many
        // wrappers lie between the caller and logCaller.
        logCaller(logLevel, logData, LogConfig.defaultTag);
    }




    /**
     * Log an exception.
     */
    public static void logException(Level logLevel, String logData, Throwable exception) {
        logExceptionTag(logLevel, logData, exception, null);
    }

    /**
     * Log an exception with tag.
     */
    public static void logExceptionTag(Level logLevel, String logData, Throwable exception, String tag) {
        updateLogLevel();
        try {
            // The source is the top frame of the throwable's trace. A null throwable or an empty
            // trace throws here and falls back to the generic names.
            logger.logp(logLevel, exception.getStackTrace()[0].getClassName(),
                    exception.getStackTrace()[0].getMethodName(), buildPrefix(exception, tag) + logData, exception);
        } catch (Exception me) {
            // generic
            logger.logp(logLevel, "Unknown class", "Unknown method", buildPrefix(exception, tag) + logData, exception);
        }
    }

    public static void log(Level logLevel, Class className, String methodName, String additionalData) {
        logWithTag(logLevel, className, methodName, additionalData, LogConfig.defaultTag);
    }

    /**
     * Log to file using the preferred tag
     */
    public static void logWithTag(Level logLevel, Class className, String methodName, String additionalData, String tag) {
        updateLogLevel();
        // getCanonicalName() is null for anonymous and local classes, so such records carry a null
        // source class.
        logger.logp(logLevel, className.getCanonicalName(), methodName, buildPrefix(null, tag) + additionalData);
    }

    public static void logWithThrowable(Level logLevel, Class className, String methodName, String additionalData, Throwable throwable) {
        logWithThrowableTag(logLevel, className, methodName, additionalData, throwable, null);
    }

    /**
     * Log a throwable to file using the preferred tag
     */
    public static void logWithThrowableTag(Level logLevel, Class className, String methodName, String additionalData, Throwable throwable, String tag) {
        updateLogLevel();
        logger.logp(logLevel, className.getCanonicalName(), methodName, buildPrefix(throwable, tag) + additionalData, throwable);
    }
    /**
     * Log a message with the specified tag using log caller to get logging information
     */
    public static void logCaller(Level logLevel, String message, String tag) {
        updateLogLevel();
        // Get the StackTraceElement
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];

        logger.logp(logLevel, caller.getClassName(), caller.getMethodName(), buildPrefix(null, tag) + message);
    }

    /**
     * Appends a formatted record to the current day's log file, if file logging is enabled.
     * @param record a formatted log record
     * @return whether the record was written
     */
    private static boolean writeToFile(String record) {
        // Both directories stay null until init() runs. Until then, records are kept in memory
        // only.
        if (!LogConfig.fileLoggingEnabled || (LogConfig.externalLogDir == null && LogConfig.internalLogDir == null))
            return false;

        try {
            // initialize log dir
            if (LogWriter.logDir == null) {
                LogWriter.logDir = new File(getLogDir());
            }

            // create log dir if required
            if (!LogWriter.logDir.exists()) {
                LogWriter.logDir.mkdirs();
            }

            // create a log file
            File logFile = new File(LogWriter.logDir.getAbsolutePath(),
                    LogConfig.fileNameFormat.format(System.currentTimeMillis()) + ".log");
            // One file per day, named by "yyMMdd" plus ".log". When that file does not exist yet,
            // because a new day started or it was deleted, the old stream is closed and a new one
            // is opened.
            boolean exists = logFile.exists();

            // check if stream is null or file does not exist yet
            if (LogWriter.logStream == null || !exists) {
                if (LogWriter.logStream != null)
                    try {
                        LogWriter.logStream.close();
                    } catch (Exception io) {
                    }
                // Append mode, so reopening the same day's file continues it.
                LogWriter.logStream = new FileOutputStream(logFile, true);

                // new file, write header
                if (!exists) {
                    LogWriter.logStream.write(getLogHeader().getBytes());
                }
            }

            LogWriter.logStream.write(record.getBytes());
            LogWriter.logStream.write("\n\n".getBytes());
        } catch (Exception e) {
            // Only the first failure reaches logcat. The flag is never reset, so later failures
            // return false silently.
            if (!LogWriter.errorReported) {
                // don't make it a loop
                Log.e("VayoLog", "Unable to create log file.", e);
                LogWriter.errorReported = true;
            }
            return false;
        } finally {
            // Flushing after every record puts it on disk immediately. A failed flush closes the
            // stream.
            if (LogWriter.logStream != null) {
                try {
                    LogWriter.logStream.flush();
                } catch (Exception e1) {
                    try {
                        LogWriter.logStream.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        return true;
    }

    /**
     * The static block has already run its own cleanup, which only acts if LogConfig.init() was
     * called earlier. Clearing again here covers the directories just set.
     */
    public static void init(Context context) {
        LogConfig.init(context);
        clearOldLogs();
    }
}
