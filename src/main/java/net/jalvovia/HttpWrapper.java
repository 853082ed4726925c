/*
 * Runs one HTTP exchange over HttpURLConnection, driven by a caller-supplied ResponseHandler whose
 * callbacks supply query pairs and body and consume the reply. execute opens and configures a
 * connection in prepareRequest, connects and writes the body in sendRequest, then checks and reads
 * the reply in readResponse. Send failures, a server-sent retransmit ID and followed redirects all
 * go through retransmit, which disconnects, counts, optionally waits, and reruns the same
 * prepare-send-read cycle recursively until it succeeds or a limit throws. Per-request state
 * (body, query pairs, header cache, retransmit ID, response bytes) lives in instance fields and is
 * wiped by clearStates after each cycle, while the retry and redirect counters persist until
 * isInitialized. Cookies from responses go into one static jar shared by all instances and are
 * filtered against the target URL each time a request is built.
 */
package net.jalvovia;

import android.os.SystemClock;

import logging.LogFormatUtils;
import logging.LogWriter;
import logging.TimedStreamIo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;

public class HttpWrapper {
    private static final String LOG_TAG = "HttpUrlConnectionWrapper";
    /**
     * Replaced on every prepare and redirect and set to null by disconnect; addHeader, disconnect
     * and the header and response-code getters dereference it, so they only work while a
     * connection is open.
     */
    public HttpURLConnection mHttpURLConnection = null;
    public String baseUrl = NetworkSettings.protocolVersion;
    /**
     * Request body as passed to setOutputBuffer; mObOffset and mObLength select the slice that is
     * written, and mObLength is also sent as Content-Length.
     */
    private byte[] mOutBuffer = null;
    private int mObOffset = 0;
    private int mObLength = 0;
    /**
     * Serves as the chunk buffer while a response is read and then holds the full response bytes;
     * clearStates nulls it right after each cycle, so getResponse returns the data only while
     * onResponseComplete runs.
     */
    private byte[] mInBuffer = null;
    /**
     * Query parameters: appended to the URL for GET, or form-encoded into the body for POST when
     * no body was set. Emptied after every cycle, so handlers refill it in onPrepare.
     */
    private HashMap<String, String> mQueryPairs = new HashMap<String, String>();
    private ResponseHandler mConListener = null;
    /**
     * Performs timed body writes and response reads; readResponse sets its write timeout to
     * READ_TIMEOUT before reading.
     */
    private TimedStreamIo mSecureIO = new TimedStreamIo(NetworkSettings.readWriteTimeout);
    /**
     * Headers recorded by addHeader; prepareRequest copies whatever it holds onto a new connection
     * for retries and for timeout-ID requests.
     */
    private Cache mCache = new Cache();
    public String mHost = NetworkSettings.host;
    public int mPort = Integer.parseInt(NetworkSettings.port);
    public int mSSLPort = Integer.parseInt(NetworkSettings.sslPort);
    public String path = null;
    /**
     * When true, composeUrl puts the credentials into the URL as login:password@host and
     * prepareRequest does not add them as query pairs.
     */
    public boolean mUrlAuthentication = false;
    public String mContentType = NetworkSettings.contentType;
    public HttpMethod method = HttpMethod.POST;
    /**
     * composeUrl may overwrite this from an explicit URL's protocol; it picks the port composeUrl
     * appends, and it gates issuer validation and the custom trust setup.
     */
    private boolean mUseSecureConnection = NetworkSettings.useSecureWifi;
    private boolean mKeepAlive = NetworkSettings.keepAlive;
    public URL connectionUrl = null;
    /**
     * When true, 3xx replies are handled by processResponseCode, and prepareRequest turns off the
     * connection's own redirect following.
     */
    private boolean followsRedirects = NetworkSettings.followsRedirects;
    /**
     * clearStates(true) keeps this count, so MAX_ALLOWED_REDIRECTS limits the whole redirect chain
     * of one execute call, not a single hop.
     */
    private int mRedirectCount = 0;
    private int MAX_ALLOWED_REDIRECTS = 3;
    /**
     * Counts low-level retries; reset to 0 by a 2xx reply without retransmit ID and by
     * isInitialized, and compared with CONNECTION_MAX_TRYES in retransmit.
     */
    private int mRetryCount = 0;
    private int CONNECTION_MAX_TRYES = NetworkSettings.maxConnectionTries;
    private int RETRANSMIT_DELAY = 500;
    /**
     * ID taken from the X-VAYOTIMEOUT response header; while set, the next request body is
     * replaced by a form carrying only this ID.
     */
    private String mRetransmitID = null;
    /**
     * Value sent as X-TimeStamp; -1 until a request stamps it, after which retransmits resend the
     * same value.
     */
    private long mLastTimeStamp = -1;
    // set when a timestamp was supplied through setLastTimeStamp
    private boolean isCustomTimeStamp = false;
    private int CONNECTION_TIMEOUT = NetworkSettings.connectionTimeout;
    private int READ_TIMEOUT = NetworkSettings.readWriteTimeout;
    /**
     * Bytes per second of the last body upload and response download, computed from wall-clock
     * milliseconds; both stay 1 until measured.
     */
    private float uploadThroughput = 1;
    private float downloadThroughput = 1;
    /**
     * When true, composeQueryString adds a hexadecimal millisecond "ts" pair on every call.
     */
    private boolean isToUseTimeStampInUrlRequest = false;

    /**
     * A 2xx reply carrying this header makes processResponseCode retransmit with its value instead
     * of accepting the response.
     */
    private static final String TIMEOUT_FIELD_NAME = "X-VAYOTIMEOUT";

