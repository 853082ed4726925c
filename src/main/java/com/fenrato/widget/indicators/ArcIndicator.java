/*
 * Draws a range indicator as a ring segment. The scale maps minimum and the currently drawn
 * maximum to angles in degrees, and maps location and barWidth to pixel radii, so the band runs
 * from location inward by barWidth. A single reused Path is rebuilt on each draw as a full ring, a
 * flat-ended band or a band with semicircular caps. It is then painted with the stroke paint and
 * then the fill paint.
 */
package com.fenrato.widget.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ArcIndicator extends RangeIndicator {
	private RectF capRect;
	private RectF innerRect;
	private RectF outerRect;
	private Path arcPath;

	public ArcIndicator(Context context) {
		this(context, null);
	}

	public ArcIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ArcIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void init() {
		super.init();
		arcPath = new Path();
		innerRect = new RectF();
		outerRect = new RectF();
		capRect = new RectF();
		// Default thickness, in the same units as location, converted to pixels by the scale when
		// drawing.
		barWidth = 0.05f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		arcPath.reset();
		float centerX = getLeft() + getWidth() / 2;
		float centerY = getTop() + getHeight() / 2;
		float beginAngle = scale.getLocation(minimum);
		// drawMaximum rather than maximum, so during an animation the arc follows the animated
		// value.
		float endAngle = scale.getLocation(drawMaximum);
		float sweepAngle = Math.abs(endAngle - beginAngle);
		float currentLocation = scale.getOnScreenValue(location);
		float currentBarWidth = scale.getOnScreenValue(barWidth);
		// For example, a location of 100 px and a bar width of 10 px give a band from 90 to 100
		// px.
		float currentLocationMinRadius = currentLocation - currentBarWidth;
		outerRect.set(centerX - currentLocation,
						centerY - currentLocation,
						centerX + currentLocation,
						centerY + currentLocation);
		innerRect.set(centerX - currentLocationMinRadius,
						centerY - currentLocationMinRadius,
						centerX + currentLocationMinRadius,
						centerY + currentLocationMinRadius);
		// Only an exact 360-degree sweep takes this path. The two circles are wound in opposite
		// directions, so the inner disc stays unfilled.
		if (sweepAngle == 360) {
			arcPath.addCircle(centerX, centerY, currentLocation, Path.Direction.CW);
			arcPath.addCircle(centerX, centerY, currentLocationMinRadius, Path.Direction.CCW);
		} else if (cap == CapStyle.ROUND) {
			// Create the outer arc.
			arcPath.arcTo(outerRect, beginAngle, sweepAngle);

			// Update the inner circle rectangle.
			float innerCircleRadius = currentBarWidth / 2;
			// Cap centers lie midway across the band; in the example above they are 100 - 5 = 95
			// px from the center.
			float distanceBetweenCircles = currentLocation - innerCircleRadius;

			// Create the end side circle arc.
			double x = centerX + Math.cos(Math.toRadians(endAngle)) * distanceBetweenCircles;
			double y = centerY + Math.sin(Math.toRadians(endAngle)) * distanceBetweenCircles;
			double xo = centerX + Math.cos(Math.toRadians(endAngle)) * currentLocation;
			double yo = centerY + Math.sin(Math.toRadians(endAngle)) * currentLocation;
			// This is the angle from the cap center out to the outer edge, so a 180-degree sweep
			// from it ends on the inner edge. For example, endAngle 90 gives 90 degrees, and the
			// cap ends at 270, pointing back toward the center.
			float outerArcAngle = (float) (Math.atan2(yo - y, xo - x));
			capRect.set((float) (x - innerCircleRadius),
							(float) (y - innerCircleRadius),
							(float) (x + innerCircleRadius),
							(float) (y + innerCircleRadius));
			arcPath.arcTo(capRect, (float) (outerArcAngle * (180 / Math.PI)), 180);

			// Create the inner arc.
			arcPath.arcTo(innerRect, endAngle, -sweepAngle);

			// Create the start side circle arc.
			double xs = centerX + Math.cos(Math.toRadians(beginAngle)) * distanceBetweenCircles;
			double ys = centerY + Math.sin(Math.toRadians(beginAngle)) * distanceBetweenCircles;
			double xm = centerX + Math.cos(Math.toRadians(beginAngle)) * currentLocationMinRadius;
			double ym = centerY + Math.sin(Math.toRadians(beginAngle)) * currentLocationMinRadius;
			float innerArcAngle = (float) (Math.atan2(ym - ys, xm - xs));
			capRect.set((float) (xs - innerCircleRadius),
							(float) (ys - innerCircleRadius),
							(float) (xs + innerCircleRadius),
							(float) (ys + innerCircleRadius));
			// Mirrors the end cap: it starts on the inner edge at beginAngle and returns the path
			// to the outer edge before close().
			arcPath.arcTo(capRect, (float) (innerArcAngle * (180 / Math.PI)), 180);
		} else {
			arcPath.arcTo(outerRect, beginAngle, sweepAngle);
			arcPath.arcTo(innerRect, endAngle, -sweepAngle);
		}
		arcPath.close();
		canvas.drawPath(arcPath, strokePaint);
		// The fill is drawn last, so it paints over the inner half of the stroked outline.
		canvas.drawPath(arcPath, fillPaint);
	}
}
