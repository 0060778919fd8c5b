/*
 * Base for expanded styles, holding the shared title and summary and a two-way link with its
 * NotificationBuilder.
 */
package com.notification.compat;

public abstract class Style {
	CharSequence contentTitle;
	CharSequence summaryText;
	boolean showSummary = false;

	NotificationBuilder builder;

	public void setBuilder(NotificationBuilder builder) {
		if (this.builder != builder) {
			this.builder = builder;
			if (this.builder != null) {
				this.builder.setStyle(this);
			}
		}
	}
}
