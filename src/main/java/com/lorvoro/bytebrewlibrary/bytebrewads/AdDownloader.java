package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches ad units from the remote ad server and builds AdUnit objects from the response.
 */
class AdDownloader {
    /**
     * Fetches one ad per call and builds an AdUnit only when the response has every required
     * field.
     */
    private static final String TAG = "AdDownloader";

    //metadata for a successful/no-ad fill
    private volatile boolean lastExitWasSafe = false;

    private static final String REMOTE_ADS_ENDPOINT = "https://ctrl-ads.adservice.example/api/crosspromo/load";


    public AdDownloader() {
        lastExitWasSafe = false;
    }

    /**
     * Fetches a single ad unit's JSON data from the remote server
     * This can be run in a worker thread
     *
     * @param requestBodyJson The JSON object used as the request body
     * @return JSONObject of the raw ad data, or null if failed
     */
    private JSONObject fetchAdJson(JSONObject requestBodyJson) {
        lastExitWasSafe = false;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(REMOTE_ADS_ENDPOINT);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The SDK key is read from LorvoRoAds on each request, not cached here.
            connection.setRequestProperty("sdk-key", LorvoRoAds.getSDKKey());

            // The body is written before connect(). Closing the writer ends the request body, and
            // getOutputStream() has already opened the connection, so the later connect() adds
            // nothing.
            try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream())) {
                out.write(requestBodyJson.toString());
                out.flush();
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns null with
            // lastExitWasSafe false.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Failed to fetch ad JSON: " + responseCode);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            String responseString = readStreamToString(inputStream);
            inputStream.close();
            // A blank or whitespace-only body means no fill. This is the only path that sets
            // lastExitWasSafe true, so callers can tell no fill from a failure, since both return null.
            if (responseString.trim().isEmpty()) { //successful request, but no ad was returned
                Log.i(TAG, "Ad fetch was successful, but no ad was returned (no fill)");
                //mark the request as successful even though null is returned since there's no ad avail
                lastExitWasSafe = true;
                return null;
            }
            // A body that is not a JSON object throws here and ends as null in the catch below.
            return new JSONObject(responseString);
        } catch (Exception e) {
            // SocketTimeoutException is an InterruptedIOException, so timeouts are logged here as
            // warnings too.
            if (e instanceof InterruptedIOException) {
                Log.w(TAG, "Download interrupted (likely due to orientation change): " + e.getMessage());
            } else {
                Log.e(TAG, "Error fetching ad JSON", e);
            }
            return null;
        } finally {
            // Runs on every exit path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readStreamToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        // readLine() strips line breaks, so a multi-line body is joined with no separators. That
        // is harmless for JSON outside string values.
        while ((line = reader.readLine()) != null) {
            responseBuilder.append(line);
        }
        return responseBuilder.toString();
    }

    /**
     * Fetches ad data from the remote server and returns an AdUnit object built from it
     *
     * @param orientation       The orientation for the ad unit
     * @param payloadJSONObject The payload sent with the remote ad request
     * @return AdUnit object if successful, null otherwise
     */
    public AdUnit fetchAndCacheAdUnit(String orientation, JSONObject payloadJSONObject) {
        try {
            Log.d(TAG, "Fetching ad unit for orientation: " + orientation);

            JSONObject adData = fetchAdJson(payloadJSONObject);
            // Covers both a failed request and a no-fill response; use wasLastExitSafe() to tell
            // them apart.
            if (adData == null) {
                return null;
            }


            // Extract ad data

            String adId = adData.optString("ad_id", "");
            // The unit ID comes from the request payload, not from the response.
            String adUnitId = payloadJSONObject.optString("ad_unitid", "");
            String mediaUrl = adData.optString("media_url", "");
            String platform = adData.optString("platform", "");
            String adBBAppId = adData.optString("bb_appid", "");
            String appName = adData.optString("app_name", "");
            String appIcon = adData.optString("app_icon", "");
            String appStore = adData.optString("app_store", "");
            String bundle = adData.optString("bundle", "");
            String adTemplate = adData.optString("ad_template", "");

            String timestamp = adData.optString("timestamp", "");
            String appSubtitle = adData.optString("app_subtitle", "");
            // "Play" applies only when the key is absent. An empty value stays empty here and is
            // replaced later by getCTA().
            String cta = adData.optString("cta", "Play");
            // Ad type precedence: the response, then the request payload, then interstitial.
            String adUnitType = adData.optString("ad_unit_type", payloadJSONObject.optString("ad_unit_type", AdUnit.INTERSTITIAL_STRING));

            boolean isCTRLOnly = payloadJSONObject.optBoolean("ctrl_only", false);


            // Validate required fields - all REQUIRED param. Missing any = bad JSON.
            if (adId.isEmpty() || mediaUrl.isEmpty() || appIcon.isEmpty() || adTemplate.isEmpty()) {
                Log.e(TAG, "Incomplete ad unit data from remote");
                return null;
            }

            Log.d(TAG, "Successfully fetched ad unit " + adId + " for orientation: " + orientation);
            return new AdUnit(adId, adUnitId, mediaUrl, platform, adBBAppId, appName, appIcon, appStore, bundle, timestamp, appSubtitle, cta, orientation, adUnitType, isCTRLOnly, adTemplate);

        } catch (Exception e) {
            Log.e(TAG, "Error fetching and caching ad unit", e);
            return null;
        }
    }

    /**
     * True when the last fetch ended with an empty response (no fill).
     */
    public synchronized boolean wasLastExitSafe() {
        return lastExitWasSafe;
    }


}
