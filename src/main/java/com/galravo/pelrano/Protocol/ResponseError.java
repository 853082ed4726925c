/*
 * Carries a server error: a numeric "id" plus message, details and value strings. The "id"
 * overrides the local code only when the server set it.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.galravo.Protocol.TransactionError;

public class ResponseError extends TransactionError{

    @Expose
	@SerializedName("id")
	private int serverErrorCode = -1;
	
    @Expose
	@SerializedName("message")
	private String message;
    
	@Expose
	@SerializedName("details")
	private String details;

	@Expose
	@SerializedName("value")
	private String value;

	public ResponseError(int code) {
		this(code, "");
	}

	@Override
	public int getErrorCode() {
		// new ResponseError(-8, "...") reports -8, while a parsed error with "id": 202 reports
		// 202.
		return (serverErrorCode == -1) ? super.getErrorCode() : serverErrorCode;
	}

	public String getDetails() {
		return details;
	}

	public String getMessage() {
		return message;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ResponseError{" +
				"serverErrorCode=" + serverErrorCode +
				", message='" + message + '\'' +
				", details='" + details + '\'' +
				", value='" + value + '\'' +
				'}';
	}

	public ResponseError(int code, String message) {
		this(code, message, null, null);
	}

	/**
	 * Copies the cause's message, details and value but not its server id, so this error reports
	 * the code passed in.
	 */
	public ResponseError(int code, ResponseError cause) {
		super(code);
		if (cause != null) {
			this.message = cause.getMessage();
			this.details = cause.getDetails();
			this.value = cause.getValue();
		}
	}
	
	public ResponseError(int code, String message, String details, String value) {
		super(code);
		this.message = message;
		this.details = details;
		this.value = value;
	}
}
