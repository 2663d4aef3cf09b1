/*
 * Box profile that enables ethernet, native rotation, remote setup, the remote control and system
 * UI killing, and disables lock screen interaction. It also sets its own setup name, QR code,
 * address, images and httpd folder. ViewneoBoxV2Config and WhiteBoxV1Config run this constructor
 * first and then overwrite a few fields.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.EthernetLollipopConfigurationManager;

public class ViewneoBoxV1Config extends DeviceConfig {
    public ViewneoBoxV1Config() {
        display.rotationIsNativeAllowed = true;

        network.ethernetIsAvailable = true;

        playback.canUseLockScreenForInteraction = false;

        setup.deviceNameId = R.string.device_viewneo_box;
        setup.dnsQrCodeDrawableId = R.drawable.setup_start_qr_code_setup_viewneo;
        setup.dnsServerIpResource = R.string.setup_start_content_address_setup;
        setup.ethernetSetupImageId = R.drawable.setup_network_ethernet_connection_box1;
        // Replaces the default "httpd" as the folder that holds index.html.
        setup.httpdFolderName = "httpd_vsb";
        setup.remoteSetupAllowed = true;
        setup.usbDongleImageResource = R.drawable.setup_start_remote;

        system.canKillSystemUi = true;
        system.externalSdCardPath = "/mnt/external_sd";
        system.hasRemoteControl = true;
    }
    
	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		// Ethernet is handled by EthernetLollipopConfigurationManager, the same manager the bar
		// tab profile uses.
		return new EthernetLollipopConfigurationManager(context);
	}
}
