package logging;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Static settings read by LogWriter on each log call. The fields are package-private, so code
 * outside this package changes them through the setters.
 */
public class LogConfig {
    /** Setting whether debug is enabled or not. If disabled (default), only Severe messages
     * will be written to memory.
     * To disable file logging, set {@link #setFileLoggingEnabled(boolean)} appropriately. */
    static boolean debugEnabled = false;

    /** Inserts stack trace of thrown object into the text file. The trace is concatenated to one line
     *  to avoid interfering with the line-by-line reading of the log.*/
    static boolean stackTraceEnabled = true;

    /** Tells if to write log to file or not. */
    static boolean fileLoggingEnabled = false;

    /** A default tag to be used if a tag is not explicitly specified */
    static String defaultTag = "NDEF";

    /** Maximum number of log records kept in memory. */
    static int maxRecords = 100;

    /** The date format used in log records. */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

    /** Log file external directory.
     * <pre>externalLogDir = {@link android.content.Context#getExternalFilesDir(String)} + "/logs"</pre> */
    static String externalLogDir = null;

    /** Log file internal directory.
     * <pre>internalLogDir = {@link android.content.Context#getFilesDir()} + "/logs"</pre> */
    static String internalLogDir = null;

    /** Naming format for log files. */
    static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyMMdd");

    /** The maximum log retention period, files older than this will be deleted (milliseconds).
     * Default is 4 days. */
    static long maxLogAge = 4 * 24 * 60 * 60 * 1000L;

    public static void init(Context context) {
        // Both paths are fixed here. LogWriter picks between them by mount state at its first file
        // write.
        externalLogDir = new File(context.getExternalFilesDir(null), "logs").getAbsolutePath();
        internalLogDir = new File(context.getFilesDir(), "logs").getAbsolutePath();
    }

    /** Enables saving logs to a file. When external storage is not mounted,
     * the file is created in internal storage.*/
    public static void setFileLoggingEnabled(boolean enabled) {
        // Applies from the next record. A directory already chosen is kept.
        fileLoggingEnabled = enabled;
    }

    /** Allows messages of all levels to be logged, not only Severe ones */
    public static void setDebugEnabled(boolean enabled) {
        // Takes effect on the next log call, which resets the logger level.
        debugEnabled = enabled;
    }

    /**
     * Enable stackTrace in file output
     */
    public static void setStackTraceEnabled(boolean stackTraceEnabled) {
        LogConfig.stackTraceEnabled = stackTraceEnabled;
    }

}
