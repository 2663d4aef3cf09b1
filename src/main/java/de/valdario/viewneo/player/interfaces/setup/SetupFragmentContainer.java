package de.valdario.viewneo.player.interfaces.setup;

import de.valdario.viewneo.player.fragments.setup.SetupBaseFragment;
import de.valdario.viewneo.player.interfaces.FragmentContainer;
import de.valdario.viewneo.player.models.network.NetworkSetting;

/**
 * Host for setup fragments. Besides progress and title updates, it holds the Wi-Fi network setting
 * chosen in one fragment so that a later fragment can read it.
 */
public interface SetupFragmentContainer extends FragmentContainer {

    /**
     * Handle result of fragment
     *
     * @param resultFragment Fragment which finished
     * @param result         Result of fragment
     */
    void onFragmentResult(SetupBaseFragment resultFragment, int result);

    /**
     * Getter-Method for super-class, to retrieve Wi-Fi settings to be connected to
     *
     * @return {@link NetworkSetting} to be used for connection
     */
    NetworkSetting getCurrentNetworkSetting();

    /**
     * Setter-Method to store the current Wi-Fi  {@link NetworkSetting} in super-class
     *
     * @param networkSetting Wi-Fi {@link NetworkSetting} to be stored
     */
    void setCurrentNetworkSetting(NetworkSetting networkSetting);

    /**
     * Notify parent Activity for waiting to show progressbar
     */
    void notifyForWaiting();

}
