/*
 * Supplies the SDK key and builds the JSON bodies for requests to the ad servers, each a flat
 * object that puts the caller's values under fixed keys.
 */
package com.lorvoro.bytebrewlibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the ads library to LorvoRo: the SDK key and the request bodies sent to the ad servers.
 */
public class AdsGlue {

    /**
     * Reads the key that LorvoRoHandler.initialize stored, so it returns null until that call has
     * run.
     */
    public static String getSDKKey() {
        return LorvoRoHandler.getSDKKey();
    }

    /**
     * LorvoRoAdsTest expects ad_unit_type to be interstitial or reward, orientation to be portrait
     * in its case, and ctrl_only to arrive as a JSON boolean, not a string.
     */
    public static JSONObject getCrossPromoAdRequestBody(String adUnitID, String adType, String orientation, boolean ctrlOnly) throws JSONException {
        return new JSONObject()
                .put("ad_unitid", adUnitID)
                .put("ad_unit_type", adType)
                .put("orientation", orientation)
                .put("ctrl_only", ctrlOnly);
    }

    public static JSONObject getAdEventRequestBody(String adID, String adUnitID, String adType, String orientation, String impressionID, String adEvent) throws JSONException {
        return new JSONObject()
                .put("ad_id", adID)
                .put("ad_unitid", adUnitID)
                .put("ad_unit_type", adType)
                .put("orientation", orientation)
                .put("impression_id", impressionID)
                .put("ad_event", adEvent);
    }
}
