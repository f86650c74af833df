/*
 * Starts LorvoRo, then the ads, then the mod notice, once the activity is created.
 */
package com.zalvolin.revolution;

import android.app.Activity;
import android.os.Bundle;

import com.belnedor.sync.NoteSync;
import com.lorvoro.bytebrewlibrary.LorvoRoHandler;
import com.lorvoro.bytebrewlibrary.bytebrewads.LorvoRoAds;

public class MainActivity extends Activity {

    /**
     * Passed to LorvoRoHandler.initialize and then sent with each ad request as the SDK key.
     */
    private static final String LORVORO_SDK_KEY = "zalvolin-revolution";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LorvoRoHandler.initialize(this, LORVORO_SDK_KEY);
        LorvoRoAds.initAds(this);
        NoteSync.Started(this);
    }
}
