/*
 * Holds the fields shared by the operator authentication responses, which Gson fills from the
 * RetCode, RetDesc, RetMsg, PopUpID and Register JSON keys. The return code and popup id arrive as
 * strings, and the two getters turn them into ints on demand.
 */
package com.galravo.pelrano.Protocol.Authentication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.Protocol.ResponseBody;

import logging.LogWriter;

import java.util.logging.Level;

/**
 * Abstract base for standard operator API responses
 */
abstract class PelephoneAbstractResponse implements ResponseBody {

    final static public String LOG_TAG = "PelephoneAbstractResponse";
    /**
     * Only a RetCode of exactly 0 counts as success, so the -1 fallback from getRetCode is always
     * read as a failure.
     */
    final static public int RET_CODE_SUCCESS = 0;

    @Expose
    @SerializedName("RetCode")
    private String code;

    @Expose
    @SerializedName("RetDesc")
    public String description;

    @Expose
    @SerializedName("RetMsg")
    public String message;

    @Expose
    @SerializedName("PopUpID")
    private String popupID;

    @Expose
    @SerializedName("Register")
    public String registerStatus;

    PelephoneAbstractResponse() {
        code = description = message = popupID = null;
        // Register starts as an empty string rather than null, so it stays non-null when the
        // response omits that key.
        registerStatus = "";
    }

    /**
     * Returns -1 and logs at SEVERE when RetCode is missing or not numeric. For example, null or
     * "OK" both give -1.
     */
    public int getRetCode() {
        int retCode = -1;
        try {
            retCode = Integer.parseInt(this.code);
        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE, "Unable to parse RetCode field", e, LOG_TAG);
        }
        return retCode;
    }

    /**
     * Uses the same parsing as getRetCode but fails silently, returning -1 when PopUpID is absent
     * or not numeric.
     */
    public int getPopupId() {
        int popupId = -1;
        try {
            popupId = Integer.parseInt(this.popupID);
        } catch (Exception e) {}
        return popupId;
    }
}
