/*
 * Profile that turns on ethernet with service-call control and native rotation, drops display
 * timers and the dongle image, and hands ethernet work to EthernetNecConfigurationManager.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.EthernetNecConfigurationManager;

public final class NecOpsConfig extends DeviceConfig {
    public NecOpsConfig() {
        display.canUseDisplayTimers = false;
        // Allows rotation that changes the native resolution or orientation, as DisplayConfig
        // describes.
        display.rotationIsNativeAllowed = true;

        network.ethernetControlNeedsServiceCall = true;
        network.ethernetIsAvailable = true;

        setup.usbDongleImageResource = 0;

        system.serialNeedsPermission = true;
    }
    
	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		return new EthernetNecConfigurationManager(context);
	}
}
