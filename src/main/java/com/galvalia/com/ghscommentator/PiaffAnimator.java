/*
 * Loads the drawables piaff_0 to piaff_13 as fourteen frames and cycles through them in order,
 * wrapping back to the first. SoundPainter steps it every getRate() milliseconds and draws
 * getFrame(). Width and height are the averages over all frames, not the size of any single frame.
 */
package com.galvalia.com.ghscommentator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

/**
 * Animation class. Simple class that swaps frames at a rate. Supposed to be used with a surface view in a paint loop.
 *
 */
public class PiaffAnimator {
	
	private final ArrayList<Bitmap> _frames;
	private int _currFrame;
	private int _width;
	private int _height;
	private int _rate;
	
	public PiaffAnimator(Context context) {
		_frames = new ArrayList<>();
		int w = 0;
		int h = 0;
		// Each name must resolve to a decodable bitmap, since its width is read right after
		// decoding.
		for(int i=0; i<=13; ++i) {
			int id = context.getResources().getIdentifier("piaff_" + i, "drawable", context.getPackageName());
			Bitmap frame = BitmapFactory.decodeResource(context.getResources(), id);
			w += frame.getWidth();
			h += frame.getHeight();
			_frames.add(frame);
		}
		_width = w/14;
		_height = h/14;
		_currFrame = 0;
		// Milliseconds between frames, used as the animation thread's sleep.
		_rate = 80;
	}
	
	public void stepAnim() {
		_currFrame++;
		if(_currFrame >= _frames.size())
			_currFrame=0;
	}
	
	public int getWidth() {
		return _width;
	}
	
	public int getHeight() {
		return _height;
	}
	
	public Bitmap getFrame() {
		return _frames.get(_currFrame);
	}

	public boolean frameReady() {
		return _frames.get(_currFrame) != null;
	}
	
	public int getRate() {
		return _rate;
	}
}
