/*
 * Holds one card's reference, hash, PAN, expiry date with its format string, and an optional list
 * of card tokens. All of these are set once through the constructor and read back through getters;
 * there are no setters. toString joins the five string fields with colons and appends the tokens'
 * text only when the list is non-null and non-empty.
 */
package com.tellalix;

import java.util.ArrayList;

public class FundingCard
{
	private String m_CardReference;
	private String m_CardHash;
	private String m_pan;
	private String m_expiryDate;
	private String m_expiryDateFormat;
	private ArrayList<CardToken> m_cardTokens;

	public FundingCard(
		final String cardReference,
		final String cardHash,
		final String pan,
		final String expiryDate,
		final String expiryDateFormat,
        final ArrayList<CardToken> cardTokens)
	{
		m_CardReference = cardReference;
		m_CardHash = cardHash;
		m_pan = pan;
		m_expiryDate = expiryDate;
		m_expiryDateFormat = expiryDateFormat;
        // The list is kept by reference, so later changes to the caller's list show up in
        // getCardTokens and toString.
        m_cardTokens = cardTokens;
	}

	public String getCardReference()
	{
		return m_CardReference;
	}

	public String getCardHash()
	{
		return m_CardHash;
	}

	public String getPAN()
	{
		return m_pan;
	}

	public String getExpiryDate()
	{
		return m_expiryDate;
	}

	public String getExpiryDateFormat()
	{
		return m_expiryDateFormat;
	}

    public ArrayList<CardToken> getCardTokens()
    {
        return m_cardTokens;
    }

    /**
     * Appends each token's algorithm, key and value with no separator, in list order, and returns
     * an empty string for a null list; for example, tokens (A,k1,v1) and (B,k2,v2) give
     * "Ak1v1Bk2v2".
     */
    private String cardTokensToString()
    {
        StringBuilder sb = new StringBuilder();
        if (null != m_cardTokens)
        {
            for (CardToken t : m_cardTokens)
            {
                sb.append(t.getAlgorithm());
                sb.append(t.getKey());
                sb.append(t.getValue());
            }
        }

        return sb.toString();
    }

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(m_CardReference);
		sb.append(":");
		sb.append(m_CardHash);
		sb.append(":");
		sb.append(m_pan);
		sb.append(":");
		sb.append(m_expiryDate);
        sb.append(":");
		sb.append(m_expiryDateFormat);
        // Token text follows the expiry format directly, with no colon between them, and a null
        // field prints as "null", e.g. "ref:null:...".
        if (null != m_cardTokens && !m_cardTokens.isEmpty()) {
            sb.append(cardTokensToString());
        }
        return sb.toString();
    }
}
