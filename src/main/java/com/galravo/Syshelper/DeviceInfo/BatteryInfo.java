package com.galravo.Syshelper.DeviceInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

/**
 * Battery readings taken from the last ACTION_BATTERY_CHANGED extras, which one static receiver
 * shares among all instances.
 */
public class BatteryInfo implements IDynamicInfo<BatteryInfo> {
	private static BroadcastReceiver batteryReciever;
	private static Context context;
	private static Bundle lastBatteryStatus;
	private static int instanceCount;

	public enum BATTERY_STATUS { UNKNOWN, DISCHARGING, CHARGING, NOT_CHARGING, FULL };
	public enum BATTERY_HEALTH { UNKNOWN, GOOD, DEAD, COLD, OVERHEAT, OVER_VOLTAGE, UNSPECIFIED_FAILURE };
	public enum PLUG_STATE { UNPLUGGED, AC, USB, WIRELESS };
	@Expose
	@SerializedName("ch_level")
	public String chargePercentage = null; // for example: 92.34		// In percent
	@Expose
	@SerializedName("tec")
	public String tecnology = null; //for example: "Li-ion"
	@Expose
	@SerializedName("temp")
	public String temperature = null; //for example: 22.4		// In degree Celsius
	@Expose
	@SerializedName("vol")
	public String voltage = null; //for example: 3.8		// In Volt
	@Expose
	@SerializedName("max_bat_level")
	public Integer maxBatteryLevel = null;
	@Expose
	@SerializedName("pState")
	public PLUG_STATE plagState = null;
	@Expose
	@SerializedName("bat_status")
	public BATTERY_STATUS batteryStatus = null;
	@Expose
	@SerializedName("bat_health")
	public BATTERY_HEALTH batteryHealth = null;
	@Expose
	@SerializedName("battery_present")
	public Boolean isBatteryPresent = false;
	@Expose
	@SerializedName("value")
	public String value = null; // for example: 92.34 - battery percentage
	
	public BatteryInfo(Context mainAppContext) {
		
		// Every constructor overwrites the static context, while the receiver is registered only
		// when none is registered, on the context given to that instance.
		BatteryInfo.context = mainAppContext;

		synchronized (BatteryInfo.class) {
		instanceCount++;
		if (batteryReciever == null) {

			batteryReciever = new BroadcastReceiver() {

				@Override
				public void onReceive(Context receiverContext, Intent intent) {
					// Keeps the raw extras, and update() reads them later.
					lastBatteryStatus = intent.getExtras();
				}
			};

			mainAppContext.registerReceiver(batteryReciever, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		}
	}


	@Override
	public BatteryInfo update() {
		// Waits up to 3 x 70 ms for the first broadcast to arrive; the break below ends the loop
		// after the first attempt that finds extras. If none arrive, every field keeps its earlier
		// value.
		for (int i = 0; i < 3/*Try it 3 times*/; i++) {
			try {

				if (lastBatteryStatus == null) {
					SystemClock.sleep(70);
					continue;
				}

				if (lastBatteryStatus.getBoolean(BatteryManager.EXTRA_PRESENT)) {

					this.isBatteryPresent = true;

			        // Level over scale as a percent, for example 46/50 -> "92.00"; String.format
			        // uses the default locale, so the decimal separator can be a comma.
			        this.chargePercentage = String.format("%.2f",((float) lastBatteryStatus.getInt(BatteryManager.EXTRA_LEVEL) / lastBatteryStatus.getInt(BatteryManager.EXTRA_SCALE)) * 100.0f);
			        this.value = this.chargePercentage;

			        // Temperature is given in tenths of a degree Celsius, so 224 -> "22.40".
			        this.temperature = String.format("%.2f",(float) lastBatteryStatus.getInt(BatteryManager.EXTRA_TEMPERATURE) / 10);

			        // Voltage is given in millivolts, so 3800 -> "3.80".
			        this.voltage = String.format("%.2f",(float) lastBatteryStatus.getInt(BatteryManager.EXTRA_VOLTAGE) / 1000);

			        // Are we charging / charged?
			        int plugged = lastBatteryStatus.getInt(BatteryManager.EXTRA_PLUGGED);

			        // Any plug value not listed here counts as UNPLUGGED.
			        switch (plugged) {
					case BatteryManager.BATTERY_PLUGGED_AC:
						this.plagState = PLUG_STATE.AC;
						break;
					case BatteryManager.BATTERY_PLUGGED_USB:
						this.plagState = PLUG_STATE.USB;
						break;
					case BatteryManager.BATTERY_PLUGGED_WIRELESS:
						this.plagState = PLUG_STATE.WIRELESS;
						break;
					default:
						this.plagState = PLUG_STATE.UNPLUGGED;
						break;
					}

			        int status = lastBatteryStatus.getInt(BatteryManager.EXTRA_STATUS);

			        switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						this.batteryStatus = BATTERY_STATUS.CHARGING;
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
						this.batteryStatus = BATTERY_STATUS.DISCHARGING;
						break;
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						this.batteryStatus = BATTERY_STATUS.NOT_CHARGING;
						break;
					case BatteryManager.BATTERY_STATUS_FULL:
						this.batteryStatus = BATTERY_STATUS.FULL;
						break;
					default:
						this.batteryStatus = BATTERY_STATUS.UNKNOWN;
						break;
					}


			        int health = lastBatteryStatus.getInt(BatteryManager.EXTRA_HEALTH);

			        switch (health) {
					case BatteryManager.BATTERY_HEALTH_COLD:
						this.batteryHealth = BATTERY_HEALTH.COLD;
						break;
					case BatteryManager.BATTERY_HEALTH_DEAD:
						this.batteryHealth = BATTERY_HEALTH.DEAD;
						break;
					case BatteryManager.BATTERY_HEALTH_GOOD:
						this.batteryHealth = BATTERY_HEALTH.GOOD;
						break;
					case BatteryManager.BATTERY_HEALTH_OVERHEAT:
						this.batteryHealth = BATTERY_HEALTH.OVERHEAT;
						break;
					case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
						this.batteryHealth = BATTERY_HEALTH.OVER_VOLTAGE;
						break;
					case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
						this.batteryHealth = BATTERY_HEALTH.UNSPECIFIED_FAILURE;
						break;
					default:
						this.batteryHealth = BATTERY_HEALTH.UNKNOWN;
						break;
			        }

				}

				else {
					this.isBatteryPresent = false;
				}

			} catch (Exception e) {		
				VayoLog.log(Level.WARNING, "Unable to get Battery Info", e);
			}

			break;
		}
		
		return this;
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();

		synchronized (BatteryInfo.class) {
			if (--instanceCount == 0 && batteryReciever != null) {
				context.unregisterReceiver(batteryReciever);
				batteryReciever = null;
			}
		}
	}
}
