/*
 * Adds the reward callback to the callbacks for a showing ad.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface RewardedAdEventListener extends AdEventListener {

    default void onAdRewarded(AdData adData) { }
}
