/*
 * Callbacks for an ad while it shows; every default does nothing, so a listener overrides only
 * what it needs.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * Receives what happens to an ad while it shows. Every method is optional.
 */
public interface AdEventListener {

    default void onAdStarted(AdData adData) { }

    default void onAdCompleted(AdData adData) { }

    default void onAdDismissed(AdData adData) { }

    default void onAdClicked(AdData adData) { }

    default void onAdError(String error, AdData adData) { }
}
