/*
 * Base list row for a record with a title and a delete button, typed by the listener its
 * subclasses accept. Views are bound after inflation, and a delete click reports the row's stored
 * position to that listener.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelephone.car_obd.R;

public abstract class RecordItemView<T extends RecordItemView.OnItemDeleteListener> extends RelativeLayout {
	
	
	
	/**
	 * Receives the position of the row whose delete button was clicked.
	 */
	interface OnItemDeleteListener {
		public void onDelete(int position);
	}

	protected TextView titleView = null;
	protected ImageButton deleteButton = null;
	/**
	 * Stays -1 until setPosition is called; a delete click reports whatever value is stored.
	 */
	private int position = -1;
	protected T listener = null;
	
	public RecordItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}
	
	/**
	 * Runs from onFinishInflate, so setTitle and setDeletable may only be called once the row is
	 * inflated; before that the view fields are null.
	 */
	protected void bindViews() {
		titleView = (TextView) findViewById(R.id.device_management_record_title);
		deleteButton = (ImageButton)findViewById(R.id.device_management_record_btn_delete);
		deleteButton.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				if (listener!=null) listener.onDelete(getPosition());
			}
		});
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void setDeletable(boolean deletable) {
		this.deleteButton.setVisibility(deletable? View.VISIBLE : View.GONE);
	}

	public void setOnActionPerformed(T listener2) {
		this.listener = listener2;
	}

}
