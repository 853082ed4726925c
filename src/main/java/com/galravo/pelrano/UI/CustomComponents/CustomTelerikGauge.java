/*
 * Builds a radial gauge from its GaugeConfiguration in analog or digital form. Analog draws ticks,
 * labels, a needle and colored bands. Digital draws a closed gray circle and an optional yellow
 * arc from the minimum up to the current value, and shows the value as title text. initializeScale
 * composes the scale, adds it and sets the titles; updateValues removes every scale and repeats
 * that, replacing needle and barIndicator. setValue forwards the value to whichever of those
 * exists.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenrato.widget.indicators.b_2;
import com.fenrato.widget.indicators.d_2;
import com.fenrato.widget.indicators.e_2;
import com.fenrato.widget.scales.a_2;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.TextBundleManager;

import app.styles.StyleableAttrIds;

public class CustomTelerikGauge extends AbstractCustomTelerikRadRadialGauge
{
	private static final String textSubTitleSizeSampler = "0000000000";
	private static final String textTitleSizeSampler = "0000000000";

	private e_2 needle = null;
	
	private a_2 scale = null;
	private d_2 barIndicator = null;
	
	/**
	 * Steps the paint's text size by 0.5 until the sample's width crosses maxAllowedWidth. It
	 * grows or shrinks according to the first measurement, changes the paint in place and returns
	 * the last size tried. Example: a sample 100 wide against a limit of 90 shrinks in half steps
	 * until it is 90 or less. Analog mode or a non-positive width leaves the size alone, and a
	 * zero-width sample stops the loop.
	 */
	private float adjustTextSizeIfNeeded(TextView textView, float maxAllowedWidth, String sampleText)
	{
		float f = textView.getTextSize();
		if ((!isAnalog()) && (maxAllowedWidth > 0.0F))
		{
			Paint paint = textView.getPaint();
			Rect rect = new Rect();
			paint.getTextBounds(sampleText, 0, sampleText.length(), rect);

			boolean growing = rect.width() < maxAllowedWidth;
			while ((rect.width() > 0) && 
					  (((growing) && (rect.width() < maxAllowedWidth)) || 
					  ((!growing) && (rect.width() > maxAllowedWidth))))
			{
				f = paint.getTextSize() + (growing ? 1 : -1) * 0.5F;
				paint.setTextSize(f);
				paint.getTextBounds(sampleText, 0, sampleText.length(), rect);
			}
		}
		return f;
	}
	
	private static d_2 composeBarIndicator(Context context, float minimum, float maximum, int color)
	{
		d_2 arcIndicator = new d_2(context);
		arcIndicator.setMinimum(minimum);
		arcIndicator.setMaximum(maximum);
		arcIndicator.setFillColor(color);

		return arcIndicator;
	}
	
	/**
	 * Splits the type's range into equal bands, one per color: 0 to 9000 with three colors gives
	 * 0-3000, 3000-6000 and 6000-9000.
	 */
	private static void populateBarIndicatorWithEvenShares(Context context, com.fenrato.widget.scales.b_2 s, MeasurementType m, int[] c)
	{
		final float share = (m.maxValue - m.minValue) / c.length;
		for (int i=0; i<c.length; i++)
			s.addIndicator(composeBarIndicator(context, m.minValue + (share * i), m.minValue + (share * (i+1)), c[i]));
	}

	private a_2 composeScale(Context context) 
	{
		a_2 scale = new a_2(context);

		scale.setMinimum(getConfig().getMeasurementType().minValue);
		scale.setMaximum(getConfig().getMeasurementType().maxValue);
		scale.setLineVisible(false);

		if (isAnalog())
		{
			scale.setMajorTicksCount(getConfig().getMeasurementType().majorTicks);
			scale.setMinorTicksCount(getConfig().getMeasurementType().minorTicks);
			scale.setLabelsCount(getConfig().getMeasurementType().majorTicks);
			scale.setTicksOffset(getConfig().getMeasurementType().minValue);

			needle = new e_2(context);
			needle.setValue(getValue());
			scale.addIndicator(needle);
			
			// RPM and ENGINE_TEMP get gray, blue and red thirds; every other type gets one gray
			// band over the whole range.
			switch (getConfig().getMeasurementType()) {
				case RPM:
				case ENGINE_TEMP: {
					int c[]= {Color.GRAY, Color.BLUE, Color.RED};
					populateBarIndicatorWithEvenShares(context, scale, getConfig().getMeasurementType(), c);
					break;
				}
				default: {
					int c[]= {Color.GRAY};
					populateBarIndicatorWithEvenShares(context, scale, getConfig().getMeasurementType(), c);
				}
			}
		}
		else 
		{
			scale.setLineVisible(false);
			scale.setTicksVisible(false);
			scale.setLabelsVisible(false);

			scale.setStrokeColor(Color.GRAY);
			scale.setStrokeWidth(6);
			// A start of -90 with a sweep of 360 makes the gray track a closed circle.
			scale.setStartAngle(-90);
			scale.setSweepAngle(360);
			
			new d_2(getContext());
			
			d_2 fillArcIndicator = new d_2(context);
			fillArcIndicator.setMinimum(getConfig().getMeasurementType().minValue);
			fillArcIndicator.setMaximum(getConfig().getMeasurementType().maxValue);
			fillArcIndicator.setFillColor(Color.GRAY);
			fillArcIndicator.setBarWidth(fillArcIndicator.getBarWidth() + 0.04F);
			scale.addIndicator(fillArcIndicator);

			if (getConfig().hasDigitalScaleIndicator())
			{
				// Its maximum is the current value, so the arc ends at the reading, and setValue
				// keeps it in step. When the digital indicator is off, this field is not
				// reassigned, which is why setValue also checks the configuration.
				barIndicator = new d_2(context);
				barIndicator.setMinimum(getConfig().getMeasurementType().minValue);
				barIndicator.setMaximum(getValue());
				barIndicator.setLocation(0.98F);
				barIndicator.setCap(b_2.ROUND);
				barIndicator.setFillColor(Color.YELLOW);
				scale.addIndicator(barIndicator);
			}
		}

		return scale;
	}
	
	/**
	 * Reads the attribute at index 1 as analog mode, index 0 as the digital indicator flag and
	 * index 3 as the starting value, each falling back to the current setting.
	 */
	private void _initWithXml(TypedArray typedArray)
	{
		getConfig().setAnalog(typedArray.getBoolean(1, getConfig().isAnalogActive()));
		getConfig().setDigitalScaleIndicatorAvailable(typedArray.getBoolean(0, getConfig().hasDigitalScaleIndicator()));
		setValue(typedArray.getFloat(3, getValue()));
	}

	/**
	 * In digital mode the title's text is set twice and ends as the formatted value. In both modes
	 * the subtitle ends as the type's display name, which is set after the branch.
	 */
	private void prepareTitles() 
	{
		if (isAnalog()) 
		{
			setTitleVerticalOffset(80F);
			getTitle().setText(TextBundleManager.getInstance().getText2(this.getConfig().getMeasurementType().titleResourceID));
			getSubtitle().setText(getMeasurement().getType().getDisplayName());
		}
		else
		{
			getTitle().setTextColor(Color.RED);
			getTitle().setText(TextBundleManager.getInstance().getText2(this.getConfig().getMeasurementType().titleResourceID));
			getTitle().setShadowLayer(0.5F, 0.2F, 0.3F, 0xff000000); 
			getTitle().setText(getValueAsString());

			getSubtitle().setTextColor(Color.GRAY);
			getSubtitle().setTextSize(16);
			getSubtitle().setText(getValueAsString());
		}
		getSubtitle().setText(getMeasurement().getType().getDisplayName());
	}

	public CustomTelerikGauge(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	public CustomTelerikGauge(Context context, GaugeConfiguration configuration)
	{
		super(context, configuration);
	}

	/**
	 * Reads styled attributes only after the base constructor has run, since _initWithXml writes
	 * into getConfig(). The TypedArray is recycled even if reading fails.
	 */
	public CustomTelerikGauge(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrIds.attrIds63, defStyleAttr, 0);
		if (typedArray != null)
		{
			try
			{
				_initWithXml(typedArray);
			}
			finally
			{
				typedArray.recycle();
			}
		}
	}

	@Override
	protected void initializeScale()
	{
		scale = composeScale(getContext());
		addScale(scale);
		prepareTitles();
	}

	public boolean isIndicatorScaleAvailable()
	{
		return getConfig().hasDigitalScaleIndicator();
	}

	/**
	 * Fits text to the smaller padded side. For example, 400x300 with 20 padding all round leaves
	 * 360x260, so the title targets a width of 234 and the subtitle 156.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
		float minSide = Math.min(measuredWidth, measuredHeight);
		adjustTextSizeIfNeeded(getTitle(), minSide * 0.9F, textTitleSizeSampler);
		adjustTextSizeIfNeeded(getSubtitle(), minSide * 0.6F, textSubTitleSizeSampler);
	}

	/**
	 * Rebuilds the scale so that the yellow arc is added or removed straight away.
	 */
	public void setDigitalScaleIndicatorAvailable(boolean available)
	{
		getConfig().setDigitalScaleIndicatorAvailable(available);
		updateValues();
	}

	/**
	 * super.setValue runs first so that getValue() already returns the new value. Before
	 * initializeScale creates them, the needle and the bar are null and are skipped.
	 */
	public void setValue(float value)
	{
		super.setValue(value);
		if (isAnalog())
		{
			if (needle != null)
				needle.setValue(getValue());
		}
		else
		{
			if ((getConfig().hasDigitalScaleIndicator()) && (barIndicator != null))
				barIndicator.setMaximum(value);
			getTitle().setText(getValueAsString());
		}
	}

	protected void updateValues()
	{
		removeAllScales();
		initializeScale();
	}
	
}
