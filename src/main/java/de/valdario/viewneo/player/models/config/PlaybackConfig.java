package de.valdario.viewneo.player.models.config;

/**
 * youtubeShowMethod only makes sense with the three values listed below. Nothing here checks the
 * range, so profiles must set one of them.
 */
public final class PlaybackConfig {

	/**
	 * Automatically add image of a black screen in between videos
	 */
	public boolean addBlackImageBetweenVideos = false;

	/**
	 * Use crosswalk for getting device information
	 */
	public boolean canUseCrosswalk = true;

	/**
	 * Use crosswalk for showing interaction
	 */
	public boolean canUseCrosswalkOnInteraction = true;

	/**
	 * Whether the device can play the livetickers or not
	 */
	public boolean canUseLiveTicker = true;

	/**
	 * Whether the device can send events to the lockscreen
	 */
	public boolean canUseLockScreenForInteraction = true;

	/**
	 * Method of showing a youtube video
	 *
	 *
	 * 0 = Crosswalk
	 * 1 = Youtube WebView
	 * 2 = Youtube app
	 */
	public int youtubeShowMethod = 0;

}
