/*
 * Robolectric tests for the main screen. launch builds MainActivity through its whole start, and
 * started reads the next intent it fired. The tests cover the buttons, the promos, the privacy
 * link, the about dialog, the automatic start of the magnifier and its suppress_start override,
 * and the camera request before Settings. serve points autoupdate.url at a loopback HTTP server,
 * and await pumps the main looper while the served lines arrive.
 */
package com.zalnetro.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	HttpServer server;

	@After
	public void tearDown() {
		// Otherwise the property and the server would carry over into later tests in the same JVM.
		System.clearProperty("autoupdate.url");
		if (server != null) {
			server.stop(0);
		}
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsButtonsPromosAndPrivacyNote() {
		MainActivity activity = launch();
		assertEquals("Start", text(activity, R.id.start_btn));
		assertEquals("Settings", text(activity, R.id.settings_btn));
		assertEquals("About", text(activity, R.id.about_btn));
		for (int id : new int[]{R.id.app1_promo, R.id.app2_promo, R.id.app3_promo, R.id.app1_icon, R.id.app2_icon, R.id.app3_icon}) {
			assertTrue(activity.findViewById(id).isShown());
		}
		assertEquals("Recommended app", text(activity, R.id.app3_text));
		assertEquals("Privacy policy", text(activity, R.id.privacy_note));
		assertEquals(activity.getColor(R.color.statusBarColor), activity.getWindow().getStatusBarColor());
		assertNull(started(activity));
	}

	@Test
	public void startStoresStartAutomaticallyAndOpensMagnifier() {
		MainActivity activity = launch();
		activity.findViewById(R.id.start_btn).performClick();
		assertTrue(pref.getBoolean("start_automatically", false));
		assertEquals(Magnifier.class.getName(), started(activity));
	}

	@Test
	public void resumeOpensMagnifierUnlessSuppressStartIsSet() {
		pref.edit().putBoolean("start_automatically", true).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(Magnifier.class.getName(), started(controller.get()));
		// No start button exists while the screen forwards straight to the magnifier.
		assertNull(controller.get().findViewById(R.id.start_btn));

		pref.edit().putBoolean("suppress_start", true).commit();
		controller.pause().resume();
		assertNull(started(controller.get()));
		assertNotNull(controller.get().findViewById(R.id.start_btn));
		// The resume also cleared suppress_start.
		assertFalse(pref.getBoolean("suppress_start", true));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		launch().findViewById(R.id.about_btn).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Magnifier version 1.0 - by Demo Studio.", dialog.getMessage().toString());
	}

	@Test
	public void promosAndPrivacyNoteOpenTheirLinksAndSuppressStart() {
		// A stored app2_link replaces the built-in link for the second promo only.
		pref.edit().putString("app2_link", "https://example.org/two").commit();
		MainActivity activity = launch();
		assertOpens(activity, R.id.app1_promo, "android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.zalnetro.mirror");
		assertOpens(activity, R.id.app2_promo, "android.intent.action.VIEW https://example.org/two");
		assertOpens(activity, R.id.privacy_note, "android.intent.action.VIEW http://www.privacy-policy.example/privacypolicy/privacy.html?Magnifier");
	}

	void assertOpens(Activity activity, int id, String expected) {
		// Clearing it first proves that this click, and no earlier one, set it.
		pref.edit().putBoolean("suppress_start", false).commit();
		activity.findViewById(id).performClick();
		assertEquals(expected, started(activity));
		assertTrue(pref.getBoolean("suppress_start", false));
	}

	@Test
	public void settingsAsksForTheCameraAndOpensOnceGranted() {
		MainActivity activity = launch();
		activity.findViewById(R.id.settings_btn).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric records the permission request as a started activity with
		// ACTION_REQUEST_PERMISSIONS and no data. Reading it here also empties the queue, so a
		// refusal can be shown to start nothing.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS + " null", started(activity));
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(started(activity));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		// The granted result opens Settings, and once the permission is held a click opens it at
		// once.
		assertEquals(Settings.class.getName(), started(activity));
		activity.findViewById(R.id.settings_btn).performClick();
		assertEquals(Settings.class.getName(), started(activity));
	}

	void serve(String path, byte[] body) throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free loopback port. The server is made only once, so
			// every path served in a test shares it.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
			System.setProperty("autoupdate.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.txt");
		}
		server.createContext(path, exchange -> {
			// The body length is sent as a fixed content length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; each round runs the tasks that the
		// update thread posted to the main looper. On timeout it returns quietly and the next
		// assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void servedTitlesAndLinksReplaceTheDefaults() throws Exception {
		serve("/update.txt", "app1_title=Served one\napp3_link=https://example.org/three\n".getBytes());
		MainActivity activity = launch();
		// app3_link is the last served line, and lines are posted to the looper in order, so once
		// it is stored the title line has been applied as well.
		await(() -> pref.contains("app3_link"));
		assertEquals("Served one", text(activity, R.id.app1_text));
		// app2_text was not served, so it keeps the default title.
		assertEquals("Recommended app", text(activity, R.id.app2_text));
		assertOpens(activity, R.id.app3_promo, "android.intent.action.VIEW https://example.org/three");
	}

	@Test
	public void servedIconShowsAndStillShowsFromTheCacheWithTheServerStopped() throws Exception {
		Bitmap icon = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		serve("/icon.png", png.toByteArray());
		serve("/update.txt", ("app2_icon=http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png").getBytes());
		assertShowsServedIcon(launch());

		// With the server gone and the property cleared, the second launch runs no check, so the
		// icon can only come from what the first launch cached.
		server.stop(0);
		// Setting it to null stops tearDown from stopping it a second time.
		server = null;
		System.clearProperty("autoupdate.url");
		assertShowsServedIcon(launch());
	}

	static void assertShowsServedIcon(MainActivity activity) throws InterruptedException {
		ImageView view = activity.findViewById(R.id.app2_icon);
		// A width of 7 marks the served icon rather than the one shown before.
		await(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 7);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(5, shown.getHeight());
		assertEquals(Color.BLUE, shown.getPixel(3, 2));
	}

	@Test
	public void addressThatAnswersNothingLeavesTheDefaults() throws Exception {
		int port;
		// The socket closes when the block ends, which leaves a port with nothing listening, so a
		// connection to it is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("autoupdate.url", "http://127.0.0.1:" + port + "/update.txt");
		MainActivity activity = launch();
		// There is no condition to wait for, so a fixed 300 ms gives the check time to fail before
		// the looper runs.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Recommended app", text(activity, R.id.app1_text));
		// Apart from suppress_start, a failed check must store nothing.
		assertTrue(pref.getAll().keySet().stream().allMatch(key -> key.equals("suppress_start")));
	}
}
