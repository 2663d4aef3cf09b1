/*
 * Ties playback to the fragment lifecycle: onResume calls play and onPause calls stop. A playing
 * flag, set through setPlaying and read through isPlaying, tells updateDevice and the retry
 * runnable whether playback should be running. play hands the current device and this fragment, as
 * listener, to the PlayerView. When nothing can play, onPlaylistNotValid schedules a single
 * delayed retry on the handler, and stop cancels it.
 */
package de.valdario.viewneo.player.fragments.player;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.PlayerView;
import de.valdario.viewneo.player.views.playlist.PlaylistView;
import de.valdario.viewneo.player.views.playlist.playback.views.PlaybackView;

/**
 * Plays the device's playlist (with its live ticker) in a PlayerView while the fragment is
 * resumed. A playlist with nothing to play (for example every entry outside its schedule) is
 * tried again after RETRY_DELAY_MS.
 */
public class PlayerFragment extends MainFragment implements PlaylistView.PlaylistListener {

    private static final String TAG = PlayerFragment.class.getSimpleName();

    /**
     * 60000 ms, so the log in onPlaylistNotValid reads "60 s".
     */
    static final long RETRY_DELAY_MS = 60000L;

    private final Handler mHandler = new Handler();

    private final Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the retry when playback was stopped in the meantime, so a late run cannot
            // restart a paused fragment.
            if (isPlaying()) {
                play();
            }
        }
    };

    private PlayerView mPlayerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player, container, false);

        mPlayerView = (PlayerView) rootView.findViewById(R.id.fragment_player_view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        play();
    }

    @Override
    public void onPause() {
        super.onPause();

        stop();
    }

    @Override
    public void play() {
        Logger.d(TAG, "play() called");

        // The view exists only after onCreateView; before that, play does nothing and leaves the
        // flag unchanged.
        if (mPlayerView != null) {
            // The flag is set first, so a retry scheduled during startPlaying later finds the
            // fragment playing.
            setPlaying(true);
            mPlayerView.setUp(getDevice(), this);
            mPlayerView.startPlaying();
        }
    }

    @Override
    public void stop() {
        Logger.d(TAG, "stop() called");

        setPlaying(false);
        // Drops a pending retry so it cannot fire after the pause.
        mHandler.removeCallbacks(mRetryRunnable);
        if (mPlayerView != null) {
            mPlayerView.stopPlaying();
        }
    }

    /**
     * A new device replaces the playlist and restarts it from the first entry when playing.
     */
    @Override
    public void updateDevice(Device device) {
        // Stored first, so the following play sets up the view with the new device.
        super.updateDevice(device);

        if (isPlaying()) {
            stop();
            play();
        }
    }

    @Override
    public void onPlaylistEntryFinishes(PlaybackView view) {
    }

    @Override
    public void onPlaylistNotValid() {
        Logger.d(TAG, "nothing to play, next try in " + RETRY_DELAY_MS / 1000 + " s");
        // Removing first keeps at most one retry pending when this callback arrives repeatedly.
        mHandler.removeCallbacks(mRetryRunnable);
        mHandler.postDelayed(mRetryRunnable, RETRY_DELAY_MS);
    }

    @Override
    public void onPlaylistFinishes() {
    }
}
