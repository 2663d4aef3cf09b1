/*
 * Profile with service-controlled ethernet that may run alongside wifi, black images between
 * videos, YouTube in a WebView, remote setup and no md5 checks; ethernet is handled by
 * EthernetAOpenConfigurationManager.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.EthernetAOpenConfigurationManager;

public final class AopenMep110Config extends DeviceConfig {
    public AopenMep110Config() {
        display.canScreenScale = false;
        display.rotationIsAllowed = true;

        playback.addBlackImageBetweenVideos = true;
        playback.youtubeShowMethod = 1;

        network.ethernetControlNeedsServiceCall = true;
        network.ethernetIsAvailable = true;
        // Together with setup.networkAdvancedCheck below, this lets one ethernet and one wifi
        // connection be active together.
        network.hasConcurrentConnections = true;

        setup.networkAdvancedCheck = true;
        setup.remoteSetupAllowed = true;
        // Android never assigns 0 as a resource id, so no dongle image is set.
        setup.usbDongleImageResource = 0;
        
        system.checkMd5Sum = false;
    }

	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		return new EthernetAOpenConfigurationManager(context);
	}
}
