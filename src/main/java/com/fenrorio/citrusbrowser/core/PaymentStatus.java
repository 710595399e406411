/*
 * Payment outcomes the caller passes to FlashPaymentTracker.notifyListeners.
 */
package com.fenrorio.citrusbrowser.core;

public enum PaymentStatus {
    SUCCESS, FAILED, CANCELLED, OTHERS
}
