/*
 * Carries a card's token details, namely the token, masked account number, expiry month and year
 * and card type strings, as an immutable value that Simple XML maps to and from a tokenInformation
 * element, ignoring unknown elements. Instances come from the nested builder, whose build passes
 * all ten values to the private annotated constructor; Simple XML reads through that same
 * constructor, and toBuilder copies an instance back for edits. equals and hashCode check the same
 * ten fields with String equality, so equal tokens always get equal hashes and behave consistently
 * as map keys or set members.
 */
package com.valrefen.network.cardstor.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The token information required for a CardStor transaction.
 */
@Root(name = "tokenInformation", strict = false)
public class CardStorToken {

    /**
     * Every element is optional: a missing one leaves the field null when read, and a null field
     * is omitted when written.
     */
    @Element(required = false)
    final String token;

    @Element(required = false)
    final String accountNumberMasked;

    /**
     * Expiry month and year are separate Strings kept exactly as received; nothing here parses
     * them or checks their range.
     */
    @Element(required = false)
    final String cardExpirationMonth;

    @Element(required = false)
    final String cardExpirationYear;

    @Element(required = false)
    final String brand;

    @Element(required = false)
    final String posCardType;

    @Element(required = false)
    final String cardType;

    @Element(required = false)
    final String tokenExpiration;

    @Element(required = false)
    final String posData;

    @Element(required = false)
    final String newToken;

    /**
     * Assigns null to every field because each final field must be set in every constructor; the
     * result is an entirely empty token.
     */
    private CardStorToken() {
        this.token = null;
        this.accountNumberMasked = null;
        this.cardExpirationMonth = null;
        this.cardExpirationYear = null;
        this.brand = null;
        this.posCardType = null;
        this.cardType = null;
        this.tokenExpiration = null;
        this.posData = null;
        this.newToken = null;
    }

    private CardStorToken(
            @Element(name = "token") String token,
            @Element(name = "accountNumberMasked") String accountNumberMasked,
            @Element(name = "cardExpirationMonth") String cardExpirationMonth,
            @Element(name = "cardExpirationYear") String cardExpirationYear,
            @Element(name = "brand") String brand,
            @Element(name = "posCardType") String posCardType,
            @Element(name = "cardType") String cardType,
            @Element(name = "tokenExpiration") String tokenExpiration,
            @Element(name = "posData") String posData,
            @Element(name = "newToken") String newToken
    ) {
        this.token = token;
        this.accountNumberMasked = accountNumberMasked;
        this.cardExpirationMonth = cardExpirationMonth;
        this.cardExpirationYear = cardExpirationYear;
        this.brand = brand;
        this.posCardType = posCardType;
        this.cardType = cardType;
        this.tokenExpiration = tokenExpiration;
        this.posData = posData;
        this.newToken = newToken;
    }

    public static CardStorTokenBuilder builder() {
        return new CardStorTokenBuilder();
    }

    /**
     * Copies all ten fields into a new builder, so calling build right away produces a token equal
     * to this one.
     */
    public CardStorTokenBuilder toBuilder() {
        return new CardStorTokenBuilder().token(this.token).accountNumberMasked(this.accountNumberMasked)
                .cardExpirationMonth(this.cardExpirationMonth).cardExpirationYear(this.cardExpirationYear)
                .brand(this.brand).posCardType(this.posCardType).cardType(this.cardType)
                .tokenExpiration(this.tokenExpiration).posData(this.posData).newToken(this.newToken);
    }

    public String token() {
        return this.token;
    }

    public String accountNumberMasked() {
        return this.accountNumberMasked;
    }

    public String cardExpirationMonth() {
        return this.cardExpirationMonth;
    }

    public String cardExpirationYear() {
        return this.cardExpirationYear;
    }

    public String brand() {
        return this.brand;
    }

    public String posCardType() {
        return this.posCardType;
    }

    public String cardType() {
        return this.cardType;
    }

