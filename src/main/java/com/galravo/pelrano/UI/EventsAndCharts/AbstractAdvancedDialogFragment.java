/*
 * Base for event dialogs: subclasses receive an Event and an ICallBack through the protected
 * setters, and on dismissal the event is passed to the callback only if it was changed.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.galravo.pelrano.Model.Event;

public abstract class AbstractAdvancedDialogFragment extends DialogFragment {
	protected Event event;
	protected ICallBack mCallBack;


	protected void setEvent(Event event) {
		this.event = event;
	}

	protected void setCallBack(ICallBack callBack) {
		this.mCallBack = callBack;
	}

	public interface ICallBack {
		public void onDataChanged(Event event);
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// These checks run after the dialog is already dismissed, and they throw whether or not
		// the event changed.
		if (mCallBack == null)
			throw new RuntimeException("ICallBack reference must bu supplied, use setCallBack method");
		if (event == null)
			throw new RuntimeException("event reference must bu supplied, use onSetEvent method");

		if (event.isDirty())
			mCallBack.onDataChanged(event);
	}
}
