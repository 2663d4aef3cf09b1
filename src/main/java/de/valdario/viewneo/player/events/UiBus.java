package de.valdario.viewneo.player.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Application event bus, kept as a separate instance from EventBus.getDefault().
 */
public class UiBus extends EventBus {

    private static UiBus sInstance = null;

    /**
     * Get default instance of this class.
     *
     * @return new instance of this class if <code>sInstance</code> was null, otherwise simply the current instance
     */
    public static UiBus getInstance() {
        // Created on the first call and shared after that.
        if (sInstance == null) {
            sInstance = new UiBus();
        }

        return sInstance;
    }

    @Override
    public void register(Object subscriber) {
        try {
            super.register(subscriber);
        } catch (Exception e) {
        }
    }

    @Override
    public void unregister(Object subscriber) {
        try {
            super.unregister(subscriber);
        } catch (Exception e) {
        }
    }

    /**
     * An exception thrown while delivering an event is swallowed, so post never fails for the
     * caller.
     */
    @Override
    public void post(Object event) {
        try {
            super.post(event);
        } catch (Exception e) {
        }
    }

}
