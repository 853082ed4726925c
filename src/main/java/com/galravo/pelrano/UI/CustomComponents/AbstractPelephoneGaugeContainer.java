/*
 * Builds a framed gauge tile from a shared container layout with a title, an icon, a context
 * button and a selection checkbox, plus a gauge layout that the subclass supplies and that is
 * inflated into a ViewStub. Subclasses name that layout and receive the inflated view in
 * onGaugeViewCreate when the tile is attached. A tap on the tile goes first to the selection
 * listener, then to the checked listener, then to an owning list as an item click. Each listener
 * can return true to take over the default toggle. The current configuration and measurement are
 * kept here so subclasses can push them into their gauge view.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.GaugeConfiguration;
import com.galravo.pelrano.Model.Measurement;
import com.galravo.pelrano.Model.MeasurementType;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.Model.UnitType;

public abstract class AbstractPelephoneGaugeContainer extends RelativeLayout {

    /**
     * Returning true tells the container that the listener handled the change itself. On false the
     * container applies its default toggle, which marks the tile selected and dims the gauge view.
     */
    public interface OnCheckedChanged {
        public boolean onCheckedChanged(AbstractPelephoneGaugeContainer gauge, boolean isChecked);
    }

    public interface OnContextButtonClick {
        public void onContextButtonClicked(AbstractPelephoneGaugeContainer gauge);
    }

    /**
     * Return true to suppress the default behaviour; on false a tap on the tile flips the view's
     * selected state.
     */
    public interface OnSelectionChange {
        public boolean onSelectionChanged(AbstractPelephoneGaugeContainer gauge, boolean isSelcted);
    }

    /**
     * Alpha of the gauge view while the tile is checked; it is 1.0 otherwise.
     */
    private static final float CHECKED_ALPHA = 0.5F;
    private OnContextButtonClick mOnContextClick = null;
    private OnCheckedChanged mOnCheckedChangeListener = null;
    private OnSelectionChange mOnSelectionChangeListener = null;

    private View mGagueView = null;
    private TextView mTitleTextView = null;
    private ImageButton mContextButton = null;
    private CheckBox mCheckBoxSelection = null;
    private ImageView mImageViewIcon = null;
    /**
     * The owning list, plus the position and id passed to performItemClick; while parent stays
     * null a tap raises no item click.
     */
    private AbsListView parent = null;
    private int position = -1;
    private int id = -1;

    private boolean isInSelectionMode = false;
    /**
     * These defaults mean getMeasurement and getConfig return non-null objects before any setter
     * runs.
     */
    private Measurement mMeasurement = new Measurement(MeasurementType.BASIC, UnitType.NDEF);
    private GaugeConfiguration mConfig = new GaugeConfiguration();

    public AbstractPelephoneGaugeContainer(Context context) {
        super(context);
        _init();
    }

    public AbstractPelephoneGaugeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public AbstractPelephoneGaugeContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    private void _init() {
        // This runs from the superclass constructors, so getLayoutResource is called before any
        // subclass field initialisers. It must return a value that needs no subclass instance
        // state.
        LayoutInflater li = PelraNoApp.getInstance2().getInflater(getContext());
        li.inflate(R.layout.pelephone_gauge_container, this);

        // special for view stub
        ViewStub viewStub = (ViewStub) findViewById(R.id.pg_container_gauge_stub);
        // The inflated gauge layout takes this id and replaces the stub in the container layout.
        viewStub.setInflatedId(R.id.pg_container_gauge_item);
        viewStub.setLayoutInflater(PelraNoApp.getInstance2().getInflater(getContext()));
        viewStub.setLayoutResource(this.getLayoutResource());
        mGagueView = viewStub.inflate();

        mTitleTextView = (TextView) findViewById(R.id.pg_container_title_text);
        mTitleTextView.setSingleLine(true);
        mTitleTextView.setLines(1);
        mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);

        mContextButton = (ImageButton) findViewById(R.id.pg_context_button);
        // Hides the context button until a listener is set. setSelectionMode(false) below shows it
        // again, so after construction the button is visible even with no listener.
        setContextButtonClickListener(null);
        mContextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnContextClick != null) {
                    mOnContextClick.onContextButtonClicked(AbstractPelephoneGaugeContainer.this);
                }
            }
        });

        mCheckBoxSelection = (CheckBox) findViewById(R.id.pg_container_title_chb);
        setOnCheckedChangeListener(null);
        mCheckBoxSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires on user toggles and on setChecked calls. The default update runs when no
                // listener is set or when the listener returns false.
                if (mOnCheckedChangeListener == null || !mOnCheckedChangeListener.onCheckedChanged(AbstractPelephoneGaugeContainer.this, isChecked)) {
                    updateCheckState(isChecked);
                }
            }
        });

        mImageViewIcon = (ImageView) findViewById(R.id.pg_container_title_icon);

        setSelectionMode(false);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectionChangeListener != null) {
                    // The state passed is the inverse of the current one, and the view flips only
                    // when the listener declines to handle it.
                    if (!mOnSelectionChangeListener.onSelectionChanged(AbstractPelephoneGaugeContainer.this, !isSelected())) {
                        setSelected(!isSelected());
                    }
                }

                if (mOnCheckedChangeListener != null) {
                    // Toggling the checkbox here also fires the checkbox listener installed above.
                    // The checked listener is therefore consulted a second time with the new
                    // state, and if it returns false there, updateCheckState is applied.
                    if (!mOnCheckedChangeListener.onCheckedChanged(AbstractPelephoneGaugeContainer.this, !mCheckBoxSelection.isChecked())) {
                        mCheckBoxSelection.setChecked(!mCheckBoxSelection.isChecked());
                    }
                }
                if (parent != null) {
                    parent.performItemClick(AbstractPelephoneGaugeContainer.this, position, id);
                }
            }
        });
    }

    /**
     * Keeps the selected state and the dimmed gauge in step with the check state.
     */
    private void updateCheckState(boolean isChecked) {
        setSelected(isChecked);
        mGagueView.setAlpha(isChecked ? CHECKED_ALPHA : 1.0F);
    }

    public abstract int getLayoutResource();

    public GaugeConfiguration getConfig() {
        return mConfig;
    }

    public MeasurementType getGaugeType(){
        // Falls back to BASIC when reading the type throws NullPointerException, as happens when
        // mConfig is null.
        try {
            return this.getConfig().getMeasurementType();
        } catch (NullPointerException ex) {
            return MeasurementType.BASIC;
        }
    }

    public Measurement getMeasurement() {
        return mMeasurement;
    }

    public boolean isChecked() {
        return mCheckBoxSelection.isChecked();
    }

    public boolean isInSelectionMode() {
        return isInSelectionMode;
    }

    abstract public void onGaugeViewCreate(View gaugeView);

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // This runs on every attach, so after a detach and re-attach a subclass may be handed the
        // same gauge view again.
        onGaugeViewCreate(mGagueView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Applies only when the parent does not fix the width and the layout asks for
        // wrap_content. The size is first capped at the minimum width, then raised to at least
        // 120dp. With 400px available, a minimum width of 0 and density 2, min gives 0 and max
        // gives 240px; the original mode is kept when the spec is rebuilt.
        if (widthMode != MeasureSpec.EXACTLY && getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
            widthSize = Math.min(widthSize, getMinimumWidth());
            widthSize = Math.max(widthSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));
        }

        // Height follows the same rule with an 80dp floor, which is 160px at density 2.
        if (heightMode != MeasureSpec.EXACTLY && getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            heightSize = Math.min(heightSize, getMinimumHeight());
            heightSize = Math.max(heightSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        }
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBoolean(boolean boolValue) {
        // Passing true hides the gauge view with INVISIBLE, so it still takes up its layout space;
        // passing false shows it.
        this.mGagueView.setVisibility(boolValue ? View.INVISIBLE : View.VISIBLE);
    }

    public void setChecked(boolean checked) {
        // Changing the checkbox fires its listener, and updateCheckState then runs regardless, so
        // selection and dimming always follow the argument.
        mCheckBoxSelection.setChecked(checked);
        updateCheckState(checked);
    }

    public void setConfig(GaugeConfiguration config) {
        mConfig = config;
        // The title and icon come from the resource ids carried by the config's measurement type.
        setTitle(config.getMeasurementType().titleResourceID);
        setImageIcon(config.getMeasurementType().imageResourceID);
    }

    public void setContextButtonClickListener(OnContextButtonClick mOnContextClick) {
        mContextButton.setVisibility(mOnContextClick == null ? View.GONE : View.VISIBLE);
        this.mOnContextClick = mOnContextClick;
    }

    public void setImageIcon(int idIcon) {
        mImageViewIcon.setImageResource(idIcon);
    }

    public void setMeasurement(Measurement measurement) {
        mMeasurement = measurement;
    }

    public void setOnCheckedChangeListener(OnCheckedChanged mOnCheckedChangeListener) {
        mCheckBoxSelection.setVisibility(mOnCheckedChangeListener == null ? View.GONE : View.VISIBLE);
        this.mOnCheckedChangeListener = mOnCheckedChangeListener;
    }

    public void setOnSelectionChangeListener(OnSelectionChange mOnSelectionChangeListener) {
        this.mOnSelectionChangeListener = mOnSelectionChangeListener;
    }

    public void setParentForItemClick(AbsListView parent, int position, int id) {
        this.parent = parent;
        this.position = position;
        this.id = id;
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
    }

    public void setSelectionMode(boolean isSelectMode) {
        // Selection mode shows the checkbox and hides the context button, and turning it off does
        // the reverse. This overrides the visibility set by the listener setters.
        isInSelectionMode = isSelectMode;
        if (isSelectMode) {
            mCheckBoxSelection.setVisibility(View.VISIBLE);
            mContextButton.setVisibility(View.GONE);
        } else {
            mCheckBoxSelection.setVisibility(View.GONE);
            mContextButton.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(CharSequence title) {
        mTitleTextView.setText(title);
    }

    public void setTitle(int id) {
        // The id is resolved through TextBundleManager rather than through the app resources
        // directly.
        mTitleTextView.setText(TextBundleManager.getInstance().getText2(id));
    }

    public void setValue(Float value) {
        // Updates the current measurement in place, then passes it through setMeasurement so
        // subclass overrides can push it to their gauge view.
        mMeasurement.setValue(value);
        setMeasurement(mMeasurement);
    }
}
