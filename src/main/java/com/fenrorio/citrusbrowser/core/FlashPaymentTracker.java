/*
 * Keeps the pop-ups waiting for the payment result in one process-wide list. flashListener adds a
 * listener without duplicates, notifyListeners hands the status to each one in registration order,
 * and clear empties the list.
 */
package com.fenrorio.citrusbrowser.core;

import android.content.Context;

import com.fenrorio.citrusbrowser.listener.OtpPopupListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton through which the caller reports the payment's result to the pop-up.
 */
public class FlashPaymentTracker {

    private static FlashPaymentTracker instance = null;
    /**
     * Guarded by the instance lock; each listener stays referenced until clear.
     */
    private final List<OtpPopupListener> listeners = new ArrayList<>();

    private FlashPaymentTracker() {
    }

    public static FlashPaymentTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (FlashPaymentTracker.class) {
                if (instance == null) {
                    instance = new FlashPaymentTracker();
                }
            }
        }
        return instance;
    }

    public synchronized void flashListener(OtpPopupListener listener) {
        // Duplicates are judged by equals, so a listener registered twice is notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void notifyListeners(PaymentStatus paymentStatus) {
        List<OtpPopupListener> current;
        synchronized (this) {
            // Copying under the lock and calling outside it lets a listener register or clear
            // during notification without a ConcurrentModificationException.
            current = new ArrayList<>(listeners);
        }
        for (OtpPopupListener listener : current) {
            listener.onPaymentStatus(paymentStatus);
        }
    }

    public synchronized void clear() {
        listeners.clear();
    }
}
