/*
 * Baseline profile that starts from the group defaults, switches off screen scaling, display
 * timers, both crosswalk flags, md5 checks and serial, and uses
 * DefaultEthernetConfigurationManager for ethernet.
 */
package de.valdario.viewneo.player.models.config;

import android.content.Context;

import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.DefaultEthernetConfigurationManager;

public class DefaultConfig extends DeviceConfig {
	public DefaultConfig() {
		display.canScreenScale = false;
		display.canUseDisplayTimers = false;

		playback.canUseCrosswalk = false;
		playback.canUseCrosswalkOnInteraction = false;

		system.checkMd5Sum = false;
		system.serialCanUse = false;
	}

	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		// Each call builds a new manager for the given context, so a caller that needs one
		// instance must keep it.
		return new DefaultEthernetConfigurationManager(context);
	}
}
