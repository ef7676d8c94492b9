/*
 * Keeps one RFCOMM link open to the terminal at mService.mBtRemoteAddress, connecting again after
 * every loss until cancel(). Each pass creates and connects a socket, sets mBtConnected, starts
 * the service's IP threads, then queues each chunk read onto IpTxQueue. When the read ends or
 * anything throws, the IP threads are stopped, the flag is cleared and the socket is closed,
 * followed by a one-second pause. write() is called from other threads and uses the output stream
 * of the current pass, while closeInStream() forces a reconnect.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This Thread carries the terminal's byte stream over Bluetooth RFCOMM: every chunk read goes to
 * IpTxQueue and write() sends to the terminal. When the link is lost it is connected again, until
 * cancel().
 */
class BluetoothThread extends Thread {

    private final BluetoothService mService;
    private BluetoothSocket mSocket;
    private InputStream mInStream;
    private OutputStream mOutStream;
    /**
     * Volatile because cancel() sets it from another thread while run() checks it between passes.
     */
    private volatile boolean mCancelled = false;

    public BluetoothThread(BluetoothService service) {
        mService = service;
    }

    public void run() {
        PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread: Started");
        while (!mCancelled) {
            try {
                mSocket = mService.mBtAdapter.getRemoteDevice(mService.mBtRemoteAddress)
                        .createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
                mSocket.connect();
                mInStream = mSocket.getInputStream();
                mOutStream = mSocket.getOutputStream();
                mService.mBtConnected = true;
                PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread: Connected");
                mService.startIpThreads();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = mInStream.read(buffer)) > 0) {
                    // Copied to the read length because buffer is reused by the next read while
                    // the queue still holds the chunk; a 300-byte read queues a 300-byte array.
                    mService.IpTxQueue.put(Arrays.copyOf(buffer, len));
                }
            } catch (IOException | InterruptedException e) {
                PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread: %s", e);
            }
            mService.stopIpThreads();
            mService.mBtConnected = false;
            closeSocket();
            if (!mCancelled) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread: Interrupted");
                }
            }
        }
        PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread: Ended");
    }

    public void write(byte[] buffer) {
        try {
            mOutStream.write(buffer);
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread write: %s", e);
        }
    }

    /**
     * Ends the current read, so that the link is connected again.
     */
    public void closeInStream() {
        try {
            if (mInStream != null)
                mInStream.close();
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread closeInStream: %s", e);
        }
        interrupt();
    }

    public void cancel() {
        mCancelled = true;
        interrupt();
        // Closing the socket ends a pending connect or read, which the interrupt alone does not
        // end.
        closeSocket();
    }

    private void closeSocket() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "BluetoothThread close: %s", e);
        }
    }
}
