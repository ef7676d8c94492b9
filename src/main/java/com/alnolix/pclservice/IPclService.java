package com.alnolix.pclservice;

import android.graphics.Bitmap;

/**
 * The Interface IPclService.
 */
public interface IPclService {
	
	/**
	 * Open printer.
	 * 
	 * @param diag the diag
	 * @return true, if successful
	 */
	public boolean openPrinter(byte[] diag);
	
	/**
	 * Open barcode reader.
	 * 
	 * @param diag the diag
	 * @return true, if successful
	 */
	public boolean openBarcode(byte[] diag);

	/**
	 * Opens a Barcode reader with an inactivity timeout.
	 * 
	 * @param inactivityto Inactivity Timeout (seconds)
	 * @param diag the diag
	 * @return true, if successful. 
	 */	
	public boolean openBarcodeWithInactivityTo(int inactivityto, byte[] diag);
	
	/**
	 * Close printer.
	 * 
	 * @param diag the diag
	 * @return true, if successful
	 */
	public boolean closePrinter(byte[] diag);
	
	/**
	 * Close barcode reader.
	 * 
	 * @param diag the diag
	 * @return true, if successful
	 */
	public boolean closeBarcode(byte[] diag);
	
	/**
	 * Checks to see if the printer is connected.
	 *
	 * @param connected receives the result
	 * @return true, if successful
	 */
	public boolean isPrinterConnected(byte[] connected);
	
	/**
	 * Checks to see if the printer battery is low.
	 *
	 * @param low receives the result
	 * @return true, if successful
	 */
	public boolean isPrinterBatteryLow(byte[] low);
	
	/**
	 * Print text.
	 * 
	 * @param text the text
	 * @param diag the diag
	 * @return true, if successful
	 */
	public boolean printText(String text, byte[] diag);
	
	/**
	 * Print bitmap.
	 * 
	 * @param bitmap the bitmap as byte array
	 * @param bitmapLen the bitmap len
	 * @param diag the diag
	 * @return true, if successful
	 */
	public boolean printBitmap(byte []bitmap, int bitmapLen, byte[] diag);

	/**
	 * Print a bitmap object.
	 * 
	 * @param bitmap bitmap object to be printed
	 * @param rsp the response
	 * @return true, if successful
	 */
	public boolean printBitmapObject(Bitmap bitmap, byte[] rsp);
	
	/**
	 * Open cash drawer.
	 * 
	 * @param diag the diag
	 * @return true, if successful
	 */
	public boolean openCashDrawer(byte[] diag);

	/**
	 * Gets the printer status.
	 * 
	 * @return true, if successful
	 */
	public boolean getPrinterStatus(byte[] s);

 	/**
	 * Store logo.
	 * 
	 * @param filename the filename
	 * @param logoNumber the logo number
	 * @param logo the logo as byte array
	 * @param logoLen the logo len
	 * @param fileTosend file to send to native layer
	 * @return true, if successful
	 */
	public boolean storeLogo(String filename, 
			int logoNumber, 
			byte[] logo, 
			int logoLen, 
			byte[]fileTosend);
	
	/**
	 * Prints Logo on receipt header. 
	 * 
	 * @param filename and path of the logo to be printer
	 * @param diag the diag. 
	 * @return true, if successful
	 */
	public boolean printLogo(String filename , byte[] diag);
	
	/**
	 * Gets the full serial number.
	 *
	 * @param serial receives the serial number
	 * @return true, if successful
	 */
	public boolean getFullSerialNumber(byte [] serial);
	
	/**
	 * Stores the barcode reader settings version given in bsettingsVersion; errCod receives the
	 * error code when the call fails.
	 */
	public boolean bcrSetSettingsVersion(byte [] bsettingsVersion, byte[] errCod );

	/**
	 * bcr get settings version.
	 * @param errCod error code returned if not ok situation
 	 * @return true, if successful
 	 */
	public boolean bcrGetSettingsVersion(
			   byte [] errCod );

	/**
	 * Enables the first array_len entries of Symbologies on the barcode reader; bcr_resp receives
	 * the reader's response.
	 */
	public boolean bcrEnableSymbologies(int[] Symbologies,int array_len,byte[] bcr_resp);
	/**
	 * Disables the first array_len entries of Symbologies; bcr_resp receives the reader's
	 * response, as for bcrEnableSymbologies.
	 */
	public boolean bcrDisableSymbologies(int[] Symbologies,int array_len,byte[] bcr_resp);
	/**
	 * Sets the barcode reader beep and how many times it sounds; each bcr call below reports
	 * failure through errCod.
	 */
	public boolean bcrSetBeep(int beep,int times,byte[] errCod);
	public boolean bcrEnableTrigger(int interval,byte[] errCod);
	public boolean bcrSoftReset(byte[] errCod);
	public boolean bcrGetFirmwareVersion(byte[] errCod);	
	public boolean bcrStopScan(byte[] errCod);
	public boolean bcrStartScan(byte[] errCod);
	/**
	 * The bcrSet*Mode calls and bcrSetGoodScanBeep take a single int setting and report failure
	 * through errCod.
	 */
	public boolean bcrSetImagerMode(int DiagOff,byte[] errCod);
	public boolean bcrSetGoodScanBeep(int DiagOff,byte[] errCod);
	public boolean bcrSetNonVolatileMode(int DiagOff,byte[] errCod);
	public boolean bcrSetReaderMode(int DiagOff,byte[] errCod);
	public boolean bcrSetLightingMode(int DiagOff,byte[] errCod);
	
