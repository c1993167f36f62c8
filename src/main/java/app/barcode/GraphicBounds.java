/*
 * Pairs a detected barcode with the overlay that draws it, and scales the barcode's box into
 * overlay coordinates.
 */
package app.barcode;

import android.graphics.RectF;

import com.welnotix.twid.auth.barcode.GraphicOverlay;

import com.google.android.gms.vision.barcode.Barcode;

public final class GraphicBounds {

    public volatile Barcode barcode;

    public GraphicOverlay overlay;

    public final void scaleBounds() {
        // Reads the volatile field once, so the null check and the use see the same barcode; for
        // example, left 100 with widthScaleFactor 2.0 becomes 200.
        Barcode barcode = this.barcode;
        if (barcode == null) return;
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = rect.left * overlay.widthScaleFactor;
        rect.top = rect.top * overlay.heightScaleFactor;
        rect.right = rect.right * overlay.widthScaleFactor;
        rect.bottom = rect.bottom * overlay.heightScaleFactor;
    }
}
