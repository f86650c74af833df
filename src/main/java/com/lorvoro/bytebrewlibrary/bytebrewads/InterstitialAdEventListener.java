/*
 * Adds nothing to AdEventListener; it only marks listeners meant for interstitials.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface InterstitialAdEventListener extends AdEventListener {
}
