package com.galravo.Protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import net.jalvovia.HttpWrapper;

import logging.LogWriter;

import java.util.logging.Level;

/**
 * Transaction whose request and response bodies are exchanged as JSON through Gson, using only
 * fields marked with Gson's Expose annotation by default.
 */
public abstract class JsonTransaction<E extends TransactionError, REQ extends RequestBody, RESP extends ResponseBody> extends Transaction<E> {
    protected RESP mResponse = null;
    /**
     * When null, no response body is parsed and processResponse receives null.
     */
    private final TypeToken mResponseTypeToken;

    /**
     * Creates new Transaction
     */
    public JsonTransaction(String serviceName, ConnectionListener iConnection, TypeToken responseTypeToken) {
        super(serviceName, iConnection);
        mResponseTypeToken = responseTypeToken;
    }

    /**
     * Used only for parsing responses; the request body is serialized with a separate builder, so
     * changes here do not affect requests.
     */
    protected GsonBuilder createGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }
    
    /**
     * Defines tag for log messages.
     *
     * @return the log tag string of this transaction.
     */
    protected String getLogTag() {
        return "AbstractJsonTransaction";
    }

    /**
     * @return response class instance
     */
    public RESP getResponse() {
        return (mResponse);
    }

    /**
     * @return the request body, or null to send a GET request
     */
    public abstract REQ getRequest();

    /**
     * Processes the parsed response.
     *
     * @param httpWrapper connection wrapper
     * @param response parsed response, null if no response type is defined
     * @return true if the response was processed
     */
    public abstract boolean processResponse(HttpWrapper httpWrapper, RESP response) throws ProtocolException;

    /**
     * Adds the headers and the JSON request body to the connection
     *
     * @param con connection wrapper
     */
    @Override
    public void onRequestPrepared(HttpWrapper con) {
        // Overrides the base version without calling it, so the base X- headers are not added
        // here; only addHeaders contributes headers.
        addHeaders(con);

        // Cleared on every attempt so a retransmission never exposes the previous response.
        // Streaming transactions get neither the JSON header nor a body.
        mResponse = null;
        if (isStreaming()) {
            return;
        }

        con.addHeader("Content-Type", "application/json");

        REQ req = getRequest();
        if (req == null) {
            con.method = HttpWrapper.HttpMethod.GET;     // If common body is empty the request method will be GET
        } else {
            con.method = HttpWrapper.HttpMethod.POST;           // else the request method will be POST

            try {
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                // serialize requestValue object to Json
                String commonBody = gson.toJson(req);
                // Bodies over 1,048,576 characters (1 MiB) are logged by length only.
                if (commonBody.length() <= 1024 * 1024) {
                    LogWriter.logCaller(Level.INFO, "Sending request body for [" + this.getClass().getSimpleName() + "]\t" + commonBody,
                              getLogTag());
                } else {
                    LogWriter.logCaller(Level.INFO, "Sending a long[" + commonBody.length() + "] + request body for [" + this.getClass()
                            .getSimpleName() + "]\t", getLogTag());
                }

                // set the common body into connection
                con.setBody(commonBody.getBytes("UTF-8"));
            } catch (Exception ex) {
                // serialization failed - should be handled
                LogWriter.logCaller(Level.SEVERE, "Unable to serialize common body", getLogTag());
                throw new IllegalStateException("Unable to serialize common body", ex);
            }
        }
    }

        /**
     * Called when connection is completed
     *
     * @param httpWrapper connection wrapper
     * @throws ProtocolException exception thrown when protocol exceptions occur
     */
    @Override
    public boolean parseResponse(HttpWrapper httpWrapper) throws ProtocolException {
        try {
            final String commonJson = new String(httpWrapper.getResponse(), "UTF-8");
            // Same 1,048,576 character limit as for request logging.
            if (commonJson.length()<=1024*1024) {
                LogWriter.logCaller(Level.INFO, "Received response for [" + this.getClass().getSimpleName() + "]\t" + commonJson,
                          getLogTag());
            } else{
                LogWriter.logCaller(Level.INFO, "Received a long [" + commonJson.length() + "] response for [" + this.getClass().getSimpleName() + "]\t",
                          getLogTag());
            }

            if (mResponseTypeToken != null) {
                Gson mGson = createGsonBuilder().create();
                mResponse = mGson.fromJson(commonJson, mResponseTypeToken.getType());
            }
        } catch (Exception ex) {
            throw new ProtocolException("Unable to parse response (If empty response expected [mResponseTypeToken] must be null)",
                                        ex);
        }
        try {
            boolean isOk = processResponse(httpWrapper, mResponse);
            // Only a true result fires a terminal event. An aborted transaction reports
            // CONNECTION_ABORTED instead of CONNECTION_END. A false result fires nothing here.
            if (isOk) {
                if (abortConnection) {
                    fireConnectionEvent(CONNECTION_ABORTED, iConnection);
                } else {
                    fireConnectionEvent(CONNECTION_END, iConnection);
                }
            }
            return (isOk);
        } catch (Exception ex) {
            throw new ProtocolException("General error: failed to process response [See the exception stack]", ex);
        }
    }
}
