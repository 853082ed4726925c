/*
 * A compound view that pairs a toggle button with a text label showing one of two texts for the
 * checked and unchecked states. With no OnClickListener set, a tap changes the state and notifies
 * the OnCheckedChangeListener. With one set, the tap's state change is undone and the click
 * listener decides what happens, e.g. by calling toggleCheckState. setChecked is where both the
 * state and the label change.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;

public class ToggleHeaderButton extends RelativeLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private ToggleButton mToggleButton = null;
	private TextView mTextView = null;
	/**
	 * Index 0 holds the checked text and index 1 the unchecked text.
	 */
	private CharSequence[] text = new CharSequence[2];
	
	private OnCheckedChangeListener mCheckListener = null;
	private OnClickListener mClickListener = null;

	public interface OnCheckedChangeListener {
		void OnCheckedChanged(ToggleHeaderButton toggle, boolean isChecked);
	}

	public interface OnClickListener {
		void OnClick(ToggleHeaderButton toggle);
	}
	
	public ToggleHeaderButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleHeaderButton(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public ToggleHeaderButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		// Inflation must come first because the attribute handling below calls setChecked, which
		// needs the toggle and the label.
		_init(context);

		TypedArray array = null;
		try{
			array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleHeaderButton, defStyle, defStyleRes);
			// Checked text comes from attribute 3 and unchecked text from attribute 2. Both are
			// read before setChecked so the first label is correct.
			text[0] = array.getText(3);
			text[1] = array.getText(2);

			mToggleButton.setButtonDrawable(array.getDrawable(0));
			setChecked(array.getBoolean(1, false));

		}catch (Exception e) {
			throw e;
		}finally {
			if (array != null){
				array.recycle();
			}
		}

	}

	public ToggleHeaderButton(Context context) {
		this(context, null);
	}

	private void _init(Context context) {
		if (!isInEditMode()) {
			// Outside the layout editor preview, the app's own inflater is used.
			LayoutInflater inflater = PelraNoApp.getInstance2().getInflater(context);
			inflater.inflate(R.layout.toggle_with_custom_text, this);
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.toggle_with_custom_text, this);
		}

		mToggleButton = (ToggleButton) findViewById(R.id.toggle);
		mToggleButton.setOnCheckedChangeListener(this);
		mToggleButton.setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.text);
	}

	public boolean isChecked() {
		return mToggleButton.isChecked();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// With a click listener set, the toggle keeps its previous state and the listener decides.
		if (this.mClickListener == null) {
			setChecked(isChecked);
			if (mCheckListener != null)
				mCheckListener.OnCheckedChanged(this, isChecked);
		} else {
			// Reverting here means a tap alone leaves the state unchanged. The toggle reports the
			// change before the click, so the click listener sees the old state.
			setChecked(!isChecked);
		}
	}

	@Override
	public void onClick(View v) {

		if (this.mClickListener != null)
			this.mClickListener.OnClick(this);
	}

	public void setChecked(boolean val) {
		// The listener is detached while the state changes, so setting it from code does not
		// re-enter onCheckedChanged or notify listeners.
		mToggleButton.setOnCheckedChangeListener(null);
		mTextView.setText(val ? text[0] : text[1]);
		mToggleButton.setChecked(val);
		mToggleButton.setOnCheckedChangeListener(this);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.mCheckListener = listener;
	}
	
	/**
	 * Takes this class's OnClickListener. Once it is set, taps no longer change the state by
	 * themselves.
	 */
	public void setOnClickListener(OnClickListener listener) {
		this.mClickListener = listener;
	}

	public void toggleCheckState() {
		setChecked(!isChecked());
	}

}
