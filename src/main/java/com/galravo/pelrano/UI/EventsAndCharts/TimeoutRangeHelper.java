/*
 * Maps seek bar steps to millisecond durations and back for timeout settings, and formats
 * durations as H:mm. Subclasses supply the step size in minutes (getMaxMinutes), an offset in
 * steps (getMinValue) and the bar length (getMaxProgress). A duration in millis equals the
 * progress plus the offset, multiplied by the step size.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.galravo.pelrano.PelraNoApp;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public abstract class TimeoutRangeHelper {

    static SimpleDateFormat timeFormat =
            new SimpleDateFormat("H:mm", PelraNoApp.getInstance2().getAppConfig().getLocale());

    static {
        // UTC keeps the local zone offset out, so a duration formats as elapsed hours and minutes;
        // for example, 5,400,000 ms shows as 1:30.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public abstract int getMaxProgress();

    public abstract int getMinValue();

    public abstract int getMaxMinutes();

    public abstract void setCurrentValue(long millis);

    public int getMaxMillis() {
        return 60000 * this.getMaxMinutes();
    }

    public String formatTime(final long millis) {
        return timeFormat.format(millis);
    }

    /**
     * Apply slider value to control display
     * @param progress the new slider value
     * @param control the display to apply to
     * @return the resulting millis
     */
    public long applyProgress(final int progress, TextView control) {
        final long millis = toMillis(progress);
        control.setText(formatTime(millis));
        return millis;
    }

    public int toProgress(final long millis) {
        // Integer division drops any remainder smaller than a full step before the offset is
        // subtracted.
        return (int)((millis / this.getMaxMillis()) -  this.getMinValue());
    }

    public void bindSeekBar(long millis, final AppCompatSeekBar seekBar, final TextView control) {
        seekBar.setMax(this.getMaxProgress());
        // setMax runs first so the new progress is clamped against the updated range.
        seekBar.setProgress(toProgress(millis));
        control.setText(formatTime(millis));
    }

    public long toMillis(final int progress) {
        return (progress * this.getMaxMillis()) + (this.getMinValue() * this.getMaxMillis());
    }
}
