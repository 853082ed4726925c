/*
 * Holds a numeric error code and turns any given code into a labelled message.
 */
package com.galravo.Protocol;

/**
 * Base class for server errors
 *
 */
public class BaseResponseError implements IResponseErrorErrorCodes {
	
	protected int errorCode;
	
	/**
	 * Formats the code passed in rather than the stored field, so callers pass getErrorCode() to
	 * describe this error.
	 */
	public String errorCodeToString(int errorCode)
	{
		// Negative codes are tagged local; zero and positive codes are tagged server.
		String ret = errorCode < 0 ? "(LOCAL) " : "(SERVER) "; 
		switch (errorCode)
		{
		// Any code without a case below still keeps its prefix, for example "(SERVER) UNDEFINED
		// ERROR".
		default:
			ret += "UNDEFINED ERROR";	   
			break;

		case IResponseErrorErrorCodes.LOCAL_ERROR_CODE_PARSING_ERROR:
			ret += "PARSING DATA OBJECT ERROR";
			break;
			
		case IResponseErrorErrorCodes.LOCAL_ERROR_MAX_RETRANSMIT_TIMES_EXCEEDED:
			ret += "MAX RETRANSMIT TIMES EXCEEDED";
			break;
			
		case IResponseErrorErrorCodes.LOCAL_CONNECTION_ERROR:
			ret += "CONNECTION ERROR";
			break;
		case LOCAL_SERVER_RETURNED_NULL_ERROR_OBJECT:
			ret += "SERVER RETURNED NULL ERROR OBJECT";
			break;
		}
		return ret;
	}
	
	public BaseResponseError(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
