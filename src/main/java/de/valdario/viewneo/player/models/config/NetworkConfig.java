package de.valdario.viewneo.player.models.config;

/**
 * All network capabilities default to off, and each device profile opts in where it needs them.
 */
public final class NetworkConfig {
	
	/**
	 * Whether to change ethernet settings manually through a system service, or just write to settings
	 */
	public boolean ethernetControlNeedsServiceCall = false;
	
	/**
	 * Whether to show ethernet in setup and widget menu or not
	 */
	public boolean ethernetIsAvailable = false;

	/**
	 * Indicates, if the device allows to be connected to a network connection and the internet concurrently.
	 */
	public boolean hasConcurrentConnections = false;
}
