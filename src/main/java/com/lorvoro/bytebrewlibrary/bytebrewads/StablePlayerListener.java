/*
 * Wraps a Callbacks object as a media3 Player.Listener and passes only onEvents and onPlayerError
 * through unchanged. Player.Listener's other methods keep their empty default bodies, so nothing
 * here ever calls Callbacks.onPlaybackStateChanged or onIsPlayingChanged, and the Callbacks code
 * has to read those changes from the Events it is given.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * Hands the player's onEvents and onPlayerError to the callbacks. The state and playing changes
 * are not forwarded on their own: the callbacks' onEvents already reports them, so each event
 * reaches the callbacks once.
 */
class StablePlayerListener implements Player.Listener {

    interface Callbacks {
        void onEvents(Player player, Player.Events events);

        void onPlaybackStateChanged(int playbackState);

        void onIsPlayingChanged(boolean isPlaying);

        void onPlayerError(PlaybackException e);
    }

    private final Callbacks callbacks;

    StablePlayerListener(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        callbacks.onEvents(player, events);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        callbacks.onPlayerError(error);
    }
}
