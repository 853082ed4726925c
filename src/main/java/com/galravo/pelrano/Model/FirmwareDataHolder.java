/*
 * Keeps the latest firmware details for each device id in one process-wide instance and reports
 * whether a device has an update pending. All access goes through synchronized methods. A device
 * with no stored details reports no update, and a later set replaces earlier details.
 */
package com.galravo.pelrano.Model;

import java.util.HashMap;

public class FirmwareDataHolder {
    private static final String LOG_TAG = "FirmwareDataHolder";

    private static FirmwareDataHolder _instance;
    private HashMap<Long, FirmwareDetails> firmwares = new HashMap<>();

    private FirmwareDataHolder() { }

    public static synchronized FirmwareDataHolder getInstance() {
        if(_instance == null)
            _instance = new FirmwareDataHolder();
        return _instance;
    }

    public synchronized void setFirmwareDetails(long deviceID, FirmwareDetails info) {
        firmwares.put(deviceID, info);
    }
    public synchronized boolean isUpdateAvailable(long deviceID) {
        FirmwareDetails firmwareInfo = firmwares.get(deviceID);
        return firmwareInfo != null && firmwareInfo.hasPendingUpdate();
    }
}
