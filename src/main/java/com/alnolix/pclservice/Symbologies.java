/*
 * Maps each barcode symbology to the terminal's integer code, which toInt() returns; the codes are
 * not contiguous, so for instance 0x0E and 0x12 match no constant.
 */
package com.alnolix.pclservice;

/**
 * Barcode symbologies with the terminal's code for each, the codes bcrSymbologyToText switches on.
 * The real symbologies are those with a positive code declared before ICBarCode_MaxIndex.
 */
public enum Symbologies {
    ICBarCode_Unknown(-1),
    ICBarCode_AllSymbologies(0),
    ICBarCode_EAN13(0x01),
    ICBarCode_EAN8(0x02),
    ICBarCode_UPCA(0x03),
    ICBarCode_UPCE(0x04),
    ICBarCode_EAN13_2(0x05),
    ICBarCode_EAN8_2(0x06),
    ICBarCode_UPCA_2(0x07),
    ICBarCode_UPCE_2(0x08),
    ICBarCode_EAN13_5(0x09),
    ICBarCode_EAN8_5(0x0A),
    ICBarCode_UPCA_5(0x0B),
    ICBarCode_UPCE_5(0x0C),
    ICBarCode_Code39(0x0D),
    ICBarCode_Interleaved2of5(0x0F),
    ICBarCode_Standard2of5(0x10),
    ICBarCode_Matrix2of5(0x11),
    ICBarCode_CodaBar(0x13),
    ICBarCode_MSI(0x15),
    ICBarCode_Plessey(0x16),
    ICBarCode_Code128(0x17),
    ICBarCode_93(0x19),
    ICBarCode_11(0x1A),
    ICBarCode_Telepen(0x1B),
    ICBarCode_Code39_ItalianCPI(0x1D),
    ICBarCode_CodaBlockA(0x1E),
    ICBarCode_CodaBlockF(0x1F),
    ICBarCode_PDF417(0x21),
    ICBarCode_GS1_128(0x22),
    ICBarCode_ISBT128(0x23),
    ICBarCode_MicroPDF(0x24),
    ICBarCode_GS1_DataBarOmni(0x25),
    ICBarCode_GS1_DataBarLimited(0x26),
    ICBarCode_GS1_DataBarExpanded(0x27),
    ICBarCode_DataMatrix(0x28),
    ICBarCode_QRCode(0x29),
    ICBarCode_Maxicode(0x2A),
    ICBarCode_UPCE1(0x2B),
    ICBarCode_Aztec(0x4A),
    ICBarCode_MaxIndex(0x4B);

    private final int value;

    Symbologies(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * Counts by declaration order and by value: Unknown (-1) and AllSymbologies (0) fail the value
     * test and MaxIndex fails the order test, so 38 of the 41 constants are counted.
     */
    public static int supportedSymbologiesCount() {
        int count = 0;
        for (Symbologies symbology : values())
            if (symbology.value > 0 && symbology.compareTo(ICBarCode_MaxIndex) < 0)
                count++;
        return count;
    }
}
