/*
 * Resolves the MAIN/LAUNCHER activity of this package and builds it with that intent. It then runs
 * the main looper for about three seconds, prints the content view tree, and prints the next
 * activity it started.
 */
package com.zalnetro.magnifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric hosts the app, launching the manifest's launcher activity
 * as Android would, and this prints what the screen shows once the update check has had its time.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// The intent now names the resolved activity, so that activity receives the same launch
		// intent.
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();
		// 300 rounds of 10 ms give a background update check time to post its results, and each
		// idle runs them.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Opened " + activity.getLocalClassName() + ", status bar #" + Integer.toHexString(activity.getWindow().getStatusBarColor()));
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("It started " + next.getComponent().getShortClassName());
		}
	}

	static void print(View view, String indent) {
		if (view instanceof TextView) {
			// Buttons are TextViews too, so they are printed here with their own class name and
			// label.
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof ImageView) {
			Bitmap icon = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			// The size and the hex colour of the middle pixel show which icon is displayed.
			System.out.println(indent + "ImageView " + icon.getWidth() + "x" + icon.getHeight() + ", #" + Integer.toHexString(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) + " in its centre");
		} else if (view instanceof ViewGroup) {
			// Containers recurse with two more spaces of indent; views of any other kind print
			// nothing.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
