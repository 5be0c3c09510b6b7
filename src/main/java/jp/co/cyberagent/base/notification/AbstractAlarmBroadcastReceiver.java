package jp.co.cyberagent.base.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * A receiver that an alarm wakes: one pending alarm at a time, for an intent to its own class.
 */
public abstract class AbstractAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * Wakes the device at time (epoch milliseconds) to broadcast intent; replaces a pending alarm.
	 */
	protected void setAlarm(Context context, long time, Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}

	public void cancelAlarm(Context context) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT);
		getAlarmManager(context).cancel(pendingIntent);
		pendingIntent.cancel();
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
