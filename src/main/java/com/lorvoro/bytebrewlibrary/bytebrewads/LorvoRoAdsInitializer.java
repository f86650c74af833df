/*
 * Runs LorvoRoAds.tryInit on a new named thread and turns any exception there into
 * LorvoRoAds.failInit, so the caller never blocks while the session starts. A single instance is
 * made lazily under a lock and then shared.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.util.Log;

/**
 * Starts an ads session off the caller's thread.
 */
class LorvoRoAdsInitializer {

    private static final String TAG = "LorvoRoAdsInitializer";
    private static LorvoRoAdsInitializer instance;

    static synchronized LorvoRoAdsInitializer getInstance() {
        if (instance == null) {
            instance = new LorvoRoAdsInitializer();
        }
        return instance;
    }

    /**
     * Each call starts its own thread, and this class keeps no record of earlier starts.
     */
    void dispatchStartAdsSession(Context context) {
        new Thread(() -> {
            try {
                LorvoRoAds.tryInit(context);
            } catch (Exception e) {
                Log.e(TAG, "Ads session failed to start! " + e.getMessage());
                LorvoRoAds.failInit();
            }
        }, "LorvoRoAdsSession").start();
    }
}
