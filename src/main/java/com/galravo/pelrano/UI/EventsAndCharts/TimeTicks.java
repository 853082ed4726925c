/*
 * Converts between seek bar progress and durations. Each step lasts getMinutes, progress 0 stands
 * for getMinTick steps, and getMaxTick is the bar maximum. populateSeekBar sets a bar from a
 * stored duration, and changeProgress turns a position into milliseconds; both show the value as
 * hours and minutes.
 */
package com.galravo.pelrano.UI.EventsAndCharts;

import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.galravo.pelrano.PelraNoApp;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public abstract class TimeTicks {
	//abstract setters && getter
	public abstract int getMinutes(); // amount of minutes in one step
	public abstract void setMaxTick(long maxtMillis);
	public abstract int getMinTick(); // amount of steps added to tick 0
	public abstract int getMaxTick(); // amount of max steps
	
	public int getMillis() {
		return  this.getMinutes() * 60 * 1000;
	}

	public long getMaxMillis() {
		return ticksToMillis(this.getMaxTick());
	}
	
	/**
	 * Integer division drops partial steps: with 30 minute steps and a minimum of 1, 50 minutes
	 * gives 1 - 1 = progress 0.
	 */
	public int millisToTicks(long millis) {
		return (int)(millis / getMillis()) - getMinTick();
	}
	
	public long ticksToMillis(int  ticks) {
		return ticks * getMillis() + getMinTick() * getMillis();
	}
	
	public void  populateSeekBar(long   millis, AppCompatSeekBar seekBar, TextView  textView) {
		seekBar.setMax(getMaxTick());
		seekBar.setProgress(millisToTicks(millis));
		textView.setText(getFormattedValue(millis));
	}

	public long  changeProgress(int ticks, TextView  textView) {
		long millis = ticksToMillis(ticks);
		textView.setText(getFormattedValue(millis));
		return millis;
	}	
	
	// internal variables
	static SimpleDateFormat mDateFormat = new SimpleDateFormat("H:mm", PelraNoApp.getInstance2().getAppConfig().getLocale()) ;
	static {
		mDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ));
	}
	public String getFormattedValue(long millis) {
		return mDateFormat.format(millis);
	}
}
