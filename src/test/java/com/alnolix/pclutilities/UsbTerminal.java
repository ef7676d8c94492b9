package com.alnolix.pclutilities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PipedOutputStream;

/**
 * Plays a USB terminal on ShadowUsbManager and ShadowUsbDeviceConnection. As a shadow (named in
 * robolectric.properties) it keeps the connection whose interface was claimed last, so that the
 * test can reach the port's data.
 */
@Implements(UsbDeviceConnection.class)
public class UsbTerminal extends ShadowUsbDeviceConnection {
    public static final int VENDOR_ID = 1947;
    public static final int PRODUCT_ID = 0x0001;
    public static volatile UsbDeviceConnection claimed;

    @RealObject
    private UsbDeviceConnection realConnection;

    @Override
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean result = super.claimInterface(intf, force);
        claimed = realConnection;
        return result;
    }

    /** A CP21xx-like terminal with one interface and its bulk IN and OUT endpoints, attached. */
    public static UsbDevice attach(String name, int vendorId, boolean permission) {
        UsbInterface intf = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, PRODUCT_ID, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        claimed = null;
        return device;
    }

    /** Waits for the port to claim the terminal, then reads what it sends until it ends with end. */
    public static String read(String end) throws Exception {
        while (claimed == null)
            Thread.sleep(5);
        InputStream out = shadowOf(claimed).getOutgoingDataStream();
        StringBuilder received = new StringBuilder();
        while (!received.toString().endsWith(end)) {
            if (out.available() > 0)
                received.append((char) out.read());
            else
                Thread.sleep(5);
        }
        return received.toString();
    }

    /** Sends data to the port; Robolectric's pipe wakes its reader at once only on a flush. */
    public static void send(byte[] data) throws Exception {
        shadowOf(claimed).writeIncomingData(data);
        PipedOutputStream pipe = ReflectionHelpers.getField(Shadow.extract(claimed.requestWait()), "incomingDataPipedOutputStream");
        pipe.flush();
    }

    /** Answers the port's ATI with name, as a terminal does, from a thread of its own. */
    public static Thread answerAti(final String name) {
        claimed = null;
        Thread terminal = new Thread() {
            public void run() {
                try {
                    read("ATI\r");
                    send(("\r\n" + name + "\r\n\r\nOK\r\n").getBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        terminal.start();
        return terminal;
    }
}
