package de.valdario.viewneo.player.models.config;

import de.valdario.viewneo.player.R;

/**
 * Int fields hold Android resource ids from R. ethernetAdapterDescriptionId defaults to 0, and
 * some profiles set usbDongleImageResource to 0. 0 is never a valid resource id, so check for it
 * before resolving.
 */
public final class SetupConfig {
	/**
	 * Name of the device, used in setup and sent to server
	 */
	public int deviceNameId = R.string.device_other;

	/**
	 * Resource id for qr code drawable in setup
	 */
	public int dnsQrCodeDrawableId = R.drawable.setup_start_qr_code_non_dns;

	/**
	 * Resource id for dns server ip in setup
	 */
	public int dnsServerIpResource = R.string.setup_start_content_address_non_dns;

	/**
	 * Name of the httpd folder with the index.html
	 */
	public String httpdFolderName = "httpd";
	
	/**
	 * Resource id for description in setup
	 */
	public int ethernetAdapterDescriptionId = 0;
	
	/**
	 * Drawable ID for setup image in network setup
	 */
	public int ethernetSetupImageId = R.drawable.setup_network_ethernet_connection_box1_white;

	/**
	 * Whether to allow multiple network connections (1x ethernet + 1x wifi) or not (just one)
	 */
	public boolean networkAdvancedCheck = false;

	/**
	 * Whether to allow remote setup or not
	 */
	public boolean remoteSetupAllowed = false;

	/**
	 * Drawable ID for image in setup for connecting usb dongle
	 */
	public int usbDongleImageResource = R.drawable.setup_start_connect_usb_dongle_stick;
}
