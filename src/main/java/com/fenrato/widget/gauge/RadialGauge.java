/*
 * Lays out the title and subtitle around the view's center after the base class has given every
 * scale the full area. The title is centered on the middle point and shifted by its offsets. The
 * subtitle is centered horizontally and placed below the title's bottom edge plus its vertical
 * offset.
 */
package com.fenrato.widget.gauge;

import android.content.Context;
import android.util.AttributeSet;

public class RadialGauge extends AbstractGauge {
	public RadialGauge(Context context) {
		this(context, null);
	}

	public RadialGauge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadialGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Integer division happens before the float conversion, so a width of 301 gives 150.
		float middleX = getWidth()/2;
		float middleY = getHeight()/2;
		float currentHeight = 0;

		int mWidthSpec = MeasureSpec.makeMeasureSpec(title.getLayoutParams().width, MeasureSpec.AT_MOST);
		int mHeightSpec = MeasureSpec.makeMeasureSpec(title.getLayoutParams().height, MeasureSpec.AT_MOST);
		title.measure(mWidthSpec, mHeightSpec);
		float mWidth = title.getMeasuredWidth();
		float mHeight = title.getMeasuredHeight();

		int titleTop = (int) (middleY - (mHeight / 2) + titleVerticalOffset);
		int titleLeft = (int) (middleX - (mWidth / 2) + titleHorizontalOffset);
		title.layout(titleLeft, titleTop, (int) (titleLeft + mWidth), (int) (titleTop + mHeight));
		// currentHeight becomes the title's bottom edge. With height 400, title height 40 and no
		// offset, titleTop is 200 - 20 = 180 and currentHeight is 220.
		currentHeight += mHeight + titleTop;

		mWidthSpec = MeasureSpec.makeMeasureSpec(subtitle.getLayoutParams().width, MeasureSpec.AT_MOST);
		mHeightSpec = MeasureSpec.makeMeasureSpec(subtitle.getLayoutParams().height, MeasureSpec.AT_MOST);
		subtitle.measure(mWidthSpec, mHeightSpec);
		mWidth = subtitle.getMeasuredWidth();
		mHeight = subtitle.getMeasuredHeight();

		int subtitleLeft = (int) (middleX - (mWidth / 2) + subtitleHorizontalOffset);
		// Continuing the example, a subtitle vertical offset of 10 puts the subtitle's top at 230.
		currentHeight = currentHeight + subtitleVerticalOffset;
		subtitle.layout(subtitleLeft, (int) currentHeight, (int) (subtitleLeft + mWidth), (int) (currentHeight + mHeight));
	}
}
