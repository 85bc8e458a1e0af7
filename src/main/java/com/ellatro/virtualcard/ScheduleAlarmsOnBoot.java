package com.ellatro.virtualcard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Starts ScheduleAlarmsIntentService after boot, which sets the stored wake-up alarms again.
 * Enabled by the first setWakeupAlarm.
 */
public class ScheduleAlarmsOnBoot extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Holds a wake lock so the device stays awake until the service releases it.
        startWakefulService(context, new Intent(context, ScheduleAlarmsIntentService.class));
    }
}
