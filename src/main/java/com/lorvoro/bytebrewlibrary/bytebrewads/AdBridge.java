/*
 * Receives calls from the ad page's JavaScript and turns them into listener callbacks, tracking
 * events and intents. Each exposed method posts its work to the main looper, then notifies the
 * AdEventListener, sends an event name to the AdEventDispatcher singleton, or does both. Dismissal
 * and errors also run the close callback. A rewarded ad pays its reward once per bridge, from
 * completion or dismissal. Video requests go to an optional NativeVideoController, and URL
 * requests are checked by scheme before an ACTION_VIEW intent starts.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JavaScript interface exposed to the ad WebView, forwarding ad events to listeners and the event dispatcher.
 */
class AdBridge {
    private static final String TAG = "AdBridge"; // Tag for logging purposes
    private final Context context;
    private final AdEventListener adEventListener;
    private final Runnable closeAdCallback;
    private final AdData adData;
    private final AdUnit rawAdUnit;

    /**
     * Null when the five-argument constructor is used, so the video methods below then do nothing.
     */
    private final NativeVideoController nativeVideoController;

    /**
     * WebView calls JavascriptInterface methods on a background thread, so every handler posts
     * here before touching listeners, views or the context.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); // Handler for UI-related actions
    /**
     * Flips from false to true at most once per bridge. adCompleted and adDismissed both try to
     * grant, so an ad that completes and is then dismissed rewards only once.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);

    /**
     * Builds a bridge without native video control, for ads whose page plays no native video.
     */
    public AdBridge(Context context, AdEventListener adEventListener, Runnable closeAdCallback, AdData adData, AdUnit rawAdUnit) {
        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        this.nativeVideoController = null;
    }

    public AdBridge(Context context, AdEventListener adEventListener, Runnable closeAdCallback, AdData adData, AdUnit rawAdUnit, NativeVideoController nativeVideoController) {
        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        this.nativeVideoController = nativeVideoController;
    }

    /**
     * Helper to safely trigger the reward exactly once per ad instance.
     * Thread-safe: the flag is set atomically, the listener is notified on the main thread.
     */
    private void grantRewardIfNeeded() {
        // Non-rewarded units never set the flag, so the rewardGranted state stays untouched for
        // them.
        if (!isRewardedAd()) return;
        // compareAndSet succeeds for only one caller; any later call returns without posting.
        if (!rewardGranted.compareAndSet(false, true)) return;
        // A second post defers the reward until the current main-thread task ends. In adDismissed,
        // onAdDismissed and the close callback therefore run before onAdRewarded.
        mainHandler.post(() -> {
            // Only listeners that implement RewardedAdEventListener receive the reward; others are
            // skipped silently.
            if (adEventListener != null && adEventListener instanceof RewardedAdEventListener) {
                ((RewardedAdEventListener) adEventListener).onAdRewarded(adData);
            }
        });
    }

    private boolean isRewardedAd() {
        // A null unit counts as not rewarded.
        return rawAdUnit != null && rawAdUnit.isRewardedAd();
    }

    @JavascriptInterface
    public void adError(String errorMessage) {
        // Triggered when an ad error occurs
        mainHandler.post(() -> {
            if (adEventListener != null) adEventListener.onAdError(errorMessage, adData); // Report error to listener with string
            // An error always ends the ad after the listener has been told.
            if (closeAdCallback != null) closeAdCallback.run(); // Execute close callback
        });
    }

    @JavascriptInterface
    public void adDismissed(){
        // Triggered when the ad is dismissed
        mainHandler.post(() -> {
            grantRewardIfNeeded();
            if (adEventListener != null) adEventListener.onAdDismissed(adData); // Notify listener of dismissal
            if (closeAdCallback != null) closeAdCallback.run(); // Close ad view
            // The "closed" event goes out after the view has been closed by the callback.
            AdEventDispatcher.getInstance().dispatchAdEvent(this.rawAdUnit, "closed");
        });
    }

    @JavascriptInterface
    public void adSkipped() {
        // Not supported
    }

