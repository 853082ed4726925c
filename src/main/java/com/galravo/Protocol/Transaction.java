package com.galravo.Protocol;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.config.CommonApplication;

import net.jalvovia.HttpWrapper;
import net.jalvovia.NetworkSettings;

import logging.LogWriter;
import logging.TelephonyUtils;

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
 * AbstractTransaction is a main class used for communication between client
 * and server. It wraps a connection wrapper class in order to ease an access
 * to it methods.
 */
public abstract class Transaction<E extends TransactionError> implements Runnable, HttpWrapper.ResponseHandler, Handler.Callback {

    // Fields flow control
    protected static final int CONNECTION_START = 0;
    /**
     * These codes double as Message.what values and are stored in connectionLastState.
     */
    protected static final int CONNECTION_END = 1;
    protected static final int CONNECTION_ERROR = 3;
    protected static final int CONNECTION_ABORTED = 4;
    /**
     * Return codes of fireConnectionEvent.
     */
    protected static final int FIRE_RESULT_SENT_TO_HANDLER = 0;
    protected static final int FIRE_RESULT_PROCESSED = 1;
    protected static final int FIRE_RESULT_NOT_PROCESSED = 2;

    // threads
    protected Handler mHandler;

    //Connection members
    protected volatile boolean abortConnection = false;
    protected ConnectionListener iConnection;
    protected HttpWrapper conMan;

    /**
     * Stays -1 until the first event. After that it holds whichever was set last: the HTTP
     * response code or the last event code fired.
     */
    protected int connectionLastState = -1;
    protected int mRetransmitCounter = 0;

    protected Exception currentException = null;

    protected String mProtocolVersion = "1";
    protected Thread callingThread = null;

    protected String mCommandName;
    protected String mServiceName;
    protected String mVirtualFolder = null;

    protected URL mConnectionUrl; // allows explicit definition of transaction url

    protected E mResponseError = null;

    /**
     * Counts 0 through 3 pass the check in retransmit, so four retransmissions run; the fifth call
     * fails with error -3.
     */
    protected static final int MAX_RETRANSMIT_COUNT = 4;

    private static final String LOG_TAG = "AbstractTransaction";

    /**
     * Cookie jar hash at the last save. MIN_VALUE makes the first check save, unless the jar's
     * hash equals it.
     */
    private static int lastHashValue = Integer.MIN_VALUE;

    /**
     * Creates a new instance of AbstractTransaction
     */
    protected Transaction(String serviceName, ConnectionListener iConnection) {
        this(iConnection);
        setServiceName(serviceName);
    }

    protected Transaction(ConnectionListener iConnection) {
        this.iConnection = iConnection;
        conMan = new HttpWrapper();
        mCommandName = null;
        mServiceName = null;
    }

