package com.galravo.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger class object
 * 
 * Use it for logging in the project or module level.
 */
public class VayoLog {

	/**
	 * Tag for this class's own messages to android.util.Log, used when the file logger itself
	 * fails.
	 */
	private static final String LOG_TAG = "VayoLog"; 
	
	public static final int LOGER_VERSION = 1;
	
	/**
	 * Constants used to validate the uniqueness of the record out of the log class itself.
	 */
	public static final String RECORD_FORMAT = "%s.%s [Thread: %s,%s] %s\t%s\t%s\n%s\n%s";
	public static final String RECORD_SEPARATOR = "\n\n";
	
	/**
	 * The custom logger to which all the log methods write.
	 */
	public static Logger logger = Logger.getLogger("runSync Logger");

	/**
	 * Start times of code sections, keyed by the hash of class name and method name.
	 */
	public static HashMap<Integer, Long> startTimes = new HashMap<Integer, Long>();
	
	/**
	 * Contains the log records. Size determined by {@link VayoLogSettings#logRecordMaxNumber}.
	 * Will contain all logs if debug is on. Will contain only severe logs if debug is off.
	 */
	public static Vector<String> records = new Vector<String>(VayoLogSettings.logRecordMaxNumber);

	/**
	 * The folder in which the current log file is inserted
	 */
	public static File logFileDir = null;
	/**
	 * The stream to which the current log file writes.
	 */
	public static FileOutputStream logFileOS = null;
	
	/* Message sent to the handler after a LogRecord was added */
	public static final int LOG_CHANGED = 0;
	/**
	 * Notified with {@link #LOG_CHANGED} whenever a log record is added.
	 */
	private static android.os.Handler handler;

	private static int recordCounter = 0;

	private static boolean unableToCrateLogShown = false;

	private static final Object HANDLER_LOCK = new Object();
	/**
	 * Handler implementation to collect the logger's messages. Collect all messages always basically. If not debug,
	 * collect only critical/severe logs.
	 */
	private static java.util.logging.Handler loggerHandler = new java.util.logging.Handler(){

		@Override
		public void publish(LogRecord record) {
			// One lock covers trim, add, file write and notify, so the list never exceeds the
			// limit and file order matches list order when threads log at once.
			synchronized (HANDLER_LOCK) {	//Prevents simultaneous access to the commons
				
				// validateDebugState already sets the logger level; this check repeats the
				// release-mode filter for any record that still reaches this handler.
				if(!VayoLogSettings.IS_DEBUG && record.getLevel() != Level.SEVERE) return;
				
				String logString = formatLogRecord(record);
				
				// Removes one entry per added record, so after the limit is lowered the list keeps
				// its current size rather than shrinking to the new limit.
				if(records.size() >= VayoLogSettings.logRecordMaxNumber){
					records.removeElementAt(0);
				}
				records.add(logString);
				writeLogRecordToFile(logString);
				if(handler != null){
					// Sent while HANDLER_LOCK is held, after the record is already in both the
					// list and the file.
					handler.sendEmptyMessage(LOG_CHANGED);
				}
			}
		}

		@Override
		public void flush() {
			try { logFileOS.flush(); } catch (IOException e) {}
		}

		@Override
		public void close() throws SecurityException {
			try { logFileOS.close(); } catch (IOException e) {}
		}	
	};
	
	static{
		// Added directly, bypassing publish, so this line is kept in memory only and never written
		// to a log file.
		records.add("Log Initialized: "+VayoLogSettings.lrDateFormat.format(System.currentTimeMillis()));
		android.util.Log.i("[VL]","[VL] Log Initialized: "+VayoLogSettings.lrDateFormat.format(System.currentTimeMillis()));
		// The handler is registered before clearOldLogs so that clearOldLogs' own INFO record goes
		// through it.
		logger.addHandler(loggerHandler);
		// The paths are null until initLogRootPath runs, so at class load this does nothing unless
		// the settings were initialised first.
		clearOldLogs();
	}
	
