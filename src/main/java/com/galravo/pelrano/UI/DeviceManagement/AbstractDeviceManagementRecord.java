/*
 * A list row that binds a title text and a delete button once inflated, and reports a delete tap
 * to a typed callback along with the row's stored position. Subclasses fix the callback type,
 * which must extend the nested OnActionPerformed interface. The caller should set the position and
 * the callback after inflation, because the click handler reads both only when the tap happens.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galravo.pelrano.R;

public abstract class AbstractDeviceManagementRecord<T extends AbstractDeviceManagementRecord.OnActionPerformed> extends RelativeLayout {

    protected TextView title = null;
    protected ImageButton delete_button = null;

    /**
     * Stays -1 until setPosition is called, so a delete tap before then reports -1.
     */
    private int position = -1;

    protected T mCallBack = null;

    public AbstractDeviceManagementRecord(Context context) {
        super(context);
    }

    public AbstractDeviceManagementRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractDeviceManagementRecord(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding waits until here because the child views exist only after inflation; setTitle
        // and setDeletable need this to have run first.
        _init();
    }

    protected void _init(){
        title = (TextView) findViewById(R.id.device_management_record_title);
        delete_button = (ImageButton) findViewById(R.id.device_management_record_btn_delete);

        delete_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, so a later setPosition on a reused
                // row is the one reported.
                if (mCallBack != null)
                    mCallBack.onDelete(getPosition());
            }
        });
    }

    public void setOnActionPerformed(T newCallBack){
        mCallBack = newCallBack;
    }

    public void setTitle(String description){
        title.setText(description);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    
    public void setDeletable(boolean deleteable){
    	// GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
    	delete_button.setVisibility(deleteable? VISIBLE : GONE);
    }

    interface OnActionPerformed {
        void onDelete(int dev_position);
    }
}
