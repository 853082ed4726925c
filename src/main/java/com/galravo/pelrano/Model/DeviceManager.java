/*
 * Keeps a single shared registry of devices split into an active list and a pending list, plus the
 * currently selected device. addDevice keeps at most one entry per id or imei across both lists
 * and files the device by its state; selecting a pending device moves it to the active list.
 * Removals, updates, list changes and selections are announced as LocalBroadcastManager intents,
 * with the device under EXTRA_DEVICE where one applies. The selected id is saved in the default
 * preferences, and loadSelectedDevice matches it against the active list after setDevices has
 * filled it.
 */
package com.galravo.pelrano.Model;

import android.content.Intent;
import android.text.TextUtils;

import com.galravo.pelrano.PelraNoApp;

import logging.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DeviceManager implements Iterable<Device>{
	
	private static final String LOG_TAG = "DeviceManager";
	/**
	 * Created lazily by getInstance on first call.
	 */
	private static DeviceManager _instance=null;

	public static final String ACTION_DEVICE_LIST_UPDATED = "ACTION_DEVICE_LIST_UPDATED";
	public static final String ACTION_DEVICE_DELETED = "ACTION_DEVICE_DELETED";
	public static final String ACTION_DEVICE_SELECTED = "ACTION_DEVICE_SELECTED";
	public static final String ACTION_DEVICE_UPDATED = "ACTION_DEVICE_UPDATED";
	
	public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
	
	/**
	 * Preference key for the selected device id; -1 is read back when nothing was saved.
	 */
	private static final String PREFERENCES_SELECTED_DEVICE_ID = "selectedDevice";
	
	//	Private members
	private ArrayList<Device> mPendingDevices=new ArrayList<Device>();
	/**
	 * Only this list backs iterator(), size() and hasDevices().
	 */
	private ArrayList<Device> mActiveDevices=new ArrayList<Device>();
	private Device mSelectedDevice=null;
	
	private DeviceManager(){};

	/**
	 * Returns the first owned device in list order, or null when none is owned.
	 */
	private Device findOwnedDevice(){
		for(Device device : this.mActiveDevices) {
			if (device.isOwner()){
				return device;
			}
		}

		return null;
	}

	private Device removePendingDeviceById(long id) {
		for(Device device : mPendingDevices) {
			if(device.getId()==id) {
				// Returning right after the removal ends the for-each loop before the list change
				// could break its iteration.
				mPendingDevices.remove(device);
				return device;
			}
		}
		return null;
	}
	
	/**
	 * Prefers an owned device, else the first active one; with an empty list get(0) throws and
	 * null is returned. The result is not stored as the selection.
	 */
	private Device getDefaultDevice(){
		try{
			Device device = findOwnedDevice();
			return device==null? getActiveDevices().get(0):device;
		}catch(Exception ignored){
			return null;
		}
	}
	
	public static DeviceManager getInstance(){
		if (_instance==null) {
			_instance = new DeviceManager();
		} 
		
		return _instance;
	}
	
	/**
	 * Matches by id, so a separate copy of a listed device can be removed; the broadcast carries
	 * the argument, not the list entry.
	 */
	private boolean removeDeviceAndNotify(Device device) {
		for(Device dv : getActiveDevices()) {
			if(dv.getId() == device.getId()) {
				if(getActiveDevices().remove(dv)) {					
					Intent intent = new Intent(ACTION_DEVICE_DELETED);
					intent.putExtra(EXTRA_DEVICE, device);
					LocalBroadcastManager.getInstance(PelraNoApp.getInstance2()).sendBroadcast(intent);
					
					return true;
				}
				break;
			}
		}
		
		return false;		
	}

	/**
	 * Replaces the entry with the same id at the same position, so list order is kept, and
	 * re-points the selection if it held that id.
	 */
	private boolean updateDeviceInList(Device device, ArrayList<Device> devices) {
		if(devices == null || device == null) {
			return false;
		}
		
		// -1 stands for no selection, so no device can match it in the loop below.
		long selectedDeviceId = getSelectedDevice()==null?-1:getSelectedDevice().getId();

		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getId() == device.getId()) {
				devices.remove(i);
				devices.add(i, device);
				
				if (device.getId() == selectedDeviceId) {
					mSelectedDevice = device;
				}
				
                Intent intent = new Intent(ACTION_DEVICE_UPDATED);
                intent.putExtra(EXTRA_DEVICE, device);
                LocalBroadcastManager.getInstance(PelraNoApp.getInstance2()).sendBroadcast(intent);
									
				return true;
			}
		}
		
		return false;
	}
	
	public synchronized boolean addDevice(Device device){
		if(device==null){
			return false;
		}
		
		//delete devices with same id or have same IMEI as one that needs to be added
		
		for(int i = 0; i < mActiveDevices.size(); i++) {
			// getImei() returns "" for a missing imei, so two devices without one are treated as
			// the same device here and the older one is dropped.
			if(mActiveDevices.get(i).getId() == device.getId() || TextUtils.equals(mActiveDevices.get(i).getImei(), device.getImei())) {
				mActiveDevices.remove(i); 
				// Stepping back rechecks index i, which now holds the element that shifted down
				// after the removal.
				i--;
			}
		}
		
		for(int i = 0; i < mPendingDevices.size(); i++) {
			if(mPendingDevices.get(i).getId() == device.getId() || TextUtils.equals(mPendingDevices.get(i).getImei(), device.getImei())) {
				mPendingDevices.remove(i); 
				i--;
			}
		}

		//at this point we know that there is no such device in list
		//add to correct list based on state
		if(device.isActive()) {
			// The appended device goes to the end of its list, so a replaced device changes
			// position.
			return mActiveDevices.add(device);
		}
		
		return mPendingDevices.add(device);			
	}

	public synchronized void clearPendingDevices() {
		mPendingDevices.clear();
	}

	public Device getActiveDevice(int index) {
		try {
			return mActiveDevices.get(index);
		} catch(Exception e) { //index out of bounds
			return null;
		}
	}
	
	/**
	 * The live list is returned; changes made by callers affect the manager directly.
	 */
	public ArrayList<Device> getActiveDevices() {
		return mActiveDevices;
	}

	public Device findDeviceById(long id) {
		try {
			for (Device device : mActiveDevices) {
				if (device.getId() == id) {
					return device;
				}
			}
		} catch(Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE, "Unable to find device by id: "+id, e, LOG_TAG);
		}
		
		return null;
	}

	@Override
	public Iterator<Device> iterator() {
		return mActiveDevices.iterator();
	}

	public ArrayList<Device> getPendingDevices() {
		return mPendingDevices;
	}	

	public synchronized Device getSelectedDevice(){
        return mSelectedDevice;
	}
	
	public CarLocation getSelectedLocation() {
		try {
			return getSelectedDevice().getLocation();
		} catch (NullPointerException e) {
			return null;
		}		 
	}
	
	public boolean hasDevices() {
		return this.size()>0;
	}
	
	public boolean hasPendingDevices() {
		return this.mPendingDevices.size()>0;
	}

	public Device loadSelectedDevice(){
		// Reads the id saved by setSelectedDevice; -1 when none was saved.
		long selectedId =
				PelraNoApp.getInstance2().getDefaultPreferences().getLong(PREFERENCES_SELECTED_DEVICE_ID, -1);

		for(Device device : this.mActiveDevices){
			if(device.getId()==selectedId){
				mSelectedDevice = device;
				return device;
			}
		}

		// No stored match falls back to getDefaultDevice, which is returned but not made the
		// selection.
		return this.getDefaultDevice();
	}

	public boolean updateDevice(Device device) {
		// Ids below 1, including the 0 of a device without an id, are rejected.
		if(device==null || (device.getId()<1)) {
			return false;
		}

		if(device.isActive()) {
			return updateDeviceInList(device, getActiveDevices());
		} else {
			// The pending path returns false even when the entry was replaced and broadcast.
			updateDeviceInList(device, getPendingDevices());
		}
		
		return false;
	}
	
	public int size() {
		return mActiveDevices.size();
	}

	public boolean removeDeviceAndReselect(Device device){
		if(device == null) {
			return false;
		}
		
		if(removeDeviceAndNotify(device)) {
			if(getActiveDevices().size() > 0) {
				// After a successful removal the first remaining active device becomes the
				// selection.
				this.selectDevice(getActiveDevices().get(0));
				
				return true;
			}
		}
		
		// Reached when removal failed or the list is empty; a null selection clears it without a
		// broadcast.
		this.selectDevice(null);		
		return false;
	}
	
	public boolean removeDeviceById(Long id) {
		if(id == null) {
			return true;
		}
		
		for(Device device : mActiveDevices) {
			// The Long is unboxed for this comparison; null ids and ids not found both return
			// true.
			if(id == device.getId()) {
				return removeDeviceAndReselect(device);
			}
		}
		
		return true;
	}
	
	public boolean removeSelectedDevice() {
		return this.removeDeviceAndReselect(getSelectedDevice());
	}

	public void setDevices(Device[] devices) {
		mActiveDevices.clear();
		mPendingDevices.clear();
		
		if(devices != null) {
			for(Device device : devices) {
				// Active devices go through addDevice, which drops id or imei duplicates; pending
				// ones are appended as they come. The current selection is left unchanged.
				if(device.isActive()) {
					addDevice(device);
				} else {
					mPendingDevices.add(device);
				}
			}
		}
	}
	
	public void selectDevice(final Device device){
		this.setSelectedDevice(device, true);
	}

	public synchronized void setSelectedDevice(Device selectedDevice, boolean notifyListeners){
		if(selectedDevice==null){
			// Clearing neither broadcasts nor changes the saved preference.
			this.mSelectedDevice = null;
			return;
		} else if(!selectedDevice.isActive()) {
			// A pending device is only promoted if an entry with its id is still pending;
			// otherwise the call does nothing.
			selectedDevice = removePendingDeviceById(selectedDevice.getId());
			 if(selectedDevice == null) {
				 return;
			 }
			
			selectedDevice.setActiveState(true); // we promote device from pending list and set its state to active
			addDevice(selectedDevice);
			
			LocalBroadcastManager.getInstance(PelraNoApp.getInstance2()).sendBroadcast(new Intent(ACTION_DEVICE_LIST_UPDATED));
		} 
		
		// Re-selecting the current id does nothing, so no broadcast and no preference write.
		if(getSelectedDevice()==null || selectedDevice.getId()!=getSelectedDevice().getId()) {
			for(Device device : getActiveDevices()) {
				if(device.getId()==selectedDevice.getId()) {
					// Swaps in the list's own instance with the same id, so the selection is the
					// object later updates replace.
					selectedDevice = device;
				}
			}
			
			this.mSelectedDevice = selectedDevice;
			
			PelraNoApp application = PelraNoApp.getInstance2();
			if(notifyListeners){
				Intent selectionIntent = new Intent(ACTION_DEVICE_SELECTED);
				selectionIntent.putExtra(EXTRA_DEVICE, selectedDevice);

				LocalBroadcastManager.getInstance(application).sendBroadcast(selectionIntent);
			}
			
			// apply() writes the preference in the background, without waiting for disk.
			PelraNoApp.getInstance2().getDefaultPreferences().edit()
					.putLong(PREFERENCES_SELECTED_DEVICE_ID, mSelectedDevice.getId()).apply();
		}
	}

	public void setSelectedDeviceLocation(CarLocation carLocation) {
		if (mSelectedDevice != null) {
			mSelectedDevice.setLocation(carLocation);
		}
	}

}
