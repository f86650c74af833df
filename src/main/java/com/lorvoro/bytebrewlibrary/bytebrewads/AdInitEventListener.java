/*
 * Reports whether the ads session started; both callbacks default to nothing.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

public interface AdInitEventListener {

    default void onAdsInitSuccess() { }

    default void onAdsInitFailure() { }
}
