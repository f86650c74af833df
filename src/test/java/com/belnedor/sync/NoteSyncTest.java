/*
 * Runs MainActivity under Robolectric against a local panel server and checks which note NoteSync
 * shows. Each test writes the panel's version table, starts the activity, waits up to a minute for
 * a dialog, then reads its title, text, picture and buttons. Before every test NoteSync's static
 * links and site names are reset and the panel's host is routed back in, because some tests change
 * them.
 */
package com.belnedor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvolin.revolution.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.HostStart;
import stubs.Loopback;
import stubs.ModPanel;

@RunWith(RobolectricTestRunner.class)
public class NoteSyncTest {

    /**
     * The main site's link; the table lines written below pair a link with a version, as "link
     * version".
     */
    private static final String APP_URL = "https://modsite.example/19589-revolution-idle.html";
    private static final String MIRROR_URL = "https://modmirror.example/revolution.html";
    /**
     * Shared by all tests: the panel server starts once and keeps reading this file, so each test
     * only rewrites it.
     */
    private static Path table;
    private static int panelPort;

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (table == null) {
            table = Files.createTempFile("versions", ".txt");
            panelPort = ModPanel.start(table).getAddress().getPort();
        }
        // Routes the panel's host to the local server again, undoing a routeNowhere left by an
        // earlier test.
        Loopback.route(ModPanel.HOST, panelPort);
        // Restores the NoteSync statics that tests overwrite; en_url is the value for an unset
        // English link, as the getResponse test below shows.
        NoteSync.app_url = APP_URL;
        NoteSync.app_url_en = "en_url";
        NoteSync.name = "modsite.example";
        NoteSync.name_en = "modmirror.example";
    }

    /**
     * The table is written before the activity starts, because onCreate launches NoteSync, which
     * asks the panel; the wait then polls for any dialog for up to 60 seconds.
     */
    private AlertDialog startAndAwaitNote(String tableText) throws Exception {
        Files.writeString(table, tableText);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(HostStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 60_000, false));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    /**
     * Collects a view and all its descendants depth first, with each parent before its children.
     */
    private static List<View> content(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                content(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Joins the text of every TextView in the dialog's custom view in that order; for the info
     * note that is only the link's text.
     */
    private static String text(AlertDialog dialog) {
        StringBuilder text = new StringBuilder();
        for (View view : content(shadowOf(dialog).getView(), new ArrayList<>())) {
            if (view instanceof TextView) text.append(((TextView) view).getText());
        }
        return text.toString();
    }

    private static ImageView picture(View view) {
        for (View child : content(view, new ArrayList<>())) {
            if (child instanceof ImageView) return (ImageView) child;
        }
        return null;
    }

    /**
     * Clicks the button, runs the main looper so the click's work happens, then returns the next
     * started activity, or null if none was started.
     */
    private Intent click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void updateNoteInEnglishOpensTheLink() throws Exception {
        // 1.200 differs from the installed 1.093, so an update note naming that version is
        // expected.
        AlertDialog dialog = startAndAwaitNote(APP_URL + " 1.200\n");

        assertEquals("NEW MOD VERSION!", title(dialog));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(v1.200)"));
        assertEquals("Later", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        Intent intent = click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(APP_URL, intent.getDataString());
    }

    @Test
    @Config(qualifiers = "ru")
    public void updateNoteInRussianClosesOnLater() throws Exception {
        AlertDialog dialog = startAndAwaitNote(APP_URL + " 1.200\n");

        assertEquals("ОБНОВЛЕНИЕ МОДА!", title(dialog));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(v1.200)"));
        assertEquals("СКАЧАТЬ", button(dialog, DialogInterface.BUTTON_POSITIVE));
        // Later only dismisses the dialog: no activity is started.
        assertNull(click(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void infoNoteWhenThePanelAnswersTheInstalledVersion() throws Exception {
        // The panel answers with the installed version itself, so the info note with the logo
        // shows instead of an update.
        AlertDialog dialog = startAndAwaitNote(APP_URL + " 1.093\n");

        assertEquals("Mod downloaded from website", title(dialog));
        // When the panel answers, the site name comes back upper-case; in the unreachable case
        // below it keeps its stored lower case.
        assertEquals("https://MODSITE.EXAMPLE", text(dialog));
        // The width of the decoded logo tells which logo was used: 96 here, 128 for the mirror.
        assertEquals(96, picture(shadowOf(dialog).getView()).getDrawable().getIntrinsicWidth());
        assertEquals("Play", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("https://MODSITE.EXAMPLE", click(dialog, DialogInterface.BUTTON_POSITIVE).getDataString());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianOnTheMainSiteShowsInfoOrOneOfThePromos() throws Exception {
        // An empty table gives the link no version; in Russian the note may then be the info note
        // or either promo, so any of the three titles passes.
        AlertDialog dialog = startAndAwaitNote("");

        List<String> titles = List.of("Мод скачан с сайта",
            "Скачивайте официальное приложение 1xBet | MODSITE.EXAMPLE ",
            "Скачивайте официальное приложение 1WIN | MODSITE.EXAMPLE");
        assertTrue(title(dialog), titles.contains(title(dialog)));
    }

    @Test
    public void unreachablePanelNamesTheSiteAsStored() throws Exception {
        // With the panel unreachable the info note still shows, and the site name stays exactly as
        // stored.
        Loopback.routeNowhere(ModPanel.HOST);
        AlertDialog dialog = startAndAwaitNote("");

        assertEquals("Mod downloaded from website", title(dialog));
        assertEquals("https://modsite.example", text(dialog));
    }

    @Test
    @Config(qualifiers = "ru")
    public void mirrorLinkFillsTheUnsetLinkForcesEnglishAndPicksTheMirrorLogo() throws Exception {
        // ru_url marks the Russian link as unset; after the panel answers for the mirror link,
        // NoteSync copies it into app_url and shows the note in English even though the locale is
        // ru.
        NoteSync.app_url = "ru_url";
        NoteSync.app_url_en = MIRROR_URL;
        AlertDialog dialog = startAndAwaitNote(MIRROR_URL + " 1.093\n");

        assertEquals(MIRROR_URL, NoteSync.app_url);
        assertEquals("Mod downloaded from website", title(dialog));
        assertEquals("https://MODMIRROR.EXAMPLE", text(dialog));
        assertEquals(128, picture(shadowOf(dialog).getView()).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void responseAsksForTheRussianLinkFirstAndNeedsNoNetworkWhenBothAreUnset() throws Exception {
        // Both links are in the table: with app_url set, its version 2.0 wins, and with the ru_url
        // value in its place the English link's 3.0 is used.
        Files.writeString(table, "https://ru.example/a 2.0\nhttps://en.example/b 3.0\n");
        NoteSync.app_url = "https://ru.example/a";
        NoteSync.app_url_en = "https://en.example/b";
        assertEquals("2.0", NoteSync.getResponse());
        NoteSync.app_url = "ru_url";
        assertEquals("3.0", NoteSync.getResponse());

        // With both links unset the answer is NotFound even though the panel is unreachable, so no
        // request is needed for it.
        NoteSync.app_url_en = "en_url";
        Loopback.routeNowhere(ModPanel.HOST);
        assertEquals("NotFound", NoteSync.getResponse());
    }

    @Test
    public void versionAndLanguageRules() {
        // 1.093 is the version the test build reports, the version the info notes above are
        // compared with.
        assertEquals("1.093", NoteSync.getAppVersion(RuntimeEnvironment.getApplication()));
        for (String lang : new String[] {"ru", "uk", "kk", "mo", "en", "de"}) {
            RuntimeEnvironment.setQualifiers(lang);
            assertEquals(lang, NoteSync.getCurrentLanguage(RuntimeEnvironment.getApplication()));
            // Only en and de give EN; uk, kk and mo give RU just as ru does.
            NoteSync.LanguageType expected = lang.equals("en") || lang.equals("de")
                ? NoteSync.LanguageType.EN : NoteSync.LanguageType.RU;
            assertEquals(lang, expected, NoteSync.getLanguageType(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void promoShowsItsPictureAndATapOpensItsLink() {
        // A bare Activity, so NoteSync's startup doesn't run and only this dialog appears.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoteSync.showMedia(activity, "appda1w.bin", "Promo", "Promo text", "https://modsite.example/promo.html");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Promo", title(dialog));
        assertEquals("Promo text", shadowOf(dialog).getMessage().toString());
        ImageView picture = picture(shadowOf(dialog).getView());
        // 120 is the height of the picture decoded from that asset; a tap on the picture opens the
        // link directly, with no button involved.
        assertEquals(120, picture.getDrawable().getIntrinsicHeight());
        picture.performClick();
        assertEquals("https://modsite.example/promo.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
