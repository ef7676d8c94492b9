package com.alnolix.pclservice;

/**
 * Printer fonts; callers pass ordinal() to setPrinterFont.
 */
public enum Fonts {
    ISO8859_1, ISO8859_2, ISO8859_3, ISO8859_5, ISO8859_6, ISO8859_7, ISO8859_15
}
