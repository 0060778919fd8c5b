/*
 * Copies every collected field of a NotificationBuilder into an Api16Builder, adds its actions and
 * then its expanded style, and returns the Notification that Api16Builder builds. All of this must
 * happen before api16Builder.build, which produces the final object from whatever has been set by
 * then.
 */
package com.notification.compat;

import android.app.Notification;

import java.util.Iterator;

class NotificationImplJellyBean implements NotificationImpl {

	@Override
	public Notification build(NotificationBuilder notificationBuilder) {
		Api16Builder api16Builder = new Api16Builder(notificationBuilder.context,
				notificationBuilder.notification, notificationBuilder.contentTitle,
				notificationBuilder.contentText, notificationBuilder.contentInfo,
				notificationBuilder.contentView, notificationBuilder.number,
				notificationBuilder.contentIntent, notificationBuilder.fullScreenIntent,
				notificationBuilder.largeIcon, notificationBuilder.progressMax,
				notificationBuilder.progress, notificationBuilder.progressIndeterminate,
				notificationBuilder.usesChronometer, notificationBuilder.priority,
				notificationBuilder.subText);

		// Actions are added in list order; each element is cast to Action, so anything else in the
		// list throws ClassCastException.
		Iterator itActions = notificationBuilder.actions.iterator();
		while (itActions.hasNext()) {
			Action action = (Action) itActions.next();
			api16Builder.addAction(action.icon, action.title, action.actionIntent);
		}

		// Only the three known style types are applied; a null style or any other Style subclass
		// leaves the notification with its plain layout.
		if (notificationBuilder.style != null) {
			if (notificationBuilder.style instanceof BigTextStyle) {
				BigTextStyle bigTextStyle = (BigTextStyle) notificationBuilder.style;
				api16Builder.setBigText(bigTextStyle.contentTitle,
						bigTextStyle.showSummary, bigTextStyle.summaryText,
						bigTextStyle.bigText);
			} else if (notificationBuilder.style instanceof InboxStyle) {
				InboxStyle inboxStyle = (InboxStyle) notificationBuilder.style;
				api16Builder.setInbox(inboxStyle.contentTitle,
						inboxStyle.showSummary, inboxStyle.summaryText,
						inboxStyle.lines);
			} else if (notificationBuilder.style instanceof BigPictureStyle) {
				BigPictureStyle bigPictureStyle = (BigPictureStyle) notificationBuilder.style;
				api16Builder.setBigPicture(bigPictureStyle.contentTitle,
						bigPictureStyle.showSummary,
						bigPictureStyle.summaryText,
						bigPictureStyle.bigPicture);
			}
		}

		return api16Builder.build();
	}
}
