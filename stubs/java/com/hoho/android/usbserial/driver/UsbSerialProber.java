/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber, outside code that no registry
 * serves in this form: finds the devices whose vendor/product pair Cp21xxSerialDriver takes.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

	public static UsbSerialProber getDefaultProber() {
		return new UsbSerialProber();
	}

	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			UsbSerialDriver driver = probeDevice(device);
			if (driver != null)
				drivers.add(driver);
		}
		return drivers;
	}

	/**
	 * @return null when no driver takes the device
	 */
	public UsbSerialDriver probeDevice(UsbDevice usbDevice) {
		if (Cp21xxSerialDriver.isAuthorized(usbDevice))
			return new Cp21xxSerialDriver(usbDevice);
		return null;
	}
}
