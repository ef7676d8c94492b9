/*
 * Robolectric tests of the callbacks that PclService offers the native stack and of what it
 * reports about the host. Each test creates the service through Terminal.create(), registers the
 * recording callback when it needs one, and calls the entry points through fromStack().
 * fromStack() runs each call on a worker thread while the test thread turns the main looper, so
 * calls that wait on main-thread work can finish. The callback turns every call into a string in
 * calls, and the assertions compare that list, the returned codes and the broadcasts the shadow
 * application recorded.
 */
package com.alnolix.pclservice;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** The entry points the native stack calls into PclService, called as it does, from its own threads. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PclService> controller;
    private PclService service;
    /**
     * One string per callback call, in call order; receiptPrinting and printTextRules compare the
     * whole list.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The last image handed to shouldPrintImage, kept for the pixel checks.
     */
    private Bitmap printed;

    private final IPclServiceCallback callback = new IPclServiceCallback() {
        public void shouldPrintText(String text, byte a, byte i, byte u, byte e, byte h, byte w) {
            calls.add(String.format("text %s %d %d %d %d %d %d", text, a, i, u, e, h, w));
        }
        public void shouldPrintImage(Bitmap image, byte alignment) {
            printed = image;
            calls.add("image " + alignment);
        }
        public void shouldFeedPaper(int lines) {
            calls.add("feed " + lines);
        }
        public int shouldStartReceipt(byte charset) {
            calls.add("start " + charset);
            // Returns 10 plus the charset so receiptPrinting can tell this answer from the
            // service's own.
            return 10 + charset;
        }
        public int shouldEndReceipt() {
            calls.add("end");
            return 4;
        }
        public void shouldCutPaper() {
            calls.add("cut");
        }
        public void shouldPrintRawText(byte[] text, byte h, byte w, byte a, byte e, byte d, byte c, byte p) {
            calls.add(String.format("raw %s %d %d %d %d %d %d %d", Arrays.toString(text), h, w, a, e, d, c, p));
        }
        public void shouldDoSignatureCapture(int a, int h, int w, int x, int y) {
            calls.add(String.format("signature %d %d %d %d %d", a, h, w, x, y));
        }
        public void shouldAddSignature() {
            calls.add("add signature");
        }
        public void signatureTimeoutExceeded() {
            calls.add("timeout");
        }
    };

    @Before
    public void setUp() {
        // hostState expects getSerialNumber() to return this ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        controller = Terminal.create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        service.unregisterCallback(callback);
        controller.destroy();
    }

    /** Runs call on a worker thread, as the native stack does, while this thread runs the main looper. */
    private static <T> T fromStack(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polls every 2 ms, idling the main looper each time, until the worker finishes;
        // task.get() then returns its result or throws its exception wrapped in an
        // ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return task.get();
    }

    @Test
    public void receiptPrinting() throws Exception {
        // With no callback registered, shouldStartReceipt answers 1 and records nothing.
        assertEquals(1, (int) fromStack(() -> service.shouldStartReceipt((byte) 0)));
        service.registerCallback(callback);
        assertEquals(10, (int) fromStack(() -> service.shouldStartReceipt((byte) 0)));
        byte[] text = "Grüße".getBytes(ISO_8859_1);
        // Charset 0 turns these ISO-8859-1 bytes back into Grüße; the call reaches the callback
        // twice, first as shouldPrintRawText with the charset byte first, then as shouldPrintText.
        assertEquals(0, (int) fromStack(() -> service.shouldPrintText(text, (byte) 1, (byte) 2, (char) 0x0080, (byte) 1, (byte) 0)));
        byte[] image = {(byte) 0x80, 0x40, 0x00, (byte) 0xC0};
        assertEquals(0, (int) fromStack(() -> service.shouldPrintImage(10, 2, image, (byte) 1)));
        assertEquals(0, (int) fromStack(() -> service.shouldFeedPaper(3)));
        assertEquals(0, (int) fromStack(() -> service.shouldCutPaper()));
        assertEquals(0, (int) fromStack(() -> service.shouldAddSignature()));
        assertEquals(4, (int) fromStack(() -> service.shouldEndReceipt()));
        assertEquals(Arrays.asList("start 0",
                "raw " + Arrays.toString(text) + " 0 1 2 1 1 1 1", "text Grüße 1 2 1 1 1 1",
                "image 1", "feed 3", "cut", "add signature", "end"), calls);
        // The 10x2 image packs one bit per pixel, most significant bit first, in rows of two
        // bytes. Row 0 is 0x80 0x40, giving pixels 0 and 9, and row 1 is 0x00 0xC0, giving pixels
        // 8 and 9. Set bits become opaque pixels, so indices 0, 9, 18 and 19 are true.
        boolean[] set = new boolean[20];
        for (int i = 0; i < 20; i++)
            set[i] = Color.alpha(printed.getPixel(i % 10, i / 10)) == 0xFF;
        assertEquals("[true, false, false, false, false, false, false, false, false, true, "
                + "false, false, false, false, false, false, false, false, true, true]", Arrays.toString(set));

        service.unregisterCallback(callback);
        // After unregistering, shouldCutPaper answers 1 and the list keeps its eight entries.
        assertEquals(1, (int) fromStack(() -> service.shouldCutPaper()));
        assertEquals(8, calls.size());
    }

    @Test
    public void printTextRules() throws Exception {
        service.registerCallback(callback);
        // double height and width win over quad; quad alone gives 4
        fromStack(() -> service.shouldPrintText("A".getBytes(), (byte) 0, (byte) 0, (char) 0x0036, (byte) 0, (byte) 13));
        fromStack(() -> service.shouldPrintText("A".getBytes(), (byte) 0, (byte) 0, (char) 0x0006, (byte) 0, (byte) 13));
        // an unknown charset still gives text, read as UTF-8, and the raw bytes keep its code
        byte[] utf8 = "é".getBytes(UTF_8);
        // Size code 0 records 1 1, against the 2 2 and 4 4 above.
        assertEquals(0, (int) fromStack(() -> service.shouldPrintText(utf8, (byte) 0, (byte) 0, (char) 0, (byte) 0, (byte) 99)));
        assertEquals(Arrays.asList("raw [65] 13 0 0 2 2 0 0", "text A 0 0 2 2 0 0",
                "raw [65] 13 0 0 4 4 0 0", "text A 0 0 4 4 0 0",
                "raw " + Arrays.toString(utf8) + " 99 0 0 1 1 0 0", "text é 0 0 1 1 0 0"), calls);
    }

    /** A signature captured and answered with image, as the native stack asks for it. */
    private byte[] capture(Bitmap image) throws Exception {
        // The 5000 passed here reaches the callback as 320, as the recorded call in
        // signatureCapture shows.
        assertEquals(0, (int) fromStack(() -> service.getSignatureCapture(1, 2, 5000, 100, 10000)));
        service.submitSignatureWithImage(image);
        assertEquals(0, service.getSignatureCaptureResult());
        // Returns the captured signature as the bytes of a 1-bit BMP.
        return service.getSignatureCaptureBitmap();
    }

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Test
    public void signatureCapture() throws Exception {
        service.registerCallback(callback);
        Bitmap image = white(10, 2);
        image.setPixel(0, 0, Color.BLACK);
        byte[] bmp = capture(image);
        assertEquals("signature 1 2 320 100 10000", calls.get(0));
        // A 62-byte header (a 14-byte file header, a 40-byte info header and two 4-byte palette
        // entries) followed by two rows; ten pixels take two bytes, which are padded to four.
        assertEquals(62 + 2 * 4, bmp.length);
        assertEquals("BM", new String(bmp, 0, 2));
        // Width 10 and height 2, little-endian, at offsets 18 and 22.
        assertArrayEquals(new byte[] {10, 0, 0, 0, 2, 0}, Arrays.copyOfRange(bmp, 18, 24));
        // Rows run from bottom to top and a set bit is white: the all-white bottom row gives 0xFF
        // 0xC0, and the top row with pixel (0,0) black gives 0x7F 0xC0, each padded with two zero
        // bytes.
        assertArrayEquals(new byte[] {-1, (byte) 0xC0, 0, 0, 0x7F, (byte) 0xC0, 0, 0}, Arrays.copyOfRange(bmp, 62, 70));

        fromStack(() -> service.getSignatureCapture(0, 0, 100, 100, 10000));
        service.setSignatureCaptureResult(3);
        assertEquals(3, service.getSignatureCaptureResult());
        // Setting result 3 without an image leaves no bitmap.
        assertNull(service.getSignatureCaptureBitmap());

        fromStack(() -> service.getSignatureCapture(0, 0, 100, 100, 100));
        // Advancing the clock 200 ms passes the last argument, 100, which gives result 1 and the
        // timeout callback.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertEquals(1, service.getSignatureCaptureResult());
        assertEquals("timeout", calls.get(calls.size() - 1));
    }

    @Test
    public void signatureBitmapRowsArePaddedToFourBytes() throws Exception {
        service.registerCallback(callback);
        // Thirty-two white pixels fill exactly four bytes, so no padding follows.
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, Arrays.copyOfRange(capture(white(32, 1)), 62, 66));
        byte[] bmp = capture(white(33, 1));
        assertEquals(70, bmp.length);
        // The 33rd pixel sets bit 0x80 of a fifth byte, and the row is padded to eight bytes,
        // which makes the file 70 bytes long.
        assertArrayEquals(new byte[] {-1, -1, -1, -1, (byte) 0x80, 0, 0, 0}, Arrays.copyOfRange(bmp, 62, 70));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    @Test
    public void barcodeEvents() {
        service.barcodeEvent("123".getBytes());
        service.barcodeEventExt("456".getBytes(), "D1".getBytes());
        service.barcodeEventClose();
        List<Intent> events = broadcasts("com.alnolix.pclservice.action.BARCODE_EVENT");
        assertArrayEquals("123".getBytes(), events.get(0).getByteArrayExtra("barcode"));
        assertArrayEquals("456".getBytes(), events.get(1).getByteArrayExtra("barcode"));
        // The symbology identifier D1 comes back as the QRCode code.
        assertEquals("ICBarCode_QRCode", service.bcrSymbologyToText(events.get(1).getIntExtra("barcode_symbology", 0)));
        assertEquals(1, broadcasts("com.alnolix.pclservice.action.BARCODE_CLOSED").size());
    }

    @Test
    public void everyKnownSymbologyIdentifierTurnsBackIntoItsName() {
        // All but the last are known identifiers; ZZ must map to ICBarCode_Unknown.
        String[] identifiers = {"F", "FF", "A0", "E0", "B1", "B2", "B5", "B4", "B7", "B8", "C2", "B3", "B6", "C1",
                "K0", "K1", "C7", "C8", "D3", "C9", "C6", "C5", "C4", "C3", "D0", "D1", "D2", "ZZ"};
        for (String identifier : identifiers)
            service.barcodeEventExt(new byte[0], identifier.getBytes());
        List<Intent> events = broadcasts("com.alnolix.pclservice.action.BARCODE_EVENT");
        for (int i = 0; i < identifiers.length; i++) {
            int code = events.get(i).getIntExtra("barcode_symbology", 0);
            Symbologies expected = Symbologies.ICBarCode_Unknown;
            for (Symbologies symbology : Symbologies.values())
                if (symbology.toInt() == code && code > 0)
                    expected = symbology;
            // The identifier is the assertion's message, so a failure names its entry.
            assertEquals(identifiers[i], i < identifiers.length - 1, expected != Symbologies.ICBarCode_Unknown);
            assertEquals(identifiers[i], expected.toString(), service.bcrSymbologyToText(code));
        }
    }

    @Test
    public void hostState() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("0A:1b:2C:3d:4E:5f");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:03:81:AA:BB:CC");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("89330123");

        // Type 0 reports Wi-Fi: a 1 for connected, then the six MAC bytes, parsed whatever the
        // letter case.
        assertArrayEquals(new byte[] {1, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, service.getConnectionStatus(0));
        // Mobile, type 1, is disconnected, so all seven bytes are zero.
        assertArrayEquals(new byte[7], service.getConnectionStatus(1));
        // Type 3 reports the Bluetooth adapter's address after the same leading 1.
        assertArrayEquals(new byte[] {1, 0, 3, (byte) 0x81, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, service.getConnectionStatus(3));
        // The SIM serial is zero-padded to 20 bytes.
        assertArrayEquals(Arrays.copyOf("89330123".getBytes(), 20), service.getSimCardNumber());
        assertEquals("a1b2c3", service.getSerialNumber());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900));
        // The battery receiver runs only once the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // Level 42, scale 100 and voltage 3900 land at indexes 1, 3 and 6; the other four entries
        // stay 0 here.
        assertArrayEquals(new int[] {0, 42, 0, 100, 0, 0, 3900}, service.getBatteryInfo());

        service.notifyConnection();
        service.notifyDisconnection();
        List<Intent> states = broadcasts("com.alnolix.pclservice.intent.action.STATE_CHANGED");
        assertEquals("CONNECTED", states.get(0).getStringExtra("state"));
        assertEquals("DISCONNECTED", states.get(1).getStringExtra("state"));
    }

    @Test
    public void logging() throws Exception {
        File dir = service.getExternalFilesDir(null);
        File log = new File(dir, "PclServiceLog.txt");
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};
        for (int level : levels)
            PclService.PclLog.logMessage(level, "STACK", ("level " + level).getBytes());
        PclService.PclLog.logMessage(Log.INFO, "STACK", "battery 50%".getBytes());
        String text = new String(Files.readAllBytes(log.toPath()));
        for (String line : new String[] {"DBG STACK level 3", "INF STACK level 4", "WRN STACK level 5",
                "ERR STACK level 6", "VRB STACK level 7", "INF STACK battery 50%"})
            assertTrue(line, text.contains(" " + line + "\r\n"));

        byte[] big = new byte[1024 * 1024];
        Arrays.fill(big, (byte) 'x');
        PclService.PclLog.logMessage(Log.INFO, "STACK", big);
        // After the 1 MiB message the log file is empty and PclServiceLog0.txt holds the earlier
        // lines plus that message, so the log has been moved to the backup name.
        assertEquals(0, log.length());
        File backup = new File(dir, "PclServiceLog0.txt");
        assertTrue(backup.length() > 1024 * 1024);
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("INF STACK level 4"));
    }
}
