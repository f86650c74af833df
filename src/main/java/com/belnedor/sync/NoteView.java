/*
 * Builds the mod notice dialogs: a text dialog whose positive button opens a link, an info dialog
 * that stacks an asset picture above the link's text, and a media dialog whose picture opens a
 * link when tapped. Each public method posts its work with runOnUiThread, so callers may use any
 * thread, and the shared helpers picture and openLink run inside those posted blocks. A picture
 * that can't be read leaves an empty image, and the dialog still shows.
 */
package com.belnedor.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The mod notice's dialogs. Each is built and shown on the UI thread of the given activity.
 */
public class NoteView {

    private static final String TAG = "NoteView";

    public enum Kind {
        UPDATE
    }

    public static void showText(Activity activity, Kind kind, String title, String message,
                                String buttonLink, String buttonText, String buttonTextCancel) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText, (dialog, which) -> openLink(activity, buttonLink))
            .setNegativeButton(buttonTextCancel, (dialog, which) -> dialog.dismiss())
            .show());
    }

    public static void showInfoWithImage(Activity activity, String title, String url, String buttonText,
                                         String buttonTextCancel, String logoAsset) {
        activity.runOnUiThread(() -> {
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            // The picture is added first and the link text second, so the vertical layout shows
            // the logo above the address; NoteSyncTest reads the address back from this TextView.
            content.addView(picture(activity, logoAsset));
            TextView link = new TextView(activity);
            link.setText(url);
            content.addView(link);
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(buttonText, (dialog, which) -> openLink(activity, url))
                .setNegativeButton(buttonTextCancel, (dialog, which) -> dialog.dismiss())
                .show();
        });
    }

    public static void showMedia(Activity activity, String fileBin, String title, String text, String url) {
        activity.runOnUiThread(() -> {
            ImageView media = picture(activity, fileBin);
            // The media dialog has no positive button, so a tap on the picture is the only way to
            // open url, and nothing here dismisses the dialog after that tap.
            media.setOnClickListener(view -> openLink(activity, url));
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setView(media)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
        });
    }

    private static ImageView picture(Activity activity, String asset) {
        ImageView view = new ImageView(activity);
        // Both picture-bearing dialogs load from the app's assets, not from files or the network;
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = activity.getAssets().open(asset)) {
            view.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // On a missing or unreadable asset the error is logged and the empty ImageView is
            // still returned, so the dialog shows without a picture instead of failing.
            Log.e(TAG, "Picture " + asset + " could not be read", e);
        }
        return view;
    }

    private static void openLink(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
