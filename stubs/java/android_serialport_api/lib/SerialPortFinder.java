/*
 * Stand-in for android_serialport_api.lib.SerialPortFinder, outside code that no registry serves:
 * lists this machine's serial devices from /proc/tty/drivers.
 */
package android_serialport_api.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

	/**
	 * The /dev nodes under the device root of every driver of type serial.
	 */
	public String[] getAllDevicesPath() {
		List<String> paths = new ArrayList<String>();
		File[] nodes = new File("/dev").listFiles();
		try (BufferedReader drivers = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
			String line;
			while ((line = drivers.readLine()) != null) {
				// name, device root, major, minor range, type; the name may hold spaces
				String[] words = line.trim().split(" +");
				if (words.length < 5 || !words[words.length - 1].equals("serial") || nodes == null)
					continue;
				String root = words[words.length - 4];
				for (File node : nodes) {
					if (node.getAbsolutePath().startsWith(root))
						paths.add(node.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return paths.toArray(new String[0]);
	}
}
