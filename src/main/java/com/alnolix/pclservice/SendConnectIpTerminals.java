/*
 * Repeatedly broadcasts a UDP connect request to port 65004 on a given broadcast address, from a
 * background thread, about every half second. A native encoder builds each request from this
 * device's IPv4 address, a name and a MAC address. The loop runs until quit() is called and sends
 * nothing while setPclIsConnected(true) is in effect. Both flags are volatile so the worker thread
 * sees changes made by the caller, and setBroadcastAdress changes the target for later rounds.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class SendConnectIpTerminals extends AsyncTask<Void, Void, Boolean> {

	private static final int DISCOVER_SEND_PORT = 65004;
	String name;
	String macAddress;
	Context context;
	boolean isSSL = false;
	private volatile boolean exitTask = false;

	private volatile boolean pclIsConnected = false;
	InetAddress broadcastAdress;
	
	static final String TAG = "PCLSERVICELIB_2.07.00";

	public SendConnectIpTerminals(String name, String macAddress, Context context, boolean isSSL, InetAddress broadcastAdress) {
		this.name = name;
		this.macAddress = macAddress;
		this.context = context;
		this.isSSL = isSSL;
		this.broadcastAdress = broadcastAdress;
	}

	public void quit() {
		exitTask = true;
	}
	
	public void setPclIsConnected(boolean pclIsConnected) {
		this.pclIsConnected = pclIsConnected;
	}

	public void setBroadcastAdress(InetAddress broadcastAdress){ 
		this.broadcastAdress = broadcastAdress;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		DatagramSocket s = null;
		boolean encodeRequestStatus = false;
					while(!exitTask) {
						if (!pclIsConnected){
						try {
						int response[] = new int[1];
						byte buffer[] = new byte[200];
						// The address is passed to the encoder narrowed to int; 0 is used when no
						// non-loopback IPv4 address is found.
						long ipAddress = getIPAddress(); 
						byte macAddr[] = macStringToByteArray(macAddress);
						byte nameBytes[] = name.getBytes();
						// response[0] receives the encoded length, which decides how much of the
						// 200-byte buffer is sent; the name bytes use the platform default
						// charset.
						encodeRequestStatus = encodeConnectRequestC(((int)ipAddress), nameBytes, nameBytes.length,
								macAddr, macAddr.length, isSSL ? 1 : 0, buffer,
								response);
						PclService.PclLog.d(TAG,"encodeConnectRequest:name="+name+" mac="+macAddress);
						if (!encodeRequestStatus)
							throw new Exception("Unable to encode TLV_Tree");
							// A fresh socket is opened each round and closed in the finally block;
							// broadcast must be enabled for a send to a broadcast address.
							s = new DatagramSocket();
							s.setBroadcast(true);
	
							DatagramPacket dp = new DatagramPacket(buffer,
									response[0], broadcastAdress,
									DISCOVER_SEND_PORT);
							s.send(dp);
							// This sleep paces the requests; an exception thrown earlier in the
							// round skips it, so the next attempt starts at once.
							Thread.sleep(500);
						} catch (Exception e) {
							Log.e(getClass().getName(), "Exception", e);
						} finally {
							if (s != null) {
								s.close();
							}
						}
						}
					}
		// The status of the last encode attempt, or false if the loop ended before any attempt.
		return encodeRequestStatus;
	}

	/**
	 * Parses colon-separated hex groups into six bytes, case-insensitively, e.g.
	 * "aa:bb:cc:dd:ee:ff" gives 0xAA..0xFF; fewer groups leave trailing zero bytes, more than six
	 * throw.
	 */
	private static byte[] macStringToByteArray(String macStr) {
		String[] macAddr = macStr.toLowerCase().split(":");
		byte[] mac = new byte[6];
		for (int j = 0; j < macAddr.length; j++) {
			mac[j] = (byte) Integer.parseInt(macAddr[j], 16);
		}
		return mac;
	}

	/**
	 * Returns the first non-loopback address whose text form has no ':', i.e. IPv4, walking
	 * interfaces in enumeration order; 0 if none or on error.
	 */
	public long getIPAddress() {
		try {
		List<NetworkInterface> interfaces = Collections.list(NetworkInterface
				.getNetworkInterfaces());
		for (NetworkInterface intf : interfaces) {
			List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
			for (InetAddress addr : addrs) {
				if (!addr.isLoopbackAddress()) {
					String sAddr = addr.getHostAddress();
					boolean isIPv4 = sAddr.indexOf(':') < 0;

					if (isIPv4) {
						return ipToLong(sAddr);
					}
				}
			}
		}
		} catch (Exception ex) {
			Log.d(getClass().getName(), "Error:" + ex);
		}
		return 0;		
	}

	/** convert a IP v4 address in a 8 byte long represenation */
	public long ipToLong(String s) {
		double ulip = 0;
	    String[] sIpParts = s.split("\\.");
	    for (int i = 0; i < sIpParts.length; i++) {
	    	int part = Integer.parseInt(sIpParts[i]);
	    	ulip += part * Math.pow(256, i);
	    }
	    return (long)ulip;
	}

	private InetAddress getBroadcastAdress(Context context) {
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo info = manager.getDhcpInfo();
		int broadcast = (info.ipAddress & info.netmask)
				| ~info.netmask;
		byte[] quads = new byte[4];
		// The low byte of the int becomes the first octet of the address.
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		InetAddress adress = null;
		try {
			adress = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e1) {
			Log.i(getClass().getName(), "Error" + e1);
		}

		return adress;

	}

	private native boolean encodeConnectRequestC(int ipAddr,
			byte[] tlvTree, int tlvTreeLength, byte[] tlvDeviceName1,
			int tlvDeviceName1Length, int SSLIndicator, byte[] dataRequest,
			int[] outLength);
}
