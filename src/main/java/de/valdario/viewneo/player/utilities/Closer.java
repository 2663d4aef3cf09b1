package de.valdario.viewneo.player.utilities;

import java.io.Closeable;
import java.io.IOException;

/**
 * Quietly closes resources in finally blocks.
 * <p>
 * Every method accepts null and never throws, so callers can close several resources one after
 * another without nested try blocks.
 */
public final class Closer {

  private static final String TAG = Closer.class.getSimpleName();

  private Closer() {
  }

  /**
   * Closes a stream, reader, writer, Scanner, RandomAccessFile or any other Closeable. A null
   * argument is ignored; an IOException (or any runtime failure) while closing is logged and
   * swallowed.
   */
  public static void close(final Closeable closeable) {
    if (closeable == null) {
      return;
    }

    try {
      closeable.close();
    } catch (IOException | RuntimeException ex) {
      Logger.w(TAG, "Could not close " + closeable.getClass().getSimpleName() + ": " + ex.getMessage());
    }
  }

  /**
   * Destroys a process (Process is not Closeable). A null argument is ignored; a failure while
   * destroying is logged and swallowed.
   */
  public static void close(final Process process) {
    if (process == null) {
      return;
    }

    try {
      process.destroy();
    } catch (RuntimeException ex) {
      Logger.w(TAG, "Could not destroy process: " + ex.getMessage());
    }
  }
}
