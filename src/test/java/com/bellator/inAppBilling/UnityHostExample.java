/*
 * Plays one game session from start to end with every log line printed: init, the two queries, a
 * cancelled purchase, a consume, then a local notification that is scheduled, fired, shown and
 * tapped. Android's own steps are done by hand through Robolectric shadows: the alarm's
 * PendingIntent is sent, the main looper is idled and the started service is run, and they must
 * happen in that order. Nothing is asserted; the printed lines are the result.
 */
package com.bellator.inAppBilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortalia.localNotificationLibrary.AlarmService;
import org.nortalia.localNotificationLibrary.NotificationService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's C# scripts against the plugin on Android under Robolectric, and prints what
 * the game receives (the "I/Unity:" lines). Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGame() throws Exception {
        // Sends all Log output, the "Unity" lines included, to the console.
        ShadowLog.stream = System.out;
        BellatorMainActivity activity = Robolectric.buildActivity(BellatorMainActivity.class).setup().get();

        activity.inAppInit("base64EncodedPublicKey", false, new String[] {"coins_100", "android.test.purchased"});
        System.out.println("getSkuDetails(coins_100) = " + activity.getSkuDetails("coins_100"));
        System.out.println("getPurchaseTry(coins_100) = " + activity.getPurchaseTry("coins_100"));

        activity.inAppBuyItem("coins_100", "payload");
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("store's purchase screen: " + screen.intent + " request " + screen.requestCode + "; the player closes it");
        // A cancelled screen gives result 1, so the game gets nothing for this purchase.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);

        // Nothing was bought, so, like the second consume in BellatorMainActivityTest, this is
        // expected to answer Result 8.
        activity.inAppConsumeItem("android.test.purchased");

        // The values 10, 0, 0 are seconds, minutes and hours, so the alarm falls due 10 s ahead
        // with request code 0.
        AlarmService.getInstance().alarmServiceStart(activity, 0, "daily_bonus", "Night falls",
                "Waiting For Night Dream", "Your bonus is ready", "", 10, 0, 0);
        // Android's part: the alarm falls due, and the service that AlarmReceiver starts runs.
        shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        // Delivers the fired broadcast to AlarmReceiver, which starts NotificationService.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the started service; building it from that intent runs
        // onStartCommand.
        Robolectric.buildService(NotificationService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getString(Notification.EXTRA_TEXT));

        // The player taps it: the activity opens with the notification's message.
        BellatorMainActivity opened = Robolectric.buildActivity(BellatorMainActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        System.out.println("getMessageFromNotification() = " + opened.getMessageFromNotification());
    }
}
