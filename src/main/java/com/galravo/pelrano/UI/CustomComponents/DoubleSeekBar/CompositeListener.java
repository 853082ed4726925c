/*
 * Fans out each SeekBar change callback to every listener added through registerListener, in the
 * order they were added, so one seek bar can feed several handlers through its single listener
 * slot.
 */
package com.galravo.pelrano.UI.CustomComponents.DoubleSeekBar;

import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("CanBeFinal")
class CompositeListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Duplicates are kept, so a listener registered twice is called twice per event; with no
     * listeners registered, every callback does nothing.
     */
    private List<SeekBar.OnSeekBarChangeListener> registeredListeners =
            new ArrayList<SeekBar.OnSeekBarChangeListener>();

    public CompositeListener() {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        for (SeekBar.OnSeekBarChangeListener listener : registeredListeners) {
            listener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        for (SeekBar.OnSeekBarChangeListener listener : registeredListeners) {
            listener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        for (SeekBar.OnSeekBarChangeListener listener : registeredListeners) {
            listener.onStopTrackingTouch(seekBar);
        }
    }

    public void registerListener(SeekBar.OnSeekBarChangeListener listener) {
        this.registeredListeners.add(listener);
    }
}
