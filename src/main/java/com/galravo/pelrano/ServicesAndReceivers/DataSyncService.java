/*
 * A bound service that keeps seven kinds of device data in sync on one shared Timer: measurements,
 * messages, the selected device's location, all car locations, the last trip, the data package and
 * the roaming data package. Each result goes out as a local broadcast with a task-specific action
 * and extra key. Clients bind with ACTION_SYNC and drive the service through SyncBinder using a
 * bitmask whose bits map to tasks in getTask. setSchedule starts or cancels periodic work, and
 * syncNow republishes current data and then fetches at once. Tasks are created lazily and cached
 * per bit. The latest data packages and last trip sit in static fields that other classes can
 * read.
 */
package com.galravo.pelrano.ServicesAndReceivers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.CarLocation;
import com.galravo.pelrano.Model.DataPackage;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.Messages;
import com.galravo.pelrano.Model.TripItem;
import com.galravo.pelrano.Model.UnitType;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.Measurements.MeasurementsTransport;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;

import app.pelrano.request.DataPackageRequest;
import app.pelrano.request.GaugesRequest;
import app.pelrano.request.LocationRequest2;
import transaction.GetMessagesTransaction;
import app.pelrano.request.TripRequest;

import com.galravo.Protocol.RequestBody;

import logging.LogWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Service that periodically updates permitted device data and broadcasts it locally.
 */
public class DataSyncService extends Service{
    /**
     * Set only by DataPackageSyncTask on status-1 responses, so both are null until the first
     * successful fetch of their kind.
     */
    private static DataPackage dataPackage, roamingDataPackage;

    public static DataPackage getDataPackage(){
        return dataPackage;
    }

    public static DataPackage getRoamingDataPackage() {
        return roamingDataPackage;
    }

    /**
     * Device id of the last trip request that succeeded or failed. On errors it lets the null-trip
     * broadcast happen once per device rather than on every failed poll.
     */
    private static Long lastTripId;
    private static TripItem lastTrip;
    public static TripItem getLastTrip() {
        return lastTrip;
    }

    /**
     * Cache of tasks keyed by their single-bit value (1 to 64), filled by getTask.
     */
    private SparseArray<SyncTask> tasks = new SparseArray<SyncTask>();
    /**
     * One Timer thread runs every scheduled task in turn, so a slow synchronous fetch delays the
     * others.
     */
    private Timer timer = new Timer();

    public class SyncBinder extends Binder{

        // 0x20 is the data package task, 0x40 the roaming data package task
        private int filterByPermissions(int mask){
            // Example: mask 0x7F with the data package disabled becomes 0x5F. If roaming is also
            // disabled it becomes 0x1F, so neither package task is touched.
            mask = PelraNoApp.getInstance2().getAppConfig().isDataPackageEnabled() ? mask : mask & ~0x20;
            return PelraNoApp.getInstance2().getAppConfig().isDataPackageRoamingEnabled() ? mask : mask & ~0x40;
        }

        /**
         * Publishes the current data of the selected tasks and immediately fetches an update for each of them
         *
         * @param tasksMask Mask of tasks to be synchronized
         */
        public void syncNow(int tasksMask){
            tasksMask = filterByPermissions(tasksMask);
            // key walks 1, 2, 4 through 64 and stops once it reaches 128. Bits above 64 in the
            // mask are ignored.
            for(int key = 1; key <= 127; key <<= 1){
                if((tasksMask & key) == key){
                    // publish first rebroadcasts cached or reset data so listeners see something
                    // at once. fetch(true) then requests fresh data without blocking the caller.
                    getTask(key).publish();
                    getTask(key).fetch(true);
                }
            }

        }

        /**
         * Starts the selected tasks and cancels all others
         *
         * @param tasksMask Mask of tasks to be scheduled
         */
        public void setSchedule(int tasksMask){
            tasksMask = filterByPermissions(tasksMask);
            // Every key from 1 to 64 goes through getTask here, so all seven tasks get created
            // even when only a few are selected.
            for(int key = 1; key <= 127; key <<= 1){

                if((tasksMask & key) == key){
                    // Schedules the periodic fetch if the task is idle, and only forces an extra
                    // async fetch if it is already running.
                    getTask(key).start3();
                } else {
                    // Bits that are clear, including those stripped by filterByPermissions, stop
                    // their periodic work.
                    getTask(key).cancel();
                }
            }
        }
    }

