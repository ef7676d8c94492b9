/*
 * Android service that exposes a connected terminal's functions by wrapping JNI methods from the
 * native libraries loaded when the class is initialised: printing, barcode reading, transactions,
 * messaging, TMS parameters, and time and power control. Binding or starting the service runs
 * start(). It resolves the activated companion name, starts either a BluetoothService or a serial
 * path, then calls startServiceC and sets mServiceRunning, and almost every public API method
 * returns false until that flag is set. The should* entry points hand each request to a static
 * Handler and block on mHandlerSync until the registered IPclServiceCallback answers or five
 * seconds pass. Signature capture adds a Timer-driven timeout over shared static fields. Most
 * state is static, so all instances share the running flags, callback slot, handler reply and log
 * settings, while PclLog mirrors enabled messages to logcat and a rotating file.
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
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IPclService. LocalBinder hands out this object itself, so same-process clients call
 * these methods directly on their own threads.
 */
public class PclService extends Service implements IPclService {

    /**
     * Called once per start, from start() or WaitThread, after the transport has been started. It
     * receives the log flag plus the IP and SSL choices parsed from the companion name, and the
     * returned string is ignored.
     */
    private native String startServiceC(boolean enable_debug, boolean isIpTerminal, boolean isSsl);

    /**
     * Called from onDestroy only while mServiceRunning is true, before the BluetoothService is
     * stopped and before StopPCLFromJNI runs.
     */
    private native String stopServiceC();

    private native boolean serverStatusC(byte[] status);

    private native boolean powerOffTerminalC(int mode);

    private native boolean openBarcodeC(int inactivityTo, byte[] status);

    private native boolean closeBarcodeC(byte[] status);

    private native boolean openPrinterC(byte[] status);

    private native boolean closePrinterC(byte[] status);

    private native boolean printTextC(byte[] text, byte[] status);

    /**
     * Takes a buffer plus an explicit byte count. printBitmap passes a rewound direct buffer with
     * width as the count, and printBitmapObject passes BitmapConvertor's buffer with its capacity
     * as the count.
     */
    private native boolean printBitmapC(ByteBuffer bitmap, int size, byte[] status);

    private native boolean getTerminalInfoC(byte[] info);

    private native boolean getTerminalTimeC(byte[] time);

    private native boolean setTerminalTimeC(byte[] time);

    private native boolean getTerminalComponentsC(String filePath);

    private native boolean inputSimulC(byte[] scenario);

    private native boolean launchM2OSShortcutC(byte[] status);

    private native boolean resetTerminalC(int mode);

    private native boolean sendMessageC(byte[] message, int length, int[] status);

    /**
     * The Java wrappers for sending and receiving pass the whole array length as the length
     * argument. receiveMessage logs status[0] as the length after this call returns.
     */
    private native boolean receiveMessageC(byte[] message, int length, int[] status);

    private native boolean flushMessagesC();

    /**
     * Public, unlike most natives here, so a direct call bypasses the mServiceRunning check that
     * encodeConnectRequest adds.
     */
    public native boolean encodeConnectRequestC(int mode, byte[] request, byte[] response, int request_length,
                                                int response_length, byte[] encode_buffer, int[] encode_size);

    private native boolean getFullSerialNumberC(byte[] serialno);

    private native boolean storeLogoC(String name, int visa, ByteBuffer bmp, int bmpSize, byte[] status);

    private native boolean printLogoC(String name, byte[] status);

    private native boolean getPrinterStatusC(byte[] status);

    private native boolean setPrinterFontC(byte[] name, byte[] status);

    private native boolean doUpdateC(byte[] status);

    private native boolean setBacklightLockC(int mode, byte[] status);

    private native boolean getBatteryLevelC(int[] result);

    private native void enableLogC(boolean active);

    // Transaction API
    private native boolean doTransactionC(byte[] transactionIn, byte[] transactionOut);

    /**
     * Extended form of doTransactionC. Besides the packed in and out records it takes flags, a
     * poiData block with its size, and an output buffer whose size travels in a one-element long
     * array.
     */
    private native boolean doTransactionExC(byte[] transactionIn, byte[] transactionOut,
                                            int flags,
                                            byte[] poiData, long poiDataSize,
                                            byte[] outBuffer, long[] outBufferSize);

    private native boolean bcrStartScanC(byte[] status);

    private native boolean bcrStopScanC(byte[] status);

    private native boolean bcrSetReaderModeC(int mode, byte[] status);

    private native boolean bcrSetIlluminationModeC(int mode, byte[] status);

    private native boolean bcrSetIlluminationLevelC(int level, byte[] status);

    private native boolean bcrSetLightingGoalC(int volume, byte[] status);

    private native boolean bcrSetGoodScanBeepC(int beep, byte[] status);

    private native boolean bcrEnableTriggerC(int enable, byte[] status);

    private native boolean bcrSetImagerModeC(int mode, byte[] status);

    private native boolean bcrSetBeepC(int frequency, int duration, byte[] status);

    private native boolean bcrSetLightingModeC(int mode, byte[] status);

    private native boolean bcrSoftResetC(byte[] status);

    private native boolean bcrEnableSymbologiesC(int[] symbologies, int size, byte[] status);

    private native boolean bcrDisableSymbologiesC(int[] symbologies, int size, byte[] status);

    private native boolean getFirmwareVersionC(byte[] version, int size);

    private native boolean bcrSetNonVolatileModeC(int mode, byte[] status);

    private native boolean bcrSetSettingsVersionC(byte[] version, byte[] status);

    private native boolean bcrGetSettingsVersionC(byte[] version, int size);

    // TMS
    private native boolean readTmsParamC(StringBuffer resource_id, StringBuffer tms_host_url, StringBuffer ftp_host_url, StringBuffer[] ssl_profiles, StringBuffer current_ssl_profile, byte[] status);

    private native boolean writeTmsParamC(String resource_id, String tms_host_url, String ftp_host_url, String current_ssl_profile, byte[] status);

    /**
     * serial_path is null on the Bluetooth route and the first space-separated token of the
     * companion name on the /dev/ route. is_llt is true only when that name equals LLT exactly.
     */
    public native void StartPCLFromJNI(boolean enable_debug, boolean is_llt, String serial_path);

    /**
     * Called from onDestroy whenever the service had been started, even if mServiceRunning never
     * became true.
     */
    public native void StopPCLFromJNI();

    public native int SetExchangeWaitTime1us(int param);

    /**
     * Wrapped by addDynamicBridge and addDynamicBridgeLocal, which return the int unchanged and
     * skip the running check.
     */
    public native int AddDynamicBridge(int handle, int option_flag);

    public native int AddDynamicBridgeLocal(int handle, int option_flag);

    /**
     * Log tag for every PclLog call in this class and its nested classes. It is package-private,
     * so other classes in the package can reuse it.
     */
    static final String TAG = "PCLSERVICELIB_2.07.00";
    /**
     * Returned as is by getAddonVersion, whether or not the native service runs.
     */
    private static final String ADDON_VERSION = "1.17.00";

    /**
     * Charset codes compared with TextObject.getCharset() in the MSG_PRINT_TEXT case. Codes 0 to
     * 13 each have a case there, and any other value falls to the default branch.
     */
    private static final int ISMP_CHARSET_USA = 0;
    private static final int ISMP_CHARSET_FRANCE = 1;
    private static final int ISMP_CHARSET_GERMANY = 2;
    private static final int ISMP_CHARSET_UK = 3;
    private static final int ISMP_CHARSET_DENMARK1 = 4;
    private static final int ISMP_CHARSET_SWEDEN = 5;
    private static final int ISMP_CHARSET_ITALY = 6;
    private static final int ISMP_CHARSET_SPAIN1 = 7;
    private static final int ISMP_CHARSET_JAPAN = 8;
    private static final int ISMP_CHARSET_NORWAY = 9;
    private static final int ISMP_CHARSET_DENMARK2 = 10;
    private static final int ISMP_CHARSET_SPAIN2 = 11;
    private static final int ISMP_CHARSET_LATIN_AMERICA = 12;
    private static final int ISMP_CHARSET_UTF8 = 13;
    private static final byte EMPTY_CHARACTER_CODE = ' ';

    /**
     * Bit tested in the printer status byte by isPrinterBatteryLow; when set, the battery is
     * reported low.
     */
    private static final int PRINTER_BAT_LOW = 0x0080;

    /**
     * Bit tested in the same status byte by isPrinterConnected; when set, the printer is reported
     * as not connected.
     */
    private static final int CONNECT_KO = 0x0040;

    /**
     * Single callback slot shared by all instances. registerCallback replaces it, and each Handler
     * case checks it for null, replying 1 when it is empty.
     */
    private static IPclServiceCallback mCallbacks;
    private static Bitmap mSignatureCaptureBitmap;
    /**
     * Volatile because getSignatureCaptureResult polls it from another thread. 255 means a capture
     * is pending. submitSignatureWithImage sets 0 with a bitmap and 1 without, the timeout sets 1,
     * and setSignatureCaptureResult stores any value it is given.
     */
    private static volatile int mSignatureCaptureResult;
    /**
     * Guarded by mWaitingForSignatureLock. It is true from getSignatureCapture until the first of
     * setSignatureCaptureResult, submitSignatureWithImage or the timeout check clears it, so only
     * that first outcome is recorded.
     */
    private static boolean mWaitingForSignature;
    /**
     * Set in onCreate. logToFile does nothing while it is null, and the broadcast helpers send
     * their intents through it.
     */
    private static Context mContext;
    /**
     * Ordinal of the last font accepted by setPrinterFont. printText chooses its encoding from it,
     * starting from ISO-8859-15.
     */
    private static int mPrinterFont = Fonts.ISO8859_15.ordinal();
    public static boolean isUsbBt = false;
    static final Object mWaitingForSignatureLock = new Object();

    /**
     * Gates all PclLog output. start() overwrites it from the ENABLE_LOG extra, enableDebugLog
     * changes it later, and it is passed to the native start calls.
     */
    private static boolean mLogEnabled = true;
    /**
     * Action used by both barcodeEvent and barcodeEventExt; only the latter adds
     * EXTRA_BARCODE_SYMBOLOGY.
     */
    private static final String ACTION_BARCODE_EVENT = "com.alnolix.pclservice.action.BARCODE_EVENT";
    private static final String EXTRA_BARCODE = "barcode";

    private static final String ACTION_BARCODE_CLOSED = "com.alnolix.pclservice.action.BARCODE_CLOSED";

    private static final String EXTRA_BARCODE_SYMBOLOGY = "barcode_symbology";

    /**
     * Inactivity value passed to openBarcodeC when openBarcode is called without one.
     */
    private static final int DEFAULT_BARCODE_INACTIVITY_TO = 60000;
    /**
     * Upper bound in milliseconds for each should* wait on mHandlerSync. getSignatureCapture adds
     * it to the caller's timeout.
     */
    private static final int CALLBACK_DEFAULT_TIMEOUT_MS = 5000;

    /**
     * Timer of the current signature capture. Each getSignatureCapture call replaces it, and
     * whichever path ends the wait cancels it.
     */
    private static Timer timeoutCheck;
    /**
     * Uptime at the start of the current capture and its timeout in milliseconds, compared by
     * checkSignatureTimeout on the Timer thread.
     */
    private long mStartTime;
    private long mTimeout;

    /**
     * Message codes for mHandler. Each should* method posts one, and the matching case replies
     * through mHandlerResult.
     */
    private static final int MSG_FEED_PAPER = 1;
    private static final int MSG_CUT_PAPER = 2;
    private static final int MSG_PRINT_TEXT = 3;
    private static final int MSG_PRINT_IMAGE = 4;
    private static final int MSG_SIGN = 5;
    private static final int MSG_ADD_SIGNATURE = 6;
    private static final int MSG_START_RECEIPT = 7;
    private static final int MSG_END_RECEIPT = 8;

    static final int MSG_SIGNATURE_RESULT = 1;
    private final static int SIGNATURE_ACTIVITY = 1;

    /**
     * Mode bits read by the Handler: 0x0010 or 0x0002 set height, 0x0020 or 0x0004 set width, and
     * 0x0080 sets underline. The double-size bit wins when both bits of a pair are set.
     */
    private static final int MODE_DOUBLE_HEIGHT = 0x0010;
    private static final int MODE_QUAD_HEIGHT = 0x0002;
    private static final int MODE_DOUBLE_WIDTH = 0x0020;
    private static final int MODE_QUAD_WIDTH = 0x0004;
    private static final int MODE_UNDERLINED = 0x0080;

    /**
     * Reply slot of the Handler handshake, written and read only under mHandlerSync. The waiting
     * method presets it before posting: 1 for the should* methods, -1 for signature capture.
     */
    private static int mHandlerResult;
    private static final Object mHandlerSync = new Object();

    // Set in start()
    private static boolean mServiceStarted = false;
    /**
     * Static, so it spans instances. It becomes true once a companion name was found and the
     * transport start begins, returns to false in onDestroy, and is checked first by most public
     * API methods.
     */
    private static boolean mServiceRunning = false;

