package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * Represents an ad unit with all necessary data.
 * This class encapsulates all information about an ad unit fetched from the API
 */
public class AdUnit {
    /**
     * Matched case-insensitively against adType. These are non-final statics, so reassigning one
     * changes how every unit is classified.
     */
    protected static String INTERSTITIAL_STRING = "interstitial";
    protected static String REWARDED_STRING     = "reward";

    private final String adID;
    private final String adUnitID;
    private final String mediaURL;
    private final String platform;

    private final String bbAppID;
    private final String appName;
    private final String appIcon;
    private final String appStore;
    private final String bundle;

    private final String adTemplate;
    private final String timestamp;
    private final String appSubtitle;
    private final String cta;
    private final String orientation;
    private final String adType;
    //ctrl-only ad mediation bool
    private final boolean isCTRLOnly;


    // Primary constructor with adType and ctrlOnly
    protected AdUnit(String adID, String adUnitID, String mediaURL, String platform, String bbAppID, String appName, String appIcon, String appStore, String bundle, String timestamp, String appSubtitle, String cta, String orientation, String adType, boolean isCTRLOnly, String adTemplate) {
        // Parameter order differs from field order, with adTemplate last and timestamp before
        // appSubtitle. All are Strings, so a swapped argument still compiles.
        this.adID = adID;
        this.adUnitID = adUnitID;
        this.mediaURL = mediaURL;
        this.platform = platform;
        this.bbAppID = bbAppID;
        this.appName = appName;
        this.appIcon = appIcon;
        this.appStore = appStore;
        this.bundle = bundle;
        this.timestamp = timestamp;
        this.appSubtitle = appSubtitle;
        this.cta = cta;
        this.orientation = orientation;
        this.adType   = adType;
        this.isCTRLOnly = isCTRLOnly;
        this.adTemplate = adTemplate;
    }


    /**
     * Use for making a placeholder ad with only what's needed to request an ad
     *
     * @param adUnitID
     * @param adType
     * @param isCTRLOnly
     */
    protected AdUnit(String adUnitID, String adType, boolean isCTRLOnly) {
        // Placeholder for a request: every content field is "", so getAdID() returns "" and
        // getCTA() returns "Play".
        this.adID = "";
        this.adUnitID = adUnitID;
        this.mediaURL = "";
        this.platform = "";
        this.bbAppID = "";
        this.appName = "";
        this.appIcon = "";
        this.appStore = "";
        this.bundle = "";
        this.timestamp = "";
        this.appSubtitle = "";
        this.cta = "";
        this.orientation = "";
        this.adType   = adType;
        this.isCTRLOnly = isCTRLOnly;
        this.adTemplate = "";
    }

    // Getters
    /**
     * Cache-key helper.  Ad units that differ only in `ctrl_only` get different keys.
     */
    protected static String getCacheKeyStatic(String adUnitID, boolean isCTRLOnly) {
        // Example: unit ID "u1" with ctrl_only true gives "u1#true", and false gives "u1#false".
        return adUnitID + "#" + isCTRLOnly;
    }
    protected String getAdID() {
        return adID;
    }
    protected String getAdTemplate() {
        return adTemplate;
    }
    protected String getAdType()        { return adType; }
    protected String getAdUnitID() {
        return adUnitID;
    }
    protected String getAppIcon() {
        return appIcon;
    }
    protected String getAppName() {
        return appName;
    }
    protected String getAppStore() {
        return appStore;
    }
    protected String getAppSubtitle() {
        return appSubtitle;
    }
    protected String getBbAppID() {
        return bbAppID;
    }
    protected String getBundle() {
        return bundle;
    }
    //falls back to "Play" when no CTA is set
    protected String getCTA() {
        // Both null and empty fall back to "Play".
        return (cta != null && !cta.isEmpty()) ? cta : "Play";
    }
    /** Cache key for this ad unit. */
    protected String getCacheKey() { return getCacheKeyStatic(getAdUnitID(), getIsCTRLOnly()); }
    protected boolean getIsCTRLOnly() {
        return isCTRLOnly;
    }
    protected String getMediaURL() {
        return mediaURL;
    }
    protected String getOrientation() {
        return orientation;
    }
    protected String getPlatform() {
        return platform;
    }
    protected String getTimestamp() {
        return timestamp;
    }
    protected boolean isInterstitialAd() {
        // A null or unrecognised adType makes both this and isRewardedAd() false.
        return adType != null && adType.equalsIgnoreCase(INTERSTITIAL_STRING);
    }
    protected boolean isRewardedAd() {
        return adType != null && adType.equalsIgnoreCase(REWARDED_STRING);
    }
}
