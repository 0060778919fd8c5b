package com.notification.compat;

import android.app.Notification;

import java.util.Iterator;

class NotificationImplJellyBean implements NotificationImpl {

	@Override
	public Notification build(NotificationBuilder obj) {
		// Merges the builder's fields with fields already on the Notification, such as icon, when,
		// ticker and flags. contentInfo lands in the subtitle slot.
		Api16Builder api16Builder = new Api16Builder(obj.context,
				obj.notification, obj.contentTitle, obj.contentText,
				obj.contentInfo, obj.contentView, obj.number, obj.contentIntent,
				obj.fullScreenIntent, obj.largeIcon, obj.progressMax,
				obj.progress, obj.progressIndeterminate, obj.usesChronometer,
				obj.priority, obj.subText);

		// Actions are added in list order.
		Iterator itActions = obj.actions.iterator();
		while (itActions.hasNext()) {
			Action action = (Action) itActions.next();
			api16Builder.addAction(action.icon, action.title, action.actionIntent);
		}

		// At most one style applies. A Style subclass that is none of the three is ignored.
		if (obj.style != null) {
			if (obj.style instanceof BigTextStyle) {
				BigTextStyle bigTextStyle = (BigTextStyle) obj.style;
				api16Builder.setBigText(bigTextStyle.contentTitle,
						bigTextStyle.showSummary, bigTextStyle.summaryText,
						bigTextStyle.bigText);
			} else if (obj.style instanceof InboxStyle) {
				InboxStyle inboxStyle = (InboxStyle) obj.style;
				api16Builder.setInbox(inboxStyle.contentTitle,
						inboxStyle.showSummary, inboxStyle.summaryText,
						inboxStyle.lines);
			} else if (obj.style instanceof BigPictureStyle) {
				BigPictureStyle bigPictureStyle = (BigPictureStyle) obj.style;
				api16Builder.setBigPicture(bigPictureStyle.contentTitle,
						bigPictureStyle.showSummary,
						bigPictureStyle.summaryText,
						bigPictureStyle.bigPicture);
			}
		}

		// Styles must be set before build(), because each platform style attaches to the builder
		// when it is constructed.
		return api16Builder.build();
	}
}