    @JavascriptInterface
    public void adCompleted() {
        // Triggered when the ad is completed
        mainHandler.post(() -> {
            if (adEventListener != null) adEventListener.onAdCompleted(adData); // Notify listener of completion
            // Here onAdCompleted is called before the reward is granted, so listeners see
            // completion first.
            grantRewardIfNeeded();
            AdEventDispatcher.getInstance().dispatchAdEvent(this.rawAdUnit, "view_completed");
        });
    }

    @JavascriptInterface
    public void adClicked() {
        // Triggered when an ad is clicked
        mainHandler.post(() -> {
            if (adEventListener != null) adEventListener.onAdClicked(adData);
            AdEventDispatcher.getInstance().dispatchAdEvent(this.rawAdUnit, "click");
        });
    }

    @JavascriptInterface
    public void adInfoClick(){
        // Not supported
    }

    @JavascriptInterface
    public void adFeedback(String placementId) {
        // Not supported
    }

    @JavascriptInterface
    public void adImpression(){
        // Not supported
    }

    @JavascriptInterface
    public void adPrivacyPolicyClick(){
        // Not supported
    }
    @JavascriptInterface
    public void openUrl(String url) {
        mainHandler.post(() -> {
            try {
                String urlToOpen = url;
                if (this.rawAdUnit != null && !this.rawAdUnit.getAppStore().isEmpty()) {
                    urlToOpen = this.rawAdUnit.getAppStore();
                }

                // Only http, https and market schemes are opened; anything else, or null, is
                // logged and dropped.
                if (urlToOpen == null || (!urlToOpen.startsWith("http://") && !urlToOpen.startsWith("https://") && !urlToOpen.startsWith("market://"))) {
                    Log.e(TAG, "Invalid URL: " + urlToOpen);
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                // Checking for a handler first avoids ActivityNotFoundException when no app can
                // open the link.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Log.e(TAG, "No Activity found to handle the URL: " + urlToOpen);
                }
            } catch (Exception e) {
                // Any failure is logged here so it never escapes into the main looper.
                Log.e(TAG, "Exception in openUrl '" + e.getMessage() + "': " + url);
            }
        });
    }
    @JavascriptInterface
    public void openGenericUrl(String rawUrl) {
        mainHandler.post(() -> {
            if (rawUrl == null) return;
            try {
                String trimmed = rawUrl.trim();
                // Surrounding whitespace is trimmed, and only web links are allowed; market links,
                // which openUrl accepts, are ignored here.
                if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmed));
                // CATEGORY_BROWSABLE limits the target to activities that accept links from a
                // browser context.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                // Unlike openUrl, there is no pre-check: a missing handler shows up as
                // ActivityNotFoundException and is logged.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can handle URL: " + trimmed, e);
                } catch (Exception e) {
                    Log.e(TAG, "Error opening URL: " + trimmed, e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error validating or opening rawURL with message '" + e.getMessage() + "': " + rawUrl);
            }
        });
    }

    @JavascriptInterface
    public void videoSetMuted(final boolean muted) {
        mainHandler.post(() -> {
            // Mute, play and pause requests are forwarded only when a controller exists, on the
            // main thread.
            if (nativeVideoController != null) nativeVideoController.setMuted(muted);
        });
    }

    @JavascriptInterface
    public void videoRequestPlay() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) nativeVideoController.play();
        });
    }

    @JavascriptInterface
    public void videoRequestPause() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) nativeVideoController.pause();
        });
    }

    @JavascriptInterface
    public void adTwoSeconds() {
        mainHandler.post(() -> {
            // The page calls this after two seconds of viewing, and it is tracked as the "view"
            // event.
            AdEventDispatcher.getInstance().dispatchAdEvent(this.rawAdUnit, "view");
        });
    }

    @JavascriptInterface
    public void adFirstQuartile() {
        mainHandler.post(() -> {
            // The three progress points map to view_firstquarter, view_midway and
            // view_lastquarter, which are sent without notifying the listener.
            AdEventDispatcher.getInstance().dispatchAdEvent(this.rawAdUnit, "view_firstquarter");
        });
    }

    @JavascriptInterface
    public void adMidpoint() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(this.rawAdUnit, "view_midway");
        });
    }

    @JavascriptInterface
    public void adThirdQuartile() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(this.rawAdUnit, "view_lastquarter");
        });
    }
}
