/*
 * Shows and edits one car's profile: its name, its photo and the properties held by an embedded
 * CarProfilePropertiesFragment, then sends the edits to the server. onContentReady loads the
 * Device from the EXTRA_CAR_DATA intent extra, or else copies the manager's selected device, binds
 * the views and hands the device and a field to auto-open to the fragment. Editing controls appear
 * only when the device reports the user as owner. On accept, saveCar writes the name and the
 * fragment's fields into the Device and runs an UpdateDeviceTransaction. A response of 1 stores
 * the device in DeviceManager, returns RESULT_OK and closes the screen; any other outcome shows an
 * error dialog and re-enables the accept button.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.ResponseError;
import com.galravo.pelrano.Protocol.TransactionCallback;
import com.galravo.pelrano.UI.CustomComponents.FramedImageView;

import logging.LogWriter;

import java.util.logging.Level;

import app.device.transaction.UpdateDeviceTransaction;
import analytics.Analytics;
import activity.AbstractSideBarActivity;

public class CarProfileActivity extends AbstractSideBarActivity {
    /**
     * Working copy of the car being edited; edits reach DeviceManager only in onConnectionEnd,
     * after the server answers 1.
     */
    private Device device = null;
    /**
     * Last photo delivered by onImageReady, kept so onDestroy can recycle it.
     */
    private Bitmap photoBitmap = null;

    private ImageButton cameraButton = null;
    private ImageButton carNameButton = null;
    private FramedImageView carPhotoView = null;
    private EditText carNameEdit = null;
    private ImageButton deleteButton = null;
    private View deleteGroup = null;
    private Button acceptButton = null;
    private CarProfilePropertiesFragment propertiesFragment = null;
    private View pleaseWaitLayer;

    /**
     * Field the fragment opens for editing at start, read from the EXTRA_AUTO_OPEN_PROP_4_EDIT
     * extra in onContentReady.
     */
    AutoOpenProperty autoOpenProperty = AutoOpenProperty.NONE;
    /**
     * Maps the integer sent in the intent to a fragment field: NONE (0) opens MANUFACTURER and
     * CAR_SYMBOL (1) opens CAR_SYMBOL.
     */
    public enum AutoOpenProperty{
        NONE(0, CarProfilePropertiesFragment.ProfileField.MANUFACTURER),
        CAR_SYMBOL(1,CarProfilePropertiesFragment.ProfileField.CAR_SYMBOL);

        private final int prop;
        private final CarProfilePropertiesFragment.ProfileField fieldType;

        AutoOpenProperty(int prop, CarProfilePropertiesFragment.ProfileField field) {
            this.prop = prop;
            this.fieldType = field;
        }

        /**
         * Linear search over the constants; an unknown value, e.g. 7, falls back to NONE instead
         * of failing.
         */
        public static AutoOpenProperty fromProp(int prop) {
            for (AutoOpenProperty property : AutoOpenProperty.values()) {
                if (property.getProp() == prop) {
                    return property;
                }
            }
            return NONE;
        }

        public CarProfilePropertiesFragment.ProfileField getFieldType() {
            return fieldType;
        }

        public int getProp() {
            return prop;
        }
    }

    /**
     * Owner status decides whether the name, photo, delete and accept controls are shown, and it
     * is checked again inside the click handlers.
     */
    private boolean isEditable(){
        return device.isOwner();
    }

    /**
     * Fills the Device with the edited values and submits it; the callbacks below drive the accept
     * button and the activity's result.
     */
    private void saveCar(){
        Analytics.getInstance().action("DeviceUserManagement", "Update Car", device.getMsisdn());

        String carName = carNameEdit.getText().toString();
        // An empty name is replaced by the localized default car name, so the alias that is sent
        // is never empty.
        if(TextUtils.isEmpty(carName))
            carName = TextBundleManager.getInstance().getText2(R.string.car_profile_my_car).toString();
        if(!TextUtils.equals(device.getAlias(), carName))
            device.setAlias(carName);

        // Copies the fragment's edited properties into the same Device before it is sent.
        propertiesFragment.saveToDevice(device);

        UpdateDeviceTransaction transaction = new UpdateDeviceTransaction(device,
                new TransactionCallback<Device, Long>() {
                    @Override
                    public void onConnectionAborted(AbstractAppTransaction<Device, Long> transaction) {
                        // Re-enables accept so the user can retry after an aborted request.
                        acceptButton.setEnabled(true);
                    }

                    @Override
                    public void onConnectionEnd(AbstractAppTransaction<Device, Long> transaction) {
                        Long responseMessage = transaction.getResponse().getData();
                        // The server answers 1 for success; any other value, e.g. 0, is routed to
                        // onConnectionError with a ResponseError(-1), so the user sees the failure
                        // dialog.
                        if(responseMessage == 1) {
                            // Publishes the saved copy to the shared manager only after the server
                            // has confirmed it.
                            DeviceManager.getInstance().updateDevice(device);
                            acceptButton.setEnabled(true);
                            // RESULT_OK tells the calling activity that the car changed.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                        else
                            onConnectionError(transaction, new ResponseError(-1), null);
                    }

                    @Override
                    public void onConnectionError(AbstractAppTransaction<Device, Long> transaction,
                                                  ResponseError responseError, Exception e) {
                        // Any exception while building or showing the dialog is caught and logged,
                        // so it does not propagate out of the error callback.
                        try {
                            acceptButton.setEnabled(true);
                            getApp().createInflaterBuilder(CarProfileActivity.this)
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
                                    .create(CarProfileActivity.this).show();
                        } catch (Exception ex){
                            LogWriter.logExceptionTag(Level.WARNING, "Unable to show communication error dialog", ex, "CarPropertiesActivity");
                        }
                    }

                    @Override
                    public void onConnectionStart(AbstractAppTransaction<Device, Long> transaction) {
                        // Disabling accept while the request runs blocks a second save; the abort,
                        // end and error paths all turn it back on.
                        acceptButton.setEnabled(false);
                    }
                }
        );
        transaction.start2();
    }

    /**
     * Refreshes the screen for another device; a null device leaves the current display unchanged.
     */
    private void showDevice(Device device){
        if (device == null) {
            return;
        }
        // Edits go to a copy, so the manager's instance is untouched until a save succeeds.
        this.device = Device.copyOf(device);

        // Non-owners get no delete, camera or accept controls; the name button becomes INVISIBLE
        // instead of GONE, so it keeps its space in the layout.
        deleteGroup.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        cameraButton.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        carNameButton.setVisibility(isEditable() ? View.VISIBLE : View.INVISIBLE);
        acceptButton.setVisibility(isEditable() ? View.VISIBLE : View.GONE);

        carNameEdit.setText(device.getAlias());
        // If the editor had focus, losing it makes the focus listener set in onContentReady
        // disable the editor again.
        carNameEdit.clearFocus();
        carPhotoView.setImageBitmap(this.device.getIconBitmap());

        propertiesFragment.setDevice(device);
    }

    /**
     * Receives an image from the base activity; a null bitmap is ignored, otherwise the image is
     * shown and set as the device icon, which the next save sends.
     */
    @Override
    protected void onImageReady(Bitmap bitmap) {
        super.onImageReady(bitmap);

        if(bitmap != null) {
            photoBitmap = bitmap;
            carPhotoView.setImageBitmap(photoBitmap);
            device.setIcon(photoBitmap);
        }
    }

    /**
     * Click handler for the accept button; clearing focus first ends name editing before saveCar
     * reads the text.
     */
    public void OnAccept(View view) {
        carNameEdit.clearFocus();
        saveCar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the bitmap memory of the last photo once the screen is destroyed.
        if(photoBitmap != null){
            photoBitmap.recycle();
        }
    }

    /**
     * Returns false for every device, so this screen opts out of the base class's shouldAnnoy
     * check.
     */
    @Override
    protected boolean shouldAnnoy(Device device) {
        return false;
    }

    /**
     * When the side bar selects a car, the screen reloads from the manager's selected device
     * rather than from the argument.
     */
    @Override
    protected void onDeviceSelected(Device device) {
        super.onDeviceSelected(device);

        showDevice(DeviceManager.getInstance().getSelectedDevice());
    }

    /**
     * Lets the properties fragment show or hide the full-screen wait layer; both failure and abort
     * simply hide it.
     */
    CarProfilePropertiesFragment.ProgressListener fragmentListener = new CarProfilePropertiesFragment.ProgressListener() {
        @Override
        public void hideProgress() {
            // Any exception from the view is ignored, so progress updates cannot break the
            // fragment's work.
            try {
                pleaseWaitLayer.setVisibility(View.GONE);
            } catch (Exception ignored) {}
        }

        @Override
        public void showProgress() {
            try {
                pleaseWaitLayer.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {}
        }

        @Override
        public void onProgressFailed() {
            // No message is shown here; the layer is only hidden.
            fragmentListener.hideProgress();
        }

        @Override
        public void onProgressAborted() {
            fragmentListener.hideProgress();
        }
    };

    /**
     * Binds the fragment first and the views after it, then sets their initial state from the
     * chosen device.
     */
    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setTitle(R.string.car_profile_label);

        // A car passed in the intent is edited as given, and the side bar's car selection is
        // hidden; otherwise the screen edits a copy of the selected device.
        device = (Device) getIntent().getSerializableExtra("EXTRA_CAR_DATA");
        if(device != null)
            setCarSelectionVisible(false);
        else
            device = Device.copyOf(DeviceManager.getInstance().getSelectedDevice());

        // A missing extra defaults to 0, which maps to NONE.
        autoOpenProperty = AutoOpenProperty.fromProp(getIntent().getIntExtra("EXTRA_AUTO_OPEN_PROP_4_EDIT", AutoOpenProperty.NONE.getProp()));

        setContentView(R.layout.car_profile_activity);

        propertiesFragment = (CarProfilePropertiesFragment)
                getSupportFragmentManager().findFragmentById(R.id.car_profile_properties_fragment);
        pleaseWaitLayer = findViewById(R.id.cpa_please_wait_layer);

        // The fragment gets the progress listener, the device and the auto-open field before the
        // other views are bound.
        propertiesFragment.setProgressListener(fragmentListener);
        propertiesFragment.setDevice(device);
        propertiesFragment.setLoadState(autoOpenProperty);

        cameraButton = (ImageButton)findViewById(R.id.car_properties_btn_camera);
        // Focus starts on the camera button rather than on the name editor.
        cameraButton.requestFocus();

        carNameButton = (ImageButton)findViewById(R.id.car_properties_btn_car_name);

        carNameEdit = (EditText)findViewById(R.id.car_properties_et_car_name);
        carNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Lays the editor out again after each change, so its size follows the text.
                carNameEdit.requestLayout();
            }
        });
        carNameEdit.setText(device.getAlias());
        // Names are capped at 16 characters; the filter limits later input and does not trim the
        // alias set on the line above.
        carNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

        deleteGroup = findViewById(R.id.car_properties_view_group_delete);

        deleteButton = (ImageButton)findViewById(R.id.car_properties_btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks by non-owners do nothing; the delete confirmation is handled by
                // DeviceManagementActivity.
                if(isEditable())
                    DeviceManagementActivity.showDeleteCarDialog(CarProfileActivity.this, device);
            }
        });

        acceptButton = (Button)findViewById(R.id.car_properties_btn_accept);

        carPhotoView = (FramedImageView)findViewById(R.id.car_icon_container_car_photo);

        // The name editor starts disabled and only the name button enables it; the focus listener
        // disables it again once it loses focus, e.g. when accept is pressed.
        carNameEdit.setEnabled(false);
        carNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b)
                    carNameEdit.setEnabled(false);
            }
        });

        carNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isEditable()) {
                    carNameEdit.setEnabled(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Shows the soft keyboard, then focuses the editor and puts the cursor at the
                    // end, e.g. at position 6 for "My car".
                    imm.toggleSoftInputFromWindow(carNameEdit.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    carNameEdit.requestFocus();
                    carNameEdit.setSelection(carNameEdit.length(), carNameEdit.length());
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo capture starts with the base activity's camera permission request.
                requestCameraPermission();
            }
        });

        // Shows the stored icon of the device being edited.
        carPhotoView.setImageBitmap(device.getIconBitmap());
    }
}
