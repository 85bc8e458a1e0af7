/*
 * Registers a BaseCardBroadcastReceiver subclass for the library's APDU and wake-up alarm actions,
 * makes ApduService and WakeupAlarmTriggeredIntentService fail to load a card, and sends one APDU
 * broadcast marked with another package's name. The receiver must end with just the two failure
 * messages, in that order. AppReceiver records each intent's message extra, prefixed by the
 * handler that got it.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** An app's receiver gets the library's broadcasts of its own package only. */
public class CardBroadcastReceiverTest extends CardServerTestBase {

    private static final class AppReceiver extends BaseCardBroadcastReceiver {
        final List<String> received = new ArrayList<>();

        @Override
        protected void handleAdpuServiceIntent(Context context, Intent intent) {
            received.add("apdu:" + intent.getStringExtra("message"));
        }

        @Override
        protected void handleWakeupAlarmIntent(Context context, Intent intent) {
            received.add("alarm:" + intent.getStringExtra("message"));
        }
    }

    @Test
    public void receiverGetsItsOwnPackagesBroadcasts() throws Exception {
        AppReceiver receiver = new AppReceiver();
        IntentFilter filter = new IntentFilter(Constants.ADPU_INTENT_ACTION);
        filter.addAction(Constants.WAKEUPALARM_INTENT_ACTION);
        context.registerReceiver(receiver, filter);

        // a card saved by an earlier run that cannot be loaded now, and an alarm for it
        context.getSharedPreferences("com.ellatro.virtualcard.ActiveCard", 0).edit().putString("cardId", AGENT_CARD).commit();
        // Creating the service is enough to make it try the card stored in the ActiveCard
        // preferences and to broadcast the apdu CARD_LOAD_FAILED that the test expects.
        Robolectric.buildService(ApduService.class).create();
        Intent alarm = new Intent(context, WakeupAlarmTriggeredIntentService.class);
        alarm.putExtra("cardId", AGENT_CARD);
        alarm.putExtra("hash", "hash");
        // handleIntent runs the service's work on the test thread, so its broadcast is queued
        // before the foreign one below.
        Robolectric.buildIntentService(WakeupAlarmTriggeredIntentService.class, alarm).create().handleIntent();

        // This broadcast names another package, so it must not show up in the list.
        Intent other = new Intent(Constants.ADPU_INTENT_ACTION);
        other.putExtra("package", "com.example.otherwallet");
        other.putExtra("message", "CARD_LOADED");
        context.sendBroadcast(other);
        // Running the main looper until idle delivers all queued broadcasts before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> expected = new ArrayList<>();
        expected.add("apdu:CARD_LOAD_FAILED");
        expected.add("alarm:CARD_LOAD_FAILED");
        assertEquals(expected, receiver.received);
    }
}
