/*
 * Adds an open/closed flag to a spinner and reports each change to an optional listener. Opening
 * goes through performClick, which marks the spinner open before the popup shows. Closing is sent
 * as a Back key press to a given view, and the flag turns back to closed only when the window
 * regains focus after the popup goes away.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner 
{
	private boolean isOpened = false;
	private ISpinnerEventListener mSpinnerEventCallback = null;
	
	public CustomSpinner(Context context)
	{
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) 
	{
		super(context, attrs, defStyleAttr, mode, popupTheme);
	}

	public CustomSpinner(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
	}
	
	public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) 
	{
		super(context, attrs, defStyleAttr, mode);
	}

	public CustomSpinner(Context context, int mode)
	{
		super(context, mode);
	}
	
	/**
	 * Stores the new state before notifying, so a listener that calls isOpened() sees it.
	 */
	private void performOpenStateChange(boolean opened)
	{
		isOpened = opened;
		if (mSpinnerEventCallback != null)
			mSpinnerEventCallback.onSpinnerOpenStatusChanged(opened);
	}

	private void setOpened(View view, boolean open)
	{
		if (open != this.isOpened())
		{
			if (open)
				performClick();
			else
			{
				// Action 0 followed by action 1 with key code 4 is a down-up press of Back. The
				// view must be non-null when closing, while open() can pass null because the
				// opening path never uses it.
				view.dispatchKeyEvent(new KeyEvent(0, 4));
				view.dispatchKeyEvent(new KeyEvent(1, 4));
			}
		}
	}

	public void close(View view)
	{
		this.setOpened(view, false);
	}

	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus)
	{
		super.dispatchWindowFocusChanged(hasFocus);
		// The popup takes window focus while it is shown, so regaining focus while marked open
		// means the popup was dismissed.
		if ((this.isOpened()) && (hasFocus))
			performOpenStateChange(false);
	}

	public boolean isOpened()
	{
		return isOpened;
	}

	public void open()
	{
		this.setOpened(null, true);
	}
	
	public boolean performClick()
	{
		performOpenStateChange(true);
		return super.performClick();
	}

	public void setOnEventListener(ISpinnerEventListener callback)
	{
		mSpinnerEventCallback = callback;
	}

	public interface ISpinnerEventListener 
	{
		/**
		 * Called when the spinner's popup is opened or closed.
		 */
		abstract public void onSpinnerOpenStatusChanged(boolean isOpen);
	}
}
