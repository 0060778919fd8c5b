/*
 * A full-screen surface that forwards key and touch input to native code under the handle it was
 * created with. realize adds it once to the activity's content, destroy zeroes the handle and
 * detaches it, and isReadyToShow reports when it has been laid out and is visible.
 */
package com.obvalio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class ObvaLioWindow extends SurfaceView implements SplashDelayer
{
    /**
     * Passed with every event so native code can tell windows apart; zero after destroy.
     */
    protected int m_NativeHandle;

    // Defined native methods
    static native boolean kdHandleKeyEventNative(int nativeHandle, int action, int keyCode);
    static native boolean kdHandlePointerEventNative(int nativeHandle, int pointerId, int action, float x, float y);

	public ObvaLioWindow(Activity inActivity, int inHandle) {

		super(inActivity);
		setFocusableInTouchMode(true);
		m_NativeHandle = inHandle;
	}

    public void destroy()
    {
    	m_NativeHandle = 0;
    	if (getParent() != null)
    		((ViewGroup) getParent()).removeView(this);
    	// Only when hosted by a SplashActivity is the window also taken out of that activity's
    	// splashDelayers.
    	if (getContext() instanceof SplashActivity)
    		((SplashActivity) getContext()).splashDelayers.remove(this);
    }

	@Override
	public boolean isReadyToShow() {

		return !isLayoutRequested() && isShown();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return kdHandleKeyEventNative(m_NativeHandle, event.getAction(), event.getKeyCode());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the pointer at index 0 is passed, with the raw action value, so other pointers'
        // coordinates are not sent.
        return kdHandlePointerEventNative(m_NativeHandle, event.getPointerId(0), event.getAction(), event.getX(0), event.getY(0));
    }

    public void realize()
	{
		if (getParent() != null)
		{
			// A second realize without destroy fails, since the view already has a parent.
			throw new Error("Window already realized");
		}

		((Activity)getContext()).addContentView(
			this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.FILL));

		requestFocus();
	}
}
