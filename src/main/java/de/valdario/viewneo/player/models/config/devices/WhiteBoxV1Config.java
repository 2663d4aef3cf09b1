/*
 * Box V1 settings with the device_other name and white QR code, setup address and ethernet image.
 * Everything else comes from the box constructor, which runs first.
 */
package de.valdario.viewneo.player.models.config.devices;

import de.valdario.viewneo.player.R;

public class WhiteBoxV1Config extends ViewneoBoxV1Config {
	public WhiteBoxV1Config() {
		setup.deviceNameId = R.string.device_other;
		setup.dnsQrCodeDrawableId = R.drawable.setup_start_qr_code_setup_white;
		setup.dnsServerIpResource = R.string.setup_start_content_address_setup_white;
        setup.ethernetSetupImageId = R.drawable.setup_network_ethernet_connection_box1_white;
	}
}