	/**
	 * Creates the log file's header. This method should be called after the
	 * date format variable was set.
	 */
	public static String getLogFileHeader(){
		// 150 is only the initial capacity; longer headers still fit.
		StringBuilder headerBuilder = new StringBuilder(150);
		// A reader parses the file from this header: the separator, the date pattern and the field
		// order written as named placeholders in RECORD_FORMAT's slots.
		headerBuilder.append("@VayoLog@")
					 .append("ver=").append(LOGER_VERSION)
					 .append("@recordSeparator=").append(RECORD_SEPARATOR)
					 .append("@dateFormat=").append(VayoLogSettings.lrDateFormat.toPattern())
					 .append("@record_format=").append(String.format(
							 RECORD_FORMAT,
							 "{SequenceNumber}", "{Date}", "{Pid}",
							 "{ThreadID}", "{LogLevel}", "{Class}",
							 "{Method}", "[{ModuleTag}] {Message}", "{StackTrace}"))
					 .append(RECORD_SEPARATOR)
					 ;
		return headerBuilder.toString();
	}
	
	/**
	 * Formats a log record by {@link #RECORD_FORMAT}, with its stack trace if enabled.
	 */
	public static String formatLogRecord(LogRecord record){
		// Stays null unless there is a throwable and stack traces are enabled; the record then
		// ends in "NA".
		ByteArrayOutputStream baos = null;
		
		//Collecting stack trace information
		if(record.getThrown()!=null && VayoLogSettings.IS_TO_PRINT_STACKTRACE){
			try{
				baos = new ByteArrayOutputStream();
				record.getThrown().printStackTrace(new PrintStream(baos));
			}finally{
				try{
					baos.close();
				}catch(Exception ex){}
			}
		}
		
		// Example: sequence 12, pid 1234, thread 1 gives "12.{Date} [Thread: 1234,1]
		// INFO\tcom.a.B\trun\n[NDEF] hi\nNA".
		return String.format(RECORD_FORMAT,
				             record.getSequenceNumber(), VayoLogSettings.lrDateFormat.format(new Date(record.getMillis())), 
				             android.os.Process.myPid(), record.getThreadID(),
				             record.getLevel(), record.getSourceClassName(),
				             record.getSourceMethodName(), addEscapeChars(record.getMessage()),
				             baos!=null?addEscapeChars(baos.toString()):"NA");
	}
	
	/**
	 * In the log file the characters '\t' and '\n' separate the sections of a record. The stacktrace and the
	 * message may contain these characters, so tabs are replaced by "\/t" and newlines by "\/n".
	 * <p>
	 * @param input - the string to escape, may be null
	 */
	private static String addEscapeChars(String input){
		// Null passes through; String.format then writes it as "null".
		if(input == null) return input;
		// Example: "a\tb\nc" becomes "a\/tb\/nc".
		return input.replace("\t", "\\/t").replace("\n", "\\/n");
	}
	
	public static void initializeLog(Context context){
		VayoLogSettings.initLogRootPath(context);
		clearOldLogs();
	}
	
	//_____________________________ Log Files management _______________________
	
