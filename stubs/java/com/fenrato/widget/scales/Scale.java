// Stand-in for the gauge library's scale base class, missing from the tree's copy of the gauge:
// only the members RadialScale, the indicators, AbstractGauge and the app's gauges use.
package com.fenrato.widget.scales;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.fenrato.widget.gauge.AbstractGauge;
import com.fenrato.widget.gauge.GaugeStyleables;
import com.fenrato.widget.indicators.AbstractIndicator;

import java.util.ArrayList;

/**
 * A value range from minimum to maximum with its ticks and labels. The subclass maps values to
 * screen positions and draws them; the scale holds the indicators as child views, each laid out
 * over the whole scale.
 */
public abstract class Scale extends ViewGroup {
	protected float minimum;
	protected float maximum;

	protected int majorTicksCount;
	protected int minorTicksCount;
	protected float majorTicksLength;
	protected float majorTicksWidth;
	protected float minorTicksLength;
	protected float minorTicksWidth;
	protected int majorTicksStrokeColor;
	protected Paint majorTicksStrokePaint;
	protected Paint majorTicksFillPaint;
	protected Paint minorTicksStrokePaint;
	protected Paint minorTicksFillPaint;
	protected boolean ticksVisible;
	protected float ticksOffset;
	protected TickPlacement ticksLayoutMode;

	protected int labelsCount;
	protected Paint labelsPaint;
	protected String labelsFormat;
	protected float labelsOffset;
	protected LabelPlacement labelsLayoutMode;
	protected boolean labelsVisible;

	protected boolean lineVisible;
	protected Paint strokePaint;

	protected ArrayList<AbstractIndicator> indicators;
	protected AbstractGauge owner;

	public Scale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

