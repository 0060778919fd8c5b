/*
 * Activity that shows a logo splash in its own window above the content and removes it once the
 * content is ready. Content views implementing SplashDelayer are pushed onto a stack whenever they
 * are set or added, and the first push schedules the dismisser on the shared handler. onCreate
 * registers an observer of the auto-rotate setting and applies it once. onDestroy cancels pending
 * handler work, removes a still-attached splash and unregisters the observer.
 */
package com.obvalio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Stack;

@SuppressLint("Registered")
public class SplashActivity extends Activity {

	/* callbacks */
	
	@Override
	protected void onCreate(Bundle state) {
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		// Applied once by hand so the starting orientation matches the current auto-rotate setting
		// before any change is reported.
		m_SystemSettingsObserver.onChange(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.black);
		super.onCreate(state);
	}

	@Override
	protected void onDestroy() {
		// Cancels pending dismisser runs first so none fires against a destroyed activity.
		m_Handler.removeCallbacksAndMessages(null);
		// getParent is non-null only while the splash is attached, so a splash the dismisser
		// already removed is not removed twice.
		if (m_Splash != null && m_Splash.getParent() != null) getWindowManager().removeView(m_Splash);
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		if (m_Splash == null) {
			m_Splash = new ImageView(this);
			final int id = getResources().getIdentifier("drawable/logo", null, getPackageName());
			// If the package has no logo drawable, an empty image view is still added as the
			// overlay.
			if (id != 0) {
				m_Splash.setImageResource(id);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Added as a separate translucent full-screen window through the window manager, so it
			// stays above the content view until removed.
			getWindowManager().addView(m_Splash, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT));
		}
		super.onAttachedToWindow();
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		if (view instanceof SplashDelayer) splashDelayers.push((SplashDelayer) view);
		super.addContentView(view, params);
	}

	@Override
	public void setContentView(View view) {
		if (view instanceof SplashDelayer) splashDelayers.push((SplashDelayer) view);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (view instanceof SplashDelayer) splashDelayers.push((SplashDelayer) view);
		super.setContentView(view, params);
	}

	/* fields */

	protected final Handler m_Handler = new Handler();
	/**
	 * Shares the handler created on the activity's thread, so change callbacks run on that thread.
	 */
	private final ContentObserver m_SystemSettingsObserver = new RotationObserver(this, m_Handler);
	ImageView m_Splash;
	final Stack splashDelayers = new SplashDelayStack(this);

}
