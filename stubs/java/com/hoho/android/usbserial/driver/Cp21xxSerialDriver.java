/*
 * Stand-in for com.hoho.android.usbserial.driver.Cp21xxSerialDriver, outside code that no registry
 * serves in this form (AddAuthorizedVidPid is in no served release). The port claims the device's
 * interface, writes its bulk OUT endpoint with bulkTransfer and reads its bulk IN endpoint through
 * a UsbRequest, one byte at a time on a reader thread, so that read can wait with a timeout.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Cp21xxSerialDriver implements UsbSerialDriver {

	private static final int REQTYPE_HOST_TO_DEVICE = 0x41;
	private static final int PURGE_REQUEST = 0x12;
	private static final int PURGE_WRITE = 0x05;
	private static final int PURGE_READ = 0x0A;

	/** The vendor/product pairs the prober matches, each as vid << 16 | pid. */
	private static final Set<Integer> sAuthorizedVidPids = Collections.synchronizedSet(new HashSet<Integer>());

	private final UsbDevice mDevice;
	private final UsbSerialPort mPort = new Cp21xxSerialPort();

	public Cp21xxSerialDriver(UsbDevice device) {
		mDevice = device;
	}

	public static boolean AddAuthorizedVidPid(int vid, int pid) {
		sAuthorizedVidPids.add(vid << 16 | pid);
		return true;
	}

	static boolean isAuthorized(UsbDevice device) {
		return sAuthorizedVidPids.contains(device.getVendorId() << 16 | device.getProductId());
	}

	@Override
	public UsbDevice getDevice() {
		return mDevice;
	}

	/**
	 * A single port here, whereas the library gives a device one port for each of its interfaces,
	 * as on two-port CP2105 chips.
	 */
	@Override
	public List<UsbSerialPort> getPorts() {
		return Collections.singletonList(mPort);
	}

	class Cp21xxSerialPort implements UsbSerialPort {

		private UsbDeviceConnection mConnection;
		private UsbInterface mInterface;
		private UsbEndpoint mWriteEndpoint;
		private UsbRequest mReadRequest;
		private final BlockingQueue<Byte> mReceived = new LinkedBlockingQueue<Byte>();

		@Override
		public UsbSerialDriver getDriver() {
			return Cp21xxSerialDriver.this;
		}

		/**
		 * Unlike the library's CP21xx port, which after claiming the interface also enables the
		 * UART and sets the modem lines with vendor control transfers, this stub only claims
		 * interface 0, finds the bulk endpoints and starts its reader thread.
		 */
		@Override
		public void open(UsbDeviceConnection connection) throws IOException {
			if (mConnection != null)
				throw new IOException("Already open");
			mInterface = mDevice.getInterface(0);
			if (!connection.claimInterface(mInterface, true))
				throw new IOException("Could not claim interface");
			UsbEndpoint readEndpoint = null;
			for (int i = 0; i < mInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = mInterface.getEndpoint(i);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					readEndpoint = endpoint;
				else
					mWriteEndpoint = endpoint;
			}
			mReadRequest = new UsbRequest();
			if (readEndpoint == null || mWriteEndpoint == null || !mReadRequest.initialize(connection, readEndpoint)) {
				connection.releaseInterface(mInterface);
				throw new IOException("No bulk endpoints");
			}
			mReceived.clear();
			mConnection = connection;
			final UsbRequest request = mReadRequest;
			new Thread(new Runnable() {
				public void run() {
					ByteBuffer buffer = ByteBuffer.allocate(1);
					while (request.queue(buffer) && connection.requestWait() == request && buffer.position() == 1) {
						mReceived.add(buffer.get(0));
						buffer.clear();
					}
				}
			}).start();
		}

		@Override
		public synchronized void close() throws IOException {
			if (mConnection == null)
				return;
			mReadRequest.close();
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
		}

		@Override
		public int read(byte[] dest, int timeoutMs) throws IOException {
			if (mConnection == null)
				throw new IOException("Port not open");
			try {
				Byte received = mReceived.poll(timeoutMs, TimeUnit.MILLISECONDS);
				int length = 0;
				while (received != null) {
					dest[length++] = received;
					received = length < dest.length ? mReceived.poll() : null;
				}
				return length;
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		public int write(byte[] src, int timeoutMs) throws IOException {
			if (mConnection == null)
				throw new IOException("Port not open");
			int length = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMs);
			if (length < 0)
				throw new IOException("Write failed");
			return length;
		}

		@Override
		public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
			if (mConnection == null)
				throw new IOException("Port not open");
			int value = (purgeWriteBuffers ? PURGE_WRITE : 0) | (purgeReadBuffers ? PURGE_READ : 0);
			if (mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, PURGE_REQUEST, value, 0, null, 0, 1000) < 0)
				throw new IOException("Purge failed");
			if (purgeReadBuffers)
				mReceived.clear();
		}
	}
}