		Theme theme = context.getTheme();
		TypedArray xmlValues = theme.obtainStyledAttributes(attrs, GaugeStyleables.SCALE_STYLEABLE, defStyle, 0);
		try {
			initWithXml(xmlValues);
		} finally {
			xmlValues.recycle();
		}
	}

	/**
	 * The angle, or position, of the value on the scale.
	 */
	public abstract float getLocation(float value);

	/**
	 * The length in pixels of a fraction of the scale's size.
	 */
	public abstract float getOnScreenValue(float value);

	/**
	 * Sets the defaults. Runs before initWithXml and before a subclass's field initializers, so it
	 * sets fields and calls no overridable setter.
	 */
	protected void init() {
		// ViewGroup skips onDraw by default.
		setWillNotDraw(false);
		indicators = new ArrayList<AbstractIndicator>();

		float density = getResources().getDisplayMetrics().density;
		minimum = 0;
		maximum = 100;

		majorTicksCount = 6;
		minorTicksCount = 4;
		majorTicksLength = 8 * density;
		majorTicksWidth = 2 * density;
		minorTicksLength = 4 * density;
		minorTicksWidth = 1 * density;
		majorTicksStrokeColor = Color.DKGRAY;
		majorTicksStrokePaint = newPaint(Paint.Style.STROKE, majorTicksStrokeColor);
		majorTicksFillPaint = newPaint(Paint.Style.FILL, Color.DKGRAY);
		minorTicksStrokePaint = newPaint(Paint.Style.STROKE, Color.GRAY);
		minorTicksFillPaint = newPaint(Paint.Style.FILL, Color.GRAY);
		ticksVisible = true;
		ticksOffset = 0;
		ticksLayoutMode = TickPlacement.INNER;

		labelsCount = 6;
		labelsPaint = newPaint(Paint.Style.FILL, Color.DKGRAY);
		labelsPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		labelsFormat = "%.0f";
		labelsOffset = 0.15f;
		labelsLayoutMode = LabelPlacement.INNER;
		labelsVisible = true;

		lineVisible = true;
		strokePaint = newPaint(Paint.Style.STROKE, Color.DKGRAY);
		strokePaint.setStrokeWidth(1 * density);
	}

	private static Paint newPaint(Paint.Style style, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(style);
		paint.setColor(color);
		return paint;
	}

	protected void initWithXml(TypedArray values) {
		minimum = values.getFloat(GaugeStyleables.SCALE_MINIMUM, minimum);
		maximum = values.getFloat(GaugeStyleables.SCALE_MAXIMUM, maximum);
		majorTicksCount = values.getInteger(GaugeStyleables.SCALE_MAJOR_TICKS_COUNT, majorTicksCount);
		minorTicksCount = values.getInteger(GaugeStyleables.SCALE_MINOR_TICKS_COUNT, minorTicksCount);
		labelsCount = values.getInteger(GaugeStyleables.SCALE_LABELS_COUNT, labelsCount);
	}

	public void addIndicator(AbstractIndicator indicator) {
		indicator.setScale(this);
		indicators.add(indicator);
		addView(indicator);
		// The gauge lays its scales out without measuring them, so a scale whose size is
		// unchanged gets no new layout pass: the indicator is laid out here.
		indicator.layout(0, 0, getWidth(), getHeight());
	}

	public void removeAllIndicators() {
		for (AbstractIndicator indicator : indicators) {
			indicator.setScale(null);
		}
		indicators.clear();
		removeAllViews();
	}

	/**
	 * Starts the animation of each animated indicator.
	 */
	public void animateIndicators() {
		for (AbstractIndicator indicator : indicators) {
			if (indicator.isAnimated()) {
				indicator.startAnimation();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	/**
	 * Redraws the scale and its indicators, whose drawing depends on the scale's range.
	 */
	public void requestRender() {
		invalidate();
		for (AbstractIndicator indicator : indicators) {
			indicator.requestRender();
		}
	}

	public void setOwner(AbstractGauge owner) {
		this.owner = owner;
	}

	public float getMinimum() {
		return minimum;
	}

	public void setMinimum(float minimum) {
		this.minimum = minimum;
		requestRender();
	}

	public float getMaximum() {
		return maximum;
	}

	public void setMaximum(float maximum) {
		this.maximum = maximum;
		requestRender();
	}

	public int getMajorTicksCount() {
		return majorTicksCount;
	}

	public void setMajorTicksCount(int count) {
		majorTicksCount = count;
		requestRender();
	}

	public void setMinorTicksCount(int count) {
		minorTicksCount = count;
		requestRender();
	}

	public int getMajorTicksStrokeColor() {
		return majorTicksStrokeColor;
	}

	public void setMajorTicksStrokeColor(int color) {
		majorTicksStrokeColor = color;
		majorTicksStrokePaint.setColor(color);
		requestRender();
	}

	public void setMajorTicksFillColor(int color) {
		majorTicksFillPaint.setColor(color);
		requestRender();
	}

	public void setTicksVisible(boolean visible) {
		ticksVisible = visible;
		requestRender();
	}

	public boolean isLabelsVisible() {
		return labelsVisible;
	}

	public void setLabelsVisible(boolean visible) {
		labelsVisible = visible;
		requestRender();
	}

	public void setLabelsCount(int count) {
		labelsCount = count;
		requestRender();
	}

	public void setLabelsOffset(float offset) {
		labelsOffset = offset;
		requestRender();
	}

	public void setLabelsColor(int color) {
		labelsPaint.setColor(color);
		requestRender();
	}

	public Paint getLabelsPaint() {
		return labelsPaint;
	}

	public void setLabelsPaint(Paint paint) {
		labelsPaint = paint;
		requestRender();
	}

	public void setLabelsLayoutMode(LabelPlacement mode) {
		labelsLayoutMode = mode;
		requestRender();
	}

	public boolean isLineVisible() {
		return lineVisible;
	}

	public void setLineVisible(boolean visible) {
		lineVisible = visible;
		requestRender();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		requestRender();
	}

	public void setStrokeWidth(float width) {
		strokePaint.setStrokeWidth(width);
		requestRender();
	}
}
