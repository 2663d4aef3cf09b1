// Stand-in for felhr UsbSerial (com.felhr.usbserial), written from the project's call sites.
package com.felhr.usbserial;

/**
 * Flow control value and callbacks; the project passes its data bits (5-8), stop bits (1, 2, 3 = 1.5)
 * and parity (0 none, 1 odd, 2 even, 3 mark, 4 space) values straight through.
 */
public interface UsbSerialInterface {

    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
