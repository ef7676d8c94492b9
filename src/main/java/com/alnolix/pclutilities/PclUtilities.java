/*
 * Finds payment terminals that can act as companions over Bluetooth pairing, USB serial, raw
 * serial ports and UDP broadcast, and remembers which single one is activated. Every discovery
 * method reads the one stored companion string through getStoredCompanion and flags the matching
 * entry as activated. Every activate method writes a type-specific string through storeCompanion,
 * which overwrites the previous one. USB and serial detection send an ATI command and take the
 * device name from the reply. Logging goes both to logcat and to a rotating pair of text files in
 * the app's external files directory.
 */
package com.alnolix.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import android_serialport_api.lib.SerialPort;
import android_serialport_api.lib.SerialPortFinder;

import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PclUtilities {

	/**
	 * Tag used for every logcat and file log line written by this class.
	 */
	private static final String TAG = "PCLUTIL_2.07.00";
	private static final String UTF_8 = "UTF-8";
	/**
	 * Number of receive attempts in retrieveIpTerminals. Each timeout or decoded packet uses one
	 * attempt, so an idle network ends discovery after about 5 × 500 ms.
	 */
	private final static int MAX_RCV_UDP_PACKET = 5;

	/**
	 * Lock shared by all instances so that appending, rotating and truncating the log files never
	 * interleave between threads.
	 */
	private static Object mFileLock = new Object();
	/**
	 * Gate checked by every PclLog method. When false, nothing reaches logcat or the files.
	 */
	private static boolean mLogEnabled = true;

	/**
	 * Receive timeout in milliseconds for each discovery socket read.
	 */
	private final static int DISCOVER_RCV_TIMEOUT = 500;
	/**
	 * Local UDP port bound to receive terminal broadcast replies. It must be free, or socket
	 * creation fails and discovery returns an empty set.
	 */
	private final static int DISCOVER_RCV_PORT = 65003;

	/**
	 * Refreshed on each GetPairedCompanions call, not in the constructor.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Last stored companion string read by GetPairedCompanions or getIPTerminals. It is shared
	 * scratch state between those calls.
	 */
	private String sbtAddressRead;

	/**
	 * Package whose private files directory holds the stored companion file, reached through
	 * createPackageContext.
	 */
	private String mPackageName = null;
	private String mFileName = null;

	/**
	 * Static, so the context from the most recently constructed instance is used by all instances
	 * and by the static file logger.
	 */
	private static Context mAppContext = null;

	/**
	 * Query sent to serial and USB devices. Detection expects the reply to end with
	 * "\r\n\r\nOK\r\n".
	 */
	private static final String ATI = "ATI\r";

	/**
	 * Static address prefixes matched with startsWith. Each constructor call and each
	 * AddAuthorizedBTAddr call appends to it for every instance.
	 */
	private static List<String> btIdsTelium = new ArrayList<String>();

	/**
	 * Obtained in the constructor. USB methods return null when the system service is unavailable.
	 */
	private UsbManager mUsbManager = null;
	private SerialPortFinder mSerialPortFinder = new SerialPortFinder();

	static{
		// Native libraries must load before any native method runs. A missing library makes class
		// initialization fail with UnsatisfiedLinkError.
		System.loadLibrary("tlvtree");
		System.loadLibrary("pcltools");
		System.loadLibrary("pcl_serial_port");

		System.loadLibrary("pclutilapi");
	}

	/**
	 * Stores the context, package and file name that the companion store and the file logger
	 * depend on. The default Bluetooth prefixes are added on every construction.
	 */
	public PclUtilities(Context context, String packageName, String fileName){
		mAppContext = context;
		this.mPackageName = packageName;
		this.mFileName = fileName;
		this.mUsbManager = (UsbManager)mAppContext.getSystemService(Context.USB_SERVICE);

		/* Adds patterns used to find Ingenico's bluetooth devices */
		btIdsTelium.add("00:03:81");
		btIdsTelium.add("54:7F:54");
		btIdsTelium.add("00:7F:54");
		btIdsTelium.add("54:E1:40");
		btIdsTelium.add("00:1D:FA");
		btIdsTelium.add("B4:00:16");
		btIdsTelium.add("38:EF:E3");
	}


	/**
	 * Builds the timestamp that starts each file log line.
	 */
	private static String getDateTimeStamp()
	{

		final Date current = Calendar.getInstance().getTime();

		// The format has no year, so the file lines sort only within one year.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		return sdf.format(current);
	}


	/**
	 * Maps a logcat priority to the three-letter tag in the file. Unknown values fall back to
	 * "VRB".
	 */
	private static String getLevel(int level)
	{
		switch (level)
		{
		case Log.DEBUG:
			return "DBG";
		case Log.ERROR :
			return "ERR";
		case Log.INFO :
			return "INF";
		case Log.VERBOSE :
			return "VRB";
		case Log.WARN :
			return "WRN";
		default:
			return "VRB";
		}
	}

	/**
	 * Appends one line to PclUtilitiesLog.txt and returns silently before any constructor has set
	 * the context. IOExceptions are reported to logcat and are not rethrown.
	 */
	private static void logToFile(int level, String tag, String message)
	{
		// exit if mAppContext is null
		if(mAppContext == null)
			return;

		synchronized(mFileLock)
		{
			// Log to PclUtilitiesLog.txt
			try
			{


				// Both files are created up front so the rotation copy below always has a
				// destination.
				File fileLog = new File(mAppContext.getExternalFilesDir(null), "PclUtilitiesLog.txt");
				if(!fileLog.exists())
				{
					fileLog.createNewFile();
				}

				File fileLog0 = new File(mAppContext.getExternalFilesDir(null), "PclUtilitiesLog0.txt");
				if(!fileLog0.exists())
				{
					fileLog0.createNewFile();
				}

				// Opened in append mode and closed after every line, so each call reopens the
				// file.
				BufferedWriter buf = new BufferedWriter(new FileWriter(fileLog, true));
				// The numbers in the format are minimum widths, so fields come out separated by
				// single spaces, for example "03-14 10:22:01.123 DBG tag text".
				try
				{
					buf.write(String.format("%1s %2s %3s %4s\r\n", getDateTimeStamp(), getLevel(level), tag, message));
				}
				finally
				{
					buf.close();
				}

				// max 1MB
				if(fileLog.length() > 1024 * 1024)
				{
					// Rotation when the current file passes 1 MiB: empty the backup, copy the
					// current file into it, then empty the current file. At most one older
					// generation is kept.
					PrintWriter writer = new PrintWriter(mAppContext.getExternalFilesDir(null) + "/PclUtilitiesLog0.txt");
					writer.close();
					copyFile(fileLog, fileLog0);

					writer = new PrintWriter(mAppContext.getExternalFilesDir(null) + "/PclUtilitiesLog.txt");
					writer.close();
				}
			}
			catch (IOException e)
			{
				//exit when cant write to file

				Log.e(tag, "Unable to log exception to file: " + tag + " " + message);
				e.printStackTrace();
			}

		}

	}

	/**
	 * Copies src over dst in one channel transfer. Opening a FileOutputStream truncates dst first,
	 * so a shorter src leaves no old tail.
	 */
	private static void copyFile(File src, File dst) throws IOException
	{
		// the destination file may not exist yet
		if(!dst.exists())
			dst.createNewFile();
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try
		{
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// Transfers from position 0 up to the source size measured at this moment.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Logging helpers that format the message with String.format, then send it to logcat and to
	 * the file. The message text is always treated as a format string.
	 */
	private static class PclLog {
		public static void v(String tag, String message, Object ... args)
		{
			if (mLogEnabled)
			{
				Log.v(tag, String.format(message, args));
				logToFile(Log.VERBOSE, tag, String.format(message, args));
			}
		}

		public static void d(String tag, String message, Object ... args)
		{
			if (mLogEnabled)
			{
				Log.d(tag, String.format(message, args));
				logToFile(Log.DEBUG, tag, String.format(message, args));
			}
		}

		public static void i(String tag, String message, Object ... args)
		{
			if (mLogEnabled)
			{
				Log.i(tag, String.format(message, args));
				logToFile(Log.INFO, tag, String.format(message, args));
			}
		}

		public static void w(String tag, String message, Object ... args)
		{
			if (mLogEnabled)
			{
				Log.w(tag, String.format(message, args));
				logToFile(Log.WARN, tag, String.format(message, args));
			}
		}

		public static void e(String tag, String message, Object ... args)
		{
			if (mLogEnabled)
			{
				Log.e(tag, String.format(message, args));
				logToFile(Log.ERROR, tag, String.format(message, args));
			}
		}

		/**
		 * Turns raw bytes into a String with the platform default charset and routes it by
		 * priority. Unknown priorities log as verbose.
		 */
		public static void logMessage(int logPriority, String tag, byte[] message)
		{
			switch (logPriority)
			{
			case Log.DEBUG: d(tag, new String(message)); break;
			case Log.INFO: i(tag, new String(message)); break;
			case Log.WARN: w(tag, new String(message)); break;
			case Log.ERROR: e(tag, new String(message)); break;
			default : v(tag, new String(message)); break;
			}
		}
	}

	/**
	 * Accepts only a three-pair hex prefix such as "AB:CD:EF", not a full address, and adds it to
	 * the shared static list. It returns false without change for any other form.
	 */
	public boolean AddAuthorizedBTAddr(String btAddr){
		if(Pattern.matches("[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}:[A-Fa-f0-9]{2}", btAddr)==true){
			btIdsTelium.add(btAddr);
			return true;
		}
		return false;
	}

	/**
	 * Delegates to the serial driver, so the accepted vendor and product ids are kept there, not
	 * here.
	 */
	public boolean AddAuthorizedVidPid(int vid, int pid){
		return Cp21xxSerialDriver.AddAuthorizedVidPid(vid,pid);
	}

	/**
	 * Listens for broadcast replies and returns the distinct terminals decoded from them. Socket
	 * errors yield whatever was collected, possibly an empty set. The socket is always closed.
	 */
	private Set<IpTerminal> retrieveIpTerminals(){
		Set<IpTerminal> ipTerminalSet = new HashSet<IpTerminal>();
		DatagramSocket socket = null;
		byte[] receiveData = new byte[512];
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		try {
			// Binds only the receive port. Nothing in this method sends a request.
			socket = new DatagramSocket(DISCOVER_RCV_PORT);
			socket.setSoTimeout(DISCOVER_RCV_TIMEOUT);

			int idx = 0;
			// Loops until five attempts are used. Timeouts and decoded packets both count; a
			// packet that cannot be decoded does not.
			while (idx < MAX_RCV_UDP_PACKET) {
				try {
					// The same 512-byte packet object is reused, so its data and length describe
					// only the latest datagram.
					socket.receive(receivePacket);
				}catch (IOException e) {
					Log.d(TAG, "Socket receive timeout: no udp packet received");
					idx++;
					continue;
				}
				// Fixed 128-byte name and 6-byte MAC buffers filled by the native decoder. Unused
				// name bytes stay zero and are removed by trim().
				byte[] ipTerminalName = new byte[128];
				byte[] ipTerminalMacAddress = new byte[6];
				// an undecodable packet does not count as a received packet
				if(!decodeBroadcastNetworkResponse(receivePacket.getData(),receivePacket.getLength(),ipTerminalName,ipTerminalName.length,ipTerminalMacAddress,ipTerminalMacAddress.length)){
					// Skipping here does not advance idx, so only timeouts and good packets end
					// the loop.
					Log.e(TAG, "Unable to decode TLV_Tree in udp packet received");
					continue;
				}
				/* Valid tlv_tree received*/
				IpTerminal currentIpTerminal = new IpTerminal(new String(ipTerminalName, UTF_8).trim(),
						byteArrayToStringMacAddress(ipTerminalMacAddress),
						receivePacket.getAddress().toString().substring(1), 0);
				// Duplicates are detected with IpTerminal.equals, which compares name, ip, mac,
				// ssl and activation.
				if (!ipTerminalSet.contains(currentIpTerminal)) {
					ipTerminalSet.add(currentIpTerminal);
					Log.d(TAG, "Terminal="+currentIpTerminal.toString());
				}
				idx++;
			}
		} catch (Exception e) {
			if(e instanceof SocketException){
				Log.e(TAG, "Unable to create the socket to receive udp packet from telium terminals"+e.getMessage());
			}
		}finally{
			if(socket!=null){
				socket.close();
			}
		}
		return ipTerminalSet;
	}

	/**
	 * Formats each byte as two uppercase hex digits followed by a colon, then drops the last
	 * colon. For example, bytes 0x0A,0x1B,0x2C,0x3D,0x4E,0x5F become "0A:1B:2C:3D:4E:5F". An empty
	 * array would make deleteCharAt(-1) throw, but the caller always passes 6 bytes.
	 */
	private String byteArrayToStringMacAddress(byte[] inputMacAddress){
		StringBuilder builder = new StringBuilder();
		for (byte b : inputMacAddress) {
			builder.append(String.format("%02X:", b));
		}
		// Removes the trailing ':' added after the final byte.
		builder.deleteCharAt(builder.length()-1);
		return builder.toString();
	}



	private boolean encodeBroadcastNetworkRequest(byte[] macAddress, byte[] sndBuffer, int[] sndBufferSize){
		return encodeBroadcastNetworkRequestC(macAddress, sndBuffer, sndBufferSize);
	}

	/**
	 * Thin wrapper over the native decoder. It returns false when the buffer does not hold a
	 * decodable reply and fills the name and MAC arrays up to the given sizes.
	 */
	private boolean decodeBroadcastNetworkResponse(byte[] rcvBuffer, int rcvBufferSize,byte[] ipTerminalName,int ipTerminalNameSize,byte[] macAddress, int macAddressSize){
		return decodeBroadcastNetworkResponseC(rcvBuffer,rcvBufferSize,ipTerminalName,ipTerminalNameSize,macAddress,macAddressSize);
	}

	/**
	 * Returns null when there is no adapter or Bluetooth is off, and an empty set when nothing
	 * matches. Each bonded device whose address starts with an authorized prefix becomes a
	 * companion, flagged as activated when its address equals the stored companion string.
	 */
	public Set<BluetoothCompanion> GetPairedCompanions()
	{
		HashSet<BluetoothCompanion> btDevicesSet = new HashSet<BluetoothCompanion>();

		// Check if the device supports Bluetooth or not
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBtAdapter == null) {
			return null;
		}

		// Check if Bluetooth is enabled on the device or not
		if (!mBtAdapter.isEnabled())
			return null;

		// read parameter field BT address
		sbtAddressRead = getStoredCompanion();

		// keep the paired devices whose address matches an Ingenico prefix
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		// A device matching several prefixes is built once per prefix. The set keeps one because
		// the copies are equal.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice bluetoothdevice : pairedDevices) {
				for (String btIdTelium : btIdsTelium) {
					if (bluetoothdevice.getAddress().startsWith(btIdTelium)) {
						BluetoothCompanion btNewDev = new BluetoothCompanion(
								bluetoothdevice);
						// Bluetooth companions are stored by address, which is why the comparison
						// uses getAddress and not the name.
						if ((sbtAddressRead != null)
								&& (bluetoothdevice.getAddress()
										.equals(sbtAddressRead))) {
							btNewDev.setActivated(true);
						}
						btDevicesSet.add(btNewDev);
					}
				}
			}
		}
		return btDevicesSet;
	}
	/**
	 * return true if bluetooth MAC address have pattern Ingenico
	 * @param deviceAddress
	 * @return
	 */
	public static boolean isIngenicoBtDevice(String deviceAddress) {
		// Linear prefix scan over the shared list. The first match returns true.
		for (String btIdTelium : btIdsTelium) {
			if (deviceAddress.startsWith(btIdTelium)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Activate a BT device
	 * @param sbtAddress : MAC address of a BT compagnon
	 * @return : 0 when compagnon is activated, 1 otherwise
	 */
	public int ActivateCompanion(String sbtAddress) {
		// copy the list BT in our collection
		Set<BluetoothCompanion> btDevicesCollection = this.GetPairedCompanions();
		// Stops at the first address match. It returns 0 only when the store write succeeded, and
		// 1 when Bluetooth is off or absent, nothing matched or the write failed.
		if (btDevicesCollection == null)
			return 1;
		for (BluetoothCompanion btDev : btDevicesCollection) {
			if (btDev.mBtDevice.getAddress().equals(sbtAddress)) {
				if (btDev.activate())
					return 0;
				break;
			}
		}
		return 1;
	}

	/**
	 * Overwrites the companion file in the target package's private storage with the given string,
	 * so only one companion of any type is ever stored. It returns false on any exception,
	 * including a missing package.
	 */
	private boolean storeCompanion(String sBtAddress) {
		// store the companion
		try {
			Log.d(TAG, "storeCompanion: " + this.mPackageName + " " + this.mFileName);
			// Files opened with MODE_PRIVATE are truncated on open, which replaces the previous
			// value instead of appending.
			FileOutputStream fileOutput = mAppContext.createPackageContext(this.mPackageName, 0).openFileOutput(this.mFileName, Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(fileOutput);
			writer.write(sBtAddress);
			writer.flush();
			writer.close();
			fileOutput.close();
		} catch (Exception ioEx) {
			ioEx.printStackTrace();
			PclLog.w(TAG, "IOException : " + ioEx);
			return false;
		}
		return true;
	}

	/**
	 * Returns the stored companion string, or "" when the file is missing, empty or unreadable. It
	 * never returns null.
	 */
	private String getStoredCompanion() {
		Log.d(TAG, "getStoreCompanion: " + this.mPackageName + " " + this.mFileName);
		String sCompanion = "";
		// A single read of at most 128 characters, so longer stored values come back truncated.
		char inputBuffer[] = new char[128];
		try {
			// open the stored companion file
			FileInputStream pFileReader = mAppContext.createPackageContext(this.mPackageName, 0).openFileInput(this.mFileName);
			InputStreamReader inFile = new InputStreamReader(pFileReader);
			// read the file
			int nBytes = inFile.read(inputBuffer);
			// read returns -1 on an empty file, which leaves the result as "".
			if (nBytes > 0)
				sCompanion = new String(inputBuffer).substring(0, nBytes);
			pFileReader.close();
		}
		catch (Exception ioEx) {
			ioEx.printStackTrace();
		}
		Log.d(TAG, "getStoreCompanion: " + sCompanion);
		return sCompanion;
	}

	//call native methods
	private native boolean encodeBroadcastNetworkRequestC(byte[] macAddress, byte[] sndBuffer, int[] sndBufferSize);

	/**
	 * Native decoder used by retrieveIpTerminals. It fills ipTerminalName and macAddress and
	 * returns false on undecodable input.
	 */
	private native boolean decodeBroadcastNetworkResponseC(byte[] rcvBuffer, int rcvBufferSize, byte[] ipTerminalName, int ipTerminalNameSize, byte[] macAddress, int macAddressSize);

	/**
	 * return list of USB device
	 * @return
	 */
	public Set<UsbDevice> getUsbDevices() {
		// Without a UsbManager, null is returned rather than an empty set.
		if (mUsbManager == null) {
			return null;
		}
		// A device exposing several ports is added once, because the set keeps one entry per
		// UsbDevice.
		HashSet<UsbDevice> devicesSet = new HashSet<UsbDevice>();

		final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber()
				.findAllDrivers(mUsbManager);

		for (final UsbSerialDriver driver : drivers) {
			final List<UsbSerialPort> ports = driver.getPorts();
			for (final UsbSerialPort port : ports) {
				UsbDevice usbdevice = port.getDriver().getDevice();
				if (isIngenicoUsbDevice(usbdevice)) {
					devicesSet.add(usbdevice);
				}
			}
		}
		return devicesSet;
	}


	/**
	 * Returns the paths of the serial port devices found
	 * @return
	 */
	public Set<String> getSerialPortDevices() {
		// Lists every serial device path the finder reports. It does not probe them, so callers
		// must use getSerialPortCompanion to learn whether a terminal answers.
		PclLog.d(TAG, "getSerialPortDevices: start search");
		HashSet<String> devicesSet = new HashSet<String>();
		String[] listDeviceName = mSerialPortFinder.getAllDevicesPath();
		if ((listDeviceName != null) && (listDeviceName.length > 0)) {
			PclLog.d(TAG,"getAllDevicesPath " + listDeviceName.length + " devices found");
			for (String path : listDeviceName) {
				devicesSet.add(path);
			}

		}
		else {
			PclLog.e(TAG,"No SerialDevice found : ");
		}
		return devicesSet;
	}


	/**
	 * Call @detectIngenicoDevice() method to detect if device is ingenico device
	 * @param path
	 * @return
	 */
	public SerialPortCompanion getSerialPortCompanion(String path){
		// Opens the path at 115200 baud and probes it with ATI. It returns null when opening fails
		// or the reply is not recognised. A detected companion is flagged as activated when "path
		// name" equals the stored string.
		PclLog.d(TAG,"getSerialPortCompanion from "+path);

		SerialPort serialPort = null;
		// Read before probing so the comparison below uses the value stored at call time.
		String storeCompanion = getStoredCompanion();
		File deviceFile;
		SerialPortCompanion companion = null;
		try {
			deviceFile = new File(path);
			serialPort = new SerialPort(deviceFile, 115200, 0);
			companion = detectIngenicoDevice(serialPort, path);
			// The comparison uses toString, "path name", because that is the form
			// SerialPortCompanion.activate stores.
			if (companion != null) {
				if ((storeCompanion != null)
						&& companion.toString().equals(
								storeCompanion)) {
					PclLog.d(TAG,storeCompanion + " is Activate");
					companion.setActivated(true);
				}
			} else {
				serialPort.close();
			}
		} catch (SecurityException e1) {
			PclLog.e(TAG,"Create SerialPort SecurityException error : " + e1.getMessage());
		} catch (IOException e) {
			PclLog.e(TAG,"Create SerialPort IOException error : " + e.getMessage());
		} catch (InvalidParameterException e) {
			PclLog.e(TAG,"Create SerialPort InvalidParameterException error : " + e.getMessage());
		}
		return companion;
	}

	/**
	 * active a device. Stores the companion of the device at {@code path} as the activated one
	 * @param path : device path who want to be activate
	 * @param deviceID : device who want to be activate (from {@link SerialPortCompanion#getName()})
	 * @return ActivateCompagnionError if the device path isn't found
	 * 	ActivateCompagnionSuccess if the device ID match to the device path ID
	 */
	public int activateSerialPortCompanion(String path, String deviceID) {
		// Opens the port and builds a companion named deviceID without any ATI exchange. The name
		// check below therefore compares deviceID with itself, and the result depends on opening
		// the port and on the store write. The port is closed on every path that opened it.
		SerialPort serialPort;
		PclLog.d(TAG,"activateSerialPortCompanion " + path + ", " + deviceID);

		SerialPortCompanion serialPortCompagnion = null;
		File deviceFile;
		try {
			deviceFile = new File(path);
			serialPort = new SerialPort(deviceFile, 115200, 0);
			serialPortCompagnion = new SerialPortCompanion(serialPort, path, deviceID);
			serialPortCompagnion.setActivated(true);
		} catch (SecurityException e1) {
			PclLog.e(TAG,"Create SerialPort SecurityException error : " + e1.getMessage());
		} catch (IOException e) {
			PclLog.e(TAG,"Create SerialPort IOException error : " + e.getMessage());
		} catch (InvalidParameterException e) {
			PclLog.e(TAG,"Create SerialPort InvalidParameterException error : " + e.getMessage());
		}

		// A null companion means opening the port threw. The exception was already logged above.
		if (serialPortCompagnion != null) {
			if (serialPortCompagnion.getName().equals(deviceID)) {
				if (serialPortCompagnion.activate()) {
					PclLog.d(TAG,"activateSerialPortCompanion " + deviceID + " SUCCESS");
					serialPortCompagnion.getSerialPortDevice().close();
					return 0; //ActivateCompagnionSuccess
				} else {
					PclLog.e(TAG,"activateSerialPortCompanion device "+deviceID+" activate error ");
					serialPortCompagnion.getSerialPortDevice().close();
				}
			} else {
				serialPortCompagnion.getSerialPortDevice().close();
			}
		} else {
			PclLog.e(TAG,"activateSerialPortCompanion device "+deviceID+" error ");
		}
		return 1; //ActivateCompagnionError
	}

	/**
	 * Use to check if device is ingenico by sending ATI on {@code device}
	 * @param device
	 * @return companion with the ingenico device name, or null
	 */
	private SerialPortCompanion  detectIngenicoDevice(SerialPort device, String path) {
		// Sends ATI, collects the reply and extracts the first text line as the device name. Null
		// is returned unless more than 10 characters arrived and the reply contains
		// "\r\n\r\nOK\r\n".
		String dName = new String();
		int totalBytes = 0;
		// Each blocking read runs on this worker so that future.get can bound it at 1000 ms.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		final InputStream is = device.getInputStream();
		final OutputStream os = device.getOutputStream();
		final byte[] buffer = new byte[64];

		// creating a new task
		Callable<Integer> callable = new Callable<Integer>() {
			// Reads into the shared 64-byte buffer. The loop below copies the bytes out before it
			// submits the next read.
			public Integer call() throws Exception {
				return is.read(buffer);
			}
		};

		try {
			PclLog.d(TAG,"Write... ");
			os.write(ATI.getBytes());
			os.flush();

			PclLog.d(TAG,"Read... ");
			int n = 0;
			// Keeps reading while data arrives. A read that takes longer than 1000 ms throws
			// TimeoutException, which the catch turns into the end of the reply.
			do {
				Future<Integer> future = executor.submit(callable);

				n = future.get(1000, TimeUnit.MILLISECONDS);
				if (n > 0) {
					dName = dName.concat(new String(buffer, 0, n));
					totalBytes += n;
					PclLog.d(TAG,"Receive " + dName.length() + " bytes : " + dName);
				}
			} while(n > 0);
		} catch (Exception e) {
			PclLog.d(TAG,"Read name error : " + e.getMessage());
		}
		executor.shutdownNow();
		SerialPortCompanion spCompanion = null;
		// Example: the reply "\r\nT2\r\n\r\nOK\r\n" has 12 characters and contains the OK marker,
		// so a name is extracted.
		if ((totalBytes > 10) && dName.contains("\r\n\r\nOK\r\n")) {
			PclLog.d(TAG,"extract name in " + dName);
			int startName = 0;
			// Skips leading characters that are not letters or digits. In the example, the first
			// "\r\n" is skipped and startName becomes 2.
			while ((startName < totalBytes) && (!Character.isLetterOrDigit(dName.charAt(startName)))) {
				startName++;
			}
			// Scans to the first CR or LF after the start. In the example, stopName becomes 4,
			// giving the name "T2".
			int stopName = startName;
			while ((stopName < totalBytes)
					&& ((dName.charAt(stopName) != '\r') && (dName
							.charAt(stopName) != '\n'))) {
				stopName++;
			}
			dName = dName.substring(startName, stopName);
			spCompanion = new SerialPortCompanion(device, path, dName);
			PclLog.d(TAG,"Serial Name = [" + dName + "]");
		}
		return spCompanion;
	}

	public Set<IpTerminal> getIPTerminals(){
		Set<IpTerminal> ipTerminalsSet = retrieveIpTerminals();
		if(ipTerminalsSet.size() > 0){
			sbtAddressRead = getStoredCompanion();
			// Getting past the isEmpty check requires a non-empty stored string. The stored form
			// is "name_ip_mac_ssl", and both ssl values 0 and 1 are accepted as a match.
			if ((!sbtAddressRead.isEmpty()) && (sbtAddressRead != null)){
				Iterator<IpTerminal> iterator = ipTerminalsSet.iterator();
				while (iterator.hasNext()) {
					IpTerminal ipTerminal = iterator.next();
					// getMac is already lowercase from the constructor, so the stored MAC must
					// also be lowercase to match.
					if ((sbtAddressRead .equals(ipTerminal.getName()+"_"+ipTerminal.getIp()+"_"+ipTerminal.getMac()+"_"+"0"))||
							(sbtAddressRead .equals(ipTerminal.getName()+"_"+ipTerminal.getIp()+"_"+ipTerminal.getMac()+"_"+"1"))){
						ipTerminal.setActivated(true);
					}
				}
				// The flag is part of hashCode, so the set is rebuilt to file the flagged terminal
				// under its new hash.
				ipTerminalsSet = new HashSet<IpTerminal>(ipTerminalsSet);
			}
			return ipTerminalsSet;
		}else {
			return new HashSet<IpTerminal>();
		}
	}

	/**
	 * Activate the IP compagnon
	 * @param ipTerminal
	 */
	public int activateIpTerminal(IpTerminal ipTerminal){
		// Returns 0 when the terminal's string was stored and 1 when the write failed.
		if (ipTerminal.activate()){
			return 0; //AcitvateCompagnonSuccess
		}
		return 1; //ActivateCompagnonError
	}
	/**
	 * Generate UsbCompagnon from usbDevice
	 * @param usbDevice
	 * @return
	 */
	public UsbCompanion getUsbCompanion(UsbDevice usbDevice){
		// Returns null for devices whose vendor id is not accepted. Otherwise it probes the device
		// with ATI and flags the companion as activated when its name equals the stored string.
		if(isIngenicoUsbDevice(usbDevice)){
			String storeCompanion = getStoredCompanion();
			UsbCompanion usbCompanion = detectIngenicoDevice(usbDevice);
			if (usbCompanion != null) {
				if((storeCompanion!=null) &&
						(usbCompanion.getName().equals(storeCompanion))){
					usbCompanion.setActivated(true);
				}
			}else{
				//Case usbCompanion == null and storeCompanion is matching a usb pattern
				if(storeCompanion!=null){
					// When probing fails, for example without USB permission, a non-empty stored
					// string that is not a Bluetooth, IP or /dev/ form is taken as this device's
					// name and marked activated.
					if (!storeCompanion.isEmpty() && (detectTypeCompanion(storeCompanion) == CompanionType.COMP_USB)) {
						usbCompanion = new UsbCompanion(usbDevice, storeCompanion);
						usbCompanion.setActivated(true);
					}
				}
			}
			return usbCompanion;
		}else{
			return null;
		}
	}

	/**
	 * Generate compagnion based on USB file
	 * @return
	 */
	public Set<UsbCompanion> getUsbCompanions() {
		// USB host APIs are needed, so versions before API 12 get null, as does a missing
		// UsbManager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			return null;
		} else if (mUsbManager == null) {
			return null;
		}
		HashSet<UsbCompanion> usbDevicesSet = new HashSet<UsbCompanion>();
		String storeCompanion = getStoredCompanion();
		// Ensures at most one companion in the returned set is flagged as activated.
		boolean activateflag = false;
		final List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

		for (final UsbSerialDriver driver : drivers) {
			final List<UsbSerialPort> ports = driver.getPorts();
			for (final UsbSerialPort port : ports) {
				UsbDevice usbdevice = port.getDriver().getDevice();
				if(isIngenicoUsbDevice(usbdevice)){
					UsbCompanion usbCompanion = detectIngenicoDevice(usbdevice);
					// Companions are flagged before being added, because the activation flag takes
					// part in hashCode.
					if (usbCompanion != null) {
						if ((activateflag == false) &&
								(storeCompanion != null) &&
								(usbCompanion.getName().equals(storeCompanion))) {
							usbCompanion.setActivated(true);
							activateflag = true;
						}
						usbDevicesSet.add(usbCompanion);
					}else{
						//Case usbCompanion == null: keep the stored companion as the activated one
						if(activateflag == false){
							// The first device that cannot be probed gets a stored USB name as its
							// name and is activated.
							if(!storeCompanion.isEmpty() && (detectTypeCompanion(storeCompanion) == CompanionType.COMP_USB)){
								UsbCompanion usbCompanionNew = new UsbCompanion(usbdevice, storeCompanion);
								usbCompanionNew.setActivated(true);
								usbDevicesSet.add(usbCompanionNew);
								activateflag = true;
							}
						}
					}
				}
			}
		}
		return usbDevicesSet;
	}

	//ActivateCompagnonSuccess 0
	//ActivateCompagnonError 1
	public int activateUsbCompanion(String sUsbName) {
		// Re-enumerates and re-probes every USB device, then stores the first companion whose name
		// equals sUsbName. It returns 0 on a successful store and 1 otherwise.
		Set<UsbCompanion> usbDevicesCollection = getUsbCompanions();
		for (UsbCompanion usbDev : usbDevicesCollection) {
			if (usbDev.getName().equals(sUsbName)) {
				if (usbDev.activate()) {
					return 0; //ActivateCompagnonSuccess
				}
				break;
			}
		}
		return 1; //ActivateCompagnonError
	}

	/**
	 * @return the activated compagnon
	 */
	public String getActivatedCompanion(){
		// Returns the raw stored string in whichever form was last written: an address,
		// "name_ip_mac_ssl", "path name", or a USB name.
		return getStoredCompanion();
	}

	/**
	 * return true if the usb device has a known vendor id
	 * @param device
	 * @return
	 */
	public static boolean isIngenicoUsbDevice(UsbDevice device) {
		// Only these two vendor ids are accepted. Product ids are not checked here.
		if ((device.getVendorId() == 1947) || (device.getVendorId() == 2816))
			return true;
		return false;
	}

	/**
	 * Get usb serial port from usb device
	 * Use {@linkplain UsbSerialProber} to list usb driver
	 * For each driver, check available port
	 * @return "null" when usbSerialPort not found
	 */
	public UsbSerialPort getUsbSerialPort(UsbDevice usbDevice) {
		// Probes this one device and returns its first non-null port, or null when no driver
		// matches.
		UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
		if (driver != null) {
			for (UsbSerialPort usbSerialPort : driver.getPorts()) {
				if (usbSerialPort != null)
					return usbSerialPort;
			}
		}
		return null;
	}

	/**
	 * Returns null without USB permission, when the device cannot be opened, or when the reply is
	 * not "\r\n" + name + "\r\n\r\nOK\r\n". The serial port and connection are closed before
	 * returning.
	 */
	private UsbCompanion detectIngenicoDevice(UsbDevice device) {
		if (device != null) {
			// Without permission, openDevice cannot succeed, so no connection is attempted.
			boolean hasPermission = mUsbManager.hasPermission(device);
			if (!hasPermission)
				return null;

			UsbDeviceConnection usbConnection = mUsbManager.openDevice(device);

			// One 64-byte read buffer. The name is accumulated separately in dName.
			byte[] buffer = new byte[64];
			String dName = new String();
			int numBytesRead = 0, len;

			// get connection
			if (usbConnection != null) {
				// get serial port
				UsbSerialPort usbSerialPort = getUsbSerialPort(device);
				if (usbSerialPort != null) {
					try {
						usbSerialPort.open(usbConnection);

						// drain pending data
						numBytesRead = usbSerialPort.read(buffer, 10);
						// Discards unsolicited output. A short 10 ms read checks for pending data,
						// then 1100 ms reads continue until one returns nothing or 256 bytes have
						// been dropped.
						if (numBytesRead > 0) {
							do {
								len = usbSerialPort.read(buffer, 1100);
								numBytesRead += len;
							} while((len > 0) && (numBytesRead < 256));
						}

						// Clears both hardware buffers so leftover bytes cannot mix into the ATI
						// reply.
						usbSerialPort.purgeHwBuffers(true, true);


						// send ATI command
						usbSerialPort.write(ATI.getBytes(), 1000);

						// read response
						numBytesRead= 0;
						// numBytesRead was reset before this loop, so the length checks below
						// count only reply bytes.
						do {
							len = usbSerialPort.read(buffer, 1000);
							// A zero-length read means the 1000 ms timeout passed with no data,
							// which ends the reply early.
							if(len == 0)
								break;

							// accumulate read bytes
							dName = dName.concat(new String(buffer, 0, len));
							numBytesRead += len;
						} while (!dName.endsWith("\r\n\r\nOK\r\n") && (numBytesRead < 256));

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							usbSerialPort.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Closed whether or not a port was found or opened.
				usbConnection.close();
			}

			// return serial device name
			if (numBytesRead > 10) {
				// Both ends must match exactly. Leading noise before the first "\r\n" makes
				// detection fail.
				if (dName.startsWith("\r\n") && dName.endsWith("\r\n\r\nOK\r\n")) {

					// remove first \r\n and last \r\n\r\nOK\r\n
					dName =dName.substring(2, numBytesRead - 8);
					// Example: "\r\nT3\r\n\r\nOK\r\n" has 12 bytes, so the name is substring(2,
					// 4), "T3". This relies on each byte decoding to one character.
					return new UsbCompanion(device, dName);
				}
			}
		}

		return null;
	}

	/**
	 * Classifies a stored companion string. The order matters: a six-pair colon hex address is
	 * Bluetooth, then any value with three underscores is IP, then a "/dev/" prefix is RS232, and
	 * anything else is USB.
	 */
	private CompanionType detectTypeCompanion(String storeCompanion) {
		CompanionType type = CompanionType.COMP_USB;
		if (storeCompanion.matches("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$")) {
			type = CompanionType.COMP_BT;
		} else if (storeCompanion.matches("(.*)_(.*)_(.*)_(.*)")) {
			type = CompanionType.COMP_IP;
		} else if (storeCompanion.startsWith("/dev/")) {
			type = CompanionType.COMP_RS232;
		}
		return type;
	}


	private static final int DISCOVER_SEND_PORT = 65004;

	/**
	 * Kinds returned by detectTypeCompanion.
	 */
	private enum CompanionType {
		COMP_BT,
		COMP_USB,
		COMP_IP,
		COMP_RS232
	}

	/**
	 * Base class used for all specific implementation of Companons like {@link BluetoothCompanion}, {@link SerialPortCompanion}
	 *
	 *
	 */
	public class Companion {

		/**
		 * Display name. For serial and USB companions this is the ATI reply name, and for
		 * Bluetooth it is the device's name.
		 */
		protected String mName;
		protected boolean mActivated = false;

		protected Companion() {
		}

		protected Companion(String name) {
			this.mName = name;
			this.mActivated = false;
		}

		public void setActivated(boolean activated) {
			this.mActivated = activated;
		}

		/**
		 * Return the name.
		 * @return the name of companion
		 */
		public String getName() {
			return mName;
		}

		/**
		 * return true if companion is activated
		 * @return
		 */
		public boolean isActivated() {
			return mActivated;
		}

		/**
		 * The outer instance and the activation flag are both part of the hash, so companions from
		 * different PclUtilities instances, or with different flags, hash apart.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (mActivated ? 1231 : 1237);
			result = prime * result + ((mName == null) ? 0 : mName.hashCode());
			return result;
		}

		/**
		 * Equal only for the same outer instance, the same activation flag and equal names, with
		 * null names equal to each other.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Companion)) {
				return false;
			}
			Companion other = (Companion) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (mActivated != other.mActivated) {
				return false;
			}
			if (mName == null) {
				if (other.mName != null) {
					return false;
				}
			} else if (!mName.equals(other.mName)) {
				return false;
			}
			return true;
		}

		/**
		 * Gives equals and hashCode access to the enclosing PclUtilities instance.
		 */
		private PclUtilities getOuterType() {
			return PclUtilities.this;
		}
	}

	/**
	 * Use to discover IP Terminals through network interface
	 *
	 */
	public class IpTerminal extends Companion {

		/**
		 * Lowercased by the constructor. setMac stores its argument unchanged.
		 */
		private String mac;
		private String ip;
		private int ssl;

		/**
		 * Lowercases the MAC, so the uppercase form from byteArrayToStringMacAddress is stored as
		 * lowercase.
		 */
		public IpTerminal(String name, String mac, String ip, int ssl) {
			super(name);
			// Throws NullPointerException if mac is null.
			this.mac = mac.toLowerCase();
			this.ip = ip;
			this.ssl = ssl;
		}

		@Override
		public String toString() {
			return "IpTerminal [name=" + mName + ", mac=" + mac + ", ip=" + ip
					+ ", ssl=" + ssl + ", mActivated=" + mActivated + "]";
		}

		public boolean activate() {
			if (storeCompanion(this.mName + "_" + ip + "_" + this.mac + "_" + ssl))
				mActivated = true;

			return mActivated;
		}

		public String getMac() {
			return mac;
		}

		public void setMac(String mac) {
			this.mac = mac;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getSsl() {
			return ssl;
		}

		public void setSsl(int ssl) {
			this.ssl = ssl;
		}

		/**
		 * Extends the base hash, which already covers name and activation, with ip, mac and ssl.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((ip == null) ? 0 : ip.hashCode());
			result = prime * result + ((mac == null) ? 0 : mac.hashCode());
			result = prime * result + ssl;
			return result;
		}

		/**
		 * Runs the base checks first, then compares ip, mac and ssl.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (!(obj instanceof IpTerminal)) {
				return false;
			}
			IpTerminal other = (IpTerminal) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (ip == null) {
				if (other.ip != null) {
					return false;
				}
			} else if (!ip.equals(other.ip)) {
				return false;
			}
			if (mac == null) {
				if (other.mac != null) {
					return false;
				}
			} else if (!mac.equals(other.mac)) {
				return false;
			}
			if (ssl != other.ssl) {
				return false;
			}
			return true;
		}

		private PclUtilities getOuterType() {
			return PclUtilities.this;
		}
	}

	/**
	 * Use to store Usb Device
	 *
	 */
	public class UsbCompanion extends Companion {

		/**
		 * The device this companion was detected on, or the one given the stored name when probing
		 * failed.
		 */
		private UsbDevice mUsbDevice;

		public UsbCompanion(UsbDevice mUsbDevice, String name) {
			super(name);
			this.mUsbDevice = mUsbDevice;
		}

		public UsbDevice getUsbDevice() {
			return mUsbDevice;
		}

		/**
		 * Stores only the name. It returns false, leaving the flag unchanged, when the write
		 * fails.
		 */
		public boolean activate() {
			if (storeCompanion(this.mName))
				this.mActivated = true;
			return this.mActivated;
		}
	}

	/**
	 * Use to store bluetooth Device
	 *
	 */
	public class BluetoothCompanion extends Companion {

		/**
		 * The bonded device, whose address is what activate stores.
		 */
		private BluetoothDevice mBtDevice = null;

		/**
		 * Takes the name from the Bluetooth device. It may be null, which Companion's equals and
		 * hashCode handle.
		 */
		protected BluetoothCompanion(BluetoothDevice device) {
			super(device.getName());
			this.mBtDevice = device;
		}

		public BluetoothDevice getBluetoothDevice() {
			return mBtDevice;
		}

		/**
		 * Stores the address, not the name, because GetPairedCompanions matches by address.
		 */
		public boolean activate() {
			if (storeCompanion(this.mBtDevice.getAddress()))
				this.mActivated = true;
			return this.mActivated;
		}
	}

	/**
	 * Use to store SerialPort Device
	 *
	 */
	public class SerialPortCompanion extends Companion {

		/**
		 * The port opened for detection. It stays open in the returned companion until a caller
		 * closes it.
		 */
		private SerialPort mSpDevice;
		/**
		 * The device path, for example "/dev/ttyS1". It forms the start of the stored string,
		 * which lets detectTypeCompanion recognise it by its "/dev/" prefix.
		 */
		private String mDeviceName;

		protected SerialPortCompanion(SerialPort serialPort, String deviceName, String compagnionName) {
			super(compagnionName);
			this.mSpDevice = serialPort;
			this.mDeviceName = deviceName;
		}

		public SerialPort getSerialPortDevice() {
			return mSpDevice;
		}

		public String getDeviceName() {
			return mDeviceName;
		}

		/**
		 * Stores toString(), "path name", which getSerialPortCompanion compares against later.
		 */
		public boolean activate() {
			mActivated = storeCompanion(this.toString());

			return mActivated;
		}

		/**
		 * Path and name joined by one space. This is both the stored form and the form compared
		 * against the stored value.
		 */
		@Override
		public String toString() {
			return this.mDeviceName + " " + this.mName;
		}
	}

}
