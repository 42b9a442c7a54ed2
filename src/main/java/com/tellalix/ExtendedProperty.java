package com.tellalix;

/**
 * A name and value the gateway returns beside a transaction's result (for example
 * gw-customer-vault-id) or a request carries.
 */
public class ExtendedProperty
{
	private final String m_name;
	private final String m_value;

	public ExtendedProperty(String name, String value)
	{
		m_name = name;
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	public String getValue()
	{
		return m_value;
	}
}
