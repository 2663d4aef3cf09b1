/*
 * Base for the device profiles. Five final setting groups start at their own defaults, and because
 * field initializers run before a subclass constructor body, subclass constructors can overwrite
 * chosen fields; each concrete subclass also picks its ethernet manager.
 */
package de.valdario.viewneo.player.models.config;

import android.content.Context;

import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;

public abstract class DeviceConfig {
	protected DeviceConfig () {

	}

	public abstract EthernetConfigurationManager getEthernetManager(Context context);

	/**
	 * The reference is final, but the group stays mutable through its public fields.
	 */
	public final DisplayConfig display = new DisplayConfig();
	public final NetworkConfig network = new NetworkConfig();
	public final PlaybackConfig playback = new PlaybackConfig();
	public final SetupConfig setup = new SetupConfig();
	public final SystemConfig system = new SystemConfig();
}
