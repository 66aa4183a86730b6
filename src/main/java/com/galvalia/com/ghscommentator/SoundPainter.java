/*
 * Draws the audio waveform over a cycling horse animation on a SurfaceView. The TCP worker pushes
 * each received chunk through setData, while startAnimation runs its own thread that steps the
 * animator and repaints every getRate() milliseconds. paint() is therefore called from that
 * thread, from the worker and from the UI thread, each drawing whatever _data holds at the time.
 */
package com.galvalia.com.ghscommentator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SoundPainter {

	private SurfaceView _surface;
	private SurfaceHolder _holder;
	
	private byte[] _data;
	private PiaffAnimator _background;
	private boolean _animate;
	public SoundPainter(Context context, SurfaceView surfaceView) {
		_surface = surfaceView;
		_holder = _surface.getHolder();
		// Starts as 1024 zero bytes so the first paint shows a flat line.
		_data = new byte[1024];
		_background = null;
		_animate = false;
		
		_background = new PiaffAnimator(context);
		
		// init data to 0
		for(int i=0; i<_data.length; ++i)
			_data[i] = 0;
	}

	public void startAnimation() {
		_animate = true;
		// Each call starts a new thread; stopAnimation ends it after its current sleep.
		Thread thread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						while(_animate) {
							_background.stepAnim();
							paint();
							try {
								Thread.sleep(_background.getRate());
							} catch (InterruptedException e) {
								 Log.d("SoundPainter", "Sleep interrupted!");
							}
						}
					}
				}
			);
		thread.start();
	}
	
	public void stopAnimation() {
		_animate = false;
	}

	public void paint() {
		// Skips drawing while the surface is not yet created or already destroyed.
		if (_holder.getSurface().isValid()) {
			
			Canvas canvas = _holder.lockCanvas();
			Paint paint = new Paint();
			
			int w = canvas.getWidth();
			int h = canvas.getHeight();

			// clear canvas
			paint.setARGB(255, 255, 255, 255); // set background color
			canvas.drawRect(0, 0, w, h, paint);
			
			// paint background, horse if animating
			if(_background.frameReady()) {
				Bitmap frame = _background.getFrame();
				canvas.drawBitmap(frame, (w-frame.getWidth()) / 2, 0, paint);							
			}
			
			// plot data
			paint.setARGB(255, 0, 0, 0); //set line color
			int ix=2;
			canvas.drawLine(0, h/2, w, h/2, paint);
			
			int x=0;
			// Horizontal step per sample in pixels; for example, w=1080 with 1200 bytes gives
			// 1080*16/1200 = 14 px.
			int xs=w*16/_data.length;
			
			int ox=0;
			int oy=h/2;
			// Samples are 2-byte little-endian, so _data must have an even length for i+1 to stay
			// in range.
			for (int i=0; i<_data.length; i+=ix) {
				// Reconstruct time domain value out of sound byte array 
				int val = 0;
				for(int loop=0; loop<ix; ++loop) {
					// Example: bytes 0x10, 0xFF give -1*256 + 16 = -240.
					val = val*256 + (loop == 0 ? _data[i+ix-loop-1] : _data[i+ix-loop-1] & 0xFF); // only the high byte is signed
				}

				// Example: h=600 at 6000 Hz gives 0.2, so -240 is drawn at y = 300 + 48 = 348,
				// below the axis.
				double vs=2.0*h/HSAudioFormat.SAMPLE_RATE; 
				
				int y = h/2 - (int)(val * vs); 
				canvas.drawLine(ox, oy, x, y, paint);	
				ox = x;
				oy = y;
				x += xs;
			}
			
			_holder.unlockCanvasAndPost(canvas);
		}
	}

	public void setData(byte[] data) {
		// Copies into a new array, so the caller may reuse its own buffer afterwards.
		_data = new byte[data.length];
		for(int i=0; i<_data.length; ++i)
			_data[i] = data[i];		
	}

}
