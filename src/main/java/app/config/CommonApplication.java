/*
 * Application base class that builds the settings and properties objects, fills them from layered
 * XML sources, applies the chosen locale and saves the properties back. onCreate runs
 * initializeApplication, which creates both objects through the subclass factories and reads the
 * bundled asset, external config.xml, private properties.xml and external properties.xml in that
 * order, so later attribute values override earlier ones. It then picks a device profile. Only
 * after that is the static instance published for getInstance. saveProperties writes to a
 * temporary file, renames it, and holds a partial wake lock while it does so.
 */
package app.config;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;

import app.locale.Language2;
import device.profiles.ConfigRegistry;
import device.profiles.DefaultConfig;
import device.profiles.DeviceConfig;
import logging.LogWriter;
import net.jalvovia.NetworkSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("rawTypes")
public abstract class CommonApplication <App extends CommonApplication, Settings extends CommonSettings, Properties extends AppProperties>
															     	       				extends Application {
  /**
   * Tag passed to the logger for messages from this class.
   */
  protected static String logTag = "CommonApp";
  /**
   * Created in initializeApplication and held only while saveProperties runs, so the CPU keeps
   * running until the write finishes.
   */
  private PowerManager.WakeLock wakeLock = null;
	/**
	 * Set at the end of onCreate and cleared in onTerminate; getInstance polls it.
	 */
	private static CommonApplication instance = null;
  private DeviceConfig platformConfig = null;
  private Settings settings = null;
  private Properties properties = null;
  private String versionName = "0.0.0";
  
  /**
   * Order matters: both objects must exist before loadConfiguration parses into them, logging must
   * be ready to report load failures, and applyLocale reads the language that loading just set.
   */
  private void initializeSettings() {
	  settings = this.createSettings();
	  properties = this.createProperties();
	  LogWriter.init(this);
	  this.loadConfiguration(this);
	  this.applyLocale(this);  
  }
  
  protected abstract Settings createSettings();
  
  protected abstract Properties createProperties();
	
  /**
   * A null thread means the calling thread.
   */
  private static void resetUncaughtExceptionHandler(Thread thread)
  {
    if( thread == null ) thread = Thread.currentThread();
    thread.setUncaughtExceptionHandler(null);
  }
  
  /**
   * Polls for onCreate to publish the instance. The count runs from 0 through 10, so there are 11
   * sleeps of 100 ms, about 1.1 seconds in all, before it throws.
   */
  public static CommonApplication getInstance() {
	int count = 0; 
  	CommonApplication c = null;
  	while ((instance == null) && (count <= 10)) {
  		SystemClock.sleep(100);
  		count++;
  	}
  	if ( (c = instance) != null) {
  		return c;
  	} else {
  		throw new RuntimeException("Application initialization error {Check if Common settings defined " +
  							"as application class in manifest}");
  	}
  }

  /**
   * Writes the whole properties document: an appConfig root wrapping the properties element, which
   * readConfig later finds by tag name.
   */
  public synchronized void writeAppConfig(XmlSerializer serializer) throws IOException {
	serializer.startDocument("UTF-8", true);
	serializer.startTag("", "appConfig");
	properties.writeProperties(serializer);
	serializer.endTag("", "appConfig");
	serializer.endDocument();
  }
  
  /**
   * A NameNotFoundException from the package lookup reaches onCreate, which wraps it in a
   * RuntimeException.
   */
  protected void initializeApplication(Context context) throws PackageManager.NameNotFoundException {
    this.wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE))
										    				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
										    								"savePropertiesLock");
    this.initializeSettings();
	LogWriter.logCaller(Level.WARNING, "Application initialization", logTag);
    ComponentName cn = new ComponentName(context, CommonApplication.class);
    PackageInfo pInfo = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
    this.versionName = pInfo.versionName;
    LogWriter.logDefault(Level.INFO, "Application version: " + this.versionName);
    // Any failure while selecting a device profile is caught, including a null profile making
    // getPlatformName throw, and DefaultConfig is used instead, so platformConfig is set once this
    // method returns.
    try {
    	platformConfig = ConfigRegistry.
    			createConfigFromParts(Build.VERSION.SDK, Build.BRAND, Build.MODEL);
    		LogWriter.logCaller(Level.INFO, "Loading platform config: " 
									+ platformConfig.getPlatformName(), logTag);
    } catch (Exception e) {
    	LogWriter.logExceptionTag(Level.SEVERE, 
    			"Unable to initialize platform Config - Loading default", e, logTag);
    	platformConfig = new DefaultConfig();
    }
  }
  
  /**
   * Returns a file in the app's directory on shared external storage, or null when that storage is
   * not mounted (read-only counts as mounted) or the directory cannot be created; the file itself
   * may not exist.
   */
  protected File getExternalFile(String name) {
      String state = Environment.getExternalStorageState();

      if( !TextUtils.equals( state, Environment.MEDIA_MOUNTED )
        &&
          !TextUtils.equals( state, Environment.MEDIA_MOUNTED_READ_ONLY )
        )
        return null;

      File pDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath().concat( "/Android/data/" ).concat( getPackageName() ).concat( "/files" ) );
      if( !pDir.exists() && !pDir.mkdirs() )
        return null;
      File file = new File( pDir, name );
      return file;
    }
    
    /**
     * Returns null instead of throwing when the file is missing or storage is unavailable, so
     * callers must handle a null stream.
     */
    protected FileInputStream openExternalInput( String name )
    {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream( getExternalFile( name ) );
      }catch( Exception ex ) {
      }
      return fis;
    }
    
    protected FileOutputStream openExternalOutput( String name )
    {
      FileOutputStream fis = null;
      try {
        fis = new FileOutputStream( getExternalFile( name ) );
      }catch( Exception ex ) {
      }
      return fis;
    }
  
  public String getVersionName() {
	  return versionName;
  }
     
  public Properties getProperties() {
	  return properties;
  }
  
  public Settings getSettings() {
	  return settings;
  }

  /**
   * Scans the whole document and sends each settings, properties or network element to its parser;
   * those parsers stop at their own end tag, so the scan goes on with what follows.
   */
  protected synchronized void readConfig( InputStream stream ) throws Exception {
    XmlPullParser xpp = Xml.newPullParser();
    xpp.setInput( stream, "UTF-8" );
	int eventType = xpp.getEventType();
	while (eventType != XmlPullParser.END_DOCUMENT){	
		if(eventType == XmlPullParser.START_TAG){	
			if(xpp.getName().equals("settings") ) {
 				this.settings.parseSettings(xpp);
			} else if(xpp.getName().equals("properties")) {
				this.properties.parseProperties(xpp);
			} else if (xpp.getName().equals(NetworkSettings.rootTag)) {
				NetworkSettings.parse(xpp);
			}
		}
		eventType = xpp.next();
	}
  }
  
  /**
   * Each source is read in its own try, so one failure does not stop the rest; the external files
   * are optional, so their failures are ignored silently.
   */
  protected synchronized boolean loadConfiguration(Context context) {
	// Each opened stream is kept here so the finally block can close it.
	InputStream[] streams = new InputStream[4];
    try {
      try {
        SharedPreferences prefs = this.getSharedPreferences( "fax2mail_prefs", 0 );
        // A shared-preferences entry can name a different asset file; config.xml is the default.
        String filename = prefs.getString( "config_fileName", "config.xml" );
        streams[0] = context.getResources().getAssets().open( filename );
        this.readConfig(streams[0]);
      } catch ( Exception ex ) {
    	  LogWriter.logExceptionTag(Level.SEVERE, "Unable to extract default application configuration", ex, logTag );
      }
      
      try {
    	  streams[1] = this.openExternalInput( "config.xml" );
          this.readConfig(streams[1]);
      } catch ( Exception ex ) {
      }
      
      // When no private properties file can be read, as on first run, the current values are saved
      // at once so the file exists next time.
      try {
    	  streams[2] = context.openFileInput( "properties.xml" );
          this.readConfig(streams[2]);
      } catch ( Exception ex ) {
          LogWriter.logCaller(Level.WARNING, "Unable to extract application properties", logTag );
          this.saveProperties();
      }
    
      try {      	  
    	  streams[3] = this.openExternalInput("properties.xml");
    	  this.readConfig(streams[3]);
      } catch ( Exception ex ) {
      }
    } catch ( Exception ex ) {
      LogWriter.logExceptionTag( Level.SEVERE, "Unable to read properties", ex, logTag );
      return false;
    } finally {
    	// Slots that were never filled stay null and are skipped.
    	for (InputStream s : streams) {
    		try {
    			if (s != null) {s.close();}
    		} catch (Exception e) {break;}
    	}
    }
    // True even when single sources failed, because each failure is handled above.
    return true;
  }
  
  /**
   * The stored language is applied again because a system configuration change can replace the
   * locale.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    this.applyLocale( this );
    super.onConfigurationChanged( newConfig );
  }

  @Override
  public void onCreate() {
	super.onCreate();
	try {
		this.initializeApplication(this);
	} catch (Exception e) {
		throw new RuntimeException("Unable to initialize application", e);
	}
	CommonApplication.instance = this;
  } 
  
  @Override
  public void onTerminate() {
	CommonApplication.instance = null;
	CommonApplication.resetUncaughtExceptionHandler( null );
    super.onTerminate();
  }

  /**
   * Changes the resource locale only when the stored language does not match the current one.
   * System maps to the device default, and any other language maps to a Locale built from its
   * code. Errors are logged, not thrown.
   */
  protected void applyLocale(Context context) {
	try {
		Configuration config = context.getResources().getConfiguration();
        Language2 language = this.properties.getLanguage();
        if( (language != null) && 
        		 	 (config.locale != null) && 
        		 		!language.matchesCode( config.locale.getLanguage() )
        		 	) {
        	config.locale = this.properties.getLanguage() == Language2.System
            	? Locale.getDefault()
                : new Locale( this.properties.getLanguage().getCode() );
            context.getResources().updateConfiguration(
                    config, this.getResources().getDisplayMetrics() );
        }
	} catch (Exception e){
		LogWriter.logException(Level.SEVERE, "Error on configuration validation", e);
	}
  }
      
  /**
   * Writes to ~properties.xml and then renames it onto properties.xml, so a write that fails
   * leaves the previous file in place. The target is external storage when an external config.xml
   * exists, and the private files directory otherwise.
   */
  public synchronized void saveProperties() {
    OutputStream os = null;
	try {
		// Released in finally whether or not the write succeeds.
		this.wakeLock.acquire();
		boolean toWriteExternalProperty = false;
		File file = getExternalFile("config.xml"); 
		if ((file == null) || (!file.exists())) {
    		try { os = this.openFileOutput("~properties.xml", Context.MODE_PRIVATE);}
    		catch (Exception ex) {LogWriter.logException(Level.SEVERE, "Unable to write properties file", ex);}
		} else {
			toWriteExternalProperty = true;
			try { os = this.openExternalOutput("/~properties.xml");}
    		catch (Exception ex) {LogWriter.logException(Level.WARNING, "Unable to write properties file", ex);}
		}
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(os, "UTF-8");
	        this.writeAppConfig(serializer);
			// Closing before the rename makes sure all bytes are written before the file replaces
			// properties.xml.
			if (os != null) {os.close();}
			// The rename uses the same directory chosen above; a failed rename throws into the
			// catch below, which logs it.
			if (toWriteExternalProperty) {
				if (!this.getExternalFile("~properties.xml").renameTo(this.getExternalFile("properties.xml")))
					throw new Exception("Unable to rename temporary property file");
			} else if (!new File(this.getFilesDir() + "/~properties.xml").
							renameTo(new File(this.getFilesDir() + "/properties.xml")))
				throw new Exception("Unable to rename temporary property file");
		} catch (Exception ex) {
			LogWriter.logException(Level.SEVERE, "writing properties error", ex);
		}
	} catch (Exception ex) {
		LogWriter.logException(Level.SEVERE, "writing properties error", ex);
	} finally {
		try {
			if ((wakeLock != null) && (wakeLock.isHeld())) {
				wakeLock.release();
			}
			if (os != null)
				os.close();
		} catch (Exception ex) {}
	}
  }
  
}
