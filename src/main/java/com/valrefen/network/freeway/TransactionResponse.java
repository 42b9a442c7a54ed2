/*
 * Holds the outcome of a Freeway request: either fields read from the SubmitResult element of the
 * gateway's reply, or a response built locally by the static factories. The annotated fields map
 * the reply. offlineMessage, posStored, apiHookGeneratedId and safData carry no XML annotation, so
 * only code sets them. An offline decline gets REJECT, a reason code from its OfflineMessage and a
 * locally made request id, while the two FASTA results carry only a decision and a reason code.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.AuthResponseData;
import com.valrefen.network.freeway.models.CaptureResponseData;
import com.valrefen.network.freeway.models.CreditResponseData;
import com.valrefen.network.freeway.models.DccRateResponseData;
import com.valrefen.network.freeway.models.NetworkData;
import com.valrefen.network.freeway.models.ReceiptResponseData;
import com.valrefen.network.freeway.models.VoidResponseData;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.SafStorageData;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Freeway's answer (the SubmitResponse of the SOAP body), or one made locally: an offline approval
 * or decline, or a FASTA status. decision is ACCEPT, REJECT, ERROR or FAILURE.
 */
@Root(name = "SubmitResponse", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class TransactionResponse {

    /**
     * For offline declines this comes from OfflineUtils.createOfflineRequestId rather than from
     * the gateway.
     */
    @Element(required = false)
    @Path("SubmitResult[1]")
    private String requestId;

    @Element(required = false)
    @Path("SubmitResult[1]")
    private String merchantReferenceCode;

    @Element(required = false)
    @Path("SubmitResult[1]")
    private String decision;

    /**
     * An Integer, so it stays null when the reply has no reasonCode element.
     */
    @Element(required = false)
    @Path("SubmitResult[1]")
    private Integer reasonCode;

    @Element(required = false)
    @Path("SubmitResult[1]")
    private String errorCode;

    @Element(required = false)
    @Path("SubmitResult[1]")
    private String errorMessage;

    /**
     * Present only when the reply carries a ccAuthReply; a sale reply may also fill
     * captureResponseData.
     */
    @Element(name = "ccAuthReply", required = false)
    @Path("SubmitResult[1]")
    private AuthResponseData authResponseData;

    @Element(name = "ccCaptureReply", required = false)
    @Path("SubmitResult[1]")
    private CaptureResponseData captureResponseData;

    @Element(name = "ccCreditReply", required = false)
    @Path("SubmitResult[1]")
    private CreditResponseData creditResponseData;

    @Element(name = "voidReply", required = false)
    @Path("SubmitResult[1]")
    private VoidResponseData voidResponseData;

    @Element(name = "dccReply", required = false)
    @Path("SubmitResult[1]")
    private DccRateResponseData dccRateResponseData;

    @Element(required = false)
    @Path("SubmitResult[1]")
    private NetworkData networkData;

    @Element(name = "receiptData", required = false)
    @Path("SubmitResult[1]")
    private ReceiptResponseData receiptData;

    /** Set on an offline decline: why the transaction could not be stored offline. */
    private OfflineMessage offlineMessage;

    /** The POS approved the transaction itself and keeps it (FailureAction.POS_STORED). */
    private boolean posStored;

    /**
     * Not mapped from XML; it is set only through setApiHookGeneratedId.
     */
    private String apiHookGeneratedId;

    /** Set on an offline approval until the transaction is stored for replay. */
    public SafStorageData safData;

    /**
     * Lets network data be attached to a response after it is built.
     */
    public void setNetworkData(NetworkData networkData) {
        this.networkData = networkData;
    }

    public void setApiHookGeneratedId(String apiHookGeneratedId) {
        this.apiHookGeneratedId = apiHookGeneratedId;
    }

    /**
     * Uses the message "Offline error" when the caller gives none.
     */
    public static TransactionResponse createOfflineDeclineResponse() {
        return createOfflineDeclineResponse("Offline error");
    }

    /**
     * Wraps the text in an OfflineMessage through OfflineMessage.errorMessage and builds the
     * decline from it.
     */
    public static TransactionResponse createOfflineDeclineResponse(String message) {
        return createOfflineDeclineResponse(OfflineMessage.errorMessage(message));
    }

    /**
     * The reason code is taken from offlineMessage.getErrorCode(), so a null offlineMessage throws
     * a NullPointerException here.
     */
    public static TransactionResponse createOfflineDeclineResponse(OfflineMessage offlineMessage) {
        return TransactionResponse.builder()
                .decision("REJECT")
                .reasonCode(offlineMessage.getErrorCode())
                .requestId(OfflineUtils.createOfflineRequestId())
                .offlineMessage(offlineMessage)
                .build();
    }

    /** FASTA answered 409: the transaction failed and may be sent again. */
    public static TransactionResponse createFastaTransactionFailureResponse() {
        // No request id is set, so requestId() returns null, unlike an offline decline.
        return TransactionResponse.builder().decision("FAILURE").reasonCode(409).build();
    }

    /** FASTA answered 410: the transaction is refused for good. */
    public static TransactionResponse createFastaSafeguardResponse() {
        // REJECT with 410, unlike the 409 result, whose decision is FAILURE.
        return TransactionResponse.builder().decision("REJECT").reasonCode(410).build();
    }
}
