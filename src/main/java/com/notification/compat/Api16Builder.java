/*
 * Turns the values gathered for one notification into a platform Notification through
 * Notification.Builder, which needs Jelly Bean or later. The constructor copies everything in one
 * chain, reading icon, sound, lights, flags and the delete intent from a prepared Notification and
 * taking the rest as arguments. After it, addAction may be called any number of times and a style
 * may be applied, and build comes last. Each style object is created around the shared builder,
 * which attaches it, so no reference to it is kept here.
 */
package com.notification.compat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class Api16Builder {
    private Notification.Builder builder;

    public Api16Builder(Context context, Notification notification, CharSequence title, CharSequence message, CharSequence subtitle, RemoteViews remoteView, int number, PendingIntent contentIntent, PendingIntent fullScreenIntent, Bitmap largeIcon, int max, int progress, boolean indeterminate, boolean chronometer, int priority, CharSequence subText) {
        // Flag bits become booleans: a notification with FLAG_AUTO_CANCEL | FLAG_ONGOING_EVENT
        // gives setAutoCancel(true), setOngoing(true) and setOnlyAlertOnce(false).
        // FLAG_HIGH_PRIORITY doubles as the high-priority switch for the full-screen intent. The
        // content view comes from notification.contentView, while the remoteView argument is used
        // only as the ticker view.
        builder = new Notification.Builder(context).setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, remoteView).setSound(notification.sound, notification.audioStreamType).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(title).setContentText(message).setSubText(subText).setContentInfo(subtitle).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon(largeIcon).setNumber(number).setUsesChronometer(chronometer).setPriority(priority).setProgress(max, progress, indeterminate);
    }

    public Notification build() {
        return builder.build();
    }

    /**
     * Actions are appended to the builder in the order this is called.
     */
    public void addAction(int res, CharSequence title, PendingIntent contentIntent) {
        builder.addAction(res, title, contentIntent);
    }

    public void setBigPicture(CharSequence title, boolean showSummary, CharSequence summaryText, Bitmap bitmap) {
        // Constructing the style with the builder attaches it, so the title, picture and summary
        // set below take effect without further calls.
        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
        bigPictureStyle.setBigContentTitle(title).bigPicture(bitmap);
        // The summary line is set only when showSummary is true; otherwise summaryText is ignored.
        if (showSummary) {
            bigPictureStyle.setSummaryText(summaryText);
        }
    }

    public void setBigText(CharSequence title, boolean showSummary, CharSequence summaryText, CharSequence bigText) {
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
        bigTextStyle.setBigContentTitle(title).bigText(bigText);
        if (showSummary) {
            bigTextStyle.setSummaryText(summaryText);
        }
    }

    public void setInbox(CharSequence title, boolean showSummary, CharSequence summaryText, ArrayList lines) {
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
        inboxStyle.setBigContentTitle(title);
        if (showSummary) {
            inboxStyle.setSummaryText(summaryText);
        }
        // Each element is cast to CharSequence, so a list holding anything else throws
        // ClassCastException here; an empty list yields an inbox with only the title.
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            CharSequence line = (CharSequence) iterator.next();
            inboxStyle.addLine(line);
        }
    }
}
