/*
 * Turns an arc bar on a radial scale into a touch control whose end follows the finger, and can
 * draw a knob at that end. A touch goes through angleFromPosition and then angleToValue, and the
 * result becomes the bar's maximum before the listener is told. Drawing runs the other way,
 * through valueToAngle and positionFromValue, to place the knob. Touch handling stays off until
 * enableTouchControl(true) is called.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenrato.widget.indicators.ArcIndicator;
import com.fenrato.widget.scales.RadialScale;

public class CustomBarIndicator extends ArcIndicator
{
	/**
	 * Measures the touch angle around the scale's center, clockwise from the positive x axis
	 * because screen y grows downward. acos only covers 0 to 180, so points with dy <= 0 are
	 * mirrored to 360 minus that angle: dx 0, dy 10 gives 90, and dx 0, dy -10 gives 270. A touch
	 * on the exact center divides 0 by 0 and gives NaN.
	 */
	private float angleFromPosition(float x, float y) 
	{
		Rect rect = new Rect();
		this.scale.getDrawingRect(rect);

		float centerY = rect.centerY();
		float dx = x - rect.centerX();
		float dy = y - centerY;
		float angle = (float)(Math.acos(dx / Math.sqrt(Math.pow(dx, 2.0D) + Math.pow(dy, 2.0D))) * 57.295779513082323D);
		if (dy <= 0.0F)
			angle = 360.0F - angle;
		return angle;
	}

	/**
	 * Maps a 0-360 angle to a value and clamps the gap outside the sweep: the half of the gap
	 * before the start gives the minimum, and the half after the end gives the maximum. With start
	 * 135, sweep 270 and range 0-100, halfGap is 45. Angle 270 gives (270-135)*100/270 = 50, and
	 * angle 100 gives 0. Angle 60 becomes 420, which is past the end at 405, so it gives 100. NaN
	 * fails every test and comes out as NaN.
	 */
	private float angleToValue(float angle) 
	{
		float halfGap = (360.0F - getScale().getSweepAngle()) / 2.0F;
		float value;
		// A start angle below 0 (such as -90) puts part of the turn below 0, where 0 to 360
		// angles past that turn's end belong.
		if (angle > getScale().getStartAngle() - halfGap + 360.0F)
			angle -= 360.0F;
		if ((angle < getScale().getStartAngle()) && (angle > getScale().getStartAngle() - halfGap))
			value = getScale().getMinimum();
		else
		{
			if (angle < getScale().getStartAngle())
				angle += 360.0F;
			if ((angle > getScale().getStartAngle() + getScale().getSweepAngle()) && (angle < getScale().getStartAngle() + getScale().getSweepAngle() + halfGap))
				value = getScale().getMaximum();
			else
				value = getScale().getMinimum() + (angle - getScale().getStartAngle()) * ((getScale().getMaximum() - getScale().getMinimum()) / getScale().getSweepAngle());
		}
		return value;
	}

	/**
	 * Reports whether the touch area meets the bar's ring. Two points, half the touch-major size
	 * down-right and up-left of the touch, are measured from the center. The touch counts if
	 * either point lies between barInner and barOuter, or if the whole ring lies between the two
	 * distances.
	 */
	private boolean checkPosition(MotionEvent event) 
	{
		Rect rect = new Rect();
		this.scale.getDrawingRect(rect);

		float x = event.getX();
		float y = event.getY();
		float touchMajor = event.getTouchMajor();
		float centerX = rect.centerX();
		float centerY = rect.centerY();
		float outerDx = x + touchMajor / 2.0F - centerX;
		float outerDy = y + touchMajor / 2.0F - centerY;
		float innerDx = x - touchMajor / 2.0F - centerX;
		float innerDy = y - touchMajor / 2.0F - centerY;
		float outerDistance = (float)Math.sqrt(Math.pow(outerDx, 2.0D) + Math.pow(outerDy, 2.0D));
		float innerDistance = (float)Math.sqrt(Math.pow(innerDx, 2.0D) + Math.pow(innerDy, 2.0D));
		float barOuter = this.scale.getOnScreenValue(getLocation());
		float barInner = barOuter - this.scale.getOnScreenValue(getBarWidth());

		boolean result = ((barOuter <= innerDistance) && (barInner >= outerDistance))
					|| ((innerDistance <= barOuter) && (innerDistance >= barInner))
					|| ((outerDistance <= barOuter) && (outerDistance >= barInner));
						
		return result;
	}

	/**
	 * Reverses the linear branch of angleToValue: value 50 on a 0-100 scale with start 135 and
	 * sweep 270 gives 2.7*50+135 = 270. Equal minimum and maximum make mm zero, and the float
	 * division then gives infinity or NaN rather than throwing.
	 */
	private float valueToAngle(float value)
	{
		//The scale is linear - each point of the scale gets a deterministic value
		float at = getScale().getSweepAngle();
		float mm = (scale.getMaximum() - scale.getMinimum());
		return at / mm * (value - scale.getMinimum()) + getScale().getStartAngle();
	}
	
	/**
	 * Gives the screen point at a value's angle on the bar's centerline, using the outer edge less
	 * half the bar width as the radius; dispatchDraw centers the knob there.
	 */
	private float[] positionFromValue(float value)
	{
		Rect rect = new Rect();
		this.scale.getDrawingRect(rect);
		float rad = this.scale.getOnScreenValue(getLocation()) - this.scale.getOnScreenValue(getBarWidth()) / 2.0F;
		float angle = valueToAngle(value);
		float[] position = new float[2];
		position[0] = (float)(rect.centerX() + rad * Math.cos(angle / 180.0F * 3.141592653589793D));
		position[1] = (float)(rect.centerY() + rad * Math.sin(angle / 180.0F * 3.141592653589793D));
		return position;
	}
	
	
	public interface OnTouchValueChangeListener
	{
		public void valueChanged(CustomBarIndicator bar);
	}

	private boolean mEnableTouchControl;
	/**
	 * When true, touches that miss the bar's ring are refused instead of moving the bar to the
	 * touched angle.
	 */
	private boolean isTocheckIfTouchPositionInsideBar;

	private Drawable mKnobDrawable;
	private OnTouchValueChangeListener mOnTouchValueChangedListener;
	
	public CustomBarIndicator(Context context)
	{
		super(context);
		mEnableTouchControl = false;
		isTocheckIfTouchPositionInsideBar = false;
		mKnobDrawable = null;
		_init();
	}

	public CustomBarIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mEnableTouchControl = false;
		isTocheckIfTouchPositionInsideBar = false;
		mKnobDrawable = null;
		_init();
	}

	public CustomBarIndicator(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		mEnableTouchControl = false;
		isTocheckIfTouchPositionInsideBar = false;
		mKnobDrawable = null;
		_init();
	}

	/**
	 * Installs the no-op listener so dispatchTouchEvent can call it without a null check.
	 */
	private void _init()
	{
		setOnTouchValueChangedListener(null);
	}

	public void enableTouchControl(boolean enable)
	{
		mEnableTouchControl = enable;
	}

	public Drawable getKnobDrawable()
	{
		return mKnobDrawable;
	}

	@Override
	public RadialScale getScale()
	{
		return ((RadialScale)super.getScale());
	}

	public OnTouchValueChangeListener getOnTouchValueChangedListener()
	{
		return mOnTouchValueChangedListener;
	}
	
    /**
     * Draws the knob over the rest of the view, centered at the position of the current maximum.
     */
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (mKnobDrawable != null)
        {
            float[] position = positionFromValue(getMaximum());

            float halfHeight = mKnobDrawable.getIntrinsicHeight() / 2;
            float halfWidth = mKnobDrawable.getIntrinsicWidth() / 2;

            mKnobDrawable.setBounds((int)(position[0] - halfWidth), (int)(position[1] - halfHeight), (int)(position[0] + halfWidth), (int)(position[1] + halfHeight));
            mKnobDrawable.draw(canvas);
        }
    }

	public boolean dispatchTouchEvent(MotionEvent event)
	{
		invalidate();
		
		// Returning false when touch control is disabled leaves the event unconsumed; the redraw
		// above still happens.
		if (!mEnableTouchControl)
			return false;
		
		boolean handled = false;
		int action = event.getAction();

		// Only ACTION_DOWN (0) and ACTION_MOVE (2) move the bar; ACTION_UP and all other actions
		// return false.
		if ((action == 0) || (action == 2))
		{
			if ((isTocheckIfTouchPositionInsideBar) && (!checkPosition(event)))
				return false;
			
			float value = angleToValue(angleFromPosition(event.getX(), event.getY()));
			// NaN from a touch on the exact center is dropped here instead of becoming the
			// maximum.
			if (Float.isNaN(value))
				return false;
			setMaximum(value);
			getOnTouchValueChangedListener().valueChanged(this);
			handled = true;
		}
		return handled;
	}

	public void setKnobDrawable(Drawable drawable)
	{
		mKnobDrawable = drawable;
	}

	public void setOnTouchValueChangedListener(OnTouchValueChangeListener onTouchValueChangedListener)
	{
		mOnTouchValueChangedListener = onTouchValueChangedListener;
		if (onTouchValueChangedListener == null)
		{
			mOnTouchValueChangedListener = new OnTouchValueChangeListener()
			{
				public void valueChanged(CustomBarIndicator indicator)
				{
				}
			};
		}
	}
}
