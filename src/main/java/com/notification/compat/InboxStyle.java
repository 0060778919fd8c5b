/*
 * Style whose lines list must hold CharSequence entries, since Api16Builder casts each one.
 */
package com.notification.compat;

import java.util.ArrayList;

public class InboxStyle extends Style {
	ArrayList lines = new ArrayList();
}
