/*
 * Runs a camera barcode scan and hands the codes back to the caller. The intent gives a barcode
 * type, a required count and a hint. Without camera permission the activity asks for it first,
 * then builds the detector and camera source. Detected (format, value) pairs arrive in
 * onBarcodesDetected and are collected one of two ways. In one mode they go into the ordered,
 * duplicate-free foundCodes. In the other, code length picks one of the three threeCodes slots.
 * Each new code updates the hint, vibrates, beeps and refreshes the check icons. When enough codes
 * are held, returnResult sets the result intent and finishes, at most once. The camera starts in
 * onResume through CameraPreview, stops in onPause and is released in onDestroy.
 */
package com.welnotix.twid.auth.barcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.measurement.J3;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.pelvovan.beepay.R;

import app.barcode.BarcodeDetector;
import app.barcode.BarcodeTapListener;
import app.barcode.BarcodeTracker;
import app.barcode.BarcodeType;
import app.barcode.GraphicBounds;
import app.barcode.PaddingInsetsListener;

import app.dialog.ButtonClickHandler;

import logging.Logger2;
import logging.LoggerFactory;

import scan.BarcodeCallback;

import tasks.TaskRunnable;

import app.ui.ActivityBase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Activity
 */
public final class BarcodeCaptureActivity extends ActivityBase implements BarcodeCallback, CompoundButton.OnCheckedChangeListener {

	public static final Logger2 logger;
	/**
	 * Extra keys are the class name plus a suffix, e.g. "<class name>.type". EXTRA_TYPE is read in
	 * onCreate and written again into the result intent.
	 */
	public static final String EXTRA_TYPE; //$NON-NLS-1$
	public static final String EXTRA_NUMBER; //$NON-NLS-1$
	public static final String EXTRA_HINT; //$NON-NLS-1$
	public static final String EXTRA_RESULT; //$NON-NLS-1$

	/**
	 * Bundle keys under which onSaveInstanceState keeps both collections so they survive
	 * recreation.
	 */
	public static final String EXTRA_RESULT_BARCODES; //$NON-NLS-1$
	public static final String EXTRA_RESULT_THREE_BARCODES; //$NON-NLS-1$

	static {

		logger = LoggerFactory.getLogger(BarcodeCaptureActivity.class);
		EXTRA_TYPE = BarcodeCaptureActivity.class.getName().concat(".type"); //$NON-NLS-1$
		EXTRA_NUMBER = BarcodeCaptureActivity.class.getName()
				.concat(".number"); //$NON-NLS-1$
		EXTRA_HINT = BarcodeCaptureActivity.class.getName().concat(".hint"); //$NON-NLS-1$

		EXTRA_RESULT = BarcodeCaptureActivity.class.getName()
				.concat(".result"); //$NON-NLS-1$

		EXTRA_RESULT_BARCODES = BarcodeCaptureActivity.class.getName()
				.concat(".resultBarcodes"); //$NON-NLS-1$
		EXTRA_RESULT_THREE_BARCODES = BarcodeCaptureActivity.class.getName()
				.concat(".resultThreeBarcodes"); //$NON-NLS-1$

	}

	/**
	 * Set from EXTRA_TYPE. Its ordinal picks the layout and the collection path, and its code is
	 * both the detector format mask and the value detected pairs must match. For ordinal 3,
	 * onBarcodesDetected replaces it.
	 */
	public BarcodeType barcodeType;

	public CameraSource cameraSource;
	public CameraPreview cameraPreview;
	public GraphicOverlay graphicOverlay;
	public BarcodeTracker barcodeTracker;
	public GestureDetector gestureDetector;

	public TextView hintView;
	public ImageView firstCodeIcon;
	public ImageView secondCodeIcon;
	public ImageView thirdCodeIcon;

	public ImageView modeIcon;
	public ImageView guideIcon;
	public SwitchCompat modeSwitch;
	public ImageView flashIcon;

