package de.valdario.viewneo.player.utilities;

import android.content.res.Configuration;

import java.lang.reflect.Method;

/**
 * Encapsulates the reflective calls for interesting System preferences.
 */
public class SystemPreferences {

  private static SystemPreferences sInstance;

  private static final String TAG = SystemPreferences.class.getSimpleName();

  private final Configuration mConfiguration = new Configuration();

  private Object mIActivityManager;

  private Class<?> mIActivityManagerClass;

  /**
   * Resolves the hidden activity manager by reflection once. If any step fails, the fields stay
   * null and the configuration stays a default Configuration.
   */
  private SystemPreferences() {
    super();

    try {
      final Class<?> ActivityManagerNativeClass =
          Class.forName("android.app.ActivityManagerNative");
      final Method getDefault = ActivityManagerNativeClass.getDeclaredMethod("getDefault");
      mIActivityManager = getDefault.invoke(null);

      mIActivityManagerClass = Class.forName("android.app.IActivityManager");

      loadSystemPreferences();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Static singleton instance accessor.
   *
   * @return The singleton instance.
   */
  public static SystemPreferences getInstance() {
    if (sInstance == null) {
      sInstance = new SystemPreferences();
    }
    return sInstance;
  }

  /**
   * Loads the system's current preferences with the help of reflective calls to private methods of
   * system classes.
   */
  private void loadSystemPreferences() {
    // Skipped when the constructor's lookups failed.
    if (mIActivityManagerClass != null && mIActivityManager != null) {
      try {
        final Method getConfiguration = mIActivityManagerClass.
            getDeclaredMethod("getConfiguration");
        Configuration config = (Configuration) getConfiguration.invoke(mIActivityManager);

        // Copies into the existing instance, so the object handed out by getConfiguration() stays
        // the same.
        mConfiguration.updateFrom(config);
      } catch (Exception e) {
        mIActivityManager = null;
        e.printStackTrace();
      }
    }
  }

  /**
   * Provides the currently loaded system {@link Configuration}. This copy can be modified and
   * passed to {@link #updateSystemPreferences(Configuration)}.
   *
   * @return The currently loaded system {@link Configuration}.
   */
  public Configuration getConfiguration() {
    // Returns the same instance on each call; it is loaded once at creation and not reloaded.
    return mConfiguration;
  }

  /**
   * Persists the system {@link Configuration} using reflective calls to private methods of system
   * classes.
   *
   * @param configuration The system {@link Configuration} to be stored.
   */
  public void updateSystemPreferences(final Configuration configuration) {
    try {
      // If the manager was not resolved, invoking on null throws, which is caught and printed, so
      // nothing is persisted.
      final Class<?> iActivityManagerClass = Class.forName("android.app.IActivityManager");
      final Method updatePersistentConfiguration = iActivityManagerClass
          .getDeclaredMethod("updatePersistentConfiguration", Configuration.class);
      updatePersistentConfiguration.invoke(mIActivityManager, configuration);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
