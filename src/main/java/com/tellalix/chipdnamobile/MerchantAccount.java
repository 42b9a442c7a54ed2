/*
 * Holds one merchant account read from TMS XML and answers which payments it can take. parse fills
 * the account details, currencies and card schemes from the parser's current element. The lookup
 * methods then check a payment method, currency, id or card BIN against those lists.
 */
package com.tellalix.chipdnamobile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A merchant account of the TMS configuration:
 * {@code <MerchantAccount id=".." accountType=".." merchantIdentifier="..">} with
 * {@code <Currency>GBP</Currency>} and {@code <CardScheme id="Visa" bins="4,..."/>} children.
 */
class MerchantAccount {
    /** What the card's terminal data (9F15, 9F16) take from the account. */
    static class AccountDetails {
        String id;
        String accountType;
        String merchantIdentifier;

        String getAccountType() { return accountType; }

        String getMerchantIdentifier() { return merchantIdentifier; }
    }

    /**
     * The lists fill only through parse, so calling parse twice on the same object appends to
     * them.
     */
    final AccountDetails accountDetails = new AccountDetails();
    final ArrayList<Currency> currencies = new ArrayList<>();
    final ArrayList<MerchantCardScheme> cardSchemes = new ArrayList<>();

    AccountDetails getAccountDetails() { return accountDetails; }

    /** Reads the account the parser stands on, up to its end tag. */
    boolean parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
        accountDetails.id = xpp.getAttributeValue(null, "id");
        accountDetails.accountType = xpp.getAttributeValue(null, "accountType");
        accountDetails.merchantIdentifier = xpp.getAttributeValue(null, "merchantIdentifier");
        // Without an id the account is rejected before any child is read, leaving the parser on
        // the start tag.
        if (accountDetails.id == null) {
            return false;
        }
        // depth is the account element's own depth, so the loop stops at its matching end tag and
        // not at a nested one such as the end of Currency.
        int depth = xpp.getDepth();
        int event = xpp.next();
        while (!(event == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
            if (event == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("Currency")) {
                // nextText leaves the parser on the Currency end tag, so the following next()
                // continues after it.
                currencies.add(new Currency(xpp.nextText().trim()));
            } else if (event == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("CardScheme")) {
                String bins = xpp.getAttributeValue(null, "bins");
                try {
                    // valueOf throws IllegalArgumentException on an unknown scheme name and
                    // NullPointerException when the id attribute is missing; either one rejects
                    // the whole account. A missing bins attribute gives a scheme with no prefixes,
                    // which matches no BIN.
                    cardSchemes.add(new MerchantCardScheme(CardSchemeID.valueOf(xpp.getAttributeValue(null, "id")),
                            bins == null ? new String[0] : bins.split(",")));
                } catch (IllegalArgumentException | NullPointerException e) {
                    return false;
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // Reaching the end of the document before the account's end tag rejects the
                // account.
                return false;
            }
            event = xpp.next();
        }
        return true;
    }

    boolean supportsPaymentMethod(PaymentMethod method) {
        for (MerchantCardScheme scheme : cardSchemes) {
            CardSchemeID id = scheme.getSchemeId();
            // Cash matches only a Cash scheme and Cheque only a Cheque scheme, while Card matches
            // any other scheme; e.g. an account listing only Visa supports Card but not Cash.
            if (method == PaymentMethod.Cash ? id == CardSchemeID.Cash
                    : method == PaymentMethod.Cheque ? id == CardSchemeID.Cheque
                    : id != CardSchemeID.Cash && id != CardSchemeID.Cheque) {
                return true;
            }
        }
        return false;
    }

    boolean supportsCurrency(Currency currency) {
        // Relies on Currency's equals, e.g. a stored Currency("GBP") matching another
        // Currency("GBP").
        return currencies.contains(currency);
    }

    boolean matchesId(String id) {
        // Case-insensitive, so "acc1" matches the id "ACC1"; a null id never matches.
        return id != null && id.equalsIgnoreCase(accountDetails.id);
    }

    boolean matchesBin(String bin) {
        if (bin == null) {
            return false;
        }
        // True when any scheme has a non-empty prefix that the BIN starts with, e.g. "412345"
        // matches bins "4,5".
        for (MerchantCardScheme scheme : cardSchemes) {
            if (scheme.matchesBin(bin)) {
                return true;
            }
        }
        return false;
    }

    boolean hasCardScheme(CardSchemeID schemeId) {
        return getCardScheme(schemeId) != null;
    }

    MerchantCardScheme getCardScheme(CardSchemeID schemeId) {
        // Returns the first scheme with that id, so a later duplicate CardScheme entry is never
        // returned.
        for (MerchantCardScheme scheme : cardSchemes) {
            if (scheme.getSchemeId() == schemeId) {
                return scheme;
            }
        }
        return null;
    }
}
