package com.obvalio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.HeroWidgetIntent;
import com.amazon.device.home.HomeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

//-----------------------------------------------------------------------

public class ObvaLioNotification
{
	// Construction

	public ObvaLioNotification (Context context, int iNativeHandle)
	{
		m_Context = context;

		m_Time = System.currentTimeMillis ();
		m_Text = new String ();
		// An ID of -1 means the notification was never posted, and cancel() then does nothing.
		m_ID = -1;
	}

	// Destruction

	public void destroy ()
	{
	}

	// Operations

	public void cancel ()
	{
		if (m_ID >= 0)
		{
			AlarmManager oAlarmManager = (AlarmManager) m_Context.getSystemService (Context.ALARM_SERVICE);
			// composeIntent rebuilds the same request code, action and data URI. The resulting
			// PendingIntent therefore matches the scheduled one, which lets the alarm be
			// cancelled.
			oAlarmManager.cancel (composeIntent ());

			deleteDatabaseRecord (m_Context, m_ID);
		}
	}

	public String getText ()
	{
		return m_Text;
	}

	public long getTime ()
	{
		return m_Time;
	}

	public void post ()
	{
		// Each post takes a fresh ID. Posting the same object again schedules a second alarm and
		// leaves the first one in place.
		m_ID = m_GlobalID++;

		AlarmManager oAlarmManager = (AlarmManager) m_Context.getSystemService (Context.ALARM_SERVICE);
		oAlarmManager.set (AlarmManager.RTC_WAKEUP, m_Time, composeIntent ());

		insertDatabaseRecord ();
	}

	public void setText (String sText)
	{
		m_Text = sText;
	}

	public void setTime (long iTime)
	{
		m_Time = iTime;
	}

	// Utilities

	PendingIntent composeIntent ()
	{
		// Generate the Android notification for the OS notification viewer and initialize it according to this notification's properties.
		// Clicking the notification relaunches the activity through its content intent.

		Notification oNotification = new Notification ();
		// Sound, vibration and lights all use the system defaults.
		oNotification.defaults = Notification.DEFAULT_ALL;
		oNotification.flags = Notification.FLAG_AUTO_CANCEL;
		oNotification.icon = m_Context.getApplicationInfo ().icon;
		// Using m_ID as the request code keeps each notification's content intent distinct.
		// FLAG_CANCEL_CURRENT replaces any existing intent with the same code.
		oNotification.contentIntent = PendingIntent.getActivity (m_Context, m_ID, ((Activity) m_Context).getIntent (), PendingIntent.FLAG_CANCEL_CURRENT);
		oNotification.when = m_Time;				// make sure we also set 'when' to make it appear correctly in the notification viewer
		oNotification.tickerText = m_Text;

		oNotification.setLatestEventInfo (m_Context, ((Activity) m_Context).getTitle (), m_Text, oNotification.contentIntent);

		// Generate the private intent for the AlarmManager, which will be fired at the appropriate time.

		Intent oIntent = new Intent (m_Context.getPackageName () + ACTION_ID);
		// The data URI makes each broadcast intent distinct for PendingIntent matching. Extras
		// alone would not, since the action is the same for all.
		oIntent.setData (Uri.fromParts ("notify", String.valueOf (m_ID), null));
		oIntent.putExtra ("id", m_ID);
		oIntent.putExtra ("notification", oNotification);

		return PendingIntent.getBroadcast (m_Context, m_ID, oIntent, PendingIntent.FLAG_ONE_SHOT);
	}

