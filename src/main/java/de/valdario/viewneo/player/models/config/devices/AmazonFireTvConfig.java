/*
 * Profile that disables screen scaling, display timers, rotation, crosswalk and serial, sets its
 * own device name string, opens YouTube content in the app, and keeps the player running in the
 * background.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.DefaultEthernetConfigurationManager;

public final class AmazonFireTvConfig extends DeviceConfig {
    public AmazonFireTvConfig() {
        display.canScreenScale = false;
        display.canUseDisplayTimers = false;
        display.rotationIsAllowed = false;

        playback.canUseCrosswalk = false;
        playback.canUseCrosswalkOnInteraction = false;
        // 2 selects the YouTube app in PlaybackConfig's list of methods.
        playback.youtubeShowMethod = 2;

        setup.deviceNameId = R.string.device_viewneo_fire_tv;

        system.hasRemoteControl = true;
        system.serialCanUse = false;
        // Per SystemConfig, false means the player is not shut down when it goes to the
        // background.
        system.shouldBeRestartedOnGoingToBackGround = false;
    }
    
    @Override
    public EthernetConfigurationManager getEthernetManager(Context context) {
    	return new DefaultEthernetConfigurationManager(context);
    }
}
