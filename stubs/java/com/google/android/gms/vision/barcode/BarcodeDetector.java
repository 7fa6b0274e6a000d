package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services vision's BarcodeDetector (com.google.android.gms:play-services-vision),
 * not served: no camera frames. The host hands a scanned text to every detector built and not yet
 * released with scan(text); their processors get it as one Barcode with that rawValue and
 * displayValue, on the caller's thread.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private static final List<BarcodeDetector> LIVE = new ArrayList<>();

    private BarcodeDetector() {
    }

    /** Hands text to the live detectors' processors; returns how many detectors got it. */
    public static int scan(String text) {
        // Unlike Play services, which reads barcodes from camera frames, each live detector gets
        // this text as one Barcode at key 0, and copying LIVE first lets a processor release
        // mid-scan.
        Barcode barcode = new Barcode();
        barcode.rawValue = text;
        barcode.displayValue = text;
        SparseArray<Barcode> items = new SparseArray<>();
        items.append(0, barcode);
        List<BarcodeDetector> detectors;
        synchronized (BarcodeDetector.class) {
            detectors = new ArrayList<>(LIVE);
        }
        for (BarcodeDetector detector : detectors) {
            detector.receive(items);
        }
        return detectors.size();
    }

    @Override
    public void release() {
        synchronized (BarcodeDetector.class) {
            LIVE.remove(this);
        }
        super.release();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            BarcodeDetector detector = new BarcodeDetector();
            synchronized (BarcodeDetector.class) {
                LIVE.add(detector);
            }
            return detector;
        }
    }
}