	/**
	 * Set by returnResult so later detections and repeated calls cannot produce a second result.
	 */
	public boolean returned;

	public boolean hasController;

	/**
	 * Number of distinct codes collectResults needs before returning. It is 1 when the extra is
	 * absent.
	 */
	public int barcodeNumber = 1;
	public String hint = null;

	/**
	 * Stays null until createCameraSource runs, which needs camera permission. onCheckedChanged
	 * writes its ratios only when it exists.
	 */
	public BarcodeDetector barcodeProcessor;

	/**
	 * Distinct detected values in arrival order; the first barcodeNumber of them form the result.
	 */
	public final LinkedHashSet foundCodes = new LinkedHashSet();
	/**
	 * Slot 0 takes 9-character codes, slot 1 takes 14 and 16 to 20, slot 2 takes 10 and 15. The
	 * result is returned once no slot is null.
	 */
	public final String threeCodes[] = new String[3];

	public Camera mCamera = null;
	/**
	 * Torch state, flipped by onSwitchFlashLight only after the camera accepted the new
	 * parameters.
	 */
	public boolean isFlashOn = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		

		barcodeType = BarcodeType
				.fromLabel(getIntent().getStringExtra(EXTRA_TYPE));
		// The extras fix type, count and hint for the activity's lifetime. An empty or missing
		// hint falls back to the default string.
		barcodeNumber = getIntent().getIntExtra(EXTRA_NUMBER, 1);
		hint = getIntent().getStringExtra(EXTRA_HINT);

		if (TextUtils.isEmpty(hint)) {
			hint = getString(R.string.barcode_hint_default);
		}

		BarcodeType barcodeType = this.barcodeType;
		Integer barcodeNumber = this.barcodeNumber;

		logger.b("onCreate, barcode type: {}, number: {}", barcodeType, barcodeNumber);//$NON-NLS-1$

		// ordinals 0 and 3 use the layout with three code icons, 1 and 2 the one with a single icon
		switch (this.barcodeType.ordinal()) {

		// The two three-icon cases also look up the second and third check icons. The single-icon
		// layout leaves them null, and updateCheckmarks touches them only in THREE_CODE39 mode.
		case 0:
			this.setContentView(R.layout.barcode_capture_three);
			this.hintView = findViewById(R.id.scan_hint);
			this.hintView.setText(hint);
			this.firstCodeIcon = findViewById(R.id.scan_check1);
			this.secondCodeIcon = findViewById(R.id.scan_check2);
			this.thirdCodeIcon = findViewById(R.id.scan_check3);
			this.modeSwitch = findViewById(R.id.scan_mode_switch);
			this.modeIcon = findViewById(R.id.scan_mode_icon);
			this.guideIcon = findViewById(R.id.scan_guide);
			this.modeSwitch.setOnCheckedChangeListener(this);

			break;
		case 1:
		case 2:

			this.setContentView(R.layout.barcode_capture);

			this.hintView = findViewById(R.id.scan_hint);
			this.hintView.setText(hint);
			this.firstCodeIcon = findViewById(R.id.scan_check1);
			this.modeSwitch = findViewById(R.id.scan_mode_switch);
			this.modeIcon = findViewById(R.id.scan_mode_icon);
			this.guideIcon = findViewById(R.id.scan_guide);
			this.modeSwitch.setOnCheckedChangeListener(this);

			break;

		case 3:

			this.setContentView(R.layout.barcode_capture_three);
			this.hintView = findViewById(R.id.scan_hint);
			this.hintView.setText(hint);
			this.firstCodeIcon = findViewById(R.id.scan_check1);
			this.secondCodeIcon = findViewById(R.id.scan_check2);
			this.thirdCodeIcon = findViewById(R.id.scan_check3);
			this.modeSwitch = findViewById(R.id.scan_mode_switch);
			this.modeIcon = findViewById(R.id.scan_mode_icon);
			this.guideIcon = findViewById(R.id.scan_guide);
			this.modeSwitch.setOnCheckedChangeListener(this);
			break;
		}

