/*
 * Android Application base class that owns one settings object and one properties object, both
 * built by subclasses, and fills them from XML read from several sources in layers. onCreate runs
 * _init, which creates a wake lock, builds and loads the settings, records the package version and
 * picks a platform config. Only after that does it publish the instance that getInstance waits
 * for. Properties are saved to a temporary file that is then renamed over properties.xml, either
 * in internal storage or next to an external config.xml. Reading, parsing and writing are
 * synchronized on the application object, and changing the language or profile re-applies the
 * locale or reloads everything.
 */
package com.galravo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import com.galravo.Data.Language;
import com.galravo.Data.Porting.DefConfig;
import com.galravo.Data.Porting.IConfig;
import com.galravo.Data.Porting.PSC_Factory;
import com.galravo.Network.NetSettings;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("rawtypes")
public abstract class CommonApp<App extends CommonApp, Settings extends CommonSettings, Properties extends CommonProperties> extends Application {
	/**
	 * Set only after _init succeeds, so a non-null value means settings and properties are loaded;
	 * it is cleared in onTerminate.
	 */
	private static CommonApp mInstance = null;

	protected static String LOG_MODULE_TAG = "CommonApp";

	private PowerManager.WakeLock savePropertiesLock = null;


	/**
	 * Polls for the instance because callers may run before onCreate has finished.
	 */
	public static CommonApp getInstance() {
		int attemptsCount = 0;
		// Because of the post-increment the loop runs for counts 0 through 10, so it sleeps at
		// most 11 times, about 1.1 seconds, before giving up.
		while (mInstance == null && attemptsCount++ <= 10) {
			SystemClock.sleep(100);
		}
		if (mInstance == null) {
			throw new RuntimeException("Application initialization error {Check if Common settings defined as application class in manifest}");
		}
		return (CommonApp) mInstance;
	}

	private IConfig mPlatformConfig = null;
	private Settings mSettings = null;
	private Properties mProperties = null;
	private String mApplicationVersion = "0.0.0";
	private static final String XmlTAG = "appConfig";
	private static final String propertiesFileName = "properties.xml";

	private static final String configFileName = "config.xml";
	public static final String SHARED_PREFS_FAX2MAIL = "fax2mail_prefs";
	public static final String SHARED_PREFS_CONFIG_FILENAME = "config_fileName";

