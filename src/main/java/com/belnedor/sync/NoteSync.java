/*
 * Runs a startup flow that fills in missing site links, picks Russian or English text, and then
 * asks a remote build endpoint for the current mod version on a background thread. When the reply
 * is non-empty, not "NotFound" and differs from the installed versionName, an update dialog is
 * scheduled. Otherwise an info dialog is scheduled, or, for Russian users whose main link points
 * at the main site, one of three promo dialogs picked at random. An IOException falls back to the
 * info dialog. Each dialog appears ten seconds later on the UI thread through NoteView. The link
 * and name fields are shared mutable statics that prepareLinks may rewrite before anything reads
 * them.
 */
package com.belnedor.sync;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NoteSync {

    private static final String TAG = "NoteSync";

    /**
     * The RU link is sent in the version request, opened by the update dialog, and tested by
     * showBookmakers and apksoDialog. The value "en_url" in app_url_en is the unset marker that
     * prepareLinks checks for.
     */
    public static String app_url    = "https://modsite.example/19589-revolution-idle.html";
    public static String app_url_en = "en_url";

    public static String name    = "modsite.example";
    public static String name_en = "modmirror.example";

    // Языки русскоязычного мира — всё что не в этом списке считается EN
    private static final String[] RUSSIAN_LANGUAGES = {"ru", "uk", "be", "kk", "ky", "tg", "uz", "az", "hy", "ka", "mo"};

    public enum LanguageType {
        RU, EN
    }

    static {
        // Runs once when the class is first initialized, so the native pc() can bind. If the
        // library is missing, the first use of the class fails before Started runs.
        System.loadLibrary("pc");
    }

    /**
     * Must be called with a live Activity. The background thread and the scheduled tasks keep a
     * reference to it for at least ten seconds.
     */
    public static void Started(Activity activity) {
        Log.d(TAG, "Started method invoked");
        pc();

        // prepareLinks has to run before the language choice and before the thread starts, because
        // apksoDialog and versionProbeUrl read the fields it may rewrite.
        prepareLinks();
        // Forces English when app_url points at the mirror and not the main site. Otherwise the
        // device language decides. The field is final so the anonymous runnables can capture it.
        final LanguageType type = apksoDialog() ? LanguageType.EN : getLanguageType(activity);

        new Thread(new Runnable() {
            public void run() {
                try {
                    String response = getResponse();
                    String installedVersion = getAppVersion(activity);

                    // The versions are compared by exact string equality. For example, a reply of
                    // "1.5" with "1.4" installed shows the update dialog, a reply of "1.4" takes
                    // the info path, and "1.4.0" against "1.4" still counts as an update.
                    if (!"NotFound".equals(response) && !"".equals(response) && !installedVersion.equals(response)) {
                        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                        // Every path waits 10 s and then posts to the UI thread, since dialogs
                        // must be built on the main thread. The network call itself runs on the
                        // plain background thread. Each path creates its own one-thread scheduler
                        // and shuts it down, which still runs the task already scheduled.
                        executor.schedule(new Runnable() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (type == LanguageType.RU) {
                                            showNote(activity, NoteView.Kind.UPDATE,
                                                "ОБНОВЛЕНИЕ МОДА!",
                                                "Вышло новое обновление мода (v" + response + "), рекомендуем скачать, чтобы получить новые возможности приложения. Ваш текущий прогресс сохранится!",
                                                app_url, "СКАЧАТЬ", "Позже");
                                        } else {
                                            showNote(activity, NoteView.Kind.UPDATE,
                                                "NEW MOD VERSION!",
                                                "A new mod update (v" + response + ") is available. Download it to enjoy new features. Your progress will be saved.",
                                                app_url_en, "DOWNLOAD", "Later");
                                        }
                                    }
                                });
                            }
                        }, 10, TimeUnit.SECONDS);
                        executor.shutdown();
                    } else {
                        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                        executor.schedule(new Runnable() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Promos need both Russian text and a main link containing
                                        // the main domain, so the mirror link or English users
                                        // only ever see the plain info dialog.
                                        if (type == LanguageType.RU && showBookmakers()) {
                                            // nextInt(3) yields 0 to 2, so random is 1 to 3 with
                                            // equal odds. Each value has a case, and no default
                                            // branch is needed.
                                            int random = new Random().nextInt(3) + 1;
                                            switch (random) {
                                                case 1:
                                                    showInfo(activity,
                                                        "Мод скачан с сайта",
                                                        "https://" + name.toUpperCase(),
                                                        "Сайт", "Играть");
                                                    break;
                                                case 2:
                                                    showMedia(activity, "appda1x.bin",
                                                        "Скачивайте официальное приложение 1xBet | MODSITE.EXAMPLE ",
                                                        "По промокоду \"MODSITE\" Вы получите бонус для первого депозита 150 $! Лучшие коэффициенты ставок на спорт и киберспорт!",
                                                        "https://modsite.example/15420-1xbet-android-mobile.html");
                                                    break;
                                                case 3:
                                                    showMedia(activity, "appda1w.bin",
                                                        "Скачивайте официальное приложение 1WIN | MODSITE.EXAMPLE",
                                                        "Индивидуально для Вас доступен промокод \"MODSITEWIN\", который дает + 500% к первым 4 пополнениям баланса, вплоть до 75 000 рублей!",
                                                        "https://modsite.example/18601-1win-for-android-official.html");
                                                    break;
                                            }
                                        } else if (type == LanguageType.RU) {
                                            showInfo(activity,
                                                "Мод скачан с сайта",
                                                "https://" + name.toUpperCase(),
                                                "Сайт", "Играть");
                                        } else {
                                            showInfo(activity,
                                                "Mod downloaded from website",
                                                "https://" + name_en.toUpperCase(),
                                                "Website", "Play");
                                        }
                                    }
                                });
                            }
                        }, 10, TimeUnit.SECONDS);
                        executor.shutdown();
                    }
                } catch (IOException e) {
                    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                    executor.schedule(new Runnable() {
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (type == LanguageType.RU) {
                                        showInfo(activity,
                                            "Мод скачан с сайта",
                                            "https://" + name,
                                            "Сайт", "Играть");
                                    } else {
                                        showInfo(activity,
                                            "Mod downloaded from website",
                                            "https://" + name_en,
                                            "Website", "Play");
                                    }
                                }
                            });
                        }
                    }, 10, TimeUnit.SECONDS);
                    executor.shutdown();
                }
            }
        }).start();
    }

    // Если один из URL не задан — используем другой как fallback
    private static void prepareLinks() {
        // "en_url" and "ru_url" are unset markers. The EN fallback runs first, so an unset EN link
        // and name copy the RU ones, if RU is set. RU copies EN only when EN is really set. If both
        // are unset, nothing changes.
        if ("en_url".equals(app_url_en) && !"ru_url".equals(app_url)) {
            // With the shown defaults, app_url holds a real link and app_url_en is "en_url", so
            // this copies the RU link and name into the EN fields. The RU block below then does
            // nothing.
            app_url_en = app_url;
            name_en = name;
        }
        if ("ru_url".equals(app_url)) {
            if (app_url_en != null && !"en_url".equals(app_url_en)) {
                app_url = app_url_en;
                name = name_en;
            }
        }
    }

    // Промо букмекеров только при домене основного сайта мода.
    private static boolean showBookmakers() {
        // Locale.ROOT keeps lowercasing independent of the device language; a Turkish locale would
        // otherwise map 'I' differently. A null link means no promos.
        return app_url != null && app_url.toLowerCase(Locale.ROOT).contains("modsite.example");
    }

    // Английские диалоги принудительно, если URL указывает на зеркальный сайт, а не на основной.
    private static boolean apksoDialog() {
        if (app_url == null) return false;
        String lowerUrl = app_url.toLowerCase(Locale.ROOT);
        // A link that contains both the mirror and the main domain counts as the main site and
        // keeps the device language.
        return lowerUrl.contains("modmirror") && !lowerUrl.contains("modsite.example");
    }

    // Приоритет app_url (RU), затем app_url_en; если ни один не задан → null.
    private static String versionProbeUrl() {
        if (app_url != null && !"ru_url".equals(app_url)) {
            return app_url;
        }
        if (app_url_en != null && !"en_url".equals(app_url_en)) {
            return app_url_en;
        }
        return null;
    }

    /**
     * Returns "NotFound" without any network access when neither link is set, and Started treats
     * that like a matching version. Otherwise it POSTs the chosen link as JSON to a fixed endpoint
     * and returns the raw body. Connecting and reading may each wait up to 20 seconds.
     */
    public static String getResponse() throws IOException {
        String probeUrl = versionProbeUrl();
        if (probeUrl == null) {
            return "NotFound";
        }

        URL url = new URL("https://panel.modsite.example/build/");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(20000);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");
        con.setDoOutput(true);

        // The link goes only into the request body. The endpoint itself never changes with it.
        String jsonInputString = String.format("{\"app_url\": \"%s\"}", probeUrl);

        try (OutputStream os = con.getOutputStream()) {
            // The try-with-resources closes the output stream, which completes the request body
            // before the response is read.
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        BufferedReader reader = null;
        String jsonResponse;
        try {
            // An HTTP error status throws here, and a read timeout in the loop below. Either way
            // the finally block releases the connection.
            InputStream inputStream = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so a body of "1.5\n" becomes "1.5" and compares
                // cleanly. A multi-line body is joined with no separator.
                response.append(line);
            }
            jsonResponse = response.toString();
        } finally {
            if (reader != null) reader.close();
            con.disconnect();
        }
        return jsonResponse;
    }

    private static void showNote(Activity activity, NoteView.Kind kind, String title,
                                 String message, String buttonLink, String buttonText,
                                 String buttonTextCancel) {
        NoteView.showText(activity, kind, title, message, buttonLink, buttonText, buttonTextCancel);
    }

    private static void showInfo(Activity activity, String title, String url,
                                 String buttonText, String buttonTextCancel) {
        // The logo is derived from the displayed URL rather than from the language, so English
        // text can still carry the main site's logo when the links were copied.
        NoteView.showInfoWithImage(activity, title, url, buttonText, buttonTextCancel,
            getInfoLogoAsset(url));
    }

    private static String getInfoLogoAsset(String url) {
        // Checks for the mirror name anywhere in the URL after lowercasing. Any other URL,
        // including null, gets the main site's logo.
        if (url != null && url.toLowerCase(Locale.ROOT).contains("modmirror")) {
            return "apkso_logo.bin";
        }
        return "appda_logo.bin";
    }

    public static String getAppVersion(Context context) {
        // Starts as "" so that a failed package lookup returns an empty string. In that case any
        // non-empty version reply differs from it and shows the update dialog.
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "PackageManager.NameNotFoundException occurred", e);
        }
        Log.d(TAG, "getAppVersion completed with version: " + versionName);
        return versionName;
    }

    // Реальный текущий язык приложения. Для Android 7+ через LocaleList, ниже — Resources.Configuration.
    public static String getCurrentLanguage(Context context) {
        Locale current;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android 7 and later the first entry of the LocaleList is the primary app
            // language. Older releases expose only the single deprecated locale field.
            current = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            current = context.getResources().getConfiguration().locale;
        }
        // getLanguage drops the region, so ru_RU and ru_KZ both yield "ru".
        return current.getLanguage();
    }

    // RU → диалоги/инфо на русском, EN → на английском
    public static LanguageType getLanguageType(Context context) {
        String lang = getCurrentLanguage(context);
        // Scans the fixed list of language codes by exact match. An empty or unlisted code, such
        // as "en" or "de", falls through to EN.
        for (String russian : RUSSIAN_LANGUAGES) {
            if (russian.equals(lang)) return LanguageType.RU;
        }
        return LanguageType.EN;
    }

    public static void showMedia(Activity activity, String fileBin, String title, String text, String url) {
        // fileBin names the asset holding the promo image, and NoteView loads it.
        NoteView.showMedia(activity, fileBin, title, text, url);
    }

    public static native void pc();
}
