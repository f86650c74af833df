/*
 * Drives LorvoRoAds end to end under Robolectric against local ad and measurement servers, then
 * checks the rules the show path rests on. The Recorder writes each listener callback into calls
 * as text, and tests wait on that list with a 10-second poll because init, loads and measurement
 * sends run on other threads. setUp resets LorvoRoAds' flags, the cache singleton and the
 * sent-action map through reflection, so every test starts before LorvoRo and its ads. A shown ad
 * is opened by building VideoAdActivity from the intent the show started.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.lorvoro.bytebrewlibrary.LorvoRoHandler;
import com.lorvoro.bytebrewlibrary.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.AdServer;
import stubs.HostStart;
import stubs.Loopback;
import stubs.Measurement;

@RunWith(RobolectricTestRunner.class)
public class LorvoRoAdsTest {

    /**
     * Compared with the first element of each recorded ad request, which is the SDK key that
     * request carried.
     */
    private static final String KEY = "test-sdk-key";
    /**
     * The error text the show path gives when nothing is loaded for the unit.
     */
    private static final String NO_AD = "No ad available to display. Did you load one?";
    /**
     * Set once per JVM; the servers keep running across tests, and only their routes are reset.
     */
    private static int adServerPort;
    private static int measurementPort;

    /**
     * Written from callback threads while the tests poll it, so a copy-on-write list is used.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();
    private Application app;
    private Activity activity;

    /** The game's listeners: each callback is written down as "name unit adID". */
    private class Recorder implements AdInitEventListener, AdLoadEventListener, RewardedAdEventListener, InterstitialAdEventListener {
        /**
         * A null AdData is written as "name null"; a null ad ID prints as null, while an empty one
         * leaves a trailing space, as in "loadError level_end ".
         */
        private void note(String name, AdData adData) {
            calls.add(adData == null ? name + " null" : name + " " + adData.getAdUnitID() + " " + adData.getAdID());
        }

        @Override public void onAdsInitSuccess() { calls.add("initSuccess"); }
        @Override public void onAdLoaded(AdData adData) { note("loaded", adData); }
        @Override public void onAdLoadError(String error, AdData adData) { note("loadError", adData); }
        @Override public void onAdStarted(AdData adData) { note("started", adData); }
        @Override public void onAdCompleted(AdData adData) { note("completed", adData); }
        @Override public void onAdRewarded(AdData adData) { note("rewarded", adData); }
        @Override public void onAdDismissed(AdData adData) { note("dismissed", adData); }
        @Override public void onAdClicked(AdData adData) { note("clicked", adData); }
        @Override public void onAdError(String error, AdData adData) { note("error " + error, adData); }
    }

    /**
     * A missing field name throws, so a renamed field makes setUp fail at once instead of leaving
     * stale state.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, AdEventDispatcher.ImpressionRecord> sentActions() {
        try {
            Field sent = AdEventDispatcher.class.getDeclaredField("sentActionsMap");
            sent.setAccessible(true);
            return (Map<String, AdEventDispatcher.ImpressionRecord>) sent.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Each test starts from an app in which neither LorvoRo nor its ads have started. */
    @Before
    public void setUp() throws Exception {
        if (adServerPort == 0) {
            adServerPort = AdServer.start().getAddress().getPort();
            measurementPort = Measurement.start().getAddress().getPort();
        }
        Loopback.route(AdServer.HOST, adServerPort);
        Loopback.route(Measurement.HOST, measurementPort);
        LorvoRoHandler.isInitialized = false;
        // Every flag LorvoRoAds keeps between calls; leaving any of them set would let a test see
        // the previous test's session or showing ad.
        for (String flag : new String[] {"isInitialized", "hasStartedInit", "isRefreshing", "forceInitAdsOnRefresh", "adShowing"}) {
            setStatic(LorvoRoAds.class, flag, false);
        }
        setStatic(LorvoRoAds.class, "adInitEventListener", null);
        // Dropping the cache singleton also drops ads loaded by other tests.
        setStatic(AdCacheManager.class, "instance", null);
        sentActions().clear();
        AdServer.requests.clear();
        AdServer.delayMillis = 0;
        Measurement.events.clear();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        return HostStart.await(condition, 10_000, false);
    }

    /**
     * initialize comes first, so initAds can start at once instead of waiting for the replay.
     */
    private void startAds() throws Exception {
        LorvoRoHandler.initialize(app, KEY);
        LorvoRoAds.initAds(app, recorder);
        assertTrue(await(() -> calls.contains("initSuccess")));
    }

    /**
     * Waits for both the cached unit under this ctrlOnly value and the loaded callback, since
     * either can come first.
     */
    private void load(String unit, boolean rewarded, boolean ctrlOnly) throws Exception {
        if (rewarded) {
            LorvoRoAds.loadRewardedCrossPromoAd(recorder, unit, ctrlOnly);
        } else {
            LorvoRoAds.loadInterstitialCrossPromoAd(recorder, unit, ctrlOnly);
        }
        assertTrue(await(() -> LorvoRoAds.isCrossPromoAdLoaded(unit, ctrlOnly) && calls.stream().anyMatch(c -> c.startsWith("loaded " + unit))));
    }

    /** Plays the system's part: starts the activity that the show asked for. */
    private ActivityController<VideoAdActivity> openShownAd() {
        // The show only asks for VideoAdActivity to start and Robolectric doesn't launch it, so
        // queued main-thread work is run and the activity is built from that intent.
        idle();
        return Robolectric.buildActivity(VideoAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The ad_event of each measurement event in arrival order, or an empty string for an event
     * without one.
     */
    private List<String> measured() {
        return Measurement.events.stream().map(event -> event.optString("ad_event")).collect(Collectors.toList());
    }

    @Test
    public void initWaitsForLorvoRoThenSucceedsOnceAndRefreshes() throws Exception {
        // initAds and a bare refreshSession before LorvoRo starts leave the ads uninitialised.
        LorvoRoAds.initAds(app, recorder);
        LorvoRoAds.refreshSession(app);
        idle();
        assertFalse(LorvoRoAds.isInitialized());

        // The refresh inside initialize replays the waiting initAds, which then reports success.
        LorvoRoHandler.initialize(app, KEY);
        assertTrue(await(() -> calls.contains("initSuccess")));
        assertTrue(LorvoRoAds.isInitialized());

        // A second refresh after the start runs until isRefreshing clears, and the listener must
        // still have heard initSuccess exactly once.
        Field refreshing = LorvoRoAds.class.getDeclaredField("isRefreshing");
        refreshing.setAccessible(true);
        LorvoRoAds.refreshSession(app);
        assertTrue(await(() -> {
            try {
                return !refreshing.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        idle();
        assertEquals(List.of("initSuccess"), calls);
    }

    @Test
    public void loadSendsTheRequestAndKeepsCtrlOnlyUnitsApart() throws Exception {
        startAds();
        load("level_end", false, false);
        // castle-p-001 is the ad ID the local server returns for this unit in portrait.
        assertTrue(calls.contains("loaded level_end castle-p-001"));
        // An ad loaded without ctrl-only is not found by a ctrl-only lookup: the two are kept
        // apart.
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("level_end", true));
        assertEquals(KEY, AdServer.requests.get(0)[0]);
        JSONObject body = new JSONObject(AdServer.requests.get(0)[1]);
        assertEquals("level_end", body.getString("ad_unitid"));
        assertEquals("interstitial", body.getString("ad_unit_type"));
        assertEquals("portrait", body.getString("orientation"));
        assertFalse(body.getBoolean("ctrl_only"));

        load("bonus_coins", true, true);
        // The reverse case: the one-argument check does not find the ad loaded as ctrl-only.
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("bonus_coins"));
        body = new JSONObject(AdServer.requests.get(1)[1]);
        assertEquals("reward", body.getString("ad_unit_type"));
        assertTrue(body.getBoolean("ctrl_only"));
    }

    @Test
    public void noFillLoadsNothingThenAnUnreachableServerReportsAnErrorAndAnEmptyUnitIsRefused() throws Exception {
        startAds();
        // The server has no ad for this unit: the request is made, yet half a second later there
        // is neither a callback of any kind nor a loaded ad.
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, "unknown_unit", false);
        assertTrue(await(() -> AdServer.requests.size() == 1));
        Thread.sleep(500);
        idle();
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("unknown_unit"));
        assertEquals(List.of("initSuccess"), calls);

        // With the server unreachable the load reports only loadError, with an empty ad ID.
        Loopback.routeNowhere(AdServer.HOST);
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, "level_end", false);
        assertTrue(await(() -> calls.contains("loadError level_end ")));
        Loopback.route(AdServer.HOST, adServerPort);
        assertEquals(List.of("loadError level_end "), calls.subList(1, calls.size()));

        // An empty unit ID is refused before any request: only the log line appears and the
        // request count stays at 1, since the failed connection was never recorded.
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, "", false);
        assertTrue(ShadowLog.getLogsForTag("AdCacheManager").stream()
                .anyMatch(log -> log.msg.startsWith("Attempted to load an ad without an Ad Unit ID")));
        assertEquals(1, AdServer.requests.size());
    }

    @Test
    public void interstitialShowsThePageAndPlaysTheVideoUntilDismissed() throws Exception {
        startAds();
        load("level_end", false, false);
        LorvoRoAds.showInterstitialCrossPromoAd("level_end", false, activity, recorder);
        assertTrue(LorvoRoAds.isAdShowing());
        ActivityController<VideoAdActivity> shown = openShownAd();
        VideoAdActivity video = shown.get();
        // The activity asks for the ad's orientation, portrait here.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());

        WebView page = video.findViewById(R.id.ad_webview);
        ShadowWebView shadowPage = shadowOf(page);
        String html = shadowPage.getLastLoadDataWithBaseURL().data;
        // Ad text is HTML-escaped into the page, and the page's video element is replaced by the
        // native player's host.
        assertTrue(html.contains("<b>Knights &amp; Dragons</b><br>Build your &quot;castle&quot; &lt;fast&gt;"));
        assertTrue(html.contains("<div id=\"nativePlayerHost\""));
        assertFalse(html.contains("<video"));
        AdBridge bridge = (AdBridge) shadowPage.getJavascriptInterface("AndroidBridge");
        assertNotNull(bridge);

        Player player = ((PlayerView) video.findViewById(R.id.ad_player_view)).getPlayer();
        // The player becomes ready on its own, but started is held back until the page has
        // finished loading.
        assertTrue(HostStart.await(() -> player.getPlaybackState() == Player.STATE_READY, 10_000, true));
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("started")));
        shadowPage.getWebViewClient().onPageFinished(page, "https://ad.local/");
        assertTrue(await(() -> calls.contains("started level_end castle-p-001")));

        // Home pressed while the video plays, then back: the video plays again.
        assertTrue(HostStart.await(player::isPlaying, 10_000, true));
        // Leaving for the home screen turns playWhenReady off, and coming back turns it on again
        // without any call from the page.
        shown.userLeaving().pause().windowFocusChanged(false).stop();
        assertFalse(player.getPlayWhenReady());
        shown.restart().start().resume().windowFocusChanged(true);
        assertTrue(player.getPlayWhenReady());

        // Calls from the page go through the bridge: muting sets the volume to 0, while pause and
        // play switch playWhenReady.
        bridge.videoSetMuted(true);
        bridge.videoRequestPause();
        idle();
        assertEquals(0f, player.getVolume(), 0f);
        assertFalse(player.getPlayWhenReady());
        bridge.videoRequestPlay();
        idle();
        assertTrue(player.getPlayWhenReady());

        bridge.adClicked();
        idle();
        bridge.adCompleted();
        idle();
        bridge.adDismissed();
        idle();
        // The callbacks come in this order with none doubled; after dismissed the activity
        // finishes, the showing flag clears and the ad is used up.
        assertEquals(List.of("loaded", "started", "clicked", "completed", "dismissed"),
                calls.subList(1, calls.size()).stream().map(c -> c.split(" ")[0]).collect(Collectors.toList()));
        assertTrue(video.isFinishing());
        assertFalse(LorvoRoAds.isAdShowing());
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("level_end"));
        // The matching measurement events are sent, and they carry the shown ad's ID.
        assertTrue(await(() -> measured().containsAll(List.of("click", "view_completed", "closed"))));
        assertEquals("castle-p-001", Measurement.events.get(0).getString("ad_id"));
    }

    @Test
    public void rewardedPaysOnceWhenCompletedAndDismissed() throws Exception {
        startAds();
        load("bonus_coins", true, false);
        LorvoRoAds.showRewardedCrossPromoAd("bonus_coins", false, activity, recorder);
        VideoAdActivity video = openShownAd().get();
        AdBridge bridge = (AdBridge) shadowOf((WebView) video.findViewById(R.id.ad_webview)).getJavascriptInterface("AndroidBridge");

        // completed then dismissed on a rewarded ad gives one reward, between the two; subList(2)
        // skips initSuccess and loaded.
        bridge.adCompleted();
        idle();
        bridge.adDismissed();
        idle();
        assertEquals(List.of("completed bonus_coins farm-p-003", "rewarded bonus_coins farm-p-003", "dismissed bonus_coins farm-p-003"),
                calls.subList(2, calls.size()));
        assertTrue(video.isFinishing());
    }

    @Test
    public void showIsRefusedWithoutAnAdOrWhileAnotherShows() throws Exception {
        startAds();
        LorvoRoAds.showInterstitialCrossPromoAd("level_end", false, activity, recorder);
        // With nothing loaded, the error comes with null AdData and no ad shows.
        assertTrue(await(() -> calls.contains("error " + NO_AD + " null")));
        assertFalse(LorvoRoAds.isAdShowing());

        load("level_end", false, false);
        load("bonus_coins", true, false);
        // The first show starts the activity; a second show while it is showing starts nothing and
        // leaves its own ad loaded for later.
        LorvoRoAds.showInterstitialCrossPromoAd("level_end", false, activity, recorder);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        LorvoRoAds.showRewardedCrossPromoAd("bonus_coins", false, activity, recorder);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(LorvoRoAds.isCrossPromoAdLoaded("bonus_coins"));
    }

    @Test
    public void landscapeAdAsksTheActivityForLandscape() throws Exception {
        startAds();
        // refreshOrientation makes the cache read the new qualifiers, so the load fetches the
        // landscape ad castle-l-002.
        RuntimeEnvironment.setQualifiers("land");
        AdCacheManager.getInstance().refreshOrientation();
        load("level_end", false, false);
        assertTrue(calls.contains("loaded level_end castle-l-002"));

        RuntimeEnvironment.setQualifiers("port");
        // The device is back in portrait, yet the activity asks for landscape: the orientation
        // follows the ad, not the screen.
        LorvoRoAds.showInterstitialCrossPromoAd("level_end", false, activity, recorder);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, openShownAd().get().getRequestedOrientation());
    }

    @Test
    public void flushEmptiesTheCacheAndDropsAFetchThatWasUnderWay() throws Exception {
        startAds();
        load("level_end", false, false);
        LorvoRoAds.flushAllAds();
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("level_end"));

        // The server holds its answer for 3 seconds, so the second flush lands while the fetch is
        // under way; afterwards there must be no loaded callback and nothing cached.
        AdServer.delayMillis = 3000;
        LorvoRoAds.loadInterstitialCrossPromoAd(recorder, "bonus_coins", false);
        assertTrue(await(() -> AdServer.requests.size() == 2));
        LorvoRoAds.flushAllAds();
        Thread.sleep(2500);
        idle();
        assertFalse(LorvoRoAds.isCrossPromoAdLoaded("bonus_coins"));
        assertFalse(calls.stream().anyMatch(c -> c.startsWith("loaded bonus_coins")));
    }

    // Rules the jobs rest on ------------------------------------------------------------------

    private AdUnit unit(String adType, String appStore) {
        // A minimal ad: ID ad-1, unit unit-1, portrait, with the given type and app store link and
        // an empty template.
        return new AdUnit("ad-1", "unit-1", "", "", "", "", "", appStore, "", "", "", "", "portrait", adType, false, "");
    }

    @Test
    public void rewardComesOnceWhicheverOfCompletedAndDismissedCome() {
        // Three bridges: a rewarded ad only dismissed, a rewarded ad completed and then dismissed,
        // and an interstitial only completed. Each rewarded ad pays exactly once whichever calls
        // come, and the interstitial pays nothing; the close runnable counts 2, one per dismissal,
        // so completed alone never closes.
        int[] closes = {0};
        new AdBridge(activity, recorder, () -> closes[0]++, new AdData("unit-1"), unit("reward", "")).adDismissed();
        AdBridge both = new AdBridge(activity, recorder, () -> closes[0]++, new AdData("unit-2"), unit("reward", ""));
        both.adCompleted();
        both.adDismissed();
        new AdBridge(activity, recorder, () -> closes[0]++, new AdData("unit-3"), unit("interstitial", "")).adCompleted();
        idle();

        assertEquals(List.of("rewarded unit-1 null", "rewarded unit-2 null"),
                calls.stream().filter(c -> c.startsWith("rewarded")).collect(Collectors.toList()));
        assertEquals(2, closes[0]);
    }

    @Test
    public void pageLinksOpenOnlyStoreAndWebAddresses() {
        // The fake browser accepts http, https, market and javascript, so any link refused below
        // is refused by the bridge and not for lack of a handler.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[] {"http", "https", "market", "javascript"}) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        AdBridge store = new AdBridge(activity, recorder, null, null, unit("interstitial", "market://details?id=com.example.castle"));
        AdBridge page = new AdBridge(activity, recorder, null, null, unit("interstitial", ""));
        // Columns: method, bridge, link given, link opened or null. openUrl on an ad with a store
        // link opens that store link whatever the page passes; without one it opens web and market
        // links as given and refuses javascript. openGenericUrl trims spaces and opens web links
        // but not market ones.
        String[][] cases = {
            {"openUrl", "store", "https://page.example/", "market://details?id=com.example.castle"},
            {"openUrl", "page", "https://page.example/", "https://page.example/"},
            {"openUrl", "page", "market://details?id=x", "market://details?id=x"},
            {"openUrl", "page", "javascript:alert(1)", null},
            {"openGenericUrl", "page", " https://a.example/ ", "https://a.example/"},
            {"openGenericUrl", "page", "market://details?id=x", null},
        };
        for (String[] c : cases) {
            AdBridge bridge = c[1].equals("store") ? store : page;
            if (c[0].equals("openUrl")) bridge.openUrl(c[2]); else bridge.openGenericUrl(c[2]);
            idle();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[2], c[3], opened == null ? null : opened.getDataString());
        }
    }

    @Test
    public void measurementEventsAreCappedPerAdAndAFailedSendIsNotCounted() throws Exception {
        AdUnit ad = unit("interstitial", "");
        // Each dispatch waits until what was sent before it has arrived, so they arrive in order.
        String[] events = {"view", "view", "click", "click", "click"};
        // The expected total after each send: the second view adds nothing, and each of the three
        // clicks adds one.
        int[] arrived = {1, 1, 2, 3, 4};
        for (int i = 0; i < events.length; i++) {
            int expected = arrived[i];
            AdEventDispatcher.getInstance().dispatchAdEvent(ad, events[i]);
            assertTrue(await(() -> measured().size() == expected));
        }
        // Two sends of the same action at once: only one goes out.
        AdEventDispatcher.getInstance().dispatchAdEvent(ad, "view_firstquarter");
        AdEventDispatcher.getInstance().dispatchAdEvent(ad, "view_firstquarter");
        assertTrue(await(() -> measured().contains("view_firstquarter")));
        Thread.sleep(300);
        assertEquals(List.of("view", "click", "click", "click", "view_firstquarter"), measured());

        Loopback.routeNowhere(Measurement.HOST);
        // A send that fails to connect is logged and not counted, so the same action sent again
        // once the route is back does go out.
        AdEventDispatcher.getInstance().dispatchAdEvent(ad, "view_midway");
        assertTrue(await(() -> ShadowLog.getLogsForTag("AdEventDispatcher").stream()
                .anyMatch(log -> log.msg.equals("Failed to send ad action event: view_midway"))));
        Loopback.route(Measurement.HOST, measurementPort);
        AdEventDispatcher.getInstance().dispatchAdEvent(ad, "view_midway");
        assertTrue(await(() -> measured().contains("view_midway")));
        // The impression ID sent here equals the ad's ID, ad-1.
        assertEquals("ad-1", Measurement.events.get(0).getString("impression_id"));
    }

    @Test
    public void templateFieldsAreEscapedAndTheVideoElementIsReplaced() {
        // The template uses an upper-case VIDEO tag with mixed quotes and a spaced-out play call,
        // while the getElementById call with mismatched quotes must be left as it is.
        String template = "<b><%= titleText %></b><VIDEO class=\"v\" id='adVideo' src=\"<%= videoSrc %>\">\n<source></VIDEO>"
                + "<script>document . getElementById( \"adVideo\" ).play(); document.getElementById('adVideo\").x</script>";
        AdUnit ad = new AdUnit("ad-1", "unit-1", "https://m/v.mp4", "", "", "Tom & \"Jerry's\" <3>", "https://m/i.png",
                "", "", "", "", "", "portrait", "interstitial", false, template);
        AdCacheManager cache = AdCacheManager.getInstance(app);

        // &, double and single quotes, < and > in the title are escaped; the whole video element
        // with its inner source becomes the host div, and the play call becomes
        // window.NativeVideoShim.play().
        assertEquals("<b>Tom &amp; &quot;Jerry&#39;s&quot; &lt;3&gt;</b><div id=\"nativePlayerHost\" style=\"width:100%;height:100%;\"></div>"
                + "<script>window.NativeVideoShim.play(); document.getElementById('adVideo\").x</script>", cache.processHtmlTemplate(ad));
        // With a null video link the template yields an empty page.
        assertEquals("", cache.processHtmlTemplate(new AdUnit("ad-2", "unit-1", null, "", "", "", "i", "", "", "", "", "", "portrait",
                "interstitial", false, template)));
    }
}