    /**
     * Returns false only when the file is missing. A read error is logged and still returns true.
     * Expired cookies are skipped.
     */
    private static boolean readCookieFile(File file) {
        if (!file.exists()) {
            return(false);
        }
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader( new FileReader(file) );
            String line;
            while (null != (line=bufferedReader.readLine())) {
                HttpWrapper.Cookie cookie = HttpWrapper.Cookie.parse(line);
                if (cookie.isExpired()) continue;
                HttpWrapper.cookieJar.addCookie(cookie);
            }
            return(true);
        } catch (Exception ex) {
            LogWriter.logExceptionTag(Level.WARNING, "Unable to read cookies from persistent storage", ex, LOG_TAG);
        } finally {
            if (bufferedReader != null) {
                try{bufferedReader.close();} catch (Exception ex) {}
            }
        }
        return(true);
    }

    /**
     * Loads once per process. The flag is set even when no file was found, so later calls never
     * retry.
     */
    protected static synchronized void ensureCookiesLoaded() {
        if (!isCookiesLoaded) {
            restoreCookies();
        }
        isCookiesLoaded = true;
    }

    private static boolean isCookiesLoaded = false;

    /**
     * A copy in the cache dir takes precedence. It is moved to the files dir by deleting it and
     * saving the whole jar, and the files dir copy is then not read.
     */
    protected static synchronized void restoreCookies() {
        File fileToRead = new File(CommonApplication.getInstance().getCacheDir(), "cookies");
        if (readCookieFile(fileToRead)) {
            // if cookies file is read from cache, delete it and resave cookies in a proper folder.
            fileToRead.delete();
            saveCookies();
            return;
        }
        fileToRead = new File(CommonApplication.getInstance().getFilesDir(), "cookies");
        readCookieFile(fileToRead);
    }

    protected static synchronized void saveCookiesIfChanged() {
        if (lastHashValue != HttpWrapper.cookieJar.hashCode()) {
            saveCookies();
            lastHashValue = HttpWrapper.cookieJar.hashCode();
        }
    }

    /**
     * Overwrites the file with one cookie per line. At most 20 cookies are written; past that a
     * warning is logged and writing stops.
     */
    protected static synchronized void saveCookies() {
        File fileToSave = new File(CommonApplication.getInstance().getFilesDir(), "cookies");
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter( new FileWriter(fileToSave, false) );
            int count = 0;
            for (HttpWrapper.Cookie cookie : HttpWrapper.cookieJar.getCookies()) {
                if (++count > 20) throw new Exception("Amount of cookies exceeded 20");
                bufferedWriter.write(cookie.toString());
                bufferedWriter.write("\n");
            }
        } catch (Exception ex) {
            LogWriter.logExceptionTag(Level.WARNING, "Writing cookies to persistent storage has a problem", ex, LOG_TAG);
        } finally {
            try {
                if (bufferedWriter!=null) bufferedWriter.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Failures map to an error unless one was already set. Certificate failures give -10 and all
     * others give -4. CONNECTION_ERROR is then fired.
     */
    private void runAndHandleErrors() {
        try {
            performConnection();
        } catch (Exception ex) {
            currentException = ex;
            if (currentException instanceof SocketTimeoutException) {
                LogWriter.logException(Level.SEVERE, "Socket reading timeout exception", ex);
            } else if (currentException instanceof ProtocolException) {
                LogWriter.logException(Level.SEVERE, "Protocol Exception occurred", ex);
            } else if (currentException instanceof CertificateException) {
                if (mResponseError == null) {
                    mResponseError = createError(-10); // security error
                }
                LogWriter.logException(Level.SEVERE, "Security Exception occurred", ex);
            } else {
                LogWriter.logException(Level.SEVERE, "Unexpected Exception occurred", ex);
            }

            if (mResponseError == null) {
                mResponseError = createError(-4); // network error
            }

            fireConnectionEvent(CONNECTION_ERROR, iConnection);
        }
    }

    /**
     * Called at the start of every run, giving each run a fresh retransmit budget.
     */
    private void resetState() {
        mRetransmitCounter = 0;
        mResponseError=null;
        currentException = null;
        connectionLastState = -1;
    }


    /**
     * Sets this transaction service name
     */
    public void setServiceName(String commandName) {
        mServiceName = commandName;
    }

    /**
     * @return true if the request is buffered
     */
    @Override
    public boolean isBuffered() {
        return false;
    }

    /**
     * @return value of internal boolean transaction state variable
     */
    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void onRequestWrite(HttpWrapper httpWrapper, OutputStream os) {}

    @Override
    public void onResponseRead(HttpWrapper httpWrapper, InputStream is) {}

    /**
     * Executes the connection
     */
    protected void performConnection() throws Exception {
        ensureCookiesLoaded();
        try {
            conMan.execute(this);
            connectionLastState = conMan.getResponseCode();
        } finally {
            // Runs in finally, so cookies from a failed exchange are still persisted.
            saveCookiesIfChanged();
        }
    }

    /**
     * Called before the request path is resolved.
     *
     * @param connection HttpWrapper object
     */
    public abstract void setupRequest(HttpWrapper connection);

    public abstract void addHeaders(HttpWrapper connection);

    public abstract boolean parseResponse(HttpWrapper conMan) throws ProtocolException;

    /**
     * Handles Android calling thread events
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the looper of the starting thread, where callingThread matches. The event is
        // therefore delivered directly rather than posted again.
        fireConnectionEvent(msg.what, (ConnectionListener) msg.obj);
        return (false);
    }

    /**
     * Connection should be retransmitted
     */
    protected void retransmit() throws Exception {
        if (mRetransmitCounter >= MAX_RETRANSMIT_COUNT) {
            mResponseError = createError(-3); // retransmit limit error
            throw new Exception("Maximum retransmit tries of: " + mRetransmitCounter + " are exceeded ");
        }
        mRetransmitCounter++;
        // Runs synchronously on the current thread. Failures are reported as CONNECTION_ERROR
        // rather than thrown.
        runAndHandleErrors();
    }

    /**
     * HttpWrapper abort - stops the execution of the current connection
     */
    public void abort() {
        // Only sets the flag and does not interrupt a running exchange. startConnection clears it
        // before each start.
        abortConnection = true;

    }

    public void resetRetransmitCounter() {
        mRetransmitCounter = 0;
    }

    /* Creates the error object for the given error type.
     * It is overridden by specific protocol to return specific object
     *
     * @param errorType - error that will be built
     * */
    public abstract E buildError(int errorType, String details);

    public E createError(int errorType) {
        return (buildError(errorType, ""));
    }

    /**
     * Execute the connection...
     */
    public void start2() {
        startConnection(true);
    }

    /**
     * Starts the connection asynchronously or synchronously
     *
     * @param isAsynchronous - TRUE - run connection in a separate thread
     */
    public void startConnection(boolean isAsynchronous) {
        abortConnection = false;
        conMan.isInitialized();
        if (isAsynchronous) {
            callingThread = Thread.currentThread();
            // new Handler binds to the current thread's Looper, so an asynchronous start needs a
            // thread that has one.
            mHandler = new Handler(this);
            Thread worker = new Thread(this);
            worker.start();
        } else {
            // callingThread and mHandler keep their values from any earlier asynchronous start.
            // These values decide whether events are posted or delivered directly.
            run();
        }
    }

    /**
     * Delivers a connection event to the listener, through the handler when
     * called from another thread than the calling one.
     */
    protected int fireConnectionEvent(int msgType, ConnectionListener iConnection) {
        try {
            // Off the starting thread the event is posted and re-enters through handleMessage.
            // With a handler present, listener callbacks therefore run on the starting thread.
            if (callingThread != Thread.currentThread() && mHandler != null) {
                mHandler.obtainMessage(msgType, iConnection).sendToTarget();
                return (FIRE_RESULT_SENT_TO_HANDLER);
            }

            if (iConnection == null) { // no listener at all
                return (FIRE_RESULT_NOT_PROCESSED);
            }

            switch (msgType) {
                case CONNECTION_START:
                    iConnection.onConnectionStart(this);
                    return (FIRE_RESULT_PROCESSED);
                case CONNECTION_END:
                    iConnection.onConnectionEnd(this);
                    return (FIRE_RESULT_PROCESSED);

                case CONNECTION_ERROR: {
                    // Listeners receive a -4 network error when no specific error was set.
                    if (mResponseError == null) {
                        mResponseError = createError(-4); // network error
                    }
                    iConnection.onConnectionError(this, mResponseError, currentException);
                    return (FIRE_RESULT_PROCESSED);
                }
                case CONNECTION_ABORTED:
                    iConnection.onConnectionAborted(this);
                    return (FIRE_RESULT_PROCESSED);
            }
            return (FIRE_RESULT_NOT_PROCESSED);
        } finally {
            // Recorded even when the event is only posted, not yet delivered.
            connectionLastState = msgType;
        }
    }

    /**
     * @return exception occurred during the connection.
     */
    public Exception getException() {
        return currentException;
    }

    public E getResponseError() {
        return mResponseError;
    }

    public boolean isAborted() {
        return abortConnection;
    }

    @Override
    public void onPrepare(HttpWrapper cn) {
        setupRequest(cn);
        // An explicit URL takes precedence. A path already set by setupRequest is kept unchanged.
        if (mConnectionUrl != null) {
            cn.setExplicitUrl(mConnectionUrl);
        } else if (TextUtils.isEmpty(cn.path)) {
            // path is not set yet, so we should prepare it ourselves
            if (mCommandName == null && mServiceName == null) {
                throw new RuntimeException("Service name or page must be defined!");
            }

            String virtualFolder;

            if (TextUtils.isEmpty(mVirtualFolder)) {
                virtualFolder = NetworkSettings.virtualFolder;
            } else {
                virtualFolder = mVirtualFolder;
            }

            if (!TextUtils.isEmpty(virtualFolder)) // if virtual folder is set - prefix the path with it
            {
                // With folder "api", service "users" and command "list" this gives
                // "api/users/list". With no service it gives "api/list", and with no command
                // "api/users".
                cn.path = virtualFolder + "/" + (TextUtils.isEmpty(mServiceName) ? mCommandName : mServiceName +
                        ((!TextUtils.isEmpty(mCommandName)) ? ("/" + mCommandName) : ""));
            } else {
                cn.path = TextUtils.isEmpty(mServiceName) ? mCommandName : mServiceName + ((!TextUtils.isEmpty(mCommandName))
                        ? ("/" + mCommandName)
                        : "");
            }
        }
        // Set on every prepare, including when an explicit URL is used.
        cn.baseUrl = NetworkSettings.protocolVersion;
    }


    /**
     * Starts the connection and processes connection events on it
     */
    @Override
    public void run() {
        resetState();
        fireConnectionEvent(CONNECTION_START, iConnection);
        runAndHandleErrors();
    }

    @Override
    public void onResponseComplete(HttpWrapper cn) throws ProtocolException {
        if (cn == null) {
            throw new ProtocolException("conMan must not be null");
        }

        parseResponse(cn);
    }

    @Override
    public void onRequestPrepared(HttpWrapper con) {
        // Clears the error from a previous attempt. Subclass headers are added last, through
        // addHeaders.
        mResponseError = null;

        con.addHeader("X-PROTOCOL_VER", mProtocolVersion);
        con.addHeader("X-APP_VERSION", CommonApplication.getInstance().getVersionName());
        con.addHeader("X-PROVIDER_ID", Integer.toString(NetworkSettings.profile.ordinal()));
        con.addHeader("X-HANDSET_PLATFORM", NetworkSettings.platform);
        con.addHeader("X-HANDSET_MODEL", Build.MODEL);
        con.addHeader("X-HANDSET_FIRMWARE", Build.VERSION.RELEASE);
        con.addHeader("X-CULTURE", CommonApplication.getInstance().getProperties().getLanguage().getCode());
        con.addHeader("X-ROAMING", NetworkSettings.isInitialized() ? "1" : "0");
        con.addHeader("ACCEPT", NetworkSettings.contentType);

        // Looked up once and cached in NetworkSettings; the lookup repeats only while the result
        // stays null.
        if (NetworkSettings.imei == null) {
            NetworkSettings.imei = TelephonyUtils.getDeviceImei();
        }
        if (NetworkSettings.imei != null && !"".equals(NetworkSettings.imei)) {
            con.addHeader("X-IMEI", NetworkSettings.imei);
        }
        if (NetworkSettings.msisdn != null && !"".equals(NetworkSettings.msisdn)) {
            con.addHeader(NetworkSettings.msisdnHeaderName, NetworkSettings.msisdn);
        }

        String currentImsi = TelephonyUtils.getImsi();

        // The IMSI is read on every request and is sent only when available.
        if (currentImsi != null) {
            con.addHeader("X-IMSI", currentImsi);
        }
        addHeaders(con);
    }
}
