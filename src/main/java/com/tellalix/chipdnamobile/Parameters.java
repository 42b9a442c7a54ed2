/*
 * String-to-string map in which the int and Boolean overloads convert their value with
 * String.valueOf before storing. Adding a key that already exists replaces its value.
 */
package com.tellalix.chipdnamobile;

import java.util.HashMap;

public class Parameters
{
	private HashMap<String, String> internalMap = new HashMap<String, String>();

	public void add(String key, String value)
	{
		internalMap.put(key, value);
	}

	public void add(String key, int value)
	{
		add(key, String.valueOf(value));
	}

	/**
	 * A null Boolean is stored as the string "null", and true as "true".
	 */
	public void add(String key, Boolean value)
	{
		add(key, String.valueOf(value));
	}

	public void remove(String key)
	{
		internalMap.remove(key);
	}

	public int count()
	{
		return internalMap.size();
	}

	public boolean isEmpty()
	{
		return internalMap.isEmpty();
	}

	public boolean containsKey(String key)
	{
		return internalMap.containsKey(key);
	}

	/**
	 * Returns null both for a key that is absent and for a key that was added with a null String
	 * value.
	 */
	public String getValue(String key)
	{
		String value = null;
		if (containsKey(key))
		{
			value = internalMap.get(key);
		}
		return value;
	}
}
