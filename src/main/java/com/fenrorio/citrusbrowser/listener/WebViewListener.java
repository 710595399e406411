package com.fenrorio.citrusbrowser.listener;

/**
 * Listener for actions performed on the browser WebView
 */
public interface WebViewListener {

    /**
     * Loads javascript into WebView
     */
    void loadJS(String javascript);

    /**
     * Stops WebView from loading page
     */
    void stopLoading();

    /**
     * Hides WebView from user
     */
    void hideWebView();

    /**
     * Shows WebView to user
     */
    void showWebView();

    /**
     * Navigates back
     */
    void goBack();
}
