package com.notification.compat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;

/**
 * API 14 and 15: the Honeycomb fields plus progress. Styles, priority, actions and subText
 * still need API 16.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class NotificationImplIceCreamSandwich extends NotificationImplHoneycomb {

	@Override
	public Notification build(NotificationBuilder notificationBuilder) {
		// setProgress needs API 14, so it is added on top of the Honeycomb builder, and
		// getNotification() still keeps this below API 16.
		return builder(notificationBuilder).setProgress(notificationBuilder.progressMax, notificationBuilder.progress, notificationBuilder.progressIndeterminate).getNotification();
	}
}
