package org.nortalia.localNotificationLibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class AlarmService {
    private Context context;
    public static AlarmService instance;

    private PendingIntent mAlarmSender;
    
    /**
     * Lazily created shared instance. It holds the last Context and PendingIntent that were used.
     */
    public static AlarmService getInstance() {
        if(instance == null)
            instance = new AlarmService();
        return instance;
    }

    /**
     * Set alarm with notification data
     *
     * @param context to access to Android system functionalities
     * @param alarmRequestCode a code to identify each alarm
     * @param messageFromNotification a code to send to notification activity
     * @param tickerTitle the notification title to be shown in the status bar
     * @param contentTitle the notification title to be shown in the pop-up
     * @param notificationContent the notification message
     * @param soundName a name of a raw sound resource
     * @param seconds time to show notification after X seconds
     * @param minutes time to show notification after X minutes
     * @param hours time to show notification after X hours
     */
	public void alarmServiceStart(Context context, 
			int alarmRequestCode, String messageFromNotification, 
			String tickerTitle, String contentTitle, String notificationContent, 
			String soundName, 
			int seconds, int minutes, int hours) {
		this.context = context;
		Intent alarmIntent = new Intent(this.context, AlarmReceiver.class);
		alarmIntent.putExtra("contentTitle", contentTitle);
		alarmIntent.putExtra("tickerTitle", tickerTitle);
		alarmIntent.putExtra("notificationContent", notificationContent);
        alarmIntent.putExtra("messageFromNotification", messageFromNotification);

        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no raw resource has this name. The path is then empty, so the
        // notification plays the default sound.
        int resourceId = context.getResources().getIdentifier(soundName, "raw", packageName);
        alarmIntent.putExtra("soundPath", resourceId == 0 ? "" : "android.resource://" + packageName + "/" + resourceId);
        
        
        Bundle extras = new Bundle();
        // The notification later opens the class of the passed context, so that context is
        // expected to be an Activity.
        extras.putParcelable("class", new ActivityClassHolder(context.getClass()));
        alarmIntent.putExtra("activityClass", extras);
        
		// FLAG_CANCEL_CURRENT replaces a pending alarm that has the same request code, so reusing
		// a code overwrites that earlier alarm.
		mAlarmSender = PendingIntent.getBroadcast(this.context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		this.startAlarm(seconds, minutes, hours);
    }

    /**
     * Sets in Android system the intent
     *
     * @param secs seconds
     * @param mins minutes
     * @param hours hours
     */
	private void startAlarm(int secs, int mins, int hours) {
		Calendar calendar = Calendar.getInstance();
		// Offsets are added to the current time, and Calendar carries any overflow. For example,
		// 90 s, 0 min, 1 h gives now + 1 h 1 min 30 s.
		calendar.add(Calendar.SECOND, secs);
		calendar.add(Calendar.MINUTE, mins);
		calendar.add(Calendar.HOUR, hours);
		AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake a sleeping device. The alarm fires once the
		// device is awake.
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(), mAlarmSender);
	}
	
    /**
     * Cancels alarms previously set
     *
     * @param context to access to Android system functionalities
     * @param numOfIds a number of ids previously used to set the notifications
     */
	public void alarmServiceStop(Context context, int numOfIds) {
		// Cancels only request codes 0 to numOfIds-1. The match ignores extras, so a bare intent
		// to AlarmReceiver finds each alarm.
		for(int i = 0; i < numOfIds; i++) {
			this.context = context;
			Intent alarmIntent = new Intent(this.context, AlarmReceiver.class);
			mAlarmSender = PendingIntent.getBroadcast(this.context, i, alarmIntent, 0);
			AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mAlarmSender);
		}
    }

}
