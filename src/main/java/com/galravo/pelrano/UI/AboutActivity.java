/*
 * Fills the About screen with the app version, the selected device's MSISDN and IMEI, and the
 * user's own primary phone number. Each label text comes from the text bundle and is joined to its
 * value. The screen reports to its sidebar base class that car selection is not shown.
 */
package com.galravo.pelrano.UI;

import android.os.Bundle;
import android.widget.TextView;

import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import com.pelephone.car_obd.R;

import activity.AbstractSideBarActivity;

public class AboutActivity extends AbstractSideBarActivity {

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setTitle(R.string.side_bar_menu_list_2_about);
        setContentView(R.layout.activity_about);
        ((TextView)findViewById(R.id.about_text_version)).setText(TextBundleManager.getInstance().getFormattedText(R.string.about_version, "2.1.18"));
        ((TextView)findViewById(R.id.about_text_msisdn)).setText(TextBundleManager.getInstance().getText2(R.string.about_msisdn)+ " " +DeviceManager.getInstance().getSelectedDevice().getMsisdn());
        ((TextView)findViewById(R.id.about_text_IMEI)).setText(TextBundleManager.getInstance().getText2(R.string.about_imei)+ " \u200F " +DeviceManager.getInstance().getSelectedDevice().getImei());
        ((TextView)findViewById(R.id.about_text_self_msisdn)).setText(TextBundleManager.getInstance().getText2(R.string.about_self_msisdn)+ " " + getApp().getProperties().getPrimaryPhoneNumber());
    }

    @Override
    protected boolean isCarSelectionShown() {
        // A constant false, so this screen never asks for car selection.
        return false;
    }
}
