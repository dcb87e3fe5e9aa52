// Stand-in for the maker's update library, which no registry serves: only what MainActivity uses.
// The update address is the system property autoupdate.url; each "name=value" line it serves is
// handed to the listener on the UI thread. No address, or one that can't be read, hands on nothing.
package com.zalnetro.autoupdate;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Checker {
	public void startCheck(final Activity activity, final AutoUpdateListener listener) {
		final String address = System.getProperty("autoupdate.url");
		if (address == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						final String pair = line;
						final int eq = pair.indexOf('=');
						if (eq > 0) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.OnAttributeSet(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
								}
							});
						}
					}
				} catch (Exception ignored) {
				}
			}
		}).start();
	}
}
