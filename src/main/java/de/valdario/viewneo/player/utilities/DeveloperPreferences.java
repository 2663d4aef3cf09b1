package de.valdario.viewneo.player.utilities;

import android.content.Context;
import android.os.Build;

import de.valdario.viewneo.player.BuildConfig;
import de.valdario.viewneo.player.R;
import de.valdario.viewneo.player.models.exception.KeyValue;
import de.valdario.viewneo.player.services.AnalyticsService;
import de.valdario.viewneo.player.services.DeviceInfoService;
import de.valdario.viewneo.player.services.HttpService;
import de.valdario.viewneo.player.services.LocalStorageService;
import de.valdario.viewneo.player.views.playlist.playback.views.ImagePlaybackView;
import de.valdario.viewneo.player.views.playlist.playback.views.YouTubePlaybackView;

/**
 * Typed accessors for developer settings kept in LocalStorageService. Each getter returns its
 * default until a value has been stored.
 */
public class DeveloperPreferences {
  /**
   * The singleton instance.
   */
  private static DeveloperPreferences instance;
  private static final String TAG = DeveloperPreferences.class.getSimpleName();
  /**
   * The key for the preference to run the app on device boot.
   */
  private final String KEY_RUN_ON_BOOT = "KEY_RUN_ON_BOOT";
  /**
   * The {@link LocalStorageService} for easy settings access and storage.
   */
  private final LocalStorageService mLocalStorageService;

  /**
   * Private constructor.
   */
  private DeveloperPreferences() {
    super();

    mLocalStorageService = LocalStorageService.getInstance();
  }

  /**
   * Provides the singleton instance.
   *
   * @return The singleton instance.
   */
  public static DeveloperPreferences getInstance() {
    if (instance == null) {
      instance = new DeveloperPreferences();
    }
    return instance;
  }

  /**
   * The stored preference (if available).
   *
   * @return The stored preference.
   */
  public boolean isCrosswalkEnabled() {
    // Defaults to the device config's canUseCrosswalk flag.
    return mLocalStorageService.get("KEY_CROSSWALK", DeviceInfoService.getDeviceConfig()
        .playback.canUseCrosswalk);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the Crosswalk WebView should be used for the app.
   */
  public void setCrosswalkEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_CROSSWALK", isEnabled);
  }

  /**
   * The stored preference (if available).
   *
   * @return The stored preference.
   */
  public boolean isIgnoringSslCertificatesEnabled() {
    return mLocalStorageService.get("KEY_IGNORE_SSL", false);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the WebView should ignore SSL certificate errors.
   */
  public void setIgnoringSslCertificatesEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_IGNORE_SSL", isEnabled);
  }

  /**
   * The stored preference (if available). Defaults to true below Android 6.0 Marshmallow.
   *
   * @return The stored preference (if available).
   */
  public boolean isLockScreenForInteractionEnabled() {
    // Defaults to true only below API 23.
    final boolean isBelowMarshmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    return mLocalStorageService.get("KEY_LOCK_SCREEN_ENABLED", isBelowMarshmallow);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the lock screen should be used for interaction.
   */
  public void setLockScreenForInteractionEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_LOCK_SCREEN_ENABLED", isEnabled);
  }

  /**
   * The stored preference (if available). Only for Android devices that feature a navigation
   * (back, home, overview) bar.
   *
   * @return The stored preference (if available).
   */
  public boolean isNavigationBarVisible() {
    return mLocalStorageService.get("KEY_NAVIGATION_BAR_ENABLED", true);
  }

  /**
   * Set the new preference.
   *
   * @param isVisible If the navigation bar should be visible. Only for Android devices that feature
   *                  a navigation (back, home, overview) bar.
   */
  public void setNavigationBarVisibility(final boolean isVisible) {
    mLocalStorageService.put("KEY_NAVIGATION_BAR_ENABLED", isVisible);
  }

  /**
   * The stored preference (if available).
   *
   * @return The stored preference (if available).
   */
  public boolean isDefaultWebViewForInteractionEnabled() {
    // Defaults to the inverse of the device config's canUseCrosswalkOnInteraction flag.
    return mLocalStorageService.get("KEY_DEVELOPMENT_DEFAULT_WEB_VIEW",
        !DeviceInfoService.getDeviceConfig().playback.canUseCrosswalkOnInteraction);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the default Android WebView should be used for interactive content.
   */
  public void setDefaultWebViewForInteractionEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_DEVELOPMENT_DEFAULT_WEB_VIEW", isEnabled);
  }

  /**
   * The stored preference (if available).
   *
   * @return The stored preference (if available).
   */
  public boolean isWidePortForInteractionOnDefaultWebViewEnabled() {
    return mLocalStorageService.get("KEY_DEVELOPMENT_DEFAULT_WEB_VIEW_USE_WIDE_PORT", false);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the WideViewPort should be activated when the default Android WebView is
   *                  used for interactive content.
   */
  public void setWidePortForInteractionOnDefaultWebViewEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_DEVELOPMENT_DEFAULT_WEB_VIEW_USE_WIDE_PORT", isEnabled);
  }

