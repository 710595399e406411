package com.fenrorio.citrusbrowser.listener;

public interface PaymentEventListener {

    void onEventStarted();

    void onEventStopped();

    void onMessageReceived(String str);

    void onCancelled();

    void onCompleted();

    void onFailed();

    void onError(String str);

    void onResult(String str);

}
