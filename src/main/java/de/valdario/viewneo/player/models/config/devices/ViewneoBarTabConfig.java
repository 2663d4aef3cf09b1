/*
 * Profile with ethernet but no rotation, screen scaling, display timers, live ticker or serial. It
 * may disable system settings, uses a fixed external sd card path, and shows its own device name
 * and ethernet setup text and image.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.EthernetLollipopConfigurationManager;

public final class ViewneoBarTabConfig extends DeviceConfig {
    public ViewneoBarTabConfig() {
        display.canScreenScale = false;
        display.canUseDisplayTimers = false;
        display.rotationIsAllowed = false;

        network.ethernetIsAvailable = true;

        playback.canUseLiveTicker = false;

        system.canDisableSystemSettings = true;
        system.externalSdCardPath = "/mnt/external_sd";
        system.serialCanUse = false;

        setup.deviceNameId = R.string.device_viewneo_bar_tab;
        // Replaces the default of 0, which is not a valid resource id, so the setup can show the
        // micro-usb adapter description.
        setup.ethernetAdapterDescriptionId = R.string.setup_network_ethernet_description_2_micro_usb;
        setup.ethernetSetupImageId = R.drawable.setup_network_ethernet_connection_bartab;
    }
    
	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		// Each call returns a new EthernetLollipopConfigurationManager for the given context.
		return new EthernetLollipopConfigurationManager(context);
	}
}
