/*
 * Broadcast receiver that passes each received intent to its registered listeners. It hands itself
 * to each listener so that one listener can serve several receivers and still tell them apart. The
 * listener list is created on the first add and ignores duplicates.
 */
package de.valdario.viewneo.player.broadcastReceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class ObservableBroadcastReceiver extends BroadcastReceiver {

    private ArrayList<ReceiveListener> mListeners;

    public void addReceiveListener(ReceiveListener listener) {

        // Until the first add, the list stays null, and both remove and onReceive return early.
        if (mListeners == null) {
            mListeners = new ArrayList<ReceiveListener>();
        }
        // contains uses equals, so a listener registered twice is still notified only once per
        // broadcast.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeReceiveListener(ReceiveListener listener) {
        if (mListeners == null)
            return;
        mListeners.remove(listener);
    }

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        if (mListeners == null)
            return;
        // A copy is iterated, so a listener may add or remove listeners from inside onReceive.
        for (ReceiveListener listener : new ArrayList<ReceiveListener>(mListeners)) {
            listener.onReceive(context, this, intent);
        }
    }

    /**
     * The receiver argument identifies which instance delivered the intent.
     */
    public static interface ReceiveListener {
        void onReceive(Context context, ObservableBroadcastReceiver receiver, Intent intent);
    }
}
