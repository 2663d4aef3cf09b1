/*
 * Stick V3 settings with the device_other name and white QR code, setup address, ethernet image
 * and dongle image. The V3 constructor runs first, so these assignments replace its values.
 */
package de.valdario.viewneo.player.models.config.devices;

import de.valdario.viewneo.player.R;

public class WhiteStickV3Config extends ViewneoStickV3Config {
	public WhiteStickV3Config() {
		setup.deviceNameId = R.string.device_other;
		setup.dnsQrCodeDrawableId = R.drawable.setup_start_qr_code_setup_white;
		setup.dnsServerIpResource = R.string.setup_start_content_address_setup_white;
		setup.ethernetSetupImageId = R.drawable.setup_network_ethernet_connection_stick_v3_white;
		setup.usbDongleImageResource = R.drawable.setup_start_connect_usb_dongle_stick_v3_white;
	}
}
