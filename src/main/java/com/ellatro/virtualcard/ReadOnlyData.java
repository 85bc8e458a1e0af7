/*
 * Holds a read-only typed key-value view, built either by decoding a JSON object of type/value
 * pairs or by wrapping an existing map. Decoding happens once in the constructor. The public
 * getters then return a value only when its stored class matches exactly, and otherwise return the
 * caller's default. No method here adds or changes entries after construction.
 */
package com.ellatro.virtualcard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReadOnlyData
{
	
	Map<String, Object> data = null;
	
	ReadOnlyData(JSONObject jsonData)
	{
		data = new HashMap<String, Object>();
		storeData(jsonData);
	}
	
	/**
	 * Uses the given map itself rather than a copy, so later changes the caller makes to it show
	 * through the getters.
	 */
	ReadOnlyData(HashMap<String, Object> data)
	{
		this.data = data;
	}
	
	/**
	 * The "type" and "value" fields are read with a cast to String, so both must be JSON strings.
	 * When a field is missing, JSONException skips only that key and decoding continues with the
	 * next one.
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

	            if (((String)entry.get("type")).equals(Boolean.class.getCanonicalName()))
	            {
	                // Only the exact lowercase strings are accepted; any other text leaves the key
	                // absent.
	                if (((String)entry.get("value")).equals("true"))
	                    data.put(key, true);
	                else if (((String)entry.get("value")).equals("false"))
	                    data.put(key, false);
	            }
	            else if (((String)entry.get("type")).equals(Float.class.getCanonicalName()))
	            {
	                try
	                {
	                    data.put(key, Float.parseFloat((String)entry.get("value")));
	                }
	                catch (NumberFormatException e)
	                {
	                }
	            }
	            else if (((String)entry.get("type")).equals(Integer.class.getCanonicalName()))
	            {
	                try
	                {
	                    // A value outside int range, such as "3000000000", fails to parse, and the
	                    // key is dropped rather than stored as a Long.
	                    data.put(key, Integer.parseInt((String)entry.get("value")));
	                }
	                catch (NumberFormatException e)
	                {
	                }
	            }
	            else if (((String)entry.get("type")).equals(Long.class.getCanonicalName()))
	            {
	                try
	                {
	                    data.put(key, Long.parseLong((String)entry.get("value")));
	                }
	                catch (NumberFormatException e)
	                {
	                }
	            }
	            else if (((String)entry.get("type")).equals(byte[].class.getCanonicalName()))
	            {
	                byte[] value = null;
	                
	                if (entry.get("value") != null)
	                {
	                    // the value is a hex string representing a byte-array
	                    String hexString = (String)entry.get("value");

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
	            else if (((String)entry.get("type")).equals(String.class.getCanonicalName()))
	            {
	                data.put(key, (String)entry.get("value"));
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
	public boolean contains(String key)
	{
		if (data.get(key) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the backing map itself, not a copy, so a caller's remove or clear alters later
	 * reads.
	 */
	public Map<String, ?> getAll()
	{
		return data;
	}
	
	public boolean getBoolean(String key, boolean defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Boolean.class)))
			return(Boolean)obj;
		else
			return defValue;
	}
	
	public float getFloat(String key, float defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Float.class)))
			return(Float)obj;
		else
			return defValue;
	}
	
	/**
	 * The stored class must be exactly Integer; a value held as Long 5 makes this return defValue.
	 */
	public int getInt(String key, int defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Integer.class)))
			return(Integer)obj;
		else
			return defValue;
	}
	
	public long getLong(String key, long defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(Long.class)))
			return(Long)obj;
		else
			return defValue;
	}
	
	public String getString(String key, String defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(String.class)))
			return(String)obj;
		else
			return defValue;
	}

	public byte[] getByteArray(String key, byte[] defValue)
	{
		Object obj = data.get(key);
		if ((obj != null) && (obj.getClass().equals(byte[].class)))
		{
			return(byte[])obj;
		}
		else
			return defValue;
	}
}
