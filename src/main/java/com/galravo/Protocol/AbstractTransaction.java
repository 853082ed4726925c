package com.galravo.Protocol;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galravo.CommonApp;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.NetSettings;
import com.galravo.utils.TelephonyUtils;
import com.galravo.utils.VayoLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.logging.Level;

/**
 * All data exchange transactions defined in App's protocol should be implemented using this
 * class. This class produce http request, receive and parse server's response, and provide
 * cookies support.
 *
 * @param <E> type of the response error
 */
public abstract class AbstractTransaction<E extends BaseResponseError>
	implements
	Runnable,
	HttpUrlConnectionWrapper.ConnectionListener,
	Handler.Callback,
	IResponseErrorErrorCodes {

	/**
	 * Successful processing of firing event
	 */
	protected static final int FIRE_RESULT_PROCESSED = 1;
	
	/**
	 * Failed processing of firing event
	 */
	protected static final int FIRE_RESULT_NOT_PROCESSED = 2;
	
	/**
	 * Sending event to another thread with success
	 */
	protected static final int FIRE_RESULT_SENT_TO_HANDLER = 0;
	
	/**
	 * Indicates an event of connection start 
	 */
	protected static final int CONNECTION_START = 0;
	
	/**
	 * Indicates an event of connection successful completion  
	 */
	protected static final int CONNECTION_END = 1;
	
	/**
	 * Indicates an event of connection completion with an exception(gracefully)
	 */
	protected static final int CONNECTION_ERROR = 3;
	
	/**
	 * Indicates a connection abortion 
	 */
	protected static final int CONNECTION_ABORTED = 4;
	
	/**
	 * Maximum number of retransmits
	 */
	protected final static int MAX_RETRANSMIT_COUNT = 4;

	/**
	 * Indicates whether the connection was requested to be aborted
	 */
	protected volatile boolean abortConnection = false;
	
	/**
	 * Last connection state: one of {<code> CONNECTION_START</code>, <code> CONNECTION_END</code>,
	 * <code> CONNECTION_ERROR </code>, <code> CONNECTION_ABORTED </code>}, or the HTTP response code
	 * after the connection completed
	 */
	protected int connectionLastState = -1; 

	/**
	 * Connection's retransmit counter. 
	 */
	protected int mRetransmitCounter = 0;
	
	/**
	 * Listener notified about connection state changes
	 */
	protected IConnection iConnection;
	
	/**
	 * Indicates the service name
	 */
    protected String mServiceName;
    
    /**
     * Command name in service, one service can include more than one command;
     * Service <code> "index" </code> can include commands: <code> "login", "menu", "logout" </code>
     */
	protected String mCommandName;
	
	/**
	 * URL of host
	 */
	protected URL mConnectionUrl;
	
	/**
	 * Wrapper on http connection creator and helper for connection purposes
	 */
	protected HttpUrlConnectionWrapper conMan;
	
	/**
	 * SDK incoming message handler 
	 */
	protected Handler mHandler;
	
	/**
	 * Protocol version
	 */
	protected String mProtocolVersion = "1";
	
	/**
	 * Thread, that was handled ConnectionListener, there is only one callback for one thread 
	 */
	protected Thread callingThread = null;
	
	/**
	 * If needs, this folder could be inserted into the connection URL
	 */
	protected String mVirtualFolder = null;

	protected E mResponseError = null;
	
    protected Exception currentException = null;
	
	/**
	 * Constructs an http transaction
	 */
	protected AbstractTransaction(IConnection iConnection){
		this.iConnection = iConnection;
		this.conMan = new HttpUrlConnectionWrapper();
		mCommandName = null;
		mServiceName = null;
	}	
	
	protected AbstractTransaction(String serviceName, IConnection iConnection) {
		this(iConnection);
		setServiceName(serviceName);
	}
	
	protected AbstractTransaction(String serviceName, String commandName, IConnection iConnection){
		this(serviceName ,iConnection);
		setPage(commandName);
	}
	
	/**
	 * Sets a command name
	 * 
	 * @param page
	 *            command name
	 */
	public void setPage(String page) {
		this.mCommandName = page;
	}

	public String getPage() {
		return this.mCommandName;
	}
	
    /**
	 * Sets service name
	 * 
	 * @param serviceName
	 *            service name
	 */
	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}
    
	public String getServiceName() {
		return this.mServiceName;
	}

	public abstract void onPrepareConnection(HttpUrlConnectionWrapper _conMan);

	@Override
	public void prepareConnection(HttpUrlConnectionWrapper _conMan) {
		
		onPrepareConnection(_conMan);
		
		// A URL set in advance takes priority, and no page is composed. The protocol version below
		// is still overwritten either way.
		if (mConnectionUrl != null)
			// Url was composed before this step
			_conMan.setURL(mConnectionUrl);
		else {
			// Composing url
			if(TextUtils.isEmpty(_conMan.mPage)){
				if (mCommandName == null && mServiceName == null)
					throw new RuntimeException("Service name or page must be defined!");
	
	            // The transaction's own folder wins; the global NetSettings folder is the fallback
	            // when it is null or empty.
	            String lVirtualFolderName = mVirtualFolder;
	            if (TextUtils.isEmpty(mVirtualFolder))
	            	lVirtualFolderName = NetSettings.VIRTUAL_FOLDER_NAME;
	            
	            // With folder "v", service "index" and command "login" the page is
	            // "v/index/login". With no service it is "v/login", and with no command it is
	            // "v/index".
	            if (!TextUtils.isEmpty(lVirtualFolderName))
	            	_conMan.mPage = lVirtualFolderName + "/" + (TextUtils.isEmpty(mServiceName) ? mCommandName : mServiceName + (TextUtils.isEmpty(mCommandName) ? "" : ("/" + mCommandName)));			    	
	    		else 
	    			_conMan.mPage = TextUtils.isEmpty(mServiceName) ? mCommandName : mServiceName + (TextUtils.isEmpty(mCommandName) ? "" : ("/" + mCommandName));
			}
		}
		_conMan.mProtocolVersion = NetSettings.DEFAULT_PROTOCOL_VERSION; 
	}

	public abstract void onPrepareHeaders(HttpUrlConnectionWrapper _conMan);
	
	@Override
	public void prepareHeadersAndData(HttpUrlConnectionWrapper _conMan) {
		
		// The error is cleared before every request, so a retransmit does not report the error of
		// the previous attempt.
		mResponseError = null;
		
		// Composing headers, connection already opened
		_conMan.setRequestProperty("X-PROTOCOL_VER",  mProtocolVersion);
		
        _conMan.setRequestProperty("X-APP_VERSION", CommonApp.getInstance().getApplicationVersion());
        _conMan.setRequestProperty("X-PROVIDER_ID", Integer.toString(NetSettings.profile.ordinal()));
		 	
		_conMan.setRequestProperty("X-HANDSET_PLATFORM", NetSettings.HANDSET_PLATFORM_GROUP);
		_conMan.setRequestProperty("X-HANDSET_MODEL", android.os.Build.MODEL);
		_conMan.setRequestProperty("X-HANDSET_FIRMWARE", android.os.Build.VERSION.RELEASE);
        
        _conMan.setRequestProperty("X-CULTURE", CommonApp.getInstance().getProperties().getLanguage().getName());
        _conMan.setRequestProperty("X-ROAMING", NetSettings.isInRoaming() ? "1" : "0");
        _conMan.setRequestProperty("ACCEPT", NetSettings.CONTENT_TYPE);
        
		// add IMEI header
		if(NetSettings.IMEI == null)
			NetSettings.IMEI = TelephonyUtils.getIMEI();
		if(NetSettings.IMEI != null && !"".equals(NetSettings.IMEI))
			_conMan.setRequestProperty("X-IMEI", NetSettings.IMEI);
		
		// set X-MSISDN
		if(NetSettings.MSISDN !=null && !"".equals(NetSettings.MSISDN))
			_conMan.setRequestProperty(NetSettings.HTTP_MSISDN_HEADER_NAME, NetSettings.MSISDN);

		// The IMSI is read on every request, and only null suppresses the header.
		String imsi = TelephonyUtils.getIMSI();
		if(imsi!=null)
			_conMan.setRequestProperty("X-IMSI", imsi);
		
		// Subclass headers are added after the common ones.
		onPrepareHeaders(_conMan);
	}
	
	@Override
	public void processRawOutputStream(HttpUrlConnectionWrapper conMan, OutputStream ostream) throws Exception {
	}

	@Override
	public void processRawInputStream(HttpUrlConnectionWrapper conMan, InputStream stream) throws Exception {
	}

	@Override
	public boolean isToProcessRawInputStream() {
		return false;
	}

	@Override
	public boolean isToProcessRawOutputStream() {
		return false;
	}
	
	public abstract boolean onProcessResponse(HttpUrlConnectionWrapper _conMan) throws ProtocolException;
	
	@Override
	public void postProcessingConnection(HttpUrlConnectionWrapper conMan) throws Exception{
		
		if (conMan == null)
			throw new com.galravo.Protocol.ProtocolException("conMan must not be null");
		
		// The boolean result is not used here; failures are signalled only by exceptions.
		onProcessResponse(conMan);
	}

	/**
	 * Method, that gives the result of transaction, can be overrided Makes a call to one of IConnection methods
	 * onConnectionAborted, onConnectionEnd, onConnectionError, onConnectionStart orderly
	 *
	 * @param connectionStatus
	 * @param iConnection
	 * @return one of FIRE_RESULT_SENT_TO_HANDLER, FIRE_RESULT_PROCESSED, FIRE_RESULT_NOT_PROCESSED
	 */
	protected int fireConnectionStateChanged(int connectionStatus, IConnection iConnection){
		try {
			// Deliver the event on the calling thread if invoked from another thread
			if(callingThread != Thread.currentThread() && mHandler != null) {
				mHandler.obtainMessage(connectionStatus, iConnection).sendToTarget();
				return FIRE_RESULT_SENT_TO_HANDLER;
			}

			// With no listener nothing is called, but the state is still recorded below.
			if(iConnection == null)
				return FIRE_RESULT_NOT_PROCESSED;

			switch (connectionStatus) {
				case CONNECTION_START : {
					iConnection.onConnectionStart(this);
					return FIRE_RESULT_PROCESSED;
				}
				case CONNECTION_END : {
					iConnection.onConnectionEnd(this);
					return FIRE_RESULT_PROCESSED;
				}
				case CONNECTION_ERROR : {
					// A local connection error is created only when none was set earlier, such as
					// the retransmit limit error.
					if (mResponseError == null)
						mResponseError = composeLocalError(LOCAL_CONNECTION_ERROR);
					iConnection.onConnectionError(this, mResponseError, currentException);
					return FIRE_RESULT_PROCESSED;
				}
				case CONNECTION_ABORTED : {
					iConnection.onConnectionAborted(this);
					return FIRE_RESULT_PROCESSED;
				}
				default : {
					return FIRE_RESULT_NOT_PROCESSED;
				}
			}
		} finally {
			// The state is recorded where the event is raised, including a hand-off to the
			// handler, and not again when the handler delivers it.
			if (!mDeliveringMessage || callingThread != Thread.currentThread())
				connectionLastState = connectionStatus;
		}
	}

	/**
	 * Set on the calling thread while a handed-off event is being delivered
	 */
	private boolean mDeliveringMessage = false;

	@Override
	public boolean handleMessage(Message msg) {
		mDeliveringMessage = true;
		try {
			fireConnectionStateChanged(msg.what, (IConnection)msg.obj);
		} finally {
			mDeliveringMessage = false;
		}
		return false;
	}
	
	protected void _doConnection() throws Exception {
		// Cookies are loaded once per process before the first request. The finally block saves
		// changes even when the request fails.
		loadCookiesFromCacheIfNeeded();
		try {
			this.conMan.doConnection(this);
			// After a completed request this holds the HTTP response code instead of one of the
			// CONNECTION_ constants.
			connectionLastState = conMan.getResponseCode();
		} finally {
			storeCookiesIfNeeded();
		}
	}
	
	private void doConnection() {

	    try
	    {
	        _doConnection();
	    }
		catch (Exception e1)
	    {
	        // Exceptions are not rethrown; callers learn of them only through CONNECTION_ERROR and
	        // getCurrentException().
	        currentException = e1;

	        if (currentException instanceof SocketTimeoutException)
	            VayoLog.log(Level.SEVERE,
	    			"Socket reading timeout exception", e1);
	        else if (currentException instanceof ProtocolException)
	            VayoLog.log(Level.SEVERE,
	    			"Protocol Exception occurred", e1);
	        else if (currentException instanceof CertificateException)
	            VayoLog.log(Level.SEVERE,
	    			"Security Exception occurred", e1);
	        else
	            VayoLog.log(Level.SEVERE,
	    			"Unexpected Exception occurred", e1);

	        if (mResponseError == null)
	        	mResponseError = composeLocalError(LOCAL_CONNECTION_ERROR);

	        fireConnectionStateChanged(CONNECTION_ERROR, iConnection);
	    }
	}
	
	private void initData() {
		mRetransmitCounter = 0;
		mResponseError = null;
		currentException = null;
		connectionLastState = -1;
	}
	
	@Override
	public void run() {
		
		// State is reset before START so listeners never see the previous run's error.
		initData();
		fireConnectionStateChanged(CONNECTION_START, iConnection);
		
		doConnection();
	}
	
	public void abortConnection() {
		this.abortConnection = true;
	}

	public boolean isAborted(){
		return abortConnection;
	}
	
	public int getConnectionLastState() {
		return connectionLastState;
	}

	public E getResponseError() {
		return mResponseError;
	}	
	
	public Exception getCurrentException() {
		return currentException;
	}
	
	public void connect(){
		connect(true);
	}
	
	/**
	 * Starts connection with server
	 * @param asynchronously
	 */
	public void connect(boolean asynchronously) {
		conMan.clearStates();
		abortConnection = false;
		if (asynchronously) {
			// new Handler(this) binds to the calling thread's Looper. Android throws if that
			// thread has none, and all events are then delivered on it.
			callingThread = Thread.currentThread();
			mHandler = new Handler(this);
			new Thread(this).start();			
		}else this.run();		
	}

	protected void _retransmit()  throws Exception {
		// The check runs before the increment, so counters 0 through 3 allow 4 retransmits, and
		// the fifth call fails. run() resets the counter.
		if (mRetransmitCounter >= MAX_RETRANSMIT_COUNT) {
			mResponseError = composeLocalError(LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED);
			throw new Exception("Maximum retransmit tries of: " 
					+ mRetransmitCounter + " are exceeded ");
		}
		mRetransmitCounter++;
		doConnection();
	}

	public void clearRetransmitCount() {
		mRetransmitCounter = 0;
	}
	
	public long getLastConnectionTimeStamp()
	{
		if(conMan == null)
			return -1;
		return conMan.getLastTimeStamp();
	}
	
	public boolean setLastConnectionTimeStamp(long timestamp)
	{
		boolean ret = false;
		if(conMan != null)
		{
			conMan.setLastTimeStamp(timestamp);
			ret = true;
		}
		return ret;
	}
	
	public E composeLocalError(int localErrorCode) {
    	return composeLocalError(localErrorCode, "");
    }
	
	public abstract E composeLocalError(int errorCode, String lMessage);
	
	
	private static final String LOG_TAG = "AbstractTransaction";
	/**
	 * These statics are shared by every transaction and thread and are accessed under the class lock.
	 */
	private static boolean isCookiesLoaded;
	private static int lastHashValue = Integer.MIN_VALUE;

	/**
	 * Loads cookies cache from persistent storage
	 */
	protected static synchronized void loadCookiesFromCacheIfNeeded() {
		// The flag is set even when reading fails, so loading is never retried.
		if (!isCookiesLoaded)
			readCookiesFromCache();
		isCookiesLoaded = true;
	}

	protected static synchronized void readCookiesFromCache() {
		File cookies = new File(CommonApp.getInstance().getCacheDir(), "cookies");
		// This returns true whenever the old file exists, even if parsing failed, so an unreadable
		// old file is still deleted and replaced by the current set.
		if (readCookiesFromCache(cookies)) {
			// if we could read an older version - delete it
			// and write it to persistent storage so we can read it
			// if "clear cache" clears the data
			cookies.delete();
			storeCookiesToCache();
		} else
			readCookiesFromCache(new File(CommonApp.getInstance().getFilesDir(), "cookies"));
	}

	private static boolean readCookiesFromCache(File file) {
		if (!file.exists()) return false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while (null != (line = reader.readLine())) {
				final HttpUrlConnectionWrapper.Cookie c = HttpUrlConnectionWrapper.Cookie.parse(line);
				// Expired cookies are dropped while loading and will not be written back.
				if (!c.isExpired()) HttpUrlConnectionWrapper.cookies.put(c);
			}
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to read cookies from persistent storage", e, LOG_TAG);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception ignore) {
			}
		}
		return true;
	}

	protected static synchronized void storeCookiesIfNeeded(){
		// Only a change in hash triggers a write; a collision between different cookie sets skips
		// saving.
		if (lastHashValue != HttpUrlConnectionWrapper.cookies.hashCode()){
			storeCookiesToCache();
			lastHashValue = HttpUrlConnectionWrapper.cookies.hashCode();
		}
	}
	
	/**
	 * Saves cookies cache to persistent storage
	 */
	protected static synchronized void storeCookiesToCache() {

		File file = new File(CommonApp.getInstance().getFilesDir(), "cookies");
		BufferedWriter writer = null;
		try {
			// The file is overwritten, not appended.
			writer = new BufferedWriter(new FileWriter(file, false));
			final HttpUrlConnectionWrapper.Cookie[] cookies = HttpUrlConnectionWrapper.cookies.toArray();
			final int maxc = 20;
			int counter = 0;
			for (final HttpUrlConnectionWrapper.Cookie c : cookies) {
				// The check precedes the write, so at most 20 cookies are saved. With 30 cookies,
				// 20 lines persist because finally still closes the writer.
				if (++counter > maxc)
					throw new Exception("Amount of cookies exceeded " + maxc);
				writer.write(c.toString());
				writer.write("\n");
			}
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Writing cookies to persistent storage has a problem", e, LOG_TAG);
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (Exception ignore) {
			}
		}
	}	
}
