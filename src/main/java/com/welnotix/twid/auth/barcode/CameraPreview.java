/*
 * Hosts a full-size SurfaceView for the camera preview and starts the camera source only when a
 * start has been requested and the surface is ready. The activity sets startRequested and the
 * source in onResume; the holder callback registered in the constructor is built with this view.
 * startCameraSource runs from onResume and from every onLayout, and clears startRequested after a
 * successful start so later layouts do not start again. On start it also gives the overlay the
 * preview size, oriented to the screen, and clears its graphics.
 */
package com.welnotix.twid.auth.barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import app.barcode.CameraSurfaceCallback;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import logging.Logger2;
import logging.LoggerFactory;

import java.io.IOException;

public class CameraPreview extends ViewGroup {

	public static final Logger2 logger = LoggerFactory
			.getLogger(CameraPreview.class);

	public boolean startRequested;
	public boolean surfaceReady;
	public final SurfaceView surfaceView;

	public GraphicOverlay graphicOverlay;
	public CameraSource cameraSource;
	
	public final Context context;
	

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.startRequested = false;
		this.surfaceReady = false;
		this.surfaceView = new SurfaceView(context);
		this.surfaceView.getHolder().addCallback(new CameraSurfaceCallback(this));
		this.addView(this.surfaceView);
	}
	
	public final void startCameraSource() throws IOException {
		// Does nothing until both flags are true, so the first of onResume and layout to find the
		// surface ready does the start.
		if (this.startRequested && this.surfaceReady) {
			CameraSource source = this.cameraSource;
			SurfaceHolder holder = this.surfaceView.getHolder();
			// open the camera, start its preview and the frame processing thread once
			source.start(holder);
			if (this.graphicOverlay != null) {

				Size previewSize = this.cameraSource.getPreviewSize();
				logger.c(previewSize, "preview size: {}");
				
				// The overlay expects width×height as seen on screen. A 1920×1080 preview becomes
				// 1080×1920 in portrait, and stays 1920×1080 in landscape or undefined
				// orientation.
				int min = Math.min(previewSize.getWidth(), previewSize.getHeight());
				int max = Math.max(previewSize.getWidth(), previewSize.getHeight());
				
				Resources resources = context.getResources();
				Configuration configuration = resources.getConfiguration();
				int type = configuration.orientation;
				
				if(type != Configuration.ORIENTATION_LANDSCAPE)
				{					
					if(type == Configuration.ORIENTATION_PORTRAIT)
					{
						this.graphicOverlay.setPreviewSize(min, max);
					}
					else
					{						
						logger.o("isPortraitMode returning false by default");

						this.graphicOverlay.setPreviewSize(max, min);
						
					}
				}
				else {
					
					this.graphicOverlay.setPreviewSize(max, min);
					
				}

				// Drops graphics from any earlier run so none from a previous preview remain.
				this.graphicOverlay.clear();
			}
			// Cleared only after start succeeded; on IOException the request stays pending.
			this.startRequested = false;
		}
	}
	

	@Override
	public final void onLayout(boolean changed, int left,
			int top, int right, int bottom) {
		if (this.cameraSource != null) {
			Size previewSize = this.cameraSource.getPreviewSize();
		}

		Resources resources = this.context.getResources();
		Configuration configuration = resources.getConfiguration();
		int type = configuration.orientation;
		
		if (type != Configuration.ORIENTATION_LANDSCAPE) {
			if (type != Configuration.ORIENTATION_PORTRAIT) {
				logger.o(
						"isPortraitMode returning false by default");
			}
		}
		// Every child, here the surface, fills the whole view.
		int i = right - left;
		int j = bottom - top;
		for (int k = 0; k < getChildCount(); k++) {
			getChildAt(k).layout(0, 0, i, j);
		}
		// Start failures from layout are only logged; the preview stays blank.
		try {
			this.startCameraSource();
			return;
		} catch (SecurityException securityException) {
			logger.s(
					"Do not have permission to start the camera",
					securityException);
		} catch (IOException ioException) {
			logger.s(
					"Could not start camera source.", ioException);
		}
		return;
	}
}
