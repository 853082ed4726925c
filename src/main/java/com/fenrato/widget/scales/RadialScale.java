/*
 * Draws a circular gauge scale around the view's center: an arc, major ticks with minor ticks
 * between them, and numeric labels. getLocation maps a value linearly onto degrees from startAngle
 * over sweepAngle, using the same angle convention as canvas.drawArc, so ticks, labels and
 * indicators line up with the arc. Radius and offsets are fractions that getOnScreenValue turns
 * into pixels. onDraw must set denormalizedRadius and center before drawTicks and drawLabels,
 * because both read those fields.
 */
package com.fenrato.widget.scales;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.fenrato.widget.gauge.GaugeStyleables;

import java.util.Locale;

public class RadialScale extends Scale {

	private float sweepAngle;
	private float startAngle;
	private float radius;

	/**
	 * Radius in pixels, recomputed at the start of every onDraw.
	 */
	private float denormalizedRadius;
	private Point center;
	private RectF arcRect;

	private Rect labelsRect;

	public RadialScale(Context context) {
		this(context, null);
	}

	public RadialScale(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadialScale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void drawLabels(Canvas canvas) {
		if (!this.isLabelsVisible()) {
			return;
		}

		// Labels are spread evenly over the value range, e.g. 0 to 100 with 6 labels gives 0, 20,
		// 40, 60, 80 and 100.
		double step = (this.maximum - this.minimum) / (labelsCount - 1);
		for (int i = 0; i < labelsCount; i++) {
			float value = (float) (minimum + i * step);
			double angle = this.getLocation(value);
			double cos = Math.cos(Math.toRadians(angle));
			double sin = Math.sin(Math.toRadians(angle));
			String label = String.format(Locale.getDefault(), this.labelsFormat, value);

			this.labelsPaint.getTextBounds(label, 0, label.length(), labelsRect);
			float labelOffset = this.getOnScreenValue(this.labelsOffset);
			float radius = this.denormalizedRadius - labelOffset;
			if (this.labelsLayoutMode == LabelPlacement.OUTER) {
				radius = this.denormalizedRadius + labelOffset;
			}
			// Drawing text takes a baseline, so shifting down by half the text height and left by
			// half its width roughly centers the label on the computed point.
			float y = (float) (center.y + radius * sin + labelsRect.height() / 2.0);
			float x = (float) (center.x + radius * cos - labelsRect.width() / 2.0);

			canvas.drawText(label, x, y, labelsPaint);
		}
	}

	private void drawMinorTicks(Canvas canvas, float minorStep, float startAngle) {
		// j starts at 1 so the major tick at startAngle is not drawn again.
		for (int j = 1; j <= this.minorTicksCount; j++) {
			float angle = startAngle + j * minorStep;

			drawTick(canvas, angle, this.minorTicksLength, this.minorTicksWidth, this.minorTicksStrokePaint, this.minorTicksFillPaint);
		}
	}

	private void drawTick(Canvas canvas, float location, float tickLength, float tickWidth, Paint strokePaint, Paint fillPaint) {
		double angle = Math.toRadians(location);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);

		// calculate the offset depending on tick position
		float offset = this.getOnScreenValue(this.ticksOffset);

		// With radius 100, an offset of 10 pixels and a tick length of 15, an outer tick spans 110
		// to 125 from the center and an inner tick spans 75 to 90.
		if (this.ticksLayoutMode == TickPlacement.OUTER) {
			offset += tickLength;
		} else {
			offset = -offset;
		}
		offset += this.denormalizedRadius;
		float y = (float) (this.center.y + offset * sin);
		float x = (float) (this.center.x + offset * cos);

		float startX = x;
		float endX = startX + tickLength;

		// This translate, rotate and translate sequence puts the rectangle's endX end on the
		// computed point and turns it so its other end points back toward the center by
		// tickLength.
		canvas.save();
		canvas.translate(startX, y);
		canvas.rotate(location);
		canvas.translate(-endX, -y);

		float startY = (float) (y - tickWidth / 2.0f);
		float endY = y + tickWidth / 2.0f;

		canvas.drawRect(startX, startY, endX, endY, fillPaint);
		canvas.drawRect(startX, startY, endX, endY, strokePaint);

		canvas.restore();
	}

