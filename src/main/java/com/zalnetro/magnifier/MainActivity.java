/*
 * Decides on each resume whether to jump straight into the Magnifier screen or to show a menu with
 * start, settings, about and three promo tiles. Two preference flags drive that choice:
 * "start_automatically" is set once the user taps start, and "suppress_start" is a one-shot flag
 * set by suppressStart before leaving for another screen. When loadUI next runs it shows the menu
 * and clears the flag. An update Checker started in onCreate writes name/value attributes into the
 * same preferences and refreshes the promo tiles. Tile icons are downloaded off the UI thread and
 * cached in preferences as Base64 PNG keyed by a hash of their URL.
 */
package com.zalnetro.magnifier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalnetro.autoupdate.AutoUpdateListener;
import com.zalnetro.autoupdate.Checker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class MainActivity extends Activity {
	/**
	 * Id shared by showDialog in the about button and the switch in onCreateDialog.
	 */
	final private int ABOUT_DIALOG_ID = 0;


	/**
	 * Default preferences holding the start flags, promo attributes and cached icon strings.
	 */
	SharedPreferences pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Must run before any content view is set, and setContentView only happens later in loadUI
		// via onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		// API 23+ uses the theme-aware getColor overload and API 21-22 the older one; below API 21
		// the bars are left uncoloured.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor, getTheme()));
			getWindow().setNavigationBarColor(getResources().getColor(R.color.statusBarColor, getTheme()));
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
			getWindow().setNavigationBarColor(getResources().getColor(R.color.statusBarColor));
		}
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		Checker checker= new Checker();
		checker.startCheck(this, new AutoUpdateListener() {
			@Override
			public void OnDialogClick(DialogButton button) {
			}

			@Override
			public void OnAttributeSet(String name, String value) {
				// Each attribute from the checker is stored under its own name, so keys such as
				// "app1_title" or "app2_link" feed straight into refreshRecommendedApps.
				SharedPreferences.Editor e = pref.edit();
				e.putString(name, value);
				e.commit();
				refreshRecommendedApps();
			}
		});

	}

	/**
	 * Shows the menu when auto-start is off or a suppression is pending; otherwise it launches
	 * Magnifier again, for example on returning from it after start was tapped once.
	 */
	private void loadUI() {
		
		// start automatically if required:
		
		if(!pref.getBoolean("start_automatically", false) || pref.getBoolean("suppress_start", false) )
		{
			// Clearing the flag makes suppression last for one resume only.
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("suppress_start", false);
			e.commit();

			setContentView(R.layout.activity_main);
			findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
	                // From now on every resume without suppression skips the menu.
	                SharedPreferences.Editor e = pref.edit();
	                e.putBoolean("start_automatically", true);
	                e.commit();

					Intent i = new Intent(MainActivity.this, Magnifier.class);
					startActivity(i);
				}

		
			});

			findViewById(R.id.settings_btn).setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Set before leaving so coming back from Settings shows the menu
							// instead of reopening Magnifier.
							suppressStart();
							if (ContextCompat.checkSelfPermission(MainActivity.this,
									Manifest.permission.CAMERA)
									!= PackageManager.PERMISSION_GRANTED) {
								// Request code 1 is matched in onRequestPermissionsResult, which
								// opens Settings once the camera is granted.
								ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.CAMERA},1);
							}
							else
							{
								Intent i = new Intent(MainActivity.this, Settings.class);
								startActivity(i);
							}
						}
						
					});

			findViewById(R.id.about_btn).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							showDialog(ABOUT_DIALOG_ID);
						}

				
					});
			
			
			
			
			// Runs only in the menu branch, because it needs the menu layout's views.
			refreshRecommendedApps();
		
		}
		else{
			Intent i = new Intent(MainActivity.this, Magnifier.class);
			startActivity(i);
		}
	
	}


	
	
	
	/**
	 * Wires the promo tiles and privacy note, using stored links and built-in defaults until the
	 * checker supplies values. Any exception, such as a view not present because the menu layout
	 * isn't shown, is swallowed and leaves the tiles as they are.
	 */
	private void refreshRecommendedApps() {
		try{

			findViewById(R.id.app1_promo).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							suppressStart();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString("app1_link","https://play.google.com/store/apps/details?id=com.zalnetro.mirror"))));
						}
					});
			
			
			findViewById(R.id.app2_promo).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							suppressStart();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString("app2_link","https://play.google.com/store/apps/details?id=com.zalnetro.flashlight"))));
						}
					});
	
			findViewById(R.id.app3_promo).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							suppressStart();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pref.getString("app3_link","https://play.google.com/store/apps/details?id=com.turturapps.whatsupstranger"))));
						}
					});
			
			findViewById(R.id.privacy_note).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							suppressStart();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.privacy-policy.example/privacypolicy/privacy.html?"+"Magnifier")));
						}
					});

			// An empty stored title counts as unset and keeps the layout's text.
			if (!Objects.equals(pref.getString("app1_title",""), "")) {
				((TextView)findViewById(R.id.app1_text)).setText(pref.getString("app1_title",""));
			}
			if (!Objects.equals(pref.getString("app2_title",""), "")) {
				((TextView)findViewById(R.id.app2_text)).setText(pref.getString("app2_title",""));
			}
			if (!Objects.equals(pref.getString("app3_title",""), "")) {
				((TextView)findViewById(R.id.app3_text)).setText(pref.getString("app3_title",""));
			}
			
			// Each icon gets its own task, so the three downloads proceed independently.
			if (!Objects.equals(pref.getString("app1_icon",""), "")) {
				new DownloadImageFromInternet(findViewById(R.id.app1_icon)).execute(pref.getString("app1_icon",""));
			}
			if (!Objects.equals(pref.getString("app2_icon",""), "")) {
				new DownloadImageFromInternet(findViewById(R.id.app2_icon)).execute(pref.getString("app2_icon",""));
			}
			if (!Objects.equals(pref.getString("app3_icon",""), "")) {
				new DownloadImageFromInternet(findViewById(R.id.app3_icon)).execute(pref.getString("app3_icon",""));
			}
			
		}
		catch(Exception ignored){}
	}



	/**
	 * Loads one URL into one ImageView, reading a cached copy from preferences before touching the
	 * network.
	 */
	private class DownloadImageFromInternet extends
			AsyncTask<String, Void, Bitmap> {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		ImageView imageView;

		public DownloadImageFromInternet(ImageView imageView) {
			this.imageView = imageView;
		}

		// Hex digest used as the preference key for a cached icon (bytes are not zero-padded)
		public String md5(String in) {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
				digest.update(in.getBytes());
				byte[] hash = digest.digest();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < hash.length; i++) {
					sb.append(Integer.toHexString(hash[i] & 0xff));
				}
				return sb.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// Reached only if MD5 is unavailable, in which case every URL shares the empty key.
			return "";
		}

		public String BitmapToString(Bitmap bitmap) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect and the cached copy matches
			// the download.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] b = baos.toByteArray();
			return Base64.encodeToString(b, Base64.DEFAULT);
		}

		public Bitmap StringToBitmap(String encodedString) {
			try {
				byte[] encodeByte = Base64.decode(encodedString,
						Base64.DEFAULT);
				return BitmapFactory.decodeByteArray(encodeByte, 0,
						encodeByte.length);
			} catch (Exception e) {
				// Undecodable cache data yields null, and onPostExecute then leaves the view
				// unchanged.
				return null;
			}
		}

		protected Bitmap doInBackground(String... urls) {
			String url = urls[0];
			// Hashing the URL gives each distinct icon address its own cache entry.
			final String key = md5(url);
			String image = prefs.getString(key, "");
            Bitmap icon = null;
			try {
				if (image != "") {
					return StringToBitmap(image);
				} else {
					// Runs on the background thread; try-with-resources closes the stream even if
					// decoding throws.
					try (InputStream in = new URL(url).openStream()) {
						icon = BitmapFactory.decodeStream(in);
					}
					SharedPreferences.Editor e = prefs.edit();
					e.putString(key, BitmapToString(icon));
					e.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception is printed and the current icon value is returned, which is null if
			// the stream could not be opened.
			return icon;
		}

		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null result keeps the layout's default image.
			if (result != null) {
				imageView.setImageBitmap(result);
			}
		}
	}



	private void suppressStart() {
		// Reads its own preferences instance, so it doesn't depend on the field having been set.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("suppress_start", true);
        e.commit();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-evaluating on every resume is what makes the start flags take effect when returning
		// from other screens.
		loadUI();
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==1)
		{
			// Checks the current permission state rather than grantResults, so Settings opens only
			// if the camera is actually granted.
			if (ContextCompat.checkSelfPermission(MainActivity.this,
					Manifest.permission.CAMERA)
					== PackageManager.PERMISSION_GRANTED) {
				Intent i = new Intent(MainActivity.this, Settings.class);
				startActivity(i);
			}
		}
	}


    /**
     * Managed-dialog callback for showDialog; it builds the about text from the app name and
     * installed versionName. If the package lookup fails it returns null, and any unknown id also
     * yields null.
     */
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ABOUT_DIALOG_ID:
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				builder.setMessage(getString(R.string.app_name) + " version "+pInfo.versionName+" - by Demo Studio.")
						.setNeutralButton("Close", null);
				dialog = builder.create();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
}
