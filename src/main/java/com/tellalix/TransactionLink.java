/*
 * Holds a link type and a GUID string with plain getters and setters. Neither value is checked,
 * and both stay null until they are set.
 */
package com.tellalix;

public class TransactionLink {

    // region VARIABLES

    private TransactionLinkType m_type;
    private String m_guid;

    // endregion

    // region GETTERS

    public TransactionLinkType getTransactionLinkType() { return m_type; }

    public String getGuid() { return m_guid; }

    // endregion

    // region SETTERS

    public void setTransactionLinkType(TransactionLinkType value) { m_type = value; }

    public void setGuid(String value) { m_guid = value; }

    // endregion
}
