/*
 * Play, pause and mute operations that AdBridge forwards to the native player.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

/**
 * The native player, as the ad page drives it through AdBridge.
 */
interface NativeVideoController {

    void play();

    void pause();

    void setMuted(boolean muted);
}
