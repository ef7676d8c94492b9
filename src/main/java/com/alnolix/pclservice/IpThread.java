package com.alnolix.pclservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * The socket to the native stack: every chunk read from it goes to IpRxQueue and write() sends to
 * it. When the stack closes the socket, MSG_CLOSE_IP tells BluetoothService to close the link.
 */
class IpThread extends Thread {

    private static final String IP_ADDRESS = "127.0.0.1";
    private static final int IP_PORT = 5183;

    private final BluetoothService mService;
    private Socket mSocket;
    private volatile boolean mCancelled = false;

    public IpThread(BluetoothService service) {
        mService = service;
        try {
            mSocket = new Socket(IP_ADDRESS, IP_PORT);
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "IpThread connect: %s", e);
        }
    }

    public void run() {
        PclService.PclLog.d(BluetoothService.TAG, "IpThread: Started");
        try {
            if (mSocket != null) {
                InputStream in = mSocket.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    // A copy of just the bytes read, since buffer is reused.
                    mService.IpRxQueue.put(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException | InterruptedException e) {
            PclService.PclLog.d(BluetoothService.TAG, "IpThread: %s", e);
        }
        // Skipped after cancel(), so a shutdown started by the service does not ask it to close
        // the link again.
        if (!mCancelled) {
            mService.mUpdateHandler.sendEmptyMessage(BluetoothService.MSG_CLOSE_IP);
        }
        PclService.PclLog.d(BluetoothService.TAG, "IpThread: Ended");
    }

    public void write(byte[] buffer) {
        // Without a socket, writes are dropped silently.
        if (mSocket == null)
            return;
        try {
            mSocket.getOutputStream().write(buffer);
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "IpThread write: %s", e);
        }
    }

    public void cancel() {
        mCancelled = true;
        interrupt();
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "IpThread close: %s", e);
        }
    }
}
