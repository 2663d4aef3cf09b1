/*
 * DefaultConfig variant with no screen scaling, display timers or rotation. Ethernet is on, and
 * crosswalk is switched back on after DefaultConfig cleared it.
 */
package de.valdario.viewneo.player.models.config.devices;

import de.valdario.viewneo.player.models.config.DefaultConfig;

public class ViewneoAioTabConfig extends DefaultConfig {
    public ViewneoAioTabConfig() {
        display.canScreenScale = false;
        display.canUseDisplayTimers = false;
        display.rotationIsAllowed = false;

        network.ethernetIsAvailable = true;

        playback.canUseCrosswalk = true;
        playback.canUseCrosswalkOnInteraction = true;
        playback.youtubeShowMethod = 0;
    }
}
