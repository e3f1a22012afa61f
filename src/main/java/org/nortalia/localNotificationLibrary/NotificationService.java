/*
 * Posts one notification for each start, built from the extras forwarded by AlarmReceiver; tapping
 * it opens the activity class carried in the activityClass Bundle. onStart runs sendNotification,
 * logs any exception, then calls stopSelf for that startId, so the service stops even when posting
 * fails. Missing string extras fall back to empty strings, and the ticker falls back to the
 * content title.
 */
package org.nortalia.localNotificationLibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class NotificationService extends Service {
	public IBinder onBind(Intent intent)
    {
        return null;    
    }
 
    public void onCreate()
    {
        super.onCreate();
    }
 
    public void onStart(Intent intent, int startId)
    {
        try{
			this.sendNotification(intent, startId);
        }
        catch(Exception e) {
            Log.e("NotificationService", "error in NotificationService", e);
        }
        stopSelf(startId);
    }
 
    /**
     * A missing "activityClass" Bundle or holder raises an exception that onStart logs, so no
     * notification is shown.
     */
    private void sendNotification(Intent intent, int startId) throws  NullPointerException{
        Bundle extras = intent.getBundleExtra("activityClass");
        // The unpacked Class is the activity launched when the notification is tapped.
        Class activityClass = ((ActivityClassHolder)extras.getParcelable("class")).getActivityClass();

        String contentTitle = "";
        String tickerTitle = "";
        if(intent.hasExtra("contentTitle")) {
            contentTitle = intent.getStringExtra("contentTitle");
            tickerTitle = contentTitle;
        }
        // Checked after contentTitle so an explicit ticker overrides the copy made above.
        if(intent.hasExtra("tickerTitle"))
            tickerTitle = intent.getStringExtra("tickerTitle");
        String messageFromNotification = "";
        if(intent.hasExtra("messageFromNotification"))
            messageFromNotification = intent.getStringExtra("messageFromNotification");
        String notificationContent = "";
        if(intent.hasExtra("notificationContent"))
            notificationContent = intent.getStringExtra("notificationContent");
        String soundPath = "";
        if(intent.hasExtra("soundPath"))
            soundPath = intent.getStringExtra("soundPath");
        
        super.onStart(intent, startId);
               
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
 
		Intent resultIntent = new Intent(this.getApplicationContext(), activityClass);
		// With CLEAR_TOP and SINGLE_TOP, an existing instance of the activity in the task has the
		// activities above it cleared and receives this intent, instead of a new instance being
		// stacked.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("messageFromNotification", messageFromNotification);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are replaced by the latest messageFromNotification.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Resources resources = this.getApplicationContext().getResources();
		// The small icon is looked up by the name app_icon among the app's drawables;
		// getIdentifier returns 0 when no such resource exists.
		Notification.Builder notificationBuilder = new Notification.Builder(
				this.getApplicationContext())
				.setContentIntent(pendingIntent)
				.setSmallIcon(resources.getIdentifier("app_icon", "drawable", getPackageName()))
				.setTicker(tickerTitle)
				.setContentTitle(contentTitle)
				.setContentText(notificationContent);

        Notification notification = notificationBuilder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // An empty path, which AlarmService sets when no raw sound matched the name, selects the
        // default sound; otherwise the stored resource URI is played.
        if(soundPath == null || soundPath.equals("")){
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        else{
            notification.sound = Uri.parse(soundPath);
        }
		// The fixed id 0 makes each new notification replace one still shown instead of adding
		// another.
		notificationManager.notify(0, notification);
    }
 
    public void onDestroy()
    {
        super.onDestroy();
    }    
}
