/*
 * Holds one server response for a vehicle: its malfunction status, an update time and a list of
 * messages, and keeps each message's read or new flag per device in the "readMap"
 * SharedPreferences file. loadReadState restores flags after the list is deserialized. When only
 * the older per-message integer entries exist, it imports them and rewrites them as a per-device
 * set of read message IDs, the same format saveReadState writes. filterMessages selects messages
 * by group and read-flag bit masks. A per-device last-check time is kept separately in the app's
 * default preferences.
 */
package com.galravo.pelrano.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.pelrano.PelraNoApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class Messages implements Serializable {
    public enum MalfunctionState {
        UNKNOWN, NO_MALFUNCTION, MALFUNCTION
    }

    // vehicle malfunction status from server
    // 0 = malfunction, 1 = no malfunction
    @SerializedName("status")
    @Expose
    private int malfunctionStatus = -1;
    @SerializedName("update_date")
    @Expose
    private long updateDate = 0L;
    @SerializedName("events")
    @Expose
    private ArrayList<Message> messageList = null;

    /**
     * Boolean marker showing that read state is already stored in the per-device set format.
     */
    private static final String USE_SET_ALG_KEY = "UseSetAlgKey";

    /**
     * Per-device key for the set of read IDs; device 42 becomes "#42".
     */
    private static final String DEVICE_FMT_KEY = "#%d";

    private static final String MESSAGE_CHECK_LAST_DATE = "MESSAGE_CHECK_LAST_DATE";

    /**
     * Stores only the IDs of messages whose isRead is true; every other message is treated as new
     * on the next load. With import_existing the whole "readMap" file is cleared first, which
     * removes the old per-message keys and the sets stored for other devices.
     */
    private void writeReadState(Context context, long deviceId, boolean import_existing) {
        if (messageList == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("readMap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (import_existing)
            editor.clear();

        editor.putBoolean(USE_SET_ALG_KEY, true);

        HashSet<String> set = new HashSet<>();

        for (Message msg : messageList) {
            if (msg.isRead())
                set.add(String.valueOf(msg.getId()));
        }

        editor.putStringSet(String.format(DEVICE_FMT_KEY, deviceId), set);

        editor.apply();
    }

    private static String[] stubMessages = {"נותק מקור החשמל החיצוני מהרכב",
            "הרכב זז ממקומו",
            "הרכב נוסע במהירות גבוהה מהמהירות המותרת",
            "היתה הפרעה במהלך הפעלת הנעילה משלט הרכב",
            "הרכב יצא מטווח מיקום שהוגדר עבורו",
            "הרכב נכנס למצב גרירה",
            "הרכב נכנס למצב גרירה",
            "מתח גבוהה ברכבך",
            "קריאת מצוקה מהרכב שלך",
            "התראת מחשב רכב",
            "קרתה תאונה!",
            "סוללה חלשה"};

    /**
     * A null device yields 0, the same value as a device with no stored time; for device id 7 the
     * key is "MESSAGE_CHECK_LAST_DATE_7".
     */
    public static long
    getLastCheckDate(Device device) {
        if(device == null)
            return 0;
        final String key = MESSAGE_CHECK_LAST_DATE + "_" + String.valueOf(device.getId());
        final SharedPreferences prefs = PelraNoApp.getInstance2().getDefaultPreferences();

        return prefs.getLong(key, 0);
    }

    public static void
    setLastCheckDate(Device device, long date) {
        if(device == null)
            return;
        final String key = MESSAGE_CHECK_LAST_DATE + "_" + String.valueOf(device.getId());
        final SharedPreferences prefs = PelraNoApp.getInstance2().getDefaultPreferences();
        prefs.edit().putLong(key, date).apply();
    }

    /**
     * messageState is a bit mask tested against each read flag (1 read, 2 new), so 3 keeps both.
     * When messageGroups is exactly the UNDEF flag, messages with id 0 are kept whatever their
     * group; all others must share a bit with messageGroups.
     */
    public ArrayList<Message>
    filterMessages(int messageGroups, int messageState) {
        ArrayList<Message> retList = new ArrayList<>();

        if (messageList == null)
            return retList;

        Message msg;
        for (int idx = 0; idx < messageList.size(); ++idx) {
            msg = messageList.get(idx);
            if (messageGroups == MessageGroup.UNDEF.BIT_FLAG && msg.getId() == 0L) {
                if ((msg.getReadFlag() & messageState) != 0)
                    retList.add(msg);
            } else if ((msg.getGroup().BIT_FLAG & messageGroups) != 0) {
                if ((msg.getReadFlag() & messageState) != 0)
                    retList.add(msg);
            }
        }

        return retList;
    }

    public MalfunctionState getMalfunctionState() {
        MalfunctionState ret;
        switch (malfunctionStatus) {
            case 0:
                ret = MalfunctionState.MALFUNCTION;
                break;
            case 1:
                ret = MalfunctionState.NO_MALFUNCTION;
                break;
            default:
                ret = MalfunctionState.UNKNOWN;
                break;
        }
        return ret;
    }

    public ArrayList<Message> getDisplayMessages() {
        // read (1) and new (2) messages
        return filterMessages(MessageGroup.MESSAGE_GROUPS_MASK, 3);
    }

    /**
     * Old format: one integer per message keyed by its id, defaulting to 2 (new), then migrated
     * with a cleared rewrite. New format: a message is read (1) if its id is in this device's set,
     * otherwise new (2); for a set {"5"}, message 5 becomes read and message 6 new.
     */
    public void loadReadState(Context context, long deviceId) {
        if (messageList == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("readMap", Context.MODE_PRIVATE);

        boolean use_set_alg = prefs.getBoolean(USE_SET_ALG_KEY, false);

        if (!use_set_alg) {
            // import old algorithm data

            for (Message msg : messageList) {
                msg.setReadFlag(prefs.getInt(Long.toString(msg.getId()), 2));
            }

            writeReadState(context, deviceId, true);
        } else {
            // new algorithm

            HashSet<String> set = (HashSet<String>)prefs.getStringSet(String.format(DEVICE_FMT_KEY, deviceId), new HashSet<String>());

            if (set == null)
                set = new HashSet<>();

            // 1 = read, 2 = new
            for (Message msg : messageList) {
                msg.setReadFlag(set.contains(Long.toString(msg.getId())) ? 1 : 2);
            }
        }
    }

    /**
     * Returns straight after removing the first match, so the loop never iterates a modified list;
     * a duplicate id would leave later copies in place.
     */
    public boolean removeMessage(long messageId) {
        if (messageList == null)
            return false;
        for (Message msg : messageList) {
            if (msg.getId() == messageId)
                return messageList.remove(msg);
        }
        return false;
    }

    /**
     * Changes flags in memory only; saveReadState must be called to persist them.
     */
    public void setAllStatus(int readFlag) {
        if (messageList == null)
            return;
        for (Message msg : messageList)
            msg.setReadFlag(readFlag);
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Without clearing, only this device's set is replaced and other devices' entries stay in
     * place.
     */
    public void saveReadState(Context context, long deviceID) {
        writeReadState(context, deviceID, false);
    }
}
