/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort, outside code that no registry
 * serves in this form: one serial port of a USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

	UsbSerialDriver getDriver();

	void open(UsbDeviceConnection connection) throws IOException;

	void close() throws IOException;

	/**
	 * @return the number of bytes read, 0 when none came within timeoutMs
	 */
	int read(byte[] dest, int timeoutMs) throws IOException;

	int write(byte[] src, int timeoutMs) throws IOException;

	void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
}
