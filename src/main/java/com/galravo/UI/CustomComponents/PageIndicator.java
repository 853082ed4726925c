/*
 * Horizontal row of page dots that shows the current page and which pages have been reached.
 * setTotalPages keeps one ImageView child per page and then redraws, and setCurrentPage clamps the
 * page and paints each child from layers of one LayerDrawable: layer 1 for the current page, layer
 * 2 (when the drawable has more than two layers, else layer 0) for earlier visited pages, and
 * layer 0 for pages not yet reached. maxVisitedPage only grows, except when it is clamped to a
 * smaller page count.
 */
package com.galravo.UI.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelephone.car_obd.R;

public class PageIndicator extends LinearLayout {
	private int totalPages = 0;
	private int currentPage = 0;
	private int maxVisitedPage = 0;
	private LayerDrawable indicatorDrawable = null;
	private int spacing = 5;
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}
	
	private void initAttributes(Context context, AttributeSet attrs) {
		if (attrs != null)  {
			// Defaults come from the theme's pageIndicatorStyle attribute; the TypedArray is
			// recycled even if the LayerDrawable cast throws.
			final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator,
					R.attr.pageIndicatorStyle, 0);
			try {
				indicatorDrawable = (LayerDrawable)ta.getDrawable(R.styleable.PageIndicator_drawable);
				spacing = Math.round(ta.getDimension(R.styleable.PageIndicator_spacing, spacing));
			} finally {
				ta.recycle();
			}
		}
		
		// Without a drawable from XML, or when the view is built with null attrs, the
		// page_indicator_default drawable is used instead.
		if (indicatorDrawable == null) {
			indicatorDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.page_indicator_default);
		}
	}

	public void setCurrentPage(int page) {
		if (page >= totalPages) {
			page = totalPages-1;
		}
		
		if (page < 0) {
			page = 0;
		}
		
		// Clamping maxVisitedPage keeps the loops below inside the child range after the page
		// count shrinks; for example a max of 7 with 5 pages becomes 4.
		if (maxVisitedPage >= totalPages) {
			maxVisitedPage = totalPages-1;
		}
		if (maxVisitedPage < 0) {
			maxVisitedPage = 0;
		}
		
		currentPage = page;
		if (maxVisitedPage < currentPage) {
			maxVisitedPage = currentPage;
		}
		
		int i = 0;
		while (i <= maxVisitedPage) {
			if (i != currentPage) {
				if (indicatorDrawable.getNumberOfLayers() > 2) {
					getChildAt(i).setBackground(indicatorDrawable.getDrawable(2));
				} else {
					getChildAt(i).setBackground(indicatorDrawable.getDrawable(0));
				}
			}
			
			i++;
		}
		
		i = maxVisitedPage+1;
		while (i < totalPages) {
			if (i != currentPage)
				getChildAt(i).setBackground(indicatorDrawable.getDrawable(0));
			i++;
		}
		
		// With zero pages the clamps give page 0 but there is no child at that index, so this
		// guard skips the painting.
		if (getChildCount() > 0)
			getChildAt(currentPage).setBackground(indicatorDrawable.getDrawable(1));
	}
	
	public void setPageIndicatorDrawable(LayerDrawable drawable) {
		indicatorDrawable = drawable;
	}
	
	public void setTotalPages(int pages) {
		totalPages = pages;
		if (getChildCount() == totalPages) {
			
		} else if (getChildCount() > totalPages) {
			while (getChildCount() > totalPages)
				removeViewAt(0);
		} else {
			while (getChildCount() < totalPages) {
				ImageView iv = new ImageView(getContext());
				LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.leftMargin = spacing;
				lp.rightMargin = spacing;
				lp.weight = 1;
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				
				addView(iv, lp);
			}
		}
		
		setCurrentPage(currentPage);
	}
	
	public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}
}
