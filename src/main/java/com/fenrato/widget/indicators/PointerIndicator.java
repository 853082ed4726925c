/*
 * Draws a gauge needle: a tapered four-sided shape rotated about the view's center to the angle
 * the scale gives for the displayed value, then a hub circle or ring over its base. The requested
 * target is kept in value while onDraw renders currentValue. setValue either copies the target
 * across at once or, when animated, calls startAnimation, whose animator listeners move
 * currentValue each frame and record whether a run is in progress. Geometry setters store a field
 * and call requestRender, and SavedState carries the target and the animation start value across
 * state save and restore.
 */
package com.fenrato.widget.indicators;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.fenrato.widget.gauge.GaugeStyleables;

public class PointerIndicator extends AbstractIndicator {

	/**
	 * One Path reused by both drawPointer and drawCircles; each resets it before building its
	 * shape.
	 */
	private Path path;

	/**
	 * Needle length as a fraction of half the smaller view side, not pixels.
	 */
	private float length;
	private float bottomWidth;
	private float topWidth;
	/**
	 * Pixels the needle's base is moved away from the tip, behind the center.
	 */
	private float offset;
	private float circleRadius;
	/**
	 * Zero gives a solid hub disc; a positive value cuts a hole of that radius, giving a ring.
	 */
	private float circleInnerRadius;
	private float circleStrokeWidth;
	private Paint circleFillPaint;
	private int circleFillColor;
	private Paint circleStrokePaint;
	private int circleStrokeColor;

	/**
	 * Target value requested by the caller; currentValue is what is actually drawn and lags behind
	 * it during an animation.
	 */
	private float value;
	private float animationStartValue;
	/**
	 * Scratch rectangle reused for each oval so drawing allocates nothing.
	 */
	private RectF boundsRect;
	
	protected float currentValue;
	private boolean animating;
	private boolean hasAnimationStartValue;

	public PointerIndicator(Context context) {
		this(context, null);
	}

	public PointerIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PointerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void drawCircles(Canvas canvas, float centerX, float centerY) {
		float outerR = this.circleRadius;

		path.reset();
		// With EVEN_ODD filling, the area inside both ovals counts as outside, so a non-zero inner
		// radius leaves a hole.
		path.setFillType(Path.FillType.EVEN_ODD);
		
		this.boundsRect.set(centerX - outerR, centerY - outerR, centerX + outerR, centerY + outerR);
		path.addOval(this.boundsRect, Path.Direction.CW);

		float innerR = this.circleInnerRadius;
		this.boundsRect.set(centerX - innerR, centerY - innerR, centerX + innerR, centerY + innerR);
		path.addOval(this.boundsRect, Path.Direction.CW);
		
		canvas.drawPath(path, circleFillPaint);
		// Fill is drawn before stroke so the outline stays visible over the fill. The hub is
		// painted after the needle and covers its base.
		canvas.drawPath(path, circleStrokePaint);
	}

	private void drawPointer(Canvas canvas, float centerX, float centerY) {
		path.reset();

		// Half the smaller side is computed in integer arithmetic before scaling, e.g. a 301x400
		// view with length 0.8 gives 150 * 0.8 = 120 pixels.
		float length = Math.min(getWidth(), getHeight()) / 2 * this.length;
		float angle = this.scale.getLocation(this.currentValue);

		canvas.save();

		canvas.translate(centerX, centerY);
		canvas.rotate(angle + 90);
		canvas.translate(-centerX, -centerY);

		float pointerY = centerY + offset;
		path.moveTo(centerX, pointerY);
		path.lineTo(centerX - bottomWidth / 2, pointerY);
		path.lineTo(centerX - topWidth / 2, pointerY - length);
		path.lineTo(centerX + topWidth / 2, pointerY - length);
		path.lineTo(centerX + bottomWidth / 2, pointerY);
		path.close();

		// Stroke is drawn first, so the fill covers the inner half of the outline.
		canvas.drawPath(this.path, strokePaint);
		canvas.drawPath(path, fillPaint);

		canvas.restore();
	}

	public float getAnimationStartValue() {
		return animationStartValue;
	}

	public float getBottomWidth() {
		return bottomWidth;
	}

	public int getCircleFillColor() {
		return circleFillColor;
	}

	public Paint getCircleFillPaint() {
		return circleFillPaint;
	}

	public float getCircleInnerRadius() {
		return circleInnerRadius;
	}

	public float getCircleRadius() {
		return circleRadius;
	}

	public int getCircleStrokeColor() {
		return circleStrokeColor;
	}

	public Paint getCircleStrokePaint() {
		return circleStrokePaint;
	}

	public float getCircleStrokeWidth() {
		return circleStrokeWidth;
	}

	public float getLength() {
		return length;
	}

	public float getOffset() {
		return offset;
	}

	public float getTopWidth() {
		return topWidth;
	}

	public float getValue() {
		return value;
	}

	@Override
	protected void init() {
		super.init();

		this.path = new Path();
		this.length = 0.8f;
		this.bottomWidth = Math.round(4 * getResources().getDisplayMetrics().density);
		this.topWidth = 0;
		this.circleRadius = Math.round(6 * getResources().getDisplayMetrics().density);
		this.circleInnerRadius = 0;
		this.offset = 0;
		// Each paint has to be assigned before its color setter runs, because those setters call
		// setColor on the stored paint.
		this.setCircleStrokePaint(new Paint(Paint.ANTI_ALIAS_FLAG));
		this.setCircleStrokeColor(Color.TRANSPARENT);
		this.setCircleFillPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
		this.setCircleFillColor(Color.rgb(69, 121, 251));
		this.boundsRect = new RectF();
	}