    /**
     * System handles cached in onCreate for getSerialNumber, getConnectionStatus,
     * getSimCardNumber, getBluetoothInfo and the signature size clamp.
     */
    private static String mstrAndroidId;
    private static WifiManager mWifiMgr;
    private static TelephonyManager mTelMgr;
    private static BluetoothAdapter mBtAdapter;
    private static WindowManager mWindowMgr;

    /**
     * Intent extras read in start() and forwarded to PclUtilities and to the BluetoothService
     * intent; null when the extras are absent.
     */
    private String mPackageName = null;
    private String mFileName = null;

    /**
     * Serialises log appends and rotation across every thread that logs.
     */
    public static final Object mFileLock = new Object();
    /**
     * Serializable value of the SSL_OBJECT extra, forwarded untouched to BluetoothService.
     */
    private SslObject sslObj = null;


    static {
        // Loaded in this order when the class is first initialised. A missing library raises
        // UnsatisfiedLinkError and aborts class initialisation.
        System.loadLibrary("tlvtree");
        System.loadLibrary("pcltools");
        System.loadLibrary("pclnetwork");
        System.loadLibrary("pclapi");
    }

    /**
     * Any nonzero native return becomes true, so 0 is the only failure value seen here. Unlike
     * most wrappers, it does not check mServiceRunning.
     */
    public boolean setexchangeWaitTime1us(int userTime) {
        PclLog.d(TAG, "Java:setexchangeWaitTime1us");
        int ret_value = SetExchangeWaitTime1us(userTime);
        return ret_value != 0;
    }

