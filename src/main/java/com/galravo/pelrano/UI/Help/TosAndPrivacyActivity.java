/*
 * Shows the terms of service and the privacy policy as two tabs of a TabHost. Each tab label comes
 * from the text bundle and is drawn in an inflated indicator view. Tab order depends on layout
 * direction and on the configured provider.
 */
package com.galravo.pelrano.UI.Help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;

import activity.AbstractSideBarActivity;
import app.locale.Language2;

public class TosAndPrivacyActivity extends AbstractSideBarActivity{

    private TabHost tabHost = null;



    @Override
    protected boolean isCarSelectionShown() {
        return false;
    }

    @Override
    protected boolean requiresDevice() {
        return false;
    }

    /**
     * Inflates a fresh indicator view per tab, since one view cannot serve as the indicator of two
     * tabs.
     */
    private View createTabIndicator(CharSequence tabText) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.tos_and_privacy_tab_layout, null);
        ((TextView)view.findViewById(R.id.tabsText)).setText(tabText);

        return view;
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.tos_and_privacy_layout);

        setTitle(R.string.tos_and_privacy_title);

        tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup must run before tabs are added when the TabHost is found by id rather than owned
        // by a TabActivity.
        tabHost.setup();

        // These listeners return false, so generic motion events are left to the views' default
        // handling.
        findViewById(android.R.id.tabcontent).setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });
        findViewById(R.id.text1).setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });

        TabSpec spec1 = tabHost.newTabSpec("page 1");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(createTabIndicator(TextBundleManager.getInstance().getText2(R.string.side_bar_menu_list_2_tos)));

        TabSpec spec2 = tabHost.newTabSpec("page 2");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator(createTabIndicator(TextBundleManager.getInstance().getText2(R.string.side_bar_menu_list_2_privacy_policy)));

        // Left-to-right with a provider other than PELEPHONE puts privacy first and opens index 0.
        // Otherwise terms come first and index 1 is opened. In both cases the privacy tab is the
        // one shown initially.
        if (!Language2.isRtl(this) && PelraNoApp.getInstance2().getSettings().getProvider() != AppSettings.Provider.PELEPHONE) {
            tabHost.addTab(spec2);
            tabHost.addTab(spec1);
            tabHost.setCurrentTab(0);
        }
        else {
            tabHost.addTab(spec1);
            tabHost.addTab(spec2);
            tabHost.setCurrentTab(1);
        }
    }

}
