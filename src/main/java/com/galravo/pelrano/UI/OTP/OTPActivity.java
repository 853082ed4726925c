/*
 * Runs the phone OTP flow. When isDeviceRooted reports false, onCreate shows an
 * OtpActivationFragment and onStart asks for RECEIVE_SMS if it is not granted. onRequested stores
 * the phone number and swaps in an OtpAutoFillFragment on the back stack. onVerified sets a
 * preference flag, opens the splash screen and finishes.
 */
package com.galravo.pelrano.UI.OTP;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;

import activity.BaseActivity;
import activity.SplashActivity;

import otp.OtpActivationFragment;
import otp.OtpAutoFillFragment;
import otp.OtpFlowListener;

import com.pelephone.car_obd.R;

import analytics.Analytics;

public class OTPActivity extends BaseActivity implements OtpFlowListener {

    private String phoneNumber = null;
    private String otp = null;
    private String pendingOtp = null;


    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onVerified() {
        // apply writes the flag asynchronously. It is queued before the splash activity is
        // started.
        getApp().getDefaultPreferences().edit().putBoolean("isToShowSplashNotification", true).apply();
        startActivity(new Intent(SplashActivity.getSplashClassName()));
        finish();
    }

    @Override
    public void onRequested(String phoneNumber) {

        setPhoneNumber(phoneNumber);
        setOtp(otp);
        // The swap is wrapped in a PendingAction and handed to runWhenResumed rather than
        // committed directly. addToBackStack lets Back return to the activation fragment.
        runWhenResumed(new PendingAction() {
            @Override
            protected void execute(FragmentActivity host) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = new OtpAutoFillFragment();
                fragmentTransaction.replace(R.id.otp_fragment, fragment, OtpAutoFillFragment.class.getSimpleName());
                fragmentTransaction.addToBackStack(fragment.getTag());
                fragmentTransaction.commit();
            }
        });

    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only to the fragment under the same simple-name tag used in
        // onCreate. If it is gone, only the superclass handles them.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(OtpActivationFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isDeviceRooted()) {
            setContentView(R.layout.otp_activity);
            // On recreation the fragment manager restores the fragment, so adding only on the
            // first creation avoids a duplicate.
            if (savedInstanceState == null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.otp_fragment, new OtpActivationFragment(), OtpActivationFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
            Analytics.getInstance().screenCreated("OTP Screen");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isDeviceRooted()) {
            // 0 is PackageManager.PERMISSION_GRANTED, so the request is made whenever the
            // permission is missing, with request code 1000.
            if (checkCallingOrSelfPermission("android.permission.RECEIVE_SMS") != 0) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECEIVE_SMS"}, 1000);
            }
        }
    }

    @Override
    protected String[] getExtraPermissions() {
        return new String[] { "android.permission.RECEIVE_SMS" };
    }
}
