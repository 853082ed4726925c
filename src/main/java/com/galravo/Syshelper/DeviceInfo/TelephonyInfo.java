package com.galravo.Syshelper.DeviceInfo;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class TelephonyInfo implements IDynamicInfo<TelephonyInfo> {
	public static class VoiceMailInfo {
		@Expose @SerializedName("alphaTag")	public final  String alphaTag;
		@Expose @SerializedName("number")	public final  String number;
		public VoiceMailInfo(TelephonyManager tm) {
			alphaTag = tm.getVoiceMailAlphaTag();
			number = tm.getVoiceMailNumber();
		}
	}

	public enum PhoneType {
		UNKNOWN, CDMA, GSM, SIP
	}
	
	/**
	 * This field is static: the first manager passed is used by every instance. Unlike SimInfo,
	 * the constructor does not call update(), so all fields stay null until update() runs.
	 */
	private static TelephonyManager tManager = null;
	
	public TelephonyInfo(TelephonyManager tm) {
		if (tManager == null) {
			tManager = tm;
        }
	}

	@Expose @SerializedName("phoneType")		 public PhoneType phoneType = null;
	@Expose @SerializedName("device_ID") 		 public String deviceID = null;
	@Expose @SerializedName("device_soft_ver") 	 public String software_version = null;
	@Expose @SerializedName("device_line_number") public String line_number = null;
	@Expose @SerializedName("cell_location") 	 public CellLocationInfo cellLocation = null;
	@Expose @SerializedName("signalInfo") 		 public SignalInfo signalInfo;
	@Expose @SerializedName("voiceMailInfo") 	 public VoiceMailInfo voiceMailInfo;
	@Expose @SerializedName("networkInfo") 		 public NetworkInfo networkInfo = null;
	@Expose @SerializedName("simInfo") 			 public SimInfo simInfo = null;

	@Override
	public TelephonyInfo update() {
		try {
			switch(tManager.getPhoneType()){
				case TelephonyManager.PHONE_TYPE_GSM:
					this.phoneType = PhoneType.GSM;
					break;
				case TelephonyManager.PHONE_TYPE_CDMA:
					this.phoneType = PhoneType.CDMA;
					break;
				case TelephonyManager.PHONE_TYPE_SIP:
					this.phoneType = PhoneType.SIP;
					break;
				default:// TelephonyManager.PHONE_TYPE_NONE
				{
					this.phoneType = PhoneType.UNKNOWN;
				} 
			}
			
			deviceID = tManager.getDeviceId();
			software_version = tManager.getDeviceSoftwareVersion();

			// An empty line number is stored as null.
			if (!TextUtils.isEmpty(tManager.getLine1Number())){
				line_number = tManager.getLine1Number();
			}else{
				line_number = null;
			}
			

			// Children are created once and reused. The SimInfo and SignalInfo constructors call
			// update() themselves, so on the first pass those two are updated twice.
			if(this.networkInfo == null){
				this.networkInfo = new NetworkInfo(tManager);
			}
			this.networkInfo.update();
			
			if(this.simInfo == null){
				this.simInfo = new SimInfo(tManager);
			}
			this.simInfo.update();

			// VoiceMailInfo is rebuilt each time because its fields are final.
			voiceMailInfo = new VoiceMailInfo(tManager);
			
			if(this.cellLocation == null){
				cellLocation = new CellLocationInfo(tManager);
			}
			this.cellLocation.update();
			
			if(this.signalInfo == null){
				this.signalInfo = new SignalInfo(tManager);
			}
			// This call can block for about 210 ms while waiting for a first signal reading.
			this.signalInfo.update();
		} catch (Exception e) {
    		VayoLog.log(Level.WARNING, "Unable to get TelephonyInfo", e);
		}

		return this;
	}
	
}
