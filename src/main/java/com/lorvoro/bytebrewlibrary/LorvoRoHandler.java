/*
 * Stores the SDK key, marks LorvoRo started and then asks the ads system to refresh, so an initAds
 * that was waiting can finish.
 */
package com.lorvoro.bytebrewlibrary;

import android.content.Context;

import com.lorvoro.bytebrewlibrary.bytebrewads.LorvoRoAds;

/**
 * Starts LorvoRo. The ads system waits for this: an initAds that came before it is replayed by
 * LorvoRoAds.refreshSession.
 */
public class LorvoRoHandler {

    /**
     * Public and writable, so LorvoRoAdsTest can reset it to false before each test.
     */
    public static volatile boolean isInitialized;
    private static volatile String sdkKey;

    public static synchronized void initialize(Context context, String sdkKey) {
        // The key is stored before the flag and the refresh, so anything the refresh starts reads
        // the new key through AdsGlue.getSDKKey.
        LorvoRoHandler.sdkKey = sdkKey;
        isInitialized = true;
        LorvoRoAds.refreshSession(context);
    }

    static String getSDKKey() {
        return sdkKey;
    }
}
