package com.alnolix.pclservice;

import android.graphics.Bitmap;

/**
 * Callback interface for the PCL service
 */
public interface IPclServiceCallback {
    /**
     * Tells the application to print some text
     *
     * @param alignment Alignment of the text
     * @param italic Italic flag of the text
     * @param underline Underline flag of the text
     * @param emphasis Emphasis of the text
     * @param height Height of the text
     * @param width Width of the text
     */
    public void shouldPrintText(String toPrint, byte alignment, byte italic, byte underline,
                                byte emphasis, byte height, byte width);

    /**
     * Tells the application to print a graphical image
     *
     * @param imageToPrint Graphic to print
     * @param alignment Alignment of the graphic
     */
    public void shouldPrintImage(Bitmap imageToPrint, byte alignment);

    /**
     * Tells the application to feed the printer
     *
     * @param lines Number of lines to feed the printer
     */
    public void shouldFeedPaper(int lines);

    /**
     * Tells the application that printing of a receipt is starting.
     *
     * @see #shouldEndReceipt()
     */
    public int shouldStartReceipt(byte charset);

    /**
     * Tells the application that printing of a receipt is complete.
     *
     * @see #shouldStartReceipt(byte)
     */
    public int shouldEndReceipt();

    /**
     * Tells the application to cut the paper on the printer
     */
    public void shouldCutPaper();

    /**
     * Tells the application to print raw data.
     *
     * @param text The data to be printed.
     * @param high Height to use to render the text.
     * @param width Width to use to render the text.
     * @param alignment Alignment of the text.
     * @param emphasis Emphasis of the text.
     * @param doubleStrike Double-strike flag.
     * @param characterSet Character set used to encode the text.
     * @param codePage Code Page used to encode the text.
     */
    public void shouldPrintRawText(byte[] text, byte high, byte width, byte alignment, byte emphasis,
                                   byte doubleStrike, byte characterSet, byte codePage);

    /**
     * Tells the application to accept a signature and provide it when ready
     *
     * @param alignment Alignment of the signature.
     * @param height Height to use to render the signature.
     * @param width Width to use to render the signature.
     * @param xOffset Horizontal offset of the signature space.
     * @param yOffset Vertical offset of the signature space.
     * @see IPclService#setSignatureCaptureResult
     */
    public void shouldDoSignatureCapture(int alignment, int height, int width, int xOffset, int yOffset);

    /**
     * Tells the application to add a signature
     */
    public void shouldAddSignature();

    /**
     * Tells the application that the signature capture result has not been set in time.
     */
    public void signatureTimeoutExceeded();
}
