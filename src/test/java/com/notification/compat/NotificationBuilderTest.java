/*
 * Checks under Robolectric that NotificationBuilder output carries title, text, ticker and both
 * icons, both at the running platform level with a big-text style and through the Honeycomb and
 * Ice Cream Sandwich implementations called directly. Each test starts from a reset Engine and the
 * same builder.
 */
package com.notification.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.graphics.Bitmap;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {
	private NotificationBuilder builder;

	@Before
	public void setUp() {
		Engine.reset();
		// A 4 by 4 bitmap is enough for assertBuilt to find a large icon.
		builder = new NotificationBuilder(RuntimeEnvironment.getApplication()).setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("Title").setContentText("Text").setTicker("Ticker")
				.setLargeIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	private void assertBuilt(Notification notification) {
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("Ticker", notification.tickerText);
		// The small icon is checked by resource ID through the Icon the platform builder made.
		assertEquals(android.R.drawable.stat_notify_chat, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
	}

	@Test
	public void buildsOnRunningLevelWithBigTextStyle() {
		builder.setStyle(new BigTextStyle().setBigText("Big"));
		Notification notification = builder.build();
		assertBuilt(notification);
		assertEquals("Big", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
	}

	@Test
	public void olderImplementationsBuildWhenChosen() {
		assertBuilt(new NotificationImplHoneycomb().build(builder));
		// Fields are set directly; the Ice Cream Sandwich build passes them to setProgress, so 3
		// of 10 lands in EXTRA_PROGRESS.
		builder.progressMax = 10;
		builder.progress = 3;
		Notification notification = new NotificationImplIceCreamSandwich().build(builder);
		assertBuilt(notification);
		assertEquals(3, notification.extras.getInt(Notification.EXTRA_PROGRESS));
	}
}
