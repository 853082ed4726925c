/*
 * Lets the owner edit the selected device's email. onContentReady fills the input with the current
 * address and attaches a validity watcher, updateSendButtonState enables sending only for a
 * changed, non-empty, valid address, and OnSend runs submitEmailUpdate. The update goes out
 * through UpdateDeviceTransaction, and the edited device reaches DeviceManager only when the
 * response status is 1, after which the screen finishes with RESULT_OK. Any other outcome
 * re-enables the button, and failures show a dialog.
 */
package com.galravo.pelrano.UI;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelephone.car_obd.R;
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
import activity.AbstractSideBarActivity;

public class EmailEditActivity extends AbstractSideBarActivity {

    private Button sendButton = null;
    private EditText emailInput = null;
    /**
     * Loaded in onContentReady; updateSendButtonState compares the input against it ignoring case,
     * so sending the same address again is blocked.
     */
    private String originalEmail = "";
    private TextView errorText = null;

    private void submitEmailUpdate(){
        // The new email is set on the Device.copyOf result, and DeviceManager only receives that
        // object through updateDevice after status 1.
        final Device device = Device.copyOf(DeviceManager.getInstance().getSelectedDevice());
        Analytics.getInstance().action("DeviceUserManagement", "Update Car", device.getMsisdn());
        device.setEmail(emailInput.getText().toString());

        new UpdateDeviceTransaction(device, new TransactionCallback<Device, Long>() {
            @Override
            public void onConnectionStart(AbstractAppTransaction<Device, Long> transaction) {
                // Disabled while the request is in flight so repeated taps cannot send duplicate
                // updates.
                sendButton.setEnabled(false);
            }

            @Override
            public void onConnectionEnd(AbstractAppTransaction<Device, Long> transaction) {
                // status 1 means the update was accepted
                switch (transaction.getResponse().getStatus()){
                    case 1:
                        DeviceManager.getInstance().updateDevice(device);
                        sendButton.setEnabled(true);
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        // Any status other than 1 goes through the error path with a
                        // ResponseError(-1) and no cause, so it gets the same dialog as a
                        // transport failure.
                        onConnectionError(transaction, new ResponseError(-1), null);
                        break;
                }
            }
            @Override
            public void onConnectionAborted(AbstractAppTransaction<Device, Long> transaction) {
                sendButton.setEnabled(true);
            }

            @Override
            public void onConnectionError(AbstractAppTransaction<Device, Long> transaction, ResponseError error, Exception cause) {
                try {
                    sendButton.setEnabled(true);
                    getApp().createInflaterBuilder(EmailEditActivity.this).
                            setTitle(TextBundleManager.getInstance().getText2(R.string.car_profile_saving_failed)).
                            setMessage(error.getMessage()).
                            setPositiveButtonText(TextBundleManager.getInstance().getText2(R.string.ok)).
                            setCancelable(true).
                            setClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create(EmailEditActivity.this).show();
                } catch (Exception e){
                    // A failure to build or show the dialog is only logged; the button was already
                    // re-enabled above.
                    LogWriter.logExceptionTag(Level.WARNING, "Unable to show communication error dialog", e, "EmailEditActivity");
                }
            }
        }).start2();
    }

    private void updateSendButtonState(){
        if (TextUtils.isEmpty(emailInput.getText()) || emailInput.getText().toString().equalsIgnoreCase(originalEmail)) {
            sendButton.setEnabled(false);
            return;
        }
        sendButton.setEnabled(InputUtils.isValidEmail(emailInput.getText().toString()));
    }

    public void OnSend(View view){
        submitEmailUpdate();
    }


    @Override
    protected boolean isCarSelectionShown() {
        return false;
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setTitle(R.string.email_edit_title);
        setContentView(R.layout.email_edit);

        sendButton = (Button) findViewById(R.id.edit_email_send_btn);
        emailInput = (EditText) findViewById(R.id.edit_email_et);
        TextBundleManager.setHintText(emailInput, R.string.email_edit_hint);
        errorText = (TextView) findViewById(R.id.edit_email_error);

        originalEmail = DeviceManager.getInstance().getSelectedDevice().getEmail();
        // Runs before setText. Once filled, the text equals originalEmail, which also leaves the
        // button disabled.
        updateSendButtonState();
        emailInput.setText(originalEmail);
        errorText.setVisibility(View.GONE);
        // The watcher is attached after setText, so filling in the original address does not fire
        // it.
        emailInput.addTextChangedListener(new InputUtils.ValidityTextWatcher(new InputUtils.ValidationListener() {
            @Override
            public void onInvalid(Editable s, int pos) {
                // An empty field hides the error text, while updateSendButtonState still keeps the
                // button disabled.
                errorText.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
                updateSendButtonState();
            }

            @Override
            public void onValid(Editable s) {
                errorText.setVisibility(View.GONE);
                updateSendButtonState();
            }
        }));
    }
}
