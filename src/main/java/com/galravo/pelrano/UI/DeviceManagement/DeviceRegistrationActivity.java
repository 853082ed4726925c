/*
 * Runs a three-step device registration wizard: an instructions page, an IMEI entry page (typed or
 * scanned from a barcode) and a details page for email, alias, photo and marketing consent. Each
 * step is a RegistrationPage fragment in a ViewPager that cannot be swiped. The activity owns one
 * shared submit button and one back button, and each page reconfigures them when it is shown. On
 * submit, the current page's validate copies its fields into the shared Device and the wizard
 * moves forward. On the last page it instead starts the pending-registration activity with request
 * code 1000 and acts on the result code it returns. The Device and the edit flag are kept across
 * recreation through the instance state.
 */
package com.galravo.pelrano.UI.DeviceManagement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelephone.car_obd.R;
import com.galravo.UI.CustomComponents.PageIndicator;
import com.galravo.pelrano.AppSettings;
import com.galravo.pelrano.Model.Device;
import com.galravo.pelrano.Model.TextBundleManager;
import com.galravo.pelrano.UI.CustomComponents.FramedImageView;
import com.galravo.pelrano.UI.InputUtils;
import com.galravo.pelrano.UI.Logs.LogsActivity;

import activity.BaseActivity;
import activity.BaseFragment;
import activity.SplashActivity;
import logging.LogWriter;
import logging.TelephonyUtils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity used for Device registration,
 * initially it shows Registration instructions (with video link)
 * then it allows the User to enter Device's IMEI number either manually or
 * by scanning related QR code.
 */
