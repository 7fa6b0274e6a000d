/*
 * Scans barcodes with the back camera, decrypts the first one found through CryptoHelper, and
 * reports the outcome to the hosting activity through VirtualCryptoIdDecryptionListener. onAttach
 * requires the context to implement that listener, and onViewCreated builds the detector and
 * camera source. The preview starts when the surface is created and stops when it is destroyed. A
 * detection is acted on only while both scanPending and resumed are true. The first non-empty
 * result clears scanPending, so later frames are ignored until the host calls
 * setScanPending(true).
 */
package in.fortytwo42.iam.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.CryptoHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class VerifyVirtualCryptoIdFragment extends BaseFragment {

    private SurfaceView surfaceView;
    private BarcodeDetector detector;
    private CameraSource cameraSource;
    /**
     * Starts true, so the first detection after the host calls setResumed(true) is handled without
     * any extra call.
     */
    private boolean scanPending = true;
    /**
     * Starts false, so nothing is decoded until the host calls setResumed(true).
     */
    private boolean resumed;
    private VirtualCryptoIdDecryptionListener listener;
    private final String tag = VerifyVirtualCryptoIdFragment.class.getSimpleName();

    public VerifyVirtualCryptoIdFragment() {
        // Required empty public constructor
    }

    @Override
    String getScreenClass() {
        return "VerifyVirtualCryptoIdFragment";
    }

    @Override
    String getScreenName() {
        return "VerifyVirtualCryptoIdFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        surfaceView = view.findViewById(R.id.surface_view);
        //setup the detector
        setupScanner();
    }

    public void setupScanner() {
        // ALL_FORMATS lets any supported barcode symbology through, not only QR codes.
        detector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        // The preview size is a request; CameraSource picks the closest size the camera supports.
        cameraSource = new CameraSource.Builder(getActivity(), detector).setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedPreviewSize(1600, 1024).setAutoFocusEnabled(true).build();

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Any failure to start, such as missing camera permission, is caught here, so
                    // the preview stays blank and no detections arrive.
                    cameraSource.start(surfaceView.getHolder());
                } catch (Exception e) {
                    // The camera could not be started
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Only stops the preview so a later surfaceCreated can restart the same source;
                // releasing happens in onDestroy.
                cameraSource.stop();
            }
        });
        detector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }


            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                try {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (scanPending && resumed) {
                        if (barcodes.size() != 0) {
                            // Cleared before decrypting, so after both success and error, scanning
                            // stays paused until setScanPending(true) is called.
                            scanPending = false;
                            if (listener != null)
                                listener.onDecryptionStarted();
                            // Only the first entry of the frame's detections is used; trim drops
                            // surrounding whitespace before decryption.
                            String encryptedData = barcodes.valueAt(0).rawValue.trim();
                            String decrypted = CryptoHelper.decrypt(encryptedData, "IAM_APPLICATION");
                            // Accept the virtual Crypto Id here.
                            if (listener != null) {
                                listener.onDecryptionSuccess(decrypted);
                            }
                        }
                    }
                } catch (InvalidKeyException | NoSuchPaddingException | BadPaddingException |
                        NoSuchAlgorithmException | IllegalBlockSizeException |
                        IllegalArgumentException e) {
                    //Occurs when an ID is given which cannot be decrypted
                    if (listener != null) {
                        // IllegalArgumentException is caught too, so malformed input reaches
                        // onDecryptionError instead of escaping the processor.
                        listener.onDecryptionError();
                    }
                }
            }
        });
    }

    /**
     * The host sets this when it resumes and pauses so frames are ignored while it is not in the
     * foreground.
     */
    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    /**
     * Passing true re-arms the scanner after a result; passing false pauses it.
     */
    public void setScanPending(boolean value) {
        scanPending = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_v_crypto_id, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach so the callbacks never need a host of another type.
        if (context instanceof VirtualCryptoIdDecryptionListener) {
            listener = (VirtualCryptoIdDecryptionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement VirtualCryptoIdDecryptionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are null-checked because they are only built in onViewCreated, which may never have
        // run.
        if (cameraSource != null)
            cameraSource.release();
        if (detector != null)
            detector.release();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach; every callback in the processor checks for null first.
        listener = null;
    }

    /**
     * For each handled scan, onDecryptionStarted comes first, then either onDecryptionSuccess or
     * onDecryptionError.
     */
    public interface VirtualCryptoIdDecryptionListener {
        void onDecryptionSuccess(String decryptedVirtualCryptoId);

        void onDecryptionError();

        void onDecryptionStarted();
    }
}