	/**
	 * Set the font for printing. 
	 * @param fontid into the font's array. 
	 * @param text for error
	 * @return true if succeded. 
	 */
	public boolean setPrinterFont(int fontid, byte[] text);
	
	/**
	 * Sends simulated input to the terminal.
	 * @param inputSimul simulation data
	 * @return true if succeded.
	 */
	public boolean inputSimul(byte[] inputSimul);

	/**
	 * Terminal time calls pass the time as a byte buffer; getTerminalTime fills the array given by
	 * the caller.
	 */
	boolean setTerminalTime(byte[] terminalTime);
	boolean getTerminalTime(byte terminalTime[]);
	boolean serverStatus(byte serverStatus[]);
	//Convert Symbology to Text.
	public String bcrSymbologyToText(int symbology);
	
	/**
	 * length is a one-element array: on receive it is expected to hold the number of bytes placed
	 * in buffer.
	 */
	public boolean receiveMessage(
	byte[] buffer, 
	int[] length);
	/**
	 * The int in length gives how many bytes of buffer are sent.
	 */
	public boolean sendMessage(
	byte[] buffer, 
	int[] length); 
	/**
	 * Fills spmciversion with the version text; the caller sizes the array.
	 */
	public boolean getSPMCIVersion(byte[] spmciversion);
	
	public boolean isDebugLogEnabled();
	public void enableDebugLog(boolean enabled);

	/**
	 * Writes the terminal component list into the given directory.
	 */
	boolean getTerminalComponents(String directory);
	
	/**
	 * graceperiod is passed through to the terminal as the delay before it powers off.
	 */
	boolean powerOffTerminal(int graceperiod);

	/**
	 * graceperiod is passed through as the delay before the terminal resets.
	 */
	boolean resetTerminal(int graceperiod);
	
	/**
	 * @param pin of diagnostic request
	 * @param diag receives the terminal information
	 * @return true if success
	 */
	boolean getTerminalInfo(byte[] pin, byte[] diag);

	/**
	 * Sets the backlight lock time.
	 * @param lock_time seconds before turning off backlight.
	 * @param diag given errorcode
	 * @return true if success
	 */
	public boolean setBacklightLock(int lock_time, byte[] diag);

	/**
	 *  Flush pending messages.
	 *
	 * @return true if success
	 */
	public boolean flushMessages();
	
	/**
	 * @return true if success
	 */
	boolean tmsReadParam(String[] appName, String[] nomVar, String[] typeVar, String[] oldValue, String[] newValue, byte[] status);
	
	/**
	 * @return true if success
	 */
	boolean tmsWriteParam(String type, String nomvar, String typevar, String valeur, byte[] status);
	
	/**
	 * @param transactionIn structured TransactionIn variable 
	 * @param transactionOut structured TransactionOut variable
	 * @return true if success  
	 */
	boolean doTransaction (TransactionIn transactionIn, TransactionOut transactionOut);
	
	/**
	 * @param transactionIn structured TransactionIn variable 
	 * @param transactionOut structured TransactionOut variable
	 * @param cardSlot
	 * @param cardAid
	 * @param fCardAmount
	 * @param cardBalance
	 * @param p_result
	 * @return true if success  
	 */
	boolean doTransactionEx(TransactionIn transactionIn, TransactionOut transactionOut,int cardSlot, 
			byte[] cardAid, long fCardAmount, byte[] cardBalance, long[] p_result) throws IllegalArgumentException; 
	
	/**
	 * 
	 * @param shortcutName
	 * @return true if success  
	 */
	boolean launchM2OSShortcut(byte[] shortcutName);

	/**
	 * 
	 * @param pathFromRoot
	 * @return true if success  
	 */
	boolean doUpdate(byte[] pathFromRoot);
	//Returns a string describing the Add-on version
	public String getAddonVersion();

	/**
	 * batteryLevel is a one-element array that receives the level.
	 */
	public boolean getBatteryLevel(int[] batteryLevel);
	
	/**
	 * Both bridge calls take the eject_readers and auto_stop settings as int flags and return an
	 * int status.
	 */
	int addDynamicBridge(int eject_readers, int auto_stop) ;
	int addDynamicBridgeLocal(int eject_readers, int auto_stop);

	/**
	 * 
	 * @param callback IPclServiceCallback class
	 */
	public void registerCallback(IPclServiceCallback callback);
	/**
	 * Removes a callback added through registerCallback.
	 */
	public void unregisterCallback(IPclServiceCallback callback);
	/**
	 * Answers IPclServiceCallback.shouldDoSignatureCapture with the captured image.
	 */
	public void submitSignatureWithImage(Bitmap signatureImage);
	/**
	 * Reports the outcome of signature capture; without a result in time the callback gets
	 * signatureTimeoutExceeded.
	 */
	public void setSignatureCaptureResult(int errorCode);
}
