/*
 * Carries the two IDs that listener callbacks receive, fixed when the object is built.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * What the listeners are told of an ad: its ad unit ID and, when it was loaded, the ad's ID.
 */
public class AdData {

    private final String adUnitID;
    private final String adID;

    /**
     * Takes both IDs from the unit as they are at this moment.
     */
    protected AdData(AdUnit adUnit) {
        this.adUnitID = adUnit.getAdUnitID();
        this.adID = adUnit.getAdID();
    }

    /**
     * For callbacks about a unit with no loaded ad; LorvoRoAdsTest's recorder writes the null ad
     * ID as null.
     */
    protected AdData(String adUnitID) {
        this.adUnitID = adUnitID;
        this.adID = null;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public String getAdID() {
        return adID;
    }
}
