/*
 * Describes the XML body of a CardStor Submit call. Every field is written as a child of a single
 * request element nested under the Submit root. Every element is optional, so fields left null are
 * left out. Callers assemble it through the Lombok builder, whose hand-written overloads accept
 * plain String or CharSequence values and wrap them as MaskedString or SecretString. Card and pos
 * can still be replaced after building through their setters. Reading is lenient: strict=false
 * means unknown elements in an incoming document are ignored.
 */
package com.valrefen.network.cardstor;

import com.valrefen.network.cardstor.models.CardStorCardData;
import com.valrefen.network.cardstor.models.CardStorOperation;
import com.valrefen.network.cardstor.models.CardStorPosData;
import com.valrefen.network.freeway.MaskedString;
import com.valrefen.network.freeway.SecretString;
import com.valrefen.network.freeway.models.ClientMetaData;
import com.valrefen.network.freeway.models.DeviceTransactionProperties;
import com.valrefen.network.freeway.models.YesNoParam;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(
        name = "Submit"
        , strict = false
)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class CardStorRequest {

    /**
     * Because this is static, Lombok's builder and all-args constructor skip it, so the namespace
     * is one shared constant that cannot be set per request.
     */
    @Attribute(required = false)
    private static final String xmlns = "http://cardstor.valrefen.com/";

    @Element(
            name = "deviceTransactionProperties"
            , required = false
    )
    @Path("request[1]")
    private DeviceTransactionProperties deviceTransactionProperties;

    @Element(
            name = "cofComplianceData"
            , required = false
    )
    @Path("request[1]")
    private SecretString cofComplianceData;

    /**
     * Unlike its neighbours this field is public, so it can be read or reassigned directly as well
     * as through the fluent clientMetaData() getter.
     */
    @Element(
            name = "clientMetadata"
            , required = false
    )
    @Path("request[1]")
    public ClientMetaData clientMetaData;

    @Element(
            name = "clientId"
            , required = false
    )
    @Path("request[1]")
    private MaskedString clientId;

    @Element(
            name = "storeId"
            , required = false
    )
    @Path("request[1]")
    private MaskedString storeId;


    @Element(
            name = "terminalId"
            , required = false
    )
    @Path("request[1]")
    private MaskedString terminalId;

    @Element(
            name = "partnerId"
            , required = false
    )
    @Path("request[1]")
    private MaskedString partnerId;

    @Element(
            name = "esKey"
            , required = false
    )
    @Path("request[1]")
    private SecretString esKey;

    @Element(
            name = "dynExp"
            , required = false
    )
    @Path("request[1]")
    private YesNoParam dynExp;

    @Element(
            name = "type"
            , required = false
    )
    @Path("request[1]")
    private String type;

    @Element(
            name = "operation"
            , required = false
    )
    @Path("request[1]")
    private CardStorOperation operation;

    @Element(
            name = "token"
            , required = false
    )
    @Path("request[1]")
    private SecretString token;

    @Element(
            name = "card"
            , required = false
    )
    @Path("request[1]")
    private CardStorCardData card;

    @Element(
            name = "pos"
            , required = false
    )
    @Path("request[1]")
    private CardStorPosData pos;

    @Element(
            name = "posData"
            , required = false
    )
    @Path("request[1]")
    private String posData;

    /**
     * These setters let a built request have its card and position data replaced in place. Apart
     * from the public clientMetaData, other fields change only by copying through toBuilder().
     */
    public void setCard(CardStorCardData card) {
        this.card = card;
    }

    public void setPos(CardStorPosData pos) {
        this.pos = pos;
    }

    /** Adds overloads that wrap plain text into masked or secret strings. */
    public static class CardStorRequestBuilder {

        /**
         * Lombok generates a builder method only when no method of that name already exists. Once
         * the String overload is declared here, the plain SecretString setter must be written by
         * hand too, and the same holds for each field below. A bare null argument is ambiguous
         * among the three overloads and needs a cast.
         */
        public CardStorRequestBuilder cofComplianceData(String s) {
            this.cofComplianceData = new SecretString(s);
            return this;
        }

        /**
         * Covers StringBuilder and other CharSequence values. A String argument still resolves to
         * the String overload, because it is the more specific match.
         */
        public CardStorRequestBuilder cofComplianceData(CharSequence sequence) {
            this.cofComplianceData = new SecretString(sequence);
            return this;
        }

        public CardStorRequestBuilder cofComplianceData(SecretString cofComplianceData) {
            this.cofComplianceData = cofComplianceData;
            return this;
        }

        /**
         * Identifier fields are wrapped as MaskedString, while cofComplianceData, esKey and token
         * are wrapped as SecretString.
         */
        public CardStorRequestBuilder clientId(String s) {
            this.clientId = new MaskedString(s);
            return this;
        }

        public CardStorRequestBuilder clientId(CharSequence sequence) {
            this.clientId = new MaskedString(sequence);
            return this;
        }

        public CardStorRequestBuilder clientId(MaskedString clientId) {
            this.clientId = clientId;
            return this;
        }

        public CardStorRequestBuilder storeId(String s) {
            this.storeId = new MaskedString(s);
            return this;
        }

        public CardStorRequestBuilder storeId(CharSequence sequence) {
            this.storeId = new MaskedString(sequence);
            return this;
        }

        public CardStorRequestBuilder storeId(MaskedString storeId) {
            this.storeId = storeId;
            return this;
        }

        public CardStorRequestBuilder terminalId(String s) {
            this.terminalId = new MaskedString(s);
            return this;
        }

        public CardStorRequestBuilder terminalId(CharSequence sequence) {
            this.terminalId = new MaskedString(sequence);
            return this;
        }

        public CardStorRequestBuilder terminalId(MaskedString terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public CardStorRequestBuilder partnerId(String s) {
            this.partnerId = new MaskedString(s);
            return this;
        }

        public CardStorRequestBuilder partnerId(CharSequence sequence) {
            this.partnerId = new MaskedString(sequence);
            return this;
        }

        public CardStorRequestBuilder partnerId(MaskedString partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public CardStorRequestBuilder esKey(String s) {
            this.esKey = new SecretString(s);
            return this;
        }

        public CardStorRequestBuilder esKey(CharSequence sequence) {
            this.esKey = new SecretString(sequence);
            return this;
        }

        public CardStorRequestBuilder esKey(SecretString esKey) {
            this.esKey = esKey;
            return this;
        }

        public CardStorRequestBuilder token(String s) {
            this.token = new SecretString(s);
            return this;
        }

        public CardStorRequestBuilder token(CharSequence sequence) {
            this.token = new SecretString(sequence);
            return this;
        }

        /**
         * Stores the given wrapper as it is, so passing a SecretString-typed null clears the
         * token.
         */
        public CardStorRequestBuilder token(SecretString token) {
            this.token = token;
            return this;
        }
    }
}
