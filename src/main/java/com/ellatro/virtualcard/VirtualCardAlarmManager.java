/*
 * Keeps at most one pending wakeup alarm per card in the "alarms" key of a shared preferences
 * file, stored as a JSON object keyed by card ID. Each entry holds the card ID, the agent hash and
 * the time in milliseconds. Writes use commit(), so they finish before the method returns. A
 * stored string that fails to parse makes store and delete silently do nothing.
 */
package com.ellatro.virtualcard;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

class VirtualCardAlarmManager {
	static void deleteStoredWakeupAlarm(Context context, String cardId) {
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard.Alarms", Context.MODE_PRIVATE);
		String alarms = prefs.getString("alarms", null);
		if (alarms == null) {
			return;
		}
		JSONObject oAlarms;
		try {
			oAlarms = new JSONObject(alarms);
			// With org.json, putting a null value removes the key, so this deletes the card's
			// entry.
			oAlarms.put(cardId, null);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("alarms", oAlarms.toString());
			editor.commit();
		} catch (JSONException e) {
		}
	}
	
	static void storeWakeupAlarm(Context context, String cardId, String hash, long timeInMs) {
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard.Alarms", Context.MODE_PRIVATE);
		String alarms = prefs.getString("alarms", null);
		JSONObject oAlarms;
		try {
			if (alarms == null) {
				oAlarms = new JSONObject();
			} else {
				oAlarms = new JSONObject(alarms);
			}
			JSONObject oAlarm = new JSONObject();
			oAlarm.put("cardId", cardId);
			oAlarm.put("hash", hash);
			oAlarm.put("timeInMs", timeInMs);
			// Keying by card ID replaces any earlier alarm stored for the same card.
			oAlarms.put(cardId, oAlarm);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("alarms", oAlarms.toString());
			editor.commit();
		} catch (JSONException e) {
		}
	}
	
	/**
	 * An empty object when no alarm has ever been stored.
	 */
	static JSONObject getStoredWakeupAlarms(Context context) throws JSONException {
		SharedPreferences prefs = context.getSharedPreferences("com.ellatro.virtualcard.Alarms", Context.MODE_PRIVATE);
		String alarms = prefs.getString("alarms", null);
		if (alarms == null) {
			return new JSONObject();
		}
		return new JSONObject(alarms);
	}
}
