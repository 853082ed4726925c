/*
 * A MapView that gives its touch listener every touch event before the map and its children see
 * it; when the listener returns true, the event is consumed and the map never gets it.
 */
package com.galravo.pelrano.UI.Maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class ExtendedMapView extends MapView {
	
	private View.OnTouchListener mTouchListener;

	public ExtendedMapView(Context context) {
		super(context);
		mTouchListener = null;
	}

    public ExtendedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchListener = null;
	}

	public ExtendedMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchListener = null;
	}

	public ExtendedMapView(Context context, GoogleMapOptions options) {
		super(context, options);
		mTouchListener = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Calling the listener here, ahead of super's dispatch, lets it observe touches even when
		// a child view would otherwise handle them.
		if (mTouchListener != null && mTouchListener.onTouch(this, event)) {
			return true;
		}

		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		// The listener is kept here instead of being passed to super, so only dispatchTouchEvent
		// calls it.
		mTouchListener = listener;
	}
}
