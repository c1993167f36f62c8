/*
 * Stand-in for the building of Google's barcode decoder (BarcodeDetector.Builder of
 * play-services-vision), which loads the decoding module of Google Play services and so can't run
 * here. This Robolectric shadow keeps the formats asked for and builds a BarcodeDetector whose
 * decoding ShadowBarcodeDetector (ZXing) does. Register both, see ShadowBarcodeDetector.
 */
package stubs.vision;

import android.content.Context;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BarcodeDetector.Builder.class)
public class ShadowBarcodeDetectorBuilder {
    @RealObject
    public BarcodeDetector.Builder realBuilder;
    public Context context;
    public int formats;

    @Implementation
    public void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    public BarcodeDetector.Builder setBarcodeFormats(int formats) {
        this.formats = formats;
        return this.realBuilder;
    }

    @Implementation
    public BarcodeDetector build() {
        BarcodeDetector detector;
        try {
            // Built without the decoder's native handle: ShadowBarcodeDetector decodes instead.
            Class<?> handle = Class.forName("com.google.android.gms.internal.vision.zzh", false,
                    BarcodeDetector.class.getClassLoader());
            Constructor<BarcodeDetector> constructor = BarcodeDetector.class.getDeclaredConstructor(handle);
            constructor.setAccessible(true);
            detector = constructor.newInstance(new Object[]{null});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't build the barcode detector", e);
        }
        synchronized (ShadowBarcodeDetector.BUILT_FORMATS) {
            ShadowBarcodeDetector.BUILT_FORMATS.put(detector, this.formats);
        }
        return detector;
    }
}