	@Override
	protected void initWithXml(TypedArray a) {
		super.initWithXml(a);

		this.length = a.getFloat(GaugeStyleables.POINTER_LENGTH, this.length);
		this.bottomWidth = a.getFloat(GaugeStyleables.POINTER_BOTTOM_WIDTH, this.bottomWidth);
		// The top width falls back to 0 rather than the current field, so a pointed tip is the XML
		// default.
		this.topWidth = a.getFloat(GaugeStyleables.POINTER_TOP_WIDTH, 0f);
		this.circleRadius = a.getFloat(GaugeStyleables.POINTER_CIRCLE_RADIUS, this.circleRadius);
		this.circleInnerRadius = a.getFloat(GaugeStyleables.POINTER_CIRCLE_INNER_RADIUS, this.circleInnerRadius);
		this.offset = a.getFloat(GaugeStyleables.POINTER_OFFSET, this.offset);
		this.setCircleFillColor(a.getColor(GaugeStyleables.POINTER_CIRCLE_FILL_COLOR, this.circleFillColor));
		this.setCircleStrokeColor(a.getColor(GaugeStyleables.POINTER_CIRCLE_STROKE_COLOR, this.circleStrokeColor));
		// setValue may start an animation here if animation is already on. The start value below
		// is assigned to the field directly, so hasAnimationStartValue is left as it was.
		this.setValue(a.getFloat(GaugeStyleables.POINTER_VALUE, 0f));
		this.animationStartValue = a.getFloat(GaugeStyleables.POINTER_ANIMATION_START_VALUE, 0f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Center is the left edge plus half the width, using integer division of the width.
		float centerX = getLeft() + getWidth() / 2;
		float centerY = getTop() + getHeight() / 2;

		drawPointer(canvas, centerX, centerY);
		drawCircles(canvas, centerX, centerY);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		this.value = savedState.value;
		// The displayed value jumps straight to the restored target, with no animation.
		this.currentValue = this.value;
		this.animationStartValue = savedState.animationStartValue;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		savedState.value = this.value;
		savedState.animationStartValue = this.animationStartValue;
		return savedState;
	}

	public void setAnimationStartValue(float animationStartValue) {
		this.animationStartValue = animationStartValue;
		// From now on every animation begins at this value instead of the needle's current
		// position.
		this.hasAnimationStartValue = true;
	}

	public void setBottomWidth(float bottomWidth) {
		this.bottomWidth = bottomWidth;
		requestRender();
	}

	public void setCircleFillColor(int circleFillColor) {
		this.circleFillColor = circleFillColor;
		this.circleFillPaint.setColor(circleFillColor);
		requestRender();
	}

	public void setCircleFillPaint(Paint circleFillPaint) {
		this.circleFillPaint = circleFillPaint;
		this.circleFillPaint.setStyle(Paint.Style.FILL);
		requestRender();
	}

	public void setCircleInnerRadius(float circleInnerRadius) {
		this.circleInnerRadius = circleInnerRadius;
		requestRender();
	}

	public void setCircleRadius(float circleRadius) {
		this.circleRadius = circleRadius;
		requestRender();
	}

	public void setCircleStrokeColor(int circleStrokeColor) {
		this.circleStrokeColor = circleStrokeColor;
		this.circleStrokePaint.setColor(circleStrokeColor);
		requestRender();
	}

	public void setCircleStrokePaint(Paint circleStrokePaint) {
		this.circleStrokePaint = circleStrokePaint;
		this.circleStrokePaint.setStyle(Paint.Style.STROKE);
		requestRender();
	}

	public void setCircleStrokeWidth(float circleStrokeWidth) {
		this.circleStrokeWidth = circleStrokeWidth;
		this.circleStrokePaint.setStrokeWidth(circleStrokeWidth);
		requestRender();
	}

	public void setLength(float length) {
		this.length = length;

		requestRender();
	}

	public void setOffset(float offset) {
		this.offset = offset;
		requestRender();
	}

	public void setTopWidth(float topWidth) {
		this.topWidth = topWidth;
		requestRender();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setValue(float value) {
		this.value = value;
		
		// When animated, currentValue is left for the animator to move. Otherwise it takes the
		// target at once and a redraw is requested.
		if (this.animated) {
			this.startAnimation();
		} else {
			this.currentValue = value;
			requestRender();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void setupValueAnimator() {
		super.setupValueAnimator();

		// A cancel reports both onAnimationCancel and onAnimationEnd, so animating is cleared
		// either way.
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				PointerIndicator.this.animating = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				PointerIndicator.this.animating = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				PointerIndicator.this.animating = true;
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The cast holds because startAnimation always sets float values on the animator.
				PointerIndicator.this.currentValue = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void startAnimation() {
		// Without an animator or a scale the target stays stored but the needle does not move.
		if (this.animator == null || scale == null) {
			return;
		}

		// A running animation is cancelled first so that two runs never write currentValue.
		if (this.animating) {
			this.animator.cancel();
		}

		// Only the lower bound is enforced, e.g. a currentValue of 0 on a scale whose minimum is
		// 20 starts from 20.
		if (this.currentValue < scale.getMinimum()) {
			this.currentValue = scale.getMinimum();
		}

		float startValue = this.currentValue;

		// With a start value of 0 set, a needle resting at 60 and told to go to 80 sweeps 0 to 80
		// rather than 60 to 80.
		if (this.hasAnimationStartValue) {
			startValue = this.animationStartValue;
		}

		this.animator.setFloatValues(startValue, this.value);

		this.animator.start();
	}

	static class SavedState extends BaseSavedState {

		float value;
		float animationStartValue;

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The fields are written in the same order that the Parcel constructor reads them
			// back.
			out.writeFloat(this.value);
			out.writeFloat(this.animationStartValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) {
			super(in);
			this.value = in.readFloat();
			this.animationStartValue = in.readFloat();
		}
	}
}
