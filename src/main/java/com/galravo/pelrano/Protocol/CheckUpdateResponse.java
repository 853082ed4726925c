/*
 * Maps the update service's JSON reply, in which every field is a string. The getters turn the
 * flags "Y" and "0" into booleans, ignoring case, and turn RepeatHours into milliseconds.
 */
package com.galravo.pelrano.Protocol;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.galravo.Protocol.ResponseBody;

public class CheckUpdateResponse implements ResponseBody {
	private static final long GAP_TIME_DEFAULT = 0;
	@Expose
	@SerializedName("RetCode")
	String retCode = "0";
	@Expose
	@SerializedName("RetDesc")
	String retDesc = "Success";
	@Expose
	@SerializedName("ForceUpd")
	String forceUpd = "N";
	@Expose
	@SerializedName("RecommendedUpd")
	String recomendedUpd = "N";
	@Expose
	@SerializedName("RetMsg")
	String message = "";
	@Expose
	@SerializedName("UpdateURL")
	String url = "";
	@Expose
	@SerializedName("RepeatHours")
	String hours = "";
	@Expose
	@SerializedName("PopUpID")
	String PopUpID = null;

	/**
	 * A no-argument constructor lets Gson run the field initializers, so fields missing from the
	 * JSON keep the defaults above.
	 */
	public CheckUpdateResponse() {}

	/**
	 * Update repeat interval in millis
	 * @return update repeat interval in millis
	 */
	public long getRepeatIntervalMillis() {
		try
		{
			// Hours times 3,600,000 and then made positive: "1.5" gives 5,400,000 and "-2" gives
			// 7,200,000.
			return (long)Math.abs(Float.parseFloat(hours) * 1000 * 60 * 60);
		}
		catch (NumberFormatException ex) {
			// Text that is not a number, including the default empty string, gives 0, which means
			// no waiting between checks.
			return GAP_TIME_DEFAULT;
		}
	}

	public String getMessage() {
		return message;
	}

	public String getRetDesc(){
		return retDesc;
	}
	
	public String getUrl(){
		return url;
	}
	
	public boolean isForceUpdate(){
		return "Y".compareToIgnoreCase(forceUpd)==0;
	}
	
	public boolean isRecommendedUpdate(){
		return "Y".compareToIgnoreCase(recomendedUpd) == 0;
	}

	public boolean isSuccess() {
		return "0".compareToIgnoreCase(retCode) == 0;
	}
}