    /**
     * Binder for same-process clients: getService returns this service object itself.
     */
    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // start() returns at once after its first successful run, so repeated binds and start
        // commands do not restart the link.
        start(intent);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same guarded start as onBind. The return value keeps the base class's restart policy.
        start(intent);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Static Handler built with the no-argument constructor, so it runs on the Looper of the
     * thread that initialised this class. Each case writes mHandlerResult and notifies under
     * mHandlerSync, which releases the should* caller blocked in wait: 0 once the callback was
     * called, 1 when none is registered.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int res;
            switch (msg.what) {
                case MSG_FEED_PAPER:
                    PclLog.d(TAG, String.format("MSG_FEED_PAPER %d", msg.arg1));
                    if (mCallbacks != null) {
                        // The callback runs on the Handler's thread. Its return is not read, so 0
                        // only means the call returned.
                        mCallbacks.shouldFeedPaper(msg.arg1);
                        res = 0;
                    } else {
                        res = 1;
                    }
                    // The notify can only land while the poster is inside wait, because the poster
                    // holds mHandlerSync from before sendMessage until wait releases it.
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                case MSG_CUT_PAPER:
                    PclLog.d(TAG, "MSG_CUT_PAPER");
                    if (mCallbacks != null) {
                        mCallbacks.shouldCutPaper();
                        res = 0;
                    } else {
                        res = 1;
                    }
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                case MSG_PRINT_TEXT: {
                    PclLog.d(TAG, "MSG_PRINT_TEXT");
                    // Unpacks the request built by shouldPrintText. The scaling and underline
                    // bytes below come from its mode flags.
                    TextObject txtObj = (TextObject) msg.obj;
                    byte font = txtObj.getFont();
                    byte justif = txtObj.getJustification();
                    char mode = txtObj.getMode();
                    byte bold = txtObj.getBold();
                    int height = 1;
                    int width = 1;
                    byte underlined = 0;

                    // Double height is tested first, so a mode with both height bits set prints at
                    // height 2. With neither bit set, height stays 1.
                    if ((mode & MODE_DOUBLE_HEIGHT) == MODE_DOUBLE_HEIGHT) {
                        height = 2;
                    } else if ((mode & MODE_QUAD_HEIGHT) == MODE_QUAD_HEIGHT) {
                        height = 4;
                    }

                    // Width follows the same rule. Mode 0x0024 gives width 2 because 0x0020 wins,
                    // and 0x0004 alone gives 4.
                    if ((mode & MODE_DOUBLE_WIDTH) == MODE_DOUBLE_WIDTH) {
                        width = 2;
                    } else if ((mode & MODE_QUAD_WIDTH) == MODE_QUAD_WIDTH) {
                        width = 4;
                    }

                    // Example: mode 0x0090 yields height 2, width 1 and underlined 1.
                    if ((mode & MODE_UNDERLINED) == MODE_UNDERLINED) {
                        underlined = 1;
                    }

                    // Java charset name used to decode the raw bytes for shouldPrintText. Every
                    // case of the switch below overwrites this initial value.
                    String charmap = "iso-8859-15";
                    switch (txtObj.getCharset()) {
                        case ISMP_CHARSET_USA:
                            charmap = "iso-8859-1";
                            break;
                        case ISMP_CHARSET_FRANCE:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_GERMANY:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_UK:
                            charmap = "iso-8859-1";
                            break;
                        case ISMP_CHARSET_DENMARK1:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_SWEDEN:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_ITALY:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_SPAIN1:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_JAPAN:
                            charmap = "utf-8";
                            break;
                        case ISMP_CHARSET_NORWAY:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_DENMARK2:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_SPAIN2:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_LATIN_AMERICA:
                            charmap = "iso-8859-15";
                            break;
                        case ISMP_CHARSET_UTF8:
                            charmap = "utf-8";
                            break;
                        // Codes outside 0 to 13 leave the name empty, and the branch below then
                        // uses UTF-8.
                        default:
                            charmap = "";
                            break;
                    }
                    if (mCallbacks != null) {
                        // Both branches first pass the raw bytes with their original charset code,
                        // then a decoded String, so a callback can use either form.
                        if (charmap.isEmpty()) {
                            charmap = "utf-8";
                            try {
                                mCallbacks.shouldPrintRawText(txtObj.getText(), txtObj.getCharset(), font, justif, (byte) width, (byte) height, underlined, bold);
                                mCallbacks.shouldPrintText(new String(txtObj.getText(), charmap), font, justif, (byte) width, (byte) height, underlined, bold);
                                res = 0;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                res = 1;
                            }

                        } else {
                            try {
                                mCallbacks.shouldPrintRawText(txtObj.getText(), txtObj.getCharset(), font, justif, (byte) width, (byte) height, underlined, bold);
                                mCallbacks.shouldPrintText(new String(txtObj.getText(), charmap), font, justif, (byte) width, (byte) height, underlined, bold);
                                res = 0;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                res = 1;
                            }
                        }
                    } else {
                        res = 1;
                    }
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_PRINT_IMAGE: {
                    PclLog.d(TAG, "MSG_PRINT_IMAGE");
                    Bitmap bmp = (Bitmap) msg.obj;
                    // arg1 holds the justification byte sign-extended by shouldPrintImage; the
                    // cast restores the original byte.
                    byte justification = (byte) msg.arg1;
                    if (mCallbacks != null) {
                        mCallbacks.shouldPrintImage(bmp, justification);
                        res = 0;
                    } else {
                        res = 1;
                    }
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_SIGN: {
                    PclLog.d(TAG, "MSG_SIGN");
                    // The capture area was already clamped to the display by getSignatureCapture.
                    // The timeout is forwarded unchanged.
                    SignObject signObj = (SignObject) msg.obj;
                    int x_pos = signObj.getXpos();
                    int y_pos = signObj.getYpos();
                    int width = signObj.getWidth();
                    int height = signObj.getHeight();
                    int timeout = signObj.getTimeout();
                    if (mCallbacks != null) {
                        // Reply 0 only means the request reached the callback. The outcome comes
                        // later through submitSignatureWithImage, setSignatureCaptureResult or the
                        // timeout timer.
                        mCallbacks.shouldDoSignatureCapture(x_pos, y_pos, width, height, timeout);
                        res = 0;
                    } else {
                        res = 1;
                    }
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                }
                case MSG_ADD_SIGNATURE:
                    PclLog.d(TAG, "MSG_ADD_SIGNATURE");
                    if (mCallbacks != null) {
                        mCallbacks.shouldAddSignature();
                        res = 0;
                    } else {
                        res = 1;
                    }
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                case MSG_START_RECEIPT:
                    PclLog.d(TAG, String.format("MSG_START_RECEIPT %d", msg.arg1));
                    if (mCallbacks != null) {
                        byte type = (byte) msg.arg1;
                        // The receipt cases pass the callback's own int result through instead of
                        // a fixed 0, and that value reaches the caller of shouldStartReceipt or
                        // shouldEndReceipt.
                        res = mCallbacks.shouldStartReceipt(type);
                    } else {
                        res = 1;
                    }
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                case MSG_END_RECEIPT:
                    PclLog.d(TAG, String.format("MSG_END_RECEIPT"));
                    if (mCallbacks != null) {
                        res = mCallbacks.shouldEndReceipt();
                    } else {
                        res = 1;
                    }
                    synchronized (mHandlerSync) {
                        mHandlerResult = res;
                        mHandlerSync.notify();
                    }
                    break;
                // Unknown codes get the base Handler behaviour and never notify, so any waiter
                // returns only after its timeout.
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Appends one formatted line to PclServiceLog.txt in the app's external files directory. Once
     * the file passes 1 MiB it is rotated into PclServiceLog0.txt. I/O errors go to logcat and are
     * otherwise ignored.
     */
    private static void logToFile(int level, String tag, String text) {
        // Before onCreate sets mContext, messages reach logcat only.
        if (mContext == null)
            return;

        synchronized (mFileLock) {
            try {
                // Both files are created up front, so the rotation copy always has an existing
                // destination.
                File file = new File(mContext.getExternalFilesDir(null), "PclServiceLog.txt");
                if (!file.exists()) {
                    file.createNewFile();
                }
                File file_backup = new File(mContext.getExternalFilesDir(null), "PclServiceLog0.txt");
                if (!file_backup.exists()) {
                    file_backup.createNewFile();
                }
                // FileWriter in append mode. The writer is closed in finally, so the line is
                // flushed before the size check reads the length.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                try {
                    // Each field is a minimum-width %s. A line reads timestamp, three-letter
                    // level, tag and text separated by spaces, and ends with CRLF.
                    bw.write(String.format("%1s %2s %3s %4s\r\n", getDateTimeStamp(), getLevel(level), tag, text));
                } finally {
                    bw.close();
                }

                // The threshold is 1024*1024 = 1,048,576 bytes and is checked after the append, so
                // the live file can exceed it by one line before rotating. At most two files of
                // about that size exist.
                if (file.length() > 1024 * 1024) {
                    // Rotate: the current log replaces the backup, then is emptied
                    new PrintWriter(mContext.getExternalFilesDir(null) + "/PclServiceLog0.txt").close();
                    copyFile(file, file_backup);
                    new PrintWriter(mContext.getExternalFilesDir(null) + "/PclServiceLog.txt").close();
                }

            } catch (IOException e) {
                // Written straight to logcat rather than through PclLog, which would call
                // logToFile again.
                Log.e(tag, "Unable to log exception to file: " + tag + " "  + text);
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies src over dst through file channels. FileOutputStream truncates dst first, so dst ends
     * as an exact copy.
     */
    private static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists())
            dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // One transferFrom call covers the whole source size, starting at position 0 of dst.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Each channel is closed on its own, so a failure opening the output still closes the
            // input.
            if (inChannel != null)
                inChannel.close();

            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Logging facade: each level formats txt with args, writes to logcat and then to the log file
     * through logToFile, all skipped while mLogEnabled is false. txt is a format string, so text
     * containing a literal percent sign must be passed as an argument.
     */
    public static class PclLog {
        public static void v(String tag, String txt, Object... args) {
            if(mLogEnabled) {
                Log.v(tag, String.format(txt, args));
                logToFile(Log.VERBOSE, tag, String.format(txt, args));
            }
        }

        public static void d(String tag, String txt, Object... args) {
            if(mLogEnabled) {
                Log.d(tag, String.format(txt, args));
                logToFile(Log.DEBUG, tag, String.format(txt, args));
            }
        }

        public static void i(String tag, String txt, Object... args) {
            if(mLogEnabled) {
                Log.i(tag, String.format(txt, args));
                logToFile(Log.INFO, tag, String.format(txt, args));
            }
        }

        public static void w(String tag, String txt, Object... args) {
            if(mLogEnabled) {
                Log.w(tag, String.format(txt, args));
                logToFile(Log.WARN, tag, String.format(txt, args));
            }
        }

        public static void e(String tag, String txt, Object... args) {
            if(mLogEnabled) {
                Log.e(tag, String.format(txt, args));
                logToFile(Log.ERROR, tag, String.format(txt, args));
            }
        }

        /**
         * Maps an Android log level to the matching method; Log.VERBOSE, Log.ASSERT and unknown
         * values go to v. The bytes are decoded with the platform default charset and passed as a
         * %s argument, so percent signs in them are not interpreted.
         */
        public static void logMessage(int level, String tag, byte[] msg)
        {
            switch (level) {
                case Log.DEBUG:
                    d(tag, "%s", new String(msg));
                    break;
                case Log.INFO:
                    i(tag, "%s", new String(msg));
                    break;
                case Log.WARN:
                    w(tag, "%s", new String(msg));
                    break;
                case Log.ERROR:
                    e(tag, "%s", new String(msg));
                    break;
                default:
                    v(tag, "%s", new String(msg));
                    break;
            }
        }
    }

    /**
     * Three-letter label for the file log, mirroring logMessage: unknown levels print as VRB.
     */
    private static String getLevel(int level) {
        String ret;

        switch (level)
        {
            case Log.DEBUG:
                ret = "DBG";
                break;
            case Log.INFO:
                ret = "INF";
                break;
            case Log.WARN:
                ret = "WRN";
                break;
            case Log.ERROR:
                ret = "ERR";
                break;
            default:
                ret = "VRB";
                break;
        }
        return ret;
    }


    /**
     * Month-day hour:minute:second.millis stamp without a year, built with a new formatter on each
     * call.
     */
    private static String getDateTimeStamp() {
        Date dateNow = Calendar.getInstance().getTime();
        return (new SimpleDateFormat("MM-dd HH:mm:ss.SSS")).format(dateNow);
    }

    /*
     * This thread checks if the companion is up and, in this case, it starts
     * the underlying addon service
     */
    public class WaitThread extends Thread {
        /**
         * The utilities object polled for the companion name, and the service used as the Intent
         * context.
         */
        PclUtilities mPclUtil;
        PclService mService;
        /**
         * IP and SSL choices parsed from the companion name. They are set at most once, since run
         * breaks right after starting the service.
         */
        boolean mIsSSL = false;
        boolean mIsIpTerminal = false;

        /**
         * Clears the outer stop flag so the new thread starts running; onDestroy sets the flag
         * back to end the loop.
         */
        public WaitThread(PclService service, PclUtilities pclUtil) {
            mPclUtil = pclUtil;
            mService = service;
            mWaitThreadStop = false;
        }

        /**
         * Polls once per second until a companion name appears, then runs the same start sequence
         * as start() and exits. It ends without starting only when onDestroy sets mWaitThreadStop.
         */
        @Override
        public void run() {
            while (mWaitThreadStop != true) {
                boolean isLLT = false;

                PclLog.d(TAG, "Waiting for companion activation...");
                String name = mPclUtil.getActivatedCompanion();

                // Only the exact name LLT selects the is_llt mode for StartPCLFromJNI.
                if(name != null && name.equals("LLT"))
                    isLLT = true;

                if (name == null || name.isEmpty()) {
                    try {
                        // An interrupt from onDestroy ends this sleep early, and the loop then
                        // rechecks the stop flag.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Set before the transport and native service are started, so the wrappers stop
                // returning false from this point on.
                mServiceRunning = true;

                // Example: a name such as a_b_c1 splits into three parts, marking an IP terminal,
                // and its final 1 also selects SSL. A name such as a_b has two parts and sets
                // neither flag.
                if (name.split("_").length > 2) {
                    mIsIpTerminal = true;
                    // Is SSL ?
                    if (name.endsWith("1"))
                        mIsSSL = true;
                }
                // if name doesn't contain "/dev/" : we're in Bluetooth mode
                if (!name.startsWith("/dev/")) // BT
                {
                    PclLog.d(TAG, "Start BluetoothService with " + mPackageName + " " + mFileName);
                    // The Bluetooth service gets the package and file names only when present,
                    // plus the SSL flag and object.
                    Intent btIntent = new Intent(mService, BluetoothService.class);

                    if (mPackageName != null)
                        btIntent.putExtra("PACKAGE_NAME", mPackageName);
                    if (mFileName != null)
                        btIntent.putExtra("FILE_NAME", mFileName);
                    btIntent.putExtra("IS_SSL", mIsSSL);
                    btIntent.putExtra("SSL_OBJECT", sslObj);
                    startService(btIntent);

                    // IP terminals skip StartPCLFromJNI on the Bluetooth route; plain Bluetooth
                    // terminals call it with a null path.
                    if(!mIsIpTerminal) {
                        PclLog.d(TAG, "Start StartPCLFromJNI");
                        StartPCLFromJNI(mLogEnabled,isLLT, null);
                    }
                } else // not BT must be RS232 => USB
                {
                    // The device path is the text before the first space: "/dev/x extra" gives
                    // /dev/x.
                    String items[] = name.split(" ");
                    PclLog.d(TAG, "RS232 on " + items[0]);
                    StartPCLFromJNI(mLogEnabled, isLLT, items[0]);
                }

                PclLog.d(TAG, "Calling startServiceC IP:" + (mIsIpTerminal ? "YES" : "NO") + " SSL:" + (!mIsSSL?"NO":"YES"));
                startServiceC(mLogEnabled, mIsIpTerminal, mIsSSL);
                // Leaves the loop after one start, ending the thread.
                break;
            }
        }
    }

    private WaitThread mWaitThread = null;

    /**
     * Written by onDestroy and by the WaitThread constructor, read by the polling loop.
     */
    private boolean mWaitThreadStop = false;

    /**
     * Runs once per service lifetime. It resolves the companion name and either starts the
     * transport and native service immediately or leaves that to a WaitThread. The known-name
     * sequence matches WaitThread.run, so the two must change together.
     */
    private void start(Intent intent) {
        // Test builds refuse to start once wall-clock milliseconds pass BuildConfig.LimitTimeUsed.
        // mServiceStarted stays false, so every later call checks again.
        if(BuildConfig.isTestVersion) {
            if(BuildConfig.LimitTimeUsed < System.currentTimeMillis()) {
                PclLog.e(TAG, "PCL in Test Version: try to use after the deadline");
                return;
            }
        }

        // A null intent starts nothing and leaves mServiceStarted false, so a later intent can
        // still start the service.
        if (mServiceStarted || intent == null) {
            return;
        }

        // Set before any work, so repeated calls stop at the guard above.
        mServiceStarted = true;

        mPackageName = intent.getStringExtra("PACKAGE_NAME");
        mFileName = intent.getStringExtra("FILE_NAME");
        // Logging defaults to on when the extra is missing.
        mLogEnabled = intent.getBooleanExtra("ENABLE_LOG", true);
        // Cast of the serializable extra, null when absent, and passed on to BluetoothService as
        // is.
        sslObj = (SslObject) intent.getSerializableExtra("SSL_OBJECT");

        PclUtilities pclUtil = new PclUtilities(this, mPackageName, mFileName);
        String name = pclUtil.getActivatedCompanion();
        boolean isLLT = false;

        if(name != null && name.equals("LLT"))
            isLLT = true;

        // A known name starts everything now; a null or empty name defers to the polling thread.
        if (name != null && !name.isEmpty()) {
            mServiceRunning = true;
            boolean is_IP = false;
            boolean is_SSL = false;
            // Same parsing as WaitThread: more than two underscore-separated parts mean IP, and a
            // trailing 1 then also means SSL.
            if (name.split("_").length > 2) {
                is_IP = true;
                if (name.endsWith("1"))
                    is_SSL = true;
            }
            if (!name.startsWith("/dev/")) // BT
            {
                PclLog.d(TAG, "Start BluetoothService with " + mPackageName + " " + mFileName);
                Intent btIntent = new Intent(this, BluetoothService.class);
                if (mPackageName != null)
                    btIntent.putExtra("PACKAGE_NAME", mPackageName);
                if (mFileName != null)
                    btIntent.putExtra("FILE_NAME", mFileName);
                btIntent.putExtra("IS_SSL", is_SSL);
                btIntent.putExtra("SSL_OBJECT", sslObj);

                startService(btIntent);

                // IP terminals reached over Bluetooth skip StartPCLFromJNI.
                if (!is_IP) {
                    StartPCLFromJNI(mLogEnabled, isLLT, null);
                }
            } else // not BT must be RS232 => USB
            {
                String items[] = name.split(" ");
                PclLog.d(TAG, "RS232 on " + items[0]);
                StartPCLFromJNI(mLogEnabled, isLLT, items[0]);
            }
            PclLog.d(TAG, "Calling startServiceC IP:" + (is_IP ? "YES" : "NO") + " SSL:" + (!is_SSL?"NO":"YES"));
            // On both routes startServiceC runs last, after the transport start.
            startServiceC(mLogEnabled, is_IP, is_SSL);
        } else {
            // Deferred start: the thread repeats this sequence once a name appears.
            mWaitThread = new WaitThread(this, pclUtil);
            mWaitThread.start();
        }
    }

    /**
     * Caches system services and the context in static fields and registers the battery receiver.
     * This runs before onBind or onStartCommand, so logging and the broadcast helpers have
     * mContext when start() runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mstrAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mWindowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mContext = this;
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        registerReceiver(this.batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Typical wrapper shape used throughout: false while mServiceRunning is false, otherwise the
     * native result.
     */
    @Override
    public boolean serverStatus(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return serverStatusC(status);
    }

    /**
     * Adds the running check that a direct call to the public encodeConnectRequestC skips.
     */
    public boolean encodeConnectRequest(int mode, byte[] request, byte[] response,
                                        int request_length, int response_length,
                                        byte[] encode_buffer, int[] encode_size) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:encodeConnectRequest");
        return encodeConnectRequestC(mode, request, response, request_length, response_length, encode_buffer, encode_size);
    }

    @Override
    public boolean openPrinter(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:openPrinter");
        return openPrinterC(status);
    }

    @Override
    public boolean closePrinter(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:closePrinter");
        return closePrinterC(status);
    }

    /**
     * Encodes text with the charset of the current printer font, appends a 0 byte and sends it.
     * Characters the charset cannot represent become the encoder's replacement byte.
     */
    @Override
    public boolean printText(String text, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:printText");
        String charmap = "ISO-8859-15";

        // Example: after setPrinterFont with ISO8859_5's ordinal, text is encoded as ISO-8859-5.
        // Any ordinal without a branch keeps the ISO-8859-15 default.
        if (mPrinterFont == Fonts.ISO8859_1.ordinal()) {
            charmap = "ISO-8859-1";
        } else if (mPrinterFont == Fonts.ISO8859_2.ordinal()) {
            charmap = "ISO-8859-2";
        } else if (mPrinterFont == Fonts.ISO8859_3.ordinal()) {
            charmap = "ISO-8859-3";
        } else if (mPrinterFont == Fonts.ISO8859_5.ordinal()) {
            charmap = "ISO-8859-5";
        } else if (mPrinterFont == Fonts.ISO8859_6.ordinal()) {
            charmap = "ISO-8859-6";
        } else if (mPrinterFont == Fonts.ISO8859_7.ordinal()) {
            charmap = "ISO-8859-7";
        } else if (mPrinterFont == Fonts.ISO8859_15.ordinal()) {
            charmap = "ISO-8859-15";
        }

        try {
            byte[] buffer = text.getBytes(charmap);
            // Makes a NUL-terminated copy: "AB" becomes the three bytes 0x41 0x42 0x00.
            byte[] buffer2 = new byte[buffer.length + 1];

            System.arraycopy(buffer, 0, buffer2, 0, buffer.length);
            buffer2[buffer.length] = 0x00;

            return printTextC(buffer2, status);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the first width bytes of bmp into a direct buffer and prints them, so width is a byte
     * count here. A bmp shorter than width throws IndexOutOfBoundsException.
     */
    @Override
    public boolean printBitmap(byte[] bmp, int width, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:printBitmap");

        ByteBuffer bmp_buff = ByteBuffer.allocateDirect(width);
        bmp_buff.put(bmp, 0, width);
        // rewind returns the position to 0 after put advanced it to width.
        bmp_buff.rewind();

        return printBitmapC(bmp_buff, width, status);
    }

    /**
     * Converts the Bitmap with BitmapConvertor and passes the whole buffer capacity as the byte
     * count.
     */
    @Override
    public boolean printBitmapObject(Bitmap bitmap, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:printBitmapObject");
        ByteBuffer bitmapBuff = new BitmapConvertor().convertBitmap(bitmap);
        return printBitmapC(bitmapBuff, bitmapBuff.capacity(), status);
    }

    /**
     * Rejected names never reach storeLogoC. The logo bytes are copied as in printBitmap: size
     * bytes into a rewound direct buffer.
     */
    @Override
    public boolean storeLogo(String name, int logoType, byte[] bmp, int size, byte[] status) {
        if (!mServiceRunning) {
            return false;
        } // name size must be <= 8 char
        if (name.length() > 8) {
            PclLog.d(TAG, "Java:storeLogo name too long");
            return false;
        } else {
            PclLog.d(TAG, "Java:storeLogo");
        }

        ByteBuffer bmp_buff = ByteBuffer.allocateDirect(size);
        bmp_buff.put(bmp, 0, size);
        bmp_buff.rewind();

        return storeLogoC(name, logoType, bmp_buff, size, status);
    }

    /**
     * Same length rule as storeLogo; a null name throws NullPointerException at the length check.
     */
    @Override
    public boolean printLogo(String name, byte[] status) {
        if (!mServiceRunning) {
            return false;
        } // name size must be <= 8 char
        if (name.length() > 8) {
            PclLog.d(TAG, "Java:printLogo name too long");
            return false;
        } else {
            PclLog.d(TAG, "Java:printLogo");
        }
        return printLogoC(name, status);
    }

    @Override
    public boolean getPrinterStatus(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:getPrinterStatus");
        return getPrinterStatusC(status);
    }

    /**
     * Reads the status through getPrinterStatus and reports the low-battery bit in
     * isPrinterBatteryLow[0]. The flag is left untouched when the status call fails.
     */
    @Override
    public boolean isPrinterBatteryLow(byte[] isPrinterBatteryLow) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:isPrinterBatteryLow");
        byte[] status = new byte[1];
        boolean ret = getPrinterStatus(status);
        if (ret) {
            // A status byte of 0xFF makes the method return false although the native call
            // succeeded, and the flag is not written.
            if (0xFF == (status[0] & 0xFF)) {
                return false;
            }
            // Example: status 0x80 or 0xC0 gives 1, status 0x40 gives 0.
            if ((status[0] & PRINTER_BAT_LOW) == PRINTER_BAT_LOW) {
                isPrinterBatteryLow[0] = 1;
            } else {
                isPrinterBatteryLow[0] = 0;
            }
        }
        return ret;
    }

    /**
     * Same shape as isPrinterBatteryLow with the opposite sense: the CONNECT_KO bit set gives 0,
     * clear gives 1.
     */
    @Override
    public boolean isPrinterConnected(byte[] isPrinterConnected) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:isPrinterConnected");
        byte[] status = new byte[1];
        boolean ret = getPrinterStatus(status);
        if (ret) {
            if (0xFF == (status[0] & 0xFF)) {
                return false;
            }
            // Example: status 0x40 reports 0, and status 0x80 reports 1.
            if ((status[0] & CONNECT_KO) == CONNECT_KO) {
                isPrinterConnected[0] = 0;
            } else {
                isPrinterConnected[0] = 1;
            }
        }
        return ret;
    }


    /**
     * Accepts only the seven Fonts ordinals listed and maps each to a font path. It records the
     * font for printText's encoding and sends the NUL-terminated path. Other values return false
     * without changing mPrinterFont.
     */
    @Override
    public boolean setPrinterFont(int font, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:setPrinterFont");
        String strFont = null;

        if (font == Fonts.ISO8859_1.ordinal()) {
            strFont = "/SYSTEM/ISO1.SGN";
        } else if (font == Fonts.ISO8859_2.ordinal()) {
            strFont = "/SYSTEM/ISO2.SGN";
        } else if (font == Fonts.ISO8859_3.ordinal()) {
            strFont = "/SYSTEM/ISO3.SGN";
        } else if (font == Fonts.ISO8859_5.ordinal()) {
            strFont = "/SYSTEM/ISO5.SGN";
        } else if (font == Fonts.ISO8859_6.ordinal()) {
            strFont = "/SYSTEM/ISO6.SGN";
        } else if (font == Fonts.ISO8859_7.ordinal()) {
            strFont = "/SYSTEM/ISO7.SGN";
        } else if (font == Fonts.ISO8859_15.ordinal()) {
            strFont = "/SYSTEM/ISO15.SGN";
        } else {
            return false;
        }

        // Recorded before the native call, so printText uses the new encoding whatever
        // setPrinterFontC returns.
        mPrinterFont = font;

        // The paths are ASCII, one byte per character. The loop copies them and appends a
        // terminating 0.
        byte [] buffer = strFont.getBytes();
        byte [] buffer2 = new byte[buffer.length + 1];

        for(int buffIdx = 0; buffIdx < buffer.length; buffIdx++) {
            buffer2[buffIdx] = buffer[buffIdx];
        }
        buffer2[buffer.length] = 0x00;

        return setPrinterFontC(buffer2, status);
    }

    /**
     * Sends a two-character control string through printText, so it follows the running check and
     * the current font's encoding.
     */
    @Override
    public boolean openCashDrawer(byte[] status) {
        return printText("\u001bp", status);
    }

    @Override
    public boolean getTerminalTime(byte[] terminal_time) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:getTerminalTime");
        return getTerminalTimeC(terminal_time);
    }

    @Override
    public boolean setTerminalTime(byte[] new_terminal_time) {
        if(!mServiceRunning)
            return false;

        PclLog.d(TAG, "Java:setTerminalTime");
        return setTerminalTimeC(new_terminal_time);
    }

    /**
     * Splits the eight-byte native answer: bytes 0-3 go to serialno and bytes 4-7 to version. Both
     * arrays need at least four bytes, and on failure their first four bytes are zeroed.
     */
    @Override
    public boolean getTerminalInfo(byte[] serialno, byte[] version) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:getTerminalInfo");
        byte[] tempbuf = new byte[8];
        boolean bRet = getTerminalInfoC(tempbuf);
        // Logs all eight raw bytes in hex, even on failure.
        PclLog.d(TAG, String.format("bRet=%s response=%02x%02x%02x%02x%02x%02x%02x%02x", (bRet ? "true" : "false"), tempbuf[0], tempbuf[1],
                tempbuf[2], tempbuf[3], tempbuf[4], tempbuf[5], tempbuf[6], tempbuf[7]));
        if (bRet) {
            for (int i = 0; i < 4; i++) {
                serialno[i] = tempbuf[i];
                version[i] = tempbuf[i + 4];
            }
        } else {
            for (int i = 0; i < 4; i++) {
                serialno[i] = 0;
                version[i] = 0;
            }
        }
        return bRet;
    }

    /**
     * Creates or empties the named file in the app's private files directory, then passes its
     * absolute path to getTerminalComponentsC. Creation errors are only printed, and the native
     * call still runs.
     */
    @Override
    public boolean getTerminalComponents(String filePath) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:getTerminalComponents");

        try {
            // openFileOutput with MODE_PRIVATE truncates an existing file. filePath must be a
            // plain name without path separators.
            FileOutputStream fos = openFileOutput(filePath, MODE_PRIVATE);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = getFileStreamPath(filePath);
        String filepath = file.getAbsolutePath();

        return getTerminalComponentsC(filepath);
    }


    /**
     * Serialises TransactionIn into one byte array, calls doTransactionC and parses the reply into
     * TransactionOut, in fixed field order both ways.
     */
    @Override
    public boolean doTransaction(TransactionIn in, TransactionOut out) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:doTransaction");
        // Exactly in.getLength() bytes. If the fields add up to more, put throws
        // BufferOverflowException; if to fewer, the tail stays zero.
        byte[] bufIn = new byte[in.getLength()];

        ByteBuffer wrapped = ByteBuffer.wrap(bufIn);

        // This order defines the byte layout of bufIn, so reordering or adding a field changes the
        // record sent.
        wrapped.put(in.cAmount);
        wrapped.put(in.cCurrencyCode);
        wrapped.put(in.cAmount2);
        wrapped.put(in.cCurrencyCode2);
        wrapped.put(in.cOperation);
        wrapped.put(in.cTenderType);
        wrapped.put(in.cReaderType);
        wrapped.put(in.cCustomerPresent);
        wrapped.put(in.cTermNum);
        wrapped.put(in.cCashNum);
        wrapped.put(in.cTrnsNum);
        wrapped.put(in.cPan);
        wrapped.put(in.cCryptoVAD);
        wrapped.put(in.cDateInitValidite);
        wrapped.put(in.cDateFinValidite);
        wrapped.put(in.cIso2);
        wrapped.put(in.cAutoType);
        wrapped.put(in.cNumContexte);
        wrapped.put(in.cNumAuto);
        wrapped.put(in.cCtrlCheque);
        wrapped.put(in.cIdentCheque);
        wrapped.put(in.cCmc7);
        wrapped.put(in.cUserData1);
        wrapped.put(in.cUserData2);
        wrapped.put(in.cOption);
        wrapped.put(in.cTutorialMode);
        wrapped.put(in.cNumTicket);
        wrapped.put(in.cNumDossier);
        wrapped.put(in.cTypeFacture);
        wrapped.put(in.FFU);
        wrapped.rewind();

        byte[] bufOut = new byte[out.getLength()];
        ByteBuffer wrap = ByteBuffer.wrap(bufOut);
        // bufOut is parsed below whatever ret is, so on failure out receives whatever bytes bufOut
        // then holds.
        boolean ret = doTransactionC(bufIn, bufOut);

        // Reads each field in record order. If out.getLength() is smaller than the field total,
        // get throws BufferUnderflowException.
        wrap.get(out.cAmount);
        wrap.get(out.cCurrencyCode);
        wrap.get(out.cAmount2);
        wrap.get(out.cCurrencyCode2);
        wrap.get(out.cReponseCode);
        wrap.get(out.cC3Error);
        wrap.get(out.cTicketAvailable);
        wrap.get(out.cPan);
        wrap.get(out.cNumAuto);
        wrap.get(out.cSignatureDemande);
        wrap.get(out.cNumTerm);
        wrap.get(out.cTypeMedia);
        wrap.get(out.cIso2);
        wrap.get(out.cCmc7);
        wrap.get(out.cCardType);
        wrap.get(out.cSSCarte);
        wrap.get(out.cTimeLoc);
        wrap.get(out.cCardEndValidityDate);
        wrap.get(out.cCodeService);
        wrap.get(out.cTypeForcage);
        wrap.get(out.cTenderIdent);
        wrap.get(out.cCertificateVA);
        wrap.get(out.cDateTrns);
        wrap.get(out.cHeureTrns);
        wrap.get(out.cPisteK);
        wrap.get(out.cDepassPuce);
        wrap.get(out.cIncidentCam);
        wrap.get(out.cCondSaisie);
        wrap.get(out.cOptionChoisie);
        wrap.get(out.cOptionLibelle);
        wrap.get(out.cNumContexte);
        wrap.get(out.cCodeRejet);
        wrap.get(out.cCAI_Emetteur);
        wrap.get(out.cCAI_Auto);
        wrap.get(out.cTrnsNum);
        wrap.get(out.cNumFile);
        wrap.get(out.cUserData1);
        wrap.get(out.cUserData2);
        wrap.get(out.cNumDossier);
        wrap.get(out.cTypeFacture);
        wrap.get(out.cAxis);
        wrap.get(out.cNumFileV5);
        wrap.get(out.FFU);

        return ret;
    }

    /**
     * Same packing and parsing as doTransaction, plus flags, poiData and an extended output
     * buffer. The null checks run after the running check, so a stopped service returns false even
     * with null buffers.
     */
    @Override
    public boolean doTransactionEx(TransactionIn in, TransactionOut out,
                                   int flags, byte[] poiData, long poiDataSize,
                                   byte[] outBuffer, long[] outBufferSize) throws IllegalArgumentException {

        if (!mServiceRunning) {
            return false;
        }

        PclLog.d(TAG, "Java:doTransactionEx");

        // outBuffer and outBufferSize are required and reported as IllegalArgumentException;
        // poiData is passed through unchecked.
        if (outBuffer == null)
            throw new IllegalArgumentException("outBuffer is null");

        if (outBufferSize == null)
            throw new IllegalArgumentException("outBufferSize is null");

        byte[] bufIn = new byte[in.getLength()];

        ByteBuffer wrapped = ByteBuffer.wrap(bufIn);

        wrapped.put(in.cAmount);
        wrapped.put(in.cCurrencyCode);
        wrapped.put(in.cAmount2);
        wrapped.put(in.cCurrencyCode2);
        wrapped.put(in.cOperation);
        wrapped.put(in.cTenderType);
        wrapped.put(in.cReaderType);
        wrapped.put(in.cCustomerPresent);
        wrapped.put(in.cTermNum);
        wrapped.put(in.cCashNum);
        wrapped.put(in.cTrnsNum);
        wrapped.put(in.cPan);
        wrapped.put(in.cCryptoVAD);
        wrapped.put(in.cDateInitValidite);
        wrapped.put(in.cDateFinValidite);
        wrapped.put(in.cIso2);
        wrapped.put(in.cAutoType);
        wrapped.put(in.cNumContexte);
        wrapped.put(in.cNumAuto);
        wrapped.put(in.cCtrlCheque);
        wrapped.put(in.cIdentCheque);
        wrapped.put(in.cCmc7);
        wrapped.put(in.cUserData1);
        wrapped.put(in.cUserData2);
        wrapped.put(in.cOption);
        wrapped.put(in.cTutorialMode);
        wrapped.put(in.cNumTicket);
        wrapped.put(in.cNumDossier);
        wrapped.put(in.cTypeFacture);
        wrapped.put(in.FFU);
        wrapped.rewind();

        byte[] bufOut = new byte[out.getLength()];
        ByteBuffer wrap = ByteBuffer.wrap(bufOut);
        // outBufferSize goes straight to the native call as a one-element long array.
        boolean ret = doTransactionExC(bufIn, bufOut, flags, poiData, poiDataSize, outBuffer, outBufferSize);

        wrap.get(out.cAmount);
        wrap.get(out.cCurrencyCode);
        wrap.get(out.cAmount2);
        wrap.get(out.cCurrencyCode2);
        wrap.get(out.cReponseCode);
        wrap.get(out.cC3Error);
        wrap.get(out.cTicketAvailable);
        wrap.get(out.cPan);
        wrap.get(out.cNumAuto);
        wrap.get(out.cSignatureDemande);
        wrap.get(out.cNumTerm);
        wrap.get(out.cTypeMedia);
        wrap.get(out.cIso2);
        wrap.get(out.cCmc7);
        wrap.get(out.cCardType);
        wrap.get(out.cSSCarte);
        wrap.get(out.cTimeLoc);
        wrap.get(out.cCardEndValidityDate);
        wrap.get(out.cCodeService);
        wrap.get(out.cTypeForcage);
        wrap.get(out.cTenderIdent);
        wrap.get(out.cCertificateVA);
        wrap.get(out.cDateTrns);
        wrap.get(out.cHeureTrns);
        wrap.get(out.cPisteK);
        wrap.get(out.cDepassPuce);
        wrap.get(out.cIncidentCam);
        wrap.get(out.cCondSaisie);
        wrap.get(out.cOptionChoisie);
        wrap.get(out.cOptionLibelle);
        wrap.get(out.cNumContexte);
        wrap.get(out.cCodeRejet);
        wrap.get(out.cCAI_Emetteur);
        wrap.get(out.cCAI_Auto);
        wrap.get(out.cTrnsNum);
        wrap.get(out.cNumFile);
        wrap.get(out.cUserData1);
        wrap.get(out.cUserData2);
        wrap.get(out.cNumDossier);
        wrap.get(out.cTypeFacture);
        wrap.get(out.cAxis);
        wrap.get(out.cNumFileV5);
        wrap.get(out.FFU);

        return ret;
    }

    @Override
    public boolean doUpdate(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:doUpdate");
        return doUpdateC(status);
    }

    @Override
    public boolean resetTerminal(int mode) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:resetTerminal");
        return resetTerminalC(mode);
    }

    @Override
    public boolean powerOffTerminal(int mode) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:powerOffTerminal");
        return powerOffTerminalC(mode);
    }