	/**
	 * Clears the old log files, checks both External and Internal
	 */
	private static void clearOldLogs(){
		// External logs are cleaned only while storage is mounted; internal logs are cleaned
		// whenever their path is set.
		if(VayoLogSettings.LOG_EXTERNAL_PATH != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			clearOldLogs(VayoLogSettings.LOG_EXTERNAL_PATH);
		if(VayoLogSettings.LOG_INTERNAL_PATH != null)
			clearOldLogs(VayoLogSettings.LOG_INTERNAL_PATH);
	}
	
	private static void clearOldLogs(String rootDir){
		//Get all log files and deletes the old ones
		int filesDeleted = 0;
		try{
			File logsDir = new File(rootDir);
			if(!logsDir.exists()){
				//No logs yet, nothing to do.
				return;
			}
			// Only plain files directly in the folder are aged; subfolders are skipped. A null
			// from listFiles lands in the catch below.
			for(File logFile : logsDir.listFiles()){
				if(logFile.isFile()){
					//For now, we check by lastModified time
					if((System.currentTimeMillis() - logFile.lastModified()) > VayoLogSettings.LOG_FILE_TIMEOUT){
						//It's too old, we delete it
						if(logFile.delete()) filesDeleted++;
						}
					}
				}
			// Goes through the normal log path, so in release mode this INFO record is dropped.
			log(Level.INFO, "Success on clearing "+filesDeleted+" log files", LOG_TAG);
		}catch(Exception ex){
			// Uses android.util.Log because the failure may come from the logger itself.
			android.util.Log.e(LOG_TAG,"Error while deleting old log files, managed to clear "+filesDeleted+" files",ex);
		}		
	}
	
	/**
	 * Returns the external log path if the external storage is mounted, otherwise the internal log path.
	 */
	private static String getLogDir(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return VayoLogSettings.LOG_EXTERNAL_PATH;
		}else{
			return VayoLogSettings.LOG_INTERNAL_PATH;
		}
	}
	/**
	 * Returns false when file logging is off, no path is set, or writing fails.
	 */
	private static boolean writeLogRecordToFile(String logRecord){
		if(!VayoLogSettings.IS_TO_USE_LOG_FILE || (VayoLogSettings.LOG_EXTERNAL_PATH==null && VayoLogSettings.LOG_INTERNAL_PATH==null))
			return false;
		try {
			// The folder is chosen once and kept, so later changes in storage state do not move
			// the log file.
			if(logFileDir == null){
				logFileDir = new File(getLogDir());
			}
			if(!logFileDir.exists()){
				logFileDir.mkdirs();
			}
			
			// One file per fileDateFormat value, e.g. six digits per day with yyMMdd.
			File logFile = new File(logFileDir.getAbsolutePath(),VayoLogSettings.fileDateFormat.format(new Date(System.currentTimeMillis()))+".log");
			// A missing file means the name changed or the file was deleted; the stream is then
			// reopened and the file gets a header.
			boolean needsHeader = !logFile.exists();
			if(logFileOS == null || needsHeader){
				if(logFileOS!=null){
					try{logFileOS.close();}catch(Exception ex){}
				}
				// Append mode lets a restarted process continue today's file without a second
				// header.
				logFileOS = new FileOutputStream(logFile,true);
				if(needsHeader){
					logFileOS.write(VayoLog.getLogFileHeader().getBytes());
				}
			}
			logFileOS.write(logRecord.getBytes());
			// The file is the header followed by records, each ending in RECORD_SEPARATOR.
			logFileOS.write(RECORD_SEPARATOR .getBytes());
			return true;
		} catch (Exception e) {
			// Reported once per process so a persistent failure does not flood logcat; later
			// failures just return false.
			if(!unableToCrateLogShown){
				android.util.Log.e(LOG_TAG,"Unable to create log file.",e);
				unableToCrateLogShown = true;
			}
			return false;
		}finally{
			// Flushed after every record so the file is current if the process dies.
			if(logFileOS!=null){
				try{
					logFileOS.flush();
				}catch(Exception ess){
					try{logFileOS.close();}catch(Exception ex){}
				}
			}
		}
	}
	//===============================================================================================================
	//																												=
	//												Here starts the Log Methods										=
	//=======================																		=====================
	
	
	private static void validateDebugState(){
		// Called on every log call, so a change to IS_DEBUG takes effect on the next record.
		if(VayoLogSettings.IS_DEBUG){
			logger.setLevel(Level.ALL);
		}else{
			logger.setLevel(Level.SEVERE);
		}
	}
	
