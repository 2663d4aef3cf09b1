/*
 * Stands in for the BuildConfig class that the Android (Gradle) build generates for the
 * application package. This Maven build has no such generator, so the constants are written
 * here by hand. Only the fields that code reads are declared. DEBUG_MODE and RUN_ON_BOOT were
 * custom buildConfigFields of the original build; the values below are those of a release ("standard") build.
 */
package de.valdario.viewneo.player;

public final class BuildConfig {
  /** Enables Logger output, WebView remote debugging and debug-only developer options. */
  public static final boolean DEBUG_MODE = false;
  /** Default of the developer setting "run on boot" (start the player after the device boots). */
  public static final boolean RUN_ON_BOOT = true;

  private BuildConfig() {
  }
}
