/*
 * Stand-in for android_serialport_api.lib.SerialPort, outside code that no registry serves: opens
 * a serial device for reading and writing and puts the line in raw mode at the given speed.
 */
package android_serialport_api.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	/**
	 * @throws SecurityException when the device can't be read and written
	 * @throws IOException when it can't be opened or set to the speed
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException("No read/write access to " + device);
		}
		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), Integer.toString(baudrate), "raw", "-echo")
				.redirectErrorStream(true).start();
		try {
			if (stty.waitFor() != 0) {
				throw new IOException("Cannot set " + device + " to " + baudrate + " baud");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
