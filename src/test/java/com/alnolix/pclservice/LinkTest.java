/*
 * Robolectric tests of BluetoothService's links: Bluetooth, USB, UDP connect requests to an IP
 * terminal, and TLS. Most tests start BluetoothService directly and play both ends, listening on
 * loopback ports such as 5183 for the service's IP side. The ReachesStack tests instead start
 * PclService through Terminal and watch its printed output and STATE_CHANGED broadcasts. Each
 * started service controller is kept in started so that tearDown destroys it, and a started
 * PclService is stopped through Terminal.stop.
 */
package com.alnolix.pclservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.SslObject;
import com.alnolix.pclutilities.UsbTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * BluetoothService's links. The terminal is played by the test; the native stack by the stand-in
 * once PclService has started it, or else by the test on the loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private static final String BT_ADDRESS = "00:03:81:AA:BB:CC";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PclUtilities util = new PclUtilities(app, app.getPackageName(), Terminal.FILE);
    /**
     * Controllers of every service started here, destroyed in order by tearDown; stop() removes
     * its own to destroy it early.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private ServiceController<PclService> pcl;

    @Before
    public void setUp() {
        // the broadcast address for connect requests is 127.0.0.1
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() throws Exception {
        if (pcl != null)
            Terminal.stop(pcl);
        for (ServiceController<?> controller : started)
            controller.destroy();
    }

    private BluetoothService startBluetoothService(Intent extras) {
        Intent intent = new Intent(app, BluetoothService.class).putExtras(extras)
                .putExtra("PACKAGE_NAME", app.getPackageName()).putExtra("FILE_NAME", Terminal.FILE);
        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        started.add(controller);
        return controller.get();
    }

    /** PclService started past the check for the stored companion, and the BluetoothService that it starts. */
    private BluetoothService startPclService(SslObject ssl) {
        pcl = Terminal.create();
        Terminal.run(pcl.get(), ssl);
        // The BluetoothService intent is the one PclService passed to startService; the shadow
        // only records it and does not start the service, so it is built here.
        ServiceController<BluetoothService> controller = Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        started.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper until PclService has broadcast the link's state and it is delivered. The stack's thread
     * adds to the sent broadcasts meanwhile, so this reads a copy (the list's toArray holds its lock).
     */
    private void awaitState(String state) throws InterruptedException {
        // Gives up after 1000 tries of 10 ms each, about ten seconds.
        for (int tries = 0; Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0])).noneMatch(intent -> intent.getAction().equals("com.alnolix.pclservice.intent.action.STATE_CHANGED")
                && state.equals(intent.getStringExtra("state"))); tries++) {
            assertTrue(state, tries < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port);
        // A ten-second accept timeout makes a missing connection fail the test instead of hanging
        // it.
        server.setSoTimeout(10000);
        return server;
    }

    private static String read(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        // Loops because one read may return fewer bytes than asked for.
        for (int n = 0; n < length; )
            n += in.read(data, n, length - n);
        // Decoded with the platform charset; these tests send ASCII only.
        return new String(data);
    }

    /** Bytes the terminal sends reach the stack, and bytes the stack sends reach the terminal. */
    private static void roundTrip(Socket stack, OutputStream terminalOut, InputStream terminalIn) throws IOException {
        terminalOut.write("hello".getBytes());
        terminalOut.flush();
        assertEquals("hello", read(stack.getInputStream(), 5));
        stack.getOutputStream().write("world".getBytes());
        assertEquals("world", read(terminalIn, 5));
    }

    private static BluetoothDevice bondedTerminal(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance(BT_ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        shadowOf(adapter).setEnabled(true);
        // The companion is activated while the adapter is on, and the requested state is applied
        // afterwards, which lets bluetoothOffAtStart begin with Bluetooth off.
        assertEquals(0, new PclUtilities(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName(), Terminal.FILE).ActivateCompanion(BT_ADDRESS));
        shadowOf(adapter).setEnabled(enabled);
        return terminal;
    }

    @Test
    public void bluetoothLink() throws Exception {
        BluetoothDevice terminal = bondedTerminal(true);
        try (ServerSocket stack = listen(5183)) {
            BluetoothService service = startBluetoothService(new Intent());
            // The service's IpThread connects to this listener once the Bluetooth link is up.
            Socket link = stack.accept();
            BluetoothSocket socket = terminal.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            // For the shadow socket, the input feeder is what the terminal sends and the output
            // sink is what the service writes to it.
            roundTrip(link, shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink());
            assertTrue(service.mBtConnected);

            // the stack closes its socket: the link and its IP side stop, then start again
            Thread[] ipSide = {service.mIpThread, service.mIpTxThread, service.mIpRxThread};
            // Closing the stack's side ends IpThread, and its MSG_CLOSE_IP makes the service drop
            // the Bluetooth link and clear mBtConnected.
            link.close();
            while (service.mBtConnected) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            ShadowBluetoothDevice.reset();
            // A second accept shows that BluetoothThread reconnected and started a new IpThread;
            // the old IP threads must all have ended.
            link = stack.accept();
            for (Thread thread : ipSide) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
            socket = terminal.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            roundTrip(link, shadowOf(socket).getInputStreamFeeder(), shadowOf(socket).getOutputStreamSink());
        }
    }

    /** What the terminal sends over Bluetooth reaches the stand-in's stack, which reports the link. */
    @Test
    public void bluetoothLinkReachesStack() throws Exception {
        BluetoothDevice terminal = bondedTerminal(true);
        long mark = Terminal.mark();
        startPclService(null);
        BluetoothSocket socket = terminal.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        shadowOf(socket).getInputStreamFeeder().write("hello".getBytes());
        awaitState("CONNECTED");
        // The stack's printed output since mark must show that it received the link's bytes.
        for (int tries = 0; !Terminal.printedSince(mark, StandardCharsets.US_ASCII).contains("[terminal] link received "); tries++) {
            assertTrue(tries < 1000);
            Thread.sleep(10);
        }
    }

    @Test
    public void bluetoothOffAtStart() throws Exception {
        bondedTerminal(false);
        try (ServerSocket stack = listen(5183)) {
            BluetoothService service = startBluetoothService(new Intent());
            // With Bluetooth off, the service asks for it to be enabled and starts no
            // BluetoothThread.
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
            assertNull(service.mBtThread);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // Only the STATE_ON broadcast starts the thread; the accept below shows that it
            // connected and started its IP side.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            shadowOf(Looper.getMainLooper()).idle();
            // Closing the accepted socket at once is enough, since only the connection matters
            // here.
            stack.accept().close();
            assertTrue(service.mBtConnected);
        }
    }

    @Test
    public void usbLink() throws Exception {
        UsbTerminal.attach("/dev/bus/usb/001/002", UsbTerminal.VENDOR_ID, true);
        util.AddAuthorizedVidPid(UsbTerminal.VENDOR_ID, UsbTerminal.PRODUCT_ID);
        UsbTerminal.answerAti("TERM2");
        // Activation by the name TERM2, which the attached device was set to answer, returns 0.
        assertEquals(0, util.activateUsbCompanion("TERM2"));
        UsbTerminal.claimed = null;
        try (ServerSocket stack = listen(5183)) {
            startBluetoothService(new Intent());
            Socket link = stack.accept();
            UsbTerminal.send("hello".getBytes());
            assertEquals("hello", read(link.getInputStream(), 5));
            link.getOutputStream().write("world".getBytes());
            assertEquals("world", UsbTerminal.read("world"));
            link.close();
        }
    }

    private void activateIpTerminal(String ip, int ssl) {
        // Registers an IP terminal named T1 with that MAC and address; the ssl argument is 1 in
        // the TLS tests and 0 otherwise.
        assertEquals(0, util.activateIpTerminal(util.new IpTerminal("T1", "00:11:22:AA:BB:CC", ip, ssl)));
    }

    private static DatagramSocket terminalPort() throws IOException {
        // The service sends its connect requests to this loopback UDP port; the three-second
        // timeout bounds each wait.
        DatagramSocket socket = new DatagramSocket(65004, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(3000);
        return socket;
    }

    private static byte[] receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        // Blocks until a packet arrives or the socket's timeout throws SocketTimeoutException.
        socket.receive(packet);
        // Only the received length, not the whole 256-byte buffer.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void ipTerminal() throws Exception {
        activateIpTerminal("127.0.0.1", 0);
        try (DatagramSocket terminal = terminalPort()) {
            startBluetoothService(new Intent());
            byte[] request = receive(terminal);
            // Checked by position only: the request's first 12 bytes carry the name T1 and the MAC
            // bytes, and its last three bytes are fixed.
            assertArrayEquals(new byte[] {1, 2, 'T', '1', 2, 6, 0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC},
                    Arrays.copyOf(request, 12));
            assertArrayEquals(new byte[] {4, 1, 0}, Arrays.copyOfRange(request, request.length - 3, request.length));
        }
    }

    @Test
    public void broadcastAddressSendsNoRequests() throws Exception {
        activateIpTerminal("255.255.255.255", 0);
        try (DatagramSocket terminal = terminalPort()) {
            startBluetoothService(new Intent());
            terminal.setSoTimeout(1500);
            assertThrows(SocketTimeoutException.class, () -> receive(terminal));
        }
    }

    /** A TLS client that takes any certificate. */
    private static SSLContext anyCertificate() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Accepts any server certificate, since keytool's key pair comes with a self-signed
        // certificate that no default trust store holds.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    private static Socket connect(SSLContext context, int port) throws Exception {
        // Retries up to 51 times, 100 ms apart, about five seconds in all, because the SSL server
        // thread may not be listening yet.
        for (int tries = 0; ; tries++) {
            try {
                return context.getSocketFactory().createSocket("127.0.0.1", port);
            } catch (IOException refused) {
                // On the last try the connection failure is rethrown to fail the test.
                if (tries == 50)
                    throw refused;
                Thread.sleep(100);
            }
        }
    }

    /** A PKCS12 key store for the SSL servers, with password "secret". */
    private static SslObject keyStore() throws Exception {
        File keyStore = File.createTempFile("terminal", ".p12");
        // Deleted so that keytool creates the store at this path rather than reading an existing
        // empty file.
        keyStore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "terminal", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // keytool must exit with 0, or the test fails before any server starts.
        assertEquals(0, keytool.waitFor());
        return new SslObject(keyStore.getPath(), "secret");
    }

    /** How many connect requests the terminal receives within two seconds. */
    private static int requests(DatagramSocket terminal) throws IOException {
        long end = System.currentTimeMillis() + 2000;
        int count = 0;
        try {
            for (; ; count++) {
                // Waits only for the time left before the two-second end, and at least 1 ms, since
                // a timeout of 0 would wait forever.
                terminal.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                receive(terminal);
            }
        } catch (SocketTimeoutException timeout) {
            return count;
        }
    }

    @Test
    public void sslTerminal() throws Exception {
        SslObject keyStore = keyStore();
        activateIpTerminal("127.0.0.1", 1);
        SSLContext context = anyCertificate();
        try (ServerSocket stack1 = listen(5181); ServerSocket stack2 = listen(5182)) {
            // IS_SSL and SSL_OBJECT make the service run its TLS servers with this key store.
            startBluetoothService(new Intent().putExtra("IS_SSL", true).putExtra("SSL_OBJECT", keyStore));
            // TLS port 5188 is expected to lead to the stack on 5181, and 5186 to lead to 5182.
            for (Object[] pair : new Object[][] {{5188, stack1}, {5186, stack2}}) {
                try (Socket terminal = connect(context, (Integer) pair[0])) {
                    // Written before the stack accepts; the server's outgoing connection waits in
                    // the listen backlog until then.
                    terminal.getOutputStream().write("ping".getBytes());
                    try (Socket stack = ((ServerSocket) pair[1]).accept()) {
                        assertEquals("ping", read(stack.getInputStream(), 4));
                        stack.getOutputStream().write("pong".getBytes());
                        assertEquals("pong", read(terminal.getInputStream(), 4));
                    }
                }
            }
        }
    }

    @Test
    public void stop() throws Exception {
        bondedTerminal(true);
        try (ServerSocket stack = listen(5183)) {
            BluetoothService service = startBluetoothService(new Intent());
            // Accepting shows that the Bluetooth link is up and its IP threads have started.
            stack.accept().close();
            // Waits until mIpRxThread is set, so the array below holds threads to join.
            while (service.mIpRxThread == null)
                Thread.sleep(5);
            Thread[] threads = {service.mBtThread, service.mIpThread, service.mIpTxThread, service.mIpRxThread};
            // Destroys the BluetoothService, the first controller in started; every thread must
            // then end within five seconds.
            started.remove(0).destroy();
            for (Thread thread : threads) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** A terminal over TLS reaches the stand-in's stack; connect requests pause while it is connected. */
    @Test
    public void sslTerminalReachesStack() throws Exception {
        activateIpTerminal("127.0.0.1", 1);
        try (DatagramSocket requests = terminalPort()) {
            startPclService(keyStore());
            // A first request shows the service is sending requests before the terminal connects.
            receive(requests);
            try (Socket terminal = connect(anyCertificate(), 5188)) {
                terminal.getOutputStream().write("ping".getBytes());
                awaitState("CONNECTED");
                // While a terminal is connected, at most one request arrives in two seconds.
                assertTrue(requests(requests) <= 1);
            }
            awaitState("DISCONNECTED");
            // After the disconnect, requests resume, with more than one in two seconds.
            assertTrue(requests(requests) > 1);
        }
    }
}
