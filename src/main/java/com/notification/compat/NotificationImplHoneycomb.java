package com.notification.compat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;

/**
 * API 11 to 13: the platform builder without progress, styles, priority, actions or subText.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class NotificationImplHoneycomb implements NotificationImpl {

	@Override
	public Notification build(NotificationBuilder notificationBuilder) {
		// getNotification() is the API 11 way to finish a platform builder; build() only exists
		// from API 16.
		return builder(notificationBuilder).getNotification();
	}

	// The fields that API 11 supports, mapped as in Api16Builder: contentInfo fills the content
	// info, and the builder's contentView becomes the ticker view.
	Notification.Builder builder(NotificationBuilder notificationBuilder) {
		Notification n = notificationBuilder.notification;
		// The flag bits become setter calls because the platform builder rebuilds the flags
		// itself. FLAG_HIGH_PRIORITY in the flags becomes the highPriority argument of the
		// full-screen intent. Progress is left to the subclass.
		return new Notification.Builder(notificationBuilder.context).setWhen(n.when).setSmallIcon(n.icon, n.iconLevel).setContent(n.contentView).setTicker(n.tickerText, notificationBuilder.contentView).setSound(n.sound, n.audioStreamType).setVibrate(n.vibrate).setLights(n.ledARGB, n.ledOnMS, n.ledOffMS).setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(n.defaults).setContentTitle(notificationBuilder.contentTitle).setContentText(notificationBuilder.contentText).setContentInfo(notificationBuilder.contentInfo).setContentIntent(notificationBuilder.contentIntent).setDeleteIntent(n.deleteIntent).setFullScreenIntent(notificationBuilder.fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon(notificationBuilder.largeIcon).setNumber(notificationBuilder.number);
	}
}
