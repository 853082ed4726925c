/*
 * Compact screen, opened in portrait with a fade, that shows only a CarProfilePropertiesFragment
 * for one car and saves its fields to the server. onCreate takes the device from the
 * EXTRA_CAR_DATA extra, or else a copy of the manager's selected device, and closes at once if
 * neither exists. OnAccept runs saveCar, which copies the fragment's fields into the Device and
 * starts an UpdateDeviceTransaction. A response of 1 stores the device in DeviceManager and closes
 * the screen; anything else shows a failure dialog. OnCancel closes without saving.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;

import logging.LogWriter;

import java.util.logging.Level;

import app.device.transaction.UpdateDeviceTransaction;
import analytics.Analytics;
import activity.BaseActivity;

public class CarProfileAnnoyingActivity extends BaseActivity {
    /**
     * Device being edited; if onCreate finds none, the activity finishes.
     */
    private Device device = null;
    private Button acceptButton = null;
    private CarProfilePropertiesFragment propertiesFragment = null;

    /**
     * No name is read here; only the fragment's fields are written into the device.
     */
    private void saveCar(){
        Analytics.getInstance().action("DeviceUserManagement", "Update Car", device.getMsisdn());

        propertiesFragment.saveToDevice(device);

        UpdateDeviceTransaction transaction = new UpdateDeviceTransaction(device,
                new TransactionCallback<Device, Long>() {
                    @Override
                    public void onConnectionAborted(AbstractAppTransaction<Device, Long> transaction) {
                        acceptButton.setEnabled(true);
                    }

                    @Override
                    public void onConnectionEnd(AbstractAppTransaction<Device, Long> transaction) {
                        Long responseMessage = transaction.getResponse().getData();
                        // 1 means success; any other value, e.g. 0, goes down the error path with
                        // ResponseError(-1).
                        if(responseMessage == 1) {
                            propertiesFragment.saveToDevice(device);
                            DeviceManager.getInstance().updateDevice(device);
                            acceptButton.setEnabled(true);
                            // Closes without setting a result code.
                            finish();
                        }
                        else
                            onConnectionError(transaction, new ResponseError(-1), null);
                    }

                        @Override
                        public void onConnectionError(AbstractAppTransaction<Device, Long> transaction,
                                ResponseError responseError, Exception e) {
                            // A failure to build or show the dialog is logged and not rethrown.
                            try {
                                acceptButton.setEnabled(true);
                                PelraNoApp.getInstance2().createInflaterBuilder(CarProfileAnnoyingActivity.this)
                                        .setTitle(TextBundleManager.getInstance().getText2(R.string.car_profile_saving_failed))
                                        .setMessage(responseError.getMessage())
                                        .setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok))
                                        .setCancelable(true)
                                        .setClickListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create(CarProfileAnnoyingActivity.this).show();
                            } catch (Exception ex) {
                                LogWriter
                                        .logExceptionTag(Level.WARNING, "Unable to show communication error dialog", ex, "CarProfileAnnoyingActivity");
                            }
                        }

                    @Override
                    public void onConnectionStart(AbstractAppTransaction<Device, Long> transaction) {
                        // Accept stays disabled until another callback re-enables it, which blocks
                        // duplicate saves.
                        acceptButton.setEnabled(false);
                    }
                }
        );
        transaction.start2();
    }

    /**
     * Hands view creation to the app-wide inflater factory.
     */
    @Override
    public View onCreateView2(View parent, AttributeSet attrs) {
        return PelraNoApp.getInstance2().getInflaterFactory().onViewCreated(parent, attrs);
    }

    public void OnAccept(View view) {
        saveCar();
    }

    /**
     * Leaves the screen without saving.
     */
    public void OnCancel(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fade transition and fixed portrait orientation are applied before the layout is set.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.car_profile_annoing_activity);

        acceptButton = (Button)findViewById(R.id.car_profile_annoying_btn_accept);
        propertiesFragment = (CarProfilePropertiesFragment)
                getSupportFragmentManager().findFragmentById(R.id.car_profile_annoying_fragment);

        device = (Device) getIntent().getSerializableExtra("EXTRA_CAR_DATA");
        if(device == null)
            device = Device.copyOf(DeviceManager.getInstance().getSelectedDevice());
        // With no device from either source there is nothing to edit, so the screen closes before
        // the fragment receives a device.
        if(device == null) {
            finish();
            return;
        }

        propertiesFragment.setDevice(device);
    }
}
