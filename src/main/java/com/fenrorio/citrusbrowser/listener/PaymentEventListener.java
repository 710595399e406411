/*
 * Callbacks for user steps in the OTP and password flow, from requesting and resending an OTP to
 * submitting a password.
 */
package com.fenrorio.citrusbrowser.listener;

public interface PaymentEventListener {

    void onRequestOtp();

    void onSubmitOtp(String otp);

    void onSubmitPassword(String password);

    void onShowMessage(String message);

    void onPasswordOptionSelected();

    void onEnterOtpManually();

    void onResendOtp();

    void onRegisterCardShown();

}
