/*
 * Style carrying the long text shown when the notification expands.
 */
package com.notification.compat;

public class BigTextStyle extends Style {
	CharSequence bigText;

	public BigTextStyle setBigText(CharSequence charSequence) {
		this.bigText = charSequence;
		return this;
	}
}