    public String tokenExpiration() {
        return this.tokenExpiration;
    }

    public String posData() {
        return this.posData;
    }

    public String newToken() {
        return this.newToken;
    }

    /**
     * First a same-reference shortcut, then a type check, then a mutual canEqual check, and
     * finally a field-by-field comparison that returns false at the first mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CardStorToken)) {
            return false;
        }
        CardStorToken other = (CardStorToken) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual to
        // require its own type then fails in both directions, which keeps equals symmetric between
        // base and subclass instances.
        if (!other.canEqual(this)) {
            return false;
        }
        String thisToken = token();
        String otherToken = other.token();
        // Two nulls count as equal, while a null and a non-null value do not; the same rule
        // repeats for each field below.
        if (thisToken == null ? otherToken != null : !thisToken.equals(otherToken)) {
            return false;
        }
        String thisAccountNumberMasked = accountNumberMasked();
        String otherAccountNumberMasked = other.accountNumberMasked();
        if (thisAccountNumberMasked == null ? otherAccountNumberMasked != null
                : !thisAccountNumberMasked.equals(otherAccountNumberMasked)) {
            return false;
        }
        String thisCardExpirationMonth = cardExpirationMonth();
        String otherCardExpirationMonth = other.cardExpirationMonth();
        if (thisCardExpirationMonth == null ? otherCardExpirationMonth != null
                : !thisCardExpirationMonth.equals(otherCardExpirationMonth)) {
            return false;
        }
        String thisCardExpirationYear = cardExpirationYear();
        String otherCardExpirationYear = other.cardExpirationYear();
        if (thisCardExpirationYear == null ? otherCardExpirationYear != null
                : !thisCardExpirationYear.equals(otherCardExpirationYear)) {
            return false;
        }
        String thisBrand = brand();
        String otherBrand = other.brand();
        if (thisBrand == null ? otherBrand != null : !thisBrand.equals(otherBrand)) {
            return false;
        }
        String thisPosCardType = posCardType();
        String otherPosCardType = other.posCardType();
        if (thisPosCardType == null ? otherPosCardType != null : !thisPosCardType.equals(otherPosCardType)) {
            return false;
        }
        String thisCardType = cardType();
        String otherCardType = other.cardType();
        if (thisCardType == null ? otherCardType != null : !thisCardType.equals(otherCardType)) {
            return false;
        }
        String thisTokenExpiration = tokenExpiration();
        String otherTokenExpiration = other.tokenExpiration();
        if (thisTokenExpiration == null ? otherTokenExpiration != null
                : !thisTokenExpiration.equals(otherTokenExpiration)) {
            return false;
        }
        String thisPosData = posData();
        String otherPosData = other.posData();
        if (thisPosData == null ? otherPosData != null : !thisPosData.equals(otherPosData)) {
            return false;
        }
        String thisNewToken = newToken();
        String otherNewToken = other.newToken();
        if (thisNewToken == null ? otherNewToken != null : !thisNewToken.equals(otherNewToken)) {
            return false;
        }
        // Reached only when all ten fields matched under the null-aware rule.
        return true;
    }

    /**
     * Protected and non-final, so a subclass that adds state can narrow which objects it accepts.
     */
    protected boolean canEqual(Object o) {
        return o instanceof CardStorToken;
    }

