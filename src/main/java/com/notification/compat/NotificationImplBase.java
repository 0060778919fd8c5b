/*
 * Fallback that fills in the builder's own Notification through setLatestEventInfo and marks high
 * priority with a flag. The same object is mutated and returned, so calling build twice returns
 * one shared instance.
 */
package com.notification.compat;

import android.app.Notification;

class NotificationImplBase implements NotificationImpl {

	@Override
	public Notification build(NotificationBuilder notificationBuilder) {
		Notification notification = notificationBuilder.notification;
		notification.setLatestEventInfo(notificationBuilder.context,
				notificationBuilder.contentTitle,
				notificationBuilder.contentText,
				notificationBuilder.contentIntent);
		// Only a priority above PRIORITY_DEFAULT sets FLAG_HIGH_PRIORITY.
		if (notificationBuilder.priority > Notification.PRIORITY_DEFAULT) {
			notification.flags |= Notification.FLAG_HIGH_PRIORITY;
		}
		return notification;
	}

}
