/*
 * Callback for Ethernet interface up or down changes and for Ethernet state changes given as an
 * int code.
 */
package de.valdario.viewneo.player.services.network;

public interface EthernetStateListener {
    void onInterfaceStateChanged(boolean isUp);
    void onEthernetStateChanged(int state);
}
