/*
 * Schedules a notification for later by packing it into an explicit intent aimed at this receiver
 * and handing that intent to the parent's setAlarm. When the alarm fires, onReceive unpacks the
 * notification and starts NotificationIntentService through startWakefulService, and that service
 * displays it.
 */
package jp.co.cyberagent.base.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationAlarmBroadcastReceiver extends AbstractAlarmBroadcastReceiver {
    private static final String EXTRA_NOTIFICATION = "extra_notification";
    private static final String TAG = NotificationAlarmBroadcastReceiver.class.getSimpleName();

    /**
     * Returns a fresh instance on every call. The scheduling and cancelling shown here read no
     * instance fields.
     */
    public static NotificationAlarmBroadcastReceiver to() {
        return new NotificationAlarmBroadcastReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive context=" + context.toString() + ", intent=" + intent.toString());
        Bundle data = intent.getExtras();
        Notification notification = data.getParcelable(EXTRA_NOTIFICATION);
        startWakefulService(context, NotificationIntentService.createIntent(context, notification));
    }

    public void notifyAt(Context context, Notification notification, long notifyTime) {
        setAlarm(context, notifyTime, createIntent(context, notification));
    }

    private Intent createIntent(Context context, Notification notification) {
        // Using getClass() keeps the target on the runtime class, so a subclass receives its own
        // alarms.
        Intent intent = new Intent(context, getClass());
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        return intent;
    }
}
