package com.alnolix.pclservice;

import android.content.Context;

import com.alnolix.pclutilities.SslObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS server for an IP terminal: each terminal that connects on sslPort, with the key of the
 * SslObject, is joined to a plain socket on 127.0.0.1:tcpPort, where the native stack listens, and
 * bytes are copied both ways until either side closes.
 */
public class SslServerThread extends Thread {

    private static final String IP_ADDRESS = "127.0.0.1";

    private final SslObject mSslObject;
    private final int mSslPort;
    private final int mTcpPort;
    /**
     * Volatile since setSocketRunning is called from another thread while run() loops.
     */
    private volatile boolean mSocketRunning = true;
    private volatile ServerSocket mServerSocket;

    public SslServerThread(Context context, SslObject sslObject, int sslPort, int tcpPort) {
        mSslObject = sslObject;
        mSslPort = sslPort;
        mTcpPort = tcpPort;
    }

    public void run() {
        PclService.PclLog.d(BluetoothService.TAG, "SslServerThread %d: Started", mSslPort);
        // The key file stays open until run() leaves this try, which covers the whole accept loop.
        try (InputStream keyStoreFile = new FileInputStream(mSslObject.getKeyStorePath())) {
            char[] password = mSslObject.getKeyStorePassword().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keyStoreFile, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only key managers are supplied, so the server presents the store's key; the null
            // trust managers and random source take the platform defaults.
            sslContext.init(kmf.getKeyManagers(), null, null);
            mServerSocket = sslContext.getServerSocketFactory().createServerSocket(mSslPort);
            while (mSocketRunning) {
                Socket terminal = mServerSocket.accept();
                Socket stack = new Socket(IP_ADDRESS, mTcpPort);
                copy(terminal, stack);
                copy(stack, terminal);
            }
        } catch (IOException | GeneralSecurityException e) {
            PclService.PclLog.d(BluetoothService.TAG, "SslServerThread %d: %s", mSslPort, e);
        }
        // Also reached after setSocketRunning(false) has already closed the socket; closing a
        // ServerSocket a second time has no further effect.
        closeServerSocket();
        PclService.PclLog.d(BluetoothService.TAG, "SslServerThread %d: Ended", mSslPort);
    }

    /**
     * Copies from one socket to the other on a thread of its own; when either side closes, both
     * are closed.
     */
    private static void copy(final Socket from, final Socket to) {
        new Thread() {
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Ends at end of stream; the write passes only the len bytes read, not the
                    // whole buffer.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d(BluetoothService.TAG, "SslServerThread copy: %s", e);
                }
                try {
                    // Closing both sockets makes the opposite copier's read fail or end, so that
                    // thread closes the pair too and both threads finish.
                    from.close();
                    to.close();
                } catch (IOException e) {
                    PclService.PclLog.d(BluetoothService.TAG, "SslServerThread close: %s", e);
                }
            }
        }.start();
    }

    public void setSocketRunning(boolean running) {
        mSocketRunning = running;
        if (!running)
            closeServerSocket();
    }

    private void closeServerSocket() {
        try {
            if (mServerSocket != null)
                mServerSocket.close();
        } catch (IOException e) {
            PclService.PclLog.d(BluetoothService.TAG, "SslServerThread close: %s", e);
        }
    }
}
