package de.valdario.viewneo.player.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import de.valdario.viewneo.player.events.UiBus;
import de.valdario.viewneo.player.events.usb.UsbDeviceAttachedEvent;
import de.valdario.viewneo.player.events.usb.UsbDeviceDetachedEvent;
import de.valdario.viewneo.player.events.usb.UsbDeviceRequiredPermission;
import de.valdario.viewneo.player.events.usb.UsbNotPresentedEvent;
import de.valdario.viewneo.player.events.usb.UsbPermissionGrantedEvent;
import de.valdario.viewneo.player.events.usb.UsbPermissionNotGrantedEvent;
import de.valdario.viewneo.player.services.usb.ConnectionThread;
import de.valdario.viewneo.player.utilities.Logger;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * USB serial (RS232) service
 * <p>
 * Uses the first USB device the system lists. connect() opens it on a ConnectionThread, which
 * posts ready, not supported, not working and received data; this service posts not presented
 * and required permission itself, and attached, detached and the permission answer from the
 * system broadcasts. Events go to the bus given to connect(), or to the UiBus before that.
 */
public class UsbSerialService {
    private static final String TAG = UsbSerialService.class.getSimpleName();

    private static final String ACTION_USB_PERMISSION = "de.valdario.viewneo.player.USB_PERMISSION";

    private static UsbSerialService sInstance;

    private ConnectionThread mConnectionThread;
    private EventBus mBus;
    private Context mReceiverContext;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "onReceive() called with: action = [" + action + "]");

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                getBus().post(new UsbDeviceAttachedEvent());
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                disconnect();
                getBus().post(new UsbDeviceDetachedEvent());
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    getBus().post(new UsbPermissionGrantedEvent());
                } else {
                    getBus().post(new UsbPermissionNotGrantedEvent());
                }
            }
        }
    };

    private UsbSerialService() {
        // singleton
    }

    public static synchronized UsbSerialService getInstance() {
        if (sInstance == null) {
            sInstance = new UsbSerialService();
        }
        return sInstance;
    }

    public boolean isUsbDeviceConnected(Context context) {
        return getUsbDevice(context) != null;
    }

    public boolean isPermissionAllowed(Context context) {
        UsbDevice device = getUsbDevice(context);
        return device != null && getUsbManager(context).hasPermission(device);
    }

    /**
     * Shows the system's permission request for the device; the answer comes back as
     * UsbPermissionGrantedEvent or UsbPermissionNotGrantedEvent.
     */
    public void askForPermission(Context context) {
        UsbDevice device = getUsbDevice(context);
        if (device == null) {
            getBus().post(new UsbNotPresentedEvent());
            return;
        }

        registerReceiver(context);

        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // The system adds its answer to the intent as extras, so it must stay mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        try {
            getUsbManager(context).requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
        } catch (Exception e) {
            Logger.e(TAG, "askForPermission() failed: " + e);
        }
    }

    /**
     * Closes an earlier connection, then opens the device with the given line settings. Values
     * are those of UsbSerialInterface (parity 0 none, 1 odd, 2 even, 3 mark, 4 space).
     */
    public synchronized void connect(Context context, EventBus bus, int baudRate, int dataBits, int stopBits, int parity) {
        disconnect();
        mBus = bus;

        UsbDevice device = getUsbDevice(context);
        if (device == null) {
            getBus().post(new UsbNotPresentedEvent());
            return;
        }

        UsbManager usbManager = getUsbManager(context);
        if (!usbManager.hasPermission(device)) {
            getBus().post(new UsbDeviceRequiredPermission());
            return;
        }

        registerReceiver(context);

        mConnectionThread = new ConnectionThread(getBus(), usbManager, device);
        mConnectionThread.setParameters(baudRate, dataBits, stopBits, parity);
        mConnectionThread.start();
    }

    /**
     * Sends data over the open connection; format 0 means hex text ("0A FF"), any other value the
     * string's own bytes. Without a connection nothing is sent.
     */
    public synchronized void write(String data, int format) {
        if (mConnectionThread != null) {
            mConnectionThread.write(data, format);
        } else {
            Logger.w(TAG, "write() called without a connection");
        }
    }

    public synchronized void disconnect() {
        if (mConnectionThread != null) {
            mConnectionThread.closeConnection();
            mConnectionThread = null;
        }

        if (mReceiverContext != null) {
            try {
                mReceiverContext.unregisterReceiver(mUsbReceiver);
            } catch (Exception e) {
                Logger.e(TAG, "disconnect() failed to unregister: " + e);
            }
            mReceiverContext = null;
        }
    }

    private EventBus getBus() {
        return mBus != null ? mBus : UiBus.getInstance();
    }

    private void registerReceiver(Context context) {
        if (mReceiverContext != null) {
            return;
        }

        mReceiverContext = context.getApplicationContext();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mReceiverContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mReceiverContext.registerReceiver(mUsbReceiver, filter);
        }
    }

    private static UsbManager getUsbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The first device in the system's list, or null when none is attached.
     */
    private static UsbDevice getUsbDevice(Context context) {
        UsbManager usbManager = getUsbManager(context);
        if (usbManager == null) {
            return null;
        }

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices == null || devices.isEmpty()) {
            return null;
        }

        return devices.values().iterator().next();
    }
}
