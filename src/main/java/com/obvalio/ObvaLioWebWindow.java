/*
 * Hosts web content in a WebView layered over the activity and relays page events, URL loads and
 * the back key to native code through an integer handle. realize attaches it as a window-manager
 * panel for a NativeActivity or as a content view otherwise, and destroy undoes the matching
 * branch and posts the WebView teardown to the main handler. runScript runs JavaScript either
 * through evaluateJavascript or a javascript: URL; when a result is wanted, the caller waits on
 * the shared callback object until the page calls back through the KDWebWindow interface or two
 * seconds pass. The first real draw sets m_IsRealized, which isReadyToShow reports to the splash
 * screen.
 */
package com.obvalio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.InputQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObvaLioWebWindow extends WebView implements SplashDelayer
{
    /**
     * The view that had focus before realize in a non-native activity; system keys are forwarded
     * to it.
     */
    protected View m_MainView;
    protected int m_NativeHandle;
    /**
     * Once true, system keys stay in the WebView instead of being diverted; loadHtml is the only
     * place that sets it.
     */
    protected boolean m_IsKeyHandlingEnabled;
    protected boolean m_IsRealized;
    /**
     * 0 means no draw hold, 1 means a hold is armed, and any other value is the millisecond time
     * of the first held draw.
     */
    protected long m_IsXPHackNeeded;

    /**
     * One object serves as both the page's JavaScript bridge and the monitor that runScript waits
     * on.
     */
    private final ValueCallback m_ScriptCallback = new ValueCallback() {

		@Override
		@JavascriptInterface
		public void onReceiveValue(Object value) {

			// The untyped callback delegates to the String overload so both routes store the
			// result and notify under the same lock.
			onReceiveValue((String)value);
		}

    	@JavascriptInterface
		public synchronized void onReceiveValue(String value) {

    		m_ScriptResult = value;
    		// Wakes the thread waiting in runScriptOld on this same object.
    		notifyAll();
    	}
    };

	String m_ScriptResult;

    // Defined native methods
	static native void kdHandlePageFinished(int nativeHandle);
	static native void kdHandlePageStarted(int nativeHandle);
	static native void kdHandleReceivedError(int nativeHandle);
	static native boolean kdHandleUrlLoad(int nativeHandle, String inURL);
     
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ObvaLioWebWindow(Context inContext) {

		super(inContext);

		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			setBackgroundColor(Color.TRANSPARENT);

		// Enable local storage API
		final WebSettings lSettings = getSettings();
		lSettings.setDomStorageEnabled(true);
		// Local storage files go in the parent directory of the app's "web" database path.
		lSettings.setDatabasePath(inContext.getDatabasePath("web").getParent());
		// Enable JavaScript
		lSettings.setJavaScriptEnabled(true);

		// Keep JavaScript in file pages from reading other files and other origins
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			lSettings.setAllowFileAccessFromFileURLs(false);
			lSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		// Append a tablet marker to the user agent on large screens
		if (AndroidUtils.isLargeScreen(inContext))
		{
			// The regex matches the first closing parenthesis, so the marker lands just inside the
			// first parenthesised group of the user agent.
			lSettings.setUserAgentString(lSettings.getUserAgentString().replaceFirst("\\)", " like Xoom\\)"));
		}

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                kdHandlePageFinished(m_NativeHandle);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
		        kdHandlePageStarted(m_NativeHandle);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                kdHandleReceivedError(m_NativeHandle);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	Uri lURI = null;
            	// Only vnd.* URLs are offered to other apps; everything else goes straight to
            	// native code.
            	if (url.startsWith("vnd."))
                    lURI = Uri.parse(url);
            	while (lURI != null)
            	{
            		try {
                        getContext().startActivity(
                    		new Intent(Intent.ACTION_VIEW, lURI));
                    	return true;
            		} catch (Exception ex) {
            			ex.printStackTrace();
            			// A failed vnd.youtube URI is retried once as a web watch URL built from
            			// its scheme-specific part; that retry uses http, so a second failure sets
            			// lURI to null and ends the loop.
            			lURI = lURI.getScheme().equals("vnd.youtube")
            				? Uri.parse("http://m.youtube.com/watch?v=" + lURI.getSchemeSpecificPart())
            				: null;
            		}
            	}

                // Native code decides; true stops the WebView from loading the URL itself.
                return kdHandleUrlLoad(m_NativeHandle, url);
            }
        });

        // Exposes the callback to pages as the global KDWebWindow, which the wrapper built in
        // runScriptOld calls.
        addJavascriptInterface(m_ScriptCallback, "KDWebWindow");
    }

	public ObvaLioWebWindow(Context inContext, int inHandle) {

		this(inContext);
		// The handle is set only after the base constructor returns, so it is 0 during
		// construction.
		m_NativeHandle = inHandle;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String runScriptNew(String inJS, boolean inWait) throws InterruptedException {

		// runScript reaches this method only with inWait false, so it queues the script and
		// returns null without waiting.
		synchronized (m_ScriptCallback) {
			m_ScriptResult = null;

			evaluateJavascript(inJS,
				inWait ? m_ScriptCallback : null);

			if (inWait)
				m_ScriptCallback.wait(2000);

			return m_ScriptResult;
		}
	}

	private String runScriptOld(String inJS, boolean inWait) throws InterruptedException {

		final StringBuilder lBuilder = new StringBuilder();
		// Example with inWait and inJS 1+1:
		// javascript:try{KDWebWindow.onReceiveValue(eval('1+1'));}catch(e){console.log(e);KDWebWindow.onReceiveValue(null);}
		lBuilder.append("javascript:");
		if (inWait)
			lBuilder.append("try{KDWebWindow.onReceiveValue(");
		lBuilder.append("eval('");
		// Backslashes are escaped first so the ones added for newlines, returns and quotes are not
		// doubled again.
		lBuilder.append(inJS
			.replace("\\", "\\\\")
			.replace("\n", "\\n")
			.replace("\r", "\\r")
			.replace("'", "\\'"));
		lBuilder.append("')");
		if (inWait)
			lBuilder.append(
				");}catch(e){" +
				"console.log(e);" +
				"KDWebWindow.onReceiveValue(null);}");

		synchronized (m_ScriptCallback) {

			m_ScriptResult = null;
			// Calls the base loadUrl, bypassing this class's override, so the draw-hold flag is
			// untouched.
			super.loadUrl(lBuilder.toString());
			if (inWait)
				m_ScriptCallback.wait(2000);

			// Null when the script threw, when the two-second wait ran out, or when no result was
			// requested.
			return m_ScriptResult;
		}
	}

    public void destroy() {

    	m_NativeHandle = 0;
    	final Activity lActivity = (Activity)getContext();
    	// Mirrors the two attachment branches of realize.
    	if (lActivity instanceof NativeActivity)
    		lActivity.getWindowManager().removeView(this);
    	else
    	{
    		m_MainView = null;
	        final ViewGroup lParent = (ViewGroup) getParent();
	        if (lParent != null)
	            lParent.removeView(this);
	        // Drops this window from the splash screen's pending list so the splash no longer
	        // waits on it.
	        if (lActivity instanceof SplashActivity)
	            ((SplashActivity) lActivity).splashDelayers.remove(this);
    	}
    	m_IsRealized = false;

    	// The WebView teardown is posted so it runs on the main handler after detachment.
    	ObvaLioContext.dispatchMainHandler.post(new Runnable() {
    		public void run() { ObvaLioWebWindow.super.destroy(); }
    	});
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent inEvent)
    {
    	// Non-system keys always go to the WebView, and system keys do too once key handling is
    	// enabled.
    	if (!inEvent.isSystem() || m_IsKeyHandlingEnabled)
    		return super.dispatchKeyEvent(inEvent);

    	if (getContext() instanceof NativeActivity)
    	{
    		// Inject the key event into the native activity's input queue via reflection,
    		// falling back to the activity's own dispatch if that fails
    		try {
				// Reads the activity's current input queue pointer and calls the static InputQueue
				// key sender with it; any failure falls back to the activity's own dispatch.
				Field lQueueField = NativeActivity.class.getDeclaredField("mCurInputQueue");
				lQueueField.setAccessible(true);
				Method lPtrMethod = InputQueue.class.getDeclaredMethod("getNativePtr");
				Method lKeyMethod = InputQueue.class.getDeclaredMethod(
					"nativeSendKeyEvent", int.class, KeyEvent.class, boolean.class);
				lKeyMethod.setAccessible(true);

				lKeyMethod.invoke(InputQueue.class,
					(Integer) lPtrMethod.invoke(lQueueField.get(this.getContext())), inEvent, false);
    		} catch (Throwable ex) {
    			return ((NativeActivity)this.getContext()).dispatchKeyEvent(inEvent);
    		}
    	}
    	else
    	{
    		// Returns false when no main view was captured at realize.
    		return m_MainView != null ? m_MainView.dispatchKeyEvent(inEvent) : false;
    	}

		// Reached only after the reflective injection succeeded.
		return true;
    }

	@Override
	public boolean isReadyToShow() {

		// Ready only when layout has settled, the view is visible and the first real draw has
		// happened.
		return !isLayoutRequested() && isShown() && m_IsRealized;
	}

	public void loadHtml(String inHtml)
    {
		// The exact text href='ui:close' enables key handling for this window.
		if (inHtml.contains("href='ui:close'"))
			m_IsKeyHandlingEnabled = true;

		// Percent-encodes the markup so characters such as # and % keep their meaning in
		// loadData's data URL.
		this.loadData(Uri.encode(inHtml), "text/html;charset=UTF-8", null);
    }

    @Override
	public void loadUrl(String url) {

    	// Arms the hold only for the two xpromo pages loaded before the first real draw; a null
    	// URL leaves the flag as it was.
    	if (url != null)
    		m_IsXPHackNeeded = !m_IsRealized && (
    			url.endsWith("xpromo/main.html")
    			|| url.endsWith("xpromo/more_games.html"))
    			? 1 : 0;
    	super.loadUrl(url);
    }

    @Override
	protected void onDraw(Canvas inCanvas)
    {
    	// Keep redrawing for one second before the first real draw
    	// of an xpromo page loaded before the window was realized.
    	if (m_IsXPHackNeeded != 0)
    	{
    		// The first held draw stores the time. Example: stamped at 5000 ms, a draw at 5400
    		// only invalidates, and one at 6000 clears the hold and draws.
    		if (m_IsXPHackNeeded == 1)
    			m_IsXPHackNeeded = System.currentTimeMillis();
    		if (System.currentTimeMillis() - m_IsXPHackNeeded < 1000)
    		{
    			invalidate();
    			return;
    		}
    		else
    			m_IsXPHackNeeded = 0;
    	}
    	// Set on the first real draw; after that, loadUrl no longer arms the hold.
    	m_IsRealized = true;
        super.onDraw(inCanvas);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		// Back becomes a ui:close request to native code, whose answer is returned as the handled
		// flag.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return kdHandleUrlLoad(m_NativeHandle, "ui:close");
        return super.onKeyDown(keyCode, keyEvent);
	}

	public void realize()
	{
		if (getParent() != null)
			throw new Error("Window already realized");

		final Activity lActivity = (Activity)getContext();
		// Native activities get a full-screen transparent panel from the window manager; other
		// activities get a content view over their layout.
		if (lActivity instanceof NativeActivity)
	    {
	    	lActivity.getWindowManager().addView(
	    		this, new WindowManager.LayoutParams(
	    			WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
	    			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    			PixelFormat.TRANSPARENT));
	    }
		else
		{
			// Captured before requestFocus below moves focus to this view.
			m_MainView = lActivity.getCurrentFocus();
			lActivity.addContentView(
				this, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.FILL));
		}

	    requestFocus();
	}

	public String runScript(String inJS, boolean inWait)
		throws InterruptedException
	{
		// evaluateJavascript is used only when no result is wanted; any script that waits for a
		// result always goes through runScriptOld.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !inWait
			? runScriptNew(inJS, inWait)
			: runScriptOld(inJS, inWait);
	}

    public boolean setScrollingEnabled(boolean inEnabled)
    {
    	setHorizontalScrollBarEnabled(inEnabled);
    	setVerticalScrollBarEnabled(inEnabled);
    	// Returns the argument unchanged.
    	return inEnabled;
    }
}
