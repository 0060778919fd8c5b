/*
 * Chooses once, when the class is loaded, the NotificationImpl that NotificationBuilder.build
 * uses, testing SDK_INT from the newest level down so the first match wins.
 */
package com.notification.compat;

import android.os.Build;

public class NotificationCompat {
	static NotificationImpl impl;
	static {
		int apiVersion = Build.VERSION.SDK_INT;
		if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			impl = new NotificationImplJellyBean();
		} else if (apiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			impl = new NotificationImplIceCreamSandwich();
		} else if (apiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			impl = new NotificationImplHoneycomb();
		} else {
			impl = new NotificationImplBase();
		}
	}

}
