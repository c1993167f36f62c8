/*
 * Gesture listener that maps a confirmed single tap into the coordinate space of the graphic
 * overlay and compares it with the bounding boxes of the barcodes that the overlay currently
 * holds.
 */
package app.barcode;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welnotix.twid.auth.barcode.BarcodeCaptureActivity;

import java.util.List;

import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeTapListener extends GestureDetector.SimpleOnGestureListener {

    public final BarcodeCaptureActivity activity;

    public BarcodeTapListener(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        BarcodeCaptureActivity activity = this.activity;
        // Find tap point in preview frame coordinates.
        float tapX = e.getRawX();
        float tapY = e.getRawY();
        int[] location = new int[2];
        activity.graphicOverlay.getLocationOnScreen(location);
        // Example: a raw tap at (540, 900) with the overlay at screen (0, 200) and scale factors
        // of 1.5 gives x = 540/1.5 = 360 and y = 700/1.5 ≈ 466.7.
        float x = (tapX - location[0]) / activity.graphicOverlay.getWidthScaleFactor();
        float y = (tapY - location[1]) / activity.graphicOverlay.getHeightScaleFactor();

        // Find the smallest distance from the tapped point to a barcode center.
        float bestDistance = Float.MAX_VALUE;
        for (GraphicBounds graphic : (List<GraphicBounds>) activity.graphicOverlay.getGraphics()) {
            Barcode barcode = graphic.barcode;
            // The scan stops at the first box that contains the point. For boxes before it,
            // bestDistance keeps the smallest squared distance to a box center, which orders the
            // boxes the same as the true distance. Each graphic must carry a non-null barcode.
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                break;
            }
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            float distance = (dx * dx) + (dy * dy);  //Actually squared distance
            if (distance < bestDistance) {
                bestDistance = distance;
            }
        }

        // The result is whatever the base listener returns for the tap.
        return super.onSingleTapConfirmed(e);
    }
}
