package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for Play services vision's CameraSource (com.google.android.gms:play-services-vision),
 * not served: there is no camera, so it starts, stops and releases nothing. Scans reach the
 * detector from the host through BarcodeDetector.scan.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;

    private CameraSource() {
    }

    /**
     * Opens no camera and feeds no frames, unlike Play services, whose start opens the camera and
     * sends frames to the detector.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        return this;
    }

    public void stop() {
    }

    public void release() {
    }

    public static class Builder {
        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}
