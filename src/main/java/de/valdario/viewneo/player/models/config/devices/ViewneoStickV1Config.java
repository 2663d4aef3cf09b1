/*
 * Stick profile extended by ViewneoStickV2Config. It sets native rotation with a default of 270,
 * ethernet through a micro-usb adapter, remote setup, system UI killing and a fixed external sd
 * card path, plus stick-specific setup name, QR code, address and images.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.EthernetJellyBeanConfigurationManager;

public class ViewneoStickV1Config extends DeviceConfig {
	public ViewneoStickV1Config() {
		// Native rotation default of 270 instead of 0, paired with rotationIsNativeAllowed below.
		display.rotationDefaultNativeValue = 270;
		display.rotationIsNativeAllowed = true;

		network.ethernetIsAvailable = true;

		setup.dnsQrCodeDrawableId = R.drawable.setup_start_qr_code_stick_viewneo;
		setup.deviceNameId = R.string.device_viewneo_stick;
		setup.dnsServerIpResource = R.string.setup_start_content_address_stick;
        setup.ethernetAdapterDescriptionId = R.string.setup_network_ethernet_description_2_micro_usb;
        setup.ethernetSetupImageId = R.drawable.setup_network_ethernet_connection_stick;
        setup.remoteSetupAllowed = true;
		setup.usbDongleImageResource = R.drawable.setup_start_connect_usb_dongle_stick;
		
		system.canKillSystemUi = true;
		system.externalSdCardPath = "/mnt/external_sd";
	}

	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		// Ethernet on this stick goes through EthernetJellyBeanConfigurationManager, and a new one
		// is built per call.
		return new EthernetJellyBeanConfigurationManager(context);
	}
}
