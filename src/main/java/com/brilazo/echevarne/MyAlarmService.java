/*
 * Started service that posts a single notification for an alarm passed as the serializable extra
 * "Alarm", using the alarm's doctor as ticker and body. Tapping the notification opens
 * MainActivity. The service then stops itself for that start request.
 */
package com.brilazo.echevarne;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.brilazo.pack.AlarmaItem;

public class MyAlarmService extends Service 
{
	private NotificationManager mManager;
	
    AlarmaItem alarm;
	   
	@Override
	public IBinder onBind(Intent intent)
	{
	    // The service can only be started, not bound.
	    return null;
	}
		
	@Override
	public void onCreate()
	{
	    super.onCreate();
	}
		
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		
		try
		{
			Bundle extras = intent.getExtras();
			
			// Without extras the field keeps any earlier value; if it is null, the call below
			// throws and the catch logs that no notification was shown.
			if (extras != null)
	            alarm = (AlarmaItem)extras.getSerializable("Alarm");
			
		    mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		    
		    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		    
		    CharSequence from = alarm.getDoctor();
		    CharSequence message =  alarm.getDoctor();
		    
		    Notification.Builder notif = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.icon_echevarne).setTicker(from).setWhen(System.currentTimeMillis());
		    
		    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity rather than stacking a new
		    // copy.
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  	Intent.FLAG_ACTIVITY_SINGLE_TOP);	    
		    
		    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    // Tapping removes the notification.
		    notif.setAutoCancel(true);
		    notif.setContentTitle("Echevarne").setContentText(message).setContentIntent(pendingIntent);
		    // The fixed id 0 makes each new alarm replace the one already shown.
		    mManager.notify(0, notif.build());
		}catch (Exception e) {
			Log.v("MyAlarmService", "No notification: " + e);
		}
		// Stops only if this is the latest start request, so a newer alarm is not cut off.
		stopSelf(startId);
	}
		
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	}
}
