/*
 * Stand-in for the device's display, for Robolectric runs only (registered in robolectric.properties).
 * Robolectric's own SurfaceView shadow hands out a holder with no Surface and no Canvas; this one gives a
 * valid Surface and one Canvas over a Bitmap of the view's size, held by one painter at a time as a real
 * holder serialises them.
 */
package com.galvalia.com.ghscommentator.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.locks.ReentrantLock;

@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {

	private final ReentrantLock _lock = new ReentrantLock();
	private Surface _surface;
	private Canvas _canvas;
	private Bitmap _bitmap;

	private final FakeSurfaceHolder _holder = new FakeSurfaceHolder() {
		@Override
		public synchronized Surface getSurface() {
			if (_surface == null)
				_surface = new Surface(new SurfaceTexture(0));
			return _surface;
		}

		@Override
		public Canvas lockCanvas() {
			_lock.lock();
			if (_canvas == null) {
				_bitmap = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()),
						Bitmap.Config.ARGB_8888);
				_canvas = new Canvas(_bitmap);
			}
			return _canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// Ignores the canvas and posts nothing, so drawings simply build up in the one Bitmap;
			// Android's holder instead posts the canvas's contents to the surface for display.
			_lock.unlock();
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return _holder;
	}

	/** The pixels painted so far; lock the holder while reading them. */
	public Bitmap getBitmap() {
		return _bitmap;
	}
}
