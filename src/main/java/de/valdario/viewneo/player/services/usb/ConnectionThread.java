/*
 * Opens a USB serial device on its own background thread and reports the outcome as events on an
 * EventBus. The caller builds the thread, calls setParameters, then starts it. run() opens the
 * device, applies the line settings, registers the read, CTS and DSR callbacks and posts
 * UsbReadyEvent, and after that write() reaches the port. Incoming bytes are decoded as UTF-8 and
 * posted as UsbDataReceivedEvent. closeConnection() closes the port and interrupts the thread.
 */
package de.valdario.viewneo.player.services.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import de.valdario.viewneo.player.events.usb.CdcDriverNotWorkingEvent;
import de.valdario.viewneo.player.events.usb.UsbDataReceivedEvent;
import de.valdario.viewneo.player.events.usb.UsbDeviceNotWorkingEvent;
import de.valdario.viewneo.player.events.usb.UsbNotSupportedEvent;
import de.valdario.viewneo.player.events.usb.UsbReadyEvent;
import de.valdario.viewneo.player.utilities.Logger;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;

public class ConnectionThread extends Thread {
    private static final String TAG = ConnectionThread.class.getSimpleName();

    /**
     * A write type of 0 parses the input as hex; any other value sends the string's own bytes.
     */
    private static final int SEND_AS_HEX_STRING = 0;

    private final EventBus mBus;
    private final UsbManager mUsbManager;
    private final UsbDevice mUsbDevice;

    /**
     * Stays null until run() creates it, and write() quietly drops data until then.
     */
    private UsbSerialDevice mSerialPort;

    /**
     * run() reads these values, so setParameters must be called before start(); otherwise every
     * setting is 0.
     */
    private int mBaudRate;
    private int mDataBits;
    private int mStopBits;
    private int mParity;

    /**
     * Each chunk the library delivers becomes its own event, and chunks are not joined into lines
     * or messages.
     */
    private final UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] receivedData) {
            try {
                String text = new String(receivedData, "UTF-8");
                Logger.d(TAG, "onReceivedData() called with: receivedData = [" + text + "]");

                ConnectionThread.this.mBus.post(new UsbDataReceivedEvent(text));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    private final UsbSerialInterface.UsbCTSCallback mCtsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean newState) {
            Logger.d(TAG, "onCTSChanged() called with: state = [" + newState + "]");
        }
    };

    private final UsbSerialInterface.UsbDSRCallback mDsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean newState) {
            Logger.d(TAG, "onDSRChanged() called with: state = [" + newState + "]");
        }
    };

    /**
     * Each null argument is rejected with a message that names it, so a thread is never built
     * without a bus, manager or device.
     */
    public ConnectionThread(EventBus bus, UsbManager usbManager, UsbDevice usbDevice) throws NullPointerException {
        if (bus == null) {
            throw new NullPointerException("Bus parameter is null!");
        }

        if (usbManager == null) {
            throw new NullPointerException("UsbManager parameter is null!");
        }

        if (usbDevice == null) {
            throw new NullPointerException("UsbDevice parameter is null!");
        }

        this.mBus = bus;
        this.mUsbManager = usbManager;
        this.mUsbDevice = usbDevice;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        this.mBaudRate = baudRate;
        this.mDataBits = dataBits;
        this.mStopBits = stopBits;
        this.mParity = parity;
    }

    /**
     * Null or empty input is ignored, and errors from hex parsing or writing are printed rather
     * than thrown to the caller.
     */
    public void write(String input, int type) {
        if (input != null && !input.isEmpty()) {
            try {
                byte[] byteArray;

                if (type == SEND_AS_HEX_STRING) {
                    byteArray = this.hexStringToByteArray(input);
                } else {
                    // getBytes() without an argument uses the platform's default charset.
                    byteArray = input.getBytes();
                }

                if (this.mSerialPort != null) {
                    this.mSerialPort.write(byteArray);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] hexStringToByteArray(String s) {
        Logger.d(TAG, "hexStringToByteArray() called with: text = [" + s + "]");

        // Spaces are removed first, so "0A 1B" becomes "0A1B" and then the bytes {0x0A, 0x1B}.
        s = s.replace(" ", "");

        int len = s.length();

        // With an odd length the last character has no partner: for "ABC" the array has one slot,
        // i=0 yields 0xAB, and i=2 throws at charAt(3), which is caught, so {0xAB} is returned.
        byte[] data = new byte[len / 2];

        try {
            for (int i = 0; i < len; i += 2) {
                // The first digit is the high nibble and the second the low nibble, so "4F" gives
                // (4 << 4) + 15 = 79.
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
            UsbDeviceConnection connection = this.mUsbManager.openDevice(this.mUsbDevice);

            // A null result here means the library has no driver for this device, which leads to
            // UsbNotSupportedEvent below.
            this.mSerialPort = UsbSerialDevice.createUsbSerialDevice(this.mUsbDevice, connection);

            if (this.mSerialPort != null) {
                // The line settings are applied only after open() succeeds.
                if (this.mSerialPort.open()) {
                    this.mSerialPort.setBaudRate(this.mBaudRate);
                    this.mSerialPort.setDataBits(this.mDataBits);
                    this.mSerialPort.setStopBits(this.mStopBits);
                    this.mSerialPort.setParity(this.mParity);
                    this.mSerialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                    this.mSerialPort.read(this.mCallback);
                    this.mSerialPort.getCTS(this.mCtsCallback);
                    this.mSerialPort.getDSR(this.mDsrCallback);

                    // Once this event is posted, write() can reach the open port.
                    this.mBus.post(new UsbReadyEvent());
                } else {
                    // The connection is closed on failure, and a CDC device gets its own event so
                    // callers can tell that driver apart.
                    connection.close();

                    if (this.mSerialPort instanceof CDCSerialDevice) {
                        this.mBus.post(new CdcDriverNotWorkingEvent());
                    } else {
                        this.mBus.post(new UsbDeviceNotWorkingEvent());
                    }
                }
            } else {
                // openDevice returns null when the device cannot be opened, hence the check before
                // closing.
                if (connection != null) {
                    connection.close();
                }

                this.mBus.post(new UsbNotSupportedEvent());
            }
        } catch (Exception e) {
            // Any exception during setup is reported to listeners as UsbDeviceNotWorkingEvent.
            e.printStackTrace();
            this.mBus.post(new UsbDeviceNotWorkingEvent());
        }
    }

    /**
     * Each step has its own try block, so interrupt() still runs when closing the port throws, for
     * example when run() never created it.
     */
    public void closeConnection() {
        try {
            this.mSerialPort.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
