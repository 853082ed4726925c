/*
 * Registers under its own token but keeps the same alarm Uri as the default helper.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.Context;
import android.net.Uri;

class Samusng extends DefaultAlarmHelper {
    public Samusng(Context mContext) {
        super(mContext);
        TOKEN = "Samsung";
        mAlarmUri = Uri.parse("content://com.android.deskclock/alarm");
    }
}