    /**
     * Callback order in one cycle: onPrepare before the URL is composed; onRequestPrepared once
     * headers are set (skipped for a timeout-ID request); onRequestWrite only when isStreaming is
     * true; onResponseRead only when isBuffered is true; onResponseComplete after the response is
     * consumed. onPrepare runs again on each retransmit but not on redirects.
     */
    public interface ResponseHandler {
        void onPrepare(HttpWrapper pConnection);

        void onRequestPrepared(HttpWrapper pConnection);

        void onRequestWrite(HttpWrapper pConnection,
                                    OutputStream pOutStream) throws Exception;

        void onResponseRead(HttpWrapper pConnection, InputStream pInStream)
                throws Exception;

        void onResponseComplete(HttpWrapper pConnection) throws Exception;

        boolean isStreaming();

        boolean isBuffered();
    }

    public enum HttpMethod {
        POST, GET
    }

    public static final String KEY_NAME_LOGIN = "mobile";
    public static final String KEY_NAME_PASSWORD = "password";

    /**
     * Shared by every instance; prepareRequest adds them as query pairs only when both are
     * non-empty, unless mUrlAuthentication places them in the URL instead.
     */
    public static String mLogin = "";
    public static String mPassword = "";

    /**
     * Static, so cookies set by any response are sent by every later request from any instance
     * whose URL matches.
     */
    public static Cookies cookieJar = new Cookies();

    /**
     * allows setting an URL of the actual destination.
     *
     * @param pUrl
     *            URL of the actual destination
     */
    public void setExplicitUrl(URL pUrl) {
        // An explicit URL replaces host, ports and path, its protocol overrides the secure flag,
        // and composeUrl adds neither query string nor "ts" to it.
        this.connectionUrl = pUrl;
    }

    public void setUseSecureConnection(boolean using) {
        mUseSecureConnection = using;
    }

    public boolean isUseSecureConnection() {
        return mUseSecureConnection;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.mKeepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return mKeepAlive;
    }

    public void setConnectTimeout(int timeout) {
        // Timeouts are applied to each connection as it is prepared, so a change takes effect from
        // the next prepareRequest or redirect.
        CONNECTION_TIMEOUT = timeout;
    }

    public int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public void setReadTimeout(int timeout) {
        READ_TIMEOUT = timeout;
    }

    public int getReadTimeout() {
        return READ_TIMEOUT;
    }

    /**
     * sets the maximum allowed re-transmit count. <b>NOTE</b>: after the number
     * of retries exceeds {@code tries}, {@link #execute(ResponseHandler)}
     * process will be terminated.
     *
     * @param tries
     *            max number of re-transmit attempts
     */
    public void setMaxRetries(int tries) {
        // Compared after incrementing the retry counter, so a value of 3 allows the first attempt
        // plus two retries before HttpWrapperException.
        CONNECTION_MAX_TRYES = tries;
    }

    /**
     * 
     * @return int - the maximum allowed re-transmit count.
     */
    public int getConnectionMaxTryes() {
        return CONNECTION_MAX_TRYES;
    }

    /**
     * sets the delay between re-transmits.
     *
     * @param mills
     *            milliseconds of delay between re-transmits
     */
    public void setRetryDelay(int mills) {
        RETRANSMIT_DELAY = mills;
    }

    /**
     * Getting the HttpWrapper re-transmit delay.
     * 
     * @return int - the delay between re-transmits.
     */
    public int setRetransmitDelay() {
        return RETRANSMIT_DELAY;
    }

    public void setMaxRedirects(int pNum) {
        MAX_ALLOWED_REDIRECTS = pNum;
    }

    public int getAlowedRedirectsCount() {
        return MAX_ALLOWED_REDIRECTS;
    }

    public void setFollowRedirects(boolean pRedIrects) {
        followsRedirects = pRedIrects;
    }

    public boolean setFollowsRedirects() {
        return followsRedirects;
    }

    /**
     * Performs redirection to the specified location.
     * @param pUrl
     *            redirect location
     * @throws Exception
     *             if the connection cannot be opened
     */
    private void prepareRedirect(URL pUrl) throws Exception {
        // A redirect is always sent as a bodyless GET with Content-Length 0, whatever the original
        // method, and no handler callbacks run for it.
        try {
            mHttpURLConnection = (HttpURLConnection) pUrl.openConnection();
            LogWriter.logWithTag(Level.INFO, this.getClass(), "prepareRedirect", "Opened connection [" + pUrl.toString() + "]", LOG_TAG);
        } catch (Exception e) {
            LogWriter.logWithTag(Level.INFO, this.getClass(), "prepareRedirect", "Unable to open connection [" + pUrl + "]", LOG_TAG);
            throw  new Exception(e);
        }

        // Must follow the assignment above, because serialize reads the target URL from
        // mHttpURLConnection to filter cookies.
        String cookie = cookieJar.serialize(this);
        if (cookie != null && !"".equals(cookie)) {
            mHttpURLConnection.setRequestProperty("Cookie", cookie);
        }

        mHttpURLConnection.setRequestMethod(HttpMethod.GET.name());
        mHttpURLConnection.setDoInput(true);
        mHttpURLConnection.setDoOutput(true);
        mHttpURLConnection.setRequestProperty("Content-Length", Integer.toString(0));

        mHttpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        mHttpURLConnection.setReadTimeout(READ_TIMEOUT);
        mHttpURLConnection.setRequestProperty("Connection", (mKeepAlive ? "keep-alive" : "close"));
        mHttpURLConnection.setRequestProperty("User-Agent", NetworkSettings.userAgent);
        mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        mHttpURLConnection.setRequestProperty("Pragma", "no-cache");
        mHttpURLConnection.setRequestProperty("Accept", "*/*");
        mHttpURLConnection.setRequestProperty("Accept-Encoding", "identity");

        mHttpURLConnection.setRequestProperty("Content-Type", mContentType);
        prepareForCustomTrustIfNeeded();
    }

