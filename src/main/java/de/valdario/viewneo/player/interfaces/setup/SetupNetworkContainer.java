package de.valdario.viewneo.player.interfaces.setup;

/**
 * Host notified when the network connection during setup has succeeded.
 */
public interface SetupNetworkContainer {
    /**
     * Remove progressbar and start activity
     */
    void onConnectionSucceeded();
}