	static public Object[] queryScheduledNotifications (Context oContext)
	{
		Vector<Object> oNotifications = new Vector<Object> ();

		SharedPreferences oSharedPreferences = oContext.getSharedPreferences (DATABASE_KEY, 0);

		// The stored list looks like "12:57:". StringTokenizer skips empty tokens, so the trailing
		// separator adds no entry.
		StringTokenizer oTokenizer = new StringTokenizer (oSharedPreferences.getString (DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);

		while (oTokenizer.hasMoreTokens ())
		{
			String sID = oTokenizer.nextToken ();
	
			ObvaLioNotification oNotification = new ObvaLioNotification (oContext, 0);
			// A non-numeric token makes Integer.valueOf throw here.
			oNotification.m_ID = Integer.valueOf (sID);
			oNotification.m_Time = oSharedPreferences.getLong (DATABASE_TOKEN_TIME + sID, oNotification.m_Time);
			oNotification.m_Text = oSharedPreferences.getString (DATABASE_TOKEN_TEXT + sID, oNotification.m_Text);

			oNotifications.add (oNotification);
		}

		return oNotifications.toArray ();
	}

	// Utilities

	static void deleteDatabaseRecord (Context oContext, int iID)
	{
		// Open the database in shared preferences.

		SharedPreferences oDatabase = oContext.getSharedPreferences (DATABASE_KEY, 0);
		SharedPreferences.Editor oEditor = oDatabase.edit ();

		// Delete this notification ID from the global list, by tokenizing.

		String sList = DATABASE_TOKEN_SEPARATOR + oDatabase.getString (DATABASE_TOKEN_LIST, "");
		String sToDelete = DATABASE_TOKEN_SEPARATOR + Integer.toString (iID) + DATABASE_TOKEN_SEPARATOR;

		// Removes every whole "ID:" token from the list string. The leading separator keeps "5:"
		// from matching the end of "15:".
		for (int iIndex; (iIndex = sList.indexOf (sToDelete)) >= 0; )
		{
			sList = sList.substring (0, iIndex) + sList.substring (iIndex + sToDelete.length () - 1);
		}

		// Delete the notification record. Use iID as the unique key for both notifications records and global
		// list elements.

		oEditor.putString (DATABASE_TOKEN_LIST, sList.substring (1));
		oEditor.remove (DATABASE_TOKEN_TIME + iID);
		oEditor.remove (DATABASE_TOKEN_TEXT + iID);
		oEditor.commit ();
	}

	void insertDatabaseRecord ()
	{
		// Open the database in shared preferences.

		SharedPreferences oDatabase = m_Context.getSharedPreferences (DATABASE_KEY, 0);
		SharedPreferences.Editor oEditor = oDatabase.edit ();

		// Append this notification ID to the global list and store its time and text under that ID.

		oEditor.putString (DATABASE_TOKEN_LIST, oDatabase.getString (DATABASE_TOKEN_LIST, "") + m_ID + DATABASE_TOKEN_SEPARATOR);
		oEditor.putLong (DATABASE_TOKEN_TIME + m_ID, m_Time);
		oEditor.putString (DATABASE_TOKEN_TEXT + m_ID, m_Text);
		oEditor.commit ();
	}

	// Members

	protected Context m_Context;

	protected int m_ID;
	protected long m_Time;
	protected String m_Text;

	// Statics

	static protected final String ACTION_ID = ".KD_NOTIFICATION";

	// Maintain a global ID counter seeded from the current time, kept within 10 days in milliseconds
	// so that it fits in an int.

	static protected int m_GlobalID = (int) (System.currentTimeMillis () % 864000000L);

	// Notifications are saved locally in preferences database between runs of the application.

	static protected final String DATABASE_KEY = "notifications";
	static protected final String DATABASE_TOKEN_LIST = "list";					// a list of all notifications scheduled (of type int)
	static protected final String DATABASE_TOKEN_TIME = "time";
	static protected final String DATABASE_TOKEN_TEXT = "text";
	static protected final String DATABASE_TOKEN_SEPARATOR = ":";						// the separator used for var-length fields in the global list above

	// Expose the receiver class to receive notifications from the AlarmManager.

	static public class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			try
			{
				// A separate preferences file holds the recent notification texts for the home
				// widget, joined by "\r".
				SharedPreferences oSharedPreferences = context.getSharedPreferences ("notifications.herowidget", 0);

				List<String> oEntries = new ArrayList<String> ();
				Collections.addAll (oEntries, TextUtils.split (oSharedPreferences.getString ("entries", ""), "\r"));

				String sAction = intent.getAction ();

				if (sAction.equals ("com.amazon.device.home.action.HERO_WIDGET"))
				{
					// Tapping a widget entry removes that entry and launches the app.
					oEntries.remove (intent.getExtras ().get ("com.amazon.device.home.extra.HERO_WIDGET_DATA"));
					context.startActivity (context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ()));
				}
				else if (sAction.equals (context.getPackageName () + ACTION_ID))
				{
					Notification notification = intent.getParcelableExtra ("notification");
			        // Removing before inserting at index 0 moves a repeated text to the top
			        // instead of duplicating it.
			        oEntries.remove (notification.tickerText.toString ());
			        oEntries.add (0, notification.tickerText.toString ());

					// At most 20 entries are kept, and the oldest are dropped from the end.
					while (oEntries.size () > 20)
					{
						oEntries.remove (oEntries.size () - 1);
					}

					int iID = intent.getIntExtra ("id", 0);
					// The record is deleted once the alarm fires, so queryScheduledNotifications
					// lists only pending notifications.
					deleteDatabaseRecord (context, iID);

					NotificationManager oManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
					oManager.notify (iID, notification);
				}

				// For any action, the widget is refreshed and the list rewritten. An unknown
				// action rewrites the list unchanged.
				updateAmazonHomeWidget (context, oEntries);

				oSharedPreferences.edit ().putString ("entries", TextUtils.join ("\r", oEntries)).commit ();
			}
			catch (Throwable e)
			{
				// Every failure is caught and logged, so a bad intent cannot crash the receiver.
				e.printStackTrace ();
			}
		}
	}

	static void updateAmazonHomeWidget (Context context, List<String> oEntries)
	{
		// The home manager is unavailable where the Amazon home API is missing.

		HomeManager homeManager = null;

		try
		{
			// Throwable also covers the class-loading errors raised where the Amazon home API is
			// absent.
			homeManager = HomeManager.getInstance (context);
		}
		catch (Throwable t)
		{
		}

		if (homeManager != null)
		{
			// Compose the list of widget entries.

			List<GroupedListHeroWidget.ListEntry> oListEntries = new ArrayList<GroupedListHeroWidget.ListEntry> ();

			for (String sEntry : oEntries)
			{
				try
				{
					GroupedListHeroWidget.ListEntry oEntry = new GroupedListHeroWidget.ListEntry (context);
					// The text is split at the first newline. "Title\nBody" gives primary "Title"
					// and secondary "Body".
					int iDelimiter = sEntry.indexOf ('\n');

					if (-1 != iDelimiter)
					{
						oEntry.setPrimaryText (sEntry.substring (0, iDelimiter));
						oEntry.setSecondaryText (sEntry.substring (iDelimiter + 1));
					}
					else
					{
						oEntry.setPrimaryText (sEntry);
					}

					oEntry.setVisualStyle (GroupedListHeroWidget.VisualStyle.SIMPLE);
					oEntry.setContentIntent (new HeroWidgetIntent (AlarmReceiver.class.getName (), sEntry));

					oListEntries.add (oEntry);
				}
				catch (Exception e)
				{
					e.printStackTrace ();
					// Stops at the first failing entry. Entries built before it are still
					// published.
					break;
				}
			}

			GroupedListHeroWidget oWidget = new GroupedListHeroWidget ();

			try
			{
				GroupedListHeroWidget.Group oGroup = new GroupedListHeroWidget.Group ();
				oGroup.setListEntries (oListEntries);
				oWidget.addGroup (0, oGroup);
				homeManager.updateWidget (oWidget);
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}
	}
}

//-----------------------------------------------------------------------