    private void prepareForCustomTrustIfNeeded() throws Exception {
        // Custom trust is applied only when a secure connection is wanted, system trust checking
        // is switched off in NetworkSettings, and the opened URL really is https; it must run
        // before connect.
        if (mUseSecureConnection && !NetworkSettings.verifySystemTrust) {
            if ("https".equals(mHttpURLConnection.getURL().getProtocol())) {
                SslConfigurator.configure((HttpsURLConnection)mHttpURLConnection);
            }
        }
    }

    private void prepareRequest(boolean pUseTimeStamp) throws Exception {
        prepareRequest(pUseTimeStamp, null);
    }

    /**
     * With a URL this only prepares a redirect; otherwise it builds a full request from the
     * handler, credentials, timestamp, cookies and body, leaving the connection unconnected for
     * sendRequest.
     */
    private void prepareRequest(boolean pUseTimeStamp, URL pUrl) throws Exception {
        if (pUrl != null) {
            prepareRedirect(pUrl);
        } else {
            // Runs before credentials are added and before composeUrl, so query pairs and body set
            // by the handler here end up in the URL or body.
            mConListener.onPrepare(this);
            if (!mUrlAuthentication) {
                if (mLogin != null && !mLogin.equals("")) {
                    if (mPassword != null && !mPassword.equals("")) {
                        mQueryPairs.put(KEY_NAME_LOGIN, mLogin);
                        mQueryPairs.put(KEY_NAME_PASSWORD, mPassword);
                    }
                }
            }
            try {
                URL url = composeUrl();
                mHttpURLConnection = (HttpURLConnection) url.openConnection();
                // Inverted on purpose of the flag's meaning: when the wrapper follows redirects
                // itself, the platform must not, so 3xx replies reach processResponseCode.
                mHttpURLConnection.setInstanceFollowRedirects(!followsRedirects);
                LogWriter.logWithTag(Level.INFO, this.getClass(), "prepareRequest", "Opened connection [" + url.getProtocol() + "://" + url.getHost() + url.getPath() + "]", LOG_TAG);
            } catch (Exception e) {
                LogWriter.logWithTag(Level.WARNING, this.getClass(), "prepareRequest", "Unable to open connection [" + mHost + "]", LOG_TAG);
                throw  new Exception(e);
            }
            prepareForCustomTrustIfNeeded();

            mHttpURLConnection.setRequestProperty("Connection", (mKeepAlive ? "keep-alive" : "close"));
            mHttpURLConnection.setRequestProperty("User-Agent", NetworkSettings.userAgent);
            mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            mHttpURLConnection.setRequestProperty("Pragma", "no-cache");
            mHttpURLConnection.setRequestProperty("Accept", "*/*");

            mHttpURLConnection.setRequestProperty("Accept-Encoding", "identity");

            mHttpURLConnection.setRequestProperty("Content-Type", mContentType);
            // First request: the current time is stored and sent. Retransmits pass true and resend
            // the stored value; a value from setLastTimeStamp is always sent as is.
            mHttpURLConnection.setRequestProperty("X-TimeStamp", ((pUseTimeStamp || isCustomTimeStamp) ? Long.toString(mLastTimeStamp) : Long.toString(mLastTimeStamp = System.currentTimeMillis())));
            mHttpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            mHttpURLConnection.setReadTimeout(READ_TIMEOUT);
            String cookie = cookieJar.serialize(this);
            if (cookie != null && !"".equals(cookie)) {
                mHttpURLConnection.setRequestProperty("Cookie", cookie);
            }
            // A streaming handler writes its own body in onRequestWrite, so neither Content-Length
            // nor fixed-length mode is set here.
            if (mConListener.isStreaming()) {
                mConListener.onRequestPrepared(this);
                try {
                    mHttpURLConnection.setRequestMethod(method.name());
                } catch (Exception e) {
                    throw new Exception("This exception MUST NOT be thrown ever!", e);
                }
                mHttpURLConnection.setDoInput(true);
                return;
            } else {
                boolean processHeadersAndData = true;
                // A pending retransmit ID suppresses onRequestPrepared and turns the request into
                // a form post of that ID; cached headers are replayed on retries and ID requests.
                if (mRetransmitID == null) {
                    if (pUseTimeStamp) {
                        mCache.prepareRequest(mHttpURLConnection);
                    }
                } else {
                    processHeadersAndData = false;
                    mCache.prepareRequest(mHttpURLConnection);
                    prepareTimeoutIdRequest(mRetransmitID);
                }
                if (processHeadersAndData)
                    mConListener.onRequestPrepared(this);
                // An empty query map still yields a zero-length array, so the form content type is
                // set and the body later becomes the placeholder below.
                if (mOutBuffer == null && method == HttpMethod.POST) {
                    byte[] queryBuffer = composeQueryString().getBytes();
                    setBody(queryBuffer);
                    if (mOutBuffer != null) {
                        mHttpURLConnection.setRequestProperty("Content-Type", mContentType = "application/x-www-form-urlencoded;charset=UTF-8");
                    }
                }
                try {
                    mHttpURLConnection.setRequestMethod(method.name());
                } catch (Exception e) {
                    throw new Exception("This exception MUST NOT be thrown ever!", e);
                }
                mHttpURLConnection.setDoInput(true);
                mHttpURLConnection.setDoOutput(false);
                // A POST with no body bytes sends the three bytes "n=v", giving Content-Length 3;
                // fixed-length mode makes the connection expect exactly mObLength bytes.
                if (method != HttpMethod.GET) {
                    if (mOutBuffer == null || mOutBuffer.length == 0) {
                        mHttpURLConnection.setDoInput(true);
                        mObLength = (mOutBuffer = "n=v".getBytes()).length;
                    }
                    mHttpURLConnection.setDoOutput(true);
                    mHttpURLConnection.setFixedLengthStreamingMode(mObLength);
                }
                // Content-Length is also sent for GET requests
                mHttpURLConnection.setRequestProperty("Content-Length", Integer.toString(mObLength));
            }
        }
    }

