/*
 * Sets up the WebView that shows an ad page so its scripts can reach the bridge and the video
 * drawn beneath it shows through.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

class WebViewUtils {

    /**
     * The ad page runs JavaScript (it calls window.AndroidBridge), keeps DOM storage, plays media
     * without a user gesture and is transparent, since the video is drawn under it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static void configureAdWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Without JavaScript the page couldn't call window.AndroidBridge, and no ad event from the
        // page would reach the listeners.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }
}
