package com.galravo.Syshelper.DeviceInfo;

import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class SimInfo implements IDynamicInfo<SimInfo> {
	/**
	 * This field is static: the first manager passed serves every instance.
	 */
	private static TelephonyManager tManager = null;
	
	public enum State {
		UNKNOWN,
		ABSENT, 
		PIN_REQUIRED, 
		PUK_REQUIRED, 
		NETWORK_LOCKED, 
		READY
	}

	public SimInfo(TelephonyManager tManager) {
		if (SimInfo.tManager == null) {
			SimInfo.tManager = tManager;
        }
		
		// Fields are filled right away, so a new instance already has data.
		update();
	}

	@Expose @SerializedName("serial") public String serialNum;
	@Expose @SerializedName("country_iso") public String country_sim_iso;
	@Expose @SerializedName("state") public State state;
	
	@Override
	public SimInfo update(){
		try {
			serialNum = tManager.getSimSerialNumber();
			country_sim_iso = tManager.getSimCountryIso();

			// Any state not listed here, including new platform states, maps to UNKNOWN.
			switch (tManager.getSimState()) {
			case TelephonyManager.SIM_STATE_ABSENT:
				state = State.ABSENT;
				break;
				
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				state = State.PIN_REQUIRED;
				break;
				
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				state = State.PUK_REQUIRED;
				break;
				
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				state = State.NETWORK_LOCKED;
				break;
				
			case TelephonyManager.SIM_STATE_READY:
				state = State.READY;
				break;
				
			default:
				state = State.UNKNOWN;
				break;
			}
		} catch (Exception e) {
    		VayoLog.log(Level.SEVERE, "Unable to retrieve SimInfo", e);
		}
		
		return this;
	}
}
