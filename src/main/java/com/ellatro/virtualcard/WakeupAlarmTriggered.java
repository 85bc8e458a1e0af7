package com.ellatro.virtualcard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a card's wake-up alarm and hands its cardId and hash on to
 * WakeupAlarmTriggeredIntentService, holding a wake lock until the service is done.
 */
public class WakeupAlarmTriggered extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the cardId and hash extras are passed on. An extra missing on the alarm goes on as
        // null.
        Intent service = new Intent(context, WakeupAlarmTriggeredIntentService.class);
        service.putExtra(Constants.CARD_ID_KEY, intent.getStringExtra(Constants.CARD_ID_KEY));
        service.putExtra(Constants.INTENT_HASH_KEY, intent.getStringExtra(Constants.INTENT_HASH_KEY));
        startWakefulService(context, service);
    }
}
