/*
 * Callbacks a host activity implements to supply the phone number and learn of activation and
 * verification.
 */
package otp;

public interface OtpFlowListener {
    void onVerified();
    void onRequested(String phone);
    String getPhoneNumber();
}
