package in.fortytwo42.iam.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Utility class for generating QR codes.
 */
public abstract class QrCodeGenerator {

    /**
     * Generates a QR code bitmap from the specified content.
     *
     * @param content the content to encode into the QR code
     * @return the generated bitmap representing the QR code, or null if generation failed
     * @throws WriterException if an error occurs while encoding the QR code
     */
    public static Bitmap generateQrCode(String content) throws WriterException {
        final int QR_CODE_SIZE = 200;
        final int QR_CODE_WHITE = Color.WHITE;
        final int QR_CODE_BLACK = Color.BLACK;

        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE, null);
        } catch (IllegalArgumentException e) {
            // Content the encoder rejects yields null rather than an exception. WriterException
            // still propagates to the caller.
            return null;
        }

        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are row-major: cell (x, y) lands at index y * width + x.
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = bitMatrix.get(x, y) ? QR_CODE_BLACK : QR_CODE_WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, QR_CODE_SIZE, 0, 0, width, height);

        return bitmap;
    }
}
