/*
 * Base for Ethernet managers that connect a network configuration manager to an Ethernet state
 * broadcast receiver. Setting a listener stores it and, when a receiver was passed to the
 * constructor, subscribes this object to that receiver and registers the receiver with the
 * context; removing the listener undoes both. Subclasses supply enableEthernet and
 * disableEthernet, read the listener through getListener, and can post mReconnectRunnable to
 * re-enable Ethernet.
 */
package de.valdario.viewneo.player.services.network;

import android.content.Context;

import de.valdario.viewneo.player.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.player.services.network.ethernet.EthernetStateBroadcastReceiver;

public abstract class EthernetConfigurationManager extends NetworkConfigurationManager
        implements ObservableBroadcastReceiver.ReceiveListener {

    private EthernetStateListener mListener;
    private EthernetStateBroadcastReceiver mReceiver;

    protected final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            enableEthernet();
        }
    };

    protected EthernetConfigurationManager(Context context) {
        super(context);
    }

    protected EthernetConfigurationManager(Context context, EthernetStateBroadcastReceiver receiver) {
        super(context);
        mReceiver = receiver;
    }

    /**
     * Registration errors are printed and ignored, so the listener is kept even if the receiver
     * never got registered.
     */
    public void setEthernetStateListener(EthernetStateListener listener) {
        mListener = listener;
        if (mReceiver != null) {
            mReceiver.addReceiveListener(this);
            try {
                getContext().registerReceiver(mReceiver, mReceiver.getIntentFilter());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeEthernetStateListener() {
        mListener = null;
        if (mReceiver != null) {
            mReceiver.removeReceiveListener(this);
            try {
                // unregisterReceiver throws for a receiver that is not registered; that exception
                // is caught and printed here.
                getContext().unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected EthernetStateListener getListener() {
        return mListener;
    }

    protected abstract void enableEthernet();

    public abstract void disableEthernet();
}
