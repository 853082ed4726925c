/*
 * Writes an intercepted code into the entry field instead of showing it as a hint.
 */
package com.galravo.pelrano.UI.OTP;

public class OTPConfirmationFragmentExtension extends OTPConfirmationFragment {
    @Override
    protected void setUpOTPCode(String otp) {
        mETextConfirmationCode.setText(otp);
    }
}
