package com.zoho.sas.util;

import org.json.JSONObject;

public class GridUtil
{
	/** The object with the keys of the JSON text over its own; null, empty or "null" text leaves it. */
	public static JSONObject mergeJsonObject(JSONObject json, String text)
	{
		if(text == null || text.isEmpty() || text.equalsIgnoreCase("null"))
		{
			return json;
		}
		JSONObject over = new JSONObject(text);
		for(String key : over.keySet())
		{
			json.put(key, over.get(key));
		}
		return json;
	}
}
