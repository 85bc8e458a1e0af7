package com.ellatro.virtualcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that dispatches card intents by action. Intents whose "package"
 * extra is not this app's package name are ignored.
 */
public abstract class BaseCardBroadcastReceiver extends BroadcastReceiver {


    public final void onReceive(Context context, Intent intent) {
        // An intent without a package extra gives null and is dropped, as is any intent naming a
        // different package.
        if (!context.getPackageName().equals(intent.getStringExtra("package"))) {
            return;
        }
        String action = intent.getAction();
        // Actions are compared ignoring case. Both checks run, but an action can match only one of
        // them.
        if (action.equalsIgnoreCase("com.ellatro.virtualcard.ApduService.intent.MESSAGE")) {
            handleAdpuServiceIntent(context, intent);
        }
        if (action.equalsIgnoreCase("com.ellatro.virtualcard.WakeupAlarmTriggered.intent.MESSAGE")) {
            handleWakeupAlarmIntent(context, intent);
        }
    }


    /**
     * Called for messages broadcast by the ApduService.
     * @param context the receiving context
     * @param intent the received intent
     * @see ApduService
     */
    protected abstract void handleAdpuServiceIntent(Context context, Intent intent);

    /**
     * Called when a wakeup alarm triggers.
     * @param context the receiving context
     * @param intent the received intent
     * @see Agent
     */
    protected abstract void handleWakeupAlarmIntent(Context context, Intent intent);

}
