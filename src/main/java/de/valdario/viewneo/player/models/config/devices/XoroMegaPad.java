/*
 * Profile that enables ethernet, hides the screen scale setting, shows YouTube in a WebView, and
 * hands ethernet work to EthernetLollipopConfigurationManager.
 */
package de.valdario.viewneo.player.models.config.devices;

import android.content.Context;

import de.valdario.viewneo.player.models.config.DeviceConfig;
import de.valdario.viewneo.player.services.network.EthernetConfigurationManager;
import de.valdario.viewneo.player.services.network.ethernet.EthernetLollipopConfigurationManager;

public final class XoroMegaPad extends DeviceConfig {
    public XoroMegaPad() {
        display.canScreenScale = false;
        
        network.ethernetIsAvailable = true;

        // 1 selects the YouTube WebView in PlaybackConfig's list of methods.
        playback.youtubeShowMethod = 1;
    }

	@Override
	public EthernetConfigurationManager getEthernetManager(Context context) {
		return new EthernetLollipopConfigurationManager(context);
	}
}
