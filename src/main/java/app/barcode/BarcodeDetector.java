/*
 * Wraps a Play Services barcode detector so that each frame is cropped to a centered region before
 * detection. detect reads the frame size and builds a centered rectangle from widthRatio and
 * heightRatio. It reads the frame's image bytes as NV21, compresses that rectangle to JPEG,
 * decodes the JPEG into a Bitmap and passes a new bitmap frame to the delegate. release frees both
 * this detector and the delegate.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import logging.LoggerFactory;

/**
 * Adapter class for detecting barcode, assuming frame is YUV image.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    static {
        LoggerFactory.getLogger(BarcodeDetector.class);
    }

    /**
     * The wrapped Play Services detector; it runs on every cropped frame and is released together
     * with this wrapper.
     */
    public final com.google.android.gms.vision.barcode.BarcodeDetector delegate;

    /**
     * Expected detection area size, as a fraction of the frame.
     */
    public double heightRatio;

    /**
     * Horizontal counterpart of heightRatio; a ratio above 1 makes the crop rectangle reach past
     * the frame edges.
     */
    public double widthRatio;

    /**
     * Both ratios start at 0.6, so by default the middle 60% of each dimension is scanned.
     */
    public BarcodeDetector(com.google.android.gms.vision.barcode.BarcodeDetector detector) {
        this.delegate = detector;
        heightRatio = 0.6;
        widthRatio = 0.6;
    }

    @Override
    public final SparseArray<Barcode> detect(Frame frame) {
        // A null frame is rejected before any metadata is read.
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        Frame.Metadata frameInfo = frame.getMetadata();

        int frameWidth = frameInfo.getWidth();
        int frameHeight = frameInfo.getHeight();

        // Crop a centered area of the frame.
        int centerX = frameWidth / 2;
        // For a 640x480 frame at ratio 0.6, halfWidth = (int)(640*0.6/2) = 192 and halfHeight =
        // 144, so the crop spans x 128..512 and y 96..384, a 384x288 region; the int casts
        // truncate.
        int halfWidth = (int) (frameWidth * widthRatio / 2.0);
        int centerY = frameHeight / 2;
        int halfHeight = (int) (frameHeight * heightRatio / 2.0);

        Bitmap bitmap;

        // The bytes are treated as an unpadded NV21 buffer of frameWidth x frameHeight; null
        // strides make YuvImage derive the row sizes from the width.
        YuvImage yuv = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21,
                frameWidth, frameHeight, null);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality and keeps loss low; the JPEG round trip is how
        // the cropped region becomes a Bitmap.
        yuv.compressToJpeg(new Rect(centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight), 100, stream);
        byte[] bytes = stream.toByteArray();
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        Frame croppedFrame;

        // The original rotation is carried over, so the delegate reads the crop in the same
        // orientation as the source frame.
        croppedFrame = new Frame.Builder().setBitmap(bitmap).setRotation(frameInfo.getRotation()).build();

        // Barcode coordinates in the result are relative to the cropped bitmap, not to the full
        // frame.
        return this.delegate.detect(croppedFrame);
    }

    @Override
    public final void release() {
        // Releases this wrapper's own state first, then the wrapped detector.
        super.release();
        this.delegate.release();
    }

}
