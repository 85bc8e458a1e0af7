/*
 * Covers push messages. GcmRegistrationIntentService sends the instance ID token to the server
 * only once a card is loaded, and records that it did so, so later starts are skipped. A token
 * refresh starts registration again. Pushed messages from the configured sender reach TestAgent's
 * messageFromRemoteCard, and messages from any other sender are dropped. A message for a card that
 * is not loaded is kept encrypted in shared preferences until that card loads.
 */
package com.ellatro.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ellatro.virtualcard.gcm.GoogleCloudMessagingUtil;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration, token refresh and messages from the server to a card's agent. */
public class PushTest extends CardServerTestBase {

    /**
     * The SENT_TOKEN_TO_SERVER preference, false when it has never been written.
     */
    private boolean sentFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(GcmRegistrationIntentService.SENT_TOKEN_TO_SERVER, false);
    }

    /**
     * Checks that the started intent targets the registration service, then runs its handler at
     * once on the test thread.
     */
    private void runRegistration(Intent started) {
        assertEquals(GcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, started).create().handleIntent();
    }

    /**
     * Builds the intent the listener service gets: the sender in from, and a JSON text with cardId
     * and message. startCommand handles it right away.
     */
    private void push(String from, String cardId, String message) throws Exception {
        Intent intent = new Intent(context, VirtualCardGcmListenerService.class);
        intent.putExtra("from", from);
        intent.putExtra("message", new JSONObject().put("cardId", cardId).put("message", message).toString());
        Robolectric.buildService(VirtualCardGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationSendsTheTokenOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleCloudMessagingUtil.startGcmRegistration(activity);
        // no card yet: the token is not sent
        runRegistration(shadowOf(activity).getNextStartedService());
        // No card was loaded yet, so the token was not sent.
        assertFalse(sentFlag());

        storeDefaults();
        ApduService.setVirtualCard(load(AGENT_CARD));
        GoogleCloudMessagingUtil.startGcmRegistration(activity);
        runRegistration(shadowOf(activity).getNextStartedService());
        assertTrue(sentFlag());
        // The token from InstanceID for the default sender is the one the server stored for
        // DEVICE.
        String token = InstanceID.getInstance(context).getToken(context.getString(R.string.vc_gcm_defaultSenderId), "GCM", null);
        assertEquals(token, server.getRegId(DEVICE));

        // With the sent flag set, starting registration again starts no service.
        GoogleCloudMessagingUtil.startGcmRegistration(activity);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void tokenRefreshRegistersAgain() {
        Robolectric.buildService(VirtualCardInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(GcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void messageFromTheSenderReachesTheAgent() throws Exception {
        load(AGENT_CARD);
        // The first push comes from a sender other than vc_gcm_defaultSenderId and is dropped, so
        // only the second push's event arrives and nothing follows it.
        push("999999", AGENT_CARD, "not for us");
        push(context.getString(R.string.vc_gcm_defaultSenderId), AGENT_CARD, "top up done");
        assertEquals("message:top up done", awaitEvent());
        awaitCode(VirtualCardMessaging.CARD_MESSAGE_DELIVERY_COMPLETED);
        assertNull(TestAgent.events.poll());
    }

    @Test
    public void messageForAnUnregisteredCardWaitsEncrypted() throws Exception {
        push(context.getString(R.string.vc_gcm_defaultSenderId), AGENT_CARD, "queued message");
        // Before the card loads, the message is stored as Base64. Decoding it as ISO-8859-1 maps
        // each byte to one char, so any plain copy of the text would be found.
        String stored = context.getSharedPreferences("com.ellatro.virtualcard.Messages", 0).getString("encrypted_messages", null);
        assertNotNull(stored);
        assertFalse(new String(android.util.Base64.decode(stored, android.util.Base64.DEFAULT), "ISO-8859-1").contains("queued message"));

        // Loading the card delivers the queued message.
        load(AGENT_CARD);
        assertEquals("message:queued message", awaitEvent());

        // the registered card is unloaded: its message waits for the next load
        VirtualCard.clearVirtualCard(AGENT_CARD, context);
        push(context.getString(R.string.vc_gcm_defaultSenderId), AGENT_CARD, "while unloaded");
        // The next load delivers what was pushed while the card was unloaded.
        load(AGENT_CARD);
        assertEquals("message:while unloaded", awaitEvent());
    }
}
