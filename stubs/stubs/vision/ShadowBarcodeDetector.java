/*
 * Stand-in for Google's barcode decoder behind com.google.android.gms.vision.barcode.BarcodeDetector
 * (play-services-vision), which decodes in a module that Google Play services downloads to the
 * device and so can't run here. This Robolectric shadow decodes the frame it is given with ZXing
 * (com.google.zxing:core): a frame made from a bitmap is read from its pixels, a camera frame
 * (NV21, as CameraSource delivers from Robolectric's ShadowCamera) from its luminance plane; the
 * frame's rotation is applied first. Every code found in the formats the builder asked for (0: all)
 * comes back as a Barcode with format, raw and display value and corner points, keyed by an id
 * that stays the same for the same code, so a tracker follows it from frame to frame.
 * Register it in robolectric.properties together with ShadowBarcodeDetectorBuilder:
 * shadows=stubs.vision.ShadowBarcodeDetector,stubs.vision.ShadowBarcodeDetectorBuilder
 * instrumentedPackages=com.google.android.gms.vision
 */
package stubs.vision;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {
    /** Vision format bits and the ZXing formats they stand for. */
    public static final Object[][] FORMATS = {
            {Barcode.CODE_128, BarcodeFormat.CODE_128}, {Barcode.CODE_39, BarcodeFormat.CODE_39},
            {Barcode.CODE_93, BarcodeFormat.CODE_93}, {Barcode.CODABAR, BarcodeFormat.CODABAR},
            {Barcode.DATA_MATRIX, BarcodeFormat.DATA_MATRIX}, {Barcode.EAN_13, BarcodeFormat.EAN_13},
            {Barcode.EAN_8, BarcodeFormat.EAN_8}, {Barcode.ITF, BarcodeFormat.ITF},
            {Barcode.QR_CODE, BarcodeFormat.QR_CODE}, {Barcode.UPC_A, BarcodeFormat.UPC_A},
            {Barcode.UPC_E, BarcodeFormat.UPC_E}, {Barcode.PDF417, BarcodeFormat.PDF_417},
            {Barcode.AZTEC, BarcodeFormat.AZTEC},
    };

    /** The formats each detector was built for (0: all), put by ShadowBarcodeDetectorBuilder. */
    public static final Map<BarcodeDetector, Integer> BUILT_FORMATS = new WeakHashMap<>();

    @RealObject
    public BarcodeDetector realDetector;
    public boolean released;

    /**
     * The stub answers true until release is called, while the real detector answers false until
     * Google Play services has downloaded its decoding module.
     */
    @Implementation
    public boolean isOperational() {
        return !this.released;
    }

    @Implementation
    public void release() {
        this.released = true;
    }

    @Implementation
    public SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<Barcode> found = new SparseArray<>();
        if (this.released) {
            return found;
        }
        Integer built;
        synchronized (BUILT_FORMATS) {
            built = BUILT_FORMATS.get(this.realDetector);
        }
        int formats = built == null ? 0 : built;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (Object[] f : FORMATS) {
            if (formats == 0 || (formats & (Integer) f[0]) != 0) {
                wanted.add((BarcodeFormat) f[1]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);

        Result[] results;
        try {
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(toLuminance(frame)));
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
        } catch (NotFoundException e) {
            return found;
        }
        for (Result result : results) {
            Barcode barcode = new Barcode();
            barcode.format = toVisionFormat(result.getBarcodeFormat());
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            // valueFormat is always TEXT here, displayValue is just the raw text, and parsed
            // fields such as url, email or wifi stay empty, whereas the real detector sorts
            // recognised content into those value formats.
            barcode.valueFormat = Barcode.TEXT;
            // These are ZXing's result points, which can be fewer than the four clockwise corners
            // the real detector returns, such as only two points along the scan line of a
            // one-dimensional code.
            ResultPoint[] points = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints();
            List<Point> corners = new ArrayList<>();
            for (ResultPoint p : points) {
                if (p != null) {
                    corners.add(new Point((int) p.getX(), (int) p.getY()));
                }
            }
            barcode.cornerPoints = corners.toArray(new Point[0]);
            found.put(31 * barcode.format + barcode.rawValue.hashCode(), barcode);
        }
        return found;
    }

    public static int toVisionFormat(BarcodeFormat format) {
        for (Object[] f : FORMATS) {
            if (f[1] == format) {
                return (Integer) f[0];
            }
        }
        return 0;
    }

    /** The frame's luminance, turned upright by the frame's rotation. */
    public static LuminanceSource toLuminance(Frame frame) {
        int width;
        int height;
        int[] pixels;
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } else {
            width = frame.getMetadata().getWidth();
            height = frame.getMetadata().getHeight();
            ByteBuffer data = frame.getGrayscaleImageData();
            byte[] luminance = new byte[width * height];
            ByteBuffer copy = data.duplicate();
            copy.rewind();
            copy.get(luminance, 0, Math.min(luminance.length, copy.remaining()));
            if (frame.getMetadata().getRotation() == Frame.ROTATION_0) {
                return new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            }
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int y = luminance[i] & 0xFF;
                pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
            }
        }
        // Rotation counts quarter turns clockwise that the frame needs to stand upright.
        for (int turn = 0; turn < frame.getMetadata().getRotation(); turn++) {
            int[] turned = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = pixels[y * width + x];
                }
            }
            pixels = turned;
            int w = width;
            width = height;
            height = w;
        }
        return new RGBLuminanceSource(width, height, pixels);
    }
}