    private void prepareTimeoutIdRequest(String pRetransmitID) {
        // Drops any body and query pairs, leaving a single pair Vayotimeout=<id>, which
        // prepareRequest then encodes as the POST body; the ID is cleared so it is sent once.
        mOutBuffer = null;
        mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        mQueryPairs.clear();
        mQueryPairs.put("Vayotimeout", pRetransmitID);
        setRetransmitID(null);
    }

    /**
     * Sets the re-transmit ID received from the previous connection attempt.
     *
     * @param pRetransmitID
     *            unique ID (provided by the remote side)
     * @return {@code true} if a non-empty ID was set, otherwise {@code false}
     */
    private boolean setRetransmitID(String pRetransmitID) {
        // An empty header value counts as no ID, so the return value tells whether a real ID
        // arrived.
        if (pRetransmitID != null && pRetransmitID.equals(""))
            pRetransmitID = null;
        this.mRetransmitID = pRetransmitID;
        return this.mRetransmitID != null;
    }

    /**
     * Returns true when the request went out and the caller should read the reply; false means a
     * retransmit already ran the full cycle, so the caller must not read again.
     */
    private boolean sendRequest(boolean pIsRedirect) throws Exception {
        try {
            mHttpURLConnection.connect();
            // The issuer check happens right after connect, before any body bytes are written.
            validateIssuer();
            if (!pIsRedirect) {
                if (!mConListener.isStreaming()) {
                    long timerStart = System.currentTimeMillis();
                    if (mOutBuffer != null && mOutBuffer.length > 0) {
                        mSecureIO.write(mHttpURLConnection.getOutputStream(), mOutBuffer, mObOffset, mObLength);
                    }
                    long timerEnd = System.currentTimeMillis() - timerStart;
                    // Example: 2048 body bytes written in 500 ms give 2048 / 500 * 1000 = 4096
                    // bytes per second.
                    uploadThroughput = ((float) (mObLength - mObOffset) / (float) timerEnd * 1000);
                } else {
                    mConListener.onRequestWrite(this, mHttpURLConnection.getOutputStream());
                }
            }
            return true;
        } catch (Exception e) {
            // Certificate problems propagate to the caller without retry; any other failure counts
            // as a low-level retry.
            if (e instanceof CertificateException)
            {
                throw e;
            }
            else
            {
                LogWriter.logWithThrowableTag(Level.WARNING, this.getClass(), "sendRequest", "Unable to send request", e, LOG_TAG);
                retransmit(true);
            }
        }
        return false;
    }

