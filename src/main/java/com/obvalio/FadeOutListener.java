/*
 * Animation listener that calls back into the splash dismisser when the fade ends, so the splash
 * window is removed only after its alpha reaches 0.
 */
package com.obvalio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class FadeOutListener extends AnimatorListenerAdapter {

	FadeOutListener(SplashDismisser dismisser) {
		this.dismisser = dismisser;
	}

	/* callbacks */

	@Override
	public void onAnimationEnd(Animator animation) {
		dismisser.hideSplash();
	}
	
	/* fields */
	
	final SplashDismisser dismisser;

}
