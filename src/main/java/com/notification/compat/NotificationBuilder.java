/*
 * Collects notification settings and hands them to the version-specific implementation chosen in
 * NotificationCompat. The icon, timestamp and ticker go straight into a Notification object
 * created up front; the other values wait in fields that the implementations read directly when
 * build is called. Setters return this, so calls can be chained.
 */
package com.notification.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class NotificationBuilder {
	Notification notification;
	Context context;

	CharSequence contentTitle;
	CharSequence contentText;
	CharSequence contentInfo;
	CharSequence subText;
	PendingIntent contentIntent;

	int priority;
	RemoteViews contentView;
	Bitmap largeIcon;
	int number;
	PendingIntent fullScreenIntent;
	ArrayList actions = new ArrayList();

	boolean usesChronometer;
	int progressMax;
	int progress;
	boolean progressIndeterminate;

	Style style;

	public NotificationBuilder(Context context) {
		this.context = context;

		// Starting from a fresh Notification with when set to now means an unset timestamp still
		// shows the creation time.
		notification = new Notification();
		notification.when = System.currentTimeMillis();
		// The default stream is used unless it is changed later.
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		priority = Notification.PRIORITY_DEFAULT;
	}

	public Notification build() {
		return NotificationCompat.impl.build(this);
	}

	public NotificationBuilder setSmallIcon(int iconRes) {
		notification.icon = iconRes;
		return this;
	}

	public NotificationBuilder setWhen(long timeStamp) {
		notification.when = timeStamp;
		return this;
	}

	public NotificationBuilder setLargeIcon(Bitmap bitmap) {
		this.largeIcon = bitmap;
		return this;
	}

	public NotificationBuilder setStyle(Style style) {
		// Style.setBuilder calls back into setStyle; the identity check here and in setBuilder
		// ends that loop after one round trip. Passing null clears the style without touching the
		// old style's builder link.
		if (this.style != style) {
			this.style = style;
			if (this.style != null) {
				this.style.setBuilder(this);
			}
		}
		return this;
	}

	public NotificationBuilder setContentTitle(CharSequence title) {
		this.contentTitle = title;
		return this;
	}

	public NotificationBuilder setContentText(CharSequence text) {
		this.contentText = text;
		return this;
	}

	public NotificationBuilder setTicker(CharSequence tickerText) {
		notification.tickerText = tickerText;
		return this;
	}

}
