/*
 * Serializable, mutable triple of tag id, value type and string value. The two-argument
 * constructor delegates with the type AsciiHex, and toString renders id:type:value using the
 * type's code.
 */
package com.tellalix;

import java.io.Serializable;

public class ICCTag implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private String m_id = null;
    /**
     * Every constructor ends in the three-argument one, which overwrites this initialiser, so a
     * null type passed there stays null.
     */
    private ICCTagValueType m_type = ICCTagValueType.AsciiHex;
    private String m_value;

    public ICCTag(
        String id,
        ICCTagValueType type,
        String value)
    {
        m_id = id;
        m_type = type;
        m_value = value;
    }

    public ICCTag(
        String id,
        String value)
    {
        this(id, ICCTagValueType.AsciiHex, value);
    }

    public String getID()
    {
        return m_id;
    }

    public ICCTagValueType getType()
    {
        return m_type;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setID(String value)
    {
        m_id = value;
    }

    public void setType(ICCTagValueType value)
    {
        m_type = value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    @Override
    public String toString()
    {
        // For example, id "A1", type AsciiHex and value "00FF" give "A1:AsciiHex:00FF"; null parts
        // print as "null".
        return m_id + ":" + m_type + ":" + m_value;
    }
}