  /**
   * The stored preference (if available).
   *
   * @return True, if SmartPlayback has been enabled.
   */
  public boolean isSmartPlaybackEnabled() {
    return mLocalStorageService.get("KEY_SMART_PLAYBACK", true);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If SmartPlayback should be activated.
   */
  public void setSmartPlaybackEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_SMART_PLAYBACK", isEnabled);
    // The stored last playback state is dropped on every change, so a state saved under the
    // previous mode is not restored.
    mLocalStorageService.deleteValue("KEY_LAST_PLAYBACK_STATE");
  }

  /**
   * The stored preference (if available).
   *
   * @return The stored preference (if available).
   */
  @SuppressWarnings("SameReturnValue")
  public boolean isDevelopmentServerEnabled() {
    return mLocalStorageService.get("KEY_DEVELOPMENT_SERVER_ACTIVATED", false);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the player should use the development server to play content.
   */
  @SuppressWarnings("SameParameterValue")
  public void setDevelopmentServerEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_DEVELOPMENT_SERVER_ACTIVATED", isEnabled);
  }

  /**
   * Provides the stored default server URL.
   *
   * @return The stored default server URL.
   */
  public String getDefaultServer(Context context) {
    // Reads through HttpService, so the value comes from its storage, not from this class's keys.
    return HttpService.getInstance().loadBaseUrl(context);
  }

  /**
   * Store the given string as a server URL. The given string will not be stored, if it is null or
   * empty. It will be set as the main server URL.
   *
   * @param serverUrl The server URL to be set and stored.
   */
  public void setDefaultServer(final String serverUrl) {
    // Null or empty input leaves the stored URL unchanged.
    if (serverUrl != null && !serverUrl.isEmpty()) {
      HttpService.getInstance().saveBaseUrl(serverUrl);
    }
  }

  /**
   * Stores the username and password needed for HTTP basic authentication on the development
   * server.
   *
   * @param username The username
   * @param password The password
   */
  public void setHttpAuth(final String username, final String password) {
    // Both values must be non-null; otherwise neither is stored, so username and password never
    // get out of step.
    if (username != null && password != null) {
      LocalStorageService.getInstance().put("KEY_DEVELOPMENT_SERVER_USERNAME",
          username);
      LocalStorageService.getInstance().put("KEY_DEVELOPMENT_SERVER_PASSWORD",
          password);
    }
  }

  /**
   * Provides the key value pair storing the username and the password needed for HTTP basic
   * authentication on the development server.
   *
   * @return The username and password needed for HTTP basic authentication.
   */
  public KeyValue<String, String> getHttpAuth() {
    // Unset values come back as empty strings, never null.
    final String userName = LocalStorageService.getInstance()
        .get("KEY_DEVELOPMENT_SERVER_USERNAME", "");
    final String password = LocalStorageService.getInstance()
        .get("KEY_DEVELOPMENT_SERVER_PASSWORD", "");
    return new KeyValue<>(userName, password);
  }