	private void drawTicks(Canvas canvas) {
		if (!ticksVisible) {
			return;
		}

		// With a 270 degree sweep and 10 major ticks, major ticks are 30 degrees apart. With 4
		// minor ticks they fall 6, 12, 18 and 24 degrees after each major tick.
		float majorTicksStep = this.sweepAngle / (this.majorTicksCount - 1);
		float minorTicksStep = majorTicksStep / (this.minorTicksCount + 1);

		for (int i = 0; i < this.majorTicksCount; i++) {
			// calculate the location of the tick
			float angle = this.startAngle + i * majorTicksStep;
			// draw the major ticks
			this.drawTick(canvas, angle, this.majorTicksLength, this.majorTicksWidth, this.majorTicksStrokePaint, this.majorTicksFillPaint);
			// draw the minor ticks
			if (i != this.majorTicksCount - 1) {
				this.drawMinorTicks(canvas, minorTicksStep, angle);
			}
		}
	}

	@Override
	public float getLocation(float value) {
		double coefficient = (double) this.sweepAngle / (this.maximum - this.minimum);
		// With the defaults and a range of 0 to 100, the value 50 maps to 135 + 2.7 * 50 = 270,
		// the top of the view.
		double angle = this.startAngle + coefficient * (value - this.minimum);
		return (float) angle;
	}

	@Override
	public float getOnScreenValue(float value) {
		// Example: in a 300x400 view, 0.9 becomes 150 * 0.9 = 135 pixels. The halving is integer
		// division.
		return Math.min(getWidth(), getHeight()) / 2 * value;
	}

	public float getRadius() {
		return radius;
	}

	public float getStartAngle() {
		return startAngle;
	}

	public float getSweepAngle() {
		return sweepAngle;
	}

	@Override
	protected void init() {
		super.init();

		// Angles are clockwise from the positive x axis. Starting at 135 and sweeping 270 degrees
		// leaves a 90 degree gap at the bottom.
		this.startAngle = 135;
		this.sweepAngle = 270;
		// 1.0 puts the arc on a circle with a radius of half the view's smaller side.
		this.radius = 1.0f;
		this.center = new Point();
		this.arcRect = new RectF();

		this.labelsRect = new Rect();
	}

	@Override
	protected void initWithXml(TypedArray a) {
		super.initWithXml(a);

		this.startAngle = a.getFloat(GaugeStyleables.RADIAL_SCALE_START_ANGLE, this.startAngle);
		this.sweepAngle = a.getFloat(GaugeStyleables.RADIAL_SCALE_SWEEP_ANGLE, this.sweepAngle);
		this.radius = a.getFloat(GaugeStyleables.RADIAL_SCALE_RADIUS, this.radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		this.denormalizedRadius = this.getOnScreenValue(this.radius);
		this.center.set((getLeft() + getRight()) / 2, (getTop() + getBottom()) / 2);

		if (this.lineVisible) {
			// calculate the rect for the drawing the axis
			this.arcRect.set(this.center.x - this.denormalizedRadius, this.center.y - this.denormalizedRadius, this.center.x + this.denormalizedRadius, this.center.y + this.denormalizedRadius);
			canvas.drawArc(this.arcRect, this.startAngle, this.sweepAngle, false, this.strokePaint);
		}

		this.drawTicks(canvas);
		this.drawLabels(canvas);
	}

	public void setRadius(float radius) {
		this.radius = radius;
		requestRender();
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
		requestRender();
	}

	public void setSweepAngle(float sweepAngle) {
		this.sweepAngle = sweepAngle;
		requestRender();
	}
}
