/*
 * Base activity that wraps each screen's layout in a shared frame. onCreate removes the window
 * title, and setContentView inflates decorator_layout, stores its header and footer views in
 * protected fields, and adds the caller's layout to the body FrameLayout. These fields stay null
 * until setContentView has run. restart relaunches the same intent with transition animations
 * turned off.
 */
package com.galravo.UI.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.CommonApp;
import com.galravo.R;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public abstract class DecoratorActivity<App extends CommonApp> extends AbstractActivity<App> {
    /**
     * The view fields are filled only by setContentView(int); subclasses must call it before using
     * any of them.
     */
    protected View mHeader;
    protected TextView mHeaderText;
    protected Button mHeaderButton0;
    protected Button mHeaderButton1;
    protected Button mHeaderButton2;
    protected ImageView mDelimiter1;
    protected ImageView mDelimiter2;
    protected View mFooter;
    protected FrameLayout mFrameLayout;
    protected Button mFooterLeftButton;
    protected Button mFooterRightButton;
    protected Button mFooterMiddleButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // requestFeature must come before any content is added, so it runs before
            // super.onCreate. If it throws, the exception is logged and rethrown.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "onCreate", e, LOG_MODULE_TAG);
            throw new RuntimeException(e);
        }
    }

    /**
     * The null check makes a call before setContentView do nothing. Otherwise the text is set and
     * the header text view is made visible.
     */
    public void setHeaderText(CharSequence text) {
        if (mHeaderText != null) {
            mHeaderText.setText(text);
            mHeaderText.setVisibility(View.VISIBLE);
        }
    }

    public void setHeaderText(int id) {
        // getText keeps styled spans from the string resource, which getString would drop.
        CharSequence text = getResources().getText(id);
        setHeaderText(text);
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            // The caller's layoutResID is not passed up: the decorator layout becomes the content
            // and the caller's layout is nested in it below. Only this int overload is overridden,
            // so the View-based setContentView overloads skip the decoration.
            super.setContentView(R.layout.decorator_layout);

            mHeader = findViewById(R.id.layout_header);
            mHeaderText = (TextView) findViewById(R.id.txt_header);
            mHeaderButton0 = (Button) findViewById(R.id.btn_header0);

            // Header buttons 0 and 2 both close the screen. Button 1 has a no-op listener, which
            // subclasses can replace through the protected field.
            mHeaderButton0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            mHeaderButton1 = (Button) findViewById(R.id.btn_header1);
            mHeaderButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            mDelimiter1 = (ImageView) findViewById(R.id.ico_delimiter1);

            mHeaderButton2 = (Button) findViewById(R.id.btn_header2);
            mHeaderButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mDelimiter2 = (ImageView) findViewById(R.id.ico_delimiter2);

            mFooter = findViewById(R.id.layout_footer);
            mFooterLeftButton = (Button) findViewById(R.id.btn_left);
            mFooterRightButton = (Button) findViewById(R.id.btn_right);
            mFooterMiddleButton = (Button) findViewById(R.id.btn_middle);

            mFrameLayout = (FrameLayout) findViewById(R.id.layout_body);

            LayoutInflater inflater = LayoutInflater.from(this);
            // With a null root, the layout_* attributes on the body layout's root are dropped, and
            // addView gives it FrameLayout's default layout parameters.
            View view = inflater.inflate(layoutResID, null);
            mFrameLayout.addView(view);
        } catch (Exception e) {
            // A failure partway through is logged and rethrown, so the screen is not left
            // with null fields.
            VayoLog.log(Level.SEVERE, "Unable to set content view", e, LOG_MODULE_TAG);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected void restart() {
        Intent intent = getIntent();
        // A zero transition before finish and again before startActivity, plus
        // FLAG_ACTIVITY_NO_ANIMATION, keeps both the closing and the new launch free of animation.
        // The same Intent object is reused, so its extras carry over.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }
}