		this.cameraPreview = findViewById(R.id.scan_preview);
		this.graphicOverlay = findViewById(R.id.scan_graphic_overlay);

		// With permission, the tracker and source are built now. Otherwise
		// onRequestPermissionsResult builds them after a grant on request code 231.
		final int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

		if (rc == PackageManager.PERMISSION_GRANTED) {

			this.barcodeTracker = new BarcodeTracker(this.graphicOverlay, this);
			this.createCameraSource(this.barcodeTracker.handler);

		} else {

			logger.v("Camera permission is not granted. Requesting permission"); //$NON-NLS-1$

			String[] permissions = new String[] { Manifest.permission.CAMERA };

			// The system dialog is requested directly below API 23, or when no rationale is due.
			// Otherwise a toast explains the need, and a TaskRunnable built with the permission
			// array is posted to the UI thread.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
					&& TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA))
					|| Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

				ActivityCompat
						.requestPermissions(this, permissions, 231);

			} else { // Display information to users

				// Display toast message
				Toast.makeText(this, R.string.barcode_camera_permission,
						Toast.LENGTH_LONG).show();

				this.runOnUiThread(new TaskRunnable(this,
						permissions, 27, false));
			}
		}

		// onTouchEvent gives touches to this detector before the default handling.
		this.gestureDetector = new GestureDetector(this, new BarcodeTapListener(this));

		this.flashIcon = findViewById(R.id.scan_flash_icon);
		View guideView = findViewById(R.id.scan_guide_layout);
		View bottomView = findViewById(R.id.scan_bottom_layout);
		View topView = findViewById(R.id.scan_top_layout);

		// Applies window insets to the guide and bottom views whenever the top view receives new
		// insets.
		final PaddingInsetsListener insetsListener = new PaddingInsetsListener(
				guideView, bottomView, 0);

		ViewCompat.setOnApplyWindowInsetsListener(topView, insetsListener);
	}

	/** {@inheritDoc} */
	@Override
	public final void onResume() {

		super.onResume();

		// A non-zero result shows the Play services error dialog with request code 9001. The
		// camera start below still runs.
		final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext(),
				GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);

		if (result != 0) {

			GoogleApiAvailability.getInstance().getErrorDialog(this, result, 9001, null)
					.show();

		}

		// cameraSource is null while permission is missing or after a failed start. The preview
		// starts it now only if its surface is ready; otherwise a later onLayout starts it.
		if (this.cameraSource != null) {

			try {

				CameraPreview preview = cameraPreview;
				preview.graphicOverlay = graphicOverlay;
				
				preview.cameraSource = this.cameraSource;
				
				preview.startRequested = true;
				preview.startCameraSource();

			} catch (IOException e) {

				logger.s(
						"Unable to start camera source.", e);

				// The source is released and dropped, so later resumes skip the start until a new
				// source is created.
				this.cameraSource.release();
				this.cameraSource = null;
			}
		}

		// Redraws check icons for codes restored from saved state.
		this.updateCheckmarks();
	}

	/** {@inheritDoc} */
	// Stops the camera
	@Override
	public final void onPause() {

		super.onPause();
		// Only stops the camera; the source is kept so the next onResume can start it again.
		CameraPreview preview = this.cameraPreview;
		if (preview != null) {
			CameraSource source = preview.cameraSource;
			if (source != null) {
				source.stop();
			}
		}
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();

		// Releases the camera and clears the preview's reference so no later layout tries to start
		// it.
		CameraPreview preview = this.cameraPreview;
		if (preview != null) {
			CameraSource source = preview.cameraSource;
			if (source != null) {
				source.release();
				preview.cameraSource = null;
			}
		}
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {

			final String[] resultBarcodes = savedInstanceState
					.getStringArray(EXTRA_RESULT_BARCODES);

			if (resultBarcodes != null) {
				// Adding into the set keeps the saved order and drops any duplicate value.
				this.foundCodes.addAll(Arrays.asList(resultBarcodes));
			}

			final String[] threeBarcodes = savedInstanceState
					.getStringArray(EXTRA_RESULT_THREE_BARCODES);

			if (threeBarcodes != null) {
				// Copies exactly three entries, matching the three-element array that
				// onSaveInstanceState stores.
				System.arraycopy(threeBarcodes, 0, this.threeCodes,
						0, 3);
			}
		}

	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {

		if (this.threeCodes != null) {
			final String[] threeBarcodes = threeCodes;
			outState.putStringArray(EXTRA_RESULT_THREE_BARCODES,
					threeBarcodes);
		}

		if (foundCodes != null) {

			// The untyped set is copied into a String array because the bundle takes only typed
			// arrays.
			final String[] resultBarcodes = (String[]) foundCodes.toArray(new String[foundCodes.size()]);
			
			outState.putStringArray(EXTRA_RESULT_BARCODES,
					resultBarcodes);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onStart() {

		super.onStart();
		// The activity closes itself while hasController is false; finish below also resets it to
		// false.
		if (!this.hasController) {
			logger.t("no controller set for this activity"); //$NON-NLS-1$
			this.finish();
		}
	}

	@Override
	public final void finish() {

		this.hasController = false;
		super.finish();
	}

	/***************************************************************************
	 * Action Listeners
	 ***************************************************************************/

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ordinals 0, 1 and 3 switch between two guide shapes; other ordinals ignore the switch.
		switch (this.barcodeType.ordinal()) {
		case 0:
		case 1:
		case 3:
			if (isChecked) {
				this.modeIcon
                        .setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_scan_mode_bar));

				this.guideIcon.setImageDrawable(
						getResources().getDrawable(
								R.drawable.scan_guide_bar));
				// The bar guide is at most 60% of the preview width and 14% of its height. For a
				// 1080×1920 preview that is 648×268 (1920×0.14 = 268.8, truncated). The detector
				// gets the same ratios.
				this.guideIcon.setMaxWidth((int) (cameraPreview.getWidth() * 0.6));
				this.guideIcon.setMaxHeight((int) (cameraPreview.getHeight() * 0.14));
				// No detector before the camera permission is granted.
				if (this.barcodeProcessor != null) {
					this.barcodeProcessor.heightRatio = 0.14;
					this.barcodeProcessor.widthRatio = 0.6;
				}

			} else {
				this.modeIcon
                        .setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_scan_mode_square));
				this.guideIcon.setImageDrawable(
						getResources().getDrawable(
								R.drawable.scan_guide_square));
				// The square guide uses 60% of each side: 648×1152 on a 1080×1920 preview.
				this.guideIcon.setMaxWidth((int) (cameraPreview.getWidth() * 0.6));
				this.guideIcon.setMaxHeight((int) (cameraPreview.getHeight() * 0.6));
				if (this.barcodeProcessor != null) {
					this.barcodeProcessor.heightRatio = 0.6;
					this.barcodeProcessor.widthRatio = 0.6;
				}

			}
			break;
		default:
			break;

		}
	}

	/***************************************************************************
	 * Listeners
	 ***************************************************************************/

	@Override
	public final void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Only request code 231, used in onCreate, is handled here; other codes go to the
		// superclass.
		if (requestCode != 231) {
			logger.o(
					"Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			return;
		}

		// An empty grantResults, as after a cancelled request, counts as a denial.
		if (grantResults.length != 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			logger.o(
					"Camera permission granted - initialize the camera source");

			// An existing tracker is reused; only the camera source is built again.
			if (this.barcodeTracker == null) {
				this.barcodeTracker = new BarcodeTracker(
						this.graphicOverlay, this);
			}

			this.createCameraSource(this.barcodeTracker.handler);
			return;
		}

		logger.m(
				new StringBuilder()
						.append("Permission not granted: results len = ")
						.append(grantResults.length)
						.append(" Result code = ")
						.append((grantResults.length > 0) ? (Object) grantResults[0] : "(empty)")
						.toString());

		// On denial the scan stays without a camera, and a dialog explains why with a single OK
		// button.
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				this);

		builder.setTitle(R.string.barcode_camera_title)
				.setMessage(R.string.barcode_camera_permission)
				.setPositiveButton(R.string.barcode_ok,
						new ButtonClickHandler(this, 5)).show();
	}

	public void cancelScan(final View v) {

		logger.o("cancelScan"); //$NON-NLS-1$

		// Finishes without a result of its own, unlike returnResult, which sets RESULT_OK first.
		this.finish();
	}

	public void onSwitchFlashLight(View v) {

		CameraSource source = this.cameraSource;
		// CameraSource gives no access to its camera, so the first declared field of type Camera
		// is read by reflection.
		Field[] declaredFields = CameraSource.class.getDeclaredFields();
		Camera camera = null;
		// the camera is read from the camera source's first field of type Camera
		for (Field field : declaredFields) {
			if (field.getType() == Camera.class) {
				field.setAccessible(true);
				try {
					// No source before the camera permission is granted, so no camera either.
					Camera found = source != null ? (Camera) field.get(source) : null;
					if (found != null) {
						camera = found;
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// Stops at the first Camera-typed field whether or not reading it succeeded.
				break;
			}
		}
		this.mCamera = camera;
		// Without a camera, isFlashOn stays unchanged and the icon below just shows the current
		// state.
		if (this.mCamera != null) {
			try {
				Camera.Parameters params = this.mCamera.getParameters();
				// If the flash is on it is turned off; otherwise torch mode is set. The flag flips
				// only after setParameters succeeds.
				params.setFlashMode(this.isFlashOn ? Camera.Parameters.FLASH_MODE_OFF
						: Camera.Parameters.FLASH_MODE_TORCH);
				this.mCamera.setParameters(params);

				this.isFlashOn = !this.isFlashOn;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (this.isFlashOn)
			flashIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_flash_on));
		else
			flashIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_flash_off));
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent e) {
		return this.gestureDetector.onTouchEvent(e) || super.onTouchEvent(e);
	}

	/***************************************************************************
	 * Helper Methods
	 ***************************************************************************/

	public final void collectResults(
			final Collection<Pair<Integer, String>> codes) {

		boolean hasFound = false;

		final Iterator<Pair<Integer, String>> iterator = codes.iterator();

		while (iterator.hasNext()) {

			final Pair<Integer, String> code = iterator
					.next();

			// A pair counts only if its format equals the type's code and its value is new. A
			// value seen in several frames notifies once.
			if (code.first == this.barcodeType.code
					&& !this.foundCodes.contains(code.second)) {

				this.foundCodes.add(code.second);
				this.notifyFound(R.string.barcode_found,
						code.second);
				hasFound = true;

			}
		}

		if (hasFound) {
			this.updateCheckmarks();
		}

		final int size = this.foundCodes.size();

		// Example: barcodeNumber 2 and foundCodes {A, B, C} return [A, B], in the order the codes
		// were first found.
		if (size >= this.barcodeNumber) {

			final String[] ret = new String[this.barcodeNumber];

			final Iterator<String> it = this.foundCodes
					.iterator();

			// next() cannot run out because size is at least barcodeNumber here.
			for (int i = 0; i < this.barcodeNumber; i++) {
				ret[i] = it.next();
			}

			this.returnResult(ret);
		}

	}

	public final void onBarcodesDetected(
			final Collection<Pair<Integer, String>> resultCodes) {

		logger.g(resultCodes, "check result: {}");

		// Ignores detections that arrive after a result has already been returned.
		if (this.returned) {
			return;
		}

		// ordinal 0 collects three codes, 3 picks the mode from the first matching code found
		switch (this.barcodeType.ordinal()) {
		case 0:
			this.collectThreeCodes(resultCodes);
			return;

		// Each pair with format 2 switches to three-code CODE39 mode, and each pair with format
		// 256 switches to single-QR mode. Both call their collector, so one batch can switch more
		// than once. Later callbacks dispatch on the new type's ordinal.
		case 3:
			int type;
			for (final Pair<Integer, String> code : resultCodes) {
				type = code.first;
				if (type == 2)
				{
					logger.t("switch mode beepay to 3-code39");
					this.barcodeType = BarcodeType.THREE_CODE39;
					barcodeNumber = 3;
					this.collectThreeCodes(resultCodes);
				}
				else if (type == 256) {
					logger.t("switch mode beepay to qrcode");
					this.barcodeType = BarcodeType.QRCODE;
					barcodeNumber = 1;		
					this.collectResults(resultCodes);
				}
			}
			
			return;
		default:
			// Covers ordinals 1 and 2 and any other type: plain collection up to barcodeNumber.
			this.collectResults(resultCodes);
			return;
		}
	}

	public final void collectThreeCodes(
			final Collection<Pair<Integer, String>> codes) {

		boolean hasFound = false;

		final Iterator<Pair<Integer, String>> iterator = codes
				.iterator();

		while (iterator.hasNext()) {

			final Pair<Integer, String> code = iterator
					.next();

			// Only pairs of format 2 can fill a slot.
			if (code.first != 2) {
				continue;
			}

			// The value's length chooses the slot, and each slot keeps the first value it
			// receives. A 9-character code fills slot 0 with the "first" message; a 15-character
			// code fills slot 2 with the "third" message. Other lengths are only logged.
			switch (code.second.length()) {
			case 9:

				if (this.threeCodes[0] == null) {

					this.threeCodes[0] = code.second;
					this.notifyFound(
							R.string.barcode_found_first, code.second);
					hasFound = true;
				}

				break;

			case 10:

				if (this.threeCodes[2] == null) {

					this.threeCodes[2] = code.second;
					this.notifyFound(
							R.string.barcode_found_third, code.second);
					hasFound = true;
				}

				break;

			case 14:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:

				if (this.threeCodes[1] == null) {

					this.threeCodes[1] = code.second;
					this.notifyFound(
							R.string.barcode_found_second, code.second);
					hasFound = true;
				}

				break;

			case 15:

				if (this.threeCodes[2] == null) {

					this.threeCodes[2] = code.second;
					this.notifyFound(
							R.string.barcode_found_third, code.second);
					hasFound = true;
				}

				break;

			default:
				logger.c(code.second, "invalid code: {}");
			}
		}

		if (hasFound) {
			this.updateCheckmarks();
		}

		// Returns as soon as any slot is still empty; the returned flag in returnResult blocks a
		// second result.
		for (int i = 0; i < 3; i++) {
			if (this.threeCodes[i] == null) {
				return;
			}
		}

		this.returnResult(this.threeCodes);
	}

	/**
	 * handler goes to MultiProcessor.Builder, which uses it as the factory for per-barcode
	 * trackers.
	 */
	public final void createCameraSource(final J3 handler) {

		logger.o("createCameraSource");
		final Context context = this.getApplicationContext();

		// Camera Size
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);

		// The type's code is the format mask handed to the detector; 0 is used when no type is
		// set.
		int formats = this.barcodeType != null ? this.barcodeType.code
				: 0;

		com.google.android.gms.vision.barcode.BarcodeDetector barcodeDetectorImpl = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(
				context).setBarcodeFormats(formats).build();

		this.barcodeProcessor = new BarcodeDetector(
				barcodeDetectorImpl);
		// A tracked barcode survives up to 3 frames without a detection before its tracker is
		// done.
		MultiProcessor<Barcode> detectorProcessor = new MultiProcessor.Builder<Barcode>(handler)
				.setMaxGapFrames(3).build();

		// replace the detector's processor, removing the graphics of the old processor's trackers
		BarcodeDetector detector = this.barcodeProcessor;
		// The old processor is released on replacement: each of its trackers is done and removes
		// its graphic from the overlay, so none stay drawn.
		detector.setProcessor(detectorProcessor);

		BarcodeDetector sourceDetector = this.barcodeProcessor;
		if (sourceDetector == null) {
			throw new IllegalArgumentException("No detector supplied.");
		}
		// The screen's pixel size is the requested preview size. Values outside 1 to 1,000,000 are
		// rejected; e.g. 1080×2340 passes.
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		if (screenWidth <= 0 || screenWidth > 1000000 || screenHeight <= 0 || screenHeight > 1000000) {
			throw new IllegalArgumentException("Invalid preview size: " + screenWidth + "x" + screenHeight);
		}
		// 15 frames per second with autofocus; the camera opens only when the preview calls start.
		CameraSource source = new CameraSource.Builder(context, sourceDetector)
				.setRequestedPreviewSize(screenWidth, screenHeight)
				.setRequestedFps(15.0F)
				.setAutoFocusEnabled(true)
				.build();

		this.cameraSource = source;
	}

	public final void returnResult(final String[] results) {

		logger.t("rturnResult. barcodeType: " + barcodeType);

		// A second call returns without effect, so one result per activity instance.
		if (this.returned) {
			return;
		}

		this.returned = true;

		// The three-code mode reports the plain CODE39 label; every other type reports its own
		// label.
		final BarcodeType type = (barcodeType == BarcodeType.THREE_CODE39) ? BarcodeType.CODE39
				: barcodeType;

		final Intent intent = new Intent();

		intent.putExtra(EXTRA_TYPE, type.label);
		intent.putExtra(EXTRA_RESULT, results);

		this.setResult(RESULT_OK, intent);

		this.finish();
	}

	public final void notifyFound(final int messageResId,
			final String message) {

		// The hint resource is formatted with the code value as its argument.
		hintView.setText(getString(messageResId, message));

		final Vibrator vibrator = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);

		if (vibrator != null && vibrator.hasVibrator()) {
			// Vibrates for 500 ms where a vibrator exists.
			vibrator.vibrate(500);
		}

		// Volume keys now control the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Ringtone toneRingtone = null;

		// The beep plays only in normal ringer mode; silent and vibrate modes skip it.
		if (((AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE))
				.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

			// The beep is a raw resource of this package, addressed by an android.resource URI.
			toneRingtone = RingtoneManager.getRingtone(
					this.getApplicationContext(),
					Uri.parse("android.resource://"
							+ this.getPackageName() + "/" + R.raw.beep));

		}

		if (toneRingtone != null) {
			toneRingtone.play();
		}
	}

	public final void updateCheckmarks() {

		// Icons are only ever set to checked here, never reset. In three-code mode each filled
		// slot checks its own icon; otherwise the single icon is checked once any code is found.
		if (this.barcodeType == BarcodeType.THREE_CODE39) {

			if (threeCodes[0] != null) {
				this.firstCodeIcon
						.setImageDrawable(this.getResources().getDrawable(
								R.drawable.ic_scan_checked));
			}

			if (threeCodes[1] != null) {
				this.secondCodeIcon
						.setImageDrawable(this.getResources().getDrawable(
								R.drawable.ic_scan_checked));
			}

			if (threeCodes[2] != null) {
				this.thirdCodeIcon
						.setImageDrawable(this.getResources().getDrawable(
								R.drawable.ic_scan_checked));
			}

		} else {

			if (foundCodes != null && foundCodes.size() > 0) {
				this.firstCodeIcon
						.setImageDrawable(this.getResources().getDrawable(
								R.drawable.ic_scan_checked));
			}
		}
	}

}
