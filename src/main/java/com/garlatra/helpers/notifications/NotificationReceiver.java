/*
 * Turns each verse alarm into a posted notification. It reads the VerseNotification from the
 * alarm's intent, looks up the book name and verse text through DBHandler, and builds a tap action
 * that reopens MainActivity with the same VerseNotification. The id derived from writer, chapter
 * and verse also serves as the pending intent's request code, so each verse keeps its own tap
 * action.
 */
package com.garlatra.helpers.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.garlatra.R;
import com.garlatra.activities.MainActivity;
import com.garlatra.data.model.notification.VerseNotification;
import com.garlatra.handlers.DBHandler;

import java.util.Locale;

/**
 * Receives the alarms NotificationHelper schedules and posts the verse as a notification. Tapping
 * it opens MainActivity at that verse.
 */
public class NotificationReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "verse_notifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra is the one NotificationHelper.scheduleNotification put into the alarm's
		// intent; the cast needs it to be a VerseNotification.
		VerseNotification verseNotification = (VerseNotification) intent.getSerializableExtra(NotificationHelper.EXTRA_NOTIFICATION);
		int writerId = verseNotification.getWriterId();
		int chapterId = verseNotification.getChapterId();
		int verseId = verseNotification.getVerseId();

		DBHandler dbHandler = DBHandler.getInstance();
		// For writer 1, chapter 1, verse 1 the title is the book name followed by 1:1.
		String title = String.format(Locale.getDefault(), "%s %d:%d", dbHandler.getBookName(context, writerId), chapterId, verseId);
		String text = dbHandler.getStrippedVerse(context, writerId, chapterId, verseId);

		// One notification per verse: a verse fired again replaces its earlier notification.
		int notificationId = (writerId * 1000 + chapterId) * 1000 + verseId;

		Intent openIntent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP brings an
		// existing MainActivity forward and closes the activities above it.
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		openIntent.putExtra(NotificationHelper.EXTRA_NOTIFICATION, verseNotification);
		// For writer 1, chapter 1, verse 1 the request code is (1 * 1000 + 1) * 1000 + 1 =
		// 1001001, so FLAG_UPDATE_CURRENT only refreshes the extras of that same verse's intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, openIntent, NotificationHelper.pendingIntentFlags());

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later need a channel to show a notification; creating the same channel
			// id on each alarm does not add a second channel.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Auto-cancel removes the notification once it is tapped.
		builder.setSmallIcon(R.drawable.ic_home_newlife)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		notificationManager.notify(notificationId, builder.build());
		Log.i("NotificationReceiver.onReceive()", "Posted notification: " + title);
	}
}
