/*
 * Reports the result of a load; both callbacks default to nothing.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface AdLoadEventListener {

    default void onAdLoaded(AdData adData) { }

    default void onAdLoadError(String error, AdData adData) { }
}
