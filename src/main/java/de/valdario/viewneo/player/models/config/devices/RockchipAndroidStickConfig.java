/*
 * DefaultConfig variant that adds native rotation with a default of 270, ethernet and system UI
 * killing, and keeps the inherited ethernet manager.
 */
package de.valdario.viewneo.player.models.config.devices;

import de.valdario.viewneo.player.models.config.DefaultConfig;

public final class RockchipAndroidStickConfig extends DefaultConfig {
    public RockchipAndroidStickConfig() {
        display.rotationDefaultNativeValue = 270;
        display.rotationIsNativeAllowed = true;

        network.ethernetIsAvailable = true;

        // This runs after the DefaultConfig constructor, so it turns crosswalk back on over that
        // constructor's false values.
        playback.canUseCrosswalk = true;
        playback.canUseCrosswalkOnInteraction = true;
        playback.youtubeShowMethod = 0;

        system.canKillSystemUi = true;
    }
}
