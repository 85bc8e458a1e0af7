/*
 * Handles a wakeup-alarm intent for one card. It clears the stored alarm, then triggers the card's
 * wakeup routine, loading the card first if it is not already in memory. Load outcomes are
 * broadcast as CARD_LOADED or CARD_LOAD_FAILED, and the wakeful intent is completed at the end.
 */
package com.ellatro.virtualcard;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;

import java.io.IOException;

public class WakeupAlarmTriggeredIntentService extends IntentService {

    public WakeupAlarmTriggeredIntentService() {
        super("WakeupAlarmTriggeredIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String id = intent.getStringExtra("cardId");
            String hash = intent.getStringExtra("hash");
            // The stored alarm is deleted before the extras are checked, so an intent missing the
            // hash still removes it.
            VirtualCardAlarmManager.deleteStoredWakeupAlarm(this, id);
            if (id != null && hash != null) {
                VirtualCard card = VirtualCard.getLoadedVirtualCard(id);
                if (card != null) {
                    card.wakeupAlarmTriggered();
                } else {
                    // A card that needs stored credentials for fast load is not built here; the
                    // failure is only broadcast.
                    if (DefaultCredentials.isRequiredForFastLoad(this, id)) {
                        sendBroadcast(createIntent(id, "CARD_LOAD_FAILED"));
                    } else {
                        card = VirtualCardBuilder.cardId(id)
                                .cardAgentCodeHash(hash)
                                .virtualCardMessaging(new VirtualCardMessaging() {
                                    @Override
                                    public void virtualCardMessage(Message message) {
                                    }
                                })
                                .context(this)
                                .build();
                        try {
                            card.load();
                        } catch (IOException e) {
                            card = null;
                        }
                        if (card != null) {
                            sendBroadcast(createIntent(id, "CARD_LOADED"));
                            try {
                                // A two-second pause separates the CARD_LOADED broadcast from the
                                // wakeup call.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                            }
                            card.wakeupAlarmTriggered();
                        } else {
                            sendBroadcast(createIntent(id, "CARD_LOAD_FAILED"));
                        }
                    }
                }
            }
        }
        // Reached after every branch, including a null intent, so the wakeful intent is completed
        // even when nothing was done.
        WakeupAlarmTriggered.completeWakefulIntent(intent);
    }

    @NonNull
    private Intent createIntent(String id, String message) {
        Intent i = new Intent();
        // Receivers match this action and can compare the package extra to filter out broadcasts
        // sent with another package name.
        i.setAction("com.ellatro.virtualcard.WakeupAlarmTriggered.intent.MESSAGE");
        i.putExtra("package", getPackageName());
        i.putExtra("message", message);
        i.putExtra("cardId", id);
        return i;
    }
}
