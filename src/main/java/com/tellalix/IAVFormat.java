/*
 * Two-value enum in which each constant carries a code string; toString returns that code and
 * parse matches it ignoring case.
 */
package com.tellalix;

public  enum IAVFormat
{
	AsciiHex("AsciiHex"),
    Base64("Base64");
    
    /**
     * Returns the constant whose code equals inputCode ignoring case, so "base64" gives Base64. An
     * unmatched code throws IllegalArgumentException, and a null inputCode throws
     * NullPointerException at equalsIgnoreCase.
     */
    protected static IAVFormat parse(String inputCode)
	{
    	IAVFormat result = null;
    	
		for (IAVFormat format : IAVFormat.values())
		{
			if (inputCode.equalsIgnoreCase(format.m_code))
			{
				result = format;
				break;
			}
		}
		
		if (result == null)
			throw new IllegalArgumentException("Unknown code: " + inputCode);
		
		return result;
	}
    
    private final String m_code;

    IAVFormat(String code)
    {
        this.m_code = code;
    }

    @Override
    public String toString()
    {
        return m_code;
    }
}
