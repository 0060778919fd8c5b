/*
 * Base activity that opens as a full-screen window with no title bar and shows a logo image as its
 * content. It offers helpers that compute a value on first call and reuse it afterward: an
 * external files path, an absolute layout laid over the content, and display metrics forced to
 * landscape. It also offers lookups of manifest meta-data for the running component. onCreate
 * installs the logo, and onDestroy finds it again by the id it was given and drops its drawable.
 */
package com.obvalio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

class BaseActivity extends Activity {
	
	/* methods */
	
	File getExternalFilesDir() {
		// Built as Android/data/<package>/files under the external storage root without asking the
		// system to create it, and computed once.
		if (externalFilesDir == null)
			externalFilesDir = new File(new File(new File(new File(Environment.getExternalStorageDirectory(),"Android"),"data"),getPackageName()),"files");
		return externalFilesDir;
	}
	
	String getMetaData(String key) {
		try {
			// Reads the meta-data of the component named by the starting intent; an unknown
			// component, absent meta-data or a missing key all yield null.
			final ActivityInfo info = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				final Object value = info.metaData.get(key);
				if (value != null) return value.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
	
	int getMetaDataInt(String key) {
		int value = 0;
		try {
			// A missing key gives null, which makes parseInt throw, so absent and non-numeric
			// values both fall back to 0.
			value = Integer.parseInt(getMetaData(key));
		} catch (Exception e) {
		}
		return value;
	}
	
	/* property getters */
	
	AbsoluteLayout getLayout() {
		// The layout is added over the existing content on the first call only, and later calls
		// return the same view.
		if (layout == null) {
			layout = new AbsoluteLayout(this);
			addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK));
		}
		return layout;
	}
	
	protected View createLogoView() {
		final ImageView splash = new ImageView(this);
		splash.setImageResource(R.drawable.logo);
		// The drawable resource id doubles as the view id, which is how onDestroy locates this
		// view.
		splash.setId(R.drawable.logo);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return splash;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		if (displayMetrics == null) {
			displayMetrics = new DisplayMetrics();
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
			final int width = displayMetrics.widthPixels;
			final int height = displayMetrics.heightPixels;
			// A 720x1280 portrait reading becomes width 1280 and height 720.
			displayMetrics.widthPixels = Math.max(width, height); // always landscape
			displayMetrics.heightPixels = Math.min(width, height); // always landscape
			// Height is cut by 48 pixels on API levels 11 and 12 and by 20 on one named device
			// model; the metrics are cached, so this trim happens once.
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1)) displayMetrics.heightPixels -= 48;
			else if (Build.MODEL.equals("Kindle Fire")) displayMetrics.heightPixels -= 20;
		}
		return displayMetrics;
	}

	/* callbacks */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On API 9 and up, fixed landscape or portrait requests become their sensor variants,
		// letting the screen flip 180 degrees within the same orientation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}
		}
		// Window features must be requested before any content is set, so this precedes
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final View logo = createLogoView();
		if (logo != null) setContentView(logo);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the drawable after destruction detaches the logo image from the view.
		final ImageView logoView = (ImageView) findViewById(R.drawable.logo);
		if (logoView != null) logoView.setImageDrawable(null);
	}
	
	/* fields */

	protected final Handler handler = new Handler();
	
	private File externalFilesDir;
	
	private AbsoluteLayout layout;
	
	private DisplayMetrics displayMetrics;
	
}
