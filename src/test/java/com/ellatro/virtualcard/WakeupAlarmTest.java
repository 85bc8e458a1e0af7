/*
 * Tests agent wake-up alarms. setWakeupAlarm schedules an RTC_WAKEUP alarm, stores it under the
 * card id and enables the boot receiver. Firing the alarm runs WakeupAlarmTriggered, which takes a
 * wake lock and starts WakeupAlarmTriggeredIntentService; that service calls the agent's
 * wakeupAlarmTriggered and releases the lock. A card that is not loaded is first fast-loaded from
 * its saved state, and if it cannot be, CARD_LOAD_FAILED is broadcast. After a boot,
 * ScheduleAlarmsOnBoot and ScheduleAlarmsIntentService set stored future alarms again and start
 * delivery at once for those already due. Alarms of two cards are checked to stay apart.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** An agent's wake-up alarm fires through the receiver and the IntentService, also after boot. */
public class WakeupAlarmTest extends CardServerTestBase {

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** Runs the service that the last wakeful start asked for, as the host does. */
    private void runStartedService() {
        // Robolectric records services as started without running them. Any started service other
        // than the trigger service is run as ScheduleAlarmsIntentService.
        Intent started = shadowOf(context).getNextStartedService();
        if (started.getComponent().getClassName().equals(WakeupAlarmTriggeredIntentService.class.getName())) {
            Robolectric.buildIntentService(WakeupAlarmTriggeredIntentService.class, started).create().handleIntent();
        } else {
            Robolectric.buildIntentService(ScheduleAlarmsIntentService.class, started).create().handleIntent();
        }
    }

    /**
     * Replays an alarm: the receiver gets the alarm's saved broadcast and must hold a wake lock,
     * and the started service must release that lock.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        new WakeupAlarmTriggered().onReceive(context, broadcast);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        runStartedService();
        assertFalse(wakeLock.isHeld());
    }

    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The message extra of the latest broadcast.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra("message");
    }

    @Test
    public void alarmIsSetFiredAndCancelled() throws Exception {
        load(AGENT_CARD);
        long before = System.currentTimeMillis();
        // 60 s, so the trigger time is at least 60000 ms after before.
        TestAgent.created.setWakeupAlarm(60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);
        assertTrue(VirtualCardAlarmManager.getStoredWakeupAlarms(context).has(AGENT_CARD));
        // Setting an alarm enables the boot receiver component, so alarms can be set again after a
        // reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, ScheduleAlarmsOnBoot.class)));

        fire(alarm);
        assertEquals("wakeup:" + AGENT_CARD, awaitEvent());
        // Firing the alarm removes its stored entry.
        assertFalse(VirtualCardAlarmManager.getStoredWakeupAlarms(context).has(AGENT_CARD));

        TestAgent.created.setWakeupAlarm(60);
        // Cancelling removes both the scheduled alarm and the stored entry.
        TestAgent.created.cancelWakeupAlarm();
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
        assertFalse(VirtualCardAlarmManager.getStoredWakeupAlarms(context).has(AGENT_CARD));
    }

    @Test
    public void alarmOfACardNotLoadedFastLoadsIt() throws Exception {
        load(AGENT_CARD);
        // The agent state is saved without encryption before the card is unloaded, so firing the
        // alarm fast-loads the card (CARD_LOADED) and then wakes the agent.
        TestAgent.created.saveStateLocal(Agent.NO_ENCRYPTION);
        TestAgent.created.setWakeupAlarm(60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        CardConnection.clearLoadedVirtualCard(AGENT_CARD);

        fire(alarm);
        assertEquals("CARD_LOADED", lastBroadcast());
        assertEquals("wakeup:" + AGENT_CARD, awaitEvent());
    }

    @Test
    public void alarmOfACardThatCannotFastLoadFails() throws Exception {
        load(AGENT_CARD);
        TestAgent.created.setWakeupAlarm(60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        CardConnection.clearLoadedVirtualCard(AGENT_CARD);

        // With no saved state, the load fails and no agent callback runs.
        fire(alarm);
        assertEquals("CARD_LOAD_FAILED", lastBroadcast());
        assertNull(TestAgent.events.poll());
    }

    /** A reboot drops the alarms and their pending intents; the boot receiver runs. */
    private void reboot() {
        // Cancels each alarm and its PendingIntent, as a reboot drops both.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            alarmManager().cancel(alarm.operation);
            alarm.operation.cancel();
        }
        // runStartedService needs the boot receiver to have started a service, and it runs that
        // service at once.
        new ScheduleAlarmsOnBoot().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStartedService();
    }

    @Test
    public void bootSetsFutureAlarmsAgainAndDeliversDueOnes() throws Exception {
        // no alarm stored yet
        reboot();
        // With nothing stored, no further service is started and the wake lock is released.
        assertNull(shadowOf(context).peekNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        load(AGENT_CARD);
        TestAgent.created.setWakeupAlarm(600);
        // The stored trigger time. After a reboot the alarm is set at exactly this time with the
        // card id as an extra, and since it is not yet due, no service is started.
        long stored = VirtualCardAlarmManager.getStoredWakeupAlarms(context).getJSONObject(AGENT_CARD).getLong("timeInMs");
        reboot();
        ShadowAlarmManager.ScheduledAlarm again = shadowOf(alarmManager()).peekNextScheduledAlarm();
        assertEquals(stored, again.getTriggerAtMs());
        assertEquals(AGENT_CARD, shadowOf(again.operation).getSavedIntent().getStringExtra("cardId"));
        assertNull(shadowOf(context).peekNextStartedService());

        // the alarm came due while the phone was off
        VirtualCardAlarmManager.storeWakeupAlarm(context, AGENT_CARD, "hash", System.currentTimeMillis() - 1000);
        // A stored time 1000 ms in the past is due. Storing replaced the card's earlier alarm, so
        // no alarm is scheduled, and the trigger service is started at once with the card id.
        reboot();
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
        Intent due = shadowOf(context).getNextStartedService();
        assertEquals(WakeupAlarmTriggeredIntentService.class.getName(), due.getComponent().getClassName());
        assertEquals(AGENT_CARD, due.getStringExtra("cardId"));
    }

    @Test
    public void alarmsOfTwoCardsStayApart() throws Exception {
        load(AGENT_CARD);
        TestAgent first = TestAgent.created;
        load(SECOND_AGENT_CARD);
        first.setWakeupAlarm(120);
        TestAgent.created.setWakeupAlarm(45);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // The 45 s alarm falls before now plus 60 s and the 120 s alarm after it, which tells
            // the two cards apart; each alarm carries its own card id and wakes only that card's
            // agent.
            String cardId = alarm.getTriggerAtMs() < System.currentTimeMillis() + 60000 ? SECOND_AGENT_CARD : AGENT_CARD;
            assertEquals(cardId, shadowOf(alarm.operation).getSavedIntent().getStringExtra("cardId"));
            fire(alarm);
            assertEquals("wakeup:" + cardId, awaitEvent());
        }

        first.setWakeupAlarm(600);
        TestAgent.created.setWakeupAlarm(600);
        // the second card's alarm came due while the phone was off
        VirtualCardAlarmManager.storeWakeupAlarm(context, SECOND_AGENT_CARD, "hash", System.currentTimeMillis() - 1000);
        // Only the first card's 600 s alarm is set again. The second card's alarm, now in the
        // past, goes straight to the trigger service instead.
        reboot();
        alarms = shadowOf(alarmManager()).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AGENT_CARD, shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("cardId"));
        assertEquals(SECOND_AGENT_CARD, shadowOf(context).getNextStartedService().getStringExtra("cardId"));
    }
}
