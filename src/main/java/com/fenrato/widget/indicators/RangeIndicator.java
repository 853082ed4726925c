package com.fenrato.widget.indicators;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.fenrato.widget.gauge.GaugeStyleables;

/**
 * An indicator spanning minimum to maximum. drawMaximum is the end actually drawn, and it trails
 * maximum while an animation runs.
 */
public abstract class RangeIndicator extends AbstractIndicator {
	private boolean animationRunning;
	protected float animationStartValue;
	protected float barWidth;
	protected CapStyle cap;
	protected float drawMaximum;
	private boolean didSetAnimationStart;
	protected float location;
	protected float maximum;
	protected float minimum;

	/**
	 * Initializes a new RangeIndicator in the specified context.
	 *
	 * @param context the view's context.
	 */
	public RangeIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public float getAnimationStartValue() {
		return animationStartValue;
	}

	/**
	 * When indicators are configured to use a value axis with discrete tick values, they can anchor themselves to the axis by setting their Location property to a tick value.
	 * This property determines the thickness of the bar in that case. This property should be ignored if the indicator uses a value axis with continous values.
	 *
	 * @return the thickness of the bar in terms of the tick difference between ticks on the indicator value axis.
	 */
	public float getBarWidth() {
		return barWidth;
	}

	/**
	 * Gets a value indicating the style in which the ends of this indicator are drawn.
	 */
	public CapStyle getCap() {
		return cap;
	}

	/**
	 * When indicators are configured to use a value axis with discrete tick values, they can anchor themselves to the axis by setting their Location property to a tick value.
	 * That is interpreted as the center of the bar's thickness. This property should be ignored if the indicator uses a value axis with continous values.
	 */
	public float getLocation() {
		return location;
	}

	/**
	 * Gets a float value indicating the end value of the indicator.
	 */
	public float getMaximum() {
		return maximum;
	}

	/**
	 * Gets a float value indicating the start value of the indicator.
	 */
	public float getMinimum() {
		return minimum;
	}

	/**
	 * The common portion of the XML-constructor implementation.
	 */
	@Override
	protected void init() {
		super.init();
		// Initialize state.
		minimum = 0f;
		maximum = 0f;
		location = 1.0f;
		cap = CapStyle.EDGE;
	}

	/**
	 * Do implementation-specific initialization from the values supplied to the constructor
	 * via its AttributeSet parameter. This is called once at construction time, when the
	 * styled attributes could be obtained.
	 *
	 * @param values The TypedArray containing the defined values associated with the string keys passed to the constructor in its AttributeSet parameter.
	 */
	@Override
	protected void initWithXml(TypedArray values) {
		super.initWithXml(values);
		// Each default is the value init set, so attributes missing from XML keep those values.
		maximum = values.getFloat(GaugeStyleables.MAXIMUM, maximum);
		drawMaximum = maximum;
		minimum = values.getFloat(GaugeStyleables.MINIMUM, minimum);
		animationStartValue = values.getFloat(GaugeStyleables.ANIMATION_START_VALUE, 0.0f);
		location = values.getFloat(GaugeStyleables.LOCATION, location);
		// CAP is read as a float. Exactly 0 selects ROUND; any other value, including the default
		// 1, selects EDGE.
		float capStyle = values.getFloat(GaugeStyleables.CAP, 1.0f);
		if (capStyle == 0) {
			cap = CapStyle.ROUND;
		} else {
			cap = CapStyle.EDGE;
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());
		minimum = ss.savedMinimum;
		maximum = ss.savedMaximum;
		animationStartValue = ss.savedAnimationStartValue;
		// drawMaximum is not saved. It is rebuilt from maximum, so a restored indicator shows its
		// target value without animating.
		drawMaximum = maximum;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.savedMinimum = minimum;
		ss.savedMaximum = maximum;
		// Only minimum, maximum and the animation start are saved; location, bar width and cap
		// come again from init and XML.
		ss.savedAnimationStartValue = animationStartValue;
		return ss;
	}

