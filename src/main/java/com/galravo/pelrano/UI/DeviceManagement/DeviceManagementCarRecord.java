/*
 * List row for a car in device management, adding an edit button and a logo image to the base
 * RecordItemView. bindViews finds both views and shows the edit button by default. A click reports
 * the row's position to an EditListener, which also receives the base delete events.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.UI.CustomComponents.FramedImageView;

public class DeviceManagementCarRecord extends RecordItemView<DeviceManagementCarRecord.EditListener> {
    private ImageButton editButton = null;
    private FramedImageView logoView = null;

    @Override
    protected void bindViews(){
        super.bindViews();

        editButton = (ImageButton)findViewById(R.id.device_management_record_btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while no listener is attached.
                if(listener != null)
                    listener.onEditClick(getPosition());
            }
        });
        logoView = (FramedImageView)findViewById(R.id.device_management_record_logo);

        setEditable(true);
    }

    public DeviceManagementCarRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * true shows the edit button; false removes it from the layout with GONE.
     */
    public void setEditable(boolean value){
        editButton.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * A null bitmap falls back to the generic car icon.
     */
    public void setLogoBitmap(Bitmap bitmap){
        if(bitmap != null) {
            logoView.setImageBitmap(bitmap);
        }
        else{
            logoView.setImageResource(R.drawable.ico_car);
        }
    }

    interface EditListener extends RecordItemView.OnItemDeleteListener{
        void onEditClick(int position);
    }
}
