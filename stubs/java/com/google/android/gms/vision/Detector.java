package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Play services vision's Detector (com.google.android.gms:play-services-vision), not
 * served: holds the processor that detections are handed to. There is no camera; the host feeds
 * scans through BarcodeDetector.scan.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /**
     * Takes ready items, unlike Play services, where receiveFrame runs detect on a camera Frame
     * before calling the processor.
     */
    protected void receive(SparseArray<T> items) {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
