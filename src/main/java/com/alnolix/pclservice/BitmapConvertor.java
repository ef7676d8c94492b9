package com.alnolix.pclservice;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class BitmapConvertor {

    private static final String TAG = "BitmapConvertor";
    private byte[] bfType = { (byte) ('B'), (byte) ('M') };
    private int bfSize = 0;
    private int bfReserved1 = 0;
    private int bfReserved2 = 0;
    /**
     * File header 14 bytes plus info header 40 plus a two-entry palette of 8 bytes puts the pixel
     * data at offset 62.
     */
    private int bfOffBits = BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE + 8;
    private byte[] bitmap;

    private ByteBuffer mBmpByteBuf;

    // BITMAPINFOHEADER
    private static final int BITMAPINFOHEADER_SIZE = 40;
    private int biSize = BITMAPINFOHEADER_SIZE;
    private int biWidth = 0;
    private int biHeight = 0;
    private int biPlanes = 1;
    private int biBitCount = 1;
    private int biCompression = 0;
    private int biSizeImage = 0;
    private int biXPelsPerMeter = 0;
    private int biYPelsPerMeter = 0;
    private int biClrUsed = 2;
    private int biClrImportant = 2;

    // BITMAPFILEHEADER
    private static final int BITMAPFILEHEADER_SIZE = 14;

    // DIB data
    int scanLineSize = 0; // in byte

    private int mWidth;

    private int mHeight;

    private byte[] mRawBitmapData;

    private byte[] mDataArray;

    private int mDataWidth;

    // COLORTABLE
    private byte[] colorPalette = { 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };

    public BitmapConvertor() {

    }

    public ByteBuffer convertBitmap(Bitmap bitmap) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();

        // Rows are padded to a multiple of 32 pixels so each packed row is a whole number of
        // 4-byte words, as BMP scan lines need; a width of 33 gives 64 entries per row.
        mDataWidth = ((mWidth + 31) / 32) * 8 * 4;
        mDataArray = new byte[mDataWidth * mHeight];
        // Eight one-byte pixels pack into one byte, so a 64-entry row becomes 8 bytes.
        mRawBitmapData = new byte[(mDataWidth * mHeight) / 8];

        convertArgbToGrayscale(bitmap, mWidth, mHeight);
        createRawMonochromeData();

        // The header values are set here, so this call must come before the two header writers and
        // the pixel writer.
        convertImage(mRawBitmapData, mWidth, mHeight);
        writeBitmapFileHeader();
        writeBitmapInfoHeader();
        writePixelArray();

        ((Buffer) mBmpByteBuf).rewind();
        return mBmpByteBuf;
    }

    /**
     * Convert ARGB to a monochrome pixel array (one byte per pixel, rows padded
     * to mDataWidth).
     * 
     * @param bmpOriginal
     *            Source image
     * @param width
     *            Image width
     * @param height
     *            Image height
     */
    private void convertArgbToGrayscale(Bitmap bmpOriginal, int width, int height) {

        int pixel = 0;
        int i = 0;
        // get image bit
        try {
            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    // get one pixel color
                    pixel = bmpOriginal.getPixel(x, y);

                    // retrieve color of all channels
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);

                    // take conversion up to one single value by calculating
                    // pixel intensity.
                    double intensity = red * 0.299 + green * 0.587 + blue * 0.114;

                    // set threshold
                    int threshold = 128;
                    // Intensity runs from 0 to 255, so 128 splits it in half; an exception from
                    // getPixel leaves the remaining entries at 0, which is black.
                    if (intensity < threshold) {
                        // set monochrome pixel array to black
                        mDataArray[i] = 0;
                    }

                    else {
                        // set monochrome pixel array to white
                        mDataArray[i] = 1;
                    }

                    i++;
                }

                // Padding is written as 1, so the right margin of each row comes out white.
                if (mDataWidth > width) {
                    // inserted padding
                    for (int f = width; f < mDataWidth; ++f) {
                        mDataArray[i] = (byte) 1;
                        i++;
                    }
                }
            }
        }

        catch (Exception e) {
            Log.w(TAG, e.toString());
        }

    }

    /**
     * Pack the monochrome pixel array into raw data, eight pixels per byte.
     */
    private void createRawMonochromeData() {

        int value = 0;
        int k = 0;
        byte b = 0;

        for (int i = 0; i < mDataArray.length; ++i) {

            value = mDataArray[i];

            // The first pixel of each group of eight starts a fresh byte and the next seven shift
            // in behind it, so the leftmost pixel ends up in the most significant bit.
            if (i % 8 == 0) {
                b = (byte) value;
            }

            else {

                // Append bit to byte.
                b = (byte) (b << 1);
                b = (byte) (b | value);

            }

            // A byte is stored only after its eighth pixel; this is always whole because every row
            // length is a multiple of 32.
            if ((i + 1) % 8 == 0) {
                // Save byte in raw data byte array.
                mRawBitmapData[k] = b;
                k++;
            }
        }

    }

    /**
     * Calculate DIBData
     * 
     * @param data , Device Independent Bitmap data
     * @param w width
     * @param h height
     * @return always true
     */

    private boolean convertImage(byte[] data, int w, int h) {
        int offset = BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE + 8;

        bitmap = data;
        // For a 33 by 10 image this is 62 + 8 * 10 = 142 bytes, which is also the exact capacity
        // of the buffer written later.
        bfSize = offset + ((w + 31) / 32) * 4 * h;

        biWidth = w;
        biHeight = h;

        // Bytes per packed row, for example 8 for widths 33 to 64.
        scanLineSize = ((w + 31) / 32) * 4;

        return true;

    }

    /*
     * Write the Bitmap Fileheader
     */
    private void writeBitmapFileHeader() {

        // Create new Byte Buffer for Bitmap data
        mBmpByteBuf = ByteBuffer.allocateDirect(bfSize);

        mBmpByteBuf.put(bfType); // bfType
        mBmpByteBuf.put(intToDWord(bfSize)); // bfSize
        mBmpByteBuf.put(intToWord(bfReserved1)); // bfReserved1
        mBmpByteBuf.put(intToWord(bfReserved2)); // bfReserved2
        mBmpByteBuf.put(intToDWord(bfOffBits)); // bfOffBits
    }

    /*
     * Write the Bitmap Infoheader
     */
    private void writeBitmapInfoHeader() {

        mBmpByteBuf.put(intToDWord(biSize)); // biSize
        mBmpByteBuf.put(intToDWord(biWidth)); // biWidth
        mBmpByteBuf.put(intToDWord(biHeight)); // biHeight
        mBmpByteBuf.put(intToWord(biPlanes)); // biPlanes
        mBmpByteBuf.put(intToWord(biBitCount)); // biBitCount
        mBmpByteBuf.put(intToDWord(biCompression)); // biCompression

        mBmpByteBuf.put(intToDWord(biSizeImage)); // biSizeImage
        mBmpByteBuf.put(intToDWord(biXPelsPerMeter)); // biXPelsPerMeter
        mBmpByteBuf.put(intToDWord(biYPelsPerMeter)); // biYPelsPerMeter
        mBmpByteBuf.put(intToDWord(biClrUsed)); // biClrUsed
        mBmpByteBuf.put(intToDWord(biClrImportant)); // biClrImportant

        mBmpByteBuf.put(colorPalette); // Color palette (2 entries)
    }

    /*
     * Write the Bitmap Pixel Array, bottom row first
     */
    private void writePixelArray() {
        try {

            // no header alignment
            for (int y = biHeight; y > 0; y--) {
                int yprime = y - 1;
                for (int i = scanLineSize * yprime; i < scanLineSize * yprime + scanLineSize; i++) {
                    mBmpByteBuf.put((byte) (bitmap[i] & 0xFF));
                }
            }
        }

        catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Convert an integer to little-endian word format.
     * 
     * @param parValue
     *            Integer to convert.
     * @return Integer as a byte array.
     */
    private byte[] intToWord(int parValue) {
        return new byte[] { (byte) (parValue & 0xFF), (byte) ((parValue >> 8) & 0xFF) };
    }

    /**
     * Convert an integer to little-endian dword format.
     * 
     * @param parValue
     *            Integer to convert.
     * @return Integer as a byte array.
     */
    private byte[] intToDWord(int parValue) {
        // Least significant byte first, as the BMP format requires; 62 becomes 3E 00 00 00.
        return new byte[] { (byte) (parValue & 0xFF), (byte) ((parValue >> 8) & 0xFF), (byte) ((parValue >> 16) & 0xFF), (byte) ((parValue >> 24) & 0xFF) };
    }
}