	/**
	 * Add a log handler.
	 * @param handler - the log handler.
	 */
	public static void addLogHandler(Handler handler){
		logger.addHandler(handler);
	}
	
	/**
	 * Remove a log handler.
	 * @param handler - the log handler.
	 */
	public static void removeLogHandler(Handler handler){
		if(handler!=null)
			logger.removeHandler(handler);
	}
	
	/**
	 * The Android handler receives LOG_CHANGED after each stored record; passing null stops
	 * notifications.
	 */
	public static void setHandler(android.os.Handler handler){
		VayoLog.handler = handler;
		if(handler != null && !records.isEmpty())
			handler.sendEmptyMessage(LOG_CHANGED);
	}

	private static String getTag(Throwable t){
		return getTag(t,null);
	}

	/**
	 * A null tag falls back to the default, e.g. "[NDEF] ".
	 */
	private static String getTag(Throwable t, String tag){
		if(t==null){
			return "["+(tag==null?VayoLogSettings.MODULE_DEFAULT_TAG:tag)+"] ";
		}
		return "["+(tag==null?VayoLogSettings.MODULE_DEFAULT_TAG:tag)+"] ";
	}
	
	/**
	 * Log a message to our custom logger, tagged with the DEFAULT module tag.
	 * <p>
	 * @param level - the log level
	 * @param msg - the message
	 */
	public static void log(Level level,String msg){
		log(level, msg, VayoLogSettings.MODULE_DEFAULT_TAG);
	}

	/**
	 * Log a message to our custom logger, tagged with moduleTag.
	 * <p>
	 * @param level - the log level
	 * @param msg - the message
	 * @param moduleTag - a module tag by which the log message will be tagged, filtered by.
	 */
	public static void log(Level level,String msg, String moduleTag){
		validateDebugState();
		// Index 4 depends on the exact number of frames between the public entry point and here;
		// adding or removing a wrapper changes which frame is reported as the source.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		logger.logp(level,ste.getClassName(),ste.getMethodName(), getTag(null,moduleTag)+msg);
	}
	
	/**
	 * Log a message + throwable to our custom logger, tagged with the DEFAULT module tag.
	 * <p>
	 * @param level - the log level
	 * @param msg - the message
	 * @param t  - the exception stacktrace we wish to add to custom log
	 */
	public static void log(Level level,String msg, Throwable t){
		log(level, msg, t, null);
	}

	/**
	 * Log a message + throwable to our custom logger, tagged with moduleTag.
	 * <p>
	 * @param level - the log level
	 * @param msg - the message
	 * @param t  - the exception stacktrace we wish to add to custom log
	 * @param moduleTag - a module tag by which the log message will be tagged, filtered by.
	 */
	public static void log(Level level,String msg, Throwable t, String moduleTag){
		validateDebugState();
		try{
			// Source class and method come from where the throwable was thrown, not from the
			// caller. A null throwable or empty trace falls to the catch.
			logger.logp(level,t.getStackTrace()[0].getClassName(),t.getStackTrace()[0].getMethodName(),getTag(t,moduleTag)+msg,t);
		}catch (Exception ex){
			logger.logp(level,"Unknown class","Unknown method",getTag(t,moduleTag)+msg,t);
		}
	}
	
	/**
	 * Log a message to our custom logger. If in release mode, only SEVERE messages are logged.
	 * The message is tagged with the DEFAULT module tag.
	 *
	 * @param level - the log level
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 * @param msg - the message
	 */
	public static void log(Level level, Class callerClass, String callerMethod, String msg){
		log(level, callerClass, callerMethod, msg, VayoLogSettings.MODULE_DEFAULT_TAG);
	}
	
	/**
	 * Log a message to our custom logger. If in release mode, only SEVERE messages are logged.
	 *
	 * @param level - the log level
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 * @param msg - the message
	 * @param moduleTag - a module tag by which the log message will be tagged, filtered by.
	 */
	public static void log(Level level, Class callerClass, String callerMethod, String msg, String moduleTag){
		validateDebugState();
		// getCanonicalName is null for anonymous and local classes, so the record then shows
		// "null" as the class.
		logger.logp(level,callerClass.getCanonicalName(), callerMethod,getTag(null,moduleTag)+msg);
	}
	