    @Override
    public boolean inputSimul(byte[] scenario) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:inputSimul");
        return inputSimulC(scenario);
    }

    /**
     * The whole array is sent, its length being the message size; a null message throws
     * NullPointerException.
     */
    @Override
    public boolean sendMessage(byte[] message, int[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:sendMessage");
        return sendMessageC(message, message.length, status);
    }

    /**
     * Receives into the caller's array, whose full length is the capacity.
     */
    @Override
    public boolean receiveMessage(byte[] message, int[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:receiveMessage");
        boolean bRet = receiveMessageC(message, message.length, status);
        // The log line reads message[0..2], so message must hold at least three bytes; status[0]
        // is printed as the length.
        PclLog.d(TAG, String.format("Java:receiveMessage Len=%d Msg=%02x%02x%02x", status[0], message[0], message[1], message[2]));
        return bRet;
    }

    @Override
    public boolean flushMessages() {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:flushMessages");
        return flushMessagesC();
    }

    @Override
    public boolean launchM2OSShortcut(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "launchM2OSShortcut");
        return launchM2OSShortcutC(status);
    }

    /**
     * Records an externally chosen result for a pending capture; calls when no capture waits are
     * ignored. Clearing the bitmap makes getSignatureCaptureBitmap return null.
     */
    @Override
    public void setSignatureCaptureResult(int res) {
        PclLog.d(TAG, String.format("setSignatureCaptureResult %d", res));
        synchronized (mWaitingForSignatureLock) {
            if (mWaitingForSignature) {
                // The timer exists whenever mWaitingForSignature is true, since
                // getSignatureCapture sets both together.
                timeoutCheck.cancel();
                mWaitingForSignature = false;
                mSignatureCaptureResult = res;
                mSignatureCaptureBitmap = null;
            }
        }
    }

    /**
     * Completes a pending capture with an image. A non-null bitmap gives result 0 and is kept for
     * getSignatureCaptureBitmap; null gives 1.
     */
    @Override
    public void submitSignatureWithImage(Bitmap bmp) {
        PclLog.d(TAG, "submitSignatureWithImage");
        synchronized (mWaitingForSignatureLock) {
            if (mWaitingForSignature) {
                timeoutCheck.cancel();
                mWaitingForSignature = false;
                if (bmp != null) {
                    PclLog.d(TAG, "submitSignatureWithImage bmp!=null");
                    mSignatureCaptureResult = 0;
                    mSignatureCaptureBitmap = bmp;
                } else {
                    PclLog.d(TAG, "submitSignatureWithImage bmp==null");
                    mSignatureCaptureResult = 1;
                    mSignatureCaptureBitmap = null;
                }
            }
        }
    }

    /**
     * inactivityTo is forwarded unchanged; openBarcode supplies 60000 when the caller has none.
     */
    @Override
    public boolean openBarcodeWithInactivityTo(int inactivityTo, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:openBarcode");
        return openBarcodeC(inactivityTo, status);
    }

    @Override
    public boolean openBarcode(byte[] status) {
        return openBarcodeWithInactivityTo(DEFAULT_BARCODE_INACTIVITY_TO, status);
    }

    @Override
    public boolean closeBarcode(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        PclLog.d(TAG, "Java:closeBarcode");
        return closeBarcodeC(status);
    }

    /**
     * No running check, so the native bridge call is made even before the service starts.
     */
    @Override
    public int addDynamicBridge(int handle, int option_flags) {
        PclLog.d(TAG, "Java:addDynamicBridge");
        return AddDynamicBridge(handle, option_flags);
    }

    /**
     * Replaces any registered callback. null is ignored, so it cannot clear the slot.
     */
    @Override
    public void registerCallback(IPclServiceCallback cb) {
        if (cb != null) {
            PclLog.d(TAG, "Java:registerCallback");
            mCallbacks = cb;
        }
    }

    /**
     * Clears the slot for any non-null argument, even one other than the registered callback.
     */
    @Override
    public void unregisterCallback(IPclServiceCallback cb) {
        if (cb != null) {
            PclLog.d(TAG, "Java:unregisterCallback");
            mCallbacks = null;
        }
    }

    /**
     * Zeroes serialno and lets the native call fill it. The text is then cut at the first byte
     * that is not a letter or digit by writing 0 there.
     */
    @Override
    public boolean getFullSerialNumber(byte[] serialno) {
        if(!mServiceRunning)
            return false;

        PclLog.d(TAG, "Java:getFullSerialNumber");
        Arrays.fill(serialno, (byte)0);
        boolean ret = getFullSerialNumberC(serialno);

        // Make sure that only alpha-numeric are taken from the raw C result
        int len;
        // Example: bytes A B 1 2 0 0 stop at index 4 and log AB12. Bytes with the high bit set are
        // negative code points and also stop the scan.
        for(len = 0;len < serialno.length; len++) {
            if(!Character.isLetterOrDigit(serialno[len])) {
                serialno[len] = 0;
                break;
            }
        }
        // If every byte is alphanumeric the loop runs off the end. len is then reset to 0, so the
        // log shows an empty serial while the array stays untouched.
        if (len >= serialno.length)
            len = 0;
        PclLog.d(TAG, String.format("getFullSerialNumber returns %s. fullSerialNumber=%s", ret ? "true":"false", new String(serialno, 0, len)));

        return ret;
    }

    @Override
    public int addDynamicBridgeLocal(int handle, int option_flags) {
        PclLog.d(TAG, "Java:addDynamicBridgeLocal");
        return AddDynamicBridgeLocal(handle, option_flags);
    }

    /**
     * The bcr* wrappers below share one shape: false while the service is not running, otherwise
     * the native result, with no logging.
     */
    @Override
    public boolean bcrStartScan(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrStartScanC(status);
    }

    @Override
    public boolean bcrStopScan(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrStopScanC(status);
    }

    @Override
    public boolean bcrSetReaderMode(int mode, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSetReaderModeC(mode, status);
    }

    @Override
    public boolean bcrSetGoodScanBeep(int beep, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSetGoodScanBeepC(beep, status);
    }

    @Override
    public boolean bcrEnableTrigger(int enable, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrEnableTriggerC(enable, status);
    }

    @Override
    public boolean bcrSetImagerMode(int mode, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSetImagerModeC(mode, status);
    }

    @Override
    public boolean bcrSetBeep(int frequency, int duration, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSetBeepC(frequency, duration, status);
    }

    @Override
    public boolean bcrSetLightingMode(int mode, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSetLightingModeC(mode, status);
    }

    @Override
    public boolean bcrSoftReset(byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSoftResetC(status);
    }

    /**
     * Enables the listed symbologies. If any of the first size entries is the all-symbologies
     * value, the list is replaced by every supported enum value.
     */
    @Override
    public boolean bcrEnableSymbologies(int[] symbologies, int size, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }

        // A non-positive size is refused. A size larger than the array throws
        // ArrayIndexOutOfBoundsException in the scan.
        if(size <= 0)
            return false;

        boolean isAllSymbologies = false;
        for(int i = 0; i < size; i++) {
            if(symbologies[i] == Symbologies.ICBarCode_AllSymbologies.toInt())
                isAllSymbologies = true;
        }

        if(isAllSymbologies) {
            // Sized by supportedSymbologiesCount(), which must be at least the number of enum
            // values passing the filter below.
            int[] enableTab = new int[Symbologies.supportedSymbologiesCount()];

            int size2 = 0;
            Symbologies[] symbologiesTable = Symbologies.values();
            // Keeps values whose int code is positive and whose enum position comes before
            // ICBarCode_MaxIndex. size2 counts them and becomes the length sent.
            for ( Symbologies symbology : symbologiesTable )
                if((symbology.toInt() > 0) && symbology.compareTo(Symbologies.ICBarCode_MaxIndex) < 0)
                    enableTab[size2++] = symbology.toInt();

            return bcrEnableSymbologiesC(enableTab, size2, status);
        }
        else
            return bcrEnableSymbologiesC(symbologies, size, status);
    }

    /**
     * No all-symbologies expansion here: the list goes to the native call as given.
     */
    @Override
    public boolean bcrDisableSymbologies(int[] symbologies, int size, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrDisableSymbologiesC(symbologies, size, status);
    }

    /**
     * Turns a numeric symbology code into the name of the matching Symbologies constant. Codes
     * without a case, such as 0x0E or 0x12, give the Unknown name.
     */
    @Override
    public String bcrSymbologyToText(int intSymb) {
        switch(intSymb) {
            case 0x01: // TYPE_EAN13
                return Symbologies.ICBarCode_EAN13.toString();
            case 0x02: // TYPE_EAN8
                return Symbologies.ICBarCode_EAN8.toString();
            case 0x03: // TYPE_UPC_A
                return Symbologies.ICBarCode_UPCA.toString();
            case 0x04: // TYPE_UPC_E
                return Symbologies.ICBarCode_UPCE.toString();
            case 0x05: // TYPE_EAN13_2
                return Symbologies.ICBarCode_EAN13_2.toString();
            case 0x06: // TYPE_EAN8_2
                return Symbologies.ICBarCode_EAN8_2.toString();
            case 0x07: // TYPE_UPC_A_2
                return Symbologies.ICBarCode_UPCA_2.toString();
            case 0x08: // TYPE_UPC_E_2
                return Symbologies.ICBarCode_UPCE_2.toString();
            case 0x09: // TYPE_EAN13_5
                return Symbologies.ICBarCode_EAN13_5.toString();
            case 0x0A: // TYPE_EAN8_5
                return Symbologies.ICBarCode_EAN8_5.toString();
            case 0x0B: // TYPE_UPC_A_5
                return Symbologies.ICBarCode_UPCA_5.toString();
            case 0x0C: // TYPE_UPC_E_5
                return Symbologies.ICBarCode_UPCE_5.toString();
            case 0x0D: // TYPE_CODE39
                return Symbologies.ICBarCode_Code39.toString();
            case 0x0F: // TYPE_INT2OF5
                return Symbologies.ICBarCode_Interleaved2of5.toString();
            case 0x10: // TYPE_IND2OF5
                return Symbologies.ICBarCode_Standard2of5.toString();
            case 0x11: // TYPE_MTX2OF5
                return Symbologies.ICBarCode_Matrix2of5.toString();
            case 0x13: // TYPE_CODABAR
                return Symbologies.ICBarCode_CodaBar.toString();
            case 0x15: // TYPE_MSI
                return Symbologies.ICBarCode_MSI.toString();
            case 0x16: // TYPE_PLESSEY
                return Symbologies.ICBarCode_Plessey.toString();
            case 0x17: // TYPE_CODE128
                return Symbologies.ICBarCode_Code128.toString();
            case 0x19: // TYPE_CODE93
                return Symbologies.ICBarCode_93.toString();
            case 0x1A: // TYPE_CODE11
                return Symbologies.ICBarCode_11.toString();
            case 0x1B: // TYPE_TELEPEN
                return Symbologies.ICBarCode_Telepen.toString();
            case 0x1D: // TYPE_CODE39_ITALIAN_CPI
                return Symbologies.ICBarCode_Code39_ItalianCPI.toString();
            case 0x1E: // TYPE_CODABLOCKA
                return Symbologies.ICBarCode_CodaBlockA.toString();
            case 0x1F: // TYPE_CODABLOCKF
                return Symbologies.ICBarCode_CodaBlockF.toString();
            case 0x21: // TYPE_PDF417
                return Symbologies.ICBarCode_PDF417.toString();
            case 0x22: // TYPE_EAN128
                return Symbologies.ICBarCode_GS1_128.toString();
            case 0x23: // TYPE_ISBT128
                return Symbologies.ICBarCode_ISBT128.toString();
            case 0x24: // TYPE_MICROPDF
                return Symbologies.ICBarCode_MicroPDF.toString();
            case 0x25: // TYPE_RSS14
                return Symbologies.ICBarCode_GS1_DataBarOmni.toString();
            case 0x26: // TYPE_RSSLIM
                return Symbologies.ICBarCode_GS1_DataBarLimited.toString();
            case 0x27: // TYPE_RSSEXP
                return Symbologies.ICBarCode_GS1_DataBarExpanded.toString();
            case 0x28: // TYPE_DATAMATRIX
                return Symbologies.ICBarCode_DataMatrix.toString();
            case 0x29: // TYPE_QRCODE
                return Symbologies.ICBarCode_QRCode.toString();
            case 0x2A: // TYPE_MAXICODE
                return Symbologies.ICBarCode_Maxicode.toString();
            case 0x2B: // TYPE_UPCE1
                return Symbologies.ICBarCode_UPCE1.toString();
            case 0x4A: // TYPE_AZTEC
                return Symbologies.ICBarCode_Aztec.toString();
        }
        return Symbologies.ICBarCode_Unknown.toString();
    }

    /**
     * The array length is passed as its capacity; a null array throws NullPointerException.
     */
    @Override
    public boolean bcrGetFirmwareVersion(byte[] fwVers) {
        if (!mServiceRunning) {
            return false;
        }
        return getFirmwareVersionC(fwVers, fwVers.length);
    }

    @Override
    public boolean bcrSetNonVolatileMode(int mode, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSetNonVolatileModeC(mode, status);
    }

    @Override
    public boolean bcrSetSettingsVersion(byte[] settingsVersion, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrSetSettingsVersionC(settingsVersion, status);
    }

    @Override
    public boolean bcrGetSettingsVersion(byte[] settingsVersion) {
        if (!mServiceRunning) {
            return false;
        }
        return bcrGetSettingsVersionC(settingsVersion, settingsVersion.length);
    }

    /**
     * Reads TMS parameters into StringBuffers and, on success, copies them into slot 0 of each
     * caller array; CFG_PROPERTY_SSL_PROFILES gets one entry per index.
     */
    @Override
    public boolean tmsReadParam(String[] CFG_PROPERTY_RESOURCE_ID, String[] CFG_PROPERTY_TMS_HOST_URL, String[] CFG_PROPERTY_FTP_HOST_URL, String[] CFG_PROPERTY_SSL_PROFILES, String[] CFG_PROPERTY_CURRENT_SSL_PROFILE, byte[] status) {

        if (!mServiceRunning)
            return false;

        // Any null argument returns false before the native call.
        if (CFG_PROPERTY_RESOURCE_ID == null ||
                CFG_PROPERTY_TMS_HOST_URL == null ||
                CFG_PROPERTY_FTP_HOST_URL == null ||
                CFG_PROPERTY_SSL_PROFILES == null ||
                CFG_PROPERTY_CURRENT_SSL_PROFILE == null ||
                status == null)
            return false;

        StringBuffer CFG_PROPERTY_RESOURCE_ID_BFR = new StringBuffer("");
        StringBuffer CFG_PROPERTY_TMS_HOST_URL_BFR = new StringBuffer("");
        StringBuffer CFG_PROPERTY_FTP_HOST_URL_BFR = new StringBuffer("");
        // One empty buffer per caller slot, so the length of the caller's array sets how many
        // profiles can come back.
        StringBuffer[] CFG_PROPERTY_SSL_PROFILES_BFR = new StringBuffer[CFG_PROPERTY_SSL_PROFILES.length];
        StringBuffer CFG_PROPERTY_CURRENT_SSL_PROFILE_BFR = new StringBuffer("");

        for (int idx = 0; idx < CFG_PROPERTY_SSL_PROFILES.length; idx++)
            CFG_PROPERTY_SSL_PROFILES_BFR[idx] = new StringBuffer("");

        boolean res = readTmsParamC(CFG_PROPERTY_RESOURCE_ID_BFR, CFG_PROPERTY_TMS_HOST_URL_BFR, CFG_PROPERTY_FTP_HOST_URL_BFR, CFG_PROPERTY_SSL_PROFILES_BFR, CFG_PROPERTY_CURRENT_SSL_PROFILE_BFR, status);

        if (res) {
            CFG_PROPERTY_RESOURCE_ID[0] = CFG_PROPERTY_RESOURCE_ID_BFR.toString();
            CFG_PROPERTY_TMS_HOST_URL[0] = CFG_PROPERTY_TMS_HOST_URL_BFR.toString();
            CFG_PROPERTY_FTP_HOST_URL[0] = CFG_PROPERTY_FTP_HOST_URL_BFR.toString();

            for (int idx = 0; idx < CFG_PROPERTY_SSL_PROFILES.length; idx++) {
                // Only non-empty profiles overwrite the caller's slot; other slots keep what the
                // caller stored.
                if (CFG_PROPERTY_SSL_PROFILES_BFR[idx].length() != 0) {
                    PclLog.d(TAG, String.format("ssl_profiles %s", CFG_PROPERTY_SSL_PROFILES_BFR[idx].toString()));
                    CFG_PROPERTY_SSL_PROFILES[idx] = CFG_PROPERTY_SSL_PROFILES_BFR[idx].toString();
                }
            }
            PclLog.d(TAG, String.format("current_ssl_profiles %s", CFG_PROPERTY_CURRENT_SSL_PROFILE_BFR.toString()));
            CFG_PROPERTY_CURRENT_SSL_PROFILE[0] = CFG_PROPERTY_CURRENT_SSL_PROFILE_BFR.toString();
        }

        return res;
    }

    /**
     * The strings go straight to the native writer after the running check, with no null or length
     * checks.
     */
    @Override
    public boolean tmsWriteParam(String CFG_PROPERTY_RESOURCE_ID, String CFG_PROPERTY_TMS_HOST_URL, String CFG_PROPERTY_FTP_HOST_URL, String CFG_PROPERTY_CURRENT_SSL_PROFILE, byte[] status) {

        if (!mServiceRunning)
            return false;

        return writeTmsParamC(CFG_PROPERTY_RESOURCE_ID, CFG_PROPERTY_TMS_HOST_URL, CFG_PROPERTY_FTP_HOST_URL, CFG_PROPERTY_CURRENT_SSL_PROFILE, status);
    }

    /**
     * Available without the running check.
     */
    @Override
    public String getAddonVersion() {
        return ADDON_VERSION;
    }

    /**
     * Writes the component list to Running.lst and loads it as text. It copies the four characters
     * that follow the first occurrence of the marker 813700 into spmci, and returns false when the
     * list or the marker is missing.
     */
    @Override
    public boolean getSPMCIVersion(byte[] spmci) {
        if (!mServiceRunning) {
            return false;
        }
        String filepath = null;
        if (getTerminalComponents("Running.lst") == true) {
            File f = getFileStreamPath("Running.lst");
            filepath = f.getAbsolutePath();
            // The file size in bytes sizes the char buffer, and one read call is made into it.
            int length = (int) new File(filepath).length();

            char[] buf = new char[length];

            FileInputStream fis = null;
            InputStreamReader isr = null;
            try {
                fis = openFileInput("Running.lst");
                if (fis == null)
                    return false;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            try {
                isr = new InputStreamReader(fis);
                isr.read(buf);
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            } finally {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String content = new String(buf);
            // Example: in ...8137001234..., pos is the marker's index and substring(pos + 6, pos +
            // 10) yields 1234.
            int pos = content.indexOf("813700");
            if (pos != -1) {
                PclLog.d(TAG, String.format("SPMCI pos=%d", pos));
                // Fewer than four characters after the marker throw
                // StringIndexOutOfBoundsException.
                String version = content.substring(pos + 6, pos + 10);
                PclLog.d(TAG, version);
                // Copies exactly four bytes, so spmci needs room for four.
                System.arraycopy(version.getBytes(), 0, spmci, 0, 4);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setBacklightLock(int mode, byte[] status) {
        if (!mServiceRunning) {
            return false;
        }
        return setBacklightLockC(mode, status);
    }

    @Override
    public boolean getBatteryLevel(int[] batteryLevel) {
        if (!mServiceRunning) {
            return false;
        }
        return getBatteryLevelC(batteryLevel);
    }

    /**
     * Reads a Bluetooth address from another package's private file. If the adapter is on and a
     * bonded device has that address, it returns "name address"; in every other case it returns
     * null.
     */
    private String getBluetoothInfo() {
        FileInputStream fis;
        try {
            fis = mContext.createPackageContext("com.alnolix.btpairing", 0).openFileInput("pairing_addr.txt");
            if (fis == null)
                return null;
        } catch (FileNotFoundException | PackageManager.NameNotFoundException e) {
            return null;
        }

        // 17 characters is the length of a colon-separated six-byte address, the form getAddress()
        // returns; any other count read gives null.
        char[] buf = new char[17];
        InputStreamReader isr = new InputStreamReader(fis);
        try {
            int read = isr.read(buf);
            isr.close();
            if (read != 17)
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String strBtAddress = new String(buf);
        PclLog.d(TAG, String.format("strBtAddress=%s", strBtAddress));
        // The comparison is exact string equality, so letter case must match the adapter's format.
        if (mBtAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    PclLog.d(TAG, String.format("device=%s", device.getAddress()));
                    if (device.getAddress().equals(strBtAddress))
                        return String.format("%s %s", device.getName(), strBtAddress);
                }
            }
        }
        return null;
    }

    /**
     * Broadcasts the state-change action with state CONNECTED; notifyDisconnection sends the same
     * action with DISCONNECTED.
     */
    public void notifyConnection() {
        Intent onIntent = new Intent();
        onIntent.setAction("com.alnolix.pclservice.intent.action.STATE_CHANGED");
        onIntent.putExtra("state", "CONNECTED");
        mContext.sendBroadcast(onIntent);
    }

    public void notifyDisconnection() {
        Intent onIntent = new Intent();
        onIntent.setAction("com.alnolix.pclservice.intent.action.STATE_CHANGED");
        onIntent.putExtra("state", "DISCONNECTED");
        mContext.sendBroadcast(onIntent);
    }

    /**
     * Ignored until the service runs. After that it updates both the Java log gate and the native
     * one.
     */
    @Override
    public void enableDebugLog(boolean activation) {
        if (!mServiceRunning) {
            return;
        }

        mLogEnabled = activation;

        enableLogC(activation);
    }

    @Override
    public boolean isDebugLogEnabled() {
        return mLogEnabled;
    }

    /**
     * Returns the ANDROID_ID read in onCreate, not a terminal serial.
     */
    public String getSerialNumber() {
        PclLog.d(TAG, String.format("getSerialNumber: %s", mstrAndroidId));
        return mstrAndroidId;
    }


    /**
     * Copies seven extras of each battery broadcast into static fields; a missing extra becomes 0.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            mBatteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mBatteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            mBatteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            mBatteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            mBatteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }
    };

    private static int mBatteryHealth;
    private static int mBatteryLevel;
    private static int mBatteryPlugged;
    private static int mBatteryScale;
    private static int mBatteryStatus;
    private static int mBatteryTemperature;
    private static int mBatteryVoltage;

    /**
     * Snapshot in fixed order: health, level, plugged, scale, status, temperature, voltage. All
     * are zero before the first broadcast arrives.
     */
    public int[] getBatteryInfo() {
        int[] batteryInfo = new int[7];

        batteryInfo[0] = mBatteryHealth;
        batteryInfo[1] = mBatteryLevel;
        batteryInfo[2] = mBatteryPlugged;
        batteryInfo[3] = mBatteryScale;
        batteryInfo[4] = mBatteryStatus;
        batteryInfo[5] = mBatteryTemperature;
        batteryInfo[6] = mBatteryVoltage;

        return batteryInfo;
    }

    /**
     * Blocks the caller, polling every 100 ms, while the result is the pending value 255.
     * Otherwise it returns the last stored result at once, which is 0 before any capture.
     */
    public int getSignatureCaptureResult() {
        PclLog.d(TAG, "getSignatureCaptureResult");

        // Interrupts are printed and ignored, so only a change of the result ends the wait.
        while(mSignatureCaptureResult == 255) {
            try {
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        PclLog.d(TAG, String.format("getSignatureCaptureResult returns %d", mSignatureCaptureResult));
        return mSignatureCaptureResult;
    }

    /**
     * Returns the stored image as the one-bit-per-pixel array built by convertBitmapToByteArray,
     * or null after a failure or timeout.
     */
    public byte[] getSignatureCaptureBitmap() {
        PclLog.d(TAG, "getSignatureCaptureBitmap");
        if(mSignatureCaptureBitmap != null) {
            return convertBitmapToByteArray(mSignatureCaptureBitmap);
        }
        else
            return null;
    }

    /**
     * Starts a capture: clamps the area to the display, resets the shared result to pending, arms
     * the timeout timer and asks the callback through the Handler. It returns the Handler's reply
     * (0 when a callback was reached), not the signature outcome, which getSignatureCaptureResult
     * delivers.
     */
    public int getSignatureCapture(int x_pos, int y_pos, int width, int height, int timeout) {
        PclLog.d(TAG, "getSignatureCapture");

        DisplayMetrics dm = new DisplayMetrics();
        mWindowMgr.getDefaultDisplay().getMetrics(dm);
        // Example: a 1000 x 300 request on a 720 x 1280 display becomes 720 x 300.
        int captureWidth = width < dm.widthPixels ? width : dm.widthPixels;
        int captureHeight = height < dm.heightPixels ? height : dm.heightPixels;

        mSignatureCaptureResult = 255;
        mSignatureCaptureBitmap = null;

        mStartTime = SystemClock.uptimeMillis();
        mTimeout = timeout;
        mWaitingForSignature = true;
        // First check after 1 s, then every 100 ms, each comparing elapsed uptime with the
        // timeout.
        timeoutCheck = new Timer();
        timeoutCheck.schedule(new TimerTask() {
            @Override
            public void run() {
                checkSignatureTimeout();
            }
            }, 1000, 100
        );

        int res;
        // The lock is held from the reset until wait, so the Handler's notify cannot come before
        // this thread waits.
        synchronized (mHandlerSync) {
            mHandlerResult = -1;
            if (mHandler.sendMessage(mHandler.obtainMessage(MSG_SIGN, new SignObject(x_pos, y_pos, captureWidth, captureHeight, timeout)))) {
                PclLog.d(TAG, String.format("getSignatureCapture Waiting result"));
                res = 0;
                // Keeps waiting while the reply is still -1. Each wait is bounded by timeout +
                // 5000 ms, and a timed-out or interrupted wait just loops, so the method returns
                // only after the Handler has written its reply.
                while (mHandlerResult == -1) {
                    try {
                        mHandlerSync.wait(timeout + CALLBACK_DEFAULT_TIMEOUT_MS);
                        res = mHandlerResult;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        res = 1;
                    }
                }
                PclLog.d(TAG, String.format("getSignatureCapture result=%d", res));
            } else {
                res = 1;
            }
        }
        return res;
    }

    /**
     * Runs on the Timer thread. Once more than mTimeout ms of uptime have passed, it ends a
     * still-pending capture with result 1, tells the callback and cancels the timer.
     */
    protected void checkSignatureTimeout()
    {
        // Example: with mStartTime 50000 and mTimeout 30000, the first check after uptime 80000
        // fires.
        if (SystemClock.uptimeMillis() - mStartTime > mTimeout) {
            PclLog.d(TAG, "Timeout expired!");
            synchronized (mWaitingForSignatureLock) {
                if (mWaitingForSignature) {
                    mWaitingForSignature = false;
                    if (mCallbacks != null) {
                        // The callback runs on the Timer thread while mWaitingForSignatureLock is
                        // held.
                        mCallbacks.signatureTimeoutExceeded();
                    }
                    mSignatureCaptureResult = 1;
                    mSignatureCaptureBitmap = null;
                    timeoutCheck.cancel();
                }
            }
        }
    }

    /**
     * Asks the callback, through the Handler, to feed num_lines lines. It returns 0 once the
     * callback was called, or 1 when none is registered or none answered within 5 s.
     */
    public int shouldFeedPaper(int num_lines) {
        PclLog.d(TAG, String.format("shouldFeedPaper %d", num_lines));
        int res;
        synchronized (mHandlerSync) {
            // Preset to the failure value 1, so a wait that times out returns failure.
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FEED_PAPER, num_lines, 0));
            PclLog.d(TAG, String.format("shouldFeedPaper Waiting result"));
            try {
                // wait releases mHandlerSync so the Handler can enter its synchronized block.
                // Called on the Handler's own Looper thread, the message could not run until this
                // wait had timed out.
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                res = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = 1;
            }
        }
        PclLog.d(TAG, String.format("shouldFeedPaper returned %d", res));
        return res;
    }

    public int shouldCutPaper() {
        PclLog.d(TAG, "shouldCutPaper");
        int res;
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CUT_PAPER));
            PclLog.d(TAG, String.format("shouldCutPaper Waiting result"));
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                res = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = 1;
            }
        }
        PclLog.d(TAG, String.format("shouldCutPaper returned %d", res));
        return res;
    }

    /**
     * Wraps the raw text and its formatting bytes in a TextObject; the Handler decodes them and
     * calls both print callbacks.
     */
    public int shouldPrintText(byte[] text, byte font, byte justification, char mode, byte bold, byte charset) {
        PclLog.d(TAG, String.format("shouldPrintText charset=%d", charset));
        int res;
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PRINT_TEXT, new TextObject(text, font, justification, mode, bold, charset)));
            PclLog.d(TAG, String.format("shouldPrintText Waiting result"));
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                res = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = 1;
            }
        }
        PclLog.d(TAG, String.format("shouldPrintText returned %d", res));
        return res;
    }

    /**
     * Expands a 1-bit-per-pixel image into an ALPHA_8 bitmap, giving 0xFF for set bits and 0x00
     * otherwise, then hands it to the callback. Source rows are padded to whole bytes and bits run
     * most significant first.
     */
    public int shouldPrintImage(int width, int height, byte[] image, byte justification) {
        PclLog.d(TAG, String.format("shouldPrintImage width=%d height=%d image.length=%d", width, height, image.length));
        int size = width * height;
        byte[] pixels = new byte[size];
        // Example: width 10 gives remainder 2 and padding 6, so each source row occupies 16 bits.
        int remainder = width % 8;
        int padding;
        int byte_width = 0;
        int k = 0;
        int mod = 0;

        // Calculating "padding"
        if(remainder != 0)
            padding = 8 - remainder;
        else
            padding = 0;

        PclLog.d(TAG, String.format("shouldPrintImage size=%d padding=%d", size, padding));

        // i indexes output pixels and k source bits; in the padding stretch i is held back while k
        // advances. With width 10, bits 0-9 become row 0, bits 10-15 are skipped and bits 16-25
        // become row 1.
        for (int i = 0; i < size; i++) {
            if((padding != 0) && (++mod > width)) {
                if(mod == (width + padding))
                    mod = 0; // new line
                i--; // line continue...
            }
            else {
                byte_width = k/8;

                // Bits past the end of image become 0x00, so a short array yields blank pixels
                // rather than an exception.
                if (byte_width < image.length) {
                    // Example: k = 13 reads image[1] with mask 128 >> 5 = 0x04.
                    int cmp = 128 >> (k % 8); // byte mask for one line
                    pixels[i] = (byte) ((image[byte_width] & cmp) == 0 ? 0x00 : 0xFF);
                } else
                    pixels[i] = 0x00;
            }
            k++;
        }

        // ALPHA_8 holds one byte per pixel, matching the width * height array copied in.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));

        int res;
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PRINT_IMAGE, justification, 0, bmp));
            PclLog.d(TAG, String.format("shouldPrintImage Waiting result"));
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                res = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = 1;
            }
        }
        PclLog.d(TAG, String.format("shouldPrintImage returned %d", res));
        return res;
    }

    /**
     * Same handshake with no payload: 0 once the callback was called, 1 when none is registered or
     * it timed out.
     */
    public int shouldAddSignature() {
        PclLog.d(TAG, "shouldAddSignature");
        int res;
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_SIGNATURE));
            PclLog.d(TAG, String.format("shouldAddSignature Waiting result"));
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                res = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = 1;
            }
        }
        PclLog.d(TAG, String.format("shouldAddSignature returned %d", res));
        return res;
    }

    /**
     * Unlike the void-style should* methods, this returns the callback's own result when it
     * answers in time.
     */
    public int shouldStartReceipt(byte type) {
        int res;
        PclLog.d(TAG, String.format("shouldStartReceipt %d", type));
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            // The byte is sign-extended into arg1 and cast back to byte in the Handler, so
            // negative types round-trip unchanged.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECEIPT, type, 0));
            PclLog.d(TAG, String.format("shouldStartReceipt Waiting result"));
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                res = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = 1;
            }
        }
        PclLog.d(TAG, String.format("shouldStartReceipt returned %d", res));
        return res;
    }

    /**
     * Returns the callback's result, or 1 when none is registered or it times out.
     */
    public int shouldEndReceipt() {
        PclLog.d(TAG, "shouldEndReceipt");
        int res;
        synchronized (mHandlerSync) {
            mHandlerResult = 1;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_END_RECEIPT));
            PclLog.d(TAG, String.format("shouldEndReceipt Waiting result"));
            try {
                mHandlerSync.wait(CALLBACK_DEFAULT_TIMEOUT_MS);
                res = mHandlerResult;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = 1;
            }
        }
        PclLog.d(TAG, String.format("shouldEndReceipt returned %d", res));
        return res;
    }

    /**
     * Broadcasts the scanned bytes under ACTION_BARCODE_EVENT without a symbology extra; the log
     * decodes them with the default charset.
     */
    public void barcodeEvent(byte[] barcode)
    {
        PclLog.d(TAG, String.format("barcodeEvent %s", new String(barcode)));
        Intent barcodeEvent = new Intent();
        barcodeEvent.putExtra(EXTRA_BARCODE, barcode);
        barcodeEvent.setAction(ACTION_BARCODE_EVENT);
        mContext.sendBroadcast(barcodeEvent);
    }

    /**
     * Maps a symbology identifier string to a Symbologies code: D1 gives QRCode and F gives EAN13.
     * null and unmatched strings give ICBarCode_Unknown.
     */
    private int UDSIToSymbology(String udsi)
    {
        int symbology = Symbologies.ICBarCode_Unknown.toInt();

        if(udsi == null)
            return symbology;

        if(udsi.equals("F"))
            symbology = Symbologies.ICBarCode_EAN13.toInt();
        else if(udsi.equals("FF"))
            symbology = Symbologies.ICBarCode_EAN8.toInt();
        else if(udsi.equals("A0"))
            symbology = Symbologies.ICBarCode_UPCA.toInt();
        else if(udsi.equals("E0"))
            symbology = Symbologies.ICBarCode_UPCE.toInt();
        else if(udsi.equals("B1"))
            symbology = Symbologies.ICBarCode_Code39.toInt();
        else if(udsi.equals("B2"))
            symbology = Symbologies.ICBarCode_Interleaved2of5.toInt();
        else if(udsi.equals("B5"))
            symbology = Symbologies.ICBarCode_Standard2of5.toInt();
        else if(udsi.equals("B4"))
            symbology = Symbologies.ICBarCode_Matrix2of5.toInt();
        else if(udsi.equals("B7"))
            symbology = Symbologies.ICBarCode_CodaBar.toInt();
        else if(udsi.equals("B8"))
            symbology = Symbologies.ICBarCode_MSI.toInt();
        else if(udsi.equals("C2"))
            symbology = Symbologies.ICBarCode_Plessey.toInt();
        else if(udsi.equals("B3"))
            symbology = Symbologies.ICBarCode_Code128.toInt();
        else if(udsi.equals("B6"))
            symbology = Symbologies.ICBarCode_93.toInt();
        else if(udsi.equals("C1"))
            symbology = Symbologies.ICBarCode_11.toInt();
        else if(udsi.equals("K0"))
            symbology = Symbologies.ICBarCode_CodaBlockA.toInt();
        else if(udsi.equals("K1"))
            symbology = Symbologies.ICBarCode_CodaBlockF.toInt();
        else if(udsi.equals("C7"))
            symbology = Symbologies.ICBarCode_PDF417.toInt();
        else if(udsi.equals("C8"))
            symbology = Symbologies.ICBarCode_MicroPDF.toInt();
        else if(udsi.equals("D3"))
            symbology = Symbologies.ICBarCode_Aztec.toInt();
        else if(udsi.equals("C9"))
            symbology = Symbologies.ICBarCode_GS1_128.toInt();
        else if(udsi.equals("C6"))
            symbology = Symbologies.ICBarCode_Telepen.toInt();
        else if(udsi.equals("C5"))
            symbology = Symbologies.ICBarCode_GS1_DataBarExpanded.toInt();
        else if(udsi.equals("C4"))
            symbology = Symbologies.ICBarCode_GS1_DataBarLimited.toInt();
        else if(udsi.equals("C3"))
            symbology = Symbologies.ICBarCode_GS1_DataBarOmni.toInt();
        else if(udsi.equals("D0"))
            symbology = Symbologies.ICBarCode_DataMatrix.toInt();
        else if(udsi.equals("D1"))
            symbology = Symbologies.ICBarCode_QRCode.toInt();
        else if(udsi.equals("D2"))
            symbology = Symbologies.ICBarCode_Maxicode.toInt();

        return symbology;
    }

    /**
     * Same action as barcodeEvent plus EXTRA_BARCODE_SYMBOLOGY, so receivers can tell the two
     * apart by that extra. The identifier bytes are decoded with the default charset.
     */
    public void barcodeEventExt(byte[] barcode, byte[] symbology)
    {
        int int_symbology = UDSIToSymbology(new String(symbology));
        Intent barcodeExtEvent = new Intent();
        barcodeExtEvent.putExtra(EXTRA_BARCODE, barcode);
        barcodeExtEvent.putExtra(EXTRA_BARCODE_SYMBOLOGY, int_symbology);
        barcodeExtEvent.setAction(ACTION_BARCODE_EVENT);
        mContext.sendBroadcast(barcodeExtEvent);
    }

    /**
     * Signals that the barcode reader closed, with no extras.
     */
    public void barcodeEventClose()
    {
        PclLog.d(TAG, String.format("barcodeEventClose"));
        Intent barcodeClosedEvent = new Intent();
        barcodeClosedEvent.setAction(ACTION_BARCODE_CLOSED);
        mContext.sendBroadcast(barcodeClosedEvent);
    }

    /**
     * Builds a 7-byte status: byte 0 is a connected flag and bytes 1-6 are the address bytes
     * parsed from the interface's colon-separated hex string. Modes other than 0, 1 and 3 return
     * all zeros.
     */
    public byte[] getConnectionStatus(int mode)
    {
        // Every byte starts at zero, and each case fills only what it finds.
        byte[] ret = new byte[7];
        String macStr;

        for(int i = 0; i < 7 ; i++)
            ret[i] = 0;

        PclLog.d(TAG, String.format("getConnectionStatus type=%d", mode));

        switch(mode) {
            case 0: // ADD_ETHERNET:
                // Ethernet mode refers to wifi in the android version
                ret[0] = (byte) (NetworkUtils.isWifiConnected(mContext) ? 0x01 : 0x00);
                PclLog.d(TAG, ret[0]==0x01?"getConnectionStatus WIFI CONNECTED":"getConnectionStatus WIFI NOT CONNECTED");
                // A missing manager, connection info or MAC leaves bytes 1-6 at zero but keeps the
                // connected flag.
                if(mWifiMgr == null)
                    break;
                WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
                if(wifiInfo == null)
                    break;
                macStr = wifiInfo.getMacAddress();
                if(macStr == null)
                    break;
                PclLog.d(TAG, String.format("getConnectionStatus MAC=%s", macStr));
                // Replaces each hex digit character in place with its value, leaving separators as
                // they are.
                byte buffer[] = macStr.getBytes();
                for(int i = 0; i < buffer.length; i++) {
                    if(buffer[i] >= 0x61 && buffer[i] <= 0x66)
                        buffer[i] = (byte)(buffer[i] - 0x61 + 0x0a);
                    if(buffer[i] >= 0x41 && buffer[i] <= 0x46)
                        buffer[i] = (byte)(buffer[i] - 0x41 + 0x0a);
                    if(buffer[i] >= 0x30 && buffer[i] <= 0x39)
                        buffer[i] = (byte)(buffer[i] - 0x30);
                }
                // j steps by 3 to skip separators: in 12:3A:..., ret[1] = 1*16 + 2 = 0x12 and
                // ret[2] = 3*16 + 10 = 0x3A. The string must have at least 17 characters.
                for(int i = 1, j = 0; i < 7; i++, j += 3) {
                    ret[i] = (byte)(buffer[j] * 16 + buffer[j + 1]);
                }
                break;
            // Mobile mode reports only the connection flag.
            case 1: // ADD_GPRS:
                ret[0] = (byte) (NetworkUtils.isMobileConnected(mContext) ? 0x01 : 0x00);
                PclLog.d(TAG, ret[0]==0x01?"getConnectionStatus GPRS CONNECTED":"getConnectionStatus GPRS NOT CONNECTED");
                break;
            case 3: // ADD_BT:
                // Bluetooth mode always reports 1, even when no address is available.
                ret[0] = 0x01;
                String btAddr = mBtAdapter.getAddress();
                PclLog.d(TAG, String.format("getConnectionStatus BT=%s", btAddr));
                if(btAddr == null)
                    break;
                byte buffer2[] = btAddr.getBytes();
                for(int i = 0; i < buffer2.length; i++) {
                    if(buffer2[i] >= 0x61 && buffer2[i] <= 0x66)
                        buffer2[i] = (byte)(buffer2[i] - 0x61 + 0x0a);
                    if(buffer2[i] >= 0x41 && buffer2[i] <= 0x46)
                        buffer2[i] = (byte)(buffer2[i] - 0x41 + 0x0a);
                    if(buffer2[i] >= 0x30 && buffer2[i] <= 0x39)
                        buffer2[i] = (byte)(buffer2[i] - 0x30);
                }
                for(int i = 1, j = 0; i < 7; i++, j += 3) {
                    ret[i] = (byte)(buffer2[j] * 16 + buffer2[j + 1]);
                }
                break;
        }
        return ret;
    }

    /**
     * Returns a 20-byte zero-padded field holding the SIM serial, or all zeros when none can be
     * read.
     */
    public byte[] getSimCardNumber() {
        int max_value = 20;
        byte[] ret = new byte[max_value];

        for (int ret_idx = 0; ret_idx < max_value; ret_idx++)
            ret[ret_idx] = 0;

        String simNbr = null;

        try {
            simNbr = mTelMgr.getSimSerialNumber();
        } catch (SecurityException e) {
            // not allowed to read the SIM serial: handled as no SIM card
        }

        if(simNbr != null) {
            PclLog.d(TAG, String.format("getSimCardNumber SIM(%d)=%s", simNbr.length(), simNbr));
            // At most 20 bytes are copied: a 22-character serial keeps its first 20.
            System.arraycopy(simNbr.getBytes(), 0, ret, 0, simNbr.length()<=max_value?simNbr.length():max_value);
        }
        else
            PclLog.d(TAG, "No SIM card");
        return ret;
    }

    /**
     * Shared 62-byte header template. convertBitmapToByteArray overwrites entries 2-3, 18-19,
     * 22-23 and 34-35 for each image, then copies all 62 bytes ahead of the pixel rows.
     */
    static byte[] headbmp = {0x42,0x4d,0x66,0x24,0x00,0x00,0x00,0x00,0x00
            ,0x00,0x3e,0,0,0,0x28,0,0,0,(byte)0x90,0x01,0,0, //90 01 => width=0x0190=400
            (byte)0xb2, 0,0,0,1,0,1
            ,0,0,0,0,0,0x28,0x24,0,0
            ,(byte)0xc4,0x0e,0,0,(byte)0xc4,0x0e,0,0,0,0,0,0
            ,0,0,0,0
            ,0,0,0,0
            ,(byte)0xff, (byte)0xff,(byte)0xff,0};

    /**
     * Packs the bitmap into the header plus bottom-up rows of one bit per pixel, 1 for pure white
     * and 0 otherwise. Each row is padded to a multiple of four bytes.
     */
    private byte[] convertBitmapToByteArray(Bitmap bmp){
        int h = bmp.getHeight();
        int w = bmp.getWidth();
        // (w*4)/32 equals w/8, the number of full bytes per row; the leftover w % 8 pixels get one
        // extra byte.
        int byte_w = (w*4)/32;
        int remainder = w%8;
        int padding1, padding2;

        // Bytes per row, with one more byte for the remaining pixels
        if(remainder != 0)
            padding1 = byte_w + 1;
        else
            padding1 = byte_w;

        // Rows are padded up to a multiple of 4 bytes
        if(padding1 % 4 != 0)
            padding2 = (padding1/4 + 1 ) * 4;
        else
            padding2 = padding1;
        // Example: w = 100 gives byte_w 12, remainder 4, padding1 13, padding2 16 and fill 3.
        int fill = padding2 - padding1;

        // Values are stored low byte first and only two bytes each. With w = 100 and h = 50 the
        // data size is 800 and the total 862, so entries 2 and 3 become 94 and 3.
        headbmp[2] = (byte) (62+padding2*h);
        headbmp[3] = (byte) ((62+padding2*h)>>8);
        headbmp[18] = (byte) w;
        headbmp[19] = (byte) (w>>8);
        headbmp[22] = (byte) h;
        headbmp[23] = (byte) (h>>8);
        headbmp[34] = (byte) (padding2*h);
        headbmp[35] = (byte) ((padding2*h)>>8);

        byte[] pixels = new byte[h*w];
        int k = 0;

        // Rows are read from last to first, so ret starts with the bottom row.
        for(int i=h-1;i>=0;i--) {
            for(int j=0;j<w;j++) {
                // getPixel returns ARGB, and -1 is 0xFFFFFFFF, opaque white; only that exact color
                // becomes 1.
                if (-1 == bmp.getPixel(j, i))
                    pixels[k] = 0x01;
                else
                    pixels[k] = 0x00;
                k++;
            }
        }

        byte[] ret = new byte[62+padding2*h];

        for (int i = 0; i < 62; i++)
            ret[i] = headbmp[i];

        int i = 0, l = 0, count = 0;
        while (i < padding2*h) {
            // Packs eight consecutive pixels into one byte, the leftmost in bit 7.
            ret[i + 62] = (byte) (pixels[l++] << 7);
            ret[i + 62] |= (byte) (pixels[l++] << 6);
            ret[i + 62] |= (byte) (pixels[l++] << 5);
            ret[i + 62] |= (byte) (pixels[l++] << 4);
            ret[i + 62] |= (byte) (pixels[l++] << 3);
            ret[i + 62] |= (byte) (pixels[l++] << 2);
            ret[i + 62] |= (byte) (pixels[l++] << 1);
            ret[i + 62] |= pixels[l++];
            i++;
            // After byte_w full bytes, the row's remainder byte and fill zeros are written, so
            // each row consumes exactly w pixels.
            if (++count == byte_w) {
                // remaining pixels of the row go into one more byte
                if (remainder != 0) {
                    ret[i + 62] = 0;
                    for (int j = 0; j < remainder; j++, l++)
                        ret[i + 62] |= (byte) (pixels[l] << (7 - j));
                    i++;
                }
                // zero bytes up to the padded row size
                for (int j = 0; j < fill; j++, i++)
                    ret[i + 62] = 0;
                count = 0;
            }
        }
        return ret;
    }

    /**
     * Stops the native service and the Bluetooth transport if they ran, and always stops the
     * native side once started. It then unregisters the battery receiver and stops any WaitThread.
     * Resetting the static flags lets a new instance start again.
     */
    @Override
    public void onDestroy() {
        PclLog.d(TAG, "onDestroy(PclService)");
        if(mServiceStarted) {
            mServiceStarted = false;
            if (mServiceRunning) {
                mServiceRunning = false;
                // The native service stops before BluetoothService, the reverse of the start
                // order.
                stopServiceC();
                if (stopService(new Intent(this, BluetoothService.class)))
                    PclLog.d(TAG, "Stop BluetoothService SUCCESS");
                else
                    PclLog.w(TAG, "Stop BluetoothService FAILURE");
            }
            StopPCLFromJNI();
        }

        // Always unregisters, matching the unconditional registration in onCreate.
        unregisterReceiver(this.batteryInfoReceiver);

        if(mWaitThread != null) {
            mWaitThreadStop = true;
            // The interrupt wakes the thread from its one-second sleep so it sees the stop flag
            // promptly.
            mWaitThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Carrier passed as Message.obj from shouldPrintText to the MSG_PRINT_TEXT case; the text
     * array is stored by reference.
     */
    class TextObject {
        private byte[] text;
        private byte font;
        private byte justification;
        private char mode;
        private byte bold;
        private byte charset;

        public TextObject(byte[] text, byte font, byte justification, char mode, byte bold, byte charset) {
            setText(text);
            setFont(font);
            setJustification(justification);
            setMode(mode);
            setBold(bold);
            setCharset(charset);
        }

        public byte[] getText() {
            return text;
        }

        public void setText(byte[] text) {
            this.text = text;
        }

        public byte getFont() {
            return font;
        }

        public void setFont(byte font) {
            this.font = font;
        }

        public byte getJustification() {
            return justification;
        }

        public void setJustification(byte justification) {
            this.justification = justification;
        }

        public char getMode() {
            return mode;
        }

        public void setMode(char mode) {
            this.mode = mode;
        }

        public byte getBold() {
            return bold;
        }

        public void setBold(byte bold) {
            this.bold = bold;
        }

        public byte getCharset() {
            return charset;
        }

        public void setCharset(byte charset) {
            this.charset = charset;
        }
    }

    /**
     * Carrier for the MSG_SIGN message, holding the clamped capture area and the timeout.
     */
    class SignObject {
        private int x_pos;
        private int y_pos;
        private int width;
        private int height;
        private int timeout;

        public SignObject(int x_pos, int y_pos, int width, int height, int timeout) {
            setXpos(x_pos);
            setYpos(y_pos);
            setWidth(width);
            setHeight(height);
            setTimeout(timeout);
        }

        public int getXpos() {
            return x_pos;
        }

        public void setXpos(int x_pos) {
            this.x_pos = x_pos;
        }

        public int getYpos() {
            return y_pos;
        }

        public void setYpos(int y_pos) {
            this.y_pos = y_pos;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }
}
