/*
 * Mutable person name made of title, first name, initials and last name. The protected no-argument
 * constructor starts all four parts null, isEmpty reports whether they are all still null, and
 * toString joins them in title:first:initials:last order.
 */
package com.tellalix;

public class Name
{
    private String m_firstName;
    private String m_initials;
    private String m_lastName;
    private String m_title;

    protected Name()
    {
        m_firstName = null;
        m_initials = null;
        m_lastName = null;
        m_title = null;
    }

    /**
     * The title comes first in this parameter list, ahead of the first name, so arguments must
     * follow this order rather than the field order.
     */
    public Name(String title, String firstName, String initials, String lastName)
    {
        m_title = title;
        m_firstName = firstName;
        m_initials = initials;
        m_lastName = lastName;
    }

    public String getFirstName()
    {
        return m_firstName;
    }

    public String getInitials()
    {
        return m_initials;
    }

    public String getLastName()
    {
        return m_lastName;
    }

    public String getTitle()
    {
        return m_title;
    }

    /**
     * True only when every part is null; a part set to any non-null string, even one of length
     * zero, makes the name non-empty.
     */
    protected boolean isEmpty()
    {
        return m_title == null && m_firstName == null && m_initials == null && m_lastName == null;
    }

    public void setFirstName(String value)
    {
        m_firstName = value;
    }

    public void setInitials(String value)
    {
        m_initials = value;
    }

    public void setLastName(String value)
    {
        m_lastName = value;
    }

    public void setTitle(String value)
    {
        m_title = value;
    }

    @Override
    public String toString()
    {
        // Null parts print as "null", e.g. new Name("T", "F", null, "L") gives "T:F:null:L".
        return m_title + ":" + m_firstName + ":" + m_initials + ":" + m_lastName;
    }
}