	/**
	 * Log a message + throwable to our custom logger. If in release mode, only SEVERE messages are logged.
	 * The message is tagged with the DEFAULT module tag.
	 *
	 * @param level - the log level
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 * @param msg - the message
	 * @param t  - the exception stacktrace we wish to add to custom log
	 */
	public static void log(Level level, Class callerClass, String callerMethod, String msg, Throwable t){
		log(level, callerClass, callerMethod, msg, t, null);
	}
	
	/**
	 * Log a message + throwable to our custom logger. If in release mode, only SEVERE messages are logged.
	 *
	 * @param level - the log level
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 * @param msg - the message
	 * @param t  - the exception stacktrace we wish to add to custom log
	 * @param moduleTag - a module tag by which the log message will be tagged, filtered by.
	 */
	public static void log(Level level, Class callerClass, String callerMethod, String msg, Throwable t, String moduleTag){
		validateDebugState();
		logger.logp(level,callerClass.getCanonicalName(), callerMethod,getTag(t,moduleTag)+msg,t);
	}
	
	/**
	 * Records the start time of a code section, reported later by {@link #exiting(Class, String)}.
	 *
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 */
	public static void entering(Class callerClass, String callerMethod){
		entering(callerClass, callerMethod, null);
	}
	
	/**
	 * Records the start time of a code section, reported later by {@link #exiting(Class, String, String)}.
	 *
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 * @param moduleTag - not used.
	 */
	public static void entering(Class callerClass, String callerMethod, String moduleTag){
		// Re-entering the same class and method before exiting overwrites the earlier start time.
		synchronized (startTimes) {
			startTimes.put((callerClass.getCanonicalName()+callerMethod).hashCode(), System.currentTimeMillis());
		}
	}
	
	/**
	 * Log leaving of a certain code section with its entering time and time of execution.
	 *
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 */
	public static void exiting(Class callerClass, String callerMethod){
		exiting(callerClass, callerMethod, null);
	}
	
	/**
	 * Log leaving of a certain code section with its entering time and time of execution.
	 *
	 * @param callerClass - The class of the method who's stacktrace we want to add to the log record.
	 * @param callerMethod  - the method whos stacktrace we want to add to the record.
	 * @param moduleTag - a module tag by which the log message will be tagged, filtered by.
	 */
	public static void exiting(Class callerClass, String callerMethod, String moduleTag){
		long time = System.currentTimeMillis();
		validateDebugState();
		// Removed so each entering pairs with one exiting; a second exiting finds no start.
		Long start;
		synchronized (startTimes) {
			start = startTimes.remove((callerClass.getCanonicalName()+callerMethod).hashCode());
		}
		
		// With a +2h offset (7,200,000 ms) and 1,500 ms elapsed, the value is -7,198,500 ms, which
		// prints as 00:00:01.500 in that zone. Durations of 24h or more wrap, since only H:M:S.L
		// are shown.
		long elapsedTime = (start==null?0:time - start) - TimeZone.getDefault().getRawOffset();//offset so the time fields show the duration in the local zone
		String message = new StringBuilder("\n<").append(callerMethod)
		.append("> ").append(start==null?"log called with exiting without matching entering!":
			String.format(String.format("\nENTERED: [time: %tT]", start)+
						  String.format("\nEXITING: [elapsed: %1$tH:%1$tM:%1$tS.%1$tL] ", elapsedTime))).toString();
		// Logged at INFO, so dropped when not in debug mode.
		logger.logp(Level.INFO,callerClass.getCanonicalName(), callerMethod,getTag(null,moduleTag)+message);
	}
	//===================================================================================================================
}
