package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Manages cache of ready-to-display AdUnits. Keeps per-key in-flight flags so multiple
 * concurrent loadAdToCache calls for the same ad unit + type won't attempt duplicate fetches.
 */
class AdCacheManager {
    private static final String TAG = "AdCacheManager";
    private static final long CACHE_FAIL_RETRY_INTERVAL_MS = 250;
    private static final int MAX_AD_FETCH_REQ_TRIES = 1;

    // cache of completed AdUnits keyed by AdUnit.getCacheKey(), guarded by lock
    private final HashMap<String, AdUnit> adUnits;

    // keys currently being fetched (in-flight requests are marked by AdUnit.getCacheKey())
    private final HashSet<String> inFlightAdRequests;

    private final AdDownloader adDownloader;
    private volatile String currentOrientation;
    private final Context appContext;

    private volatile ExecutorService executor;

    private final Object lock = new Object();
    /**
     * Counts hard flushes. A fetch that captured an older value drops its result instead of
     * caching it.
     */
    private volatile int generation = 0;
    private static AdCacheManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdCacheManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.adDownloader = new AdDownloader();
        // At most eight fetches run at once, and further submissions wait in the pool's queue.
        this.executor = Executors.newFixedThreadPool(8);
        this.adUnits = new HashMap<>();
        this.inFlightAdRequests = new HashSet<>();
        // Captured once here and updated only by refreshOrientation. Fetch tasks read it when they
        // run, not when they are submitted.
        this.currentOrientation = getCurrentOrientationSimple();
    }

    // Publish to cache after completed add request
    private void addVerifiedAdUnitToCache(AdUnit ad){
        synchronized (lock) {
            // Replaces any unit already stored under the same key.
            adUnits.put(ad.getCacheKey(), ad);
        }
        // The listener is notified only after the unit is in the cache, so it can consume it
        // immediately.
        mainHandler.post(() -> {
            AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(ad);
            if (listener != null) listener.onAdLoaded(new AdData(ad));
        });
    }

    /** Ad request lock logic */
    private void completeInFlightRequest(String cacheKey) {
        synchronized (lock) { inFlightAdRequests.remove(cacheKey); }
    }
    private void flushInFlightRequests() {
        synchronized (lock) { inFlightAdRequests.clear(); }
    }
    private boolean startInFlightRequest(String cacheKey){
        synchronized (lock) { return inFlightAdRequests.add(cacheKey); }
    }
    private boolean isRequestInFlight(String cacheKey){
        synchronized (lock) { return inFlightAdRequests.contains(cacheKey); }
    }

    // Simple thread safe singleton instantiation
    public static synchronized AdCacheManager getInstance(Context context) {
        // Returns null when first called with a null context. Once the instance exists, later
        // contexts are ignored.
        if (instance == null && context != null) {
            instance = new AdCacheManager(context);
        }
        return instance;
    }
    public static synchronized AdCacheManager getInstance() {
        // Null until getInstance(Context) has built the instance.
        return instance;
    }

    // Helper method to check if an ad unit with the specified ID and CTRL-only flag exists in the cache
    public boolean hasAdUnit(String adUnitId){ return this.hasAdUnit(adUnitId, false); }
    public boolean hasAdUnit(String adUnitId, boolean isCTRLOnly) {
        // CTRL-only and other units with the same ID are separate cache entries.
        synchronized (lock){ return adUnits.containsKey(AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly)); }
    }

    // Retrieves an ad unit from the cache by its ad unit ID. Note that this doesn't remove or alter its state
    public AdUnit getAdUnit(String adUnitId) { return this.getAdUnit(adUnitId, false); }
    public AdUnit getAdUnit(String adUnitId, boolean isCTRLOnly) {
        synchronized (lock){
            if (adUnits.isEmpty()) return null;
            return this.adUnits.get(AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly));
        }
    }

    // Retrieves an ad unit from the cache by its ad unit ID and removes it from the cache, freeing up mem
    public AdUnit consumeAdUnit(String adUnitId){ return this.consumeAdUnit(adUnitId, false); }
    public AdUnit consumeAdUnit(String adUnitId, boolean isCTRLOnly) {
        synchronized (lock) {
            if (adUnits.isEmpty()) return null;
            // After removal, the next loadAdToCache for this key starts a new fetch.
            return this.adUnits.remove(AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly));
        }
    }

    /**
     * Checks if an ad unit exists in the cache and notifies the load listener if so.
     * If not, attempts to download an ad and caches it.
     * @param adUnitId Identifier for the specific ad placement
     * @param adType Type of advertisement
     * @param isCTRLOnly Whether the ad unit is CTRL-only
     */
    public void loadAdToCache(String adUnitId, String adType, boolean isCTRLOnly) {
        // Validate input parameters
        if (adUnitId == null || adUnitId.isEmpty() || adType == null || adType.isEmpty()){
            Log.e(TAG, "Attempted to load an ad without an Ad Unit ID or Ad Type. Aborting.");
            return;
        }
        // Get ad unit and valid it
        AdUnit existing = this.getAdUnit(adUnitId, isCTRLOnly);
        // A cached unit is reported through onAdLoaded again on every call, without fetching.
        if (existing != null) {
            mainHandler.post(() -> {
                AdLoadEventListener al = LorvoRoAds.getAppropriateAdLoadEventListener(existing);
                if (al != null) al.onAdLoaded(new AdData(existing));
            });
            return;
        }

        // If here, we must start preloading, if not in progress now
        if (isRequestInFlight(AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly))) return;
        preloadAdsIfNeeded(adUnitId, adType, isCTRLOnly);
    }

    private void preloadAdsIfNeeded(String adUnitId, String adType, boolean isCTRLOnly) {
        String cacheKey = AdUnit.getCacheKeyStatic(adUnitId, isCTRLOnly);
        if (isRequestInFlight(cacheKey)) return;  // someone else already started this fetch
        if (hasAdUnit(adUnitId, isCTRLOnly)) return; // we have unit in cache and ready for consumption

        // mark in-flight before submitting to avoid race where executor starts before mark; a
        // caller that finds it already marked leaves the fetch to the one that marked it
        if (!startInFlightRequest(cacheKey)) return;

        ExecutorService currentExec;
        // The executor is null while hardFlushAllAds swaps it. Requests in that window are dropped
        // with a log and no listener callback.
        synchronized (lock) { currentExec = executor; }
        if (currentExec == null || currentExec.isShutdown()) {
            Log.e(TAG, "Executor is shutdown, cannot submit preload task");
            completeInFlightRequest(cacheKey);
            return;
        }

        final int myGen;
        // Captured before submission, so a hard flush during the wait or the fetch is detected
        // before caching.
        synchronized (lock) { myGen = generation; }

        try {
            currentExec.submit(() -> {
                try {
                    JSONObject adRequestBody = AdsGlue.getCrossPromoAdRequestBody(adUnitId, adType, this.currentOrientation, isCTRLOnly);
                    // Returning here still reaches the finally block, which clears the in-flight
                    // mark.
                    if (Thread.currentThread().isInterrupted() || hasAdUnit(adUnitId, isCTRLOnly)) return; // Check if the job or current thread has been cancelled

                    // Fetch ad unit
                    AdUnit adUnit = adDownloader.fetchAndCacheAdUnit(this.currentOrientation, adRequestBody);
                    // A null unit with a safe exit tells the listener nothing. Only an unsafe exit
                    // produces onAdLoadError.
                    boolean hadSafeExit = adDownloader.wasLastExitSafe();

                    if (adUnit != null) {
                        synchronized (lock) {
                            // A result fetched before a hard flush is dropped without any listener
                            // callback.
                            if (myGen != generation) return; // already flushed
                        }
                        addVerifiedAdUnitToCache(adUnit);
                    } else if (!hadSafeExit) {
                        Log.e(TAG, "Error loading ad! Failed to load and cache ad unit.");
                        mainHandler.post(() -> {
                            // A new unit carries the ID, type and CTRL-only flag, so the listener can
                            // be looked up without a fetched unit.
                            AdUnit failedUnit = new AdUnit(adUnitId, adType, isCTRLOnly);
                            AdLoadEventListener al = LorvoRoAds.getAppropriateAdLoadEventListener(failedUnit);
                            if (al != null) al.onAdLoadError("Error loading ad! Failed to load and cache ad unit.", new AdData(failedUnit));
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading ad! Ad loading execution failure.", e);
                    mainHandler.post(() -> {
                        AdUnit failedUnit = new AdUnit(adUnitId, adType, isCTRLOnly);
                        AdLoadEventListener al = LorvoRoAds.getAppropriateAdLoadEventListener(failedUnit);
                        if (al != null) al.onAdLoadError("Error loading ad! Ad loading execution failure.", new AdData(failedUnit));
                    });
                } finally {
                    // Always cleared, so a failed or discarded fetch can be retried by the next
                    // loadAdToCache.
                    completeInFlightRequest(cacheKey);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Preloading task rejected because executor is shut down.", e);
            completeInFlightRequest(cacheKey);
        }
    }

    public void removeAdUnit(AdUnit adUnit) {
        if (adUnit == null) return;
        synchronized (lock) { this.adUnits.remove(adUnit.getCacheKey()); }
    }

    public void flushAllAds(){
        synchronized (lock) {
            // Running fetches are neither stopped nor invalidated here and can still add units
            // afterwards. hardFlushAllAds is the path that discards them.
            adUnits.clear();
            // Java monitors are reentrant, so taking the lock again inside flushInFlightRequests
            // does not block.
            flushInFlightRequests();
        }
    }

    public void hardFlushAllAds(){
        // capture a fresh executor for future requests
        final ExecutorService newExec = Executors.newFixedThreadPool(8);
        ExecutorService oldExec;

        // swap executor and bump generation so stagnant in-flight and awaiting threads finishing do not write to cache
        synchronized (lock) {
            oldExec = this.executor;
            executor = null;
            // Bumped before the old pool is stopped, so a task finishing during shutdown sees the
            // new value and does not cache.
            generation++;
        }

        // stop the old executor's running tasks
        if (oldExec != null && !oldExec.isShutdown()) {
            // shutdownNow interrupts running tasks, and the wait below blocks the caller for up to
            // two seconds.
            oldExec.shutdownNow();
            try {
                oldExec.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                // Restores the interrupt flag that the InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
        // clear in-flight and cache after swap to avoid race with adding flush
        try {
            flushAllAds();
        } finally {
            // once cache is flushed, install the fresh executor
            synchronized (lock) {
                // Placed in finally so that a throwing flush still leaves a working executor.
                executor = newExec;
            }
        }
    }

    public synchronized String getCurrentOrientationSimple(){
        // Only the configuration is read, so any orientation other than landscape reports
        // "portrait".
        if (this.appContext == null) return "portrait";
        Configuration config = this.appContext.getResources().getConfiguration();
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        return (landscape) ? "landscape" : "portrait";
    }

    /**
     * A portrait phone turned to rotation 90 has a landscape configuration, which matches the
     * first branch and gives "landscape". A landscape tablet at rotation 0 falls to the second
     * branch and also gives "landscape".
     */
    public synchronized String getCurrentOrientationDetailed() {
        if (this.appContext == null){ return "portrait";}

        // Get rotation even off-screen by trying to read it from DisplayManager/Display
        int rotation = Surface.ROTATION_0;
        try {
            DisplayManager dm = (DisplayManager) this.appContext.getSystemService(Context.DISPLAY_SERVICE);
            Display display = (dm != null) ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
            if (display != null) {
                rotation = display.getRotation();
            }
        } catch (Throwable t) { // Keep the default rotation if the display can't be read
        }

        // Compare configuration and orientation to the surface
        Configuration config = this.appContext.getResources().getConfiguration();
        boolean isPortraitConfig = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
        boolean isLandscapeConfig = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean isPhysicallyLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);

        // Map and label by physical orientation, depending on the device's natural orientation
        if ((isPortraitConfig && !isPhysicallyLandscape) || (isLandscapeConfig && isPhysicallyLandscape)) {
            // Configuration matches rotation: natural orientation is portrait
            if (rotation == Surface.ROTATION_0) return "portrait";
            if (rotation == Surface.ROTATION_90) return "landscape";
            if (rotation == Surface.ROTATION_180) return "reverse-portrait";
            if (rotation == Surface.ROTATION_270) return "reverse-landscape";
        } else {
            // Otherwise natural orientation is landscape
            if (rotation == Surface.ROTATION_0) return "landscape";
            if (rotation == Surface.ROTATION_90) return "portrait";
            if (rotation == Surface.ROTATION_180) return "reverse-landscape";
            if (rotation == Surface.ROTATION_270) return "reverse-portrait";
        }

        // Reached only for a rotation outside the four Surface constants.
        return "portrait"; // Fallback
    }

    public synchronized void refreshOrientation() {
        String newOrientation = this.getCurrentOrientationSimple();
        // Fetches already running keep the orientation they read.
        if (newOrientation.equals(this.currentOrientation)) return;
        Log.i(TAG, "Orientation changed from " + this.currentOrientation + " to " + newOrientation);
        this.currentOrientation = newOrientation;
    }

    public Context getAppContext(){ return this.appContext; }

    /**
     * Cleans up and shuts down the executor service
     */
    public void shutdown() {
        // Shut down thread pool executor if it exists
        if (executor != null) {
            // The executor stays in place after shutdown. Later preloads see isShutdown() and
            // abort until hardFlushAllAds installs a new pool.
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG,"Executor termination interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    public String processHtmlTemplate(final AdUnit adUnit) {
        try {
            String template = adUnit.getAdTemplate();
            // An empty string means no usable template, both here and after any exception below.
            if (template == null || template.isEmpty()) {
                Log.e(TAG, "Ad unit was missing HTML ad template: " + adUnit.getAdID());
                return "";
            }

            // Text fields go through htmlEscape, but media and icon URLs are inserted as given,
            // and a null URL makes replace throw, so the catch returns "". In the regexes, (?is)
            // ignores case and lets the match span lines, and .*? stops at the first </video>. The
            // \\1 backreference requires matching quotes, so getElementById('adVideo') becomes
            // window.NativeVideoShim.
            return template.replace("<%= videoSrc %>", adUnit.getMediaURL())
                    .replace("<%= iconSrc %>", adUnit.getAppIcon())
                    .replace("<%= titleText %>", htmlEscape(adUnit.getAppName()))
                    .replace("<%= subtitleText %>", htmlEscape(adUnit.getAppSubtitle()))
                    .replace("<%= callToActionText %>", htmlEscape(adUnit.getCTA()))
                    .replace("<%= bundleID %>", htmlEscape(adUnit.getBundle()))
                    .replace("<%= adUnitID %>", htmlEscape(adUnit.getAdUnitID()))
                    // Replace the local <video id="adVideo">...</video> element with the native player host
                    .replaceFirst("(?is)<video[^>]*id=[\"']adVideo[\"'][^>]*>.*?</video>","<div id=\"nativePlayerHost\" style=\"width:100%;height:100%;\"></div>")
                    // Redirect scripts that look up the video element to the native video shim
                    .replaceAll("(?i)document\\s*\\.\\s*getElementById\\s*\\(\\s*([\"'])adVideo\\1\\s*\\)", "window.NativeVideoShim");
        } catch (Exception e) {
            Log.e(TAG, "Error processing HTML template for ad unit: " + adUnit.getAdID(), e);
            return "";
        }
    }
    private static String htmlEscape(String input) {
        if (input == null) return "";
        // & is replaced first so the entities added by later replaces are not escaped again. For
        // example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;.
        return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
