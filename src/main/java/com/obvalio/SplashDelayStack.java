/*
 * Stack of splash delayer views whose push routes through addDelayer, so the first push also
 * schedules a dismisser one second later on the activity's handler.
 */
package com.obvalio;

import java.util.Stack;

@SuppressWarnings("serial")
class SplashDelayStack extends Stack {

	SplashDelayStack(SplashActivity activity) {
		this.activity = activity;
	}

	/* overrides/overloads */

	@Override
	public Object push(Object object) {
		return addDelayer((SplashDelayer) object);
	}

	public SplashDelayer addDelayer(SplashDelayer view) {
		// pendingHide is assigned only here and never reset, so later pushes just add views, even
		// after hideSplash clears the stack.
		if (pendingHide == null) activity.m_Handler.postDelayed(pendingHide = new SplashDismisser(this), 1*1000);
		return (SplashDelayer) super.push(view);
	}

	/* fields */
	
	final SplashActivity activity; // parent

	private Runnable pendingHide;
	
}
