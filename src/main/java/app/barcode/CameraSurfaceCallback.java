/*
 * Ties a CameraPreview to the lifecycle of its surface: creating the surface marks the preview
 * ready and starts its camera source, and destroying it clears the flag.
 */
package app.barcode;

import android.view.SurfaceHolder;

import com.welnotix.twid.auth.barcode.CameraPreview;

import java.io.IOException;

public final class CameraSurfaceCallback implements SurfaceHolder.Callback {

    public final CameraPreview cameraPreview;

    public CameraSurfaceCallback(CameraPreview cameraPreview) {
        this.cameraPreview = cameraPreview;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        CameraPreview preview = this.cameraPreview;
        // Set before the start, so the flag already reads true while the camera source starts.
        preview.surfaceReady = true;
        try {
            preview.startCameraSource();
        } catch (SecurityException se) {
            CameraPreview.logger.error("Do not have permission to start the camera", se);
        } catch (IOException e) {
            CameraPreview.logger.error("Could not start camera source.", e);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        this.cameraPreview.surfaceReady = false;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
}
