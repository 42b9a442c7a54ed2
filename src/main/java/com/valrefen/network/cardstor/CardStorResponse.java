/*
 * Models the SubmitResponse XML returned by a CardStor Submit call. Every value is read from the
 * first SubmitResult child, and elements that are absent stay null. Unknown elements are ignored
 * because the root is not strict. createErrorResponse builds a failure result locally instead of
 * parsing one. Lombok supplies fluent getters, a builder with toBuilder copies, and field-by-field
 * equality.
 */
package com.valrefen.network.cardstor;

import com.valrefen.network.cardstor.models.CardStorToken;
import com.valrefen.network.freeway.models.InvalidField;
import com.valrefen.network.freeway.models.MissingField;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(
        name = "SubmitResponse"
        , strict = false
)
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@Builder(toBuilder = true)
@AllArgsConstructor
public final class CardStorResponse {

    @Element(
            name = "requestId"
            , required = false
    )
    @Path("SubmitResult[1]")
    private String requestId;

    @Element(
            name = "reasonCode"
            , required = false
    )
    @Path("SubmitResult[1]")
    private Integer reasonCode;

    @Element(
            name = "responseMessage"
            , required = false
    )
    @Path(("SubmitResult[1]"))
    private String responseMessage;

    @Element(
            name = "decision"
            , required = false
    )
    @Path("SubmitResult[1]")
    private String decision;

    @Element(
            name = "tokenInformation"
            , required = false
    )
    @Path("SubmitResult[1]")
    private CardStorToken tokenInformation;

    /**
     * These lists are not inline: each is read from its own invalidFields or missingFields wrapper
     * element holding the entries. When the wrapper is absent the field stays null rather than
     * empty.
     */
    @ElementList(
            name = "invalidFields"
            , required = false
    )
    @Path("SubmitResult[1]")
    private ArrayList<InvalidField> invalidFields;

    @ElementList(
            name = "missingFields"
            , required = false
    )
    @Path("SubmitResult[1]")
    private ArrayList<MissingField> missingFields;

    @Element(
            name = "referenceToken"
            , required = false
    )
    @Path("SubmitResult[1]")
    private String referenceToken;

    /**
     * Only decision and reasonCode are set. Every other field, including both lists, stays null,
     * so callers must null-check before iterating or reading them.
     */
    public static CardStorResponse createErrorResponse() {
        return builder()
                .decision("FAILURE")
                .reasonCode(3031)
                .build();
    }

    /**
     * Leaves every field null. It sits beside the builder's all-args constructor so that Simple
     * XML has a no-argument constructor to create the object before filling its fields.
     */
    public CardStorResponse() {
    }
}
