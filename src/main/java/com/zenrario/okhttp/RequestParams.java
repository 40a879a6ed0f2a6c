package com.zenrario.okhttp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of a POST; values are sent as their text.
 */
public class RequestParams
{
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, Object value)
	{
		params.put(key, value == null ? "" : String.valueOf(value));
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	@Override
	public String toString()
	{
		return params.toString();
	}
}
