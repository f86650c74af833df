/*
 * Shows a full-screen video ad that pairs a native ExoPlayer with an HTML page in a WebView, with
 * the page acting as overlay and controller. onCreate takes the ad unit from the cache, locks
 * orientation, builds both views and loads the template. Player callbacks and the page load then
 * meet in shared flags (pageFinished, videoReady and the queued events), so events the player
 * raises before the page is ready are held and replayed once it is. The page drives playback
 * through the JavaScript bridge, and the activity sends events and time updates back with postJs.
 * Lifecycle, focus and memory callbacks pause the video and record whether to resume it, and
 * finishAd releases the player, drops the cached unit, reports dismissal and finishes.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.lorvoro.bytebrewlibrary.R;

import java.util.Locale;
import java.util.Objects;

public class VideoAdActivity extends Activity {
    private static final String TAG = "VideoAdActivity";

    /**
     * Period of the time ticker: while playing, the page gets a position/duration update about
     * every 300 ms.
     */
    private final long TICK_MS = 300;
    private PlayerView playerView;
    private ExoPlayer exoPlayer;
    private WebView adWebView;

    /**
     * Carries the ticker, the playing watchdog, the delayed visibility check and the loader
     * retries. Every removeCallbacksAndMessages(null) on it cancels all of those at once, while
     * listener callbacks go through the separate mainHandler and are not affected.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only after onAdStarted has been delivered, so the start event reaches the listener at
     * most once.
     */
    private volatile boolean adStartedFired = false;
    /**
     * Guards the one-time work done when the player first reaches READY; later READY states, for
     * example after buffering, skip it.
     */
    private volatile boolean sentCanPlay = false;
    /**
     * True only between a focus loss and the next focus gain; onWindowFocusChanged resumes
     * playback only when the pause came from losing focus.
     */
    private boolean pausedByFocusLoss = false;
    /**
     * Whether playback should restart on the next resume or focus gain; every pausing callback ORs
     * into it, and it is cleared only when playback is actually restarted.
     */
    private boolean wasPlayingBeforePause = false;
    private volatile boolean finishing = false;

    /**
     * Mute state chosen through the bridge; it is reapplied as volume 0 or 1 on reveal and on
     * every resume, and reported to the page by injectMuteGuard.
     */
    private volatile boolean persistedMuted = false;

    /**
     * pageFinished and videoReady are the two halves of the reveal condition; each side checks the
     * other, so whichever arrives last shows the player.
     */
    private volatile boolean pageFinished = false;
    private volatile boolean videoReady = false;

    /**
     * Last positive duration the player reported, kept so the page never sees an unknown duration
     * again once one was known.
     */
    private volatile long lastKnownDurationMs = 0;

    /**
     * Events raised before the page finished loading; flushJsBridge sends and clears them once
     * pageFinished is true.
     */
    private volatile boolean queuedCanPlayEvent = false;
    private volatile boolean queuedPlayingEvent = false;
    private volatile long queuedDurationMs = 0;

    private AdData adData = null;
    private AdUnit currentAdUnit;

    /**
     * Registered as the Android 13+ back callback; its empty body makes a back gesture do nothing.
     */
    private final Runnable backCallback33 = new Runnable() {
        @Override public void run() { }
    };

    /**
     * While the player exists, it reschedules itself every TICK_MS. Updates are skipped while
     * buffering or before the page has loaded, but the loop keeps running and stops only when the
     * handler is cleared or the player is nulled.
     */
    private final Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer != null) {
                long pos = exoPlayer.getCurrentPosition();
                long dur = safeDuration();
                if (exoPlayer.getPlaybackState() != Player.STATE_BUFFERING) {
                    if (pageFinished) {
                        postJs(String.format(Locale.US, "window.NativeVideo_onTime(%d,%d);", pos, dur));
                    }
                }
                tickHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Cancels the page's load timeout if the page defined one, then hides the loading overlay; the
     * try wrapper keeps a missing function from throwing inside the page.
     */
    private void clearTimeoutAndHideLoader() {
        postJs("try{window.__bb_clearLoadTimeout&&window.__bb_clearLoadTimeout()}catch(_){ }");
        hideLoaderFromJs();
    }

    /**
     * Fallback reveal: 1.2 s later, if the video is ready and playing or buffering but still
     * hidden, it is shown without waiting for onPageFinished. Unlike maybeRevealOnReadyOnly, this
     * path neither sets the volume nor fires onAdStarted.
     */
    private void ensurePlayerVisibleIfWebViewSlow() {
        tickHandler.postDelayed(() -> {
            if (playerView.getVisibility() != View.VISIBLE && videoReady && exoPlayer != null) {
                if (exoPlayer.isPlaying() || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                    playerView.setVisibility(View.VISIBLE);
                    playerView.setAlpha(1f);
                }
            }
        }, 1200L);
    }

    /**
     * Idempotent through the finishing flag, so error paths, render loss and the bridge's close
     * callback can all call it. Clearing tickHandler first stops the ticker and watchdog before
     * the player they touch is released and nulled.
     */
    private void finishAd() {
        if (finishing) return;
        finishing = true;

        tickHandler.removeCallbacksAndMessages(null);

        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        // The cached unit is removed here as well as in onCreate's finally block.
        AdCacheManager.getInstance(VideoAdActivity.this).removeAdUnit(currentAdUnit);

        LorvoRoAds.reportAdDismissed();

        finish();
    }

    /**
     * Does nothing until the page has loaded. It is called both from player callbacks and from
     * onPageFinished, so queued events are delivered on whichever happens second. canplay is sent
     * before playing so the page sees them in order, and the loader is hidden on every call that
     * gets past the guard.
     */
    private void flushJsBridge() {
        if (!pageFinished || adWebView == null) return;

        if (queuedCanPlayEvent) {
            postJs(String.format(
                    Locale.US,
                    "window.NativeVideo_onEvent({type:'canplay', duration:%d});",
                    queuedDurationMs
            ));
            queuedCanPlayEvent = false;
        }

        if (queuedPlayingEvent) {
            postJs("window.NativeVideo_onEvent({type:'playing'});");
            queuedPlayingEvent = false;
        }

        clearTimeoutAndHideLoader();
    }

    /**
     * Sends two snippets: first the page's own hide function if present, then a direct fade of the
     * loadingOverlay element to opacity 0, with display none after 200 ms.
     */
    private void hideLoaderFromJs() {
        postJs("try{window.__bb_hideLoader&&window.__bb_hideLoader()}catch(_){}");
        postJs("(function(){var el=document.getElementById('loadingOverlay');if(!el)return;el.style.opacity='0';setTimeout(function(){el.style.display='none'},200);})();");
    }

    /**
     * Schedules six attempts at 0, 100, 200, 300, 400 and 500 ms, so an overlay or hide function
     * that appears shortly afterwards is still hidden.
     */
    private void hideLoaderNowAndRetry() {
        for (int i = 0; i < 6; i++) {
            final int delay = i * 100;
            tickHandler.postDelayed(this::hideLoaderFromJs, delay);
        }
    }

    /**
     * Wraps the muted setter of window.NativeVideoShim so the page cannot unmute on its own. A
     * false value is dropped unless a click on volumeIconButton has just set allow, which a
     * zero-delay timeout resets after that click's handlers run. Setting true always passes.
     */
    private void injectMuteGuard() {
        postJs(
                "(function(){" +
                        "try{" +
                        "  var allow=false;" +
                        "  function markUI(){allow=true;setTimeout(function(){allow=false;},0);}" +
                        "  var btn=document.getElementById('volumeIconButton');" +
                        "  if(btn){btn.addEventListener('click',markUI,true);}/* capture phase */" +
                        "  if(window.NativeVideoShim){" +
                        "    var d=Object.getOwnPropertyDescriptor(window.NativeVideoShim,'muted');" +
                        "    if(d && d.set){" +
                        "      var _get=d.get, _set=d.set;" +
                        "      Object.defineProperty(window.NativeVideoShim,'muted',{" +
                        "        configurable:true, enumerable:true," +
                        "        get:function(){return _get.call(window.NativeVideoShim);}," +
                        "        set:function(v){" +
                        "          if(v===false && !allow){return;}/* swallow auto-unmute */" +
                        "          _set.call(window.NativeVideoShim,v);" +
                        "        }" +
                        "      });" +
                        "    }" +
                        "  }" +
                        "}catch(e){}" +
                        "})();"
        );

        // Tells the page the current native mute state, which may have been set before this page
        // load.
        postJs("try{window.NativeVideo_onEvent({type:'muted', value:" + (persistedMuted ? "true" : "false") + "});}catch(e){}");
    }

    /**
     * Reveals the player only once both the page and the video are ready. On the first reveal it
     * applies the stored mute volume and requests the start event; once the player is visible,
     * later calls do nothing.
     */
    private void maybeRevealOnReadyOnly() {
        if (!pageFinished || !videoReady) return;
        if (playerView.getVisibility() != View.VISIBLE) {
            playerView.setVisibility(View.VISIBLE);
            playerView.setAlpha(1f);

            if (exoPlayer != null) exoPlayer.setVolume(persistedMuted ? 0f : 1f);

            tryFireOnStartEvent();
        }
    }

    /**
     * Evaluation is posted to the WebView's own queue, so scripts run in posting order. adWebView
     * is checked again inside because onRenderProcessGone may null it between posting and running.
     */
    private void postJs(String js) {
        if (adWebView == null) return;
        adWebView.post(() -> {
            if (adWebView != null) adWebView.evaluateJavascript(js, null);
        });
    }

    /**
     * Posted to the main thread; the listener is looked up when the post runs, and the error is
     * dropped if none is found.
     */
    private void reportAdError(String error, AdData adData) {
        mainHandler.post(() -> {
            AdEventListener adEventListener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);
            if (adEventListener != null) adEventListener.onAdError(error, adData);
        });
    }

    /**
     * Reports first, then finishes; because of finishAd's guard, a second error after finishing is
     * still reported but does not tear down twice.
     */
    private void reportAdErrorAndFinishActivity(String error, AdData adData) {
        reportAdError(error, adData);
        finishAd();
    }

    /**
     * Needs a non-null exoPlayer. An unknown duration comes back as a non-positive value. For
     * example, a first reading of 15000 is cached, and later unknown readings still return 15000,
     * while a player that never knew its duration returns 0.
     */
    private long safeDuration() {
        long d = exoPlayer.getDuration();
        if (d > 0) lastKnownDurationMs = d;
        return lastKnownDurationMs > 0 ? lastKnownDurationMs : 0;
    }

    // Keeps nudging the player to play until the position is seen advancing.
    private void startPlayingWatchdog() {
        // Held in an array so the anonymous runnable can update the previous sample; -1 means
        // there is no sample yet, so the first run never counts as progressing.
        final long[] lastPos = { -1 };
        Runnable check = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer == null) return;

                int state = exoPlayer.getPlaybackState();
                boolean isBuffering = state == Player.STATE_BUFFERING;
                boolean ready       = state == Player.STATE_READY;

                long pos = exoPlayer.getCurrentPosition();
                // Progress means an advance of more than 250 ms since the last check. With checks
                // about 800 ms apart, 1000 then 1900 counts, while 1000 then 1200 does not.
                boolean isProgressing = (lastPos[0] >= 0) && (pos > lastPos[0] + 250);
                lastPos[0] = pos;

                // While buffering, it checks again after 1 s without nudging the player.
                if (isBuffering) {
                    tickHandler.postDelayed(this, 1000);
                    return;
                }

                if (ready && !exoPlayer.isPlaying()) {
                    exoPlayer.play();
                    tickHandler.postDelayed(this, 800);
                    return;
                }
                // The player reports playing but the position is stuck, so play is called again.
                if (ready && exoPlayer.isPlaying() && !isProgressing) {
                    exoPlayer.play();
                    tickHandler.postDelayed(this, 800);
                    return;
                }

                // Once progress is seen, the loop ends without rescheduling;
                // onIsPlayingChanged(true) also clears tickHandler, which cancels this watchdog as
                // well.
                if (isProgressing) {
                    return;
                }

                // Idle or ended states without progress keep polling every 800 ms until the player
                // is nulled or the handler is cleared.
                tickHandler.postDelayed(this, 800);
            }
        };
        tickHandler.postDelayed(check, 800);
    }

    /**
     * Runs on mainHandler, and the flag is checked and set in the same posted run, so repeated
     * calls give one onAdStarted, and none while no listener is found.
     */
    private void tryFireOnStartEvent() {
        mainHandler.post(() -> {
            AdEventListener adEventListener = LorvoRoAds.getAppropriateAdEventListener(currentAdUnit);
            if (!adStartedFired && adEventListener != null) {
                adEventListener.onAdStarted(adData);
                adStartedFired = true;
            }
        });
    }

    /**
     * API 30 and up uses WindowInsetsController, hiding the bars until the user swipes them in;
     * older releases use immersive-sticky flags. Failures are only logged, and this runs again on
     * each focus gain.
     */
    private void tryHideSystemUIBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                @SuppressWarnings("deprecation")
                View decor = getWindow().getDecorView();
                @SuppressWarnings("deprecation")
                int flags =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decor.setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error hiding system UI bars!");
        }
    }

    /**
     * Pads the ad container by the system bar insets and passes zero bar insets on to its
     * children, so the content inside does not pad again. requestApplyInsets makes the listener
     * run now rather than on the next insets change.
     */
    private void tryRefreshInsets() {
        try {
            FrameLayout container = findViewById(R.id.ad_container);
            ViewCompat.setOnApplyWindowInsetsListener(
                    container,
                    (v, insets) -> {
                        int sysTypes = WindowInsetsCompat.Type.systemBars();
                        Insets sys = insets.getInsets(sysTypes);

                        v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
                        return new WindowInsetsCompat.Builder(insets)
                                .setInsets(sysTypes, Insets.NONE)
                                .build();
                    }
            );
            ViewCompat.requestApplyInsets(container);
        } catch (Exception e) {
            Log.w(TAG, "Error refreshing insets!");
        }
    }

    /**
     * Back is swallowed here, in onKeyDown, in onBackPressed and by the Android 13+ callback, so
     * back never closes the ad; it ends through finishAd.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Order matters here: the ad unit must be loaded before orientation, bridge and media are
     * built from it, and the WebViewClient must be set before the template loads so that
     * onPageFinished is seen.
     */
    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_ad);

            tryRefreshInsets();
            tryHideSystemUIBars();

            // The ad to show is handed over through static fields on LorvoRoAds, not through the
            // Intent.
            String currentAdUnitID = LorvoRoAds.showingAdUnitID;
            boolean ctrlOnly = LorvoRoAds.showingCTRLOnlyState;

            // Both failures report with null ad data because no AdData exists yet.
            AdCacheManager cacheManager = AdCacheManager.getInstance(VideoAdActivity.this);
            if (cacheManager == null) {
                reportAdErrorAndFinishActivity("Unable to load ad data from cache", null);
                return;
            }
            AdUnit adUnit = cacheManager.getAdUnit(currentAdUnitID, ctrlOnly);
            if (adUnit == null) {
                reportAdErrorAndFinishActivity("Unable to load ad data from cache", null);
                return;
            }
            currentAdUnit = adUnit;
            adData = new AdData(currentAdUnit);

            // Portrait ads keep reverse-portrait and otherwise ask for portrait. Any other ad
            // orientation keeps reverse-landscape and otherwise asks for landscape. A current
            // orientation that matches none of the four strings leaves the requested orientation
            // unchanged.
            String currentAdOrientation = currentAdUnit.getOrientation().toLowerCase(Locale.US);
            String currentOrientation = cacheManager.getCurrentOrientationDetailed();
            Log.i(TAG, "Precise orientation for AdActivity: "+currentOrientation);

            if (currentAdOrientation.equals("portrait")) {
                if (Objects.equals(currentOrientation, "portrait")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(currentOrientation, "landscape")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                } else if (Objects.equals(currentOrientation, "reverse-portrait")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (Objects.equals(currentOrientation, "reverse-landscape")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                if (Objects.equals(currentOrientation, "portrait")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(currentOrientation, "landscape")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(currentOrientation, "reverse-portrait")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                } else if (Objects.equals(currentOrientation, "reverse-landscape")) {
                    setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback33::run
                );
            }

            // The ad view is inflated into the container that receives the insets padding.
            FrameLayout container = findViewById(R.id.ad_container);
            View view = LayoutInflater.from(this).inflate(R.layout.ad_view, container, false);
            container.addView(view);

            playerView = view.findViewById(R.id.ad_player_view);
            adWebView = view.findViewById(R.id.ad_webview);

            // The player starts hidden and transparent; it is shown by maybeRevealOnReadyOnly or
            // by the delayed fallback.
            playerView.setVisibility(View.INVISIBLE);
            playerView.setAlpha(0f);
            playerView.setShutterBackgroundColor(Color.BLACK);
            playerView.setUseController(false);
            playerView.setKeepScreenOn(true);

            View surface = playerView.getVideoSurfaceView();
            Log.i(TAG, "Video surface class = " + (surface == null ? "null" : surface.getClass().getName()));

            WebViewUtils.configureAdWebView(adWebView);

            // Any exception in this block, including this one, reaches the catch, which reports
            // under a single message and finishes.
            if (currentAdUnit == null) {
                throw new Exception("No ad available");
            }

            adData = new AdData(currentAdUnit);
            exoPlayer = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(exoPlayer);
            playerView.setUseController(false);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            // Passing true lets ExoPlayer handle audio focus itself.
            exoPlayer.setAudioAttributes(audioAttributes, true);

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(currentAdUnit.getMediaURL())
                    .setMimeType(MimeTypes.VIDEO_MP4)
                    .build();

            exoPlayer.setMediaItem(mediaItem);
            // The player is prepared but not auto-played; playback starts from the page through
            // the bridge's play, or from the watchdog once READY.
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
            exoPlayer.setVolume(1.0f);

            // onEvents forwards only playback-state and is-playing changes to the two methods
            // below.
            exoPlayer.addListener(new StablePlayerListener(new StablePlayerListener.Callbacks() {
                @Override
                public void onEvents(Player player, Player.Events events) {
                    if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                        onPlaybackStateChanged(player.getPlaybackState());
                    }
                    if (events.contains(Player.EVENT_IS_PLAYING_CHANGED)) {
                        onIsPlayingChanged(player.isPlaying());
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // The first READY marks the video ready, queues canplay with the duration,
                    // tries to reveal, starts the watchdog and flushes to the page if it has
                    // loaded.
                    if (playbackState == Player.STATE_READY) {
                        if (!sentCanPlay) {
                            sentCanPlay = true;
                            videoReady = true;

                            queuedDurationMs = safeDuration();
                            queuedCanPlayEvent = true;

                            maybeRevealOnReadyOnly();
                            startPlayingWatchdog();
                            flushJsBridge();

                            hideLoaderNowAndRetry();
                        }
                    } else if (playbackState == Player.STATE_ENDED) {
                        // On end, the ticker and any pending retries stop; the page is told only
                        // if it has loaded, since there is no queue for ended.
                        tickHandler.removeCallbacksAndMessages(null);
                        if (pageFinished) postJs("window.NativeVideo_onEvent({type:'ended'});");
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Starting to play restarts the ticker from scratch after clearing every
                    // pending tick task. The visibility fallback and loader retries are posted
                    // after the clear, so they survive it.
                    if (isPlaying) {
                        queuedPlayingEvent = true;

                        maybeRevealOnReadyOnly();

                        tickHandler.removeCallbacksAndMessages(null);
                        tickHandler.post(timeTicker);

                        flushJsBridge();

                        ensurePlayerVisibleIfWebViewSlow();

                        hideLoaderNowAndRetry();
                    } else {
                        // A pause is sent at once if the page is ready and is not queued
                        // otherwise.
                        if (pageFinished) postJs("window.NativeVideo_onEvent({type:'pause'});");
                        tickHandler.removeCallbacksAndMessages(null);
                    }
                }

                // Any playback error ends the ad with the player's message.
                @Override
                public void onPlayerError(PlaybackException e) {
                    Log.e(TAG, "Exo error: ", e);
                    reportAdErrorAndFinishActivity("Video error: " + e.getMessage(), adData);
                }
            }));

            // Exposed to the page as AndroidBridge. The finish callback routes the page's close to
            // finishAd, and the controller lets the page play, pause and mute the native player.
            adWebView.addJavascriptInterface(new AdBridge(
                    this,
                    LorvoRoAds.getAppropriateAdEventListener(currentAdUnit),
                    () -> VideoAdActivity.this.finishAd(),
                    adData,
                    currentAdUnit,
                    new NativeVideoController() {
                        @Override public void play() {
                            if (exoPlayer != null) exoPlayer.play();
                        }
                        @Override public void pause() {
                            if (exoPlayer != null) exoPlayer.pause();
                        }
                        @Override public void setMuted(boolean muted) {
                            // Stored first so later reveals and resumes apply the same volume,
                            // then echoed to the page as a muted event.
                            persistedMuted = muted;
                            if (exoPlayer != null) exoPlayer.setVolume(muted ? 0f : 1f);
                            postJs(String.format(Locale.US, "window.NativeVideo_onEvent({type:'muted', value:%s});", muted ? "true" : "false"));
                        }
                    }
            ), "AndroidBridge");

            adWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    // Forces transparent backgrounds on the page root and on the video host
                    // elements.
                    postJs(
                            "(function(){" +
                                    "var s=document.createElement('style');" +
                                    "s.textContent='html,body,.video-container,#nativePlayerHost{background:transparent!important;}';" +
                                    "document.head.appendChild(s);" +
                                    "})();"
                    );
                    super.onPageFinished(view, url);

                    // Set before the reveal and flush calls below, which return early while it is
                    // false.
                    pageFinished = true;

                    maybeRevealOnReadyOnly();

                    injectMuteGuard();
                    flushJsBridge();

                    // Posted so it runs after the scripts queued above; if the video is already
                    // playing, the page gets a first time update at once instead of waiting for
                    // the next tick.
                    adWebView.post(() -> {
                        if (exoPlayer != null) {
                            long duration = Math.max(0, exoPlayer.getDuration());
                            long position = Math.max(0, exoPlayer.getCurrentPosition());
                            if (exoPlayer.isPlaying()) {
                                postJs(String.format(Locale.US, "window.NativeVideo_onTime(%d,%d);", position, duration));
                            }
                        }
                    });
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Only the loader is hidden; playback and the activity continue.
                    hideLoaderFromJs();
                }

                // Returning true tells the WebView the app handled the renderer loss, so the app
                // process is not killed. The dead view is detached, destroyed and nulled so that
                // later postJs calls and onDestroy skip it, and then the ad ends.
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    try {
                        hideLoaderFromJs();
                        if (view.getParent() instanceof ViewGroup) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        view.destroy();
                    } catch (Throwable t) {
                        Log.e(TAG, "Render gone cleanup", t);
                    }
                    adWebView = null;
                    finishAd();
                    return true;
                }
            });

            String htmlTemplate = cacheManager.processHtmlTemplate(currentAdUnit);
            // A null or blank template counts as a failure.
            if (htmlTemplate == null || htmlTemplate.trim().isEmpty()) {
                // Reported once, by the catch below.
                throw new Exception("Error processing ad template");
            }

            adWebView.loadDataWithBaseURL(
                    "https://ad.local/",
                    htmlTemplate,
                    "text/html",
                    "utf-8",
                    null
            );

        } catch (Exception e) {
            // The message is the same whatever step failed.
            reportAdErrorAndFinishActivity("Error processing ad template", adData);
        } finally {
            // Runs on success too, so the ad unit leaves the cache as soon as setup ends.
            AdCacheManager cacheManager = AdCacheManager.getInstance(VideoAdActivity.this);
            if (cacheManager != null) cacheManager.removeAdUnit(currentAdUnit);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending tasks before releasing the player they use.
        tickHandler.removeCallbacksAndMessages(null);
        if (adWebView != null) adWebView.destroy();
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Pauses only when the change to or from multi-window leaves the window without focus.
        if (exoPlayer != null && !hasWindowFocus()) {
            wasPlayingBeforePause = wasPlayingBeforePause || exoPlayer.isPlaying();
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
            tickHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPause() {
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            // OR-accumulated, so a pause that came first (leave hint, focus loss) is not erased.
            wasPlayingBeforePause = wasPlayingBeforePause || exoPlayer.isPlaying();
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        tickHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restores the stored mute volume, and restarts playback only if the video was ready and
        // was playing when paused.
        super.onResume();
        if (adWebView != null) adWebView.onResume();
        if (exoPlayer != null) {
            exoPlayer.setVolume(persistedMuted ? 0f : 1f);
        }
        if (exoPlayer != null && videoReady && wasPlayingBeforePause) {
            exoPlayer.play();
            wasPlayingBeforePause = false;
        }
    }

    @Override
    protected void onStop() {
        // Pauses without touching wasPlayingBeforePause, so whatever onPause recorded stands.
        if (adWebView != null) adWebView.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Pauses when the app's UI is no longer visible, recording playback for onResume.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (exoPlayer != null) {
                wasPlayingBeforePause = wasPlayingBeforePause || exoPlayer.isPlaying();
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.pause();
                tickHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or similar pauses and records playback ahead of onPause.
        if (exoPlayer != null) {
            wasPlayingBeforePause = wasPlayingBeforePause || exoPlayer.isPlaying();
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On focus gain, this re-hides the bars and refreshes insets, calls the page's onFocus if
        // defined, and resumes only when this activity itself paused on focus loss;
        // pausedByFocusLoss is cleared either way.
        if (hasFocus) {
            tryRefreshInsets();
            tryHideSystemUIBars();
            if (adWebView != null) {
                adWebView.evaluateJavascript("try{onFocus&&onFocus()}catch(_){ }", null);
            }

            if (exoPlayer != null && videoReady && pausedByFocusLoss && wasPlayingBeforePause) {
                exoPlayer.play();
                wasPlayingBeforePause = false;
            }
            pausedByFocusLoss = false;
        } else {
            // On focus loss, this pauses, records playback, calls the page's onBlur and stops the
            // ticker.
            if (exoPlayer != null) {
                wasPlayingBeforePause = wasPlayingBeforePause || exoPlayer.isPlaying();
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.pause();
            }
            if (adWebView != null) {
                adWebView.evaluateJavascript("try{onBlur&&onBlur()}catch(_){ }", null);
            }
            tickHandler.removeCallbacksAndMessages(null);
            pausedByFocusLoss = true;
        }
    }
}
