// Stand-in for felhr UsbSerial (com.felhr.usbserial), written from the project's call sites.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A serial port that talks to no hardware: it keeps its settings, records every write in
 * writtenData(), and hands the data given to receive(byte[]) to the last read callback.
 */
public abstract class UsbSerialDevice implements UsbSerialInterface {

    private static final List<byte[]> sWrittenData = Collections.synchronizedList(new ArrayList<byte[]>());

    private static volatile UsbReadCallback sReadCallback;

    protected final UsbDeviceConnection mConnection;
    private UsbReadCallback mReadCallback;

    protected int mBaudRate;
    protected int mDataBits;
    protected int mStopBits;
    protected int mParity;
    protected int mFlowControl;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        mConnection = connection;
    }

    /**
     * Returns null (unsupported) when the device or the connection is missing.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) return null;

        return new CDCSerialDevice(device, connection);
    }

    /**
     * Every byte array given to write(), in order; the list may be cleared.
     */
    public static List<byte[]> writtenData() {
        return sWrittenData;
    }

    /**
     * Hands data to the callback of the last read() call, as if the device had sent it.
     */
    public static void receive(byte[] data) {
        UsbReadCallback callback = sReadCallback;
        if (callback != null) callback.onReceivedData(data);
    }

    public boolean open() {
        return mConnection != null;
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
    }

    public void setDataBits(int dataBits) {
        mDataBits = dataBits;
    }

    public void setStopBits(int stopBits) {
        mStopBits = stopBits;
    }

    public void setParity(int parity) {
        mParity = parity;
    }

    public void setFlowControl(int flowControl) {
        mFlowControl = flowControl;
    }

    public int read(UsbReadCallback callback) {
        mReadCallback = callback;
        sReadCallback = callback;
        return 0;
    }

    /**
     * No modem lines here, so the callbacks are never called.
     */
    public void getCTS(UsbCTSCallback callback) {
    }

    public void getDSR(UsbDSRCallback callback) {
    }

    public void write(byte[] buffer) {
        sWrittenData.add(buffer.clone());
    }

    public void close() {
        if (sReadCallback == mReadCallback) sReadCallback = null;
        mReadCallback = null;
    }
}
