/*
 * Shows the empty-playlist image turned to match the device orientation and runs a two-minute
 * countdown that tells a registered listener when it runs out. onResume restarts the image and
 * countdown, and onPause cancels the countdown. The image view comes from onCreateView, so play()
 * only works after the view exists. The rotation is read inside play(), so setDeviceRotation must
 * come before the next play() to take effect.
 */
package de.valdario.viewneo.player.fragments.player;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.utilities.Logger;
import de.valdario.viewneo.player.views.EmptyPlaylistImageView;

public class EmptyPlaylistFragment extends MainFragment {

    private static final String TAG = EmptyPlaylistFragment.class.getSimpleName();

    private EmptyPlaylistImageView mEmptyPlaylistImage;

    /**
     * Stays zero until setDeviceRotation is called; for example 3 becomes a 270 degree turn of the
     * image.
     */
    private int mDeviceRotation;

    private FragmentListener mListener;

    /**
     * Runs 120000 ms in total with one tick every 1000 ms. It is shared by play() and stop(), so
     * each play() restarts the full two minutes.
     */
    private final CountDownTimer mEmptyImageCountDownTimer = new CountDownTimer(
            120000L,
            1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            Logger.d(TAG, "Empty Playlist Image: Timeout in " + millisUntilFinished / 1000 + " seconds");
        }

        @Override
        public void onFinish() {
            // With no listener set, the timeout ends without any effect.
            if (mListener != null) {
                mListener.onTimerFinished();
            }
        }
    };

    public interface FragmentListener {
        void onTimerFinished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_player_empty_playlist, container, false);

        mEmptyPlaylistImage = (EmptyPlaylistImageView) rootView.findViewById(R.id.fragment_player_empty_playlist_view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelling first clears any countdown still pending, so resuming always starts a fresh
        // full two minutes.
        stop();
        play();
    }

    @Override
    public void onPause() {
        super.onPause();

        stop();
    }

    public void setDeviceRotation(int deviceRotation) {
        this.mDeviceRotation = deviceRotation;
    }

    @Override
    public void play() {
        // device rotation is given in quarter turns
        mEmptyPlaylistImage.rotate(mDeviceRotation * 90);
        mEmptyImageCountDownTimer.start();
    }

    @Override
    public void stop() {
        // Stops onFinish from reaching the listener while the fragment is paused.
        mEmptyImageCountDownTimer.cancel();
    }

    public void setListener(FragmentListener listener) {
        // onFinish reads this field when the countdown ends, so a listener set at any point before
        // then is still notified.
        mListener = listener;
    }

}
