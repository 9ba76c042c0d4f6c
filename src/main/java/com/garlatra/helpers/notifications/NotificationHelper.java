package com.garlatra.helpers.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.garlatra.data.model.notification.VerseNotification;
import com.garlatra.data.model.settings.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Schedules the saved verse notifications with the AlarmManager. Each alarm reaches
 * NotificationReceiver, which posts the notification.
 */
public class NotificationHelper {

	public static final String EXTRA_NOTIFICATION = "SPK_EXTRA_NOTIFICATION";
	private static final String PREFS_DAILY_NOTIFICATION_ADDED = "PREFS_DAILY_NOTIFICATION_ADDED";

	/** The daily verse: Genesis 1:1, at 8:00. */
	private static final int DAILY_WRITER_ID = 1;
	private static final int DAILY_CHAPTER_ID = 1;
	private static final int DAILY_VERSE_ID = 1;
	private static final int DAILY_HOUR = 8;

	/**
	 * Schedules every notification saved in Settings. Nothing is saved before the first call of
	 * addDailyNotificationToList.
	 */
	public static void loadNotifications(Context context) {
		List<VerseNotification> notifications = Settings.getInstance().getNotifications(context);
		if (notifications == null) {
			return;
		}
		for (int index = 0; index < notifications.size(); index++) {
			scheduleNotification(context, notifications.get(index), index);
		}
		Log.i("NotificationHelper.loadNotifications()", "Scheduled notifications: " + notifications.size());
	}

	/**
	 * Adds the daily verse notification to the saved list, saves and schedules it. Runs once: later
	 * calls leave the list as it is.
	 */
	public static void addDailyNotificationToList(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Settings.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREFS_DAILY_NOTIFICATION_ADDED, false)) {
			return;
		}

		List<VerseNotification> notifications = Settings.getInstance().getNotifications(context);
		if (notifications == null) {
			notifications = new ArrayList<>();
		}

		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, DAILY_HOUR);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);

		VerseNotification daily = new VerseNotification(DAILY_WRITER_ID, DAILY_CHAPTER_ID, DAILY_VERSE_ID, time.getTimeInMillis());
		notifications.add(daily);
		Settings.getInstance().setNotifications(context, notifications);
		prefs.edit().putBoolean(PREFS_DAILY_NOTIFICATION_ADDED, true).commit();

		scheduleNotification(context, daily, notifications.size() - 1);
	}

	/**
	 * A daily alarm at the notification's time of day, from its next occurrence on. The index in the
	 * saved list tells the alarms apart, so scheduling again replaces the earlier alarm.
	 */
	private static void scheduleNotification(Context context, VerseNotification notification, int index) {
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra(EXTRA_NOTIFICATION, notification);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index, intent, pendingIntentFlags());

		long triggerAt = notification.getTime();
		long now = System.currentTimeMillis();
		while (triggerAt < now) {
			triggerAt += AlarmManager.INTERVAL_DAY;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	/**
	 * Newer systems require pending intents to say whether they may be changed; these never are.
	 */
	static int pendingIntentFlags() {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}
}
