/*
 * Deferred step that logs any intent extras, starts the target activity and finishes the launcher.
 * overridePendingTransition(0, 0) runs after finish, so the switch happens without a transition
 * animation.
 */
package com.obvalio;

import android.content.Intent;
import android.os.Bundle;

class StartIntentRunnable implements Runnable {

	StartIntentRunnable(KDLauncherActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}
	
	/* callbacks */
	
	@Override
	public void run() {
		final Bundle bundle = intent.getExtras();
		if (bundle != null && !bundle.isEmpty()) {
			System.out.println("Intent.extras = " + bundle);
		}
		activity.startActivity(intent);
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}

	/* fields */
	
	final KDLauncherActivity activity;
	final Intent intent;
	
}
