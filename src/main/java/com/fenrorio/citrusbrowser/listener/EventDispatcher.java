/*
 * Routes WebView actions and page-timer events from one process-wide dispatcher to at most one
 * registered listener of each kind. Callers register a WebViewListener and an OtpPopupListener,
 * then dispatch; when a listener is absent the call does nothing, and a new registration replaces
 * the old one.
 */
package com.fenrorio.citrusbrowser.listener;

import android.content.Context;

public class EventDispatcher {

    public enum WebViewAction {
        LOAD_URL,
        STOP_LOADING,
        HIDE_WEBVIEW,
        SHOW_WEBVIEW,
        GO_BACK
    }

    public enum EventType {
        PAGE_TIMER_START,
        PAGE_TIMER_STOP,
        CARD_UNREGISTERED,
        PAYMENT_FAILED,
        LOAD_JS,
        AI_BANK_NAME,
        AI_CARD_SCHEME,
        AI_CARD_TYPE
    }

    private final Context context;
    private static EventDispatcher instance = null;

    private OtpPopupListener timerListener = null;
    private WebViewListener webViewListener = null;

    private EventDispatcher(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity passed
        // by a caller.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked creation; only the first caller's context is used.
     */
    public static EventDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher(context);
                }
            }
        }
        return instance;
    }

    /**
     * Passing null clears the listener, turning later WebView dispatches into no-ops.
     */
    public void setWebViewListener(WebViewListener listener) {
        webViewListener = listener;
    }

    public void setTimerListener(OtpPopupListener listener) {
        timerListener = listener;
    }

    /**
     * LOAD_URL hands the javascript string to loadJS; every other action ignores it.
     */
    public void dispatchWebViewAction(WebViewAction action, String javascript) {
        if (webViewListener != null) {
            switch (action) {
                case LOAD_URL:
                    webViewListener.loadJS(javascript);
                    break;

                case STOP_LOADING:
                    webViewListener.stopLoading();
                    break;

                case HIDE_WEBVIEW:
                    webViewListener.hideWebView();
                    break;

                case SHOW_WEBVIEW:
                    webViewListener.showWebView();
                    break;

                case GO_BACK:
                    webViewListener.goBack();
                    break;
            }
        }
    }

    /**
     * Only the four timer and payment events reach the listener; LOAD_JS and the AI events fall
     * through the switch with no effect.
     */
    public void dispatchEvent(EventType eventType, String autoReadOtp) {
        if (timerListener != null) {
            switch (eventType) {
                case PAGE_TIMER_START:
                    timerListener.onPageTimerStart();
                    break;

                case PAGE_TIMER_STOP:
                    timerListener.onPageTimerStop();
                    break;

                case CARD_UNREGISTERED:
                    timerListener.onCardUnregistered();
                    break;

                case PAYMENT_FAILED:
                    timerListener.onPaymentFailed();
                    break;
            }
        }
    }
}
