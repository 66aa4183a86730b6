/*
 * Launches the app the way the launcher does, then checks the first frame drawn on the sound view
 * and the icons of the three buttons. CommentaryTest also uses launch and background to start the
 * activity and to read which drawable a button shows. The frame is read both from the canvas
 * shadow's paint history and from the Bitmap that the project's ShadowSurfaceView paints into.
 */
package com.galvalia.com.ghscommentator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galvalia.com.ghscommentator.stubs.ShadowSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static final int HORSE = 0xFF8B4513;

	/** Starts the app as the launcher does, with window focus. */
	static Activity launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launch intent rather than a hard-coded
		// name, so the test starts whatever the launcher would.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, intent).setup().windowFocusChanged(true).get();
	}

	static int background(Activity activity, int id) {
		// Robolectric's drawable shadow reports the resource id the background was created from,
		// so tests can compare it with R.drawable ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void launcherOpensTheSoundViewAndButtons() throws Exception {
		Activity activity = launch();
		SurfaceView view = activity.findViewById(R.id.soundView);
		SurfaceHolder holder = view.getHolder();
		// Holding the lock keeps the painter out while the Bitmap's size is read.
		Canvas canvas = holder.lockCanvas();
		Bitmap bitmap = ((ShadowSurfaceView) Shadow.extract(view)).getBitmap();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		holder.unlockCanvasAndPost(canvas);
		// The first rect drawn must fill the whole view in white, and the first line must be the
		// black baseline across it at half height.
		ShadowCanvas.RectPaintHistoryEvent background = shadowOf(canvas).getDrawnRect(0);
		assertEquals(new RectF(0, 0, w, h), background.rect);
		assertEquals(Color.WHITE, background.paint.getColor());
		// piaff_0: a brown oval in the top half of its 64 x 48 frame, centred at the top of the view
		assertEquals(HORSE, bitmap.getPixel(w / 2, 11));
		assertNotEquals(HORSE, bitmap.getPixel(w / 2, 30));
		assertNotEquals(HORSE, bitmap.getPixel(w / 2 - 40, 11));
		ShadowCanvas.LinePaintHistoryEvent baseline = shadowOf(canvas).getDrawnLine(0);
		assertEquals(0, baseline.startX, 0);
		assertEquals(h / 2, baseline.startY, 0);
		assertEquals(w, baseline.stopX, 0);
		assertEquals(h / 2, baseline.stopY, 0);
		assertEquals(Color.BLACK, baseline.paint.getColor());

		assertEquals(R.drawable.sweden_icon, background(activity, R.id.sweButton));
		assertEquals(R.drawable.uk_icon, background(activity, R.id.engButton));
		assertEquals(R.drawable.close_icon, background(activity, R.id.closeButton));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.closeButton).getVisibility());
	}
}