public class DeviceRegistrationActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Filled by RegistrationPage.createContentView and keyed by getPageNumber. A page appears here
     * only once its view has been created, so getPage returns null for any page not yet
     * registered; the forwarding loop in onActivityResult checks for that.
     */
    private HashMap<Integer, RegistrationPage> pageFragments = new HashMap<>();

    private RegistrationPage getPage(int number) {
        return pageFragments.get(number);
    }

    /**
     * Base for the wizard pages. getRegistrationActivity casts the host, so a page can only live
     * inside DeviceRegistrationActivity. Subclasses call super.createContentView first to register
     * themselves and then inflate and return their own view, because this base version returns
     * null.
     */
    public static abstract class RegistrationPage extends BaseFragment {
        @Override
        public View createContentView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // HashMap.put replaces any earlier fragment with the same page number, so a recreated
            // page takes over the old entry.
            getRegistrationActivity().pageFragments.put(getPageNumber(), this);
            return null;
        }

        public DeviceRegistrationActivity getRegistrationActivity() {
            return (DeviceRegistrationActivity) this.getActivity();
        }

        public abstract int getPageNumber();

        protected abstract void updateSubmitButton(Button b);

        /**
         * Called from onPageSelected. The default only reapplies the shared submit button's label
         * and enabled rule, which differ for each page.
         */
        public void onPageShown(DeviceRegistrationActivity act) {
            updateSubmitButton(act.submitButton);
        }

        /**
         * Called when page's "submit" button is pressed
         * @param act root activity
         * @return returns true for successful validation
         */
        public boolean validate(DeviceRegistrationActivity act) {
            // The default accepts without checking anything; IntroPage relies on it, so pressing
            // submit there simply advances.
            return true;
        }
    }

    /**
     * Page 0: registration instructions with clickable text and a video link. Its submit button is
     * always enabled.
     */
    public static class IntroPage extends RegistrationPage {

        @Override
        public int getPageNumber() {
            return 0;
        }

        @Override
        public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.createContentView(inflater, container, savedInstanceState);
            View v = inflater.inflate(R.layout.device_registration_page1, container, false);
            // The subtitle and the purchase link label are joined with a single space into one
            // string, which is then made clickable as a whole.
            String str = TextBundleManager.getInstance().getText2(R.string.device_registration_p1_subtitle).toString()
                    + " " + TextBundleManager.getInstance().getText2(R.string.purchase_linklabel).toString();
            TextView descView = (TextView) v.findViewById(R.id.device_registration_subtitle);
            TextBundleManager.setClickableText(descView, str, null);
            TextView tv = (TextView) v.findViewById(R.id.device_registration_link_video);
            TextBundleManager.setTextWithClickListener(tv, R.string.device_registration_p1_video, null);
            return v;
        }

        @Override
        protected void updateSubmitButton(Button b) {
            b.setText(TextBundleManager.getInstance().getText2(R.string.device_registration_p1_button));
            b.setEnabled(true);
        }
    }

    /**
     * Page 1: the IMEI is typed in or scanned, alongside a phone number field that is prefilled
     * from the Device.
     */
    public static class QrEntryPage extends RegistrationPage {
        private EditText phoneField = null;
        private TextView phoneErrorView = null;
        private EditText qrField = null;
        private TextView qrErrorView = null;

        private IntentIntegrator scanner = null;

        @Override
        public int getPageNumber() {
            return 1;
        }

        @Override
        public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.createContentView(inflater,container,savedInstanceState);
            View v = inflater.inflate(R.layout.device_registration_page2, container, false);

            phoneField = (EditText) v.findViewById(R.id.device_registration_et1);
            phoneField.setText(getRegistrationActivity().device.getMsisdn());
            phoneErrorView = (TextView) v.findViewById(R.id.device_registration_et1_error);
            // For this provider setting, the phone field and its error view are hidden. validate
            // still reads phoneField, so the msisdn stored is whatever the field was prefilled
            // with from the Device.
            if (getApp().getSettings().getProvider() == AppSettings.Provider.PELEPHONE) {
                phoneField.setVisibility(View.GONE);
                phoneErrorView.setVisibility(View.GONE);
            }

            qrField = (EditText) v.findViewById(R.id.device_registration_et2);
            TextBundleManager.setHintText(qrField,R.string.device_registration_p2_qr_hint);
            qrField.setText(getRegistrationActivity().device.getImei());

            qrErrorView = (TextView) v.findViewById(R.id.device_registration_et2_error);
            // The watcher reports an error code. Code 1 sets the too-short text and code 3 sets
            // the checksum text. For any other code the error view is still shown, keeping
            // whatever text it last held.
            qrField.addTextChangedListener(new InputUtils.IdNumberTextWatcher(false,
                    new InputUtils.ValidationListener() {
                        @Override
                        public void onInvalid(Editable editable, int e) {
                            switch (e) {
                                case 1:
                                    TextBundleManager.setTextViewText(qrErrorView,
                                            R.string.device_registration_p3_imei_too_short);
                                    break;
                                case 3:
                                    TextBundleManager.setTextViewText(qrErrorView,
                                            R.string.device_registration_p2_imei_invalid_checksum);
                                    break;
                            }
                            qrErrorView.setVisibility(View.VISIBLE);
                            // The button is re-evaluated on every edit in both branches, so its
                            // enabled state always follows the current field text.
                            updateSubmitButton(getRegistrationActivity().submitButton);
                        }

                        @Override
                        public void onValid(Editable editable) {
                            qrErrorView.setText(null);
                            qrErrorView.setVisibility(View.GONE);
                            updateSubmitButton(getRegistrationActivity().submitButton);
                        }
                    }
            ));
            v.findViewById(R.id.device_registration_btn_qr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startQrScan();
                }
            });
            return v;
        }

        @Override
        protected void updateSubmitButton(Button b) {
            b.setText(TextBundleManager.getInstance().getText2(R.string.device_registration_p2_button));
            // Submit is enabled only when validateIdNumber returns 0 for the raw field text.
            String val = qrField.getText().toString();
            b.setEnabled(InputUtils.validateIdNumber(val)==0);
        }

        @Override
        public boolean validate(DeviceRegistrationActivity act) {
            // Both values are reduced to digits only before being stored in the shared Device.
            // This always returns true; an invalid IMEI is instead kept out by updateSubmitButton
            // disabling submit.
            String phoneNumber = InputUtils.keepDigits(phoneField.getText().toString());
            String qrCode = InputUtils.keepDigits(qrField.getText().toString());
            getRegistrationActivity().device.setMsisdn(phoneNumber);
            getRegistrationActivity().device.setImei(qrCode);
            return true;
        }

        public void startQrScan() {
            // The integrator is built on the host activity, so the scan result arrives in
            // DeviceRegistrationActivity.onActivityResult, which forwards it to every registered
            // page.
            scanner = new IntentIntegrator(getActivity());
            scanner.setOrientationLocked(false);
            scanner.setBeepEnabled(true);
            // ALL_CODE_TYPES accepts any barcode format, not only QR codes; the 15-digit pattern
            // applied to the result picks out the IMEI.
            scanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            scanner.setPrompt(getString(R.string.device_registration_p2_qr_prompt));
            scanner.initiateScan();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // parseActivityResult yields null for results that did not come from the scanner, so
            // forwarded results meant for other requests are ignored here.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String code = result.getContents();
                try {
                    // Takes the first run of 15 consecutive digits. For example, a scanned text
                    // "ID 356938035643809;x" becomes 356938035643809. With no match, the scanned
                    // text is kept as it is.
                    Pattern pat = Pattern.compile("[\\d]{15}");
                    Matcher m = pat.matcher(code);
                    if (m.find())
                        code = m.group();
                    LogWriter.logCaller(Level.INFO, "Scan result is: [" + code + "]", "DeviceRegistrationActivity");
                    // An empty result leaves the field unchanged. Setting the text fires the IMEI
                    // watcher, which updates the error view and the submit button.
                    if (!TextUtils.isEmpty(code))
                        qrField.setText(code);
                } catch (Exception e) {
                    LogWriter.logExceptionTag(Level.SEVERE, "Unable to resolved scanned IMEI", e, "DeviceRegistrationActivity");
                }
            }
        }
    }

    /**
     * Page 2: email (required and validated), optional alias, marketing consent and an optional
     * device photo.
     */
    public static class ManualEntryPage extends RegistrationPage {

        int pageIndex = 0;
        private EditText aliasField;
        private CheckBox agreeCheckBox;
        private EditText emailField;
        private TextView emailErrorView;
        private FramedImageView photoView;

        @Override
        public int getPageNumber() {
            return 2;
        }

        @Override
        public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.createContentView(inflater,container,savedInstanceState);
            View v = inflater.inflate(R.layout.device_registration_page3, container, false);
            photoView = (FramedImageView) v.findViewById(R.id.device_registration_fimage);
            photoView.setImageBitmap(getRegistrationActivity().device.getIconBitmap());
            // The existing icon is loaded but kept invisible until setPhoto shows a newly captured
            // image.
            photoView.setVisibility(View.INVISIBLE);

            emailField = (EditText) v.findViewById(R.id.device_registration_et1);
            emailField.setText(getRegistrationActivity().device.getEmail());

            // strips spaces from the typed text
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    for (int i = start; i < end && i < source.length(); i++) {
                        char currentChar = source.charAt(i);
                        if (currentChar == ' ') {
                            // After a deletion the following character shifts into position i, so
                            // i is stepped back to check it next and end shrinks to follow the
                            // shorter text. Tracing "a b" with start 0 and end 3: i=1 deletes the
                            // space, i goes back to 0 and end becomes 2, then i=1 reads 'b'. The
                            // result is "ab".
                            sourceAsSpannableBuilder.delete(i, i+1);
                            i--;
                            end--;
                        }
                    }
                    return source;
                } else {
                    String sourceString = source + "";
                    if (source == null) return null ;
                    String output = sourceString.replace(" ", "");
                    return output;
                }
                }
            };

            emailErrorView = (TextView) v.findViewById(R.id.device_registration_et1_error);
            // setFilters replaces every filter on the field, so the space filter is the only one
            // applied to the email.
            emailField.setFilters(new InputFilter[]{filter});
            // The submit state is refreshed on both outcomes so it tracks the email's validity as
            // it is typed.
            emailField.addTextChangedListener(new InputUtils.ValidityTextWatcher(
                    new InputUtils.ValidationListener() {
                @Override
                public void onInvalid(Editable editable, int i) {
                    updateSubmitButton(getRegistrationActivity().submitButton);
                    TextBundleManager.setTextViewText(emailErrorView,
                            R.string.device_registration_p3_email_incorrect_format);
                    emailErrorView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onValid(Editable editable) {
                    updateSubmitButton(getRegistrationActivity().submitButton);
                    emailErrorView.setVisibility(View.GONE);
                }
            }));

            aliasField = (EditText) v.findViewById(R.id.device_registration_et2);
            // The alias is capped at 16 characters, and this is again the only filter on that
            // field.
            aliasField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(16) });
            aliasField.setText(getRegistrationActivity().device.getAlias());

            agreeCheckBox = (CheckBox) v.findViewById(R.id.device_registration_chb_agree);
            agreeCheckBox.setChecked(getRegistrationActivity().device.isToSendMarketingMaterial());
            // Consent is written to the Device as soon as the box changes, whereas email and alias
            // are copied only in validate.
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    getRegistrationActivity().device.setToSendMarketingMaterial(b);
                }
            });

            v.findViewById(R.id.device_registration_btn_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity handles the camera flow. The resulting bitmap comes back
                    // through onImageReady, which stores it on the Device and calls setPhoto on
                    // this page.
                    getRegistrationActivity().requestCameraPermission();
                }
            });
            updateSubmitButton(getRegistrationActivity().submitButton);
            return v;
        }

        @Override
        protected void updateSubmitButton(Button b) {
            TextBundleManager.setButtonText(b,R.string.device_registration_p3_button);
            // Submit is enabled only when InputUtils.isValidEmail accepts the current text.
            b.setEnabled(InputUtils.isValidEmail(emailField.getText().toString()));
        }

        @Override
        public boolean validate(DeviceRegistrationActivity act) {
            String alias = aliasField.getText().toString();
            String email = emailField.getText().toString();
            // An empty alias is replaced by the default alias text from the text bundle.
            if (TextUtils.isEmpty(alias))
                alias = (String) TextBundleManager.getInstance().getText2(R.string.device_registration_p3_default_alias);
            // The email is checked again with TelephonyUtils.isValidEmail. On failure nothing is
            // stored and false is returned, so the wizard stays on this page.
            if (TelephonyUtils.isValidEmail(email)) {
                getRegistrationActivity().device.setEmail(email);
                getRegistrationActivity().device.setAlias(alias);
                return true;
            }
            return false;
        }

        void setPhoto(Bitmap bmp) {
            // photoView is assigned in createContentView, so this needs the page's view to exist
            // already.
            photoView.setImageBitmap(bmp);
            photoView.setVisibility(View.VISIBLE);
        }
    }

    //--------------------------- PAGE AND FRAGMENT MANAGEMENT -----------------------------------

    public class DevicePagerAdapter extends FragmentPagerAdapter {

        /**
         * Uses pageIndicator, so the indicator must be looked up before the adapter is
         * constructed, as onCreate does.
         */
        public DevicePagerAdapter(FragmentManager fm) {
            super(fm);
            pageIndicator.setTotalPages(getCount());
            pageIndicator.setCurrentPage(0);
        }

        @Override
        public int getCount() {
            // This must stay 3, matching the cases in getItem() and the page numbers 0 to 2 returned by
            // getPageNumber.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    f = new DeviceRegistrationActivity.IntroPage();
                    break;
                case 1:
                    f = new DeviceRegistrationActivity.QrEntryPage();
                    break;
                case 2:
                    f = new DeviceRegistrationActivity.ManualEntryPage();
                    break;
                default:
                    // This is not reached while getCount() returns 3.
                    f = new LogsActivity.PlaceholderFragment();
            }
            return f;
        }

    }

    private ViewPager pager = null;
    private Button backButton = null;
    private Button submitButton = null;
    private PageIndicator pageIndicator = null;
    private DevicePagerAdapter pagerAdapter = null;

    /**
     * Updated only in onPageSelected; the submit and back handlers use it to find the active page.
     */
    private int currentPage = 0;

    /**
     * Shared model for the whole wizard. Pages read its values when their views are created and
     * write to it in validate or in listeners, and submit on page 2 passes it on.
     */
    private Device device = new Device();

    /**
     * Set to true on a fresh start, restored from the instance state on recreation, and saved in
     * onSaveInstanceState.
     */
    private boolean editMode = false;

    protected void showNextPage() {
        // Only moves the pager. currentPage changes later, when onPageSelected fires.
        showPage(currentPage+1,true);
    }

    protected void showPage(int pos, boolean hasAnimation) {
        int pageCount = pagerAdapter.getCount();
        // Wraps the position by the page count, so 3 becomes 0. Java's % keeps the sign, so -1
        // stays -1. The back button is invisible on page 0, so showPreviousPage is not reached
        // from there through it.
        int pi = pos % pageCount;
        pager.setCurrentItem(pi, hasAnimation);

    }

    protected void showPreviousPage() {
        showPage(currentPage-1,true);
    }

    @Override
    protected void onImageReady(Bitmap bitmap) {
        // The bitmap is stored as the Device icon first and then shown on page 2, whose fragment
        // must already be registered in pageFragments.
        super.onImageReady(bitmap);
        device.setIcon(bitmap);
        ((ManualEntryPage)getPage(2)).setPhoto(bitmap);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1000 is the request code that submit on page 2 uses for
        // DeviceRegistrationPendingActivity. Result code 2 closes the wizard. RESULT_OK clears the
        // task back to the splash screen and closes the wizard. Result code 1 returns to the IMEI
        // page. Any other code does nothing.
        if (requestCode==1000) {
            switch (resultCode) {
                case 2:
                    finish();
                    break;
                case RESULT_OK:
                    Intent i = new Intent(SplashActivity.getSplashClassName());
                    // CLEAR_TOP together with NEW_TASK starts the splash activity with the
                    // activities above it removed, and finish then closes this one.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                    break;
                case 1:
                    showPage(1,true);
                    break;
            }
        } else {
            // Every other result goes to each registered page; this is how the barcode scanner
            // result reaches QrEntryPage.
            for (int i=0;i<pagerAdapter.getCount();i++) {
                RegistrationPage f = getPage(i);
                if (f!=null)
                    f.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.device_registration_activity);

        // A restored bundle takes precedence over the launch intent. If neither supplies a Device,
        // a new empty one is used so that pages can read its fields.
        if (icicle != null) {
            device = (Device) icicle.getSerializable("EXTRA_DEVICE");
            editMode = icicle.getBoolean("EXTRA_IS_IN_EDIT_MODE");
        } else {
            device = (Device) getIntent().getSerializableExtra("EXTRA_DEVICE");
            editMode=true;
        }
        if (device==null) device = new Device();
        submitButton = (Button) findViewById(R.id.device_registration_btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page validates and stores its input. Only page 2 leads to the
                // pending activity; earlier pages advance one step.
                if (getPage(currentPage).validate(DeviceRegistrationActivity.this)) {
                    if (getPage(currentPage) instanceof ManualEntryPage) {
                        Intent i = new Intent(DeviceRegistrationActivity.this, DeviceRegistrationPendingActivity.class);
                        i.putExtra("EXTRA_DEVICE",device);
                        startActivityForResult(i,1000);
                    } else {
                        showNextPage();
                    }
                }
            }
        });

        backButton = (Button) findViewById(R.id.device_registration_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPage();
            }
        });

        pageIndicator = (PageIndicator) findViewById(R.id.device_registration_page_indicator);

        pager = (ViewPager) findViewById(R.id.device_registration_pager);
        // swiping is disabled, pages change only through the buttons
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The adapter is created only after pageIndicator is assigned, because the adapter's
        // constructor sets the indicator.
        pager.setAdapter(pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager()));
        // The listener is added after the adapter is set; currentPage starts at 0 from its field
        // default, which matches the pager's first item.
        pager.addOnPageChangeListener(this);

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The back button is hidden on the first page. The page is asked to reconfigure the shared
        // submit button, and currentPage is recorded last.
        pageIndicator.setCurrentPage(position);
        backButton.setVisibility(position==0?View.INVISIBLE:View.VISIBLE);
        getPage(position).onPageShown(this);
        currentPage = position;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Device is stored whole as a Serializable under the same key the launch intent uses,
        // and onCreate reads both from that key.
        outState.putSerializable("EXTRA_DEVICE", device);
        outState.putBoolean("EXTRA_IS_IN_EDIT_MODE", editMode);
    }
}