    final IBinder binder = new SyncBinder();
    @Override
    public IBinder onBind(Intent i) {
        // Binding with any other action returns null, so the client receives no SyncBinder.
        if(!"com.galravo.pelrano.ACTION_SYNC".equals(i.getAction())){
            LogWriter.logDefault(Level.SEVERE, "Action:com.galravo.pelrano.ACTION_SYNC is expected");
            return null;
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent i){
        LogWriter.logCaller(Level.INFO, "Purging timer on Unbind", "DataSyncService");
        // cancel stops every scheduled task on this timer, and purge drops them from its queue.
        timer.cancel();
        timer.purge();
        return super.onUnbind(i);
    }

    /**
     * There is no getCurrentData override, so publish broadcasts a null trip.
     */
    private class LastTripSyncTask extends SyncTask<TripItem>{
        private TripRequest request = null;

        protected String getAction() {return "com.galravo.pelrano.ACTION_LAST_TRIP_SYNC";}
        protected String getExtraKey(){return "EXTRA_LAST_TRIP";}
        protected long getInterval(){
            return PelraNoApp.getInstance2().getAppConfig().getLastTripSyncInterval();
        }

        protected void fetch(boolean forceAsync){
            request = new TripRequest(
                    true,
                    TripRequest.TripAction.GET,
                    null,
                    new TransactionCallback<RequestBody, TripItem>() {
                        @Override
                        public void onConnectionStart(AbstractAppTransaction<RequestBody, TripItem> transaction) {}

                        @Override
                        public void onConnectionEnd(AbstractAppTransaction<RequestBody, TripItem> transaction) {
                            // On success the trip is stored in the static lastTrip before
                            // broadcasting, so getLastTrip matches what receivers saw.
                            if(transaction.getResponse().getStatus() == 1){
                                if (request != null) {
                                    lastTripId = request.getDeviceId();
                                }
                                broadcast(lastTrip = transaction.getResponse().getData());
                            }
                        }

                        @Override
                        public void onConnectionAborted(AbstractAppTransaction<RequestBody, TripItem> transaction) {
                        }

                        @Override
                        public void onConnectionError(AbstractAppTransaction<RequestBody, TripItem> transaction, ResponseError responseError, Exception e) {
                            // Example: the first error for device 5 sets lastTripId to 5 and
                            // broadcasts null. Further errors for device 5 broadcast nothing until
                            // another device is requested.
                            if ((null != request) && (null == lastTripId || lastTripId != request.getDeviceId())) {
                                lastTripId = request.getDeviceId();
                                lastTrip = null;
                                broadcast(lastTrip);
                            }
                        }
                    }
            );
            request.startConnection(forceAsync);
        }
    }

    /**
     * With carLocations true it gathers locations for every device and broadcasts the list. With
     * false it queries only the selected device and broadcasts that single location.
     */
    private class LocationSyncTask extends SyncTask<ArrayList<CarLocation>>{
        private final boolean carLocations;

        public LocationSyncTask(boolean carLocations) {
            this.carLocations = carLocations;
        }

        @Override
        protected void publish() {
            // The selected location is cleared before being broadcast, so listeners are reset
            // before fresh data arrives. For the single-location variant, super.publish then sends
            // a second null on the same action.
            DeviceManager.getInstance().setSelectedDeviceLocation(null);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.galravo.pelrano.ACTION_LOCATION_SYNC")
                    .putExtra("EXTRA_LOCATION", DeviceManager.getInstance().getSelectedLocation()));
            super.publish();
        }

        protected String getAction() {
            return carLocations ? "com.galravo.pelrano.ACTION_CAR_LOCATIONS_SYNC" : "com.galravo.pelrano.ACTION_LOCATION_SYNC";
        }
        protected String getExtraKey(){
            return carLocations ? "EXTRA_CAR_LOCATIONS" : "EXTRA_LOCATION";
        }
        protected long getInterval(){
            // Both variants use the car-locations interval.
            return PelraNoApp.getInstance2().getAppConfig().getCarLocationsSyncInterval();
        }

        private void loadCarLocations(){
            ArrayList<CarLocation> result = new ArrayList<CarLocation>();
            try {
                // DeviceManager itself is iterated for all devices. The selected device alone is
                // wrapped in a one-element list.
                for(Device d : carLocations ? DeviceManager.getInstance() : Arrays.asList(DeviceManager.getInstance().getSelectedDevice())){
                    LocationRequest2 request2 = new LocationRequest2(true, d, null);
                    // The request runs synchronously so its response can be read on the next line.
                    // That is why fetch moves this loop to a new thread when asked to be
                    // asynchronous.
                    request2.startConnection(false);
                    if(request2.getResponse().getStatus() == 1){
                        result.add(request2.getDevice().getLocation());
                    } else {
                        LogWriter.logCaller(Level.WARNING, "Unable to retrieve car location for device: " + d, "DataSyncService");
                    }
                }
                // The list holds only devices whose request returned status 1. Any exception
                // aborts the whole batch, and nothing is broadcast.
                broadcast(result);
            } catch(Exception e){
                LogWriter.logExceptionTag(Level.SEVERE, "Unable to get car locations", e, "DataSyncService");
            }
        }

        protected void fetch(boolean forceAsync){
            // The timer calls fetch(false), which blocks the timer thread for the whole loop.
            // syncNow passes true, which spawns a separate thread.
            if(!forceAsync){
                loadCarLocations();
            } else{
                final Runnable  locationRequest = new Runnable() {
                    @Override
                    public void run() {
                        loadCarLocations();
                   }
                };
                new Thread(locationRequest).start();
            }
        }

        protected void broadcast(ArrayList<CarLocation> data){
            Intent broadcast = new Intent(getAction());
            if (carLocations) {
                broadcast.putExtra(getExtraKey(), data);
            } else {
                // The single-location variant sends the first entry, or null when the list is null
                // or empty. The Serializable casts pick the putExtra overload.
                broadcast.putExtra(getExtraKey(), data == null || data.size() < 1 ? (Serializable) null : (Serializable) data.get(0));
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
        }
    }

    private class MessagesSyncTask extends SyncTask<Messages>{
        private GetMessagesTransaction request = null;

        @Override
        protected void publish() {
            if(DeviceManager.getInstance().getSelectedDevice() != null){
                long id = DeviceManager.getInstance().getSelectedDevice().getId();
                // Clears the stored messages for the selected car before the base publish
                // broadcasts null.
                PelraNoApp.getInstance2().setMessages(null, id); // Resetting messages list for the selected car
            }
            super.publish();
        }

        protected String getAction() {return "com.galravo.pelrano.ACTION_MESSAGES_SYNC";}
        protected String getExtraKey(){return "EXTRA_MESSAGES";}
        protected long getInterval(){
            return PelraNoApp.getInstance2().getAppConfig().getMessagesSyncInterval();
        }

        protected void fetch(boolean forceAsync){
            // With no selected device nothing is requested and nothing is broadcast.
            if(DeviceManager.getInstance().getSelectedDevice() == null){
                return;
            }
            request = new GetMessagesTransaction(true, new TransactionCallback<RequestBody, Messages>() {
                @Override
                public void onConnectionStart(AbstractAppTransaction<RequestBody, Messages> transaction) {}

                @Override
                public void onConnectionEnd(AbstractAppTransaction<RequestBody, Messages> transaction) {
                    if(transaction.getResponse().getStatus() == 1){
                        broadcast(transaction.getResponse().getData());
                    }
                }

                @Override
                public void onConnectionAborted(AbstractAppTransaction<RequestBody, Messages> transaction) {}

                @Override
                public void onConnectionError(AbstractAppTransaction<RequestBody, Messages> transaction, ResponseError responseError, Exception e) {
                    // A false return from handleResponseError means the app did not handle the
                    // error, so it is only logged.
                    if(!PelraNoApp.getInstance2().handleResponseError(responseError)){
                        LogWriter.logExceptionTag(Level.WARNING,
                                "Error occurred while updating message list {" + responseError + '}', e, "DataSyncService");
                    }
                }
            });
            request.startConnection(forceAsync);
        }
    }

    private class MeasurementsSyncTask extends SyncTask<Measurement[]>{
        private GaugesRequest request = null;

        @Override
        protected void publish() {
            // Publishing resets stored measurements to an empty array and the location to null. It
            // broadcasts the null location, and the base publish then sends the placeholder from
            // getCurrentData.
            PelraNoApp.getInstance2().setMeasurements(new Measurement[0]);
            DeviceManager.getInstance().setSelectedDeviceLocation(null);
            LocalBroadcastManager.getInstance(getApplicationContext()).
                    sendBroadcast(new Intent("com.galravo.pelrano.ACTION_LOCATION_SYNC").putExtra("EXTRA_LOCATION", (Serializable) null));
            super.publish();
        }

        protected String getAction() {return "com.galravo.pelrano.ACTION_MEASUREMENTS_SYNC";}
        protected String getExtraKey(){return "EXTRA_MEASUREMENTS";}
        protected long getInterval(){
            return PelraNoApp.getInstance2().getAppConfig().getMeasurementsSyncInterval();
        }

        protected void fetch(boolean forceAsync){
            try{
                request = new GaugesRequest(new TransactionCallback<RequestBody, MeasurementsTransport>() {
                    @Override
                    public void onConnectionStart(AbstractAppTransaction<RequestBody, MeasurementsTransport> transaction) {}

                    @Override
                    public void onConnectionEnd(AbstractAppTransaction<RequestBody, MeasurementsTransport> transaction) {

                        if (transaction.getResponse().getStatus() == 1) {
                            final MeasurementsTransport data = transaction.getResponse().getData();
                            // A success without data falls back to the placeholder measurement,
                            // and the location broadcast then carries null.
                            broadcast(data == null ? getCurrentData() : data.getMeasurements());
                            LocalBroadcastManager.getInstance(getApplicationContext()).
                                    sendBroadcast(new Intent("com.galravo.pelrano.ACTION_LOCATION_SYNC").putExtra("EXTRA_LOCATION", data == null ? null : data.getLocation()));
                        }
                    }

                    @Override
                    public void onConnectionAborted(AbstractAppTransaction<RequestBody, MeasurementsTransport> pAbstractAppTransaction) {}

                    @Override
                    public void onConnectionError(AbstractAppTransaction<RequestBody, MeasurementsTransport> pAbstractAppTransaction, ResponseError responseError, Exception e) {
                        if (!PelraNoApp.getInstance2().handleResponseError(responseError)) {
                            LogWriter.logExceptionTag(Level.WARNING, "Error occurred while updating measurements {" + responseError + '}', e, "DataSyncService");
                        }
                    }
                });
                request.startConnection(forceAsync);
            } catch(Exception e){
                LogWriter.logExceptionTag(Level.WARNING,
                        "Failed to update measurements.", e, "DataSyncService");
            }
        }

        @Override
        protected Measurement[] getCurrentData() {
            // The placeholder is a single battery-voltage entry in voltage units, used when no
            // real measurements are available.
            return new Measurement[]{new Measurement(MeasurementType.DEVICE_BATTERY_VOLTAGE, UnitType.VOLTAGE)};
        }
    }


    private class DataPackageSyncTask extends SyncTask<DataPackage>{
        final boolean roaming;
        private DataPackageRequest request = null;

        public DataPackageSyncTask(boolean roaming) {
            this.roaming = roaming;
        }
        public DataPackageSyncTask() {
            this(false);
        }

        protected String getAction() {
            return roaming ? "com.galravo.pelrano.DATA_PACKAGE_ROAMING" : "com.galravo.pelrano.DATA_PACKAGE";
        }

        protected String getExtraKey(){
            return roaming ? "EXTRA_DATA_PACKAGE_ROAMING" : "EXTRA_DATA_PACKAGE";
        }

        protected long getInterval(){
            // The roaming task uses its own interval getter, and the plain task uses the regular
            // one.
            return roaming ? PelraNoApp.getInstance2().getAppConfig().getDataPackageSyncIntervalSafe() :
                    PelraNoApp.getInstance2().getAppConfig().getDataPackageSyncInterval();
        }

        protected void fetch(boolean forceAsync){
            try{
                request = new DataPackageRequest(true, new TransactionCallback<RequestBody, DataPackage>() {
                    @Override
                    public void onConnectionStart(AbstractAppTransaction<RequestBody, DataPackage> pAbstractAppTransaction) {

                    }

                    @Override
                    public void onConnectionEnd(AbstractAppTransaction<RequestBody, DataPackage> transaction) {

                        if(transaction.getResponse().getStatus() == 1){
                            if(roaming){
                                // The static field is updated before broadcasting, so the static
                                // getters already reflect the new package when receivers run.
                                roamingDataPackage = transaction.getResponse().getData();
                            } else {
                                dataPackage = transaction.getResponse().getData();
                            }
                            broadcast(transaction.getResponse().getData());
                        }
                    }

                    @Override
                    public void onConnectionAborted(AbstractAppTransaction<RequestBody, DataPackage> pAbstractAppTransaction) {

                    }

                    @Override
                    public void onConnectionError(AbstractAppTransaction<RequestBody, DataPackage> pAbstractAppTransaction, ResponseError responseError, Exception e) {
                        if (!PelraNoApp.getInstance2().handleResponseError(responseError)) {
                            LogWriter.logExceptionTag(Level.WARNING, "Error occurred while updating data package {" + responseError + '}', e, "DataSyncService");
                        }
                    }
                }, roaming);
                request.startConnection(forceAsync);
            } catch(NullPointerException e){
                LogWriter.logExceptionTag(Level.WARNING, "Failed to update data package.", e, "DataSyncService");
            }
        }

        @Override
        protected DataPackage getCurrentData() {
            // publish rebroadcasts the last cached package of the matching kind, which is null
            // before the first success.
            return roaming ? roamingDataPackage : dataPackage;
        }
    }

    /**
     * Base of every sync task. Subclasses supply the action, extra key, interval and fetch logic.
     * The base handles scheduling, cancellation and broadcasting.
     */
    private abstract class SyncTask<D extends Serializable>{
        private TimerTask updateTask = null;

        protected void cancel(){
            if(updateTask != null){
                LogWriter.logCaller(Level.INFO, "Canceling " + toString(), "DataSyncService");
                updateTask.cancel();
            }
            // A cancelled TimerTask cannot be scheduled again, so the reference is dropped and the
            // next start3 builds a fresh one.
            updateTask = null;
        }

        protected void publish() {
            broadcast(getCurrentData());
        }
        /**
         * Defaults to null, so publish broadcasts a null extra unless a subclass keeps cached
         * data.
         */
        protected D getCurrentData() { return null;}

        protected void broadcast(D data){
            Intent broadcast = new Intent(getAction());
            broadcast.putExtra(getExtraKey(), data);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);

        }

        protected void start3(){
            if(updateTask == null){
                LogWriter.logCaller(Level.INFO, "Starting: " + toString(), "DataSyncService");
                updateTask = new TimerTask() {
                    @Override
                    public void run() {
                        LogWriter.logCaller(Level.INFO, "Updating data for " + toString(), "DataSyncService");
                        try {
                            // An exception escaping a TimerTask ends the Timer's thread and all
                            // tasks on it, so failures are caught and logged here.
                            fetch(false);
                        } catch (Exception e) {
                            LogWriter.logExceptionTag(Level.WARNING, "Data update failed", e, "DataSyncService");
                        }
                    }
                };
                // A delay of 0 runs the first fetch immediately, then it repeats every getInterval
                // milliseconds. The interval is read only once, so a config change takes effect
                // only after cancel and a new start3.
                timer.schedule(updateTask, 0, getInterval());
            } else {
                // An already-scheduled task is not scheduled twice. It just gets one extra
                // asynchronous fetch.
                fetch(true);
            }
        }

        protected abstract void fetch(boolean forceAsync);
        protected abstract String getAction();
        protected abstract String getExtraKey();
        protected abstract long getInterval();

        @Override
        public String toString() {
            // Used in the start, cancel and update log lines to identify the task.
            return "Task{" + "name=" + this.getClass().getSimpleName() + "action=" + getAction() + "interval=" + getInterval() + '}';
        }
    }

    private SyncTask getTask(int key){
        // indexOfKey is negative when the key is absent, so each task is built at most once and
        // then reused.
        if(tasks.indexOfKey(key) < 0){
            SyncTask task = null;
            switch (key){
                case 1:
                    task = new MeasurementsSyncTask();
                    break;
                case 2:
                    task = new MessagesSyncTask();
                    break;
                case 4:
                    task = new LocationSyncTask(false);
                    break;
                case 8:
                    task = new LocationSyncTask(true);
                    break;
                case 32:
                    task = new DataPackageSyncTask();
                    break;
                case 64:
                    task = new DataPackageSyncTask(true);
                    break;
                case 16:
                    task = new LastTripSyncTask();
                    break;
                default:
                    // Any key that is not one of the seven single-bit values throws. The binder
                    // loops only pass 1 through 64.
                    throw new UnsupportedOperationException("Task key: " + key + " is not supported");
            }
            tasks.put(key, task);
        }
        return tasks.get(key);
    }
}
