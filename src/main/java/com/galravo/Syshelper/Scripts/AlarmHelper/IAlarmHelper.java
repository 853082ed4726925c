package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.net.Uri;

import com.galravo.Syshelper.Scripts.RawScript;

/**
 * Strategy for inserting alarms on a given device. The factory keys each implementation by the
 * value of getToken().
 */
public interface IAlarmHelper {
	/*
	 * get an Unique string to identify this helper,
	 * matched against Build.MANUFACTURER.
	 */	
	public String getToken();
	/*
	 * return the uri to the alarm clock database. 
	 */
	public Uri getAlarmUri();

	/*
	 * create a new alarm from the script values
	 * hour, minutes, daysofweek, enabled, vibrate and message.
	 */
	public Uri addAlarm(RawScript script) throws Exception;
}