	/**
	 * Installs a handler that logs the failure with the thread name and then rethrows it wrapped
	 * in a RuntimeException; a null thread means the calling thread.
	 */
	private static void setUncaughtExceptionHandler(Thread thread) {
		if (thread == null) {
			thread = Thread.currentThread();
		}
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				VayoLog.log(Level.SEVERE, "Uncaught exception at thread: " + thread, ex, LOG_MODULE_TAG);
				throw new RuntimeException(ex);
			}
		});
	}

	private static void clearUncaughtExceptionHandler(Thread thread) {
		if (thread == null) {
			thread = Thread.currentThread();
		}
		thread.setUncaughtExceptionHandler(null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			_init(this);
		} catch (Exception ex) {
			throw new RuntimeException("Unable to initialize application", ex);
		}
		// The instance is published after _init, so a failed init leaves it null and getInstance
		// throws instead of returning a half-built app.
		mInstance = this;
	}

	@Override
	public void onTerminate() {
		mInstance = null;
		clearUncaughtExceptionHandler(null);
		super.onTerminate();
	}

	protected void _init(Context context) throws Exception {
		// Wake lock initialization
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// writeProperties holds this partial wake lock so the CPU stays awake while the properties
		// file is written and renamed.
		savePropertiesLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "savePropertiesLock");

		// This must run before the version and platform lookups because it starts the log and
		// loads the settings.
		_initSettings();

		VayoLog.log(Level.WARNING, "Application initialization", LOG_MODULE_TAG);

		ComponentName comp = new ComponentName(context, CommonApp.class);
		PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		mApplicationVersion = pinfo.versionName;
		VayoLog.log(Level.INFO, "Application version: " + mApplicationVersion);
		try {
			// Any failure here, including a null result whose getToken call throws, falls back to
			// DefConfig, so getPlatformConfig is non-null after a successful init.
			mPlatformConfig = PSC_Factory.getConfiguration(android.os.Build.VERSION.SDK, android.os.Build.BRAND,
					android.os.Build.MODEL);
			VayoLog.log(Level.INFO, "Loading platform config: " + mPlatformConfig.getToken(), LOG_MODULE_TAG);
		} catch (Exception ex) {
			VayoLog.log(Level.SEVERE, "Unable to initialize platform Config - Loading default", ex, LOG_MODULE_TAG);
			mPlatformConfig = new DefConfig();
		}
	}

	/**
	 * Replaces both objects with fresh ones from the subclass factories, so a reload starts from
	 * defaults instead of merging into old values; the XML sources are then read and the locale
	 * re-applied.
	 */
	private void _initSettings() {
		mSettings = composeCommonSettings();
		mProperties = composeCommonProperties();

		VayoLog.initializeLog(this);
		readConfig(this);
		updateConfiguration(this);
	}

	protected abstract Settings composeCommonSettings();

	protected abstract Properties composeCommonProperties();

	/**
	 * Saves the new language at once and re-applies the locale; a write failure is only logged, so
	 * the in-memory language still changes.
	 */
	public void setLanguage(Language language) {
		getProperties().setLanguage(language);
		writeProperties();
		updateConfiguration(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateConfiguration(this);
		super.onConfigurationChanged(newConfig);
	}

	protected void updateConfiguration(Context app) {
		try {
			Configuration config = app.getResources().getConfiguration();
			// Nothing changes when the stored language already matches the locale's language code,
			// so repeated configuration callbacks do not rewrite the configuration.
			if (mProperties.language != null && config.locale != null && !mProperties.language.isMe(config.locale.getLanguage())) {
				// System maps to the JVM default locale; any other value builds a Locale from the
				// language's name.
				config.locale = (mProperties.language == Language.System ? Locale.getDefault() : new Locale(
						mProperties.language.getName()));
				app.getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			}
		} catch (Exception ex) {
			VayoLog.log(Level.SEVERE, "Error on configuration validation", ex);
		}
	}

	/**
	 * Create input stream for the file located at "External" application path
	 *
	 * @param fileName - file short name
	 * @return input stream
	 */
	protected FileInputStream getApplicationExternalFileInStream(String fileName) {
		// Returns null instead of throwing when storage is unavailable or the file cannot be
		// opened, so callers must check for null.
		try {
			return new FileInputStream(composeApplicationExternalFile(fileName));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Create output stream for the file located at "External" application path
	 *
	 * @param fileName - file short name
	 * @return output stream
	 */
	protected FileOutputStream getApplicationExternalFileOutStream(String fileName) {
		try {
			return new FileOutputStream(composeApplicationExternalFile(fileName));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null when external storage is neither mounted nor mounted read-only, or when the
	 * Android/data/<package>/files directory is missing and cannot be created.
	 */
	protected File composeApplicationExternalFile(String fileName) {
		if (!TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)
				&& !TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED_READ_ONLY)) {
			return null;
		}

		File externalAppsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/Android/data/")
				.concat(getPackageName()).concat("/files"));
		if (!externalAppsDir.exists() && !externalAppsDir.mkdirs()) {
			return null;
		}
		return new File(externalAppsDir, fileName);
	}

	/**
	 * Each later source overwrites fields set by earlier ones, so the order of precedence is asset
	 * config, then external config, then internal properties, then external properties. Each step
	 * has its own catch, so one failing source does not stop the rest, and the method returns true
	 * unless something escapes those catches.
	 */
	protected synchronized boolean readConfig(Context context) {
		InputStream inConfigFile = null;
		InputStream inConfFile = null;
		InputStream inPropFile = null;
		InputStream inFile1 = null;
		try {
			try {
				SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FAX2MAIL, MODE_PRIVATE);
				// The asset name comes from the preference written by reinitializeWithProfile and
				// defaults to config.xml.
				String configFileName = sp.getString(SHARED_PREFS_CONFIG_FILENAME, CommonApp.configFileName);

				inConfigFile = context.getResources().getAssets().open(configFileName);
				readConfig(inConfigFile);
			} catch (Exception e) {
				VayoLog.log(Level.SEVERE, "Unable to extract default application configuration", e, LOG_MODULE_TAG);
			}
			try {
				// This name is the class constant config.xml, because the preference value above
				// is local to the previous block; when the file is absent the stream is null and
				// any resulting failure is ignored.
				inConfFile = getApplicationExternalFileInStream(configFileName);
				readConfig(inConfFile);
			} catch (Exception e) {
				// external configuration is optional
			}
			try {
				inPropFile = context.openFileInput(propertiesFileName);
				readConfig(inPropFile);
			} catch (Exception ex) {
				VayoLog.log(Level.WARNING, "Unable to extract application properties", LOG_MODULE_TAG);
				// A missing or unreadable internal properties file is recreated from the values
				// loaded so far, so the next start finds one.
				writeProperties();
			}
			try {
				inFile1 = getApplicationExternalFileInStream(propertiesFileName);
				readConfig(inFile1);
			} catch (Exception ex) {
				// external properties are optional
			}
		} catch (Exception ex) {
			VayoLog.log(Level.SEVERE, "Unable to read properties", ex, LOG_MODULE_TAG);
			return false;
		} finally {
			// All four streams are closed here, whichever reads succeeded.
			try {
				if (inConfigFile != null) {
					inConfigFile.close();
				}
				if (inConfFile != null) {
					inConfFile.close();
				}
				if (inPropFile != null) {
					inPropFile.close();
				}
				if (inFile1 != null) {
					inFile1.close();
				}
			} catch (Exception ex) {
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	protected synchronized void readConfig(InputStream stream) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.END_DOCUMENT:
			case XmlPullParser.END_TAG:
			case XmlPullParser.START_TAG:
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals(CommonSettings.XmlTAG)) {
						mSettings.XDeSerialize(parser);
					} else if (parser.getName().equals(CommonProperties.XmlTAG)) {
						mProperties.XDeSerialize(parser);
					} else if (parser.getName().equals(NetSettings.XmlTAG)) {
						NetSettings.XDeSerialize(parser);
					}
				}
				break;
			default:
			}
			eventType = parser.next();
		}
	}

	/**
	 * Writes only the properties, wrapped in the appConfig root; settings are not written, which
	 * matches CommonSettings.XSerialize throwing.
	 */
	public synchronized void XSerialize(XmlSerializer serializer) throws Exception {
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", XmlTAG);
		mProperties.XSerialize(serializer);
		serializer.endTag("", XmlTAG);
		serializer.endDocument();
	}

	/**
	 * Writes to "~properties.xml" first and renames it over properties.xml only after
	 * serialization has finished and the stream is closed, so an interrupted write leaves the old
	 * file in place. Errors are logged, not thrown.
	 */
	public synchronized void writeProperties() {

		OutputStream outPropFile = null;
		try {
			savePropertiesLock.acquire();
			String tempFileNameMask = "~".concat(propertiesFileName);
			boolean isExternal = false;
			// An existing external config.xml sends the properties to external storage; otherwise
			// they go to app-private storage.
			File externalConfigFile = composeApplicationExternalFile(CommonApp.configFileName);
			if (externalConfigFile != null && externalConfigFile.exists()) {
				try {
					outPropFile = getApplicationExternalFileOutStream("/" + tempFileNameMask);
					isExternal = true;
				} catch (Exception ex) {
					VayoLog.log(Level.WARNING, "Unable to write properties file", ex);
				}
			} else {
				try {
					outPropFile = openFileOutput(tempFileNameMask, MODE_PRIVATE);
				} catch (Exception ex) {
					VayoLog.log(Level.SEVERE, "Unable to write properties file", ex);
				}
			}
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(outPropFile, "UTF-8");
			XSerialize(serializer);
			if (outPropFile != null) {// if data written successfully then we
										// are safe to rename the file...
				outPropFile.close();
				// Setting the stream to null keeps the finally block from closing it a second
				// time.
				outPropFile = null;
			}

			if (isExternal) {
				boolean res = composeApplicationExternalFile(tempFileNameMask).renameTo(
						composeApplicationExternalFile(propertiesFileName));
				if (!res) {
					throw new Exception("Unable to rename temporary property file");
				}
			} else {
				boolean res = new File(getFilesDir() + "/" + tempFileNameMask).renameTo(new File(getFilesDir() + "/"
						+ propertiesFileName));
				if (!res) {
					throw new Exception("Unable to rename temporary property file");
				}
			}
		} catch (Exception ex) {
			VayoLog.log(Level.SEVERE, "writing properties error", ex);
		} finally {
			try {
				// The isHeld check avoids releasing a lock that was never taken, for example when
				// acquire itself threw.
				if (savePropertiesLock != null && savePropertiesLock.isHeld()) {
					savePropertiesLock.release();
				}

				if (outPropFile != null) {
					outPropFile.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * DataFile Reader
	 */
	@SuppressWarnings("unused")
	private FileReader getDataFileReader(String fileName) throws Exception {
		return new FileReader(getFileStreamPath(fileName));
	}

	@SuppressWarnings("unused")
	private File getDataFile(String Name) {
		return getFileStreamPath(Name);
	}

	@SuppressWarnings("unused")
	private FileOutputStream getDataFileOutPutStream(String Name) throws Exception {
		return openFileOutput(Name, MODE_PRIVATE);
	}

	public IConfig getPlatformConfig() {
		return mPlatformConfig;
	}

	public String getApplicationVersion() {
		return mApplicationVersion;
	}

	public Settings getSettings() {
		return mSettings;
	}

	public Properties getProperties() {
		return mProperties;
	}

	/**
	 * Returns false when the profile is already active. Otherwise it saves the asset name for the
	 * profile, mapping SMILE_012 to its own file and every other profile to config.xml, and
	 * rebuilds settings and properties from scratch.
	 */
	public boolean reinitializeWithProfile(NetSettings.ProfileName profile) {
		if (NetSettings.profile == profile) {
			return false;
		}

		String configFileName;
		switch (profile) {
			case SMILE_012:
				configFileName = "config_smile_012.xml";
				break;
			default:
				configFileName = CommonApp.configFileName;
		}
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FAX2MAIL, MODE_PRIVATE);
		// commit writes synchronously, so the reload that follows reads the new file name.
		sp.edit().putString(SHARED_PREFS_CONFIG_FILENAME, configFileName).commit();
		_initSettings();

		return true;
	}

}