    private void validateIssuer() throws CertificateException {
        // Validation is skipped when not secure or no issuers are configured; otherwise at least
        // one certificate in the server chain must match one configured issuer, or
        // CertificateException is thrown.
        if (!mUseSecureConnection)
            return; // nothing to verify

        if (NetworkSettings.issuers == null
            || NetworkSettings.issuers.length < 1)
            return; // nothing to verify
        try {
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) mHttpURLConnection;
            X509Certificate[] certs = (X509Certificate[]) httpsUrlConnection.getServerCertificates();
            for (X509Certificate x509Cert : certs) {
                for (X500Principal issuer : NetworkSettings.issuers) {
                    if (comparePrincipals(issuer, x509Cert.getSubjectX500Principal())) {
                        return;
                    }
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            throw new CertificateException("SSL peer problem", e);
        }
        throw new CertificateException("Unable to validate issuer");
    }

    private boolean comparePrincipals(X500Principal subjectIssuerPrincipal, X500Principal certSubjectX500Principal) {
        // Every comma-separated RDN of the configured issuer must appear, trimmed and
        // case-insensitively, in the certificate subject; extra subject RDNs are allowed. Issuer
        // "CN=A,O=B" matches "CN=A,O=B,C=X" (2 of 2) but not "CN=A" (1 of 2).
        String[] subjectIssuer = subjectIssuerPrincipal.getName("RFC2253").split(",");
        String[] certSubject = certSubjectX500Principal.getName("RFC2253").split(",");
        int foundTokens = 0;
        for (String subjectToken : subjectIssuer) {
            boolean found = false;
            for (String certToken : certSubject) {
                if (subjectToken.trim().equalsIgnoreCase(certToken.trim())) {
                    found = true;
                    break;
                }
            }
            if (found) {
                foundTokens++;
            }
        }
        return foundTokens == subjectIssuer.length;
    }

    private void readResponse() throws Exception {
        // False means a retry or redirect already handled this reply, so nothing is read here.
        if (!processResponseCode()) {
            return;
        }
        // Values of Set-Cookie and X-ASPSESSIONID headers, matched case-insensitively, are parsed
        // into the shared jar; unparsable ones are dropped because addCookie ignores null.
        Set<Entry<String, List<String>>> headerFields = mHttpURLConnection.getHeaderFields().entrySet();
        for (Entry<String, List<String>> entry : headerFields) {
            if ("Set-Cookie".equalsIgnoreCase(entry.getKey()) || "X-ASPSESSIONID".equalsIgnoreCase(entry.getKey())) {
                List<String> list = entry.getValue();
                for (String cookie : list) {
                    cookieJar.addCookie(Cookie.parse(cookie));
                }
            }
        }
        int contentLength = getContentLength();
        // A declared length caps the chunk size: Content-Length 300 gives 300 bytes, 5000 gives
        // 1024, and an unknown length (-1) gives 1024.
        mInBuffer = new byte[contentLength > -1 ? Math.min(contentLength, 1024) : 1024];
        if (contentLength > -1 || mConListener.isBuffered()) {
            InputStream is = null;
            // Non-2xx replies are read from the error stream so their body is still delivered.
            if (getResponseCode() >= 200 && getResponseCode() < 300) {
                is = mHttpURLConnection.getInputStream();
            } else {
                is = mHttpURLConnection.getErrorStream();
            }
            if (!mConListener.isBuffered()) {
                long timerStart = System.currentTimeMillis();
                int offset = 0;
                if (contentLength > 0) {
                    mSecureIO.setWriteTimeout(READ_TIMEOUT);
                    ByteArrayOutputStream dataStream = new ByteArrayOutputStream(mInBuffer.length);
                    try {
                        int readLen = 0;
                        // Reads exactly up to Content-Length: 3000 declared bytes arrive as chunks
                        // of at most 1024, 1024 and 952.
                        while (offset < contentLength && (readLen = mSecureIO.read(is, mInBuffer, 0, Math.min(mInBuffer.length, contentLength - offset))) != -1) {
                            dataStream.write(mInBuffer, 0, readLen);
                            offset += readLen;
                        }
                        mInBuffer = dataStream.toByteArray();
                    } finally {
                        dataStream.close();
                    }
                    mHttpURLConnection.getInputStream().close();
                }
                long timerEnd = System.currentTimeMillis() - timerStart;
                downloadThroughput = (float) offset / (float) timerEnd * 1000;
                // A short body, such as 2500 of 3000 bytes, is treated as a failed transfer and
                // triggers a low-level retry; onResponseComplete is then not called for this
                // attempt.
                if (offset != contentLength) {
                    LogWriter.logCaller(Level.WARNING, "Buffer size is unequal declared by Content-Length " + "Content-Length [" + contentLength + "] offset [" + offset + "] buffer length [" + mInBuffer.length + "]", LOG_TAG);
                    retransmit(true);
                    return;
                }
            } else {
                mConListener.onResponseRead(this, is);
            }
        } else {
            // Without a Content-Length and a buffered handler, the input stream is read to end of
            // stream in 1024-byte chunks.
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            try {
                int readLen = 0;
                while ((readLen = mHttpURLConnection.getInputStream().read(mInBuffer)) != -1) {
                    dataStream.write(mInBuffer, 0, readLen);
                }
                mInBuffer = dataStream.toByteArray();
            } finally {
                dataStream.close();
            }
        }
        // The only point in the cycle where getResponse returns the data, since the caller clears
        // state right after.
        mConListener.onResponseComplete(this);
    }

    /**
     * Processes and analyzes response HTTP code.
     *
     * @return {@code true} if response code considered as complete, eligible
     *         for receiving remote data, otherwise {@code false}
     * @throws Exception
     *             thrown on unsupported response codes or when a retransmit
     *             or redirect fails
     */
    private boolean processResponseCode() throws Exception {
        // -1 from getResponseCode means the code could not be read, which is retried like a send
        // failure.
        final int respCode = getResponseCode();
        if (respCode < 0) {
            LogWriter.logCaller(Level.SEVERE, "Response code invalid will try again", LOG_TAG);
            retransmit(true);
            return false;
        } else if (respCode >= 200 && respCode < 300) {
            // A 2xx with a non-empty X-VAYOTIMEOUT header is not accepted: the ID is stored and
            // the request is resent carrying it.
            if (!setRetransmitID(mHttpURLConnection.getHeaderField(TIMEOUT_FIELD_NAME))) {
                mRetryCount = 0;
                return true;
            } else {
                LogWriter.logWithTag(Level.INFO, this.getClass(), "processResponseCode", "Sending VayoTimeout flag based on server request", LOG_TAG);
                retransmit(true);
                return false;
            }
        } else if (respCode >= 300 && respCode < 600) {
            // Only 3xx codes with a non-empty Location are followed; every other 3xx-5xx code
            // disconnects and throws.
            if (followsRedirects && (respCode < 400)) {
                String location = getHeaderField("Location");
                if (!LogFormatUtils.isNullOrEmpty(location)) {
                    // locations of the form "http:/path" and "/path" are resolved against the current URL
                    if (location.startsWith("http:/") && location.charAt(6) != '/') {
                        // "http:/next" has one slash, so the six-character prefix is cut and
                        // "next" is resolved against the current URL; spaces become %20, e.g. "/a
                        // b" becomes "/a%20b".
                        location = location.substring(6);
                        location = location.replaceAll(" ", "%20");
                        retransmit(false, new URL(mHttpURLConnection.getURL(), location));
                    } else if (location.startsWith("/")) {
                        location = location.replaceAll(" ", "%20");
                        retransmit(false, new URL(mHttpURLConnection.getURL(), location));
                    } else {
                        retransmit(false, new URL(location));
                    }
                    return false;
                }
            }
            disconnect();
            throw new Exception("Unsupported response code ." + "[" + respCode + "]");
        } else {
            // Codes below 200 or 600 and above are retried as a low-level failure.
            LogWriter.logCaller(Level.SEVERE, "Unknown response code. [" + respCode + "]", LOG_TAG);
            retransmit(true);
        }
        return false;
    }

    public boolean retransmit() throws Exception {
        return retransmit(false, null);
    }

    private boolean retransmit(boolean pIsBadResponse) throws Exception {
        return retransmit(pIsBadResponse, null);
    }

    /**
     * Low-level retries count toward CONNECTION_MAX_TRYES and wait RETRANSMIT_DELAY; a redirect
     * counts toward MAX_ALLOWED_REDIRECTS and does not wait. Either way the connection is dropped
     * and the whole prepare-send-read cycle runs again recursively.
     */
    private boolean retransmit(boolean pIsBadResponse, URL pRedirUrl) throws Exception {
        if (pRedirUrl == null) {
            if (!pIsBadResponse) {
                // A caller-requested retransmit sets -1 so the increment below brings it to 0; it
                // restarts counting and never hits the limit unless that is 0 or less.
                mRetryCount = -1;
            }
            LogWriter.logWithTag(Level.INFO, this.getClass(), "retransmit", (pIsBadResponse ? "Low level " : "High level") + " retransmit occurred [" + (mRetryCount + 1) + "]", LOG_TAG);
            if (++mRetryCount >= CONNECTION_MAX_TRYES) {
                disconnect();
                throw new HttpWrapperException("Retransmit max tries exceeded [" + CONNECTION_MAX_TRYES + "]");
            }
            // disconnect clears mRetransmitID through clearStates, so it is saved and restored for
            // the next prepareRequest to use.
            String retransmitID = mRetransmitID;
            try {
                disconnect();
            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.WARNING, "Retransmit exception occurred on disconnection", e, LOG_TAG);
                throw new Exception(e);
            }
            mRetransmitID = retransmitID;
            // Blocks the calling thread for the delay.
            SystemClock.sleep(RETRANSMIT_DELAY);
        } else {
            // Example with a limit of 3: the fourth redirect raises the count to 4 and throws.
            if (++mRedirectCount > MAX_ALLOWED_REDIRECTS) {
                disconnect();
                throw new Exception("Redirect max allowed [" + MAX_ALLOWED_REDIRECTS + "] exceeded");
            }
            try {
                disconnect();
            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.WARNING, "Redirect exception occurred on disconnection", e, LOG_TAG);
                throw new Exception(e);
            }
        }
        // Retries pass true, so the stored X-TimeStamp is resent and cached headers are replayed.
        prepareRequest(true, pRedirUrl);

