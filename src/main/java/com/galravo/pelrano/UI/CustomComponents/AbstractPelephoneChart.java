/*
 * Base LinearLayout for charts. The constructors inflate the subclass's layout into this view and
 * look up a replacement panel (chart_replacement with its text and logo views) that covers the
 * chart with a message. The panel starts hidden; showNotification fills in its image and text and
 * shows it, and hideNotification hides it again. Subclasses build filler data in getSpoofedData
 * and can use getSpoofingValue to pick values according to the chosen strategy.
 */
package com.galravo.pelrano.UI.CustomComponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.ChartDataPoint;
import com.galravo.pelrano.Model.TextBundleManager;

import java.util.ArrayList;

public abstract class AbstractPelephoneChart<DataPointObject> extends LinearLayout {

    /**
     * Chooses filler values: ZEROS yields 0, and AVERAGE yields the mean of the first and last
     * values.
     */
    public static enum SpoofingStrategy {
        ZEROS,
        AVERAGE
    }

    protected SpoofingStrategy mSpoofingStrategy = SpoofingStrategy.ZEROS;

    private View mChartReplacementView = null;
    private TextView mChartReplacementTextView = null;

    private ImageView mChartReplacementImageView = null;

    public AbstractPelephoneChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.__initView(context);
    }

    public AbstractPelephoneChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.__initView(context);
    }

    public AbstractPelephoneChart(Context context) {
        super(context);
        this.__initView(context);
    }

    /**
     * The layout from getLayoutResource must contain the three replacement views, because they are
     * looked up right after inflation and hidden at once. In the layout editor's edit mode the app
     * singleton is not used, and View.inflate is called instead.
     */
    private void __initView(Context context) {

        if (!isInEditMode())
            PelraNoApp.getInstance2().getInflater(context).inflate(getLayoutResource(), this);
        else
            View.inflate(context, getLayoutResource(), this);

        mChartReplacementView = this.findViewById(R.id.chart_replacement);
        mChartReplacementTextView = (TextView) this.findViewById(R.id.chart_replacement_text);
        mChartReplacementImageView = (ImageView) this.findViewById(R.id.chart_replacement_logo);
        this.hideNotification();
    }

    abstract public int getLayoutResource();

    public void setSpoofingStrategy(SpoofingStrategy strategy) {
        mSpoofingStrategy = strategy;
    }

    public SpoofingStrategy getSpoofingStrategy() {
        return mSpoofingStrategy;
    }

    /**
     * With AVERAGE, a first value of 10 and a last value of 30 give 20; ZEROS gives 0 whatever the
     * inputs.
     */
    protected float getSpoofingValue(float firstValue, float lastValue) {
        float result = 0;
        switch (this.getSpoofingStrategy()) {
            case ZEROS:
                result = 0;
                break;
            case AVERAGE:
                result = (firstValue + lastValue) / 2;
                break;
            default:
                throw new RuntimeException("Spoofing strategy is not defined");
        }
        return result;
    }

    abstract protected ArrayList<DataPointObject> getSpoofedData(ChartDataPoint[] chartDataPoints);

    public void hideNotification() {
        mChartReplacementView.setVisibility(GONE);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both report false.
     */
    public boolean isNotificationShown() {
        return mChartReplacementView.getVisibility() == View.VISIBLE;
    }

    public void showNotification(int imageResourceId, int textResourceId) {
        mChartReplacementImageView.setImageResource(imageResourceId);
        // The text is looked up through TextBundleManager by resource id, not directly from
        // Android resources.
        mChartReplacementTextView.setText(TextBundleManager.getInstance().getText2(textResourceId));
        mChartReplacementView.setVisibility(View.VISIBLE);
    }

    public void showNotification(int imageResourceId, CharSequence chars) {
        showNotification(getResources().getDrawable(imageResourceId), chars);
    }

    public void showNotification(Drawable imageDrawable, CharSequence chars) {
        mChartReplacementImageView.setImageDrawable(imageDrawable);
        mChartReplacementTextView.setText(chars);
        mChartReplacementView.setVisibility(View.VISIBLE);
    }

}
