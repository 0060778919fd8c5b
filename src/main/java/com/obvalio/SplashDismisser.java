/*
 * Handler task that checks the most recently pushed delayer every second until it is ready. It
 * then fades the splash to alpha 0 over 600 ms on API 11 and up, or removes it at once on older
 * versions.
 */
package com.obvalio;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.AccelerateInterpolator;

class SplashDismisser implements Runnable {

	SplashDismisser(SplashDelayStack delayStack) {
		this.stack = delayStack;
	}

	/* callbacks */

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void run() {
		// Only the top of the stack is checked, and an empty stack counts as ready.
		if (!stack.activity.splashDelayers.empty() && !((SplashDelayer) stack.activity.splashDelayers.peek()).isReadyToShow()) {
			stack.activity.m_Handler.postDelayed(this, 1*1000);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Animator fade = ObjectAnimator.ofFloat(stack.activity.m_Splash, "alpha",0);
			fade.addListener(new FadeOutListener(this));
			fade.setDuration(600).setInterpolator(new AccelerateInterpolator());
			fade.start();
		} else {
			hideSplash();
		}
	}
	
	/* methods */
	
	void hideSplash() { // hide at the end
		// Clears the stack, then removes the splash window and drops its image, which leaves
		// onDestroy's parent check with nothing to remove.
		stack.activity.splashDelayers.clear();
		stack.activity.getWindowManager().removeView(stack.activity.m_Splash);
		stack.activity.m_Splash.setImageDrawable(null);
	}

	/* fields */
	
	final SplashDelayStack stack;
	
}
