/*
 * Robolectric tests of the barcode flow, started from the fingerprint bridge. setUp registers a
 * back camera with ShadowCamera, grants CAMERA and starts the app. Each test calls scanBarCode,
 * catches the intent MainActivity starts for a result, builds the capture activity and fires its
 * surface callbacks so the camera opens. It then feeds NV21 preview frames drawn from ZXing
 * BitMatrix objects and finally relays the capture result to MainActivity to read the script the
 * page gets.
 */
package com.pelvovan.beepay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welnotix.twid.auth.barcode.BarcodeCaptureActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * scanBarCode from the fingerprint bridge: the scan screen that the app starts sees camera frames
 * that the run draws with ZXing's writers (the camera is Robolectric's ShadowCamera, the decoder
 * the ZXing stand-in in stubs/vision), and the page gets the codes it found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // a screen of 640 pixels' width: the camera's 640x480 preview
public class BarcodeScanTest {
    private AppRun run;
    private Intent started;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 facing back gives the app's camera source a back-facing camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Granted before the app starts so the capture activity can open the camera right away;
        // the permission test denies it again later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        this.run = AppRun.start("http://127.0.0.1:8080/redirect?pageUri=scanBarCode");
    }

    /** A QR code in view: its content goes to the page. */
    @Test
    public void qrCodeInViewReturnsItsContent() throws Exception {
        ActivityController<BarcodeCaptureActivity> capture = startScan("QRCode", 1);
        // The 160-pixel square fits inside the preview frame, which showFrame needs so it can
        // centre the code without writing out of bounds.
        BitMatrix qr = new QRCodeWriter().encode("https://127.0.0.1/pay?id=42", BarcodeFormat.QR_CODE, 160, 160);
        showFrame(capture, qr);
        String script = returnResult(capture, "cbScan");
        assertTrue(script, script.contains("'OK'"));
        // The slash is expected in escaped form, as the JSON encoder that builds the script writes
        // it.
        assertTrue(script, script.contains("QRCode") && script.contains("127.0.0.1\\/pay?id=42"));
    }

    /**
     * Three Code 39 codes of lengths 15, 9 and 16 seen one after another through the bar guide:
     * each goes to its slot by length (9, 16, 15), reported as code39.
     */
    @Test
    public void threeCode39SortedIntoSlotsByLength() throws Exception {
        ActivityController<BarcodeCaptureActivity> capture = startScan("3-code39", 0);
        capture.get().modeSwitch.setChecked(true); // the bar guide: a wide, low strip of the frame
        // The lengths arrive as 15, 9 and 16, an order unlike the slot order, so the check below
        // proves sorting by length and not the order of arrival.
        String[] codes = {"1234567890ABCDE" /* 15: slot 2 */, "12345678" + "9" /* 9: slot 0 */, "ABCD1234EFGH5678" /* 16: slot 1 */};
        for (String code : codes) {
            // Width 0 leaves the writer at its minimum width, and height 60 gives a low strip that
            // fits the bar guide.
            showFrame(capture, new Code39Writer().encode(code, BarcodeFormat.CODE_39, 0, 60));
        }
        String script = returnResult(capture, "cbScan");
        assertTrue(script, script.contains("code39"));
        // 123456789 is also the start of the 15-character code, but indexOf returns the earliest
        // match, which is the 9-character code when slot order holds.
        int first = script.indexOf("123456789"), second = script.indexOf("ABCD1234EFGH5678"), third = script.indexOf("1234567890ABCDE");
        assertTrue(script, first >= 0 && first < second && second < third);
    }

    /**
     * Cancelling the scan screen hands back no code, which the page gets as ERROR; a count of 0
     * for code39 answers INVALID_PARAM.
     */
    @Test
    public void cancelAndBadCount() throws Exception {
        ActivityController<BarcodeCaptureActivity> capture = startScan("code39", 1);
        capture.get().cancelScan(null);
        String script = returnResult(capture, "cbScan");
        // A scan that returned nothing reaches the page as code 5001 with ERROR.
        assertTrue(script, script.startsWith("cbScan('5001','ERROR'"));

        // Only the script is awaited here: no capture activity is driven for this request.
        this.run.fingerprintBridge().scanBarCode("code39", 0, "cbBad");
        String bad = this.run.awaitScript("cbBad");
        assertTrue(bad, bad.contains("'INVALID_PARAM'"));
    }

    /**
     * The scan screen before the user grants the camera: there is no camera yet, so the torch
     * button leaves the torch off, and the mode switch still turns to the bar guide.
     */
    @Test
    public void torchAndModeSwitchBeforeCameraPermission() throws Exception {
        // The capture intent is taken while CAMERA is still granted; the denial applies only to
        // the activity built from it.
        requestScan("code39", 1);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, this.started).setup().get();
        // With the permission denied, the activity must not have created its camera source.
        assertNull("camera started without permission", activity.cameraSource);
        activity.flashIcon.performClick();
        activity.modeSwitch.performClick();
        // The torch stays off because there is no camera to switch it on.
        assertFalse(activity.isFlashOn);
        assertTrue(activity.modeSwitch.isChecked());
        // The activity stays open instead of finishing.
        assertFalse(activity.isFinishing());
    }

    /** The page asks for a scan; the capture activity that the fragment starts runs with its camera open. */
    private ActivityController<BarcodeCaptureActivity> startScan(String type, int count) throws Exception {
        requestScan(type, count);
        ActivityController<BarcodeCaptureActivity> capture =
                Robolectric.buildActivity(BarcodeCaptureActivity.class, this.started).setup();
        // the platform tells the preview that its surface is ready
        SurfaceHolder holder = capture.get().cameraPreview.surfaceView.getHolder();
        // Robolectric creates no real surfaces, so every callback registered on the fake holder is
        // told the surface exists; the camera is expected to be open after this, as the next line
        // checks.
        for (SurfaceHolder.Callback callback : shadowOf(capture.get().cameraPreview.surfaceView)
                .getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertNotNull("camera not started", camera(capture.get()));
        return capture;
    }

    /** The page asks for a scan; the intent that the fragment starts the capture activity with. */
    private void requestScan(String type, int count) throws Exception {
        this.run.fingerprintBridge().scanBarCode(type, count, "cbScan");
        ShadowActivity main = shadowOf(this.run.activity);
        long end = System.currentTimeMillis() + 10_000;
        // The bridge works off the main thread, so the loop alternates idling the looper and
        // sleeping until a started activity appears, for at most ten seconds.
        while (main.peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            AppRun.idle();
            Thread.sleep(10);
        }
        assertNotNull("no capture activity started", main.peekNextStartedActivityForResult());
        // Unlike peek, get removes the intent from the shadow's queue, so the next request finds a
        // fresh one.
        this.started = main.getNextStartedActivityForResult().intent;
    }

    /** The camera that the app's CameraSource opened (read as the app's torch button reads it). */
    private static Camera camera(BarcodeCaptureActivity activity) throws Exception {
        // CameraSource keeps its Camera in a private field, so the first declared field of type
        // Camera is read by reflection. It returns null if there is none, which startScan asserts
        // against.
        for (Field field : activity.cameraSource.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                return (Camera) field.get(activity.cameraSource);
            }
        }
        return null;
    }

    /** Hands the camera's preview callback one NV21 frame with the code drawn in its middle, then waits for the scan screen to take it. */
    private static void showFrame(ActivityController<BarcodeCaptureActivity> capture, BitMatrix code) throws Exception {
        BarcodeCaptureActivity activity = capture.get();
        Size size = activity.cameraSource.getPreviewSize();
        int w = size.getWidth(), h = size.getHeight();
        ShadowCamera camera = shadowOf(camera(activity));
        // The hint text is saved so the wait below can tell when the frame has been taken: the
        // hint changes, or the activity finishes.
        String hint = String.valueOf(activity.hintView.getText());
        // The first callback buffer the camera source registered is refilled in place, so the
        // frame has the size the source expects.
        byte[] frame = camera.getAddedCallbackBuffers().get(0);
        // NV21 holds w*h luma bytes followed by interleaved chroma. Filling everything with 128
        // gives neutral colour, then the luma part is set to a light 0xF0 background.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, w * h, (byte) 0xF0);
        // Centres the code: a 160-pixel QR in a 640x480 frame gives left = (640-160)/2 = 240 and
        // top = (480-160)/2 = 160.
        int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules become luma 0x10, a strong contrast against the 0xF0
                    // background.
                    frame[(top + y) * w + left + x] = 0x10;
                }
            }
        }
        camera.invokePreviewCallback(frame);
        long end = System.currentTimeMillis() + 10_000;
        // Stops waiting when the hint changes, when the activity finishes, or after ten seconds.
        while (hint.contentEquals(activity.hintView.getText()) && !activity.isFinishing()
                && System.currentTimeMillis() < end) {
            AppRun.idle();
            Thread.sleep(10);
        }
        assertFalse("frame not taken", hint.contentEquals(activity.hintView.getText()));
    }

    /** The platform hands the capture activity's result back to MainActivity; returns the page's answer. */
    private String returnResult(ActivityController<BarcodeCaptureActivity> capture, String callback) {
        BarcodeCaptureActivity activity = capture.get();
        // The capture activity must already have set its result and called finish before the
        // result is relayed.
        assertTrue("capture not finished", activity.isFinishing());
        ShadowActivity shadow = shadowOf((Activity) activity);
        // Robolectric doesn't pass results between activities by itself. receiveResult delivers
        // the result to MainActivity with the request code of the intent it started.
        shadowOf(this.run.activity).receiveResult(this.started, shadow.getResultCode(), shadow.getResultIntent());
        // Runs the rest of the capture activity's lifecycle after its finish.
        capture.pause().stop().destroy();
        return this.run.awaitScript(callback);
    }
}
