/*
 * Enum of the two ways an ICC tag value can be typed; each constant carries a code string that
 * toString returns and parse matches ignoring case.
 */
package com.tellalix;

public  enum ICCTagValueType
{
	AsciiHex("AsciiHex"),
    String("String");
    
    /**
     * Linear scan of values(), so "string" resolves to String. Anything unmatched throws
     * IllegalArgumentException naming the input, and a null input fails with NullPointerException
     * at equalsIgnoreCase.
     */
    protected static ICCTagValueType parse(String inputCode)
	{
    	ICCTagValueType result = null;
    	
		for (ICCTagValueType format : ICCTagValueType.values())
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

    ICCTagValueType(String code)
    {
        this.m_code = code;
    }

    @Override
    public String toString()
    {
        return m_code;
    }
}
