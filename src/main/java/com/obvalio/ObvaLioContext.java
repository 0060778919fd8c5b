/*
 * Connects an Android activity to a native engine. start first builds the native environment from
 * the locale, manifest metadata, launch extras, storage paths, a device id and an optional
 * developer file, and only then starts the native side; stop shuts it down. Native code calls the
 * package-private kd methods to create windows, stores and notifications, query the display, show
 * dialogs, open URLs and open asset descriptors. The static dispatch helpers run a native
 * function, named by two ints, either on a shared pool or on the main looper. Activity results go
 * to the registered listeners.
 */
package com.obvalio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ObvaLioContext {
	/**
	 * Bound to the main looper: dispatchMainAsync posts to it, and dispatchMainHasThreadAccess
	 * compares against its looper.
	 */
	static final Handler dispatchMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Wraps the shared pool so that a rejected task is retried rather than thrown back to the
	 * caller.
	 */
	static final Executor dispatchGlobalExec = new Executor() {
		final Executor exec = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AsyncTask.THREAD_POOL_EXECUTOR : fallbackExecutor());

		// Before API 11 the shared pool is only reachable through AsyncTask's private field
		private Executor fallbackExecutor() {
			Executor executor = null;
			try {
				Field field = AsyncTask.class.getDeclaredField("sExecutor");
				field.setAccessible(true);
				executor = (Executor) field.get(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return executor;
		}

		// Keeps retrying until the pool accepts the task
		@Override
		public void execute(Runnable command) {
			boolean executed = false;
			// Spins, yielding between attempts, until the pool accepts the task, so the calling
			// thread blocks while the pool is saturated.
			while (!executed) {
				try {
					exec.execute(command);
					executed = true;
				} catch (RejectedExecutionException e) {
					Thread.yield();
				}
			}
		}
	};
	/**
	 * Checked against the app's package name by kdGetStoreClass; a matching entry also becomes the
	 * sub-package suffix appended to this class's package.
	 */
	static final String[] KNOWN_STORE_SUFFIXES = { ".amzn" };

	private final Activity m_Activity;
	public Runnable onMainLayoutAdded;
	public Runnable onMainLayoutRemoved;
	/**
	 * A set, so a listener added twice is held and called once, in no fixed order.
	 */
	final Set onResultListeners;

	public ObvaLioContext(Activity activity) {
		onResultListeners = new HashSet();
		m_Activity = activity;
	}

	/**
	 * Hands the native call to the pool and returns once the pool has accepted it.
	 */
	static void dispatchGlobalAsync(final int context, final int function) {
		dispatchGlobalExec.execute(new Runnable() {
			public void run() {
				ObvaLioContext.dispatchInvoke(context, function);
			}
		});
	}

	static native void dispatchInvoke(int context, int function);

	/**
	 * Like dispatchGlobalAsync, but the native call runs on the main thread on a later turn of its
	 * loop.
	 */
	static void dispatchMainAsync(final int context, final int function) {
		dispatchMainHandler.post(new Runnable() {
			public void run() {
				ObvaLioContext.dispatchInvoke(context, function);
			}
		});
	}

	/**
	 * True only on the main thread, so a caller can run work at once instead of posting it.
	 */
	static boolean dispatchMainHasThreadAccess() {
		return dispatchMainHandler.getLooper() == Looper.myLooper();
	}

	private void init() throws PackageManager.NameNotFoundException {
		this.kdSetenvNative("KD_LOCALE", Locale.getDefault().toString());
		PackageManager pm = this.m_Activity.getPackageManager();
		// A NameNotFoundException here reaches start, which wraps it in an Error.
		ApplicationInfo appInfo = pm.getApplicationInfo(this.m_Activity.getPackageName(), PackageManager.GET_META_DATA);
		if (appInfo.metaData != null) {
			this.kdSetenvBundle(appInfo.metaData);
		}

		Intent intent = this.m_Activity.getIntent();
		if (intent != null) {
			// Activity metadata is pushed after the application metadata, and launch extras after
			// both.
			ActivityInfo activityInfo = pm.getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
			String obbPath;
			if (activityInfo.metaData != null) {
				this.kdSetenvBundle(activityInfo.metaData);
			}

			Bundle extras = intent.getExtras();
			if (extras != null) {
				this.kdSetenvBundle(extras);
				// An OBB path that can't be read throws an Error, so start fails before
				// kdInitNative runs.
				if (extras.containsKey("KD_OBB_PATH")) {
					obbPath = extras.get("KD_OBB_PATH").toString();
					if (!(new File(obbPath)).canRead()) {
						throw new Error("can't read " + obbPath);
					}
				}

				if (extras.containsKey("KD_OBB_PATCH_PATH")) {
					obbPath = extras.get("KD_OBB_PATCH_PATH").toString();
					if (!(new File(obbPath)).canRead()) {
						throw new Error("can't read " + obbPath);
					}
				}
			}
		}

		// The fixed values below are set after all the bundle entries.
		this.kdSetenvNative("KD_APK_PATH", this.m_Activity.getApplicationInfo().sourceDir);
		this.kdSetenvNative("KD_APP_PATH", this.kdGetExternalDataPath());
		this.kdSetenvNative("KD_DATA_PATH", this.kdGetInternalDataPath());
		this.kdSetenvNative("KD_CACHE_PATH", this.kdGetInternalCachePath());
		this.kdSetenvNative("KD_APP_ID", this.m_Activity.getPackageName());
		this.kdSetenvNative("KD_JAR_VERSION", " JAR v1 (Jun 23 2014 17:55:51)");
		this.kdSetenvNative("KD_UDID", this.kdGetUDID());
		// Optional KEY=VALUE lines in the app's own folder on external storage, which other apps
		// can't write, that are passed to the native environment
		File config = new File(this.m_Activity.getExternalFilesDir(null), "KD_DEVELOPER_MODE");
		if (config.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(config), "UTF-8"));

				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Splits at the first '=', so "A=b=c" sets A to "b=c"; a line without '=' is
					// skipped.
					int eq = line.indexOf('=');
					if (eq != -1) {
						this.kdSetenvNative(line.substring(0, eq), line.substring(eq + 1));
					}
				}

				reader.close();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so the flag is set even when reading the file fails partway
				// through.
				this.kdSetenvNative("KD_DEVELOPER_MODE", "1");
			}
		}

	}

	static Class kdGetClass(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}

	/**
	 * For example, a suffix of ".amzn" and the name "X" resolve to com.obvalio.amzn.X; a null
	 * suffix gives com.obvalio.X.
	 */
	static Class kdGetSubPackageClass(String packageSuffix, String name) throws ClassNotFoundException {
		String packageName = ObvaLioContext.class.getName();
		packageName = packageName.substring(0, packageName.lastIndexOf('.'));
		if (packageSuffix != null) {
			packageName = packageName + packageSuffix;
		}

		name = packageName + '.' + name;
		return kdGetClass(name);
	}

	private native void kdInitNative();

	private native int kdOpenAssetFd(String name, long[] offsetLength);

	private native int kdSetenvNative(String name, String value);

	final native void kdShowMessageNative(int result);

	private native void kdShutdownNative();

	public Activity getActivity() {
		return this.m_Activity;
	}

	ObvaLioFacebook kdCreateFacebook(int context, String params) {
		return new ObvaLioFacebook(this, context, params);
	}

	ObvaLioNotification kdCreateNotification(int context) {
		return new ObvaLioNotification(this.m_Activity, context);
	}

	ObvaLioStore kdCreateStore(int context, String name) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {
		return ObvaLioStore.create(this, context, name);
	}

	ObvaLioVideoWindow kdCreateVideoWindow(int contextId) {
		return new ObvaLioVideoWindow(this, contextId);
	}

	ObvaLioWebWindow kdCreateWebWindow(int contextId) {
		return new ObvaLioWebWindow(this.m_Activity, contextId);
	}

	ObvaLioWindow kdCreateWindow(int contextId) {
		return new ObvaLioWindow(this.m_Activity, contextId);
	}

	String kdGetExternalDataPath() {
		Intent intent = this.m_Activity.getIntent();
		String dpath;
		// A KD_LAUNCH_DATAPATH launch extra takes precedence over the app's external files folder.
		if (intent != null && intent.hasExtra("KD_LAUNCH_DATAPATH")) {
			dpath = intent.getExtras().get("KD_LAUNCH_DATAPATH").toString();
		} else {
			try {
				dpath = this.m_Activity.getExternalFilesDir(null).getAbsolutePath();
			} catch (Throwable e) {
				// The fallback path ends in '/', while getAbsolutePath results do not.
				dpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
						+ this.m_Activity.getPackageName() + "/files/";
			}
		}

		return dpath;
	}

	boolean kdGetIdleTimerState() {
		// Returns true when FLAG_KEEP_SCREEN_ON is absent, which is the state that
		// kdSetIdleTimerState(true) produces.
		return (this.m_Activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
	}

	String kdGetInternalCachePath() {
		String internalCachePath;
		try {
			internalCachePath = this.m_Activity.getCacheDir().getAbsolutePath();
		} catch (Throwable e) {
			internalCachePath = Environment.getDataDirectory().getAbsolutePath() + "/data/"
					+ this.m_Activity.getPackageName() + "/cache/";
		}
		return internalCachePath;
	}

	String kdGetInternalDataPath() {
		String dpath;
		try {
			dpath = this.m_Activity.getFilesDir().getAbsolutePath();
		} catch (Throwable e) {
			dpath = Environment.getDataDirectory().getAbsolutePath() + "/data/" + this.m_Activity.getPackageName()
					+ "/files/";
		}

		return dpath;
	}

	Class kdGetStoreClass(String name, String packageSuffix) throws ClassNotFoundException {
		// Only an explicit null triggers detection; the first listed suffix found in the package
		// name wins, and with no match the base package is used.
		if (packageSuffix == null) {
			String packageName = m_Activity.getPackageName();
			for (String storeType : KNOWN_STORE_SUFFIXES) {
				if (packageName.contains(storeType)) {
					packageSuffix = storeType;
					break;
				}
			}
		}

		return kdGetSubPackageClass(packageSuffix, name);
	}

	String kdGetUDID() {
		String udid = Secure.getString(this.m_Activity.getContentResolver(), Secure.ANDROID_ID);
		// For a null or that specific ANDROID_ID value, it tries the telephony device id and then
		// a stored preference, so the result may still be null.
		if (udid == null || udid.equals("9774d56d682e549c")) {
			try {
				udid = ((TelephonyManager) this.m_Activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (udid != null) {
					return udid;
				}
			} catch (Throwable e) {
			}

			udid = this.m_Activity.getSharedPreferences("com.arellomobile.android.push.deviceid", Context.MODE_WORLD_WRITEABLE)
					.getString("deviceid", null);
		}

		return udid;
	}

	int kdOpenURL(String url) {
		try {
			// Any failure in building or starting the intent is reported as -1, and success as 0.
			Intent intent = AndroidUtils.buildMailIntent(url);
			this.m_Activity.startActivity(intent);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	int kdQueryAttrib_DPI() {
		DisplayMetrics metrics = AndroidUtils.getDisplayMetrics(this.m_Activity);
		// The sum is cast before halving, so xdpi 320.5 and ydpi 319.7 give 640, and 640 / 2 gives
		// 320.
		return (int) (metrics.xdpi + metrics.ydpi) / 2;
	}

	int kdQueryAttrib_HEIGHT() {
		return AndroidUtils.getDisplayMetrics(this.m_Activity).heightPixels;
	}

	int kdQueryAttrib_WIDTH() {
		return AndroidUtils.getDisplayMetrics(this.m_Activity).widthPixels;
	}

	Object[] kdQueryScheduledNotifications() {
		return ObvaLioNotification.queryScheduledNotifications(this.m_Activity);
	}

	void kdSetIdleTimerState(boolean idleTimerDisabled) {
		if (idleTimerDisabled) {
			this.m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	void kdSetenvBundle(Bundle bundle) {
		Iterator iterator = bundle.keySet().iterator();

		while (true) {
			String key;
			String value;
			Object obj;
			// The inner loop skips keys whose value is null; the method returns once the keys run
			// out.
			do {
				if (!iterator.hasNext()) {
					return;
				}

				key = (String) iterator.next();
				obj = bundle.get(key);
			} while (obj == null);

			value = obj.toString();
			if (value != null) {
				this.kdSetenvNative(key, value);
			}
		}
	}

	void kdShowMessage(String title, String message, String[] buttons) {
		// A one-element array serves as a mutable flag shared by both listeners, so native code
		// gets exactly one result.
		final boolean[] hasResult = new boolean[1];
		// Reports the pressed button to native code as -(which + 1)
		final OnClickListener clickListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!hasResult[0]) {
					// BUTTON_POSITIVE (-1) maps to 0, NEGATIVE (-2) to 1 and NEUTRAL (-3) to 2,
					// matching the index in buttons.
					kdShowMessageNative(-(which + 1));
					// Set before dismiss, because dismiss triggers onDismiss, which would
					// otherwise also report -1.
					hasResult[0] = true;
					dialog.dismiss();
				}
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(this.m_Activity).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface di) {
				if (!hasResult[0]) {
					// A dismissal without any button press is reported as -1.
					kdShowMessageNative(-1);
					hasResult[0] = true;
				}

			}
		});
		// Only the first three labels are used; a null or empty array shows a dialog with no
		// buttons.
		if (buttons != null) {
			if (buttons.length > 0) {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttons[0], clickListener);
			}

			if (buttons.length > 1) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttons[1], clickListener);
			}

			if (buttons.length > 2) {
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttons[2], clickListener);
			}
		}

		dialog.show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Iterator iterator = this.onResultListeners.iterator();

		while (iterator.hasNext()) {
			OnResultListener listener = (OnResultListener) iterator.next();
			// Each listener receives every result and filters by requestCode itself.
			listener.onActivityResult(requestCode, resultCode, data);
		}

	}

	AssetFileDescriptor openAssetFd(String name) throws FileNotFoundException {
		// Native code fills index 0 with the start offset and index 1 with the length inside the
		// returned descriptor.
		long[] offsetLength = new long[2];
		int fd = this.kdOpenAssetFd(name, offsetLength);
		// -1 is the native failure value and is mapped to FileNotFoundException.
		if (-1 == fd) {
			throw new FileNotFoundException("Asset file: " + name);
		} else {
			return new AssetFileDescriptor(AndroidUtils.adoptFileDescriptor(fd), offsetLength[0], offsetLength[1]);
		}
	}

	public void start() {
		try {
			this.init();
		} catch (Exception e) {
			// Any checked failure in init becomes an unchecked Error, so a failed start never
			// reaches kdInitNative.
			throw new Error(e);
		}

		// Runs only after init, so native start-up sees the full environment.
		this.kdInitNative();
	}

	public void stop() {
		// Only shuts down the native side; listeners and the activity reference remain.
		this.kdShutdownNative();
	}

	/**
	 * Registered in onResultListeners to receive the forwarded activity results.
	 */
	interface OnResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
}
