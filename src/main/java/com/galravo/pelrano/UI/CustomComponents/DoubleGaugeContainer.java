/*
 * Shows a measurement as two labelled values in a dual-gauge layout: the main formatted value and
 * the second formatted value. The text views are bound in onGaugeViewCreate, and every
 * setMeasurement call refills all four of them. Both labels default to the measurement type's
 * title text. setSubLabel overrides the main label and setLabel the secondary one, and each takes
 * effect at the next setMeasurement.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.TextBundleManager;

public class DoubleGaugeContainer extends AbstractPelephoneGaugeContainer
{
	protected TextView mTextViewSecondaryValue = null;
	private TextView mTextViewSecondaryLabel = null;
	protected TextView mTextViewMainValue = null;
	private TextView mTextViewMainLabel = null;
	private String mLabel = null;
	private String mSubLabel = null;

	public DoubleGaugeContainer(Context context)
	{
		super(context);
	}

	public DoubleGaugeContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DoubleGaugeContainer(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	protected String getLabel(Measurement measurement)
	{
		String result;
		if (mSubLabel == null)
			result = TextBundleManager.getInstance().getText2(measurement.getType().titleResourceID).toString();
		else
			result = mSubLabel;
		return result; 
	}

	public int getLayoutResource()
	{
		return R.layout.pelephone_gauge_container_dual_gauge;
	}

	/**
	 * Protected so that subclasses can supply other main and secondary strings.
	 */
	protected String getMainValueString()
	{
		return this.getMeasurement().getFormattedValue();
	}

	protected String getSecondaryLabel(Measurement measurement)
	{
		String result;
		if (this.mLabel == null)
			result = TextBundleManager.getInstance().getText2(measurement.getType().titleResourceID).toString();
		else
			result = this.mLabel;
		return result;
	}

	protected String getSecondaryValueString()
	{
		return this.getMeasurement().getFormattedValue2();
	}

    public void onGaugeViewCreate(View view)
    {
        mTextViewSecondaryValue = (TextView)view.findViewById(R.id.pg_tv_secondary_value);
        mTextViewSecondaryLabel = (TextView)view.findViewById(R.id.bg_tv_secondary_label);
        mTextViewMainValue = (TextView)view.findViewById(R.id.pg_tv_main_value);
        mTextViewMainLabel = (TextView)view.findViewById(R.id.bg_tv_main_label);
        // Reapplies the stored measurement now that the views exist, filling any text that was
        // skipped earlier.
        setMeasurement(getMeasurement());
    }

	public void setLabel(String label)
	{
		this.mLabel = label;
	}

	public void setMeasurement(Measurement measurement)
	{
		super.setMeasurement(measurement);
		// A NullPointerException, such as when the views are not bound yet or the measurement is
		// null, is swallowed. Views set before the failing line keep their new text.
		try
		{
			mTextViewMainValue.setText(getMainValueString());
			mTextViewMainLabel.setText(getLabel(measurement));
			mTextViewSecondaryValue.setText(getSecondaryValueString());
			mTextViewSecondaryLabel.setText(getSecondaryLabel(measurement));
		}
		catch (NullPointerException e){}
	}

	public void setSubLabel(String label)
	{
		this.mSubLabel = label;
	}

}
