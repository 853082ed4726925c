/*
 * Shows one text resource under one title, both passed in the intent as string resource ids, and
 * closes itself when either id is missing. It needs no selected device, and it shows the options
 * menu only when a device happens to be selected.
 */
package com.galravo.pelrano.UI;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import analytics.Analytics;
import activity.AbstractSideBarActivity;

public class SimpleTextActivity extends AbstractSideBarActivity {

    @Override
    protected boolean isCarSelectionShown() {
        return false;
    }

    @Override
    protected boolean requiresDevice() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden when no device is selected, since the base menu is
        // only built when one exists.
        if(DeviceManager.getInstance().getSelectedDevice() != null) {
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setContentView(R.layout.activity_simple_text);
        if(getIntent() != null) {
            // -1 is the default meaning "extra absent"; both the body and the title ids must be
            // present, or the code falls through to finish().
            int textSID = getIntent().getIntExtra("EXTRA_BODY_SID", -1);
            if(textSID != -1) {
                int titleSID = getIntent().getIntExtra("EXTRA_TITLE_SID", -1);
                if(titleSID != -1) {
                    // Only the privacy-policy and terms texts report a screen to analytics; any
                    // other text id is shown without reporting.
                    switch (textSID) {
                        case R.string.privacy_policy:
                            Analytics.getInstance()
                                    .screenCreated("Privacy policy");
                            break;
                        case R.string.terms_of_service:
                            Analytics.getInstance()
                                    .screenCreated("TOS");
                            break;
                    }

                    TextView textView = ((TextView) findViewById(R.id.simple_text_activity_text_view));
                    textView.setText(TextBundleManager.getInstance().getText2(textSID));
                    setTitle(titleSID);
                    return;
                }
            }
        }
        finish();
    }
}
