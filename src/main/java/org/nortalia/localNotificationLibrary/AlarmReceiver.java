/*
 * Receives the alarm broadcast and forwards its extras to NotificationService by starting the
 * service with a new Intent; only extras present on the incoming Intent are copied.
 */
package org.nortalia.localNotificationLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Any exception is logged, and a broken broadcast ends without a notification.
        try{
			this.sendNotification(context, intent);
        }
        catch(Exception e) {
            Log.e("AlarmReceiver", "error receiving broadcast", e);
        }
	}

    private void sendNotification(Context context, Intent intent){
        Intent i = new Intent(context, NotificationService.class);
        // The content title also fills tickerTitle, so the ticker defaults to it; a tickerTitle
        // extra, copied next, overrides that copy.
        if(intent.hasExtra("contentTitle")) {
            i.putExtra("contentTitle", intent.getStringExtra("contentTitle"));
            i.putExtra("tickerTitle", intent.getStringExtra("contentTitle"));
        }
        if(intent.hasExtra("tickerTitle"))
            i.putExtra("tickerTitle", intent.getStringExtra("tickerTitle"));
        if(intent.hasExtra("notificationContent"))
            i.putExtra("notificationContent", intent.getStringExtra("notificationContent"));
        // This Bundle holds the ActivityClassHolder that NotificationService needs to build the
        // tap target, so it is passed on unchanged.
        if(intent.hasExtra("activityClass"))
            i.putExtra("activityClass", intent.getBundleExtra("activityClass"));
        if(intent.hasExtra("soundPath"))
            i.putExtra("soundPath", intent.getStringExtra("soundPath"));
        if(intent.hasExtra("messageFromNotification"))
            i.putExtra("messageFromNotification", intent.getStringExtra("messageFromNotification"));
        // Runs inside the try in onReceive, so a failure here is logged there.
        context.startService(i);
    }
}
