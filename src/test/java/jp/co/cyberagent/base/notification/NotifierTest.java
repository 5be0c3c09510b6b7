/*
 * Checks local notifications end to end: Bridge.registerLocalNotification schedules an alarm,
 * firing it starts NotificationIntentService, which posts the notification, and the cancel calls
 * clear shown and pending ones. setUp resets, starts the SDK with Notifier in the product
 * environment, gives Bridge the application, and takes the alarm and notification managers. Each
 * test grants or denies WAKE_LOCK before registering, because registration is refused without it.
 */
package jp.co.cyberagent.base.notification;

import static jp.co.cyberagent.base.TestSupport.context;
import static jp.co.cyberagent.base.TestSupport.newProcess;
import static jp.co.cyberagent.base.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.cyberagent.base.Base;
import jp.co.cyberagent.base.TestSupport.Answer;
import jp.co.cyberagent.base.bridge.Bridge;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    /**
     * Trigger time in epoch milliseconds passed to registration and expected back unchanged on the
     * scheduled alarm.
     */
    private static final long AT = 4102444800000L;

    private final Application application = (Application) context();
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        newProcess();
        start(Base.Environment.PRODUCT, Notifier.create());
        Bridge.setContext(application);
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Answer register() throws Exception {
        Answer answer = new Answer();
        // Call id 1, the trigger time, title, text, a platform icon and null for the argument
        // after the icon; the answer's result is read as an int id in the tests.
        Bridge.registerLocalNotification(1, application, AT, "Title", "Message", android.R.drawable.ic_dialog_info, null, answer);
        return answer.await();
    }

    /**
     * Fires the pending alarm as the system does, then runs the service its receiver started with
     * the intent parceled, as it reaches a service from the system.
     */
    private void fireAlarm() throws Exception {
        // Sending the alarm's PendingIntent delivers its broadcast, and idling the main looper
        // lets the receiver run and start the service.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is written to a Parcel and read back from position 0, so the service
        // gets a parceled copy rather than the original object.
        Parcel parcel = Parcel.obtain();
        shadowOf(application).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent started = Intent.CREATOR.createFromParcel(parcel);
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        // The service is created and onHandleIntent is called directly on the test thread, so the
        // notification is posted before this method returns.
        Robolectric.buildService(NotificationIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void notificationIsShownWhenItsAlarmFires() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.WAKE_LOCK);
        Answer answer = register();
        assertNull(answer.error);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm wakes the device and fires at exactly AT.
        assertEquals(AT, alarm.getTriggerAtMs());

        fireAlarm();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", shown.extras.getString(Notification.EXTRA_TEXT));
        // The result is the notification id as a decimal string; cancelling that id removes the
        // shown notification.
        Notifier.to().cancelShownNotification(Integer.parseInt(answer.result));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withoutWakeLockNothingIsScheduled() throws Exception {
        shadowOf(application).denyPermissions(Manifest.permission.WAKE_LOCK);
        assertEquals("{\"domain\":\"localhost\",\"code\":403,\"message\":\"permission.not.granted\"}", register().error);
        // Refused registration leaves no alarm behind.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelRemovesShownAndPendingNotifications() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.WAKE_LOCK);
        register();
        fireAlarm();
        // The second registration gets a new id, so cancelling it leaves the first, already shown
        // notification; cancelAllLocalNotification then clears that and the pending alarm.
        Notifier.to().cancelShownNotification(Integer.parseInt(register().result));
        assertEquals(1, shadowOf(notifications).size());
        Bridge.cancelAllLocalNotification();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
