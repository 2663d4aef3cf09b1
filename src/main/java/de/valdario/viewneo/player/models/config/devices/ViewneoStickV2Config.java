/*
 * Stick V1 settings that also need manual mounting and do not ask for serial permission.
 */
package de.valdario.viewneo.player.models.config.devices;

public class ViewneoStickV2Config extends ViewneoStickV1Config {
	public ViewneoStickV2Config() {
		system.isMountManuallyNeeded = true;
        system.serialNeedsPermission = false;
	}
}