	/**
	 * Define the starting value to animate from when the maximum is changed.
	 *
	 * @param value A float representing the start value of the animation.
	 */
	public void setAnimationStartValue(float value) {
		animationStartValue = value;
		// The flag is never cleared, so every later animation starts from this value instead of
		// the currently drawn one.
		didSetAnimationStart = true;
	}

	/**
	 * When indicators are configured to use a value axis with discrete tick values, they can anchor themselves to the axis by setting their Location property to a tick value.
	 * This property determines the thickness of the bar in that case. This property should be ignored if the indicator uses a value axis with continous values.
	 *
	 * @param value the thickness of the bar in terms of the tick
	 *              difference between ticks on the indicator value axis.
	 */
	public void setBarWidth(float value) {
		barWidth = value;
		requestRender();
	}

	/**
	 * Sets a value indicating the style in which the ends of this indicator are drawn.
	 *
	 * @param value
	 */
	public void setCap(CapStyle value) {
		cap = value;
		requestRender();
	}

	/**
	 * When indicators are configured to use a value axis with discrete tick values,
	 * they can anchor themselves to the axis by setting their Location property to a tick value.
	 * That is interpreted as the center of the bar's thickness.
	 *
	 * @param Location The location on the value axis to draw the bar.
	 */
	public void setLocation(float Location) {
		location = Location;
		requestRender();
	}

	/**
	 * Sets the end value of the indicator. Defaults to "0".
	 * If the indicator is animated, this value will be used as a target value.
	 *
	 * @param value A float representing the end value of the indicator.
	 */
	public void setMaximum(float value) {
		maximum = value;
		// When animated, the animator moves drawMaximum, and its update listener invalidates each
		// frame.
		if (animated) {
			startAnimation();
		} else {
			drawMaximum = value;
			requestRender();
		}
	}

	/**
	 * Sets the start value of the indicator.  Defaults to "0".
	 *
	 * @param value A float representing the start value of the indicator.
	 */
	public void setMinimum(float value) {
		minimum = value;
		requestRender();
	}

	/**
	 * Sets the start and end values of the indicator.
	 * If the indicator is animated, the animation will be started immediately.
	 *
	 * @param min A float representing the start value of the indicator.
	 * @param max A float representing the end value of the indicator.
	 */
	public void setRange(float min, float max) {
		// Minimum is set first so that startAnimation compares against the new minimum.
		setMinimum(min);
		setMaximum(max);
	}

	/**
	 * Create and configure the indicator's ValueAnimator object.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void setupValueAnimator() {
		// The base creates a new animator on each call, so these listeners attach only to that
		// one.
		super.setupValueAnimator();
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator anim) {
				animationRunning = false;
				// renderSuspended is shared with requestRender. While an animation runs,
				// requestRender posts nothing and the update listener redraws instead.
				renderSuspended = false;
			}

			@Override
			public void onAnimationEnd(Animator anim) {
				animationRunning = false;
				renderSuspended = false;
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				animationRunning = true;
				renderSuspended = true;
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The animator was given float values, so the animated value is a Float.
				drawMaximum = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
	}

	/**
	 * Begin the indicator animation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startAnimation() {
		if (animator != null) {
			if (animationRunning) {
				// Cancelling fires onAnimationCancel, which clears the running flags before the
				// restart.
				animator.cancel();
			}
			// Replays from minimum when the drawn end is below it or already at the target. For
			// example, minimum 0, drawn 50 and maximum 50 animate 0 to 50.
			if ((drawMaximum < minimum) || (drawMaximum == maximum)) {
				drawMaximum = minimum;
			}
			float start = (didSetAnimationStart ? animationStartValue : drawMaximum);
			animator.setFloatValues(start, maximum);
			animator.start();
		}
	}

	/**
	 * The field order in writeToParcel must match the order the Parcel constructor reads.
	 */
	static class SavedState extends BaseSavedState {
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		float savedMinimum;
		float savedMaximum;
		float savedAnimationStartValue;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			savedMinimum = in.readFloat();
			savedMaximum = in.readFloat();
			savedAnimationStartValue = in.readFloat();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeFloat(savedMinimum);
			out.writeFloat(savedMaximum);
			out.writeFloat(savedAnimationStartValue);
		}
	}
}
