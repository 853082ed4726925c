/*
 * A text view that draws its text rotated by an angle in degrees, read from an XML attribute and
 * zero otherwise. onMeasure sizes the view to the bounding box of the padded text turned by that
 * angle. It gets that box by rotating the corners with rotatePoint and taking their extremes.
 * onDraw rotates the canvas and centers the text in the rotated clip area.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelephone.car_obd.R;

public class RotationTextView extends AppCompatTextView {
    /**
     * Angle in degrees. The context-only constructor leaves it at 0.
     */
    private float angle = 0.0f;

    public RotationTextView(Context context) {
        super(context);
    }

    public RotationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initWithXml(context, attrs);
    }

    public RotationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initWithXml(context, attrs);
    }

    private void _initWithXml(final Context context, final AttributeSet attrs){
        if (attrs == null){
            return;
        }

        TypedArray array = null;
        try{
            array = context.obtainStyledAttributes(attrs, R.styleable.RotationTextView);
            // Read as an integer from the first attribute of the styleable, so XML can give only
            // whole degrees.
            this.angle = array.getInt(0, 0);
        }finally {
            if (array != null){
                array.recycle();
            }
        }
    }

    /**
     * Rotates the corners about the origin, widens dst to their extremes, then moves dst to 0,0 so
     * only its width and height matter. A 100 by 20 box at 90 degrees spans x -20 to 0 and y 0 to
     * 100, giving 20 by 100. dst must start empty, as it does in onMeasure.
     */
    private void getContainingRect(double theta, Rect src, RectF dst) {
        Rect centerRect = new Rect(src);
        centerRect.offset(-centerRect.centerX(), -centerRect.centerY());

        PointF ptLT = rotatePoint(theta, src.left, src.top);
        PointF ptRT = rotatePoint(theta, src.right, src.top);
        PointF ptRB = rotatePoint(theta, src.right, src.bottom);
        PointF ptLB = rotatePoint(theta, src.left, src.bottom);

        PointF[] pts = new PointF[]{ptLB, ptLT, ptRT, ptRB};

        for (PointF pt : pts) {
            if (dst.left > pt.x) {
                dst.left = pt.x;
            }

            if (dst.right < pt.x) {
                dst.right = pt.x;
            }

            if (dst.top > pt.y) {
                dst.top = pt.y;
            }

            if (dst.bottom < pt.y) {
                dst.bottom = pt.y;
            }
        }

        dst.offsetTo(0, 0);
    }


    private void getRotatedTextBounds(double theta, RectF textRect) {
        String txt = getText().toString();
        Rect src = new Rect();
        getPaint().getTextBounds(txt, 0, txt.length(), src);
        // The text box is moved to the origin and then grown by the padding on each side, so the
        // padding is rotated along with the text.
        src.offsetTo(0, 0);

        src.left -= getPaddingLeft();
        src.right += getPaddingRight();
        src.top -= getPaddingTop();
        src.bottom += getPaddingBottom();

        getContainingRect(theta, src, textRect);
    }

    /**
     * Standard 2D rotation. With y pointing down, a positive angle turns clockwise, the same
     * direction as Canvas.rotate.
     */
    private PointF rotatePoint(double theta, double x, double y) {
        final double rad = Math.toRadians(theta);
        double xx = Math.cos(rad) * x - Math.sin(rad) * y;
        double yy = Math.sin(rad) * x + Math.cos(rad) * y;
        return new PointF((float) xx, (float) yy);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Rect rec = new Rect();
        canvas.getClipBounds(rec);
        // The canvas turns about its top left corner, and clip bounds read after this point are in
        // rotated coordinates.
        canvas.rotate(this.angle);
        // update clipBounds to the rotated bounds.
        canvas.getClipBounds(rec);


        // now draw the text centered in the rotated bounds
        Rect bounds = new Rect();
        this.getPaint().getTextBounds(this.getText().toString(), 0, this.getText().length(), bounds);

        // Subtracting the text bounds' center from the clip center places the middle of the
        // glyphs, not the baseline origin, at the middle of the area.
        int x = rec.centerX() - bounds.centerX();
        final int y = rec.centerY() - bounds.centerY();

        // The color is set on every draw because this method draws the text itself instead of
        // calling the TextView's onDraw.
        this.getPaint().setColor(getCurrentTextColor());

        canvas.drawText(this.getText(), 0, this.getText().length(), x, y, this.getPaint());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        RectF rotatedTextRect = new RectF();
        getRotatedTextBounds(this.angle, rotatedTextRect);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width, height;

        // Without an exact size the view asks for the rotated text box. An exact size is used as
        // given.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            width = (int) rotatedTextRect.width();
        } else {
            width = widthSize;
        }

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            height = (int) rotatedTextRect.height();
        } else {
            height = heightSize;
        }

        // The chosen size is passed on as an exact size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