        if (sendRequest((pRedirUrl != null))) {
            readResponse();
            clearStates(true);
        }
        return true;
    }

    public void execute(ResponseHandler pConLis) throws Exception {
        // The handler is kept in a field because every later step and every retransmit calls back
        // into it.
        mConListener = pConLis;
        prepareRequest(false);
        if (sendRequest(false)) {
            readResponse();
            clearStates(true);
        }
        // Runs after the cycle, including when a nested retransmit replaced the connection.
        mHttpURLConnection.disconnect();
    }

    private URL composeUrl() throws MalformedURLException {
        if (connectionUrl != null) {
            if (connectionUrl.getProtocol().equalsIgnoreCase("http")) {
                mUseSecureConnection = false;
            } else if (connectionUrl.getProtocol().equalsIgnoreCase("https")) {
                mUseSecureConnection = true;
            }
            return connectionUrl;
        }
        StringBuilder url = new StringBuilder((mUseSecureConnection ? "https://" : "http://"));
        if (mUrlAuthentication) {
            if (mLogin != null) {
                url.append(mLogin);
                url.append(":");
                url.append(mPassword == null ? "" : mPassword);
                url.append("@");
            }
        }
        url.append(mHost);

        // Default ports 80 and 443 are left out of the URL.
        if (!mUseSecureConnection && mPort != 80) {
            url.append(":");
            url.append(mPort);
        } else if (mUseSecureConnection && mSSLPort != 443) {
            url.append(":");
            url.append(mSSLPort);
        }
        if (path != null) {
            if (path.startsWith("/")) {
                url.append(path);
            } else {
                url.append("/");
                url.append(path);
            }
        }
        if (method == HttpMethod.GET) {
            // GET carries the query pairs in the URL and gets no extra "ts" here; a "ts" pair
            // appears only when timestamping is enabled.
            String query = composeQueryString();
            if (query != null && !query.equals("")) {
                url.append("?");
                url.append(query);
            }
            return new URL(url.toString());
        }
        // POST URLs always get a hexadecimal millisecond "ts" parameter, joined with "&" if the
        // path already holds a "?".
        url.append((url.indexOf("?") > 0 ? "&" : "?") + "ts=" + Long.toHexString(System.currentTimeMillis()));
        return new URL(url.toString());
    }

    public void addHeader(String pField, String pNewVal) {
        // Needs an open connection; the header is also cached, and disconnect empties that cache.
        mCache.put(pField, pNewVal);
        mHttpURLConnection.setRequestProperty(pField, pNewVal);
    }

    public void setQueryProperty(String pKey, String pValue) {
        // Null keys or values are ignored; a repeated key replaces the earlier value.
        if (pKey == null || pValue == null)
            return;
        mQueryPairs.put(pKey, pValue);
    }

    public int getQueryPropertiesCount() {
        return mQueryPairs == null ? 0 : mQueryPairs.size();
    }

    public void setBody(byte[] pOutBuf) {
        // The array is stored, not copied, so changing it before the request is written changes
        // what is sent.
        setOutputBuffer(pOutBuf, 0, pOutBuf.length);
    }

    public void setOutputBuffer(byte[] pOutBuf, int pOffset, int pLength) {
        mObOffset = pOffset;
        mObLength = pLength;
        mOutBuffer = pOutBuf;
    }

    public byte[] getOutputBuffer() {
        return mOutBuffer;
    }

    public byte[] getResponse() {
        return mInBuffer;
    }

    public int getResponseCode() {
        // A repeated call returns the code from the same connection; readResponse calls it several
        // times.
        try {
            return mHttpURLConnection.getResponseCode();
        } catch (IOException e) {
            // This specific IOException message is mapped to 401; other failures log the error
            // stream read in 150-byte chunks and return -1.
            if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Received authentication challenge is null")) {
                return 401;
            }
            try {
                InputStream is = mHttpURLConnection.getErrorStream();
                byte[] arr = new byte[150];
                StringBuffer sb = new StringBuffer();
                int readLen;
                while ((readLen = is.read(arr, 0, 150)) != -1) {
                    sb.append(new String(arr, 0, readLen));
                }
                LogWriter.logWithTag(Level.SEVERE, this.getClass(), "getResponseCode", "Getting response code exception, printing error stream {" + sb.toString() + "}", LOG_TAG);
            } catch (Exception er) {
                LogWriter.logWithThrowableTag(Level.SEVERE, this.getClass(), "getResponseCode", "Getting response code exception, unable to read from error stream!", er, LOG_TAG);
            }
            return -1;
        }
    }

    public void setContentType(String pContentType) {
        // Goes through addHeader, so it needs an open connection, e.g. in onRequestPrepared;
        // mContentType itself is not changed.
        addHeader("Content-Type", pContentType);
    }

    public String getHeaderFields() {
        // One "name:value" line per header with only its first value; HttpURLConnection keys the
        // status line as null, so it appears as "null:...".
        StringBuilder fields = new StringBuilder();
        for (Entry<String, List<String>> header : mHttpURLConnection.getHeaderFields().entrySet()) {
            fields.append(header.getKey());
            fields.append(":");
            fields.append(header.getValue().get(0));
            fields.append("\n");
        }
        return fields.toString();
    }

    public String getHeaderField(String pHeaderFieldName) {
        return mHttpURLConnection.getHeaderField(pHeaderFieldName);
    }

    public int getContentLength() {
        return mHttpURLConnection.getContentLength();
    }

    public float getUploadThroughPut() {
        return uploadThroughput;
    }

    public float getDownloadThroughput() {
        return downloadThroughput;
    }

    public void disconnect() {
        // clearStates(true) wipes per-request data but keeps the retry and redirect counters.
        mHttpURLConnection.disconnect();
        mHttpURLConnection = null;
        clearStates(true);
    }

    public void isInitialized() {
        // Resets every per-request field and also both counters, preparing the instance for a new
        // execute.
        clearStates(false);
    }

    private void clearStates(boolean pYetReuseable) {
        // The retransmit ID is always cleared, so callers that must keep it, like retransmit, save
        // it first.
        mRetransmitID = null;
        if (!pYetReuseable) {
            mRetryCount = 0;
            mRedirectCount = 0;
        }
        mCache.clearCache();
        mQueryPairs.clear();
        mObLength = 0;
        mObOffset = 0;
        mOutBuffer = null;
        mInBuffer = null;
        mContentType = NetworkSettings.contentType;
    }

    private String composeQueryString() {
        // Each key and value is URL-encoded as UTF-8 and pairs are joined with "&", e.g. a=1 and
        // b=x y give "a=1&b=x+y"; HashMap gives no fixed pair order.
        StringBuffer query = new StringBuffer();
        if (mQueryPairs == null)
            mQueryPairs = new HashMap<String, String>();

        if (isToUseTimeStampInUrlRequest) {
            mQueryPairs.put("ts", Long.toHexString(System.currentTimeMillis()));
        }

        try {
            for (Entry<String, String> entry : mQueryPairs.entrySet()) {
                if (query.length() > 0)
                    query.append("&");
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return query.toString();
    }

    public long getLastTimeStamp() {
        return mLastTimeStamp;
    }

    public void setLastTimeStamp(long pTimeStamp) {
        // Any value but -1 is sent unchanged as X-TimeStamp on every later request; -1 restores
        // stamping with the current time.
        this.isCustomTimeStamp = (pTimeStamp != -1);
        mLastTimeStamp = pTimeStamp;
    }

    public boolean isToUseTimeStampInUrlRequest() {
        return isToUseTimeStampInUrlRequest;
    }

    public void setTimestampEnabled(boolean pIsToUseTimeStampInUrlRequest) {
        // Applies to the next composeQueryString call: in the URL for GET, in the form body for
        // POST.
        isToUseTimeStampInUrlRequest = pIsToUseTimeStampInUrlRequest;
    }

    /**
     * Header name/value pairs that prepareRequest copies onto a fresh connection for retries.
     */
    @SuppressWarnings("serial")
    public class Cache extends HashMap<String, String> {
        public void prepareRequest(HttpURLConnection pConnection) {
            for (Iterator<Entry<String, String>> iterator = this.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                pConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        public void clearCache() {
            this.clear();
        }
    }

    /**
     * Cookies keyed by name, so a new cookie with an existing name replaces the old one.
     */
    public static class Cookies {
        private HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
        private int hashCode = 0;

        public Cookies() {
            super();
        }

        /**
         * hashCode is a running sum of value hashes: values "a" (97) and "b" (98) give 195;
         * replacing "a" by "c" (99) gives 196. int overflow wraps consistently.
         */
        public boolean addCookie(Cookie c) {
            if (c == null) {
                return false;
            }
            Cookie prev = cookies.put(c.getKey(), c);
            if (prev != null) {
                hashCode -= prev.getValue().hashCode();
            }
            hashCode += (c.getValue().hashCode());
            return true;
        }

        public void clear() {
            hashCode = 0;
            cookies.clear();
        }

        public String serialize(HttpWrapper connection) {
            // Filters by the connection's current URL and the wrapper's secure flag, not the URL's
            // protocol.
            return getCookieHeader(connection.mHttpURLConnection.getURL(), connection.mUseSecureConnection);
        }

        public String getCookieHeader(URL url, boolean isSecure) {
            // Skips expired cookies, secure ones on non-secure requests, cookies whose path
            // differs from the URL path, HttpOnly ones on non-HTTP protocols, and those whose
            // domain differs from the host; path and domain must match exactly, ignoring case.
            // Output looks like "a=1; b=2".
            StringBuilder builder = new StringBuilder();
            for (Entry<String, Cookie> entry : cookies.entrySet()) {
                if (entry.getValue().isExpired()) {
                    continue;
                }
                if (entry.getValue().isSecure() && !isSecure) {
                    continue;
                }
                if (entry.getValue().getPath() != null) {
                    if (!entry.getValue().getPath().equalsIgnoreCase(url.getPath())) {
                        continue;
                    }
                }
                if (entry.getValue().isHttpOnly() && !("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))) {
                    continue;
                }

                if (entry.getValue().getDomainName() != null) {
                    if (!entry.getValue().getDomainName().equalsIgnoreCase(url.getHost())) {
                        continue;
                    }
                }
                appendToBuilder(builder, entry.getValue());
            }
            return builder.toString();
        }

        private void appendToBuilder(StringBuilder pBuilder, Cookie pCookie) {
            if (pBuilder.length() != 0) {
                pBuilder.append("; ");
            }
            pBuilder.append(pCookie.toString());
        }

        /**
         * A snapshot array of all stored cookies, including expired ones.
         */
        public Cookie[] getCookies() {
            Collection<Cookie> list = cookies.values();
            if (list != null) {
                return list.toArray(new Cookie[] {});
            }
            return new Cookie[] {};
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * One parsed cookie; expirationDate -1 means no expiry, so isExpired is always false for it.
     */
    public static class Cookie {
        public static final String TOKEN_DELIMITER = ";";
        public static final String KEY_VALUE_DELIMITER = "=";
        /**
         * "E, dd-MMM-yyyy HH:mm:ss z"
         */
        public static final SimpleDateFormat DateFormat = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss z");

        private String key = null;
        private String value = null;
        private boolean isHttpOnly = false;
        private long expirationDate = -1;
        private String path = null;
        private boolean isSecure = false;
        private String domainName = null;

        public boolean isExpired() {
            return (expirationDate != -1 && (System.currentTimeMillis() > expirationDate));
        }

        public String getPath() {
            return path;
        }

        public boolean isSecure() {
            return isSecure;
        }

        public String getDomainName() {
            return domainName;

        }

        public boolean isHttpOnly() {
            return isHttpOnly;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public static Cookie parse(String token) {
            if (token == null) {
                return null;
            }
            Cookie cookie = new Cookie();
            // The first ";"-separated token is name=value; later tokens are attributes compared
            // case-insensitively as they stand, and unknown ones are ignored.
            String[] tokens = token.split(TOKEN_DELIMITER);
            try {
                for (int i = 0; i < tokens.length; i++) {
                    // Limit 2 keeps "=" inside values: "k=a=b" gives name "k" and value "a=b"; a
                    // token without "=" yields an empty value.
                    String[] kv = tokens[i].split(KEY_VALUE_DELIMITER, 2);
                    if (i == 0) {
                        cookie.key = kv[0].trim();
                        cookie.value = kv.length > 1 ? kv[1].trim() : "";
                    } else {
                        if ("httponly".equalsIgnoreCase(kv[0])) {
                            cookie.isHttpOnly = true;
                        } else if ("secure".equalsIgnoreCase(kv[0])) {
                            cookie.isSecure = true;
                        } else if ("expires".equalsIgnoreCase(kv[0])) {
                            // Uses the shared DateFormat pattern; an unparsable date or a missing
                            // value throws and the whole cookie is discarded as null.
                            cookie.expirationDate = DateFormat.parse(kv[1]).getTime();
                        } else if ("path".equalsIgnoreCase(kv[0])) {
                            cookie.path = kv[1].trim();
                        } else if ("domain".equalsIgnoreCase(kv[0])) {
                            cookie.domainName = kv[1].trim();
                        } else if ("isSecure".equalsIgnoreCase(kv[0])) {
                            cookie.isSecure = Boolean.parseBoolean(kv[1]);
                        }
                    }
                }

            } catch (Exception e) {
                LogWriter.logExceptionTag(Level.WARNING, "Unable to parse cookie tuple: " + token, e, LOG_TAG);
                return null;
            }

            if (cookie.key == null || cookie.value == null) {
                return null;
            }

            return cookie;
        }

        @Override
        public String toString() {
            // Only name=value, which is the form getCookieHeader joins into the Cookie header.
            return getKey() + KEY_VALUE_DELIMITER + getValue();
        }

    }
}
