/*
 * Exercises PclUtilities' discovery and activation of payment terminals over Bluetooth, USB,
 * serial lines and IP under Robolectric. Each test gets a new PclUtilities from setUp, and
 * getActivatedCompanion then reports, in a per-transport form, whatever the last activate call
 * chose. Bluetooth devices come from the shadow adapter, and USB devices from UsbTerminal on the
 * shadow UsbManager. Serial terminals are python3 processes on pseudo-terminals, and IP terminals
 * are UDP announcements sent to loopback. USB and serial probes send ATI and read the name from
 * the reply, so the answering side has to be running before each probing call.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PclUtilitiesTest {
    private static final String FILE = "companion.txt";
    /** A terminal on a pseudo-terminal: prints the device path, answers ATI with its first argument. */
    private static final String PTY_TERMINAL = "import os, pty, sys\n"
            + "m, s = pty.openpty()\n"
            + "print(os.ttyname(s), flush=True)\n"
            + "data = b''\n"
            + "while not data.endswith(b'ATI\\r'):\n"
            + "    data += os.read(m, 64)\n"
            + "os.write(m, sys.argv[1].encode())\n"
            + "sys.stdin.read()\n";

    /**
     * The Robolectric application, whose shadow takes the permission grant in bluetoothCompanions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PclUtilities util;

    @Before
    public void setUp() {
        util = new PclUtilities(app, app.getPackageName(), FILE);
    }

    /** Announces an IP terminal to 127.0.0.1:65003, in the stand-in's TLV form, for three seconds. */
    private static Thread announce(String name) {
        // Type 0x01, a length byte, the name, then eight bytes for type 0x02: length 6 and the six
        // MAC bytes. For "T1" this gives 2 + 2 + 8 = 12 bytes. The name counts one byte per
        // character, which holds for ASCII names.
        byte[] tlv = new byte[2 + name.length() + 8];
        tlv[0] = 0x01;
        tlv[1] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, tlv, 2, name.length());
        // The MAC bytes 00 11 22 AA BB CC come back from getMac as "00:11:22:aa:bb:cc".
        System.arraycopy(new byte[] {0x02, 6, 0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, 0, tlv, 2 + name.length(), 8);
        Thread terminal = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Thirty sends 100 ms apart keep the announcement going for about three seconds,
                // covering a discovery call made right after start.
                for (int i = 0; i < 30; i++) {
                    socket.send(new DatagramPacket(tlv, tlv.length, InetAddress.getLoopbackAddress(), 65003));
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        terminal.start();
        return terminal;
    }

    @Test
    public void bluetoothCompanions() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two devices are bonded, but only the one under the authorized prefix AA:BB:CC counts, so
        // the companion set has size 1.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:01"), ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"))));
        // isIngenicoBtDevice is static, so the prefix added through util is seen by every
        // instance.
        assertFalse(PclUtilities.isIngenicoBtDevice("AA:BB:CC:00:00:01"));
        assertTrue(util.AddAuthorizedBTAddr("AA:BB:CC"));
        assertTrue(PclUtilities.isIngenicoBtDevice("AA:BB:CC:00:00:01"));

        shadowOf(adapter).setEnabled(false);
        // While the adapter is off, ActivateCompanion returns 1 and the companion stays
        // unactivated, as checked just below.
        assertEquals(1, util.ActivateCompanion("AA:BB:CC:00:00:01"));
        shadowOf(adapter).setEnabled(true);
        Set<PclUtilities.BluetoothCompanion> companions = util.GetPairedCompanions();
        assertEquals(1, companions.size());
        assertFalse(companions.iterator().next().isActivated());
        assertEquals(0, util.ActivateCompanion("AA:BB:CC:00:00:01"));
        PclUtilities.BluetoothCompanion activated = util.GetPairedCompanions().iterator().next();
        assertEquals("AA:BB:CC:00:00:01", activated.getBluetoothDevice().getAddress());
        assertTrue(activated.isActivated());
        // A Bluetooth companion is reported as its bare address.
        assertEquals("AA:BB:CC:00:00:01", util.getActivatedCompanion());
    }

    @Test
    public void usbCompanions() throws Exception {
        UsbDevice device = UsbTerminal.attach("/dev/bus/usb/001/002", UsbTerminal.VENDOR_ID, true);
        // This holds before the vid/pid is authorized, so the check here goes by the device alone.
        assertTrue(PclUtilities.isIngenicoUsbDevice(device));
        // Registers the pair with the prober, so that getUsbDevices finds the device.
        assertTrue(util.AddAuthorizedVidPid(UsbTerminal.VENDOR_ID, UsbTerminal.PRODUCT_ID));
        assertEquals(Collections.singleton(device), util.getUsbDevices());
        assertNotNull(util.getUsbSerialPort(device));

        // Each probing call opens the port and sends ATI once. answerAti therefore comes before
        // every such call. The reply "\r\nT2\r\n\r\nOK\r\n" yields the name T2.
        UsbTerminal.answerAti("T2");
        assertEquals("T2", util.getUsbCompanion(device).getName());
        UsbTerminal.answerAti("T2");
        assertEquals(0, util.activateUsbCompanion("T2"));
        assertEquals("T2", util.getActivatedCompanion());
        UsbTerminal.answerAti("T2");
        PclUtilities.UsbCompanion companion = util.getUsbCompanions().iterator().next();
        assertEquals("T2", companion.getName());
        assertTrue(companion.isActivated());
    }

    @Test
    public void serialCompanions() throws Exception {
        // Every reported path must be an existing /dev node. An empty list passes.
        for (String path : util.getSerialPortDevices())
            assertTrue(path, path.startsWith("/dev/") && new File(path).exists());

        // Each process prints its pty path and then answers ATI with its argument. The terminal
        // answers with the name T3 and OK, and the modem with ERROR.
        Process terminal = new ProcessBuilder("python3", "-c", PTY_TERMINAL, "\r\nT3\r\n\r\nOK\r\n").start();
        Process modem = new ProcessBuilder("python3", "-c", PTY_TERMINAL, "\r\nERROR\r\n").start();
        // Snapshot of the live threads, so that only the reader threads started by the probes are
        // joined below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            String path = new BufferedReader(new InputStreamReader(terminal.getInputStream())).readLine();
            assertEquals("T3", util.getSerialPortCompanion(path).getName());
            assertEquals(0, util.activateSerialPortCompanion(path, "T3"));
            // A serial companion is reported as "path name".
            assertEquals(path + " T3", util.getActivatedCompanion());

            // a device that doesn't answer as a terminal is closed again
            String other = new BufferedReader(new InputStreamReader(modem.getInputStream())).readLine();
            assertNull(util.getSerialPortCompanion(other));
            // No descriptor of this process, as listed under Linux's /proc/self/fd, may still
            // resolve to the modem's pty.
            for (File fd : new File("/proc/self/fd").listFiles())
                assertNotEquals(other, fd.getCanonicalPath());
        } finally {
            // The processes are destroyed even when an assertion fails, so that none outlives the
            // test.
            terminal.destroy();
            modem.destroy();
        }
        // each probe's reader thread ends once its device hangs up
        terminal.waitFor();
        modem.waitFor();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "pool-" is the default name prefix of Executors threads. Each new one gets up to 5 s
            // to end.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void ipTerminals() throws Exception {
        Thread terminal = announce("T1");
        Set<PclUtilities.IpTerminal> terminals = util.getIPTerminals();
        assertEquals(1, terminals.size());
        PclUtilities.IpTerminal t1 = terminals.iterator().next();
        assertEquals("T1 127.0.0.1 00:11:22:aa:bb:cc", t1.getName() + " " + t1.getIp() + " " + t1.getMac());
        assertFalse(t1.isActivated());
        assertEquals(0, util.activateIpTerminal(t1));
        // An IP companion is reported as name_ip_mac_ssl, with ssl 0 here.
        assertEquals("T1_127.0.0.1_00:11:22:aa:bb:cc_0", util.getActivatedCompanion());
        assertTrue(util.getIPTerminals().iterator().next().isActivated());
        terminal.join();
    }

    @Test
    public void companionRules() throws Exception {
        // AddAuthorizedBTAddr takes a three-pair prefix only
        assertTrue(util.AddAuthorizedBTAddr("a0:B1:c2"));
        // Rejected, in order: two pairs, four pairs, no separators, a non-hex digit, dashes. The
        // lowercase prefix above was accepted.
        for (String wrong : new String[] {"A0:B1", "A0:B1:C2:D3", "A0B1C2", "G0:B1:C2", "A0-B1-C2"})
            assertFalse(wrong, util.AddAuthorizedBTAddr(wrong));

        // a stored IP companion with ssl 1 flags the terminal as well
        util.activateIpTerminal(util.new IpTerminal("T1", "00:11:22:aa:bb:cc", "127.0.0.1", 1));
        Thread terminal = announce("T1");
        assertTrue(util.getIPTerminals().iterator().next().isActivated());
        terminal.join();

        // a USB device that can't be probed takes a stored USB name, and no other form
        UsbDevice device = UsbTerminal.attach("/dev/bus/usb/001/003", UsbTerminal.VENDOR_ID, false);
        util.new UsbCompanion(device, "T9").activate();
        PclUtilities.UsbCompanion companion = util.getUsbCompanion(device);
        assertEquals("T9", companion.getName());
        assertTrue(companion.isActivated());
        // In turn these are a Bluetooth address, an IP value, a serial value and an empty string.
        // Each one leaves getUsbCompanion null and the companion set empty.
        for (String stored : new String[] {"00:03:81:11:22:33", "T1_127.0.0.1_00:11:22:aa:bb:cc_0", "/dev/ttyS0 T3", ""}) {
            util.new UsbCompanion(device, stored).activate();
            assertNull(stored, util.getUsbCompanion(device));
            assertTrue(stored, util.getUsbCompanions().isEmpty());
        }
    }
}
