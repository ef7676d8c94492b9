package com.alnolix.pclservice;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alnolix.TmsAgent;
import com.alnolix.pclutilities.PclUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PclServiceTest {
    private ServiceController<PclService> controller;
    private PclService service;
    /**
     * One-byte out-parameter that the calls write their status or count into at element 0; tests
     * read it right after the call that set it.
     */
    private final byte[] status = new byte[1];

    @Before
    public void setUp() {
        // A fresh service, created but not started, for each test; tests that need a live link
        // call Terminal.start themselves.
        controller = Terminal.create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Terminal.stop sets the static started flag before destroying, so every test, including
        // service() which never starts through Terminal, ends as after a start and the next one
        // begins stopped.
        Terminal.stop(controller);
    }

    /**
     * Builds a blank ARGB bitmap of the given size and returns the bytes BitmapConvertor makes
     * from it, read from the buffer for its full capacity; bmp(8, 2) is the logo that later shows
     * in the output as 8x2.
     */
    private static byte[] bmp(int width, int height) {
        ByteBuffer buffer = new BitmapConvertor().convertBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void printer() throws Exception {
        Terminal.start(controller);
        byte[] flag = new byte[1];
        byte[] logo = bmp(8, 2);
        // With the printer open, the expected values are status 0, connected flag 1 and
        // battery-low flag 0.
        assertTrue(service.openPrinter(status));
        assertTrue(service.getPrinterStatus(status));
        assertEquals(0, status[0]);
        assertTrue(service.isPrinterConnected(flag));
        assertEquals(1, flag[0]);
        assertTrue(service.isPrinterBatteryLow(flag));
        assertEquals(0, flag[0]);

        // Records the output file's current length so the assertion below sees only what these
        // calls print.
        long mark = Terminal.mark();
        // The Greek text reaches the terminal in the ISO8859_7 charset, which is why the output is
        // decoded with ISO-8859-7 below.
        assertTrue(service.setPrinterFont(Fonts.ISO8859_7.ordinal(), status));
        assertTrue(service.printText("Καλημέρα", status));
        assertTrue(service.printBitmap(logo, logo.length, status));
        // Unlike the byte array above, this 33x10 Bitmap object is passed as is and is reported
        // with its own size.
        assertTrue(service.printBitmapObject(Bitmap.createBitmap(33, 10, Bitmap.Config.ARGB_8888), status));
        assertTrue(service.storeLogo("LOGO8CHR", 0, logo, logo.length, status));
        assertTrue(service.printLogo("LOGO8CHR", status));
        assertTrue(service.openCashDrawer(status));
        assertEquals("[terminal] Καλημέρα\n[terminal] bitmap 8x2\n[terminal] bitmap 33x10\n"
                + "[terminal] logo LOGO8CHR 8x2\n[terminal] \u001bp\n", Terminal.printedSince(mark, Charset.forName("ISO-8859-7")));

        // After closing, the connected flag drops to 0 and printing fails.
        assertTrue(service.closePrinter(status));
        assertTrue(service.isPrinterConnected(flag));
        assertEquals(0, flag[0]);
        assertFalse(service.printText("closed", status));
    }

    @Test
    public void printerRules() throws Exception {
        Terminal.start(controller);
        byte[] logo = bmp(8, 2);
        service.openPrinter(status);
        // each font prints in its own charset, and an unknown font changes nothing
        long mark = Terminal.mark();
        // In ISO-8859-5 the letter Щ is byte 0xC9, which ISO-8859-1 decodes as É. The refused
        // index Fonts.values().length keeps that charset, so the second line is the same. In
        // ISO-8859-15 the euro sign is byte 0xA4, shown as ¤.
        assertTrue(service.setPrinterFont(Fonts.ISO8859_5.ordinal(), status));
        service.printText("Щ", status);
        assertFalse(service.setPrinterFont(Fonts.values().length, status));
        service.printText("Щ", status);
        assertTrue(service.setPrinterFont(Fonts.ISO8859_15.ordinal(), status));
        service.printText("€", status);
        assertEquals("[terminal] \u00c9\n[terminal] \u00c9\n[terminal] \u00a4\n", Terminal.printedSince(mark, ISO_8859_1));
        // logo names over 8 characters are refused
        assertFalse(service.storeLogo("LOGO9CHRS", 0, logo, logo.length, status));
        assertFalse(service.printLogo("LOGO9CHRS", status));
        // a printer status of 0xFF (terminal off) is no answer
        assertTrue(service.powerOffTerminal(0));
        assertFalse(service.isPrinterConnected(new byte[1]));
        assertFalse(service.isPrinterBatteryLow(new byte[1]));
    }

    @Test
    public void barcodeReader() {
        Terminal.start(controller);
        // Scanning fails before openBarcode and again after closeBarcode, so the reader must be
        // open first.
        assertFalse(service.bcrStartScan(status));
        assertTrue(service.openBarcode(status));
        assertTrue(service.openBarcodeWithInactivityTo(30, status));
        // Enabling the all-symbologies value and then disabling QR code leaves status[0] at one
        // less than the supported count, so status reads as the number of enabled symbologies.
        assertTrue(service.bcrEnableSymbologies(new int[] {Symbologies.ICBarCode_AllSymbologies.toInt()}, 1, status));
        assertTrue(service.bcrDisableSymbologies(new int[] {Symbologies.ICBarCode_QRCode.toInt()}, 1, status));
        assertEquals(Symbologies.supportedSymbologiesCount() - 1, status[0]);
        assertTrue(service.bcrStartScan(status) && service.bcrStopScan(status) && service.bcrSoftReset(status)
                && service.bcrSetBeep(1000, 2, status) && service.bcrEnableTrigger(1, status)
                && service.bcrSetReaderMode(1, status) && service.bcrSetGoodScanBeep(1, status)
                && service.bcrSetImagerMode(1, status) && service.bcrSetLightingMode(1, status)
                && service.bcrSetNonVolatileMode(1, status));
        // The firmware version buffer is 16 bytes, but only its first eight characters are
        // compared.
        byte[] version = new byte[16];
        assertTrue(service.bcrGetFirmwareVersion(version));
        assertEquals("BCR-1.00", new String(version, 0, 8));
        assertTrue(service.bcrSetSettingsVersion("V42".getBytes(), status));
        // A four-byte buffer holds the three settings-version characters written above plus one
        // byte that is not checked.
        version = new byte[4];
        assertTrue(service.bcrGetSettingsVersion(version));
        assertEquals("V42", new String(version, 0, 3));
        // The value 0x29 maps back to the QR code symbology's name.
        assertEquals("ICBarCode_QRCode", service.bcrSymbologyToText(0x29));
        assertTrue(service.closeBarcode(status));
        assertFalse(service.bcrStartScan(status));
    }

    @Test
    public void allSymbologiesExpandToTheRealOnes() {
        Terminal.start(controller);
        service.openBarcode(status);
        // Collects every symbology with a positive value other than ICBarCode_MaxIndex; the array
        // is sized to supportedSymbologiesCount, so these must number no more than that.
        int[] real = new int[Symbologies.supportedSymbologiesCount()];
        int count = 0;
        for (Symbologies symbology : Symbologies.values())
            if (symbology.toInt() > 0 && symbology != Symbologies.ICBarCode_MaxIndex)
                real[count++] = symbology.toInt();
        // Disables the whole set first, so the count after enabling starts from zero.
        service.bcrDisableSymbologies(real, count, status);
        // The list mixes 0x01 with the all-symbologies value; status equal to real.length shows
        // the expansion adds up to exactly the real set, with 0x01 adding no second count.
        assertTrue(service.bcrEnableSymbologies(new int[] {0x01, Symbologies.ICBarCode_AllSymbologies.toInt()}, 2, status));
        assertEquals(real.length, status[0]);
        service.bcrDisableSymbologies(real, count, status);
        assertEquals(0, status[0]);
        // A count of zero is refused even though the array is not empty.
        assertFalse(service.bcrEnableSymbologies(real, 0, status));
    }

    @Test
    public void terminal() throws Exception {
        Terminal.start(controller);
        byte[] time = new byte[12];
        // The time is set as twelve digits, but only the first ten read back are compared.
        assertTrue(service.setTerminalTime("261218120000".getBytes()));
        assertTrue(service.getTerminalTime(time));
        assertEquals("2612181200", new String(time, 0, 10));

        byte[] serial = new byte[4];
        byte[] version = new byte[4];
        assertTrue(service.getTerminalInfo(serial, version));
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, serial);
        assertEquals("0207", new String(version));
        assertTrue(service.getTerminalComponents("components.lst"));
        assertTrue(new String(Files.readAllBytes(service.getFileStreamPath("components.lst").toPath())).contains("8137000207\n"));
        assertTrue(service.getSPMCIVersion(version));
        assertEquals("0207", new String(version));

        long mark = Terminal.mark();
        assertTrue(service.resetTerminal(5));
        assertTrue(service.inputSimul("KEY_OK".getBytes()));
        // The shortcut bytes end in a NUL that does not show in the printed line.
        assertTrue(service.launchM2OSShortcut("SETUP\0".getBytes()));
        assertTrue(service.doUpdate("/import".getBytes()));
        assertEquals("[terminal] reset in 5 s\n[terminal] input KEY_OK\n[terminal] shortcut SETUP\n[terminal] update from /import\n",
                Terminal.printedSince(mark, ISO_8859_1));
        assertTrue(service.setBacklightLock(30, status));
        int[] level = new int[1];
        assertTrue(service.getBatteryLevel(level));
        assertEquals(100, level[0]);

        // serverStatus returns true both before and after power-off; only status[0] changes, from
        // 1 to 0.
        assertTrue(service.serverStatus(status));
        assertEquals(1, status[0]);
        assertTrue(service.powerOffTerminal(0));
        assertTrue(service.serverStatus(status));
        assertEquals(0, status[0]);
    }

    @Test
    public void fullSerialNumberStopsAtTheFirstNonAlphanumericByte() {
        Terminal.start(controller);
        // The buffer starts filled with Z, so the result shows all sixteen bytes are overwritten:
        // ten serial characters and then six zero bytes.
        byte[] serial = "ZZZZZZZZZZZZZZZZ".getBytes();
        assertTrue(service.getFullSerialNumber(serial));
        assertArrayEquals("1234567890\0\0\0\0\0\0".getBytes(), serial);
    }

    @Test
    public void messages() {
        Terminal.start(controller);
        int[] length = new int[1];
        byte[] received = new byte[16];
        // Sent messages come back through receiveMessage: one send is received once, a second
        // receive finds nothing, and flushMessages drops a sent message that was never received.
        assertTrue(service.flushMessages());
        assertTrue(service.sendMessage("hello".getBytes(), length));
        assertEquals(5, length[0]);
        assertTrue(service.receiveMessage(received, length));
        assertEquals("hello", new String(received, 0, length[0]));
        assertFalse(service.receiveMessage(received, length));
        service.sendMessage("again".getBytes(), length);
        assertTrue(service.flushMessages());
        assertFalse(service.receiveMessage(received, length));
    }

    @Test
    public void transactions() {
        Terminal.start(controller);
        TransactionIn in = new TransactionIn();
        in.setAmount("150");
        in.setCurrencyCode("978");
        in.setTermNum("12345678");
        in.setUserData1("REF-1");
        TransactionOut out = new TransactionOut();
        assertTrue(service.doTransaction(in, out));
        // The amount 150 comes back zero-padded to twelve digits.
        assertEquals("000000000150", out.getAmount());
        assertEquals("978", out.getCurrencyCode());
        assertEquals("12345678", out.getTerminalNumber());
        assertEquals(in.getUserData1(), out.getUserData());
        assertEquals(TransactionOut.ErrorCode.SUCCESS.toString(), out.getC3Error());

        TransactionOut outEx = new TransactionOut();
        byte[] poi = "POI-DATA".getBytes();
        byte[] buffer = new byte[32];
        long[] size = new long[1];
        // The POI bytes come back in buffer, with size[0] set to their length, 8 here.
        assertTrue(service.doTransactionEx(in, outEx, 0, poi, poi.length, buffer, size));
        assertEquals("POI-DATA", new String(buffer, 0, (int) size[0]));
        assertEquals("000000000150", outEx.getAmount());
    }

    @Test
    public void transactionRules() {
        Terminal.start(controller);
        TransactionOut out = new TransactionOut();
        TransactionIn zero = new TransactionIn();
        zero.setAmount("0");
        // A zero amount and a blank TransactionIn both still return true; the failure shows only
        // in the C3 error field.
        assertTrue(service.doTransaction(zero, out));
        assertEquals(TransactionOut.ErrorCode.ERROR.toString(), out.getC3Error());
        assertTrue(service.doTransaction(new TransactionIn(), out));
        assertEquals(TransactionOut.ErrorCode.ERROR.toString(), out.getC3Error());
        // With the zero amount and null POI and buffer, doTransactionEx throws instead of
        // returning false.
        assertThrows(IllegalArgumentException.class, () -> service.doTransactionEx(zero, out, 0, null, 0, null, new long[1]));
    }

    @Test
    public void tms() throws Exception {
        Terminal.start(controller);
        assertTrue(service.tmsWriteParam("RES1", "tms.local", "ftp.local", "PROFILE_TMS", status));
        String[] resource = new String[1], tmsHost = new String[1], ftpHost = new String[1], current = new String[1];
        String[] profiles = new String[3];
        assertTrue(service.tmsReadParam(resource, tmsHost, ftpHost, profiles, current, status));
        assertArrayEquals(new String[] {"RES1", "tms.local", "ftp.local", "PROFILE_TMS"},
                new String[] {resource[0], tmsHost[0], ftpHost[0], current[0]});
        // profiles has three slots; the two profiles read fill the first two and the third stays
        // null.
        assertArrayEquals(new String[] {"PROFILE_TMS", "PROFILE_FTP", null}, profiles);

        // tms returns 0 while a socket listens on the port, and a negative value once that socket
        // is closed and nothing listens there.
        try (ServerSocket server = new ServerSocket(0)) {
            assertEquals(0, new TmsAgent().tms("127.0.0.1:" + server.getLocalPort()));
        }
        try (ServerSocket closed = new ServerSocket(0)) {
            closed.close();
            assertTrue(new TmsAgent().tms("127.0.0.1:" + closed.getLocalPort()) < 0);
        }
    }

    @Test
    public void service() throws Exception {
        // Without Terminal.start the service reports no server and refuses printer and encoding
        // calls.
        assertFalse(service.serverStatus(status));
        assertFalse(service.openPrinter(status));
        assertFalse(service.encodeConnectRequest(0, new byte[1], new byte[1], 1, 1, new byte[16], new int[1]));

        // with no companion yet, WaitThread waits, and starts the link once one is stored
        PclUtilities util = new PclUtilities(service, service.getPackageName(), "later.txt");
        // Unlike Terminal.run, start() runs WaitThread on its own thread, so the test can store
        // the companion while it waits.
        PclService.WaitThread waiting = service.new WaitThread(service, util);
        waiting.start();
        // After 1.5 s with no companion stored, the link is still down.
        Thread.sleep(1500);
        assertFalse(service.serverStatus(status));
        util.activateIpTerminal(util.new IpTerminal("T1", "00:11:22:33:44:55", "127.0.0.1", 0));
        // Joining for up to 3 s gives the thread time to find the stored companion and bring the
        // link up.
        waiting.join(3000);
        assertTrue(service.serverStatus(status));
        assertEquals(1, status[0]);

        // With logging off, the log file's length stays the same across openPrinter; with it on,
        // the call appends a Java:openPrinter line ending in CR LF.
        service.enableDebugLog(false);
        assertFalse(service.isDebugLogEnabled());
        File log = new File(service.getExternalFilesDir(null), "PclServiceLog.txt");
        long length = log.length();
        service.openPrinter(status);
        assertEquals(length, log.length());
        service.enableDebugLog(true);
        assertTrue(service.isDebugLogEnabled());
        service.openPrinter(status);
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith("Java:openPrinter\r\n"));

        assertEquals(0, service.addDynamicBridge(1, 0));
        assertEquals(0, service.addDynamicBridgeLocal(1, 0));
        assertTrue(service.setexchangeWaitTime1us(500));
        byte[] encoded = new byte[16];
        int[] size = new int[1];
        assertTrue(service.encodeConnectRequest(1, "RQ".getBytes(), "RS".getBytes(), 2, 2, encoded, size));
        // Only the first size[0] bytes of the 16-byte buffer are compared, 11 here; each two-byte
        // string follows a byte (6, then 7) and its length 2.
        assertArrayEquals(new byte[] {5, 1, 1, 6, 2, 'R', 'Q', 7, 2, 'R', 'S'}, java.util.Arrays.copyOf(encoded, size[0]));
        assertEquals("1.17.00", service.getAddonVersion());
    }
}
