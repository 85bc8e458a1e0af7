/*
 * Keeps a typed key-value store loaded from the card agent's persistent-data JSON and serves typed
 * reads from it. The constructor decodes that JSON once into an in-memory map. Each getter then
 * checks the stored value's exact class and falls back to the caller's default on a mismatch or
 * absence. Writes go through edit(), which hands both the card agent and this object to an Editor.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class PersistentData
{
	
	/**
	 * Holds Boolean, Float, Integer, Long, String or byte[] values under the JSON keys; it is
	 * filled in the constructor by storeData.
	 */
	Map<String, Object> data = null;
	private CardAgentConnector cardAgent = null;
	
	PersistentData(CardAgentConnector cardAgent) throws IOException
	{
		data = new HashMap<String, Object>();
		this.cardAgent = cardAgent;
		// The constructor's IOException can only come from this call; a null result leaves the map
		// empty.
		storeData(cardAgent.getPersistentData());
	}
	
	/**
	 * Each top-level key maps to an object whose "type" is a Java canonical class name and whose
	 * "value" is a string. A key is silently left out when its type is not one of the six handled,
	 * its value does not parse, or either field is missing, which raises JSONException.
	 */
	private void storeData(JSONObject jsonData)
	{
		if (jsonData == null)
			return;
		
		String key;
		for (Iterator it = jsonData.keys(); it.hasNext();)
	    {
			key = (String)it.next();
	        try
	        {
	            JSONObject entry = (JSONObject)jsonData.get(key);
	            
	            if (entry.getString("type").equals(Boolean.class.getCanonicalName()))
	            {
	                // Only the exact lowercase strings are accepted; a value such as "TRUE" or "1"
	                // stores nothing for the key.
	                if (entry.getString("value").equals("true"))
	                    data.put(key, true);
	                else if (entry.getString("value").equals("false"))
	                    data.put(key, false);
	            }
	            else if (entry.getString("type").equals(Float.class.getCanonicalName()))
	            {
	                try
	                {
	                    data.put(key, Float.parseFloat(entry.getString("value")));
	                }
	                catch (NumberFormatException e)
	                {
	                }
	            }
	            else if (entry.getString("type").equals(Integer.class.getCanonicalName()))
	            {
	                try
	                {
	                    data.put(key, Integer.parseInt(entry.getString("value")));
	                }
	                catch (NumberFormatException e)
	                {
	                }
	            }
	            else if (entry.getString("type").equals(Long.class.getCanonicalName()))
	            {
	                try
	                {
	                    data.put(key, Long.parseLong(entry.getString("value")));
	                }
	                catch (NumberFormatException e)
	                {
	                }
	            }
	            else if (entry.getString("type").equals(byte[].class.getCanonicalName()))
	            {
	                byte[] value = null;
	                
	                if (entry.get("value") != null)
	                {
	                    // the value is a hex string representing a byte-array
	                    String hexString = entry.getString("value");

	                    int len = hexString.length();
	                    // Worked example: "0a1" has length 3, so len2 is 2 and the result is the
	                    // single byte 0x0A.
	                    int len2 = len / 2 * 2; // ignore last digit if the string length is odd
	                    value = new byte[len2 / 2]; // each two digits represent one byte
	                    
	                    for (int i = 0; i < len2; i += 2)
	                    {
	                        // The first digit supplies the high four bits and the second the low
	                        // four bits; "ff" gives (15 << 4) + 15 = 255, which the cast stores as
	                        // -1.
	                        value[(i / 2)] = (byte)((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
	                    }
	                }
	                
	                data.put(key, value);
	            }
	            else if (entry.getString("type").equals(String.class.getCanonicalName()))
	            {
	                data.put(key, entry.getString("value"));
	            }
	        }
	        catch (JSONException e)
	        {
	        }
	    }
	}
	
	/**
	 * A key counts as present only when its stored value is non-null.
	 */
	boolean contains(String key)
	{
		if (data.get(key) != null)
			return true;
		else
			return false;
	}
	
	Editor edit()
	{
		return new Editor(cardAgent, this);
	}
	
	/**
	 * Returns the backing map itself, not a copy, so a caller's remove or clear changes what the
	 * getters return.
	 */
	Map<String, ?> getAll()
	{
		return data;
	}
	
	/**
	 * The getters match the stored class exactly with no widening; for example, a value stored as
	 * Integer 5 makes getLong return defValue.
	 */
	boolean getBoolean(String key, boolean defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Boolean.class)))
			return(Boolean)obj;
		else
			return defValue;
	}
	
	float getFloat(String key, float defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Float.class)))
			return(Float)obj;
		else
			return defValue;
	}
	
	int getInt(String key, int defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Integer.class)))
			return(Integer)obj;
		else
			return defValue;
	}
	
	long getLong(String key, long defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Long.class)))
			return(Long)obj;
		else
			return defValue;
	}
	
	String getString(String key, String defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(String.class)))
			return(String)obj;
		else
			return defValue;
	}

	byte[] getByteArray(String key, byte[] defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(byte[].class)))
			return(byte[])obj;
		else
			return defValue;
	}
}