  /**
   * The stored preference (if available).
   *
   * @return The stored preference (if available).
   */
  @SuppressWarnings("SameReturnValue")
  public boolean isAnalyticsServerEnabled() {
    return mLocalStorageService.get("KEY_ANALYTICS_SERVER_ACTIVATED", false);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the player should use the development server to send analytics.
   */
  @SuppressWarnings("SameParameterValue")
  public void setAnalyticsServerEnabled(final boolean isEnabled) {
    mLocalStorageService.put("KEY_ANALYTICS_SERVER_ACTIVATED", isEnabled);
  }

  /**
   * Provides the stored analytics server URL.
   *
   * @return The stored analytics server URL.
   */
  public String getAnalyticsServer(Context context) {
    return AnalyticsService.getInstance().loadBaseUrl(context);
  }

  /**
   * Store the given string as a analytics server URL. The given string will not be stored, if it is
   * null or empty.
   *
   * @param serverUrl The analytics server URL to be set and stored.
   */
  public void setAnalyticsServer(final String serverUrl) {
    // Null or empty input leaves the stored URL unchanged.
    if (serverUrl != null && !serverUrl.isEmpty()) {
      AnalyticsService.getInstance().saveBaseUrl(serverUrl);
    }
  }

  /**
   * Provides the currently preferred image handle method which is one of the
   * {@link ImagePlaybackView.ShowMethod}.
   *
   * @return The currently preferred image handle method.
   */
  public int getImageHandleMethodId() {
    // Defaults to PICASSO when never set.
    return mLocalStorageService.get("KEY_IMAGE_METHOD", ImagePlaybackView.PICASSO);
  }

  /**
   * Set the new preference.
   *
   * @param methodId The image handle method to be set.
   */
  public void setImageHandleMethod(final int methodId) {
    mLocalStorageService.put("KEY_IMAGE_METHOD", methodId);
  }

  /**
   * Provides the currently preferred youtube handle method which is one of the
   * {@link YouTubePlaybackView.ShowMethod}.
   *
   * @return The currently preferred youtube handle method.
   */
  public int getYoutubeHandleMethodId() {
    // -1 marks a value that was never stored and triggers a one-time derivation from older keys.
    // The derived value is then saved, so later calls skip this branch.
    int methodId = mLocalStorageService.get("KEY_YOUTUBE_METHOD", -1);

    if (methodId < 0) {
      // derive the method from the old preferences
      if (mLocalStorageService.get("KEY_DEVELOPMENT_YOUTUBE_PLAYER", false)) {
        methodId = YouTubePlaybackView.YOUTUBE_API;
      } else if (mLocalStorageService.get("KEY_CROSSWALK_SOCIAL", false)) {
        methodId = YouTubePlaybackView.CROSSWALK;
      } else {
        methodId = DeviceInfoService.getDeviceConfig().playback.youtubeShowMethod;
      }

      // save new method
      setYoutubeHandleMethod(methodId);
    }

    return methodId;
  }

  /**
   * Set the new preference.
   *
   * @param methodId The youtube handle method to be set.
   */
  public void setYoutubeHandleMethod(final int methodId) {
    // Storing a negative value makes the next read derive it again.
    mLocalStorageService.put("KEY_YOUTUBE_METHOD", methodId);
  }

  /**
   * Does the app start on Android boot.
   *
   * @return True if the app starts on Android boot.
   */
  public boolean isRunOnBootEnabled() {
    //noinspection ConstantConditions
    return mLocalStorageService.get(KEY_RUN_ON_BOOT, BuildConfig.RUN_ON_BOOT);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the app should start on Android boot.
   */
  public void setRunOnBootEnabled(final boolean isEnabled) {
    mLocalStorageService.put(KEY_RUN_ON_BOOT, isEnabled);
  }

  /**
   * Should the log cat be saved.
   *
   * @return Should the player save the log cat output.
   */
  public boolean isSaveLogCatEnabled() {
    return mLocalStorageService.get("KEY_SAVE_LOGCAT", false);
  }

  /**
   * Set the new preference.
   *
   * @param isEnabled If the player should save the log cat output.
   */
  public void setSaveLogCat(final boolean isEnabled) {
    mLocalStorageService.put("KEY_SAVE_LOGCAT", isEnabled);
  }

  /**
   * The process id of the last grabbing of the log cat output.
   *
   * @return The process id of the last grabbing of the log cat output.
   */
  public int getLogCatLastPid() {
    // Returns -1 when no pid has been recorded.
    return mLocalStorageService.get("KEY_LOGCAT_PID", -1);
  }

  /**
   * Set the process id of the last grabbing of the log cat output.
   *
   * @param pid The process id of the last grabbing of the log cat output.
   */
  public void setLogCatLastPid(final int pid) {
    mLocalStorageService.put("KEY_LOGCAT_PID", pid);
  }

  /**
   * Returns if the desktop Web User-Agent should be used. Defaults to true.
   *
   * @return If the desktop Web User-Agent should be used.
   * @see #isCustomWebUserAgentEnabled()
   */
  public boolean isDesktopWebUserAgentEnabled() {
    //noinspection ConstantConditions
    return mLocalStorageService.get("KEY_ENABLE_DESKTOP_WEB_USER_AGENT", true);
  }

  /**
   * Sets if the desktop Web User-Agent should be used.
   *
   * @param useMockedWebUserAgent If the desktop Web User-Agent should be used.
   * @see #isCustomWebUserAgentEnabled()
   */
  public void setDesktopWebUserAgentEnabled(boolean useMockedWebUserAgent) {
    mLocalStorageService.put("KEY_ENABLE_DESKTOP_WEB_USER_AGENT", useMockedWebUserAgent);
  }

  /**
   * Returns if a custom Web User-Agent string should be used. Defaults to false.
   *
   * @return If a custom Web User-Agent string should be used.
   */
  public boolean isCustomWebUserAgentEnabled() {
    return mLocalStorageService.get("KEY_ENABLE_CUSTOM_WEB_USER_AGENT", false);
  }

  /**
   * Persists if a custom Web User-Agent string should be used.
   *
   * @param useCustomWebUserAgent If a custom Web User-Agent string should be used.
   */
  public void setCustomWebUserAgentEnabled(boolean useCustomWebUserAgent) {
    mLocalStorageService.put("KEY_ENABLE_CUSTOM_WEB_USER_AGENT", useCustomWebUserAgent);
  }

  /**
   * Provides the persisted custom Web User-Agent. The default value is the app's default Web
   * User-Agent string resource, if there is no custom value persisted.
   *
   * @param context Needed to get the internationalized String.
   * @return The custom Web User-Agent.
   */
  public String getCustomWebUserAgent(Context context) {
    // The default comes from a string resource, so it can differ by locale.
    return mLocalStorageService.get("KEY_WEB_USER_AGENT",
        context.getString(R.string.developer_menu_player_default_web_user_agent));
  }

  /**
   * Persists the selected Web User-Agent string.
   *
   * @param userAgent The Web User-Agent string to be persisted.
   */
  public void setCustomWebUserAgent(String userAgent) {
    // Null is ignored, but an empty string is stored and then returned instead of the default.
    if (userAgent != null) {
      mLocalStorageService.put("KEY_WEB_USER_AGENT", userAgent);
    }
  }
}
