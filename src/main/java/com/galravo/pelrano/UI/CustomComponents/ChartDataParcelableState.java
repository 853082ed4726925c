package com.galravo.pelrano.UI.CustomComponents;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.galravo.pelrano.Model.ChartDataPoint;

import java.util.Arrays;

/**
 * Saved view state holding an array of {@link ChartDataPoint}.
 * 
 */
class ChartDataParcelableState extends View.BaseSavedState {
	public static final Parcelable.Creator<ChartDataParcelableState> CREATOR = new Parcelable.Creator<ChartDataParcelableState>() {
		@Override
		public ChartDataParcelableState createFromParcel(Parcel in) {
			return new ChartDataParcelableState(in);
		}

		@Override
		public ChartDataParcelableState[] newArray(int size) {
			return new ChartDataParcelableState[size];
		}
	};

	private ChartDataPoint[] chartData;

	/**
	 * Creates a new {@link ChartDataParcelableState} instance with the
	 * specified data.
	 * 
	 * @param superState
	 *            the state of the superclass
	 * 
	 * @param data
	 *            the array of {@link ChartDataPoint} to store
	 */
	public ChartDataParcelableState(Parcelable superState, ChartDataPoint[] data) {
		super(superState);
		chartData = data;
	}

	/**
	 * Returns the saved {@link ChartDataPoint} array
	 * 
	 * @return the saved {@link ChartDataPoint} array
	 */
	public ChartDataPoint[] getChartData() {
		return chartData;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The superclass state is written first and the array second. The Parcel constructor must
		// read them in the same order.
		dest.writeArray(chartData);
	}

	public ChartDataParcelableState(Parcel in) {
		super(in);
		chartData = null;
		// The ChartDataPoint class loader is needed to unmarshal its instances. A null array stays
		// null.
		Object[] array = in.readArray(ChartDataPoint.class.getClassLoader());
		if (array != null) {
			// readArray returns Object[]. copyOf with the typed class converts it, and throws if
			// an element is not a ChartDataPoint.
			chartData = Arrays.copyOf(array, array.length, ChartDataPoint[].class);
		}
	}
}
