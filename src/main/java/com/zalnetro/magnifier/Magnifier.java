package com.zalnetro.magnifier;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;

import kotlin.Pair;

/**
 * Shows the live camera image full screen; pinch zooms, twist rotates and drag moves it through
 * ZoomGestureDetector.
 */
public class Magnifier extends Activity implements Camera.PreviewCallback {
	Camera camera;
	Camera.Size size;
	int[] pixels;
	Bitmap frame;
	View view;
	ZoomGestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		view = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				if (frame != null) {
					detector.updateCanvasMatrix(canvas);
					canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		};
		detector = new ZoomGestureDetector(new ZoomGestureDetector.Listener() {
			@Override
			public void onZoom(float scaling, float rotation, Pair<Float, Float> translation, Pair<Float, Float> pivot) {
				view.invalidate();
			}
		}, view);
		setContentView(view);

		// Start does not ask for the camera, so it is asked for here. Once granted, the resume that
		// follows the request opens the camera.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (camera == null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			camera = Camera.open();
			size = camera.getParameters().getPreviewSize();
			pixels = new int[size.width * size.height];
			frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
			try {
				// Many devices deliver preview frames only while the preview has a surface.
				camera.setPreviewTexture(new SurfaceTexture(0));
			} catch (Exception ignored) {
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// NV21: a full-size luma plane, then interleaved V and U for each 2x2 block.
		int w = size.width, h = size.height;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int lum = data[y * w + x] & 0xff;
				int uv = w * h + (y >> 1) * w + (x & ~1);
				int v = (data[uv] & 0xff) - 128;
				int u = (data[uv + 1] & 0xff) - 128;
				pixels[y * w + x] = Color.rgb(MathUtils.clamp(lum + (1436 * v >> 10), 0, 255),
						MathUtils.clamp(lum - (352 * u + 731 * v >> 10), 0, 255),
						MathUtils.clamp(lum + (1815 * u >> 10), 0, 255));
			}
		}
		frame.setPixels(pixels, 0, w, 0, 0, w, h);
		view.invalidate();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			onBackPressed();
		}
	}

	/**
	 * Sets suppress_start before leaving, or MainActivity would reopen this screen at once.
	 */
	@Override
	public void onBackPressed() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("suppress_start", true).commit();
		finish();
	}
}
