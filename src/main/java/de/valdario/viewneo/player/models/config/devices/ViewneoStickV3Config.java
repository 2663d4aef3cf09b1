/*
 * Stick profile extended by WhiteStickV3Config. It sets native rotation, ethernet through a usb
 * adapter, remote setup, system UI killing, a fixed external sd card path, no serial permission
 * prompt and a root access recheck, with the same setup address, QR code and httpd folder as the
 * box profile.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.EthernetLollipopConfigurationManager;

public class ViewneoStickV3Config extends DeviceConfig {
	public ViewneoStickV3Config() {
		display.rotationIsNativeAllowed = true;

		network.ethernetIsAvailable = true;

		setup.deviceNameId = R.string.device_viewneo_stick;
		setup.dnsQrCodeDrawableId = R.drawable.setup_start_qr_code_setup_viewneo;
		setup.dnsServerIpResource = R.string.setup_start_content_address_setup;
        setup.ethernetAdapterDescriptionId = R.string.setup_network_ethernet_description_2_usb;
        setup.ethernetSetupImageId = R.drawable.setup_network_ethernet_connection_stick_v3;
        setup.httpdFolderName = "httpd_vsb";
        setup.remoteSetupAllowed = true;
        setup.usbDongleImageResource = R.drawable.setup_start_connect_usb_dongle_stick_v3;

		system.externalSdCardPath = "/mnt/external_sd";
		system.canKillSystemUi = true;
        system.serialNeedsPermission = false;
		// Per SystemConfig, root access is checked again when it was found to be false.
		system.shouldRecheckRootAccess = true;
	}
	
	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		// Each call returns a new EthernetLollipopConfigurationManager for the given context.
		return new EthernetLollipopConfigurationManager(context);
	}
}
