/*
 * Stand-in for the native JPEG encoder of android.graphics.YuvImage (libjpeg in the device's
 * framework), which Robolectric's default graphics don't run and whose native build Robolectric
 * ships for Linux on x86-64 only. app.barcode.BarcodeDetector crops each camera frame (NV21) this
 * way before the decoder reads it. This Robolectric shadow turns the Y and interleaved VU planes
 * of the rectangle that YuvImage.compressToJpeg hands on into RGB and writes it as a JPEG with the
 * JDK's ImageIO at the quality asked for. Register it in robolectric.properties:
 * shadows=stubs.vision.ShadowYuvImage
 */
package stubs.vision;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    /** offsets: where the rectangle starts in each plane; strides: the row length of each plane. */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        // YUY2, which the real YuvImage also encodes, returns false in this stub, so
        // compressToJpeg reports failure for it.
        if (format != ImageFormat.NV21) {
            return false;
        }
        // ImageIO's encoder is used here instead of libjpeg, so the JPEG bytes need not match what
        // a device writes, and tempStorage is ignored.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = yuv[offsets[0] + y * strides[0] + x] & 0xFF;
                int vu = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (yuv[vu] & 0xFF) - 128;
                int u = (yuv[vu + 1] & 0xFF) - 128;
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    public static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
