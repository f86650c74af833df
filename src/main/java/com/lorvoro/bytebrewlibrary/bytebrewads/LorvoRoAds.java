/*
 * Static facade for a cross-promotion ad system: it starts an ad session, loads ads into a cache,
 * and shows them by launching VideoAdActivity. Every method is static and synchronized, so all
 * calls share one class lock. initAds dispatches a session start through LorvoRoAdsInitializer;
 * tryInit then either marks the system initialized and posts onAdsInitSuccess, or failInit resets
 * the flags and posts onAdsInitFailure. refreshSession either replays a deferred initAds or
 * dispatches a new session start, with isRefreshing telling tryInit and failInit which case they
 * are finishing. A show call sets adShowing and the showing fields, and reportAdDismissed clears
 * them, so only one ad shows at a time.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvoro.bytebrewlibrary.AdsGlue;
import com.lorvoro.bytebrewlibrary.LorvoRoHandler;

public class LorvoRoAds {

    /**
     * True only after tryInit got a cache manager back. Load, show, flush and isCrossPromoAdLoaded
     * all refuse to act while it is false.
     */
    private static volatile boolean isInitialized;
    /**
     * Set once initAds has dispatched a session start, and cleared only by failInit. It blocks a
     * second initAds during the window before tryInit sets isInitialized.
     */
    private static volatile boolean hasStartedInit;
    /**
     * True from the moment refreshSession dispatches a new session start until tryInit or failInit
     * handles the result.
     */
    private static volatile boolean isRefreshing;
    /**
     * Records an initAds call made before LorvoRoHandler was ready, so the next refreshSession can
     * replay it.
     */
    private static volatile boolean forceInitAdsOnRefresh;
    /**
     * Gate checked by both show methods. It is set just before the ad activity starts and cleared
     * by reportAdDismissed.
     */
    private static volatile boolean adShowing;
    /**
     * Global listeners are set by the setters and are also replaced by any listener passed to a
     * load or show call. A listener given for one call therefore stays in effect for later calls
     * that pass none.
     */
    private static volatile RewardedAdEventListener rewardedAdEventListener;
    private static volatile InterstitialAdEventListener interstitialAdEventListener;
    private static volatile AdLoadEventListener rewardedAdLoadEventListener;
    private static volatile AdLoadEventListener interstitialAdLoadEventListener;
    private static volatile AdInitEventListener adInitEventListener;

    /**
     * Bound to the main looper, so every listener callback posted here runs on the main thread,
     * whatever thread made the call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set together with adShowing by a successful show and reset by reportAdDismissed. It is
     * protected, so other classes in the package can read which unit and mode is on screen.
     */
    protected static volatile String showingAdUnitID;
    protected static volatile boolean showingCTRLOnlyState;
    private static volatile String fallbackVideoAdUnitID;
    /**
     * Copied from AdsGlue.getSDKKey() each time initAds gets past its guards, and read back
     * through getSDKKey.
     */
    private static volatile String sdkKey;
    protected static final String MEASUREMENT_API_BASE_URL = "https://ctrl-stats.lorvoro.io";
    protected static final String ADS_API_BASE_URL = "https://ctrl-ads.lorvoro.io";

    private static final String TAG = "LorvoRoAds";

    // Protected methods ---------------------------------------------------------------------------------------------

    protected synchronized static void failInit() {

        try {

            // The "session terminated" log appears only when a refresh of a live session fails. A
            // first-time failure only resets the flags below.
            if (isInitialized && isRefreshing) {
                isRefreshing = false;
                Log.e(TAG, "LorvoRo Ads Failed to Refresh Session, session terminated. Please re-initialize.");
            }

            // Clearing both flags lets a later initAds start over, because its guard checks
            // exactly these two.
            hasStartedInit = false;
            isInitialized = false;

            // The listener field is read when the runnable runs, not when it is posted, so a
            // listener set in between is the one notified.
            mainHandler.post(() -> {
                if (adInitEventListener != null) {
                    adInitEventListener.onAdsInitFailure();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Ads failed to initialize! " + e.getMessage());
        }
    }

    protected synchronized static String getFallbackVideoAdUnitID() {
        return fallbackVideoAdUnitID;
    }

    protected synchronized static String getSDKKey() {
        return sdkKey;
    }

    /**
     * The show methods refuse to run while adShowing is true, so if this is never called after an
     * ad closes, every later show call is rejected.
     */
    protected synchronized static void reportAdDismissed() {
        showingAdUnitID = null;
        showingCTRLOnlyState = false;
        adShowing = false;
    }

    protected synchronized static void setFallbackVideoAdUnitID(String fallbackVideoAdUnitID) {
        LorvoRoAds.fallbackVideoAdUnitID = fallbackVideoAdUnitID;
    }

    // Global public methods -----------------------------------------------------------------------------------------

    public synchronized static void flushAllAds() {

        // Does nothing before initialization or when no cache manager exists.
        if (!isInitialized || AdCacheManager.getInstance() == null) {
            return;
        }

        AdCacheManager.getInstance().hardFlushAllAds();
    }

    public synchronized static AdInitEventListener getAdInitEventListener() {
        return adInitEventListener;
    }

    /**
     * Picks the listener by ad type. Rewarded is tested first, so a unit that reports both types
     * gets the rewarded listener, and a unit that reports neither gets null.
     */
    public synchronized static AdEventListener getAppropriateAdEventListener(AdUnit adUnit) {

        if (adUnit == null) {
            return null;
        }

        if (adUnit.isRewardedAd()) {
            return getRewardedAdEventListener();
        }

        if (adUnit.isInterstitialAd()) {
            return getInterstitialAdEventListener();
        }

        return null;
    }

    /**
     * Same selection as getAppropriateAdEventListener, but it returns the load listeners.
     */
    public synchronized static AdLoadEventListener getAppropriateAdLoadEventListener(AdUnit adUnit) {

        if (adUnit == null) {
            return null;
        }

        if (adUnit.isRewardedAd()) {
            return getRewardedAdLoadEventListener();
        }

        if (adUnit.isInterstitialAd()) {
            return getInterstitialAdLoadEventListener();
        }

        return null;
    }

    public synchronized static InterstitialAdEventListener getInterstitialAdEventListener() {
        return interstitialAdEventListener;
    }

    public synchronized static AdLoadEventListener getInterstitialAdLoadEventListener() {
        return interstitialAdLoadEventListener;
    }

    public synchronized static RewardedAdEventListener getRewardedAdEventListener() {
        return rewardedAdEventListener;
    }

    public synchronized static AdLoadEventListener getRewardedAdLoadEventListener() {
        return rewardedAdLoadEventListener;
    }

    /**
     * Finishes a session start and has three outcomes. If already initialized and refreshing, it
     * only ends the refresh. If already initialized and not refreshing, it only warns. Otherwise
     * it initializes when AdCacheManager.getInstance(context) returns non-null. If that call
     * returns null, isInitialized stays false, hasStartedInit stays true and no listener is
     * notified.
     */
    protected synchronized static void tryInit(Context context) {

        try {
            if (isInitialized) {
                if (isRefreshing) {
                    Log.i(TAG, "LorvoRo Ads Session Refreshed");
                    isRefreshing = false;
                } else {
                    Log.w(TAG, "Already initialized! Only call init once.");
                }
                return;
            }

            if (AdCacheManager.getInstance(context) != null) {
                isInitialized = true;
                Log.i(TAG, "LorvoRo Ads Initialized");
                // Success is posted to the main thread after the flag is set, so the listener
                // already sees isInitialized() as true.
                mainHandler.post(() -> {
                    if (adInitEventListener != null) {
                        adInitEventListener.onAdsInitSuccess();
                    }
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Error initializing ads! " + e.getMessage());
            // Any exception is routed to failInit, which resets both flags and notifies the init
            // listener of the failure.
            failInit();
        }
    }

    public synchronized static void initAds(Context context) {
        // A null listener makes the full overload reuse the stored init listener, or an empty one
        // if none is stored.
        initAds(context, null);
    }

    public synchronized static void initAds(Context context, AdInitEventListener adInitEventListener) {

        try {
            // After this block the listener is never null. Example: with no listener stored and
            // none passed, an empty anonymous AdInitEventListener is created, stored and used.
            if (adInitEventListener == null) {
                if (LorvoRoAds.adInitEventListener == null) {
                    Log.w(TAG, "Initializing the LorvoRo Ads system without setting an AdInitEventListener." +
                            " This is fine, but you may want to set one. Using an empty one for now.");
                    adInitEventListener = new AdInitEventListener() {
                    };
                } else {
                    adInitEventListener = LorvoRoAds.adInitEventListener;
                }
            }

            // The listener is stored before the LorvoRo check so it survives a deferred start and
            // is reused when refreshSession later calls initAds without one.
            LorvoRoAds.adInitEventListener = adInitEventListener;

            // Ads cannot start before LorvoRoHandler does. The request is remembered in
            // forceInitAdsOnRefresh and replayed by refreshSession.
            if (!LorvoRoHandler.isInitialized) {
                Log.w(TAG, "LorvoRo must be initialized before initializing Ads system." +
                        " Will start Ads once LorvoRo initializes.");
                forceInitAdsOnRefresh = true;
                return;
            }

            // hasStartedInit covers the time between dispatch and tryInit, when isInitialized is
            // still false. Without it, a second call here would dispatch a second session start.
            if (isInitialized || hasStartedInit) {
                Log.w(TAG, "Already called startInit! Only call startInit once.");
                return;
            }

            // The key is captured before the session start is dispatched and is kept for
            // getSDKKey.
            sdkKey = AdsGlue.getSDKKey();

            LorvoRoAdsInitializer.getInstance().dispatchStartAdsSession(context);

            // Set only after dispatch returns. If dispatch throws, the catch calls failInit, which
            // also leaves the flag false.
            hasStartedInit = true;

        } catch (Exception e) {
            Log.e(TAG, "Error initializing ads! " + e.getMessage());
            failInit();
        }
    }

    // Misc public methods -------------------------------------------------------------------------------------------

    public synchronized static boolean isAdShowing() {
        return adShowing;
    }

    public synchronized static boolean isCrossPromoAdLoaded(String adUnitID) {
        return isCrossPromoAdLoaded(adUnitID, false);
    }

    public synchronized static boolean isCrossPromoAdLoaded(String adUnitID, boolean useCTRLOnly) {

        // Reports false before initialization, so a caller cannot tell "not loaded" apart from
        // "not initialized".
        if (!isInitialized || AdCacheManager.getInstance() == null) {
            return false;
        }

        return AdCacheManager.getInstance().hasAdUnit(adUnitID, useCTRLOnly);
    }

    public synchronized static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * After initialization, this ignores the context argument and dispatches a new session start
     * with the cache manager's app context. tryInit then sees isInitialized together with
     * isRefreshing, logs the refresh and clears the flag. failInit instead ends the session.
     */
    public synchronized static void refreshSession(Context context) {

        try {
            if (!isInitialized) {
                // Before init, a refresh only replays a deferred initAds, and only once: the flag
                // is cleared before the call, which sets it again while LorvoRo has not started.
                // Otherwise it does nothing.
                if (forceInitAdsOnRefresh && !hasStartedInit) {
                    forceInitAdsOnRefresh = false;
                    initAds(context);
                }
                return;
            }

            // Set before dispatch, so a tryInit or failInit triggered by this dispatch knows it is
            // finishing a refresh.
            isRefreshing = true;

            AdCacheManager adCacheManager = AdCacheManager.getInstance();
            // With no cache manager, isRefreshing stays true and nothing is dispatched.
            if (adCacheManager != null) {
                LorvoRoAdsInitializer.getInstance().dispatchStartAdsSession(adCacheManager.getAppContext());
            }

        } catch (Exception e) {
            // An exception here ends the session through failInit, because isInitialized and
            // isRefreshing are both true at this point.
            failInit();
        }
    }

    public synchronized static void setAdInitEventListener(AdInitEventListener adInitEventListener) {
        LorvoRoAds.adInitEventListener = adInitEventListener;
    }

    public synchronized static void setInterstitialAdEventListener(InterstitialAdEventListener interstitialAdEventListener) {
        LorvoRoAds.interstitialAdEventListener = interstitialAdEventListener;
    }

    public synchronized static void setInterstitialAdLoadEventListener(AdLoadEventListener interstitialAdLoadEventListener) {
        LorvoRoAds.interstitialAdLoadEventListener = interstitialAdLoadEventListener;
    }

    public synchronized static void setRewardedAdEventListener(RewardedAdEventListener rewardedAdEventListener) {
        LorvoRoAds.rewardedAdEventListener = rewardedAdEventListener;
    }

    public synchronized static void setRewardedAdLoadEventListener(AdLoadEventListener rewardedAdLoadEventListener) {
        LorvoRoAds.rewardedAdLoadEventListener = rewardedAdLoadEventListener;
    }

    // Rewarded, global load methods ---------------------------------------------------------------------------------

    public synchronized static void loadRewardedCrossPromoAd(String adUnitID) {
        loadRewardedCrossPromoAd(null, adUnitID, false);
    }

    public synchronized static void loadRewardedCrossPromoAd(String adUnitID, boolean useCTRLOnly) {
        loadRewardedCrossPromoAd(null, adUnitID, useCTRLOnly);
    }

    /**
     * Resolves the load listener the same way initAds resolves its listener, stores it as the
     * global rewarded load listener, and asks the cache to load the unit tagged as rewarded. Load
     * results are reported through the cache manager, not by this method.
     */
    public synchronized static void loadRewardedCrossPromoAd(AdLoadEventListener adLoadEventListener, String adUnitID, boolean useCTRLOnly) {

        try {
            if (!isInitialized) {
                Log.w(TAG, "Tried to load an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }

            if (adLoadEventListener == null) {
                if (rewardedAdLoadEventListener == null) {
                    Log.w(TAG, "Loading an ad without setting an AdLoadEventListener." +
                            " This is fine, but you may want to set one. Using an empty one for now.");
                    adLoadEventListener = new AdLoadEventListener() {
                    };
                } else {
                    adLoadEventListener = rewardedAdLoadEventListener;
                }
            }

            // Storing it makes getRewardedAdLoadEventListener and
            // getAppropriateAdLoadEventListener return this listener for rewarded units from now
            // on.
            rewardedAdLoadEventListener = adLoadEventListener;
            // The unit ID is kept as the fallback video ad unit ID. Rewarded and interstitial loads
            // share this field, so the last load of either type wins.
            fallbackVideoAdUnitID = adUnitID;

            AdCacheManager adCacheManager = AdCacheManager.getInstance();

            // With no cache manager, the request is dropped with no callback.
            if (adCacheManager != null) {
                adCacheManager.loadAdToCache(adUnitID, AdUnit.REWARDED_STRING, useCTRLOnly);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error loading ad! " + e.getMessage());
            // Load errors are posted to the main thread with AdData built from the unit ID, since no
            // AdUnit is available here.
            mainHandler.post(() -> {
                if (rewardedAdLoadEventListener != null) {
                    rewardedAdLoadEventListener.onAdLoadError("Error loading ad! " + e.getMessage(), new AdData(adUnitID));
                }
            });
        }
    }

    // Rewarded, global show methods ---------------------------------------------------------------------------------

    public synchronized static void showRewardedCrossPromoAd(String adUnitID) {
        showRewardedCrossPromoAd(adUnitID, false, null, null);
    }

    public synchronized static void showRewardedCrossPromoAd(String adUnitID, Context context) {
        showRewardedCrossPromoAd(adUnitID, false, context, null);
    }

    public synchronized static void showRewardedCrossPromoAd(String adUnitID, RewardedAdEventListener adEventListener) {
        showRewardedCrossPromoAd(adUnitID, false, null, adEventListener);
    }

    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean useCTRLOnly) {
        showRewardedCrossPromoAd(adUnitID, useCTRLOnly, null, null);
    }

    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean useCTRLOnly, Context context) {
        showRewardedCrossPromoAd(adUnitID, useCTRLOnly, context, null);
    }

    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean useCTRLOnly, RewardedAdEventListener adEventListener) {
        showRewardedCrossPromoAd(adUnitID, useCTRLOnly, null, adEventListener);
    }

    /**
     * Checks run in a fixed order: initialized, no ad already showing, a usable context, a
     * listener, and a cached unit. Shared state is changed only after all of them pass, so a call
     * that finds no ad leaves adShowing false and can be retried.
     */
    public synchronized static void showRewardedCrossPromoAd(String adUnitID, boolean useCTRLOnly, Context context, RewardedAdEventListener adEventListener) {

        try {
            if (!isInitialized) {
                Log.w(TAG, "Tried to show an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }


            // A show request while another ad is on screen is only logged. No listener is
            // notified.
            if (adShowing) {
                Log.w(TAG, "Tried to show an ad while an ad was already showing.");
                return;
            }

            // Without a caller context, the cache manager's app context is used. If that is null
            // too, the call ends with only a log line.
            if (context == null) {
                context = AdCacheManager.getInstance().getAppContext();

                if (context == null) {
                    Log.w(TAG, "Improper context was likely supplied on init. Cannot show ad.");
                    return;
                }
            }

            if (adEventListener == null) {
                if (rewardedAdEventListener == null) {
                    Log.w(TAG, "Showing an ad without setting an AdEventListener." +
                            " This is fine, but you may want to set one. Using an empty one for now.");
                    adEventListener = new RewardedAdEventListener() {
                    };
                } else {
                    adEventListener = rewardedAdEventListener;
                }
            }

            // The lambda below needs an effectively final variable, and adEventListener was
            // reassigned above.
            AdEventListener finalAdEventListener = adEventListener;
            AdCacheManager adCacheManager = AdCacheManager.getInstance(context);
            AdUnit adUnit = adCacheManager.getAdUnit(adUnitID, useCTRLOnly);

            if (adUnit == null) {

                // The error goes only to the listener chosen for this call and carries null
                // AdData. The global listener is not replaced on this path.
                mainHandler.post(() -> {
                    if (finalAdEventListener != null) {
                        finalAdEventListener.onAdError("No ad available to display. Did you load one?", null);
                    }
                });

                return;
            }

            // Called only once a unit is known to exist, right before the ad activity is launched.
            adCacheManager.refreshOrientation();

            // The listener is stored globally so that getRewardedAdEventListener and
            // getAppropriateAdEventListener return it while this ad is showing.
            rewardedAdEventListener = adEventListener;
            showingAdUnitID = adUnitID;
            showingCTRLOnlyState = useCTRLOnly;
            adShowing = true;

            Intent intent = new Intent(context, VideoAdActivity.class);

            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity, such as the application context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);


        } catch (Exception e) {
            Log.e(TAG, "Error showing ad! " + e.getMessage());
            // The error is reported to the stored global listener, not to the one passed in. If
            // the failure happens before the listener is stored, the previous global listener is
            // notified instead. AdData is attached only if the unit is still in the cache.
            mainHandler.post(() -> {
                if (rewardedAdEventListener != null) {
                    AdUnit adUnit = AdCacheManager.getInstance().getAdUnit(adUnitID, useCTRLOnly);
                    AdData adData = adUnit == null ? null : new AdData(adUnit);
                    rewardedAdEventListener.onAdError("Error showing ad! " + e.getMessage(), adData);
                }
            });
        }
    }

    // Interstitial; global show methods -----------------------------------------------------------------------------

    public synchronized static void showInterstitialCrossPromoAd(String adUnitID) {
        // Each shorter overload passes false for useCTRLOnly and null for any argument it omits.
        // The full overload then fills in the app context and the stored listener.
        showInterstitialCrossPromoAd(adUnitID, false, null, null);
    }

    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, Context context) {
        showInterstitialCrossPromoAd(adUnitID, false, context, null);
    }

    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, InterstitialAdEventListener adEventListener) {
        showInterstitialCrossPromoAd(adUnitID, false, null, adEventListener);
    }

    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean useCTRLOnly) {
        showInterstitialCrossPromoAd(adUnitID, useCTRLOnly, null, null);
    }

    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean useCTRLOnly, Context context) {
        showInterstitialCrossPromoAd(adUnitID, useCTRLOnly, context, null);
    }

    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean useCTRLOnly, InterstitialAdEventListener adEventListener) {
        showInterstitialCrossPromoAd(adUnitID, useCTRLOnly, null, adEventListener);
    }

    /**
     * Same flow as the rewarded show, but it uses the interstitial listener. Both ad types share
     * adShowing, so a rewarded ad on screen also blocks interstitials.
     */
    public synchronized static void showInterstitialCrossPromoAd(String adUnitID, boolean useCTRLOnly, Context context, InterstitialAdEventListener adEventListener) {

        try {
            if (!isInitialized) {
                Log.w(TAG, "Tried to show an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }

            if (adShowing) {
                Log.w(TAG, "Tried to show an ad while an ad was already showing.");
                return;
            }

            if (context == null) {
                context = AdCacheManager.getInstance().getAppContext();

                if (context == null) {
                    Log.w(TAG, "Improper context was likely supplied on init. Cannot show ad.");
                    return;
                }
            }

            if (adEventListener == null) {
                if (interstitialAdEventListener == null) {
                    Log.w(TAG, "Showing an ad without setting an AdEventListener." +
                            " This is fine, but you may want to set one. Using an empty one for now.");
                    adEventListener = new InterstitialAdEventListener() {
                    };
                } else {
                    adEventListener = interstitialAdEventListener;
                }
            }

            // Effectively final copy of the listener, for capture by the lambda below.
            AdEventListener finalAdEventListener = adEventListener;
            AdCacheManager adCacheManager = AdCacheManager.getInstance(context);
            AdUnit adUnit = adCacheManager.getAdUnit(adUnitID, useCTRLOnly);

            // A missing unit is reported to this call's listener with null AdData, and no show
            // state is changed.
            if (adUnit == null) {

                mainHandler.post(() -> {
                    if (finalAdEventListener != null) {
                        finalAdEventListener.onAdError("No ad available to display. Did you load one?", null);
                    }
                });

                return;
            }

            adCacheManager.refreshOrientation();

            // Committed only after the unit is found. adShowing stays true until reportAdDismissed
            // runs.
            interstitialAdEventListener = adEventListener;
            showingAdUnitID = adUnitID;
            showingCTRLOnlyState = useCTRLOnly;
            adShowing = true;

            Intent intent = new Intent(context, VideoAdActivity.class);

            // Adds the new-task flag for non-Activity contexts, as in the rewarded path.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "Error showing ad! " + e.getMessage());
            // As in the rewarded path, the stored interstitial listener receives the error, not
            // necessarily the one passed in.
            mainHandler.post(() -> {
                if (interstitialAdEventListener != null) {
                    AdUnit adUnit = AdCacheManager.getInstance().getAdUnit(adUnitID, useCTRLOnly);
                    AdData adData = adUnit == null ? null : new AdData(adUnit);
                    interstitialAdEventListener.onAdError("Error showing ad! " + e.getMessage(), adData);
                }
            });
        }
    }

    // Interstitial, global load methods ---------------------------------------------------------------------------------

    public synchronized static void loadInterstitialCrossPromoAd(String adUnitID) {
        loadInterstitialCrossPromoAd(null, adUnitID, false);
    }

    public synchronized static void loadInterstitialCrossPromoAd(String adUnitID, boolean useCTRLOnly) {
        loadInterstitialCrossPromoAd(null, adUnitID, useCTRLOnly);
    }

    /**
     * Mirrors the rewarded load: it resolves and stores the interstitial load listener, then asks
     * the cache to load the unit tagged as interstitial.
     */
    public synchronized static void loadInterstitialCrossPromoAd(AdLoadEventListener adLoadEventListener, String adUnitID, boolean useCTRLOnly) {
        try {
            if (!isInitialized) {
                Log.w(TAG, "Tried to load an ad before initialization! Aborting. Please call init(Context) first.");
                return;
            }

            if (adLoadEventListener == null) {
                if (interstitialAdLoadEventListener == null) {
                    Log.w(TAG, "Loading an ad without setting an AdLoadEventListener." +
                            " This is fine, but you may want to set one. Using an empty one for now.");
                    adLoadEventListener = new AdLoadEventListener() {
                    };
                } else {
                    adLoadEventListener = interstitialAdLoadEventListener;
                }
            }

            // The stored listener becomes the default for later interstitial loads that pass none.
            interstitialAdLoadEventListener = adLoadEventListener;
            fallbackVideoAdUnitID = adUnitID;

            AdCacheManager adCacheManager = AdCacheManager.getInstance();

            // With no cache manager, nothing is loaded and no listener is called.
            if (adCacheManager != null) {
                adCacheManager.loadAdToCache(adUnitID, AdUnit.INTERSTITIAL_STRING, useCTRLOnly);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error loading ad! " + e.getMessage());
            // AdData is built from the unit ID alone, because no AdUnit exists for an ad that
            // failed to load.
            mainHandler.post(() -> {
                if (interstitialAdLoadEventListener != null) {
                    interstitialAdLoadEventListener.onAdLoadError("Error loading ad! " + e.getMessage(), new AdData(adUnitID));
                }
            });
        }
    }
}
