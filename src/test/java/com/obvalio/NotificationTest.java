/*
 * Drives ObvaLioNotification from posting to display. post schedules an RTC_WAKEUP alarm and keeps
 * a record that kdQueryScheduledNotifications lists. Firing the alarm's saved intent through the
 * receiver the package manager resolves shows a system notification, drops the record and adds a
 * home-widget entry. A widget tap broadcast removes that entry and opens the app's launch
 * activity.
 */
package com.obvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.home.GroupedListHeroWidget.ListEntry;
import com.amazon.device.home.HomeManager;

import engine.Engine;
import engine.ShadowObvaLioContext;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * A fixed trigger time in milliseconds, compared exactly with the alarm and with the stored
	 * record.
	 */
	private static final long TIME = 4102444800000L;
	private Application app;
	private ObvaLioContext context;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		Engine.reset();
		// Building the activity creates the context that is read through
		// ShadowObvaLioContext.current.
		Robolectric.buildActivity(ObvaLioActivity.class).setup();
		context = ShadowObvaLioContext.current;
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ObvaLioNotification post(String text) {
		ObvaLioNotification notification = context.kdCreateNotification(1);
		notification.setText(text);
		notification.setTime(TIME);
		notification.post();
		return notification;
	}

	// Robolectric registers manifest receivers by action only, so a broadcast with data (notify:ID) reaches
	// none: deliver it as the system would, to the receiver that the package manager resolves it to.
	private void deliver(Intent intent) throws Exception {
		// Takes the first resolved receiver and creates it with its no-argument constructor.
		String receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
	}

	private void fire(ScheduledAlarm alarm) throws Exception {
		// The PendingIntent's saved intent is the broadcast the alarm would send.
		deliver(shadowOf(alarm.operation).getSavedIntent());
	}

	private List<ListEntry> widget() {
		return HomeManager.getInstance(app).getWidget().getGroup(0).getListEntries();
	}

	@Test
	public void postFiresShowsAndWidgetTapOpensApp() throws Exception {
		ObvaLioNotification posted = post("Title\nBody");
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(TIME, alarm.triggerAtTime);
		ObvaLioNotification pending = (ObvaLioNotification) context.kdQueryScheduledNotifications()[0];
		assertEquals(posted.m_ID, pending.m_ID);
		assertEquals(TIME, pending.getTime());
		assertEquals("Title\nBody", pending.getText());

		// After firing, the notification with the same m_ID shows the text, the activity title and
		// R.drawable.icon, and the scheduled list is empty.
		fire(alarm);
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(posted.m_ID);
		assertEquals("Title\nBody", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(context.getActivity().getTitle().toString(), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.icon, shown.icon);
		assertEquals(0, context.kdQueryScheduledNotifications().length);
		ListEntry entry = widget().get(0);
		// The text is split at the newline: "Title" is the primary text and "Body" the secondary.
		assertEquals("Title", entry.getPrimaryText());
		assertEquals("Body", entry.getSecondaryText());

		// The tap broadcast carries the entry's text. Handling it empties the widget list and
		// starts the app's launch activity.
		deliver(new Intent("com.amazon.device.home.action.HERO_WIDGET").putExtra("com.amazon.device.home.extra.HERO_WIDGET_DATA", "Title\nBody"));
		assertEquals(0, widget().size());
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void cancelRemovesOnlyItsAlarmAndRecord() {
		// Setting m_GlobalID before each post keeps the two notifications apart, so cancelling the
		// first must leave exactly one alarm and one record, those of "fifteen".
		ObvaLioNotification.m_GlobalID = 5;
		ObvaLioNotification cancelled = post("five");
		ObvaLioNotification.m_GlobalID = 15;
		post("fifteen");
		cancelled.cancel();
		assertEquals(1, alarms.getScheduledAlarms().size());
		Object[] pending = context.kdQueryScheduledNotifications();
		assertEquals(1, pending.length);
		assertEquals("fifteen", ((ObvaLioNotification) pending[0]).getText());
	}

	@Test
	public void widgetListIsNewestFirstWithoutRepeatsAndAtMost20() throws Exception {
		// Posting "a" again moves it to the front instead of adding a repeat, so a, b, a leaves
		// two entries. Single-line text has no secondary text.
		String[] texts = { "a", "b", "a" };
		for (String text : texts) {
			post(text);
			fire(alarms.getNextScheduledAlarm());
		}
		assertEquals(2, widget().size());
		assertEquals("a", widget().get(0).getPrimaryText());
		assertNull(widget().get(0).getSecondaryText());
		// Twenty more entries push out the older ones. The list stays at 20 with the newest, t19,
		// first and t0 last.
		for (int i = 0; i < 20; i++) {
			post("t" + i);
			fire(alarms.getNextScheduledAlarm());
		}
		assertEquals(20, widget().size());
		assertEquals("t19", widget().get(0).getPrimaryText());
		assertEquals("t0", widget().get(19).getPrimaryText());
	}
}
