/*
 * Routes push-notification payloads to registered virtual cards and keeps undeliverable ones in
 * per-card queues that survive restarts through encrypted SharedPreferences. sendNotification and
 * registerVirtualCard both load the stored queues on first use, then call sendWaitingMessages.
 * That method drains queues into whichever cards are registered and writes what is left back to
 * storage. The static cards map, messageQueues map and application context are shared by these
 * methods, and the synchronized static methods serialize access on the class lock. The setGcmRegId
 * overloads stand apart: they post the push registration ID to the server using explicit or stored
 * OAuth credentials.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.SimpleArrayMap;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VirtualCardGcmNotificationManager {
    /**
     * Path suffix appended to the vc_apiBaseUrl string resource to form the endpoint that
     * setGcmRegIdPrivate posts to.
     */
    private final static String getApiHttpHost = "Api";
    /**
     * Registered cards keyed by virtual card ID; a later registration with the same ID replaces
     * the earlier card, and nothing in this class removes entries.
     */
    private static HashMap<String, VirtualCard> cards = new HashMap<>();
    /**
     * Per-card pending messages; stays null until the first sendNotification or
     * registerVirtualCard loads it from storage or falls back to an empty map.
     */
    private static HashMap<String, ConcurrentLinkedQueue<String>> messageQueues = null;
    /**
     * Application context taken from the first caller and needed for SharedPreferences and
     * key-store encryption; while it is null nothing is loaded or persisted.
     */
    private static Context context = null;

    /**
     * Expects a JSON payload such as {"cardId":"c1","message":"hi"}. A registered card c1 gets
     * "hi" at once; otherwise, or if its delivery throws a RuntimeException, the message is queued
     * under c1. Payloads missing either key are dropped by the JSONException catch.
     */
    static synchronized void sendNotification(Context context, String msg) {
        if (msg == null) {
            return;
        }
        if (VirtualCardGcmNotificationManager.context == null) {
            VirtualCardGcmNotificationManager.context = context.getApplicationContext();
        }
        try {
            JSONObject jObj = new JSONObject(msg);
            String cardId = jObj.getString("cardId");
            msg = jObj.getString("message");
            VirtualCard vc = cards.get(cardId);
            if (vc != null) {
                try {
                    vc.messageDelivery(msg);
                    return;
                } catch (RuntimeException e) {
                    // delivery failed, queue the message instead
                }
            }
            // Queues must be loaded before appending, because the later persist clears the store
            // and writes only this map, which would otherwise hold just this message.
            if (messageQueues == null) {
                getPersistentQueues();
                if (messageQueues == null) {
                    messageQueues = new HashMap<>();
                }
            }
            ConcurrentLinkedQueue<String> messages = messageQueues.get(cardId);
            if (messages == null) {
                messages = new ConcurrentLinkedQueue<>();
            }
            messages.add(msg);
            messageQueues.put(cardId, messages);
            // Flushes the queues of all registered cards, not just this one, then persists
            // whatever remains.
            sendWaitingMessages(null);
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the card under its ID and immediately drains any messages queued for that ID,
     * including ones restored from storage after a restart.
     */
    static synchronized void registerVirtualCard(Context context, VirtualCard vc) {
        if (VirtualCardGcmNotificationManager.context == null) {
            VirtualCardGcmNotificationManager.context = context.getApplicationContext();
        }
        if (messageQueues == null) {
            getPersistentQueues();
            if (messageQueues == null) {
                messageQueues = new HashMap<>();
            }
        }
        cards.put(vc.getVirtualCardId(), vc);
        sendWaitingMessages(vc.getVirtualCardId());
    }

    /**
     * A non-null ID drains only that card, and null drains every registered card. Queues for IDs
     * with no registered card are left untouched but are still persisted.
     */
    private synchronized static void sendWaitingMessages(String id) {
        if (id != null) {
            deliverQueuedMessages(id);
        } else {
            for (Map.Entry<String, VirtualCard> card : cards.entrySet()) {
                deliverQueuedMessages(card.getKey());
            }
        }
        setPersistentQueues();
    }

    /**
     * A message leaves the card's queue only once delivered; a card that cannot take it keeps it
     * and the rest queued.
     */
    private static void deliverQueuedMessages(String id) {
        // Both entry points set messageQueues before reaching here, so it is non-null on these
        // paths.
        ConcurrentLinkedQueue<String> cq = messageQueues.get(id);
        VirtualCard vc = cards.get(id);
        if (cq != null && vc != null) {
            String msg;
            // Peek before poll, so a message whose delivery throws stays at the head and keeps its
            // order for the next attempt.
            while ((msg = cq.peek()) != null) {
                try {
                    vc.messageDelivery(msg);
                } catch (RuntimeException e) {
                    break;
                }
                cq.poll();
            }
        }
    }

    /**
     * Rewrites the whole store from messageQueues: a queue [a, b] under ID c1 becomes
     * [{"c1":["a","b"]}], which is encrypted, Base64-encoded and saved as encrypted_messages.
     */
    private synchronized static void setPersistentQueues() {
        String msgQueues = null;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.ellatro.virtualcard.Messages", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Clearing first makes the stored value mirror the current map instead of merging with
            // old entries.
            edit.clear();
            Iterator<Map.Entry<String, ConcurrentLinkedQueue<String>>> itr = messageQueues.entrySet().iterator();
            JSONArray jasArr = new JSONArray();
            Map.Entry<String, ConcurrentLinkedQueue<String>> entry;
            JSONObject queue;
            JSONArray qArr;
            while (itr.hasNext()) {
                entry = itr.next();
                queue = new JSONObject();
                qArr = new JSONArray();
                for (String s : entry.getValue()) {
                    qArr.put(s);
                }
                try {
                    queue.put(entry.getKey(), qArr);
                    jasArr.put(queue);
                } catch (JSONException e) {
                }
            }
            msgQueues = jasArr.toString();
            // An empty map serializes to [], so an empty queue list is stored as well.
            if (msgQueues != null && !msgQueues.equals("")) {
                try {
                    msgQueues = Base64.encodeToString(Utils.encryptAndroidKeyStoreKey(msgQueues.getBytes(), context), Base64.DEFAULT);
                } catch (IOException e) {
                }
                edit.putString("encrypted_messages", msgQueues);
            }
            // commit writes synchronously, so the store is updated before this synchronized call
            // returns.
            edit.commit();
        }
    }

    /**
     * Reverses setPersistentQueues. The stored value is removed as soon as it is read, so the
     * loaded queues exist only in memory until the next setPersistentQueues writes them back.
     */
    private synchronized static void getPersistentQueues() {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("com.ellatro.virtualcard.Messages", Context.MODE_PRIVATE);
            String encryptedMessages = sp.getString("encrypted_messages", null);
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.commit();
            if (encryptedMessages != null && !encryptedMessages.equals("")) {
                try {
                    encryptedMessages = new String(Utils.decryptAndroidKeyStoreKey(Base64.decode(encryptedMessages, Base64.DEFAULT), context));
                } catch (IOException e) {
                }
                try {
                    JSONArray jasArr = new JSONArray(encryptedMessages);
                    HashMap<String, ConcurrentLinkedQueue<String>> localMessageQueues = null;
                    // Each array element is expected to be a one-key object. Only its first key is
                    // read, and a card whose message array is empty gets no queue.
                    for (short s = 0; s < jasArr.length(); s++) {
                        if (localMessageQueues == null) {
                            localMessageQueues = new HashMap<>();
                        }
                        JSONObject queue = (JSONObject) jasArr.get(s);
                        Iterator<String> i = queue.keys();
                        String id;
                        if (i.hasNext()) {
                            id = i.next();
                            ConcurrentLinkedQueue<String> messages = null;
                            JSONArray qArr = queue.getJSONArray(id);
                            for (short m = 0; m < qArr.length(); m++) {
                                if (messages == null) {
                                    messages = new ConcurrentLinkedQueue<>();
                                }
                                messages.add(qArr.getString(m));
                            }
                            if (messages != null) {
                                localMessageQueues.put(id, messages);
                            }
                        }
                    }
                    // messageQueues is replaced only when the stored array had at least one
                    // element; otherwise the callers fall back to an empty map.
                    if (localMessageQueues != null) {
                        messageQueues = localMessageQueues;
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Posts {"command":"SetGcmRegId","reg_id":...} as the DATA field, adding DEVICE and TOKEN only
     * when present, and reports failures as IOException messages BAD_PARAM, BAD_CONNECTION or
     * BAD_CONSUMER.
     */
    private static void setGcmRegIdPrivate(Context context, String gcmRegId, DynamicCredentials consumer) throws IOException {
        try {
            String apiHttpHost = context.getString(R.string.vc_apiBaseUrl) + getApiHttpHost;
            SimpleArrayMap<String, String> post = new SimpleArrayMap<>();
            if (consumer.getHardwareId() != null) {
                post.put("DEVICE", consumer.getHardwareId());
            }
            if (consumer.getAccessToken() != null) {
                post.put("TOKEN", consumer.getAccessToken());
            }
            JSONObject obj = new JSONObject();
            obj.put("command", "SetGcmRegId");
            obj.put("reg_id", gcmRegId);
            post.put("DATA", obj.toString());
            Utils.executeHttpRequest(apiHttpHost, post, "POST", consumer);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IOException("BAD_PARAM");
        } catch (IOException e) {
            throw new IOException("BAD_CONNECTION");
        } catch (OAuthMessageSignerException | OAuthCommunicationException | OAuthExpectationFailedException e) {
            throw new IOException("BAD_CONSUMER");
        }
    }

    /**
     * Registers with caller-supplied credentials; a null hardware ID or access token just omits
     * that POST field.
     */
    static void setGcmRegId(Context context, String gcmRegId, String consumerKey, String consumerSecret, String accessToken, String accessSecret, String hardwareId) throws IOException {
        DynamicCredentials consumer = new DynamicCredentials();
        consumer.setAccessToken(accessToken);
        consumer.setConsumerKey(consumerKey);
        consumer.setConsumerSecret(consumerSecret);
        consumer.setTokenSecret(accessSecret);
        consumer.setHardwareId(hardwareId);
        setGcmRegIdPrivate(context, gcmRegId, consumer);
    }

    /**
     * Uses the stored default credentials: all four OAuth values must be non-null or
     * NO_CREDENTIALS is thrown, while the hardware ID may be null.
     */
    static void setGcmRegId(Context context, String gcmRegId) throws IOException {
        if (DefaultCredentials.getAccessToken(context) != null && DefaultCredentials.getTokenSecret(context) != null && DefaultCredentials.getConsumerKey(context) != null && DefaultCredentials.getConsumerSecret(context) != null) {
            DynamicCredentials consumer = new DynamicCredentials();
            consumer.setAccessToken(DefaultCredentials.getAccessToken(context));
            consumer.setConsumerKey(DefaultCredentials.getConsumerKey(context));
            consumer.setConsumerSecret(DefaultCredentials.getConsumerSecret(context));
            consumer.setTokenSecret(DefaultCredentials.getTokenSecret(context));
            consumer.setHardwareId(DefaultCredentials.getHardwareId(context));
            setGcmRegIdPrivate(context, gcmRegId, consumer);
        } else {
            throw new IOException("NO_CREDENTIALS");
        }
    }
}
