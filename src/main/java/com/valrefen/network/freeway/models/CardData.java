package com.valrefen.network.freeway.models;

import com.valrefen.network.freeway.SecretString;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The card part of a request. The PIN fields are secrets: sent raw, masked in logs and masked in
 * place once the request has been sent.
 */
@Root(name = "card", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class CardData {
    @Element(required = false)
    private CardType cardType;

    @Element(required = false)
    private Integer accountType;

    @Element(required = false)
    private String expiryDate;

    @Element(required = false)
    private String nameOnCard;

    @Element(required = false)
    private SecretString pinKsn;

    @Element(required = false)
    private SecretString pinBlock;

    /** The PIN fields take plain text and wrap it as secrets. */
    public static class CardDataBuilder {
        public CardDataBuilder pinKsn(String s) {
            this.pinKsn = s == null ? null : new SecretString(s);
            return this;
        }

        public CardDataBuilder pinKsn(SecretString pinKsn) {
            this.pinKsn = pinKsn;
            return this;
        }

        public CardDataBuilder pinBlock(String s) {
            this.pinBlock = s == null ? null : new SecretString(s);
            return this;
        }

        public CardDataBuilder pinBlock(SecretString pinBlock) {
            this.pinBlock = pinBlock;
            return this;
        }
    }
}
