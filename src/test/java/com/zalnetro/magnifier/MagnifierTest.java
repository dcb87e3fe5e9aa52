/*
 * Robolectric tests for the magnifier screen. startWithCamera grants the camera, builds the
 * activity so its resume opens the shadow camera, and feeds one preview frame. touch and pinch
 * build the multi-touch events that the view hands to ZoomGestureDetector. drawnAt draws onto the
 * recording canvas and maps points through the matrix the detector set.
 */
package com.zalnetro.magnifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MagnifierTest {
	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * The pointer index sits above ACTION_POINTER_INDEX_SHIFT, so index 1 makes these the down and
	 * up of the second finger.
	 */
	final int POINTER_2_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	final int POINTER_2_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	Matrix drawnMatrix;
	Bitmap drawnBitmap;

	/** Records what a view draws: the matrix ZoomGestureDetector sets and the bitmap. */
	final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
		@Override
		public void setMatrix(Matrix matrix) {
			// A copy keeps the values as they were at draw time.
			drawnMatrix = new Matrix(matrix);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			drawnBitmap = bitmap;
		}
	};

	/** A touch event with one pointer (ids 0, 1, ...) for each x, y pair. */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer ids come from their index, so a finger keeps the same id across the events built
		// here; times, meta, button state, device, edge flags, source and flags are all zero, with
		// precision 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	Magnifier startWithCamera() {
		// The permission is granted before setup, so the resume inside setup finds it and opens
		// the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Magnifier magnifier = Robolectric.buildActivity(Magnifier.class).setup().get();
		// An all-zero buffer sized for a 640x480 NV21 frame (a full luma plane plus half as much
		// chroma) gives the view one frame before any gesture.
		shadowOf(magnifier.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		return magnifier;
	}

	/** Two fingers land at (x1, y1) and (x2, y2), then move to (x3, y3) and (x4, y4). */
	View pinch(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		View view = startWithCamera().view;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x1, y1));
		view.dispatchTouchEvent(touch(POINTER_2_DOWN, x1, y1, x2, y2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x3, y3, x4, y4));
		return view;
	}

	/** Draws the view and returns where the drawn matrix puts the given points. */
	float[] drawnAt(View view, float... points) {
		view.draw(canvas);
		drawnMatrix.mapPoints(points);
		return points;
	}

	@Test
	public void previewFrameShowsWithItsSizeAndColours() {
		Magnifier magnifier = startWithCamera();
		// NV21: the top half red (Y 76, U 84, V 255), the bottom half grey (Y 150, U and V 128).
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, 0, 640 * 240, (byte) 76);
		Arrays.fill(frame, 640 * 240, 640 * 480, (byte) 150);
		for (int i = 640 * 480; i < frame.length; i += 2) {
			// Each 640-byte chroma row serves two image rows, so 120 chroma rows cover the top 240
			// rows. Traced: luma 76 with V 127 and U -44 after the offset gives red 76+178 = 254,
			// green 76-75 = 1, and blue 76-78 clamped to 0.
			boolean top = i < 640 * 480 + 640 * 120;
			frame[i] = (byte) (top ? 255 : 128);
			frame[i + 1] = (byte) (top ? 84 : 128);
		}
		shadowOf(magnifier.camera).invokePreviewCallback(frame);
		magnifier.view.draw(canvas);

		assertEquals(640, drawnBitmap.getWidth());
		assertEquals(480, drawnBitmap.getHeight());
		int red = drawnBitmap.getPixel(320, 100);
		assertTrue(Color.red(red) > 240 && Color.green(red) < 16 && Color.blue(red) < 16);
		// With U and V at 128 both offsets are zero, so the grey comes through exactly.
		assertEquals(Color.rgb(150, 150, 150), drawnBitmap.getPixel(320, 400));
	}

	@Test
	public void pinchToTwiceTheDistanceDrawsTwiceAsLarge() {
		View view = pinch(100, 200, 200, 200, 50, 200, 250, 200);
		// The span grows from 100 to 200 around a midpoint that stays at (150, 200), so the
		// midpoint maps to itself and a point 10 to its right lands 20 to its right.
		assertArrayEquals(new float[]{150, 200, 170, 200}, drawnAt(view, 150, 200, 160, 200), 0);
	}

	@Test
	public void twoFingersDraggedTogetherMoveTheImageWithoutTurningIt() {
		View view = pinch(100, 200, 200, 200, 130, 240, 230, 240);
		// The span and angle stay the same while the midpoint moves by (30, 40), so every point
		// should shift by exactly that.
		assertArrayEquals(new float[]{30, 40, 330, 440}, drawnAt(view, 0, 0, 300, 400), 0.01f);
	}

	@Test
	public void backSetsSuppressStartAndLeadsToTheMainScreen() {
		pref.edit().putBoolean("start_automatically", true).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The magnifier is built from the intent that MainActivity fired, as a launch from the
		// main screen would be.
		Magnifier magnifier = Robolectric.buildActivity(Magnifier.class, intent).setup().get();

		magnifier.onBackPressed();
		assertTrue(magnifier.isFinishing());
		assertTrue(pref.getBoolean("suppress_start", false));
		main.pause().resume();
		assertNotNull(main.get().findViewById(R.id.start_btn));
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void asksForTheCameraOpensItOnceGrantedAndLeavesWhenRefused() {
		ActivityController<Magnifier> controller = Robolectric.buildActivity(Magnifier.class).setup();
		Magnifier magnifier = controller.get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(magnifier).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(magnifier.camera);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		controller.pause().resume();
		assertNotNull(magnifier.camera);

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		// The permission is refused before the result arrives because the handler checks the
		// current permission state, not grantResults.
		magnifier.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(magnifier.isFinishing());
		assertTrue(pref.getBoolean("suppress_start", false));
	}

	@Test
	public void scaleStaysWithinOneAndHundred() {
		// Pinching from a span of 20 to 10 would halve the scale; the assertion expects the lower
		// limit of 1.
		View view = pinch(150, 200, 170, 200, 155, 200, 165, 200);
		view.draw(canvas);
		// mapRadius(1) reads the matrix's scale factor, since rotation does not change lengths.
		assertEquals(1, drawnMatrix.mapRadius(1), 0);

		for (int move = 0; move < 20; move++) {
			// The span grows by 80 with each move, from 20 to 1540 on the last; the next assertion
			// expects the scale to stop at 100.
			view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150 - 40 * move, 200, 170 + 40 * move, 200));
		}
		view.draw(canvas);
		assertEquals(100, drawnMatrix.mapRadius(1), 0.01);
	}

	@Test
	public void aSecondFingerLandingDoesNotMoveTheImage() {
		View view = pinch(100, 200, 200, 200, 50, 220, 250, 180);
		// After a pinch with a twist, one finger stays down; the image drawn at this point is the
		// reference.
		view.dispatchTouchEvent(touch(POINTER_2_UP, 50, 220, 250, 180));
		float[] before = drawnAt(view, 0, 0, 300, 400);

		// The second finger lands far from where it was lifted, and this must not shift, turn or
		// scale the image.
		view.dispatchTouchEvent(touch(POINTER_2_DOWN, 50, 220, 280, 60));
		assertArrayEquals(before, drawnAt(view, 0, 0, 300, 400), 0.01f);
	}
}
