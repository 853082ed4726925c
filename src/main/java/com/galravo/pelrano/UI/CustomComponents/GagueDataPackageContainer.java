/*
 * Gauge container for data-package usage: it supplies the data gauge layout and loads its
 * configuration from the GaugeManager singleton for DATA, or for DATA_ROAMING when built with
 * roaming set. Only the boolean constructor can select roaming; the attribute-based constructors
 * keep the DATA default from the field initializer.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.GaugeManager;
import com.galravo.pelrano.Model.MeasurementType;

public class GagueDataPackageContainer extends BasicGaugeContainer {
	
	private MeasurementType type = MeasurementType.DATA;
	
	public GagueDataPackageContainer(Context context) {
		this(context,false);
	}
	
	public GagueDataPackageContainer(Context context, boolean roaming) {
		super(context);
		type = roaming?MeasurementType.DATA_ROAMING:type;
		_init();
	}
	
	public GagueDataPackageContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init();
	}

	public GagueDataPackageContainer(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		_init();
	}
	
	@Override
	public int getLayoutResource() {
		return R.layout.pelephone_gauge_container_data;
	}


	private void _init()
	{
		setConfig(GaugeManager.getInstance().getConfiguration(type));
	}	
}
