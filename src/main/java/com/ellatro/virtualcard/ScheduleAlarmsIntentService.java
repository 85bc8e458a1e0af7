/*
 * Re-arms the card wakeup alarms stored by VirtualCardAlarmManager. For each stored entry it
 * builds a WakeupAlarmTriggered broadcast intent that carries the entry's cardId and hash. An
 * entry that already has a matching PendingIntent is skipped. An entry due more than four seconds
 * from now gets an exact RTC_WAKEUP alarm, and any other entry is started at once in
 * WakeupAlarmTriggeredIntentService.
 */
package com.ellatro.virtualcard;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAlarmsIntentService extends IntentService {
    public ScheduleAlarmsIntentService() {
        super("ScheduleAlarmsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            JSONObject vcAlarmSet = VirtualCardAlarmManager.getStoredWakeupAlarms(this);
            Iterator<String> keys = vcAlarmSet.keys();
            while (keys.hasNext()) {
                JSONObject virtualCardAlarm = vcAlarmSet.getJSONObject(keys.next());
                Intent alarmIntent = new Intent(this, WakeupAlarmTriggered.class);
                alarmIntent.putExtra("cardId", virtualCardAlarm.getString("cardId"));
                alarmIntent.putExtra("hash", virtualCardAlarm.getString("hash"));
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists for this
                // request code, so an alarm already armed for the card is left alone; the request
                // code is the cardId's hashCode, which gives each card one slot.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, virtualCardAlarm.getString("cardId").hashCode(), alarmIntent, PendingIntent.FLAG_NO_CREATE);
                if (pendingIntent == null) {
                    // The margin only picks the branch, and the alarm is still set for the full
                    // timeInMs. If timeInMs is now + 3000, the difference is now − 1000, which is
                    // not in the future, so the intent is started right away.
                    long alarmTimeDifference = virtualCardAlarm.getLong("timeInMs") - 4000;
                    if (alarmTimeDifference > System.currentTimeMillis()) {
                        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, virtualCardAlarm.getLong("timeInMs"), PendingIntent.getBroadcast(this, virtualCardAlarm.getString("cardId").hashCode(), alarmIntent, 0));
                    } else { /* deliver alarms that are already due right away */
                        alarmIntent.setClass(this, WakeupAlarmTriggeredIntentService.class);
                        startService(alarmIntent);
                    }
                }
            }
        } catch (JSONException ex) {}
        // The wakeful intent is released even after a JSON error, because that exception is caught
        // and ignored above.
        ScheduleAlarmsOnBoot.completeWakefulIntent(intent);
    }
}
