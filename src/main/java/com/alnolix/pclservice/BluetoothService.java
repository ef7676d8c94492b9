/*
 * An Android service that links a terminal to the device over Bluetooth, USB or IP, based on the
 * activated companion string that PclUtilities returns for the package and file named in the start
 * intent. A string with three or more "_"-separated parts starts the IP path: a
 * SendConnectIpTerminals task and, when SSL is requested, two SslServerThreads. Any other string
 * starts a UsbThread or a BluetoothThread. The Bluetooth path may first ask the user to enable the
 * adapter. BluetoothThread and UsbThread call startIpThreads. IpTxThread then moves packets from
 * IpTxQueue to IpThread, and IpRxThread moves packets from IpRxQueue to the Bluetooth or USB
 * thread. onDestroy cancels every thread and unregisters every receiver it registered.
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;

public class BluetoothService extends Service {
    static final String TAG = "PCLSERVICELIB_2.07.00";

    BluetoothAdapter mBtAdapter = null;
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final int REQUEST_ENABLE_BT = 1;
    /**
     * 1 once the adapter is known to be on, 0 while waiting for the user to enable it;
     * startBtThread starts nothing unless it is 1.
     */
    private int mBtEnabled;
    /**
     * Lets onDestroy unregister mBtReceiver only if it was registered, since unregistering an
     * unknown receiver throws IllegalArgumentException.
     */
    private boolean mBtReceiverRegistered = false;
    /**
     * Covers both networkInfoReceiver and stateReceiver, which onStartCommand always registers
     * together.
     */
    private boolean mNetworkInfoReceiverRegistered = false;
    /**
     * Null when the pairing file is missing or short, or when it names no bonded device.
     */
    String mBtRemoteAddress;

    /**
     * Defaults that the PACKAGE_NAME and FILE_NAME extras replace; because the fields are static,
     * a replacement stays in place for later service instances in the same process.
     */
    private static String mPackageName = "com.alnolix.btpairing";
    private static String mFileName = "pairing_addr.txt";
    PclUtilities mPclUtil;
    String mActivatedCompanion;
    /**
     * Replaced on each startIpThreads call with a count of 2, one for IpTxThread and one for
     * IpRxThread.
     */
    CountDownLatch mLatch;

    private SendConnectIpTerminals mIpSendConnectTask = null;

    public static final String ACTION_USB_DEVICE_ATTACHED = "com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED";

    /**
     * Fair SynchronousQueues built in onCreate have no capacity, so each put blocks until the
     * matching relay thread takes the packet.
     */
    BlockingQueue<byte[]> IpTxQueue;
    BlockingQueue<byte[]> IpRxQueue;

    /**
     * These stay null until their path is started; teardown code checks each one for null before
     * using it.
     */
    BluetoothThread mBtThread = null;
    IpThread mIpThread = null;
    IpTxThread mIpTxThread = null;
    IpRxThread mIpRxThread = null;
    UsbThread mUsbThread = null;

    boolean mBtConnected;
    static final int NOTIFICATION_BLUETOOTH = 0;

    /**
     * On this message the handler closes the Bluetooth input stream, or the USB serial port if
     * there is no Bluetooth thread.
     */
    protected static final int MSG_CLOSE_IP = 0x1338;

    private static final String SSL_PROPERTIES_FILENAME = "ssl.properties";

    /**
     * Ports are paired per server: ipcomthread gets SSL_PORT_2 with TCP_PORT_2, and recservthread
     * gets SSL_PORT_1 with TCP_PORT_1.
     */
    private static final int TCP_PORT_1 = 5182;// TCP port for Restor Stay sockets
    private static final int TCP_PORT_2 = 5181;
    private static final int SSL_PORT_1 = 5186;// SSL port for Restor Stay sockets
    private static final int SSL_PORT_2 = 5188;
    /**
     * Static, so they outlive a single service instance; onDestroy stops them with
     * setSocketRunning(false).
     */
    public static SslServerThread ipcomthread = null;
    public static SslServerThread recservthread = null;
    public enum Status {
        NO_BLUETOOTH_ADAPTER, NO_BLUETOOTH_PAIRED_DEVICE, BLUETOOTH_CONNECTED, BLUETOOTH_DISCONNECTED, BLUETOOTH_CONNECTION_FAILED,
    }

    /**
     * Registered only when onStartCommand finds the adapter off. States other than STATE_ON are
     * ignored, and the receiver stays registered until onDestroy.
     */
    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Bluetooth adapter state
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (BluetoothAdapter.STATE_ON == state) {
                    mBtEnabled = 1;
                    // The address is known only once the adapter is on.
                    mBtRemoteAddress = getBluetoothAddress();
                    startBtThread();
                }
            }
        }
    };

    /**
     * Each time Wi-Fi reports a connection, the broadcast address is recomputed, because the new
     * network may have a different subnet.
     */
    private final BroadcastReceiver networkInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.wifi.STATE_CHANGE")) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.isConnected()) {
                    PclService.PclLog.d(TAG, String.format("wifi connected now!!!!!"));
                    InetAddress ia = getBroadcastAdress(getApplicationContext());
                    mIpSendConnectTask.setBroadcastAdress(ia);
                }
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state string other than "CONNECTED" is treated as disconnected.
            String state = intent.getStringExtra("state");
            if (mIpSendConnectTask != null) {
                if (state.equals("CONNECTED")) {
                    mIpSendConnectTask.setPclIsConnected(true);
                } else
                    mIpSendConnectTask.setPclIsConnected(false);
            }
        }
    };

    /**
     * Handler() binds to the looper of the thread that builds the service, so handleMessage runs
     * on that thread.
     */
    Handler mUpdateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CLOSE_IP) {
                // Bluetooth takes precedence; if neither thread exists the message has no effect.
                if (mBtThread != null) {
                    mBtThread.closeInStream();
                } else if (mUsbThread != null) {
                    mUsbThread.closeUsbSerialPort();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        PclService.PclLog.d(TAG, "onCreate(BluetoothService)");
        // Fair mode serves waiting threads in FIFO order.
        IpTxQueue = new SynchronousQueue<byte[]>(true);
        IpRxQueue = new SynchronousQueue<byte[]>(true);
    }

    @Override
    public void onDestroy() {
        PclService.PclLog.d(TAG, "onDestroy(BluetoothService)");
        if (ipcomthread != null) {
            ipcomthread.setSocketRunning(false);
        }

        if (recservthread != null) {
            recservthread.setSocketRunning(false);
        }

        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        if (mBtThread != null && mBtThread.isAlive()) {
            mBtThread.cancel();
        }
        // Only the USB thread is joined after cancel, so onDestroy waits for it to finish. If the
        // wait is interrupted, the trace is printed and teardown continues.
        if (mUsbThread != null && mUsbThread.isAlive()) {
            mUsbThread.cancel();
            try {
                mUsbThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
            
        if (mIpThread != null && mIpThread.isAlive()) {
            mIpThread.cancel();
        }
        if (mIpTxThread != null && mIpTxThread.isAlive()) {
            mIpTxThread.cancel();
        }
        if (mIpRxThread != null && mIpRxThread.isAlive()) {
            mIpRxThread.cancel();
        }
        if (mBtReceiverRegistered) {
            unregisterReceiver(mBtReceiver);
        }
        if (mNetworkInfoReceiverRegistered) {
            unregisterReceiver(networkInfoReceiver);
            unregisterReceiver(stateReceiver);
        }
        if (mIpSendConnectTask != null) {
            mIpSendConnectTask.quit();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is only logged and starts nothing.
        if (intent != null) {
            PclService.PclLog.d(TAG, "onStartCommand(BluetoothService)");

            String pkg_name = intent.getStringExtra("PACKAGE_NAME");
            if (pkg_name != null) {
                mPackageName = pkg_name;
            }

            String file_name = intent.getStringExtra("FILE_NAME");

            boolean isSSL = intent.getBooleanExtra("IS_SSL", false);

            // Read whether or not IS_SSL is set, but used only on the IP path when isSSL is true.
            SslObject ssl_obj = (SslObject) intent.getSerializableExtra("SSL_OBJECT");
            if (file_name != null) {
                mFileName = file_name;
            }
            PclService.PclLog.d(TAG, "onStartCommand(BluetoothService):" + mPackageName + "/" + mFileName);

            mPclUtil = new PclUtilities(this, mPackageName, mFileName);

            // retrieving activated companion
            mActivatedCompanion = mPclUtil.getActivatedCompanion();
            if (mActivatedCompanion != null && !mActivatedCompanion.isEmpty()) {
                PclService.PclLog.d(TAG, "onStartCommand(BluetoothService): activated = " + mActivatedCompanion);
                String deviceData[] = mActivatedCompanion.split("_");
                if (deviceData.length > 2) { // IP Terminal
                    if (!deviceData[1].equals("255.255.255.255")) {
                        InetAddress ia = getBroadcastAdress(getApplicationContext());
                        mIpSendConnectTask = new SendConnectIpTerminals(deviceData[0], deviceData[2].toLowerCase(), getApplicationContext(), isSSL, ia);

                        // The receivers are registered before the task runs, so Wi-Fi and state
                        // updates reach it from the start.
                        registerReceiver(networkInfoReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
                        registerReceiver(stateReceiver, new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED"));
                        mNetworkInfoReceiverRegistered = true;
                        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
                        // instead of waiting in the serial executor.
                        mIpSendConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                    if (isSSL) {
                        // start server in push
                        if (ssl_obj != null) {
                            ipcomthread = new SslServerThread(getApplicationContext(), ssl_obj, SSL_PORT_2, TCP_PORT_2);
                            ipcomthread.start();

                            // set para of server for RESTOR STAY
                            recservthread = new SslServerThread(getApplicationContext(), ssl_obj, SSL_PORT_1, TCP_PORT_1);
                            recservthread.start();
                        } else {
                            // A null SslObject produces only a printed stack trace; no server is
                            // started and the service keeps running.
                            try {
                                throw new Exception("SslObject must not be null");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A companion without ':' at index 2 is handled as USB, and the early return
                    // skips all Bluetooth setup.
                    if (!(mActivatedCompanion.charAt(2) == ':')) {
                        PclService.isUsbBt = true;
                        startUsbThread();
                        return super.onStartCommand(intent, flags, startId);
                    }
                    PclService.isUsbBt = true;
                    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Called before the adapter check; with the adapter disabled this returns
                    // null, which is why mBtReceiver reads the address again.
                    mBtRemoteAddress = getBluetoothAddress();
                    // A device without a Bluetooth adapter starts nothing and reports nothing.
                    if (mBtAdapter != null) {
                        if (!mBtAdapter.isEnabled()) {
                            mBtEnabled = 0;
                            IntentFilter btIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                            registerReceiver(mBtReceiver, btIntentFilter);
                            mBtReceiverRegistered = true;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service context.
                            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(enableBtIntent);
                        } else {
                            mBtEnabled = 1;
                            startBtThread();
                        }
                    }
                }

            }

        } else {
            PclService.PclLog.d(TAG, "onStartCommand(BluetoothService): Intent is NULL!!!!");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * DhcpInfo stores each address as an int with the first octet in the low byte. The loop
     * therefore takes bytes from least significant upward to get network order.
     */
    private InetAddress getBroadcastAdress(Context c) {

        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);

        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        byte[] quads = new byte[4];

        for (int k = 0; k < 4; k++)

            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

        try {

            // With a four-byte array, getByAddress does not throw, so the null return is not
            // reached here.
            return InetAddress.getByAddress(quads);

        } catch (UnknownHostException e) {

            Log.i(getClass().getName(), "Error:" + e);

            return null;

        }

    }

    /**
     * Create and start the Bluetooth communication Thread. Threads are used to
     * handle the communication between the application and the Bluetooth
     * terminal.
     */
    private void startBtThread() {
        // Both conditions must hold; otherwise no thread is created and mBtThread keeps its
        // previous value.
        if ((mBtAdapter != null) && (mBtEnabled == 1)) {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        }
    }

    /**
     * Create and start the USB communication Thread. Threads are used to handle
     * the communication between the application and the USB terminal.
     */
    private void startUsbThread() {
        PclService.PclLog.d(TAG, "startUsbThread");
        mUsbThread = new UsbThread(this);
        mUsbThread.start();

    }

    /**
     * Starts the IP side that bridges the link to the native stack and waits until IpTxThread and
     * IpRxThread run. BluetoothThread and UsbThread call it once their link is up.
     */
    void startIpThreads() throws InterruptedException {
        // The latch is created before the threads start so their countDown calls hit this latch.
        // await returns once IpTxThread and IpRxThread have both begun running; IpThread is not
        // counted.
        mLatch = new CountDownLatch(2);
        mIpThread = new IpThread(this);
        mIpThread.start();
        mIpTxThread = new IpTxThread(IpTxQueue);
        mIpTxThread.start();
        mIpRxThread = new IpRxThread(IpRxQueue);
        mIpRxThread.start();
        mLatch.await();
    }

    /**
     * Stops the IP side when the link it serves is down.
     */
    void stopIpThreads() {
        // Threads are interrupted but not joined or cleared, so a later call interrupts
        // already-finished threads, which has no effect.
        if (mIpThread != null) {
            mIpThread.cancel();
        }
        if (mIpTxThread != null) {
            mIpTxThread.cancel();
        }
        if (mIpRxThread != null) {
            mIpRxThread.cancel();
        }
    }

    /**
     * return Bluetooth device address
     * 
     * @return String value as Bluetooth device address
     */
    String getBluetoothAddress() {
        // Reads a 17-character address from a file in the named package's private storage. It
        // returns that address only when the adapter is enabled and a bonded device reports
        // exactly the same string (case-sensitive). Every failure returns null.
        boolean terminalFound = false;
        String strBtAddress = null;
        int bytesToRead = 17;
        char[] mac = new char[bytesToRead];
        Context c = null;

        try {
            c = createPackageContext(mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        FileInputStream is;
        try {
            is = c.openFileInput(mFileName);

            if (is == null) {
                return null;
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        InputStreamReader reader = new InputStreamReader(is);
        try {
            // A single read must return all 17 characters, for example "00:11:22:33:44:55"; a
            // shorter file or a short read gives null.
            int bytesRead = reader.read(mac);
            reader.close();
            if (bytesRead != bytesToRead) {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        strBtAddress = new String(mac, 0, mac.length);

        // With no adapter, or the adapter off, terminalFound stays false and the method returns
        // null even if the file is valid.
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {
            // get a list of paired devices
            Set<BluetoothDevice> btDevices = mBtAdapter.getBondedDevices();
            // if the list is not empty
            if (btDevices.size() > 0) {
                // search paired Bluetooth terminals
                for (BluetoothDevice btDevice : btDevices) {
                    if (btDevice.getAddress().equals(strBtAddress)) {
                        terminalFound = true;
                        break;
                    }
                }
            }
        }
        if (!terminalFound) {
            return null;
        }

        PclService.PclLog.d(TAG, String.format("strBtAddress=%s", strBtAddress));

        return strBtAddress;
    }

    /**
     * this Thread copies packets from the Tx queue to IP
     * 
     */
    class IpTxThread extends Thread {

        private BlockingQueue<byte[]> privIpTxQueue;

        public IpTxThread(BlockingQueue<byte[]> queue) {
            this.privIpTxQueue = queue;
        }

        public void run() {
            PclService.PclLog.d(TAG, "IpTxThread: Started");
            // Counted down before the first take, so startIpThreads can return while this thread
            // is still idle.
            mLatch.countDown();
            try {
                PclService.PclLog.d(TAG, String.format("IpTxQueue wait"));
                while (true) {
                    // take blocks until a producer hands over a packet; a zero-length array is the
                    // stop signal.
                    byte[] pack = privIpTxQueue.take();
                    if (pack.length <= 0) {
                        break; // Time to stop the task
                    }
                    // Reads the mIpThread field for each packet, so whichever IpThread is current
                    // at that moment receives it.
                    mIpThread.write(pack);
                }
            } catch (InterruptedException e) {
                PclService.PclLog.d(TAG, "IpTxThread: Interrupted");
            }
            PclService.PclLog.d(TAG, "IpTxThread: Ended");
        }

        /**
         * Cancel the reception collection.
         */
        public void cancel() {
            // Interrupting breaks the blocking take with InterruptedException, which ends run.
            interrupt();
        }
    }

    /**
     * this Thread copies packets from the Rx queue to the Bluetooth or USB device
     * 
     */
    class IpRxThread extends Thread {

        private BlockingQueue<byte[]> privIpRxQueue;

        public IpRxThread(BlockingQueue<byte[]> queue) {
            this.privIpRxQueue = queue;
        }

        public void run() {
            PclService.PclLog.d(TAG, "IpRxThread: Started");
            mLatch.countDown();
            try {
                PclService.PclLog.d(TAG, String.format("IpRxThread wait"));
                while (true) {
                    byte[] pack = privIpRxQueue.take();
                    if (pack.length <= 0) {
                        break; // Time to stop the task
                    }
                    // The Bluetooth thread is preferred; with neither thread present the packet is
                    // dropped.
                    if (mBtThread != null)
                        mBtThread.write(pack);
                    else if (mUsbThread != null)
                        mUsbThread.write(pack);

                }
            } catch (InterruptedException e) {
                PclService.PclLog.d(TAG, "IpRxThread: Interrupted");
            }
            PclService.PclLog.d(TAG, "IpRxThread: Ended");
        }

        /**
         * Cancel the reception collection.
         */
        public void cancel() {
            // Same mechanism as IpTxThread.cancel: the interrupt ends the blocked take.
            interrupt();
        }
    }

}
