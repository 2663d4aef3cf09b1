/*
 * Profile that enables ethernet and intent root and hides the screen scale and display on/off
 * widget settings.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.DefaultEthernetConfigurationManager;

public final class PhilipsTvConfig extends DeviceConfig {
    public PhilipsTvConfig() {
        display.canScreenScale = false;
        display.canUseDisplayTimers = false;

        network.ethernetIsAvailable = true;

        system.isIntentRootEnabled = true;
    }

	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		// Each call returns a fresh DefaultEthernetConfigurationManager bound to the given
		// context.
		return new DefaultEthernetConfigurationManager(context);
	}
}
