package de.valdario.viewneo.player.models.config;

/**
 * Defaults assume root access, md5 checks and a serial port that needs permission. DefaultConfig
 * turns checkMd5Sum and serialCanUse off, and none of its subclasses here turns them back on.
 */
public final class SystemConfig {

	/**
	 * Whether apps can use root access 
	 */
	public boolean canUseRoot = true;

	/**
	 * Whether the external (manual) update service can send events to the system menu
	 */
	public boolean canDisableSystemSettings = false;

	/**
	 * Whether the external (manual) update service can kill system windows
	 */
	public boolean canKillSystemUi = false;
	
	
	/**
	 * Whether to check the md5 sum of the files or not
	 */
	public boolean checkMd5Sum = true;

	/**
	 * Whether intent root is enabled.
	 */
	public boolean isIntentRootEnabled = false;

	/**
	 * Base path to the external sd card
	 */
	public String externalSdCardPath = "";

	/**
	 * Flag to check if the device has an IR receiver
	 */
	public boolean hasRemoteControl = false;

	/**
	 * Whether to mount the external or internal memory manually
	 */
	public boolean isMountManuallyNeeded = false;

	/**
	 * Whether the device can use serial (rs232) or not.
	 */
	public boolean serialCanUse = true;

	/**
	 * Whether the user needs to give the permission (if available)
	 */
	public boolean serialNeedsPermission = true;
	
	/**
	 * Whether to shut the player down on going to the background
	 */
	public boolean shouldBeRestartedOnGoingToBackGround = true;
	
	/**
	 * Whether to re-check the root access on the device if it is false
	 */
	public boolean shouldRecheckRootAccess = false;
}
