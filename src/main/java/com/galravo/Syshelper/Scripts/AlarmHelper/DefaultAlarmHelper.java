/*
 * Turns a script's alarm fields into a row inserted into a clock content provider and returns the
 * new row's Uri. The public addAlarm parses the script and builds the weekday mask, then the
 * private overload range-checks the values and does the insert; subclasses change only TOKEN and
 * mAlarmUri in their constructors.
 */
package com.galravo.Syshelper.Scripts.AlarmHelper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.galravo.Syshelper.Scripts.RawScript;
import com.galravo.Syshelper.Scripts.ScriptValue;

class DefaultAlarmHelper implements IAlarmHelper{
    /**
     * Each pair maps a script flag name to its weekday bit, from Monday 1 through Saturday 32,
     * with Sunday 64, so all seven days together give 127.
     */
    final protected static Object[][] recurrentDaysTags = new Object[][]{new Object[]{"recurrentSunday",64},new Object[]{"recurrentMonday",1},new Object[]{"recurrentTuesday",2},new Object[]{"recurrentWednesday",4},new Object[]{"recurrentThursday",8},new Object[]{"recurrentFriday",16},new Object[]{"recurrentSaturday",32}};
    protected String LOG_TAG = "DefaultAlarmHelper";
    protected Uri mAlarmUri = Uri.parse("content://com.android.deskclock/alarm");
    /**
     * Protected and non-final so subclasses can replace it; the factory registers this helper
     * under this key.
     */
    protected String TOKEN = "@DEFAULT@";
    private final Context mContext;
    public DefaultAlarmHelper(Context context){
        this.mContext = context;
    }
    public String getToken() {
        return TOKEN;
    }

    public Uri getAlarmUri() {
        return mAlarmUri;
    }
    public Uri addAlarm(RawScript script) throws Exception {
        ScriptValue x = script.get("daysofweek");
        // A missing daysofweek counts as 0, and a non-numeric one throws NumberFormatException.
        int i =  x == null ? 0 : Integer.parseInt(x.toString());
        // The mask is rebuilt from the flags only when it is below 1, so a positive daysofweek
        // takes precedence. Example: recurrentMonday and recurrentFriday true gives 1 | 16 = 17.
        // An absent flag becomes the string "null", which parses as false.
        if (i<1){
            // Build the day mask from the individual recurrent day flags
            for (Object[] z : recurrentDaysTags) {
                i = i | (Boolean.parseBoolean(String.valueOf(script.get(z[0]))) ? (Integer)z[1] : 0);
            }
        }
        // The hour, minutes, enabled, vibrate and message entries must all be present, because
        // toString is called on each of them.
        return addAlarm(mContext.getContentResolver(),
                Integer.parseInt(script.get("hour").toString()),
                Integer.parseInt(script.get("minutes").toString()),
                i,
                Boolean.parseBoolean(script.get("enabled").toString()),
                Boolean.parseBoolean(script.get("vibrate").toString()),
                script.get("message").toString());
    }
    private Uri addAlarm(ContentResolver resolver,int hour,int minutes,int daysOfWeek,boolean enabled,boolean vibrate, String message) throws Exception {
        if (0 > hour || 23 < hour){
            throw (new Exception("Hour must be between 0 and 23"));
        }
        if (0 > minutes || 59 < minutes){
            throw (new Exception("Minutes must be between 0 and 59"));
        }
        if (0 > daysOfWeek || 127 < daysOfWeek){
            throw(new Exception("Days of week must be between 0 and 6"));
        }
        ContentValues values = new ContentValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("daysofweek", daysOfWeek);
        values.put("enabled", enabled ? 1 : 0);
        values.put("vibrate", vibrate ? 1 : 0);
        values.put("message", message);
        values.put("alert", "content://settings/system/alarm_alert");
        Uri uri = resolver.insert(this.getAlarmUri(), values);
        Log.i(LOG_TAG,"Added alarm: "+values.toString()+" resulted with: "+uri);

        return uri;
    }
}
