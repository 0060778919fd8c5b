/*
 * Holds one notification action button: its icon resource, its label and the intent fired when it
 * is tapped.
 */
package com.notification.compat;

import android.app.PendingIntent;

public class Action {
    public int icon;
    public CharSequence title;
    public PendingIntent actionIntent;
}
