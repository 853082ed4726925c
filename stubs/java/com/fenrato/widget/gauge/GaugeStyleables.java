// Stand-in for the gauge library's styleable index holder, missing from the tree's copy of the gauge:
// it points at the app's R, whose entries res/values/attrs_gauge.xml declares.
package com.fenrato.widget.gauge;

import com.pelephone.car_obd.R;

/**
 * The styleable arrays the gauge, its scales and its indicators read their XML attributes with,
 * and the index of each attribute in its array.
 */
public final class GaugeStyleables {
	private GaugeStyleables() {
	}

	// AbstractGauge
	public static final int[] GAUGE_STYLEABLE = R.styleable.AbstractGauge;
	public static final int TITLE_VERTICAL_OFFSET = R.styleable.AbstractGauge_titleVerticalOffset;
	public static final int TITLE_HORIZONTAL_OFFSET = R.styleable.AbstractGauge_titleHorizontalOffset;
	public static final int SUBTITLE_HORIZONTAL_OFFSET = R.styleable.AbstractGauge_subtitleHorizontalOffset;
	public static final int SUBTITLE_VERTICAL_OFFSET = R.styleable.AbstractGauge_subtitleVerticalOffset;
	public static final int FILL_COLOR = R.styleable.AbstractGauge_fillColor;

	// Scale and RadialScale
	public static final int[] SCALE_STYLEABLE = R.styleable.Scale;
	public static final int SCALE_MINIMUM = R.styleable.Scale_minimum;
	public static final int SCALE_MAXIMUM = R.styleable.Scale_maximum;
	public static final int SCALE_MAJOR_TICKS_COUNT = R.styleable.Scale_majorTicksCount;
	public static final int SCALE_MINOR_TICKS_COUNT = R.styleable.Scale_minorTicksCount;
	public static final int SCALE_LABELS_COUNT = R.styleable.Scale_labelsCount;
	public static final int RADIAL_SCALE_START_ANGLE = R.styleable.Scale_radialScaleStartAngle;
	public static final int RADIAL_SCALE_SWEEP_ANGLE = R.styleable.Scale_radialScaleSweepAngle;
	public static final int RADIAL_SCALE_RADIUS = R.styleable.Scale_radialScaleRadius;

	// AbstractIndicator, RangeIndicator and PointerIndicator
	public static final int[] INDICATOR_STYLEABLE = R.styleable.AbstractIndicator;
	public static final int STROKE_COLOR = R.styleable.AbstractIndicator_strokeColor;
	public static final int STROKE_WIDTH = R.styleable.AbstractIndicator_indicatorStrokeWidth;
	public static final int INDICATOR_FILL_COLOR = R.styleable.AbstractIndicator_indicatorFillColor;
	public static final int ANIMATED = R.styleable.AbstractIndicator_animated;
	public static final int ANIMATION_DURATION = R.styleable.AbstractIndicator_animationDuration;
	public static final int MINIMUM = R.styleable.AbstractIndicator_minimum;
	public static final int MAXIMUM = R.styleable.AbstractIndicator_maximum;
	public static final int ANIMATION_START_VALUE = R.styleable.AbstractIndicator_animationStartValue;
	public static final int LOCATION = R.styleable.AbstractIndicator_location;
	public static final int CAP = R.styleable.AbstractIndicator_cap;
	public static final int POINTER_LENGTH = R.styleable.AbstractIndicator_pointerLength;
	public static final int POINTER_BOTTOM_WIDTH = R.styleable.AbstractIndicator_pointerBottomWidth;
	public static final int POINTER_TOP_WIDTH = R.styleable.AbstractIndicator_pointerTopWidth;
	public static final int POINTER_CIRCLE_RADIUS = R.styleable.AbstractIndicator_pointerCircleRadius;
	public static final int POINTER_CIRCLE_INNER_RADIUS = R.styleable.AbstractIndicator_pointerCircleInnerRadius;
	public static final int POINTER_OFFSET = R.styleable.AbstractIndicator_pointerOffset;
	public static final int POINTER_CIRCLE_FILL_COLOR = R.styleable.AbstractIndicator_pointerCircleFillColor;
	public static final int POINTER_CIRCLE_STROKE_COLOR = R.styleable.AbstractIndicator_pointerCircleStrokeColor;
	public static final int POINTER_VALUE = R.styleable.AbstractIndicator_pointerValue;
	public static final int POINTER_ANIMATION_START_VALUE = R.styleable.AbstractIndicator_pointerAnimationStartValue;
}
