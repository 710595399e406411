/*
 * Implemented by the pop-up; only the result callback carries a value, and the others each mark an
 * event.
 */
package com.fenrorio.citrusbrowser.listener;

import com.fenrorio.citrusbrowser.core.PaymentStatus;

/**
 * What the pop-up hears from the caller: the bank page's timer and state through EventDispatcher,
 * and the payment's result through FlashPaymentTracker.
 */
public interface OtpPopupListener {

    void onPageTimerStart();

    void onPageTimerStop();

    void onCardUnregistered();

    void onPaymentFailed();

    /**
     * Called once per notifyListeners call, with the status the caller reported.
     */
    void onPaymentStatus(PaymentStatus paymentStatus);
}
