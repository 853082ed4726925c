/*
 * Registers under the token SEMC and inserts alarms through a different alarm provider Uri.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.Context;
import android.net.Uri;

class Sony extends DefaultAlarmHelper {

	public Sony(Context mContext) {
		super(mContext);
		TOKEN = "SEMC";
		mAlarmUri = Uri.parse("content://com.android.alarmclock/alarm");

	}

}
