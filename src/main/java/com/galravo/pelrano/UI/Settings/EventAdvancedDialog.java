/*
 * Shows a light Holo dialog, titled with the event's description, that holds a two-thumb seek bar
 * for editing one event's thresholds. The factory attaches the callback and the event before the
 * fragment is shown. The view then seeds the bar from the event's bounds and from its stored
 * values in slots 3 and 6. Each thumb's listener writes its progress back into the same slot while
 * it moves, so the event is changed in place during dragging.
 */
package com.galravo.pelrano.UI.Settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galravo.pelrano.Model.Event;
import com.galravo.pelrano.R;
import com.galravo.pelrano.UI.CustomComponents.DoubleSeekBar.DoubleSeekBar;
import com.galravo.pelrano.UI.EventsAndCharts.AbstractAdvancedDialogFragment;

public class EventAdvancedDialog extends AbstractAdvancedDialogFragment {

    /**
     * The event is set through a setter, not a bundle, and onCreateDialog and onCreateView both
     * read it, so it must be supplied before the dialog is shown.
     */
    public static EventAdvancedDialog getInstance(ICallBack callback, Event event) {
        EventAdvancedDialog dialog = new EventAdvancedDialog();
        dialog.setCallBack(callback);
        dialog.setEvent(event);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(0, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(event.getDescription());
        return dialog;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	final View view = inflater.inflate(R.layout.event_item_advanced, container, false);
    	final DoubleSeekBar dbs = (DoubleSeekBar) view.findViewById(R.id.event_item_advanced_doubleseekbar);
    	// A non-zero second-value condition turns on the max thumb; without it the single thumb is
    	// labelled "Value" instead of "Min".
    	dbs.setHasMax(event.getValue2Condition() != 0);
    	dbs.setMinTitle((dbs.hasMax()) ? "Min" : "Value");
    	dbs.setMinValue((event != null && event.getMinimalValue() != null) ? Math.round(event.getMinimalValue().floatValue()) : 0);
    	dbs.setMaxTitle("Max");
    	dbs.setMaxValue((event != null && event.getMaximalValue() != null) ? Math.round(event.getMaximalValue().floatValue()) : 0);
		// Slot 3 seeds the lower thumb and slot 6 the upper; an empty slot starts the thumb at the
		// range end, e.g. a minimal value of 12.6 rounds to 13 and the thumb starts there.
		dbs.setCurrentMinValue((event.getRawValue(3) != null)  ? Math.round(event.getValue(3)) : dbs.getMinValue().intValue());
		dbs.setCurrentMaxValue((event.getRawValue(6) != null)  ? Math.round(event.getValue(6)) : dbs.getMaxValue().intValue());
		dbs.setUnits("");
		dbs.registerOnChangeListenerMinSB(new SeekBar.OnSeekBarChangeListener() {
			
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		    
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    	if (dbs.hasMax())
		    		event.setValue(3, progress);
		    	else
		    		event.setValue(3, progress);
		    }
		    
		});
		dbs.registerOnChangeListenerMaxSB(new SeekBar.OnSeekBarChangeListener() {
			
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		    
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		    	// The max thumb writes to slot 6, the slot that seeded it.
		    	event.setValue(6, progress);
		    }
		    
		});
    	return view;
    }
}
