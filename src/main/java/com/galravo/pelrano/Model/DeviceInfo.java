/*
 * Carries one value that Gson maps from the JSON key "SOC" into rawSocks.
 */
package com.galravo.pelrano.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
	private static final	String LOG_TAG = "DeviceInfo";
	
	private String[] socs=null;
	
	@SerializedName("SOC")
	@Expose
	final String rawSocks=null;
}
