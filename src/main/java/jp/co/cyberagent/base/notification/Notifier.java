/*
 * Builds local notifications and schedules them through NotificationAlarmBroadcastReceiver, which
 * later hands them to NotificationIntentService for display. sendNotification checks the wake-lock
 * permission, fills a builder with package-name defaults and overrides those with the given title
 * and message. It then stamps an id into the notification's extras and reports that id through the
 * callback. The cancel methods use the manager set in onStart, so onStart must have run before
 * they are called.
 */
package jp.co.cyberagent.base.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Date;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.Callback;
import jp.co.cyberagent.base.Plugin;
import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.AsyncException;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.util.BLog;

public class Notifier extends Plugin {
	private static final String TAG = Notifier.class.getSimpleName();
	private NotificationManagerCompat mNotificationManager;

	private Notifier() {
	}

	/**
	 * Returns the plugin instance looked up for this class. By contrast, create always builds a
	 * new one.
	 */
	@NonNull
	public static Notifier to() {
		return getPlugin(Notifier.class);
	}

	@NonNull
	public static Notifier create() {
		return new Notifier();
	}

	/**
	 * Applies title, text and an optional activity launch intent to the builder.
	 */
	private static void appendElements(NotificationCompat.Builder builder,
	                                   Context context,
	                                   Activity activity,
	                                   String title,
	                                   String message) {
		// Empty or null strings keep the builder's defaults. For example, a null title leaves the
		// ticker and the title as the package name set by newBuilder.
		if (!TextUtils.isEmpty(title)) {
			builder.setTicker(title);
			builder.setContentTitle(title);
		}

		if (!TextUtils.isEmpty(message)) {
			builder.setContentText(message);
		}

		if (activity != null) {
			// Only the activity's class is used. NEW_TASK is needed because the intent is started
			// from the application context rather than from an activity. FLAG_CANCEL_CURRENT with
			// request code 0 replaces any earlier PendingIntent for the same activity intent.
			Intent activityIntent = new Intent(context, activity.getClass());
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(pendingIntent);
		}
	}

	@NonNull
	@Override
	protected Async<Void, AsyncException> onStart(Context context, Base base) {
		mNotificationManager = NotificationManagerCompat.from(context);
		return super.onStart(context, base);
	}

	public void sendNotification(@NonNull Context context,
			Date date,
			String title,
			String message,
			@DrawableRes int smallIcon,
			Activity activity,
			Callback<Integer, ApiException> callback) {
		BLog.d(TAG, "sendNotification date=" + date + ", context=" + context.toString() +
				", activity=" + activity);

		// Without WAKE_LOCK nothing is scheduled, and the callback receives an ApiException with
		// HTTP 403.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
			callback(callback, Either.<Integer, ApiException>left(
					new ApiException(HttpURLConnection.HTTP_FORBIDDEN, "permission.not.granted", "localhost")));
		} else {
			Context applicationContext = context.getApplicationContext();
			NotificationCompat.Builder builder = newBuilder(applicationContext, smallIcon);
			appendElements(builder, applicationContext, activity, title, message);
			sendNotification(applicationContext, builder.build(), date, callback);
		}
	}

	public void cancelAllShownNotification() {
		mNotificationManager.cancelAll();
	}

	/**
	 * Takes the id returned through sendNotification's callback, which is the id the service
	 * passes to notify.
	 */
	public void cancelShownNotification(int id) {
		mNotificationManager.cancel(id);
	}

	public void cancelSendingNotification(Context context) {
		NotificationAlarmBroadcastReceiver.to().cancelAlarm(context);
	}

	private void sendNotification(Context context,
			Notification notification,
			Date date,
			Callback<Integer, ApiException> callback) {
		// date.getTime() gives the alarm time in epoch milliseconds.
		long notifyTime = date.getTime();
		// The id travels in the notification's extras, as the service shows an unparceled copy.
		int id = notification.hashCode();
		NotificationCompat.getExtras(notification).putInt(NotificationIntentService.EXTRA_ID, id);
		NotificationAlarmBroadcastReceiver.to().notifyAt(context, notification, notifyTime);
		// The callback receives the id immediately, when the notification is scheduled, not when
		// it is shown.
		callback(callback, Either.<Integer, ApiException>right(id));
	}

	/**
	 * Every text field defaults to the package name, and auto-cancel removes the notification when
	 * it is tapped.
	 */
	private NotificationCompat.Builder newBuilder(@NonNull Context context, @DrawableRes int icon) {
		return new NotificationCompat.Builder(context)
				.setTicker(context.getPackageName())
				.setContentTitle(context.getPackageName())
				.setContentText(context.getPackageName())
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOngoing(false)
				.setSmallIcon(icon);
	}
}
