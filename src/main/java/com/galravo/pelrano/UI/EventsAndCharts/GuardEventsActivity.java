/*
 * Screen for editing the guard settings. When the base activity reports loaded settings, setData
 * copies their GuardConfig into a switch and two seek bars. The listeners then write each user
 * change back into that shared config and enable the save button. The heartbeat bar is capped at
 * half the standby time, so moving the standby bar clamps the heartbeat value and rebuilds its
 * bar. Saving sends the config in a SetSettingsTransaction and closes the screen when it ends; an
 * error or abort re-enables the button.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.GuardConfig;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;
import com.galravo.pelrano.Protocol.IAppConnection;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.Settigns.AppSettingsTransport;
import com.galravo.pelrano.Protocol.Settigns.SetSettingsTransaction;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.AbstractSideBarActivity;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class GuardEventsActivity extends AbstractSideBarActivity  {
	private static final String LOG_TAG = "GuardEventsActivity";

	private ProgressBar mProgress = null;
	
	private View mSettingsView = null;
	
	private SwitchCompat mSwitch = null;
	private TextView mSwitchText = null;

	// stand by time steps: 30 minutes each, 1 to 16 steps
	private static TimeTicks mStandByTicks = new TimeTicks() {

		@Override
		public int getMaxTick() {
			return 15;
		}

		@Override
		public void setMaxTick(long millis) {
			
		}

		@Override
		public int getMinTick() {
			return 1;
		}

		@Override
		public int getMinutes() {
			return 30;
		}
	};
	private AppCompatSeekBar mStandbyTime = null;
	private TextView mStandbyValue = null; 
	
    private AppCompatSeekBar mHeartBeatInterval = null;
	private TextView mHeartBeatIntervalValue = null;

	private Button mSaveButton = null; 
	
	/**
	 * Null until settings arrive, which is why every listener checks it before writing.
	 */
	private GuardConfig mGuardConfig = null;
 
	/**
	 * Raised while code sets seek bar progress itself, so the change listeners skip those calls
	 * instead of treating them as user edits.
	 */
	private boolean populatingSeekBars = false;
	
	// heart beat interval steps: 15 minutes each, limited by half of the stand by time
	private TimeTicks mHeartBeatIntervalTicks = new TimeTicks() {

		int maxTick = 15;
		
		@Override
		public int getMaxTick() {
			return maxTick;
		}

		@Override
		public void setMaxTick(long millis) {
			// Example: a 2 hour standby gives 1 hour here, and 3600000 / 900000 = 4 steps minus
			// the minimum 1 gives a max of progress 3, or 60 minutes. A 30 minute standby gives 0,
			// which is raised to 1.
			int ticks = millisToTicks(millis);
			if (ticks < this.getMinTick())
				maxTick = this.getMinTick();
			else
				maxTick = ticks;
		}

		@Override
		public int getMinTick() {
			return 1;
		}

		@Override
		public int getMinutes() {
			return 15;
		}
	};
	
	/**
	 * Raised when the save transaction starts and cleared when it ends, fails or is aborted;
	 * saveConfig returns early while it is set.
	 */
	private volatile boolean saveSettingsInProgress = false;
	
	@Override
	protected void onCarSelection(Device device) {
		super.onCarSelection(device);
		
		// Leaves the screen when the newly selected device does not allow settings changes.
		if (!device.canEditSettings())
			finish();
	}

	@Override
	protected void onSuccessorCreate(Bundle savedInstanceState) {
		
		this.setContentView(R.layout.events_guard_actvity);

		mSettingsView = findViewById(R.id.events_settings_view);
		mProgress = (ProgressBar)findViewById(R.id.events_list_progress);
		
		mSwitch = (SwitchCompat)findViewById(R.id.event_item_switch);
		mSwitch.setFocusable(true);
		mSwitch.setClickable(true);

		mSwitchText = (TextView)findViewById(R.id.event_item_text);
		mSwitchText.setText(TextBundleManager.getInstance().getByTextResourceID(R.string.guard_enable_label ));

		mSaveButton = (Button)findViewById(R.id.event_setting_btn_submit);
		mSaveButton.setEnabled(false);
		
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (mGuardConfig != null) {
            		mSaveButton.setEnabled(true);
            		mGuardConfig.enabled = isChecked;
            	}
            }
        });

		mStandbyTime = (AppCompatSeekBar)findViewById(R.id.event_setting_seekbar);
		mStandbyTime.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	       	 // Rebuilding the heartbeat bar below calls setProgress, so the flag is raised first
	       	 // to keep the heartbeat listener from treating that as a user edit.
	       	 if (mGuardConfig != null && !populatingSeekBars) {
	            	 populatingSeekBars = true;
	            	 mSaveButton.setEnabled(true);
	            	 mGuardConfig.standByTimeout = mStandByTicks.changeProgress(progress, mStandbyValue);
	            	 
	            	 // adjust mHeartBeatInterval if needed
	            	 long heartBeatTime = mGuardConfig.standByTimeout / 2;
	            	 // Example: standby progress 3 gives 2 hours, so the heartbeat may be at most
	            	 // 1 hour; a stored 90 minute heartbeat drops to 60, while 45 is kept.
	            	 if (heartBeatTime < mGuardConfig.heartBeatInterval)
	            		 mGuardConfig.heartBeatInterval = heartBeatTime;
	            	 mHeartBeatIntervalTicks.setMaxTick(heartBeatTime);
	            	 
	            	 mHeartBeatIntervalTicks.populateSeekBar(mGuardConfig.heartBeatInterval, mHeartBeatInterval, mHeartBeatIntervalValue);
	            	 
	            	 populatingSeekBars = false;
	            	 }
	        }
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        
	        }
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        	
	        }
		});
	
		mStandbyValue = (TextView)findViewById(R.id.event_setting_seekbar_value);
        
		mHeartBeatInterval = (AppCompatSeekBar)findViewById(R.id.event_setting_seekbar2);	
		mHeartBeatIntervalValue = (TextView)findViewById(R.id.event_setting_seekbar_value2);
		mHeartBeatInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mGuardConfig != null && !populatingSeekBars) {

					mSaveButton.setEnabled(true);
					// The bar maximum set from the standby time keeps this value within half of
					// it.
					mGuardConfig.heartBeatInterval = mHeartBeatIntervalTicks.changeProgress(progress, mHeartBeatIntervalValue);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			
			}
		});

		
	}
	 
	@Override
	protected void OnSettingsUpdateStart() {
		super.OnSettingsUpdateStart();
		mProgress.setVisibility(View.VISIBLE);
	}

	@Override
	protected void OnSettingsUpdated(final AppSettingsTransport data) {
		super.OnSettingsUpdated(data);
		this.mProgress.setVisibility(View.GONE);
		setData(data);
	}

	@Override
	protected void OnSettingsUpdateError(ResponseError errorCode, Exception errorException) {
		super.OnSettingsUpdateError(errorCode, errorException);
		// setData is not called here, so the config and views keep whatever they held before.
		this.mProgress.setVisibility(View.GONE);
		VayoLog.log(Level.WARNING, "Unable to load data"+ errorCode.getMessage(), errorException, LOG_TAG);
	}

	private void setData(final AppSettingsTransport settings) {
		
		mGuardConfig = settings.getGuardConfig();
		if (mGuardConfig == null)
			mGuardConfig = new GuardConfig(false, mStandByTicks.ticksToMillis(0), mHeartBeatIntervalTicks.ticksToMillis(0));

		mSwitch.setChecked(mGuardConfig.enabled);
		// The switch listener fires on the loaded value; saving waits for a user change.
		mSaveButton.setEnabled(false);
		mSettingsView.setVisibility(View.VISIBLE);
		populateSeekBars(mGuardConfig);
	}
	
	private void populateSeekBars(GuardConfig guardConfig) {
		
		// Held for both setProgress calls, so loading values neither enables saving nor rewrites
		// the config.
		populatingSeekBars = true;
			
       	// set parameters for standby mode
    	long stantTime = (guardConfig == null) ?  (long)0 : guardConfig.standByTimeout;
    	
    	mStandByTicks.populateSeekBar(stantTime, mStandbyTime, mStandbyValue);
    	
		// This must run before the heartbeat bar is populated, because populateSeekBar reads
		// getMaxTick for setMax.
		mHeartBeatIntervalTicks.setMaxTick(mGuardConfig.standByTimeout / 2);
		mHeartBeatIntervalTicks.populateSeekBar(guardConfig == null ? 0 : guardConfig.heartBeatInterval, mHeartBeatInterval, mHeartBeatIntervalValue);
		
		populatingSeekBars = false;
	}
	

  	public void OnSubmit(View v) {
  		// populate server with new values
  		saveConfig();
  	}

	private void saveConfig() {
		
		if (saveSettingsInProgress)
			return;

		AppSettingsTransport settings = new AppSettingsTransport();
		// The outgoing settings carry only the guard config, the same instance the listeners edit.
		settings.setGuardConfig(mGuardConfig);
		SetSettingsTransaction transaction = new SetSettingsTransaction(settings,  
				new IAppConnection<AppSettingsTransport, BaseObjectWrapperResponse>() {
	
			@Override
			public void onConnectionStart(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> transaction)  {
				saveSettingsInProgress = true;
				mSaveButton.setEnabled(false);
			}
			@Override
			public void onConnectionEnd(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> transaction) {
				try {
					
					saveSettingsInProgress = false;
					// A successful save closes the screen; the try block only logs an exception
					// from finish.
					finish();
				} catch (Exception e) {
					VayoLog.log(Level.WARNING, "onConnectionEnd failed",  e, LOG_TAG);
				}
			}
			@Override
			public void onConnectionError(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> transaction, ResponseError errorResp, Exception ec) {
				try {
					saveSettingsInProgress = false;
					// Re-enables saving so the user can retry with the same edited config.
					mSaveButton.setEnabled(true);
				} catch (Exception e) {
					VayoLog.log(Level.WARNING, "Unable to process onConnectionError method",  e, LOG_TAG);
				} 
			}
			@Override
			public void onConnectionAborted(AbstractAppTransaction<AppSettingsTransport, BaseObjectWrapperResponse> transaction) {
				saveSettingsInProgress = false;
				mSaveButton.setEnabled(true);
			}
		});
		
		transaction.connect();
	}
}
