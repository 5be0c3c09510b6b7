/*
 * Shows a notification delivered in an intent's extras, running on IntentService's worker thread.
 * It then calls completeWakefulIntent to tell NotificationAlarmBroadcastReceiver that the work
 * started in its onReceive has finished. The manager is obtained in onCreate, which runs before
 * any call to onHandleIntent.
 */
package jp.co.cyberagent.base.notification;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

public class NotificationIntentService extends IntentService {
    private static final String EXTRA_NOTIFICATION = "extra_notification";
    /**
     * This key is package-private so that Notifier can store the notification id under the same
     * key that is read back here.
     */
    static final String EXTRA_ID = "extra_id";
    private static final String TAG = NotificationIntentService.class.getSimpleName();
    private NotificationManagerCompat mNotificationManager;

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * Wraps the notification under EXTRA_NOTIFICATION, which is the key showNotification reads
     * back.
     */
    static Intent createIntent(Context context, Notification notification) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        return intent;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "NotificationIntentService.onCreate");
        super.onCreate();
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "NotificationIntentService.onHandleIntent " + intent.toString());
        try {
            showNotification(intent.getExtras());
        } finally {
            NotificationAlarmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NotificationIntentService.onDestroy");
        super.onDestroy();
    }

    private void showNotification(Bundle bundle) {
        // Intents without extras or without a notification are ignored. If no id was stored,
        // getInt returns 0 as the id.
        if (bundle != null) {
            Notification notification = bundle.getParcelable(EXTRA_NOTIFICATION);
            if (notification != null) {
                // The id is the one Notifier handed to its caller, kept in the extras.
                mNotificationManager.notify(NotificationCompat.getExtras(notification).getInt(EXTRA_ID), notification);
            }
        }
    }
}
