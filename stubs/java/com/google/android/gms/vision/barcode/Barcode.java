package com.google.android.gms.vision.barcode;

/**
 * Stand-in for Play services vision's Barcode (com.google.android.gms:play-services-vision), not
 * served: the text of a scan the host hands to BarcodeDetector.scan.
 */
public class Barcode {

    public static final int ALL_FORMATS = 0;

    /**
     * Holds only the scanned text, with no format or corners.
     */
    public String rawValue;
    public String displayValue;
}
