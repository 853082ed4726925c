/*
 * Base dialog for editing one event that reports back to its host on dismissal, but only when the
 * edited event is marked pending upload. Subclasses must set both event and callback before the
 * dialog is dismissed, or dismissal throws a RuntimeException.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.galravo.pelrano.Model.Event;

public abstract class EventDialogFragment extends DialogFragment {
    protected EventCallback callback = null;
    protected Event event = null;

    protected void setCallBack(EventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if(callback == null){
            throw new RuntimeException("ICallBack reference must bu supplied, use setCallBack method");
        }
        if(event == null){
            throw new RuntimeException("event reference must bu supplied, use onSetEvent method");
        }
        // An event that is not pending upload is dismissed without calling onAccepted.
        if(event.isPendingUpload()){
            callback.onAccepted(event);
        }
    }

    public interface EventCallback{
        void onAccepted(Event event);
    }

}