    @Override
    public int hashCode() {
        // Each field folds into the result as result times 59 plus that field's hash, or plus 43
        // when it is null. With every field null, the first step gives 1*59+43=102 and the second
        // gives 102*59+43=6061, and so on; int overflow simply wraps around.
        final int prime = 59;
        final int nullHash = 43;
        int result = 1;
        String token = token();
        result = result * prime + (token == null ? nullHash : token.hashCode());
        String accountNumberMasked = accountNumberMasked();
        result = result * prime + (accountNumberMasked == null ? nullHash : accountNumberMasked.hashCode());
        String cardExpirationMonth = cardExpirationMonth();
        result = result * prime + (cardExpirationMonth == null ? nullHash : cardExpirationMonth.hashCode());
        String cardExpirationYear = cardExpirationYear();
        result = result * prime + (cardExpirationYear == null ? nullHash : cardExpirationYear.hashCode());
        String brand = brand();
        result = result * prime + (brand == null ? nullHash : brand.hashCode());
        String posCardType = posCardType();
        result = result * prime + (posCardType == null ? nullHash : posCardType.hashCode());
        String cardType = cardType();
        result = result * prime + (cardType == null ? nullHash : cardType.hashCode());
        String tokenExpiration = tokenExpiration();
        result = result * prime + (tokenExpiration == null ? nullHash : tokenExpiration.hashCode());
        String posData = posData();
        result = result * prime + (posData == null ? nullHash : posData.hashCode());
        String newToken = newToken();
        // The tenth field is folded in and returned directly, using the same field order as
        // equals.
        return result * prime + (newToken == null ? nullHash : newToken.hashCode());
    }

    /**
     * A mutable collector whose fields all start null. build never clears them, so one builder can
     * produce several tokens.
     */
    public static class CardStorTokenBuilder {
        private String accountNumberMasked;
        private String brand;
        private String cardExpirationMonth;
        private String cardExpirationYear;
        private String cardType;
        private String newToken;
        private String posCardType;
        private String posData;
        private String token;
        private String tokenExpiration;

        /**
         * Package-private, so outside code reaches a builder only through builder() or
         * toBuilder().
         */
        CardStorTokenBuilder() {}

        public CardStorTokenBuilder token(String token) {
            this.token = token;
            return this;
        }

        public CardStorTokenBuilder accountNumberMasked(String accountNumberMasked) {
            this.accountNumberMasked = accountNumberMasked;
            return this;
        }

        public CardStorTokenBuilder cardExpirationMonth(String cardExpirationMonth) {
            this.cardExpirationMonth = cardExpirationMonth;
            return this;
        }

        public CardStorTokenBuilder cardExpirationYear(String cardExpirationYear) {
            this.cardExpirationYear = cardExpirationYear;
            return this;
        }

        public CardStorTokenBuilder brand(String brand) {
            this.brand = brand;
            return this;
        }

        public CardStorTokenBuilder posCardType(String posCardType) {
            this.posCardType = posCardType;
            return this;
        }

        public CardStorTokenBuilder cardType(String cardType) {
            this.cardType = cardType;
            return this;
        }

        public CardStorTokenBuilder tokenExpiration(String tokenExpiration) {
            this.tokenExpiration = tokenExpiration;
            return this;
        }

        public CardStorTokenBuilder posData(String posData) {
            this.posData = posData;
            return this;
        }

        public CardStorTokenBuilder newToken(String newToken) {
            this.newToken = newToken;
            return this;
        }

        /**
         * Arguments follow the private constructor's parameter order. Each call creates a new
         * token that shares the builder's current String references.
         */
        public CardStorToken build() {
            return new CardStorToken(this.token, this.accountNumberMasked, this.cardExpirationMonth,
                    this.cardExpirationYear, this.brand, this.posCardType, this.cardType, this.tokenExpiration,
                    this.posData, this.newToken);
        }

        @Override
        public String toString() {
            // Concatenation prints unset fields as the text null; the output lists the values in
            // constructor order, starting with token.
            return "CardStorToken.CardStorTokenBuilder(token=" + this.token + ", accountNumberMasked="
                    + this.accountNumberMasked + ", cardExpirationMonth=" + this.cardExpirationMonth
                    + ", cardExpirationYear=" + this.cardExpirationYear + ", brand=" + this.brand
                    + ", posCardType=" + this.posCardType + ", cardType=" + this.cardType + ", tokenExpiration="
                    + this.tokenExpiration + ", posData=" + this.posData + ", newToken=" + this.newToken + ")";
        }
    }
}
