// Stand-in for felhr UsbSerial (com.felhr.usbserial), written from the project's call sites.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class CDCSerialDevice extends UsbSerialDevice {

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}
