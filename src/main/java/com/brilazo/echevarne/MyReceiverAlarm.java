package com.brilazo.echevarne;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the agenda alarms set in MainActivity.setAlarmaAgenda: hands the "Alarm" extra on to
 * MyAlarmService, which posts the notification.
 */
public class MyReceiverAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, MyAlarmService.class);
		// All extras, including the AlarmaItem under "Alarm", are passed on to the service as they
		// are.
		service.putExtras(intent);
		context.startService(service);
	}
}
