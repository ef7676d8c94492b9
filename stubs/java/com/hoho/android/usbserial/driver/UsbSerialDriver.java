/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver, outside code that no registry
 * serves in this form: a driver for one USB device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

	UsbDevice getDevice();

	List<UsbSerialPort> getPorts();
}
