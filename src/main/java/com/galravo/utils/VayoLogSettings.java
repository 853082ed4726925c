package com.galravo.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * VayoLog reads these settings at each use, so a setter affects the next record and not ones
 * already written.
 */
public class VayoLogSettings {

	/**
	 * False means only SEVERE records are kept.
	 */
	static boolean IS_DEBUG = false;
	
	//Name settings
	static String LOGGER_TAG = "VL";
	static String MODULE_DEFAULT_TAG = "NDEF";
	
	//Log record settings
	static int logRecordMaxNumber = 100;
	/**
	 * SimpleDateFormat is not thread-safe; record formatting in VayoLog runs under HANDLER_LOCK.
	 */
	static SimpleDateFormat lrDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
	static boolean IS_TO_PRINT_STACKTRACE = true;

	/** Indicates if the log writes the log records to a log file. */
	static boolean IS_TO_USE_LOG_FILE = false;

	/**
	 * The log files directory on the external storage.
	 * <p>
	 * Null until it is initialized to (context.getExternalFilesDir(null) + "logs") in
	 * {@link #initLogRootPath(Context)}
	 */
	static String LOG_EXTERNAL_PATH = null;

	/**
	 * The same as above, just for internal path (context.getFilesDir() + "logs").
	 */
	static String LOG_INTERNAL_PATH = null;

	/** The date format to use for the name of the log file (yyMMdd). */
	static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyMMdd");
	
	/** How long (milliseconds) should a file exist before it gets deleted. Default is 4 days */
	static long LOG_FILE_TIMEOUT = 1000*60*60*24*4; //4 days
		
	/**
	 * Sets the log paths to a context's external and internal file dirs.
	 */
	public static void initLogRootPath(Context context) {
		// getExternalFilesDir returns null when shared storage is unavailable; File then treats
		// "logs" as relative to the process working directory.
		LOG_EXTERNAL_PATH = new File(context.getExternalFilesDir(null), "logs").getAbsolutePath();
		LOG_INTERNAL_PATH = new File(context.getFilesDir(), "logs").getAbsolutePath();
	}
	
	/**
	 * Sets the length of time (in milliseconds) that the log files stay alive on the device.
	 * Log files older than the given value will get cleared automatically.
	 * @param timeout - the number of milliseconds representing how long the files will stay alive for.
	 */
	public static void setLogFileTimeout(long timeout){
		// Compared against the current time minus each file's lastModified; the default of 4 days
		// is 345,600,000 ms.
		VayoLogSettings.LOG_FILE_TIMEOUT = timeout;
	}
	
	
	/**
	 * Sets the logger tag.
	 * <p>
	 * @param name - the tag
	*/
	public static void setLOGGER_TAG(String name){
		LOGGER_TAG = name;
	}
	
	/**
	 * Module default name, used in logging with tags
	 * <p>
	 * @param name - the default module tag
	 */
	public static void setMODULE_DEFAULT_TAG(String name){
		MODULE_DEFAULT_TAG = name;
	}
		
	/**
	 * Set if the logger costume handler will use log file
	 * <p>
	 * @param flag -  true/ false
	 */
	public static void setIS_TO_USE_LOG_FILE(boolean flag){
		IS_TO_USE_LOG_FILE = flag;
	}
	
	/**
	 * Set the amount of logRecords to be hold on the cache
	 * <p>
	 * @param num - num of log records
	 */
	public static void setLogRecordMaxNumber(int num){
		// Existing records are not trimmed here; the list shrinks by at most one per new record.
		logRecordMaxNumber = num;
	}
	
	
	/**
	 * Set the Log record date format to be written to the log file
	 * <p>
	 * @param dateFormat - date format
	 */
	public static void setLrDateFormat(SimpleDateFormat dateFormat){
		// A file that already exists keeps the pattern in its header; only files created later
		// record the new one.
		lrDateFormat = dateFormat;
	}
	
	private static String composeFullRootPath(String path){
		StringBuilder fullRootPath = new StringBuilder();
		fullRootPath.append(Environment.getExternalStorageDirectory())
		.append(Environment.getExternalStorageDirectory().getAbsolutePath().endsWith("/")?"":"/")
		.append(path);
		return fullRootPath.toString();
	}


	/**
	 * Sets the date format for the log's file.
	 * @param fileDateFormat - the date format to use for the name of the log file (yyMMdd).
	 */
	public static void setFileDateFormat(SimpleDateFormat fileDateFormat) {
		// A new format changes the file name, so the next record opens a new file with a header;
		// old files are still aged out by lastModified.
		VayoLogSettings.fileDateFormat = fileDateFormat;
	}
	
	/**
	 * Set the debug mode of the logger. When debug mode is on all levels are logged, otherwise only SEVERE.
	 * <p>
	 * @param flag -  true/ false
	 */
	public static void setIS_DEBUG(boolean flag){
		// Applied to the logger level on the next log call.
		IS_DEBUG = flag;
	}
	
	/**
	 * Will the log record contain the stack trace of the logged throwable.
	 * @param yes - true/ false
	 */
	public static void setIsToPrintStacktrace(boolean yes ){
		IS_TO_PRINT_STACKTRACE = yes;
	}
	/**
	 * Returns if the state is debug mode
	 * <p>
	 * @return IS_DEBUG  - true/ false
	 */
	public static boolean isDebug(){
		return IS_DEBUG;
	}
	
	
	//===================================================================================================================
}
