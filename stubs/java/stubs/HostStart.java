/*
 * Plays the host's part for the start command (stubs/start.sh): like the Android system, it starts
 * the app's launcher activity under Robolectric, with the mod panel and ad server stand-ins running
 * on 127.0.0.1, and prints what the screen shows. With an ad ("interstitial:UNIT" or
 * "rewarded:UNIT") it also plays the game's part for one ad, and the ad page's part that
 * Robolectric's WebView can't play. Not a test: surefire runs it only when named.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.lorvoro.bytebrewlibrary.R;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdData;
import com.lorvoro.bytebrewlibrary.bytebrewads.AdLoadEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.InterstitialAdEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.LorvoRoAds;
import com.lorvoro.bytebrewlibrary.bytebrewads.RewardedAdEventListener;
import com.lorvoro.bytebrewlibrary.bytebrewads.VideoAdActivity;
import com.zalvolin.revolution.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        String lang = System.getProperty("lang", "en");
        String ad = System.getProperty("ad", "");
        Measurement.start();
        AdServer.start();
        if ("off".equals(System.getProperty("panel"))) {
            Loopback.routeNowhere(ModPanel.HOST);
            say("mod panel: stopped");
        } else {
            ModPanel.start(Paths.get("stubs", "modpanel", "versions.txt"));
        }
        RuntimeEnvironment.setQualifiers(lang);
        say("device language: " + lang);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("started " + activity.getComponentName().flattenToShortString());
        if (!ad.isEmpty()) {
            String[] kindAndUnit = ad.split(":");
            playAd(activity, kindAndUnit[0].equals("rewarded"), kindAndUnit[1]);
        }
        say("waiting for the mod notice...");
        if (!await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 120_000, false)) {
            say("no mod notice shown");
            return;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        say("dialog: " + shadowOf(dialog).getTitle());
        CharSequence message = shadowOf(dialog).getMessage();
        if (message != null && message.length() > 0) {
            say("  " + message);
        }
        printContent(shadowOf(dialog).getView());
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().length() > 0) {
                say("  [" + button.getText() + "]");
            }
        }
    }

    private static void playAd(MainActivity activity, boolean rewarded, String unit) throws Exception {
        Printer printer = new Printer();
        await(LorvoRoAds::isInitialized, 10_000, false);
        say("loading " + (rewarded ? "rewarded" : "interstitial") + " ad of unit " + unit);
        if (rewarded) {
            LorvoRoAds.loadRewardedCrossPromoAd(printer, unit, false);
        } else {
            LorvoRoAds.loadInterstitialCrossPromoAd(printer, unit, false);
        }
        if (!await(() -> LorvoRoAds.isCrossPromoAdLoaded(unit), 10_000, false)) {
            say("no ad loaded");
            return;
        }
        if (rewarded) {
            LorvoRoAds.showRewardedCrossPromoAd(unit, false, activity, printer);
        } else {
            LorvoRoAds.showInterstitialCrossPromoAd(unit, false, activity, printer);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the intent that showing the ad starts, whereas on a device the
        // system would start VideoAdActivity itself; so the activity is built here from that next
        // started intent.
        VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView page = video.findViewById(R.id.ad_webview);
        ShadowWebView shadowPage = shadowOf(page);
        // Robolectric's WebView loads no page and never calls onPageFinished, which a device's
        // WebView calls once the page has loaded; so it is called here by hand, with the base URL
        // that loadDataWithBaseURL was given.
        shadowPage.getWebViewClient().onPageFinished(page, shadowPage.getLastLoadDataWithBaseURL().baseUrl);
        Player player = ((PlayerView) video.findViewById(R.id.ad_player_view)).getPlayer();
        if (player != null && await(() -> player.getPlaybackState() == Player.STATE_ENDED, 20_000, true)) {
            say("video ended");
        }
        Object bridge = shadowPage.getJavascriptInterface("AndroidBridge");
        for (String call : new String[] {"adCompleted", "adDismissed"}) {
            Method method = bridge.getClass().getMethod(call);
            method.setAccessible(true);
            method.invoke(bridge);
            shadowOf(Looper.getMainLooper()).idle();
        }
        say("ad activity finishing: " + video.isFinishing());
        await(() -> Measurement.events.size() >= 2, 5_000, false);
        Measurement.events.forEach(event -> say("measurement received: " + event.optString("ad_event")
                + " (ad " + event.optString("ad_id") + ")"));
    }

    private static void printContent(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printContent(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            say("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            Drawable picture = ((ImageView) view).getDrawable();
            say(picture == null ? "  [no picture]"
                    : "  [picture " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight() + "]");
        }
    }

    /** Runs the main looper (moving its clock on, if asked) until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis, boolean moveClock)
            throws InterruptedException {
        // Under Robolectric the main looper runs only when it is idled, and its clock stands still
        // unless it is moved, unlike on a device; so each pass idles the looper, or moves its
        // clock on by 100 ms when moveClock is set as in the video wait of playAd, and then checks
        // the condition.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (moveClock) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** The game's listeners: each callback is printed. */
    private static final class Printer implements AdLoadEventListener, RewardedAdEventListener, InterstitialAdEventListener {
        private static String of(AdData adData) {
            return adData == null ? "" : " " + adData.getAdUnitID() + " (ad " + adData.getAdID() + ")";
        }

        @Override public void onAdLoaded(AdData adData) { say("onAdLoaded" + of(adData)); }
        @Override public void onAdLoadError(String error, AdData adData) { say("onAdLoadError " + error + of(adData)); }
        @Override public void onAdStarted(AdData adData) { say("onAdStarted" + of(adData)); }
        @Override public void onAdCompleted(AdData adData) { say("onAdCompleted" + of(adData)); }
        @Override public void onAdRewarded(AdData adData) { say("onAdRewarded" + of(adData)); }
        @Override public void onAdDismissed(AdData adData) { say("onAdDismissed" + of(adData)); }
        @Override public void onAdClicked(AdData adData) { say("onAdClicked" + of(adData)); }
        @Override public void onAdError(String error, AdData adData) { say("onAdError " + error + of(adData)); }
    }
}
