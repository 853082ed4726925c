package com.fenrato.widget.indicators;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.fenrato.widget.gauge.GaugeStyleables;
import com.fenrato.widget.scales.Scale;

/**
 * Base view for gauge indicators. It holds the fill and stroke paints, their colors and the
 * optional ValueAnimator settings.
 */
public abstract class AbstractIndicator extends View {
	protected boolean animated;

	/**
	 * Duration, in milliseconds.
	 */
	protected int animationDuration;
	protected ValueAnimator animator;
	protected int fillColor;
	protected Paint fillPaint;
	protected TimeInterpolator interpolator;
	protected ValueChangedListener onValueChangedListener;
	protected Scale scale;
	protected int strokeColor;
	protected Paint strokePaint;
	protected float strokeWidth;
	protected boolean renderSuspended;

	public AbstractIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Defaults are set before XML is read, so XML values override them.
		init();

		// If we have XML-declared properties, apply them.
		Theme theme = context.getTheme();
		TypedArray xmlValues = theme.obtainStyledAttributes(attrs, GaugeStyleables.INDICATOR_STYLEABLE, defStyle, 0);
		if (xmlValues != null) {
			try {
				initWithXml(xmlValues);
			} finally {
				xmlValues.recycle();
			}
		}
	}

	/**
	 * The duration of animated changes to the indicator.
	 *
	 * @return The duration of animated value changes to the indicator, in milliseconds.
	 */
	public int getAnimationDuration() {
		return animationDuration;
	}

	/**
	 * Gets the color used for drawing the indicator's fill.
	 */
	public int getFillColor() {
		return fillColor;
	}

	/**
	 * Gets the paint used for drawing the indicator's fill.
	 */
	public Paint getFillPaint() {
		return fillPaint;
	}

	/**
	 * The interpolator for animated value changes to the indicator.
	 *
	 * @return The interpolator that will be used for animated value changes to the indicator.
	 */
	public TimeInterpolator getInterpolator() {
		return interpolator;
	}

	public ValueChangedListener getOnValueChangedListener() {
		return null;
	}

	/**
	 * Gets the indicator's scale property.
	 */
	public Scale getScale() {
		return scale;
	}

	/**
	 * Gets the color used for drawing the indicator's stroke.
	 */
	public int getStrokeColor() {
		return strokeColor;
	}

	/**
	 * Gets the paint used for drawing the indicator's stroke.
	 */
	public Paint getStrokePaint() {
		return strokePaint;
	}

	/**
	 * Gets the width (thickness) of the stroke.
	 *
	 * @return the width (thickness) of the stroke.
	 */
	public float getStrokeWidth() {
		return strokeWidth;
	}

	/**
	 * The common portion of any implementation of the XML-based constructor(s).
	 */
	protected void init() {
		// Lets the framework call onSaveInstanceState; Android saves view state only for views
		// that have an id.
		setSaveEnabled(true);
		// Each paint is created before its color or width setter, since those setters write into
		// it.
		setStrokePaint(new Paint(Paint.ANTI_ALIAS_FLAG));
		setStrokeColor(0);
		// A 1 dp stroke in pixels: a density of 2.0 gives 2 px.
		setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
		setFillPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
		// Opaque default fill color.
		setFillColor(Color.argb(255, 69, 121, 251));
		animationDuration = 1000;
	}

	/**
	 * Do implementation-specific initialization from the values supplied to the constructor
	 * via its AttributeSet parameter. This is called once at construction time, when the
	 * styled attributes could be obtained.
	 *
	 * @param values TypedArray containing the defined values associated with the string keys passed to the constructor in its AttributeSet parameter.
	 */
	protected void initWithXml(TypedArray values) {
		setStrokeColor(values.getColor(GaugeStyleables.STROKE_COLOR, strokeColor));
		// The XML stroke width is a plain float used directly as pixels, without the density
		// scaling the default gets.
		setStrokeWidth(values.getFloat(GaugeStyleables.STROKE_WIDTH, strokeWidth));
		setFillColor(values.getColor(GaugeStyleables.INDICATOR_FILL_COLOR, fillColor));
		animated = values.getBoolean(GaugeStyleables.ANIMATED, animated);
		animationDuration = values.getInteger(GaugeStyleables.ANIMATION_DURATION, animationDuration);
	}

	/**
	 * Is the indicator animated?
	 *
	 * @return Is the indicator animated?
	 */
	public boolean isAnimated() {
		return animated;
	}

	/**
	 * Posts a runnable to the view's message queue that makes the indicator redraw itself.
	 */
	public void requestRender() {
		// Redraw requests are coalesced into one posted invalidate. They are also dropped while a
		// subclass holds the flag during an animation.
		if (renderSuspended) {
			return;
		}
		renderSuspended = true;
		post(new Runnable() {
			public void run() {
				invalidate();
				renderSuspended = false;
			}
		});
	}

	/**
	 * Indicates whether or not the indicator should be animated.
	 *
	 * @param value Whether or not the indicator should be animated.
	 */
	public void setAnimated(boolean value) {
		animated = value;
		// Builds a new animator on every call, whatever the value.
		setupValueAnimator();
	}

	/**
	 * The duration of animated changes to the indicator.
	 *
	 * @param value The duration of animated value changes to the indicator, in milliseconds.
	 */

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAnimationDuration(int value) {
		animationDuration = value;
		if (animator != null) {
			// Also updates a live animator; otherwise the new duration would apply only after the
			// next setupValueAnimator.
			animator.setDuration(value);
		}
	}

	/**
	 * Sets the color for drawing the indicator's fill.
	 *
	 * @param value
	 */
	public void setFillColor(int value) {
		this.fillColor = value;
		fillPaint.setColor(value);
		requestRender();
	}

	/**
	 * Sets the paint for drawing the indicator's fill.
	 *
	 * @param value A Paint instance.
	 */
	public void setFillPaint(Paint value) {
		this.fillPaint = value;
		// Changes the style of the given Paint object itself to FILL.
		this.fillPaint.setStyle(Paint.Style.FILL);
		requestRender();
	}

	/**
	 * The interpolator for animated value changes to the indicator.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
		if (animator != null) {
			animator.setInterpolator(interpolator);
		}
	}

	/**
	 * Sets the listener for value changes of the indicator. Setting a listener currently has no effect.
	 *
	 * @param value ValueChangedListener.
	 */
	public void setOnValueChangedListener(ValueChangedListener value) {
	}

	/**
	 * Sets the indicator's scale property.
	 *
	 * @param value The new scale property value.
	 */
	public void setScale(Scale value) {
		this.scale = value;
		requestRender();
	}

	/**
	 * Sets the color for drawing the indicator's stroke.
	 *
	 * @param value
	 */
	public void setStrokeColor(int value) {
		this.strokeColor = value;
		strokePaint.setColor(value);
		requestRender();
	}

	/**
	 * Sets the paint for drawing the indicator's stroke.
	 *
	 * @param value
	 */
	public void setStrokePaint(Paint value) {
		this.strokePaint = value;
		// Changes the style of the given Paint object itself to STROKE.
		this.strokePaint.setStyle(Paint.Style.STROKE);
		requestRender();
	}

	/**
	 * Sets the width (thickness) of the stroke.
	 *
	 * @param value The desired stroke thickness in pixels.
	 */
	public void setStrokeWidth(float value) {
		this.strokeWidth = value;
		strokePaint.setStrokeWidth(value);
		requestRender();
	}

	/**
	 * Create and configure the indicator's ValueAnimator object.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void setupValueAnimator() {
		animator = new ValueAnimator();
		animator.setDuration(animationDuration);
		// A null interpolator is allowed; ValueAnimator then interpolates linearly.
		animator.setInterpolator(interpolator);
	}

	/**
	 * Begin the indicator animation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startAnimation() {
		if (animator != null) {
			animator.start();
		}
	}

	public interface ValueChangedListener {
	}
}
