/*
 * Variant of the confirmation screen that writes a retrieved code into the input field.
 */
package otp;

public class OtpAutoFillFragment extends OtpConfirmationFragment {
    @Override
    protected void showCode (String code) {
        codeField.setText(code);
    }
}
