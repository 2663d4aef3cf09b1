package de.valdario.viewneo.player.utilities;

import android.util.Log;

import de.valdario.viewneo.player.BuildConfig;

/**
 * A convenient logger, which only logs if {@link BuildConfig#DEBUG_MODE} is <code>true</code>.
 * The log tag is prefixed with {@link #LOG_PREFIX} for filtering and the message with the line
 * number of the calling code.
 */
@SuppressWarnings("JavaDoc")
public class Logger {

  /**
   * The trailing space separates the prefix from the caller's tag, so tag "Main" becomes "Logger
   * Main".
   */
  private final static String LOG_PREFIX = Logger.class.getSimpleName() + " ";

  /**
   * No public constructor needed because everything is provided statically.
   */
  private Logger() {
    super();

    // Throws even on reflective instantiation, since the class holds only static methods.
    throw new IllegalStateException("Non-instantiable class.");
  }

  /**
   * Logging of debug level messages. Note: Everything is only logged to the output, if
   * {@link BuildConfig#DEBUG_MODE} is <code>true</code>.
   *
   * @param tag     The log class tag.
   * @param message The message to be logged.
   */
  public static void d(final String tag, final String message) {
    // With DEBUG_MODE false nothing is logged and no stack trace is taken. Index 3 holds only
    // while these methods are called directly from the code being logged; wrapping them in another
    // helper would report the helper's line instead.
    if (BuildConfig.DEBUG_MODE) {
      // stack trace element 3 is the code that called this logging method
      Log.d(
          LOG_PREFIX + tag,
          String.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber())
              + ": " + message
      );
    }
  }

  /**
   * Logging of error level messages. Note: Everything is only logged to the output, if
   * {@link BuildConfig#DEBUG_MODE} is <code>true</code>.
   *
   * @param tag     The log class tag.
   * @param message The message to be logged.
   */
  public static void e(final String tag, final String message) {
    // Same stack depth as in d(): index 3 is the caller.
    if (BuildConfig.DEBUG_MODE) {
      Log.e(
          LOG_PREFIX + tag,
          String.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber())
              + ": " + message
      );
    }
  }

  /**
   * Logging of info level messages. Note: Everything is only logged to the output, if
   * {@link BuildConfig#DEBUG_MODE} is <code>true</code>.
   *
   * @param tag     The log class tag.
   * @param message The message to be logged.
   */
  public static void i(final String tag, final String message) {
    // Same stack depth as in d(): index 3 is the caller.
    if (BuildConfig.DEBUG_MODE) {
      Log.i(
          LOG_PREFIX + tag,
          String.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber())
              + ": " + message
      );
    }
  }

  /**
   * Logging of verbose level messages. Note: Everything is only logged to the output, if
   * {@link BuildConfig#DEBUG_MODE} is <code>true</code>.
   *
   * @param tag     The log class tag.
   * @param message The message to be logged.
   */
  public static void v(final String tag, final String message) {
    if (BuildConfig.DEBUG_MODE) {
      Log.v(
          LOG_PREFIX + tag,
          String.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber())
              + ": " + message
      );
    }
  }

  /**
   * Logging of warn level messages. Note: Everything is only logged to the output, if
   * {@link BuildConfig#DEBUG_MODE} is <code>true</code>.
   *
   * @param tag     The log class tag.
   * @param message The message to be logged.
   */
  public static void w(final String tag, final String message) {
    if (BuildConfig.DEBUG_MODE) {
      Log.w(
          LOG_PREFIX + tag,
          String.valueOf(Thread.currentThread().getStackTrace()[3].getLineNumber())
              + ": " + message
      );
    }
  }
}
