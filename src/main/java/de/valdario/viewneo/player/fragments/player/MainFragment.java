/*
 * Base for player fragments that holds the current Device and a playing flag for subclasses.
 * Subclasses must implement play() and stop(); InteractiveFragment, for example, uses the flag to
 * skip a repeated play().
 */
package de.valdario.viewneo.player.fragments.player;

import de.valdario.viewneo.player.fragments.BaseFragment;
import de.valdario.viewneo.player.models.cloud.Device;
import de.valdario.viewneo.player.utilities.Logger;

/**
 * This fragment class represents the logic of a certain device id
 */
public abstract class MainFragment extends BaseFragment {

    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Changed only through setPlaying.
     */
    private boolean mIsPlaying;

    private Device mDevice;

    public abstract void play();

    public abstract void stop();

    /**
     * Sets the same field as setDevice and also logs the call.
     */
    public void updateDevice(Device device) {
        Logger.d(TAG, "updateDevice() called with: " + "device = [" + device + "]");

        mDevice = device;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }
}
