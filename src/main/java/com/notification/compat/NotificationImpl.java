/*
 * Builds a platform Notification from a filled-in NotificationBuilder.
 */
package com.notification.compat;

import android.app.Notification;

interface NotificationImpl {
	public Notification build(NotificationBuilder notificationBuilder);
}
