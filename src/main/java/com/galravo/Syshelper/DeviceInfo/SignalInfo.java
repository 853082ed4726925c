package com.galravo.Syshelper.DeviceInfo;

import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class SignalInfo implements IDynamicInfo<SignalInfo> {
    private SignalStrength lastSignalStrength = null;	
	/**
	 * This field is static: the first manager passed is shared by every instance.
	 */
	private static TelephonyManager tManager = null;
	@Expose	@SerializedName("strength")	public Integer signalStrength = null;
	@Expose	@SerializedName("value") 	public Integer value = null;
	private boolean quitLooper = false;

    public SignalInfo(TelephonyManager ctx) {
        if (tManager == null) {
        	tManager = ctx;
        }

    	update();
    }
    
    /**
     * The thread runs its own Looper because PhoneStateListener callbacks are delivered on the
     * Looper of the thread that created the listener.
     */
    private class LisenerTask implements Runnable {
		@Override
		public void run() {
            quitLooper = false;
	        Looper.prepare();

	        tManager.listen(new PhoneStateListener() {
	            @Override
	            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
	                super.onSignalStrengthsChanged(signalStrength);
	                lastSignalStrength = signalStrength;

	                // The quit flag is checked only when a callback arrives, so the thread ends at
	                // the next signal change after the flag is set.
	                if (quitLooper)
	                    Looper.myLooper().quit();
	            }
	        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

	        Looper.loop();
		}
	}

    @Override
    public SignalInfo update() {
    	try {
    		// A new thread is started on every call until the first reading arrives.
    		if(lastSignalStrength == null){
	    		//Create a background thread to make listening-calls
	    		new Thread(new LisenerTask()).start();
    		}
            
            // Waits at most 3 × 70 = 210 ms for a first reading. If none arrives, the fields keep
            // their previous values.
            for(int i = 0; i < 3; i++){
                if (lastSignalStrength != null) {
                    // For GSM, asu 20 gives 20 × 2 − 113 = −73. Both fields get the same value.
                    signalStrength = value = lastSignalStrength.isGsm() ?
                            lastSignalStrength.getGsmSignalStrength() * 2 - 113
                            : lastSignalStrength.getGsmSignalStrength() - 116;
                    break;
                }else{
                	SystemClock.sleep(70);
                }
            }
		} catch (Exception e) {
    		VayoLog.log(Level.WARNING, "Unable to get SignalInfo", e);
		}
    	
		return this;
	}
    
    @Override
    protected void finalize() throws Throwable {
    	try{
	    	VayoLog.log(Level.SEVERE, "<<>> Interrupting looper");
	    	if(!quitLooper){
	    		quitLooper = true;
	    		lastSignalStrength = null;
	    	}
    	}catch (Exception e) {
		}
    	
    	super.finalize();
    }
}
