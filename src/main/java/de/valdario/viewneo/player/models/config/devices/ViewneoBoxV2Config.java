/*
 * Box V1 settings with native rotation turned off, so the rotation setting is set automatically in
 * the app settings.
 */
package de.valdario.viewneo.player.models.config.devices;

public class ViewneoBoxV2Config extends ViewneoBoxV1Config {
    public ViewneoBoxV2Config() {
        display.rotationIsNativeAllowed = false;
        display.rotationShouldSetInSetting = true;
    }
}
