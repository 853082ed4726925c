/*
 * Base for radial gauge views that keeps a GaugeConfiguration and a Measurement, rebuilds its
 * scales during layout, and leaves scale creation (initializeScale) and value display
 * (updateValues) to subclasses. setConfig marks the gauge changed and requests layout. The next
 * onLayout then removes all scales, calls initializeScale, sets isInitialized and calls
 * updateValues. Until that first rebuild, setValue, setMeasurement and setAnalog only store their
 * data, because they call updateValues only once isInitialized is true. The nested Scale draws its
 * own arc and labels instead of the base scale's, and helpers build a rotated sweep gradient for
 * indicators and fit a text size to a box.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.fenrato.widget.gauge.RadialGauge;
import com.fenrato.widget.scales.RadialScale;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;

import logging.LogWriter;

import java.util.logging.Level;

abstract public class AbstractCustomTelerikRadRadialGauge extends RadialGauge {

    private GaugeConfiguration config = new GaugeConfiguration();
	private Measurement mesurement = new Measurement();
	/**
	 * Set true by _init on the first layout rebuild; until then the setters skip updateValues.
	 */
	protected boolean isInitialized = false;
	/**
	 * Set by setConfig and cleared by onLayout after the rebuild, so a config change rebuilds the
	 * scales even when the layout bounds did not change.
	 */
	private boolean _changed = false;

	/**
	 * Radial scale that keeps the base scale's line and labels switched off and draws both itself
	 * in onDraw, so the line can be inset by lineOffset and label text can come from an
	 * ILabelFormatter.
	 */
	public static class Scale extends RadialScale {
		private boolean isToDrawLabels = false;
		private ILabelFormatter iLabelFormatter = null;
        private boolean isLineVisible = false;
        private float lineOffset = 0.0f;

		public Scale(Context context) {
			super(context);
		}

		public Scale(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public Scale(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setLabelFormatter(ILabelFormatter iLabelFormatter) {
			this.iLabelFormatter = iLabelFormatter;
		}

        /**
         * Stores the flag for drawLabels instead of passing it to the base, which keeps its own
         * labels off through isLabelsVisible.
         */
        @Override
        public void setLabelsVisible(boolean isToDrawLabels) {
            this.isToDrawLabels = isToDrawLabels;
        }

        // Labels are drawn by this class, not by the base scale
        @Override
        public boolean isLabelsVisible() {
            return false;
        }

        public boolean isToDrawLabels() {
            return isToDrawLabels;
        }

        /**
         * Forces the base field lineVisible to false so the base scale draws no line; the flag
         * kept here decides whether onDraw draws the arc.
         */
        @Override
        public void setLineVisible(boolean isLineVisible) {
            lineVisible = false;
            this.isLineVisible = isLineVisible;
        }

        @Override
        public boolean isLineVisible() {
            return isLineVisible;
        }

        /**
         * Inset of the arc from the scale radius, in the same units as getRadius and converted
         * with getOnScreenValue; 0 means a fixed inset of 2 pixels.
         */
        public void setLineOffset(float lineOffset) {
            this.lineOffset = lineOffset;
        }

        public float getLineOffset() {
            return lineOffset;
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            float appliedOffset = lineOffset == 0.0f ? 2.0f : getOnScreenValue(lineOffset);

            float radius  = getOnScreenValue(getRadius()) - appliedOffset;

            PointF scalePosition = new PointF((getLeft() + getRight()) / 2, (getTop() + getBottom()) / 2);

            // The arc spans the scale's own start and sweep angles, uses the base stroke paint and
            // draws no lines to the centre (useCenter false).
            if (isLineVisible) {
                canvas.drawArc(new RectF(scalePosition.x - radius, scalePosition.y - radius, scalePosition.x + radius, scalePosition.y + radius),
                        getStartAngle(), getSweepAngle(), false, strokePaint);
            }
            drawLabels(canvas);
        }

        /**
         * Places labelsCount labels evenly from minimum to maximum, each at the angle getLocation
         * returns for its value. With minimum 0, maximum 100 and labelsCount 5 the step is 25,
         * giving 0, 25, 50, 75 and 100.
         */
        private void drawLabels(Canvas canvas) {
            if (isToDrawLabels()) {
                Rect textBounds = new Rect();

                Point center = new Point((this.getRight() - this.getLeft()) / 2, (this.getBottom() - this.getTop()) / 2);

                double step = ((maximum - minimum) / (labelsCount - 1));
                for (int i = 0; i < labelsCount; i++) {

                    double value = (float) (minimum + i * step);
                    double interval = getLocation((float) value);
                    double sin = Math.sin(Math.toRadians(interval));
                    double cos = Math.cos(Math.toRadians(interval));
                    String format;
                    // Without a formatter, the base labelsFormat pattern is applied with the app's
                    // locale; a formatter receives the label index and value instead.
                    if (iLabelFormatter == null)
                        format = String.format(PelraNoApp.getInstance2().getAppConfig().getLocale(),  this.labelsFormat, (float) value);
                    else
                        format = iLabelFormatter.onLabelFormat(i, (float) value);

                    this.labelsPaint.getTextBounds(format, 0, format.length(), textBounds);
                    float offset = this.getOnScreenValue(this.labelsOffset);
                    float scaleRadius = this.getOnScreenValue(this.getRadius());
                    float radius = scaleRadius - offset;
                    // Labels sit inside the scale radius by labelsOffset, unless the layout mode
                    // is OUTER, in which case they sit outside it by the same amount.
                    if (this.labelsLayoutMode == com.fenrato.widget.scales.LabelPlacement.OUTER) {
                        radius = scaleRadius + offset;
                    }

                    // Subtracting half the text width and adding half its height centres the text
                    // on the point at that radius and angle.
                    canvas.drawText(format, (float) ((double) center.x + cos * (double) radius - (double) ((float) textBounds.width() / 2.0F)), (float) ((double) center.y + sin * (double) radius + (double) ((float) textBounds.height() / 2.0F)), this.labelsPaint);
                }
            }
        }

    }

	public AbstractCustomTelerikRadRadialGauge(Context context) {
		super(context);
	}

	/**
	 * Applies config at once, which marks the gauge changed and requests layout.
	 */
	public AbstractCustomTelerikRadRadialGauge(Context context, GaugeConfiguration config) {
        super(context);
		setConfig(config);
	}

	public AbstractCustomTelerikRadRadialGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AbstractCustomTelerikRadRadialGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GaugeConfiguration getConfig() {
		return config;
	}

    public MeasurementType getGaugeType() {
        return getConfig().getMeasurementType();
    }

	public Measurement getMeasurement() {
		return mesurement;
	}

	/**
	 * Scales a fraction by half the smaller measured side. length / 2 is integer division, so a
	 * 301×400 view gives 150, and a fraction of 0.8 gives 120.
	 */
	public float getOnScreenValue(float percentage) {
		int length = Math.min(getMeasuredWidth(), getMeasuredHeight());
		return length / 2 * percentage;
	}

	public Float getValue() {
		return getMeasurement().getValue();
	}

    protected String getValueAsString() {
        return getMeasurement().getFormattedValue();
    }

	public boolean isAnalog() {
		return this.getConfig().isAnalogActive();
	}

	protected abstract void initializeScale();

	/**
	 * Hook that setConfig calls with the previous and the new config after storing the new one; it
	 * does nothing here.
	 */
	public void onConfigChanged(GaugeConfiguration oldConfig, GaugeConfiguration config) {
    }

	/**
	 * The rebuild runs before super.onLayout so the new scales take part in this layout pass.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (_changed || changed) {
			_init();
			updateValues();
			_changed = false;
		}
		super.onLayout(changed, l, t, r, b);
    }

	/**
	 * Builds a sweep gradient whose start is turned to the scale's end angle: start 135 and sweep
	 * 270 give 405 % 360 = 45 degrees. The first colour and the first position are repeated at the
	 * front of their arrays, so each array grows by one. Positions, when given, must have one
	 * entry per colour, as SweepGradient requires. The gradient is built at the origin, rotated
	 * and then translated to (cx, cy), so the rotation happens about the centre. With a null scale
	 * the arrays are used unchanged and no rotation is applied.
	 */
	protected SweepGradient prepareIndicatorGradient(RadialScale radialScale, float cx, float cy, int[] colors, float[] positions) {

		if (radialScale == null) {
			LogWriter.logDefault(Level.WARNING, "Scale is null, will return default SweepGradient");
			return new SweepGradient(cx, cy, colors, positions);
		}

		Rect scaleRect = new Rect();
		radialScale.getDrawingRect(scaleRect);

		float endAngle = (radialScale.getStartAngle() + radialScale.getSweepAngle()) % 360;
		radialScale.getStartAngle();

		int[] _colorArray = new int[colors.length + 1];
		System.arraycopy(colors, 0, _colorArray, 1, colors.length);
		_colorArray[0] = colors[0];

		float[] _positionArray = null;
		if (positions != null) {
			_positionArray = new float[positions.length + 1];
			System.arraycopy(positions, 0, _positionArray, 1, positions.length);
			_positionArray[0] = positions[0];
		}


		SweepGradient sweepGradient = new SweepGradient(0f, 0f, _colorArray, _positionArray);

		Matrix matrix = new Matrix();
		matrix.postRotate(endAngle);
		matrix.postTranslate(cx, cy);

		sweepGradient.setLocalMatrix(matrix);

		return sweepGradient;
	};

	/**
	 * Updates the config's analog flag and, once initialized, redraws the values through
	 * updateValues.
	 */
	public void setAnalog(boolean isAnalog) {
		getConfig().setAnalog(isAnalog);
		if (isInitialized)
			updateValues();
	}
	
	/**
	 * Stores the new config and calls onConfigChanged with the old and new configs. It then sets
	 * _changed and requests layout, so the next onLayout rebuilds the scales and the values.
	 */
	public void setConfig(GaugeConfiguration config) {
		GaugeConfiguration oldConfig = this.config;
		this.config = config;
		onConfigChanged(oldConfig, config);
        this.config = config;
        _changed = true;
        this.requestLayout();

	}

	public void setMeasurement(Measurement mesurement) {
		this.mesurement = mesurement;
		if (isInitialized)
			updateValues();
	}

	public void setValue(Float value) {
		getMeasurement().setValue(value);
		if (isInitialized)
			updateValues();
	}

	/**
	 * Flips the analog flag in the config only; unlike setAnalog, it does not call updateValues.
	 */
	public void toggleAnalog() {
		getConfig().setAnalog(!isAnalog());
	}
	
	abstract protected void updateValues();
	
	private void _initializeScales() {
		removeAllScales();
		initializeScale();
	}

    /**
     * Clears and recreates the scales, marks the gauge initialized, and returns whether it was
     * already initialized before this call.
     */
    private boolean _init() {
    	boolean inited = isInitialized;
		_initializeScales();
		isInitialized = true;
		return inited;
    }
    
    /**
     * Changes textPaint's size in place, in steps of 0.5, until the fit of testString in bounds
     * changes, and returns that size. Spaces become '0' so they are measured with a digit's width.
     * Both rectangles are moved to (0, 0), so only width and height are compared. If the text fits
     * at size 20 and still fits at 20.5, growth stops at 21, the first size that no longer fits;
     * text that overflows shrinks until the first size that fits. Empty bounds or an empty string
     * return 0 and leave the paint unchanged.
     */
    protected float getAdjustedTextSize(TextPaint textPaint, String testString, Rect bounds) {
        if (bounds.height() < 1
                || bounds.width() < 1
                || TextUtils.isEmpty(testString))
            return 0;
        Rect boundsClone = new Rect(bounds);
        boundsClone.offsetTo(0, 0);
        Rect testBounds = new Rect();
        testString = testString.replaceAll(" ", "0");
        textPaint.getTextBounds(testString, 0, testString.length(), testBounds);
        testBounds.offsetTo(0, 0);
        float htSizeDiff = (float) -0.5;
        if (boundsClone.contains(testBounds)) // test string smaller than actual bounds
            htSizeDiff = .5F;
        do {
            textPaint.setTextSize(textPaint.getTextSize() + htSizeDiff);
            textPaint.getTextBounds(testString, 0, testString.length(), testBounds);
            testBounds.offsetTo(0, 0);
        } while ((htSizeDiff < 0) != (boundsClone.contains(testBounds)));
        return textPaint.getTextSize();
    }

	/**
	 * Supplies label text for Scale.drawLabels from the label index (counting from 0) and the
	 * label's value.
	 */
	interface ILabelFormatter {
		String onLabelFormat(int i, float v);
	}
}
