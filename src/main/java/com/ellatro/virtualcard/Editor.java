/*
 * Stages key-value changes to a card's persistent data and writes the whole merged map to the card
 * agent on commit. The constructor snapshots PersistentData.getAll() into oldData. The put methods
 * and remove stage changes in newData, and clear makes the next commit start from an empty map.
 * commit merges newData over that base and serializes every entry to JSON. It sends the result
 * through CardAgentConnector.setPersistentData and, only if that succeeds, makes the merged map
 * both the new snapshot and PersistentData's data.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Editor {

    private CardAgentConnector cardAgent = null;
    private Map<String, Object> newData = null;
    private Map<String, Object> oldData = null;
    private PersistentData persistentData = null;
    private boolean clear = false;

    Editor(CardAgentConnector cardAgent, PersistentData persistentData) {
        this.cardAgent = cardAgent;
        this.persistentData = persistentData;
        if(persistentData != null) {
            // A copy, so staged edits and removals leave PersistentData untouched until a
            // successful commit.
            oldData = new HashMap<>(persistentData.getAll());
        }
        else
            oldData = new HashMap<>();

        newData = new HashMap<>();
        clear = false;
    }

    /**
     * Runs commit synchronously and ignores its result.
     */
    void apply()
    {
        commit();
    }

    Editor clear()
    {
        clear = true;
        return this;
    }

    boolean commit() {
        Map<String, Object> prevValues = new HashMap<>();
        Map<String, Object> newValues = new HashMap<>(newData);
        Map<String, Object> combinedValues = new HashMap<>(oldData);
        if(clear) {
            clear = false;
            combinedValues = new HashMap<>();
        }
        // Iterate through newData and update previous data map with the updated data
        for (Iterator<Map.Entry<String, Object>> iter = newValues.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, Object> newEntry = iter.next();
            combinedValues.put(newEntry.getKey().toString(), newEntry.getValue());
            iter.remove();
        }

        Map<String, Object>  keyValueMap = combinedValues;
        // Copied before serialization because the loop below removes each entry from
        // combinedValues through its iterator, which would otherwise empty the map that becomes
        // the new snapshot.
        HashMap keyValueHashMap = new HashMap<>(keyValueMap);

        // Convert the data to JSONObject type
        Iterator iterator = keyValueMap.entrySet().iterator();
        JSONObject outputMap = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();
            // Entries with a null key or value are left out of the JSON but stay in the snapshot
            // copy.
            if(pairs != null && pairs.getValue() != null && pairs.getKey() != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Each entry becomes {"type": canonical class name, "value": text}; for
                    // example an Integer 5 gives type "java.lang.Integer" and value "5".
                    jsonObject.put("type", pairs.getValue().getClass().getCanonicalName());
                    if (pairs.getValue().getClass().equals(byte[].class)) {
                        String hexString = "";
                        byte[] value = (byte[]) pairs.getValue();
                        for (int i = 0; i < value.length; i++) {
                            // Masking turns signed bytes into 0..255 before two-digit lowercase
                            // hex, so the bytes {10, -1} give "0aff".
                            hexString += String.format("%02x", value[i] & 0x00ff);
                        }
                        jsonObject.put("value", hexString);

                    } else {
                        jsonObject.put("value", pairs.getValue().toString());
                    }
                    outputMap.put(pairs.getKey().toString(), jsonObject);
                } catch (JSONException e) {

                }

            }

            iterator.remove();
            }
        try {
            cardAgent.setPersistentData(outputMap);
        } catch (IOException e) {
            // newData is untouched on this path, so staged puts remain for a later commit.
            return false;
        }
        if(persistentData != null) {
            persistentData.data = (Map<String, Object>) keyValueHashMap;
        }
        oldData   = (Map<String, Object>)keyValueHashMap;
        newData   = new HashMap<>();
        return true;
    }

    Editor putBoolean(String key, boolean value){
        newData.put(key, value);
        return null;
    }

    Editor putFloat(String key, float value){
        newData.put(key, value);
        return null;
    }

    Editor putInt(String key, int value){
        newData.put(key, value);
        return null;
    }

    Editor putLong(String key, long value){
        newData.put(key, value);
        return null;
    }

    Editor putString(String key, String value){
        newData.put(key, value);
        return null;
    }

    Editor putByteArray(String key, byte[] value){
        newData.put(key, value);
        return null;
    }

    /**
     * Dropping the key from the snapshot as well means the next commit writes a map without it.
     */
    Editor remove(String key) {
        oldData.remove(key);
        newData.remove(key);
        return this;
    }

}
