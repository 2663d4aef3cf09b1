package de.valdario.viewneo.player.utilities;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

/**
 * A {@link EventLogger} registers to an {@link EventBus} to log and execute common actions on
 * occurring events.
 */
public abstract class EventLogger {

  private final Context mContext;

  private final EventBus mBus;

  /**
   * Constructs the logger.
   *
   * @param context The app context.
   * @param bus     The {@link EventBus} event bus.
   */
  EventLogger(final Context context, final EventBus bus) {
    // Does not register on the bus; subclasses or startLogging() do. The constructor is
    // package-private, so subclasses must live in this package.
    mContext = context;
    mBus = bus;
  }

  /**
   * Registers this logger to the {@link EventBus} event bus.
   */
  @SuppressWarnings("unused")
  public void startLogging() {
    mBus.register(this);
  }

  /**
   * Unregisters this logger from the {@link EventBus} event bus.
   */
  public void stopLogging() {
    mBus.unregister(this);
  }

  /**
   * Provides the app context.
   *
   * @return The app context.
   */
  Context getContext() {
    return mContext;
  }
}
