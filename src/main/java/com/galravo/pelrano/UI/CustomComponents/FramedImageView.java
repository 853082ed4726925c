/*
 * Shows an image clipped to the shape of one layer of a decorative LayerDrawable, whose layer with
 * id image_place_holder serves as the mask. The decor layer comes from a styled attribute or from
 * setDecoratorLayer. When the image, layer, scale type or layout changes after measuring, the
 * image is scaled to the mask by the internal scale type. It is then drawn over the mask with
 * SRC_IN into a new bitmap that replaces the placeholder layer. The ImageView itself displays the
 * whole decor drawable, while the image setters only store the image to be clipped.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelephone.car_obd.R;

import logging.LogWriter;

import java.util.logging.Level;

public class FramedImageView extends AppCompatImageView {
	
	/**
	 * Bit flags for adjustToRect: CROP scales up to cover, INSIDE scales down to fit, and FIT sets
	 * both bits to get FIT_CENTER behaviour.
	 */
	final int CROP 	 = 1;
	final int INSIDE = 2;
	final int FIT 	 = 3;
	
	private static final String LOG_TAG = "FramedImageView";
	private static final Rect ZERO_RECT = new Rect (0,0,0,0);
	
	/**
	 * Scale type used to place the image inside the mask; the ImageView's own scale type is held
	 * at FIT_CENTER by setScaleType.
	 */
	private ImageView.ScaleType mInternalScaleType;
	private LayerDrawable mDecorDrawable = null;
	/**
	 * Unclipped mask, kept apart because the placeholder slot in mDecorDrawable is replaced by the
	 * clipped bitmap, so re-clipping starts from this one.
	 */
	private Drawable mOriginalHolderDrawable = null;
	private Drawable mDrawable = null;
	private boolean isInitialized = false;
	
	/**
	 * Set by onMeasure; clipping waits for it because the size fallbacks use the view's
	 * dimensions.
	 */
	private boolean isMeasured = false;

    public FramedImageView(final Context context) {
        this(context, null, 0);
    }

	/**
	 * Maps the internal scale type to the image's target rect inside holderRect, often by
	 * offsetting imageRect in place. Example, FIT_CENTER with holder 100x50 and image 200x200 at
	 * origin: adjustToRect gives 50x50, then CENTER shifts it by (25,0) to [25,0,75,50]. Types
	 * with no case, such as MATRIX, yield an empty rect.
	 */
	private Rect getAdjustedBounds(ImageView.ScaleType type, Rect holderRect, Rect imageRect) {
		int localScaleType = 0;
		Rect adjustedRect;
		switch (type) {
		case FIT_XY:
			return holderRect;
		case CENTER:
			imageRect.offset(holderRect.centerX() - imageRect.centerX(), holderRect.centerY() - imageRect.centerY());
			return imageRect;
		// Fall-through sets a flag only in the first matching case, then all three share the
		// scale-and-center step.
		case CENTER_CROP:
			localScaleType = CROP;
			// falls through
		case CENTER_INSIDE:
			if (localScaleType == 0)
				localScaleType = INSIDE;
			// falls through
		case FIT_CENTER:
			if (localScaleType == 0)
				localScaleType = FIT;
			adjustedRect = adjustToRect(holderRect, imageRect, localScaleType);
			// Null from adjustToRect means no scaling is needed, so the original rect is centered.
			return getAdjustedBounds (ScaleType.CENTER, holderRect, adjustedRect!=null?adjustedRect:imageRect);
		case FIT_START:
			adjustedRect = adjustToRect(holderRect, imageRect, FIT);
			if (adjustedRect != null) imageRect = adjustedRect;
			// FIT_START aligns the top-left corners; FIT_END below aligns the bottom-right ones.
			imageRect.offset(holderRect.left - imageRect.left, holderRect.top - imageRect.top);
			return imageRect;
		case FIT_END:
			adjustedRect = adjustToRect(holderRect, imageRect, FIT);
			if (adjustedRect != null) imageRect = adjustedRect;
			imageRect.offset(holderRect.right - imageRect.right, holderRect.bottom - imageRect.bottom);
			return imageRect;
		default:
			return new Rect();
		}
	}
	
	// Scales boundaries so that they crop (CROP) and/or fit inside (INSIDE) src; null if no change is needed
	private Rect adjustToRect(Rect src, Rect boundaries, int type) {
		Rect result = null;
		// First pass scales to src's height, keeping proportion. Example, CROP with src 100x50 and
		// boundaries 20x20: 50 > 20, so the rect becomes 50x50.
		if (((type&CROP) != 0 && src.height() > boundaries.height()) ||
			((type&INSIDE) != 0 && src.height() < boundaries.height())) {
			result = new Rect(boundaries);
			float aspect = result.height();
			result.bottom += src.height() - result.height();
			result.right = Math.round(result.width() * (result.height() / aspect)) - result.left;
		}
		
		int height = boundaries.width();
		if (result != null) height = result.width();
		
		// Second pass scales to src's width; CROP is compared by equality here, so FIT can only
		// shrink in this pass. Continuing the example, 100 > 50 widens it to 100x100, which covers
		// src.
		if ((type == CROP && src.width() > height) || 
		    ((type&INSIDE) != 0 && src.width() < height)) {
			
			if (result == null) result = new Rect (boundaries);
			
			float aspect = result.width();
			result.right += src.width() - result.width();
			result.bottom = Math.round(result.height() * (result.width() / aspect)) - result.top;
		}
		return result;
	}

    /**
     * Non-bitmap drawables are rasterised first, at intrinsic size, or at the view's current size
     * when that is not positive, then clipped as a bitmap.
     */
    private Drawable clipToHolder(final Drawable drawable) { 
    	if (drawable instanceof BitmapDrawable) return clipToHolder ((BitmapDrawable)drawable);
    	int width = drawable.getIntrinsicWidth()<=0?getWidth():drawable.getIntrinsicWidth();
    	int height = drawable.getIntrinsicHeight()<=0?getHeight():drawable.getIntrinsicHeight();
    	
    	final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(b);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
    	
    	return clipToHolder(new BitmapDrawable(getResources(),b));
    }
    
    /**
     * Uses src's bounds, falling back to its intrinsic size; with neither positive the result is
     * an empty rect.
     */
    private Rect getAdjustedBounds(final Rect holder, final BitmapDrawable src) {
    	Rect result = new Rect();
    	Rect bounds = src.copyBounds();
    	if (bounds.width() <= 0 || bounds.height() <= 0) {
    		if (src.getIntrinsicHeight() > 0 && src.getIntrinsicWidth() > 0) 
    				bounds = new Rect(0,0,src.getIntrinsicWidth(),src.getIntrinsicHeight());
    		else return result;
    	}
    	
    	return getAdjustedBounds(getInternalScaleType(), holder, bounds);
    }
    
    private Drawable clipToHolder (final BitmapDrawable drawable)  {
    	if (mDecorDrawable == null) return null;
    	if (mOriginalHolderDrawable == null) return null;
    	
    	// The mask is drawn at its own size, or at the view's extent when it has no bounds, then
    	// the image with SRC_IN so its pixels survive only where the mask is opaque.
    	Rect holderBounds = mOriginalHolderDrawable.copyBounds();
    	if (holderBounds.width() < 1 || holderBounds.height() < 1)
    		holderBounds.set(0, 0, getRight(), getBottom());
	    
        final Bitmap b = Bitmap.createBitmap(holderBounds.width(), holderBounds.height(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(b);

        mOriginalHolderDrawable.setBounds(0, 0, holderBounds.width(), holderBounds.height());
        mOriginalHolderDrawable.draw(canvas);
        
        Rect oldBounds = drawable.copyBounds();
        Rect adjustedBounds = getAdjustedBounds(new Rect (0,0,holderBounds.width(), holderBounds.height()),drawable); 
        drawable.setBounds(adjustedBounds);
        
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        drawable.draw(canvas);
        
        // Restores both bounds because the mask is reused on every later clip and the image stays
        // stored in mDrawable.
        mOriginalHolderDrawable.setBounds(holderBounds);  
        drawable.setBounds(oldBounds);
        
        return new BitmapDrawable(getResources(), b);
    }   
    
    public FramedImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.framed_image_style);
    }
    
    public void setDecoratorLayer(final int layerResourceId) {        
        // The resource must be a LayerDrawable; mutate() keeps the placeholder replacement from
        // altering other users of the same resource.
        setDecoratorLayer((LayerDrawable)getResources().getDrawable(layerResourceId).mutate());
    }
    
    public void setDecoratorLayer(final LayerDrawable drawable) {
        setDecoratorLayer(drawable, true);
    }
    
    public FramedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
                
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FramedImageView, defStyle,
                                                            R.style.DefaultFramedImageStyle);
        try
        {
   		
            // setScaleType may already have run during the super constructor, so the default
            // applies only when it did not.
            if (mInternalScaleType == null)
                mInternalScaleType = ImageView.ScaleType.FIT_XY;
            
            // Any image set during super construction went to the ImageView, since isInitialized
            // was still false; it is adopted here as the image to clip.
            mDrawable = super.getDrawable();
            
            // No redraw yet because the view has not been measured.
            setDecoratorLayer((LayerDrawable) a.getDrawable(0), false);
            
            isInitialized = true;
        }
        finally { a.recycle(); }
    }
    
    private void setDecoratorLayer(final LayerDrawable layer, boolean doRedraw) {
        // The mask is looked up before the layer is installed; later clips replace this slot but
        // keep the mask in the field.
        mOriginalHolderDrawable = layer.findDrawableByLayerId(R.id.image_place_holder);  
        mDecorDrawable = layer;   
        
        // Calling super bypasses the override, which would store the layer as the image to clip.
        super.setImageDrawable(mDecorDrawable);
        
        if (doRedraw)
            invalidateClippedImageIfNeeded();
    }
    
    private void invalidateClippedImageIfNeeded() {
        // Does nothing until an image exists and onMeasure has run.
        if (mDrawable != null && isMeasured)
        {
            mDecorDrawable.setDrawableByLayerId(R.id.image_place_holder, clipToHolder(mDrawable));
            mDecorDrawable.invalidateSelf();
        }
    }
    
    public ImageView.ScaleType getInternalScaleType() {  return mInternalScaleType;}
    
    @Override
    protected void onLayout(boolean doChanged, int left, int top, int right, int bottom) {
        super.onLayout(doChanged, left, top, right, bottom);
        // Re-clips on a layout change because the size fallbacks depend on the view's extent.
        if (doChanged) invalidateClippedImageIfNeeded();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)  {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        isMeasured = true; // @see invalidateClippedImageIfNeeded()
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        try {
        	// Zero-sized bitmaps are ignored; a null bitmap throws here and is only logged.
        	if (bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                final Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                setImageDrawable(drawable);
        	}
        }
        catch (Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE,"Unable to set image bitmap", e, LOG_TAG);
        }
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
    	// Before construction finishes, images go straight to the ImageView so the constructor can
    	// adopt them; afterwards they are clipped into the decor layer instead of replacing it.
    	if (isInitialized) {
    		mDrawable = drawable;
    		invalidateClippedImageIfNeeded();
    	}
    	else {
    		super.setImageDrawable(drawable);
    	}
    }

    @Override
    public void setImageResource(final int resource) {
        try {
            setImageDrawable(getResources().getDrawable(resource));
        }
        catch (Exception e) {            
            LogWriter.logExceptionTag(Level.SEVERE,"Unable to set image resource", e, LOG_TAG);
        }
    }

    @Override
    public void setScaleType(final ImageView.ScaleType scaleType) {
        super.setScaleType(ScaleType.FIT_CENTER); // always FIT_CENTER; the requested type is applied internally
        
        // Re-clips only when the requested type differs from the current one.
        if (scaleType != mInternalScaleType)
        {
            mInternalScaleType = scaleType;        
            invalidateClippedImageIfNeeded();
        }
    }
}
