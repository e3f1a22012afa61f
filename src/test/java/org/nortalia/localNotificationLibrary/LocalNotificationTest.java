/*
 * Tests the local notification path from AlarmService through AlarmReceiver and
 * NotificationService to the notification and the activity its tap opens. start schedules an alarm
 * with fixed extras under a given request code. A fired alarm is replayed by sending its
 * PendingIntent and idling the main looper. showNotification then runs the service the receiver
 * started and reads back the notification with id 0.
 */
package org.nortalia.localNotificationLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.bellator.inAppBilling.BellatorMainActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private BellatorMainActivity activity;
    private Application application;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(BellatorMainActivity.class).setup().get();
        application = activity.getApplication();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private void start(int code) {
        // The values 30, 2, 1 are seconds, minutes and hours: 30 + 2·60 + 1·3600 = 3750 s, the
        // delay the first test expects. "chime" is the sound path.
        AlarmService.getInstance().alarmServiceStart(activity, code, "bonus", "ticker", "title", "text", "chime", 30, 2, 1);
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Does Android's part: runs the service that the receiver started, and gives the notification shown. */
    private Notification showNotification() {
        Intent started = shadowOf(application).getNextStartedService();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // The notification is read with id 0 whatever code start used, since start(3) still yields
        // one here.
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void startSchedulesOneRtcAlarmWithTheExtrasAndTheSameCodeReplacesIt() {
        // Taken before start, so the measured delay can only be 3750 s or more.
        long now = Calendar.getInstance().getTimeInMillis();
        start(3);
        // The same request code gives a matching PendingIntent, so the second schedule replaces
        // the first and only one alarm stays.
        start(3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        long ahead = alarm.getTriggerAtMs() - now;
        // 3750_000 ms is 3750 s; the 10 s margin covers the time between now and scheduling.
        assertTrue(String.valueOf(ahead), ahead >= 3750_000 && ahead < 3760_000);
        Intent intent = intentOf(alarm);
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("bonus", intent.getStringExtra("messageFromNotification"));
        assertEquals("ticker", intent.getStringExtra("tickerTitle"));
        assertEquals("title", intent.getStringExtra("contentTitle"));
        assertEquals("text", intent.getStringExtra("notificationContent"));
    }

    @Test
    public void theFiredAlarmShowsTheNotificationWhoseTapOpensTheActivity() throws Exception {
        start(3);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = showNotification();
        assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ticker", notification.tickerText);
        assertNotEquals(0, notification.getSmallIcon().getResId());
        // The default sound is set even though start passed "chime" as the sound path.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BellatorMainActivity.class.getName(), tap.getComponent().getClassName());
        BellatorMainActivity opened = Robolectric.buildActivity(BellatorMainActivity.class, tap).setup().get();
        assertEquals("bonus", opened.getMessageFromNotification());
    }

    @Test
    public void withoutTickerOrSoundTheTitleAndDefaultSoundServeAndWithoutActivityNothingShows() {
        start(3);
        Intent fired = intentOf(alarms.getNextScheduledAlarm());
        // Removing extras from the saved intent and handing it straight to a new AlarmReceiver
        // replays the alarm without the scheduler.
        fired.removeExtra("tickerTitle");
        fired.removeExtra("soundPath");
        new AlarmReceiver().onReceive(application, fired);
        Notification notification = showNotification();
        // Without tickerTitle, the title is used as the ticker.
        assertEquals("title", notification.tickerText);
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);

        // Clears the first notification, so a null below means the second run showed none.
        application.getSystemService(NotificationManager.class).cancelAll();
        fired.removeExtra("activityClass");
        new AlarmReceiver().onReceive(application, fired);
        assertNull(showNotification());
    }

    @Test
    public void stopCancelsTheCodesBelowTheCount() {
        start(0);
        start(1);
        start(2);
        // Stopping with 2 cancels codes 0 and 1, so only code 2 stays scheduled.
        AlarmService.getInstance().alarmServiceStop(activity, 2);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }
}
