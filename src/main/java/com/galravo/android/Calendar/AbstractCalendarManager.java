/*
 * Picks and holds one process-wide calendar back end by platform API level, and declares the event
 * and reminder operations that subclasses carry out. In addVCalendarItem a subclass parses
 * vCalendar text into event values at index 0 and optional reminder values at index 1. The event
 * is inserted, and its row id, read from the returned Uri, is used to attach the reminder. main is
 * a standalone routine that parses a sample calendar with ICalendar and prints the properties it
 * finds.
 */
package com.galravo.android.Calendar;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.pim.ICalendar;
import android.util.Log;

import java.text.SimpleDateFormat;

public abstract class AbstractCalendarManager {

    /**
     * Set on the first getInstance call and then returned for every later call, keeping the first
     * Context it was given.
     */
    protected static AbstractCalendarManager instance;
    private static final String LOG_TAG = "AbstractCalendarManager";
    protected final int mCalendar_ID = 1;
    protected Context mContext = null;
    /**
     * Example: this pattern formats and parses values such as 20120830T000000, the same form as
     * DTSTART in the sample below.
     */
    protected final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");


    protected AbstractCalendarManager(Context context) {
        mContext = context;
    }

    public static AbstractCalendarManager getInstance(Context _context) {
        if (AbstractCalendarManager.instance != null) {
            return AbstractCalendarManager.instance;
        } else {
            // Build.VERSION.SDK is a string, parsed as an int: "10" selects CalendarManager_3_10,
            // while "14" or higher selects CalendarManager_14_.
            if (Integer.parseInt(Build.VERSION.SDK) < 14)
                AbstractCalendarManager.instance = new CalendarManager_3_10(_context);
            else
                AbstractCalendarManager.instance = new CalendarManager_14_(_context);

            return AbstractCalendarManager.instance;
        }
    }

    /**
     * The result must have at least two entries: event values at [0], and reminder values or null
     * at [1].
     */
    protected abstract ContentValues[] parseVCalendar(String vCalendar) throws Exception;

    public abstract Uri addEvent(ContentValues values);

    public abstract int updateEvent(int id, ContentValues values);

    public abstract int removeEvent(int id);

    public abstract Uri addReminder(int eventId, ContentValues values);

    public void addVCalendarItem(String vCalendar) throws Exception {
        ContentValues[] eventAndReminderToAdd = parseVCalendar(vCalendar);
        Uri uri = addEvent(eventAndReminderToAdd[0]);


        // A null or empty reminder entry means only the event is inserted.
        if (eventAndReminderToAdd[1] != null && eventAndReminderToAdd[1].size() > 0) {
            // The new event's id is the last path segment of the inserted Uri; for example, a Uri
            // ending in /42 gives id 42.
            int id = Integer.parseInt(uri.getLastPathSegment());
            addReminder(id, eventAndReminderToAdd[1]);
        }
        Log.i(LOG_TAG, "Added calendar item: " + eventAndReminderToAdd[0] + "\nReminder: " + eventAndReminderToAdd[1]);
    }

    public static void main(String[] args) {
        String calendarTest = "BEGIN:VCALENDAR\nVERSION:1.0\nBEGIN:VEVENT\n" +
                "SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=D7=98=D7=A7=D7=A1=D7=98=20\nLOCATION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=D7=9E=D7=99=D7=A7=D7=95=D7=9D\n" +
                "DTSTART:20120830T000000\nDTEND:20120831T000000\nX-EPOCAGENDAENTRYTYPE:APPOINTMENT\nX-METHOD:NONE\nEND:VEVENT\nEND:VCALENDAR";
        try {
            for (ICalendar.Component c : ICalendar.parseCalendar(calendarTest).getComponents()) {
                for (String propertyName : c.getPropertyNames()) {
                    // Only the first value of each property is printed, even if a property occurs
                    // more than once.
                    System.out.println(propertyName + ": " + c.getProperties(propertyName).get(0).getValue());
                }
            }
        } catch (ICalendar.FormatException e) {
            e.printStackTrace();
        }
    }
}
