package de.valdario.viewneo.player.models.config;

/**
 * Defaults allow rotation but not native rotation. Profiles that turn native rotation off, like
 * ViewneoBoxV2Config, also set rotationShouldSetInSetting so the setting is fixed.
 */
public final class DisplayConfig {

	/**
	 * Whether to show the screenscale setting in the widget menu
	 */
	public boolean canScreenScale = true;

	/**
	 * Whether to show the display on/off setting in the widget menu
	 */
	public boolean canUseDisplayTimers = true;
	
	/**
	 * Value for the rotation default with native app rotation
	 */
	public int rotationDefaultNativeValue = 0;

	/**
	 * Whether rotation is shown in the widget menu
	 */
	public boolean rotationIsAllowed = true;

	/**
	 * Whether rotation to native resolution is allowed (change from 1080p to 2160 or from landscape to portrait)
	 */
	public boolean rotationIsNativeAllowed = false;
	
	/**
	 * Whether the setting for rotation should be set automatically in the app settings.
	 * This is needed when there is a native rotation disabled. If this is true, the setting
	 * should not be clickable.
	 */
	public boolean rotationShouldSetInSetting = false;
}
