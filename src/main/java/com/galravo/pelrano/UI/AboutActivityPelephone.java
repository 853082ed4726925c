/*
 * Shows an about screen for the selected device. onContentReady fills the version, MSISDN and IMEI
 * lines and keeps a reference to the email view, and onResume rebuilds the contact line each time
 * the screen comes back. The contact line pairs a plain-styled label with the device email styled
 * as a link. Tapping the email calls OnEditMail, which opens EmailEditActivity only for device
 * owners.
 */
package com.galravo.pelrano.UI;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.Model.DeviceManager;
import com.galravo.pelrano.Model.TextBundleManager;
import font.CustomFontSpan;
import font.FontManager;
import activity.AbstractSideBarActivity;

public class AboutActivityPelephone extends AbstractSideBarActivity {


    /**
     * Bound in onContentReady and written by fillContactText, so it must be assigned before
     * onResume runs.
     */
    private TextView emailText = null;

    private void fillContactText() {

        FontManager normalFont = FontManager.fromStyle(this, R.style.MainText);
        FontManager linkFont = FontManager.fromStyle(this, R.style.LinkText);

        final SpannableString aboutContactString = new SpannableString(TextBundleManager.getInstance().getText2(R.string.about_email) + " ");

        aboutContactString.setSpan(new CustomFontSpan(getAssets(), normalFont), 0, aboutContactString.length(), 0);

        ClickableSpan mailToClick = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                OnEditMail(v);
            }
        };
        SpannableString mailString = new SpannableString(DeviceManager.getInstance().getSelectedDevice().getEmail());
        mailString.setSpan(new CustomFontSpan(getAssets(), linkFont), 0, mailString.length(), 0);
        // Only the email part is clickable, and EXCLUSIVE_EXCLUSIVE keeps the span from growing
        // over text inserted at its edges.
        mailString.setSpan(mailToClick, 0, mailString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        emailText.setText(new SpannableStringBuilder(aboutContactString).append(mailString));
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        emailText.setMovementMethod(LinkMovementMethod.getInstance());


    }

    public void OnEditMail(View view){
        // For a non-owner the tap does nothing.
        if(DeviceManager.getInstance().getSelectedDevice().isOwner()){
            startActivity(new Intent(this,EmailEditActivity.class));

        }
    }





    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so the email shown follows the selected device's current value,
        // for example after returning from EmailEditActivity.
        fillContactText();
    }

    @Override
    protected boolean isCarSelectionShown() {
        return false;
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {
        setTitle(R.string.about_title);
        setContentView(R.layout.activity_about);


        ((TextView) findViewById(R.id.about_text_version)).setText(TextBundleManager.getInstance().getFormattedText(R.string.about_version, "2.1.21"));
        ((TextView) findViewById(R.id.about_text_msisdn)).setText(TextBundleManager.getInstance().getText2(R.string.about_msisdn) + "\u200f " + DeviceManager.getInstance().getSelectedDevice().getMsisdn());
        ((TextView) findViewById(R.id.about_text_IMEI)).setText(TextBundleManager.getInstance().getText2(R.string.about_imei) + "\u200f " + DeviceManager.getInstance().getSelectedDevice().getImei());
        emailText =(TextView)findViewById(R.id.about_text_email);





    }
}
