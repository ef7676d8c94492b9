/*
 * Polls UsbManager's device list about once a second for the first device that PclUtilities
 * accepts as a terminal, then runs transfer() on it. transfer() opens that device's serial port,
 * starts the service's IP threads and queues every chunk read onto IpTxQueue until cancel() or an
 * error. It then stops the IP threads and closes the port, and the polling resumes. write() and
 * closeUsbSerialPort() are called from other threads through the volatile mPort, which holds the
 * last port opened.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.alnolix.pclutilities.PclUtilities;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * This Thread carries the terminal's byte stream over the USB serial port of the terminal found
 * among UsbManager's devices: every chunk read goes to IpTxQueue and write() sends to the port.
 * When the port closes it is opened again, until cancel().
 */
class UsbThread extends Thread {

    private final BluetoothService mService;
    private volatile UsbSerialPort mPort;
    private volatile boolean mCancelled = false;

    public UsbThread(BluetoothService service) {
        mService = service;
    }

    public void run() {
        PclService.PclLog.d(BluetoothService.TAG, "UsbThread: Started");
        UsbManager usbManager = (UsbManager) mService.getSystemService(Context.USB_SERVICE);
        while (!mCancelled) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (PclUtilities.isIngenicoUsbDevice(device)) {
                    transfer(usbManager, device);
                    // Only one device is served per pass, even if several match.
                    break;
                }
            }
            if (!mCancelled) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    PclService.PclLog.d(BluetoothService.TAG, "UsbThread: Interrupted");
                }
            }
        }
        PclService.PclLog.d(BluetoothService.TAG, "UsbThread: Ended");
    }

    /**
     * Opens the device's port and copies what it reads to IpTxQueue until the port closes.
     */
    private void transfer(UsbManager usbManager, UsbDevice device) {
        UsbSerialPort port = mService.mPclUtil.getUsbSerialPort(device);
        UsbDeviceConnection connection = usbManager.openDevice(device);
        // If either is missing, this device is skipped for the pass, and run() sleeps and rescans.
        if (port == null || connection == null)
            return;
        try {
            port.open(connection);
            mPort = port;
            PclService.PclLog.d(BluetoothService.TAG, "UsbThread: Connected");
            mService.startIpThreads();

            byte[] buffer = new byte[1024];
            while (!mCancelled) {
                // The 1000 ms timeout returns 0 when nothing arrives, so the loop checks
                // mCancelled again at least once a second; only positive lengths are queued.
                int len = port.read(buffer, 1000);
                if (len > 0)
                    mService.IpTxQueue.put(Arrays.copyOf(buffer, len));
            }
        } catch (IOException | InterruptedException e) {
            PclService.PclLog.d(BluetoothService.TAG, "UsbThread: %s", e);
        }
        mService.stopIpThreads();
        closeUsbSerialPort();
    }

    public void write(byte[] buffer) {
        try {
            mPort.write(buffer, 1000);
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "UsbThread write: %s", e);
        }
    }

    public void closeUsbSerialPort() {
        try {
            if (mPort != null)
                mPort.close();
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "UsbThread close: %s", e);
        }
    }

    public void cancel() {
        mCancelled = true;
        interrupt();
        // transfer() also sees mCancelled within one 1000 ms read timeout, so its loop ends either
        // way.
        closeUsbSerialPort();
    }
}
