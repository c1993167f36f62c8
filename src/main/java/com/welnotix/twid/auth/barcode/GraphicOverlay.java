/*
 * Holds the set of GraphicBounds objects tracked over the camera preview, together with the
 * preview size they refer to. The lock guards the set and the size because add, remove, clear and
 * setPreviewSize can be called off the UI thread; each ends with postInvalidate, which works from
 * any thread. onDraw turns the canvas size and preview size into scale factors and then asks every
 * graphic to rescale its bounds; the getters expose those factors.
 */
package com.welnotix.twid.auth.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import app.barcode.GraphicBounds;

public class GraphicOverlay<T extends GraphicBounds> extends View {

	public int previewHeight;
	public int previewWidth;

	public final Object lock = new Object();

	public float widthScaleFactor = 1.0F;
	public float heightScaleFactor = 1.0F;

	/**
	 * Untyped set of GraphicBounds. The same object added twice is held once.
	 */
	public final HashSet graphics = new HashSet();

	public GraphicOverlay(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void clear() {
		synchronized (this.lock) {
			this.graphics.clear();
		}
		this.postInvalidate();
	}

	public final void add(final GraphicBounds graphic) {
		synchronized (this.lock) {
			this.graphics.add(graphic);
		}
		this.postInvalidate();
	}

	public final void remove(final GraphicBounds graphic) {
		synchronized (this.lock) {
			this.graphics.remove(graphic);
		}
		this.postInvalidate();
	}

	public final void setPreviewSize(final int width, final int height) {
		synchronized (this.lock) {
			this.previewWidth = width;
			this.previewHeight = height;
		}
		this.postInvalidate();
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate while trackers add or remove
	 * graphics.
	 */
	public List<T> getGraphics() {
        synchronized (this.lock) {
            return new Vector<>(graphics);
        }
    }

    /**
     * Read without the lock; the values are those computed by the last onDraw.
     */
    public float getHeightScaleFactor() {
        return this.heightScaleFactor;
    }
    
    public float getWidthScaleFactor() {
        return this.widthScaleFactor;
    }

    @Override
    public final void onDraw(final Canvas canvas) {		
		super.onDraw(canvas);
		synchronized (this.lock) {
			
			// A zero size, before setPreviewSize runs, keeps the previous factors. Example: a
			// 1080-pixel-wide canvas over a 720-pixel-wide preview gives a width factor of 1.5.
			if(this.previewWidth != 0 && this.previewHeight != 0)
			{
				this.widthScaleFactor = canvas.getWidth()
						/ (float) this.previewWidth;
				this.heightScaleFactor = canvas.getHeight()
						/ (float) this.previewHeight;
			}
			
			for(final GraphicBounds graphic: (HashSet<GraphicBounds>) this.graphics){
				graphic.scaleBounds();
			}
		}
	}	
	
}
