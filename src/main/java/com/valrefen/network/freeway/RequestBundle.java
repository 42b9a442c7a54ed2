/*
 * The public constructors decide the replay flag. The three-argument one starts a fresh bundle at
 * attempt 1 that is neither a reversal nor a replay. The five-argument one takes a stored attempt
 * number and reversal flag and marks the bundle a replay. Both reject a null URL or request. Only
 * the attempt number and the reversal flag change after construction.
 */
package com.valrefen.network.freeway;

import java.net.URL;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A request with where it goes and which attempt it is. A bundle rebuilt from stored data with its
 * attempt number (a SaF replay) is a replay.
 */
@Root(name = "requestBundle", strict = false)
public final class RequestBundle {
    /**
     * Only url and request carry XML annotations, so only they are written to and read from the
     * requestBundle element; the PosSyncId, attempt number and flags are not.
     */
    @Element(name = "url")
    private final URL url;

    @Element(name = "request")
    private final TransactionRequest request;

    /**
     * May be null, since no constructor checks it.
     */
    private final PosSyncId posSyncId;
    /**
     * Raised in place by incrementPosSyncAttemptNum. Example: a new bundle sends attempt 1, and
     * after one increment it sends attempt 2.
     */
    private int posSyncAttemptNum;
    private boolean reversal;
    private final boolean replay;

    public RequestBundle(URL url, TransactionRequest request, PosSyncId posSyncId) {
        this(url, request, posSyncId, 1, false, false);
    }

    public RequestBundle(URL url, TransactionRequest request, PosSyncId posSyncId, int posSyncAttemptNum, boolean reversal) {
        this(url, request, posSyncId, posSyncAttemptNum, reversal, true);
    }

    private RequestBundle(URL url, TransactionRequest request, PosSyncId posSyncId, int posSyncAttemptNum, boolean reversal, boolean replay) {
        if (url == null) {
            throw new IllegalArgumentException("Invalid URL!");
        }
        if (request == null) {
            throw new IllegalArgumentException("Invalid TransactionRequest!");
        }
        this.url = url;
        this.request = request;
        this.posSyncId = posSyncId;
        this.posSyncAttemptNum = posSyncAttemptNum;
        this.reversal = reversal;
        this.replay = replay;
    }

    public URL getUrl() {
        return url;
    }

    public TransactionRequest getRequest() {
        return request;
    }

    public PosSyncId getPosSyncId() {
        return posSyncId;
    }

    public int getPosSyncAttemptNum() {
        return posSyncAttemptNum;
    }

    public void incrementPosSyncAttemptNum() {
        posSyncAttemptNum++;
    }

    public boolean isReversal() {
        return reversal;
    }

    public void setReversal(boolean reversal) {
        this.reversal = reversal;
    }

    public boolean isReplay() {
        return replay;
    }

    /**
     * A follow-on refers to an earlier transaction by its request id.
     */
    public boolean isFollowOn() {
        return request.orderRequestId() != null;
    }

    /**
     * The same attempt with another request.
     */
    public RequestBundle copyWithModifiedTransactionData(TransactionRequest modified) {
        // Carries over the current attempt number, reversal flag and replay flag, so a copy of a
        // replay is still a replay. The copy is a separate object, so a later increment on either
        // bundle leaves the other unchanged.
        return new RequestBundle(url, modified, posSyncId, posSyncAttemptNum, reversal, replay);
    }
}
