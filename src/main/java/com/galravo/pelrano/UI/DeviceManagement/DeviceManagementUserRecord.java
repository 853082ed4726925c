/*
 * List row for a user in device management, adding an info line and a subtitle to the base
 * RecordItemView, with delete events only. Each setter hides its text view for a null value and
 * shows it otherwise.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.TextBundleManager;

public class DeviceManagementUserRecord extends RecordItemView<RecordItemView.OnItemDeleteListener> {
    private TextView infoView = null;
    private TextView subtitleView = null;

    @Override
    protected void bindViews(){
        super.bindViews();

        infoView = (TextView)findViewById(R.id.device_management_record_info);
        subtitleView = (TextView)findViewById(R.id.device_management_record_subtitle);
    }

    public DeviceManagementUserRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInfo(int textResourceId){
        // Resolves the string resource through TextBundleManager, then uses the String overload.
        setInfo((String)TextBundleManager.getInstance().getText2(textResourceId));
    }

    /**
     * Null hides the subtitle; an empty string keeps it visible but blank.
     */
    public void setSubTitle(String value){
        subtitleView.setVisibility(value == null ? View.GONE : View.VISIBLE);
        subtitleView.setText(value);
    }

    public void setInfo(String text){
        infoView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        infoView.setText(text);
    }
}
