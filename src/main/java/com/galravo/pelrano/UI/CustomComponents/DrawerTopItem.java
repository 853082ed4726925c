/*
 * A drawer header row that inflates an image-and-text layout into itself and fills both from XML
 * attributes.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;

public class DrawerTopItem extends LinearLayout
{
	private ImageView mImageView = null;
	private TextView mTextView = null;

	public DrawerTopItem(Context context)
	{
		this(context, null);
	}

	public DrawerTopItem(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	public DrawerTopItem(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);

		// Layout previews use View.inflate, while at run time the app's own inflater is used.
		if (isInEditMode())
			View.inflate(context, R.layout.drawer_top_item, this);
		else
			PelraNoApp.getInstance2().getInflater(context).inflate(R.layout.drawer_top_item, this);

		mImageView = ((ImageView)findViewById(R.id.drawer_top_item_image));
		mTextView = ((TextView)findViewById(R.id.drawer_top_item_text));
		
		// Without attributes, the image and text stay as the layout defines them.
		if (attributeSet == null)
			return;

		TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.DrawerTopItem);
		try 
		{
			// The resource id at index 0 defaults to -1; a NotFoundException is ignored, leaving
			// the image unchanged.
			mImageView.setImageResource(a.getResourceId(0, -1));
		}
		catch (Resources.NotFoundException e) { }

		// The text at index 1 comes through TextBundleManager, which is skipped in previews.
		if (!isInEditMode())
			mTextView.setText(TextBundleManager.getInstance().getTextFromArray(a, 1));
		a.recycle();
	}
}
