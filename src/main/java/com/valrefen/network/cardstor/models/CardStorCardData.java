/*
 * Holds one card's details as an immutable value that Simple XML reads and writes as a card
 * element, with every child optional and in the same namespace. Instances come from the Lombok
 * builder or from deserialization through the annotated private constructor, and toBuilder copies
 * one for editing. The builder's own overloads wrap plain-text secrets into SecretString and
 * derive expiration year and month from a four-character date. They also refuse a plain-text
 * account number unless cardType is already a token, gift card or QR type.
 */
package com.valrefen.network.cardstor.models;

import com.valrefen.network.freeway.SecretString;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.CvvCodeIndicatorType;

import common.ModelUtil;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Getters are fluent, so callers read card.cardType() rather than getCardType(). force = true lets
 * the private no-argument constructor exist despite the final fields by setting them to null.
 * strict = false makes Simple XML skip unknown elements instead of failing.
 */
@Getter
@Accessors(fluent = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@Root(name = "card", strict = false)
public final class CardStorCardData {

    /**
     * required = false on each field means an absent element reads as null rather than raising an
     * error.
     */
    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String accountType;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final CardType cardType;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final CvvCodeIndicatorType cvIndicator;

    /**
     * Sensitive values such as this one are typed SecretString; the builder also accepts String or
     * CharSequence and wraps them.
     */
    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final SecretString cvNumber;

    /**
     * Expiration parts are strings while start month and year are integers; the Integer setters
     * for expiration convert through ModelUtil.
     */
    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String expirationMonth;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String expirationYear;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final Integer issueNumber;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String nameOnCard;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final Integer startMonth;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final Integer startYear;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String serviceRestrictionCode;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final SecretString pinKsn;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final SecretString pinBlock;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String voucherNumber;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final SecretString pass;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String tokenSubtype;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String subtype;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String issuer;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String plData1;

    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final String plData2;

    /**
     * Only this field has a rule that depends on cardType, and only the plain-text builder setters
     * below enforce it.
     */
    @Namespace(reference = "http://freeway.valrefen.com/")
    @Element(required = false)
    final SecretString accountNumber;

    // Parameter annotations let Simple XML deserialize through this constructor.
    @Builder(toBuilder = true)
    private CardStorCardData(@Element(name = "accountType") String accountType,
            @Element(name = "cardType") CardType cardType,
            @Element(name = "cvIndicator") CvvCodeIndicatorType cvIndicator,
            @Element(name = "cvNumber") SecretString cvNumber,
            @Element(name = "expirationMonth") String expirationMonth,
            @Element(name = "expirationYear") String expirationYear, @Element(name = "issueNumber") Integer issueNumber,
            @Element(name = "nameOnCard") String nameOnCard, @Element(name = "startMonth") Integer startMonth,
            @Element(name = "startYear") Integer startYear,
            @Element(name = "serviceRestrictionCode") String serviceRestrictionCode,
            @Element(name = "pinKsn") SecretString pinKsn, @Element(name = "pinBlock") SecretString pinBlock,
            @Element(name = "voucherNumber") String voucherNumber, @Element(name = "pass") SecretString pass,
            @Element(name = "tokenSubtype") String tokenSubtype, @Element(name = "subtype") String subtype,
            @Element(name = "issuer") String issuer, @Element(name = "plData1") String plData1,
            @Element(name = "plData2") String plData2, @Element(name = "accountNumber") SecretString accountNumber) {
        this.accountType = accountType;
        this.cardType = cardType;
        this.cvIndicator = cvIndicator;
        this.cvNumber = cvNumber;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.issueNumber = issueNumber;
        this.nameOnCard = nameOnCard;
        this.startMonth = startMonth;
        this.startYear = startYear;
        this.serviceRestrictionCode = serviceRestrictionCode;
        this.pinKsn = pinKsn;
        this.pinBlock = pinBlock;
        this.voucherNumber = voucherNumber;
        this.pass = pass;
        this.tokenSubtype = tokenSubtype;
        this.subtype = subtype;
        this.issuer = issuer;
        this.plData1 = plData1;
        this.plData2 = plData2;
        this.accountNumber = accountNumber;
    }

    /**
     * Lombok fills this class with the builder fields and any setter not declared here. Because
     * methods named cvNumber, pass, pinKsn, pinBlock, accountNumber, expirationMonth and
     * expirationYear already exist, Lombok generates none for those names, so all their overloads
     * are the ones below.
     */
    public static class CardStorCardDataBuilder {

        /**
         * Each text overload maps null to null and otherwise wraps the text in a new SecretString;
         * the same pattern repeats for pass, pinKsn, pinBlock and accountNumber.
         */
        public CardStorCardDataBuilder cvNumber(String cvNumber) {
            this.cvNumber = cvNumber != null ? new SecretString(cvNumber) : null;
            return this;
        }

        /**
         * Accepts any CharSequence, such as a StringBuilder, and hands it to SecretString's
         * CharSequence constructor without turning it into a String first.
         */
        public CardStorCardDataBuilder cvNumber(CharSequence cvNumber) {
            this.cvNumber = cvNumber != null ? new SecretString(cvNumber) : null;
            return this;
        }

        /**
         * Stored as given with no wrapping; passing null clears a value copied in by toBuilder.
         */
        public CardStorCardDataBuilder cvNumber(SecretString cvNumber) {
            this.cvNumber = cvNumber;
            return this;
        }

        public CardStorCardDataBuilder pass(String pass) {
            this.pass = pass != null ? new SecretString(pass) : null;
            return this;
        }

        public CardStorCardDataBuilder pass(CharSequence pass) {
            this.pass = pass != null ? new SecretString(pass) : null;
            return this;
        }

        public CardStorCardDataBuilder pass(SecretString pass) {
            this.pass = pass;
            return this;
        }

        public CardStorCardDataBuilder pinKsn(String pinKsn) {
            this.pinKsn = pinKsn != null ? new SecretString(pinKsn) : null;
            return this;
        }

        public CardStorCardDataBuilder pinKsn(CharSequence pinKsn) {
            this.pinKsn = pinKsn != null ? new SecretString(pinKsn) : null;
            return this;
        }

        public CardStorCardDataBuilder pinKsn(SecretString pinKsn) {
            this.pinKsn = pinKsn;
            return this;
        }

        public CardStorCardDataBuilder pinBlock(String pinBlock) {
            this.pinBlock = pinBlock != null ? new SecretString(pinBlock) : null;
            return this;
        }

        public CardStorCardDataBuilder pinBlock(CharSequence pinBlock) {
            this.pinBlock = pinBlock != null ? new SecretString(pinBlock) : null;
            return this;
        }

        public CardStorCardDataBuilder pinBlock(SecretString pinBlock) {
            this.pinBlock = pinBlock;
            return this;
        }

        /**
         * cardType must be set earlier in the chain. cardType(CardType.TOKEN).accountNumber("...")
         * succeeds, while the reverse order throws because cardType is still null, and any other
         * card type throws too.
         */
        public CardStorCardDataBuilder accountNumber(String accountNumber) {
            if (cardType != CardType.TOKEN && cardType != CardType.GIFT_CARD && cardType != CardType.FREEDOM_QR) {
                throw new IllegalArgumentException("This should only be used for Token, Scanned QR, or Gift Card transactions!");
            }
            this.accountNumber = accountNumber != null ? new SecretString(accountNumber) : null;
            return this;
        }

        public CardStorCardDataBuilder accountNumber(CharSequence accountNumber) {
            // Same ordering rule as the String overload. Only TOKEN, GIFT_CARD and FREEDOM_QR pass this check.
            if (cardType != CardType.TOKEN && cardType != CardType.GIFT_CARD && cardType != CardType.FREEDOM_QR) {
                throw new IllegalArgumentException("This should only be used for Token, Scanned QR, or Gift Card transactions!");
            }
            this.accountNumber = accountNumber != null ? new SecretString(accountNumber) : null;
            return this;
        }

        /**
         * Unlike the text overloads, this skips the cardType check, as do toBuilder copies and
         * deserialization.
         */
        public CardStorCardDataBuilder accountNumber(SecretString accountNumber) {
            this.accountNumber = accountNumber;
            return this;
        }

        /**
         * Reads the value as two year digits followed by two month digits, so "2512" gives year
         * "25" and month "12". Null, any length other than four, and "0000" are ignored, which
         * leaves earlier values in place. The characters themselves are not checked.
         */
        public CardStorCardDataBuilder expiryDate(String expiryDate) {
            if (expiryDate != null && expiryDate.length() == 4 && !expiryDate.equals("0000")) {
                expirationYear = expiryDate.substring(0, 2);
                expirationMonth = expiryDate.substring(2);
            }
            return this;
        }

        /**
         * The integer is turned into the stored string by ModelUtil.coerceIntToDate.
         */
        public CardStorCardDataBuilder expirationMonth(Integer expirationMonth) {
            this.expirationMonth = ModelUtil.coerceIntToDate(expirationMonth);
            return this;
        }

        /**
         * Stored verbatim with no range or format check.
         */
        public CardStorCardDataBuilder expirationMonth(String expirationMonth) {
            this.expirationMonth = expirationMonth;
            return this;
        }

        public CardStorCardDataBuilder expirationYear(Integer expirationYear) {
            this.expirationYear = ModelUtil.coerceIntToDate(expirationYear);
            return this;
        }

        public CardStorCardDataBuilder expirationYear(String expirationYear) {
            this.expirationYear = expirationYear;
            return this;
        }

        /**
         * Delegates to the String overload, but a null argument throws NullPointerException here
         * instead of being ignored.
         */
        public CardStorCardDataBuilder expiryDate(CharSequence expiryDate) {
            return expiryDate(expiryDate.toString());
        }
    }
}
