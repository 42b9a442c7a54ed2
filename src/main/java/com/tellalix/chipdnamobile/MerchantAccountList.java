/*
 * Parses MerchantAccount elements from an XML string into the accounts list and answers lookups
 * over it, each search returning the first matching account in list order or null. selectAccount
 * combines the card-code and payment-method searches and falls back to the first account.
 * getCurrenciesByMethod merges the currencies of usable accounts per payment method. fromXml
 * returns null when the parse fails.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the merchant accounts parsed from XML and selects accounts for transactions.
 */

class MerchantAccountList
{
	ArrayList<MerchantAccount> accounts = new ArrayList<MerchantAccount>();

	boolean parseXml(String xml)
	{
		try
		{
			// The list is replaced before parsing, so a reused instance does not keep accounts
			// from an earlier call.
			accounts = new ArrayList<MerchantAccount>();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase
						("MerchantAccount"))
				{
					MerchantAccount account = new MerchantAccount();
					// One account that fails to parse makes the whole call return false.
					if(!account.parse(xpp))
					{
						return false;
					}
					accounts.add(account);
				}
				eventType = xpp.next();
			}
			return true;
		}
		catch (XmlPullParserException|IOException e)
		{
			return false;
		}
	}

	static MerchantAccountList fromXml(String xml)
	{
		MerchantAccountList result = new MerchantAccountList();
		if(result.parseXml(xml))
			return result;
		else
			return null;
	}

	/**
	 * With a null currency the first account supporting the method wins; otherwise it must also
	 * support the currency.
	 */
	MerchantAccount findAccountForMethod(PaymentMethod method, Currency currency)
	{
		for(MerchantAccount account : accounts)
		{
			if(account.supportsPaymentMethod(method))
			{
				if(currency == null)
				{
					return account;
				}

				if(account.supportsCurrency(currency))
				{
					return account;
				}
			}
		}
		return null;
	}

	MerchantAccount findAccountById(String id)
	{
		for(MerchantAccount account : accounts)
		{
			if(account.matchesId(id))
			{
				return account;
			}
		}
		return null;
	}

	MerchantAccount findAccountByBin(String bin)
	{
		for(MerchantAccount account : accounts)
		{
			// Only the first six characters of bin are compared, so a shorter bin throws
			// StringIndexOutOfBoundsException.
			if(account.matchesBin(bin.substring(0, 6)))
				return account;
		}
		return null;
	}

	MerchantAccount findAccountForScheme(CardSchemeID schemeId)
	{
		for(MerchantAccount account : accounts)
		{
			if(account.hasCardScheme(schemeId))
			{
				return account;
			}
		}
		return null;
	}

	/**
	 * Keeps the latest account whose id matches cardType or whose bin matches schemeId, stopping
	 * once the kept account suits the currency. For example, with A (id match, wrong currency)
	 * then B (no match), A is still returned.
	 */
	MerchantAccount findAccountForCodes(String cardType, String schemeId, Currency currency)
	{
		MerchantAccount fallback = null;
		for(MerchantAccount account : accounts)
		{
			if(account.matchesId(cardType) || account.matchesBin(schemeId))
			{
				fallback = account;
			}

			if(fallback != null && (currency == null || fallback.supportsCurrency(currency)))
			{
				break;
			}
		}

		return fallback;
	}


	/**
	 * Selects the account matching the given details, falling back to the first account.
	 */
	MerchantAccount selectAccount(String cardType, String schemeId, PaymentMethod method, Currency currency)
	{
		// A single account is returned without any matching.
		if (accounts.size() == 1) return accounts.get(0);

		MerchantAccount fallback = null;
		for (int i = 0; i < accounts.size(); i++)
		{
			if (method == PaymentMethod.Card)
			{
				fallback = findAccountForCodes(cardType, schemeId, currency);
			}
			else
			{
				fallback = findAccountForMethod(method, currency);
			}
			if (fallback != null && (currency == null || fallback.supportsCurrency(currency))) break;
		}

		// With no match the first account is used, so an empty list throws
		// IndexOutOfBoundsException here.
		return (fallback == null) ? accounts.get(0) : fallback;
	}

	MerchantCardScheme findSchemeForId(CardSchemeID schemeID)
	{
		for(MerchantAccount account : accounts)
		{
			if(account.hasCardScheme(schemeID))
			{
				return account.getCardScheme(schemeID);
			}
		}
		return null;
	}

	public Map<PaymentMethod, ArrayList<Currency>> getCurrenciesByMethod() {
		// All three methods are always present, with empty lists when no account contributes.
		EnumMap<PaymentMethod, ArrayList<Currency>> currenciesMap = new EnumMap<>(PaymentMethod.class);

		currenciesMap.put(PaymentMethod.Card, new ArrayList<Currency>());
		currenciesMap.put(PaymentMethod.Cash, new ArrayList<Currency>());
		currenciesMap.put(PaymentMethod.Cheque, new ArrayList<Currency>());

		if (accounts != null && !accounts.isEmpty()) {
			for (MerchantAccount account : accounts) {
				// Accounts without currencies or card schemes add nothing.
				if (account.currencies == null || account.currencies.isEmpty()
						|| account.cardSchemes == null || account.cardSchemes.isEmpty())
					continue;

				// Each account adds its currencies at most once per method. Cash and Cheque
				// schemes feed their own entries and any other scheme counts as Card, so an
				// account with GBP and schemes Visa and Cash adds GBP to Card and Cash only.
				boolean cardProcessed = false, cashProcessed = false, chequeProcessed = false;
				for (int schemeIndex = 0; schemeIndex < account.cardSchemes.size(); schemeIndex++) {
					MerchantCardScheme scheme = account.cardSchemes.get(schemeIndex);
					if (scheme.getSchemeId() == CardSchemeID.Cash) {
						if (!cashProcessed) {
							HashSet<Currency> currencies = collectCurrencies(PaymentMethod.Cash, account, currenciesMap);
							currenciesMap.put(PaymentMethod.Cash, new ArrayList<>(currencies));
							cashProcessed = true;
						}
					} else if (scheme.getSchemeId() == CardSchemeID.Cheque) {
						if (!chequeProcessed) {
							HashSet<Currency> currencies = collectCurrencies(PaymentMethod.Cheque, account, currenciesMap);
							currenciesMap.put(PaymentMethod.Cheque, new ArrayList<>(currencies));
							chequeProcessed = true;
						}
					} else {
						if (!cardProcessed) {
							HashSet<Currency> currencies = collectCurrencies(PaymentMethod.Card, account, currenciesMap);
							currenciesMap.put(PaymentMethod.Card, new ArrayList<>(currencies));
							cardProcessed = true;
						}
					}
				}
			}
		}
		return currenciesMap;
	}

	private HashSet<Currency> collectCurrencies(PaymentMethod method, MerchantAccount account,
												EnumMap<PaymentMethod, ArrayList<Currency>> currenciesMap) {
		// The set merges currencies already listed for the method with the account's own,
		// collapsing duplicates across accounts.
		HashSet<Currency> currencies = new HashSet<>(currenciesMap.get(method));
		currencies.addAll(account.currencies);
		return currencies;
	}
}
