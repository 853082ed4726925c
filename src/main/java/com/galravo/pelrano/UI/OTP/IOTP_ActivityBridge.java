/*
 * Declares accessors for a phone number, SMS code and device id, plus callbacks for confirmation
 * and activation success.
 */
package com.galravo.pelrano.UI.OTP;

public interface IOTP_ActivityBridge {
    void setPhoneNumber(String phoneNumber);

    String getPhoneNumber();

    String getSmsCode();

    void setSmsCode(String smsCode);

    String getDeviceId_2();

    void setDeviceId(String deviceId);

    void OnConfirmSuccess();

    void onActivationSucceeded(String msisdn);
}
