/*
 * Describes one request to the Freeway gateway as an XML Submit element, with every element nested
 * inside a single request child. The SubmitServiceBuilder subclasses fill a
 * TransactionRequestBuilder: the config or an earlier request supplies the merchant and client
 * data, and each builder adds the services and transaction parts it needs. The service elements
 * that are present decide what the gateway does, and the other elements carry the card, POS,
 * invoice and amounts. A few setters let a built request be changed in place, and
 * getLast4OfScannedAccount reads back the track data kept in pos.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.AdminRequestData;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.CaptureRequestData;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.ClientMetaData;
import com.valrefen.network.freeway.models.CreditRequestData;
import com.valrefen.network.freeway.models.DccPaymentRequestData;
import com.valrefen.network.freeway.models.DccRateRequestData;
import com.valrefen.network.freeway.models.DeviceTransactionProperties;
import com.valrefen.network.freeway.models.InvoiceHeader;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.NetworkData;
import com.valrefen.network.freeway.models.OfflineControl;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.TokenCreateRequestData;
import com.valrefen.network.freeway.models.VoidRequestData;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * A Freeway request, serialized as the Submit element of the SOAP body. The services present
 * (auth, capture, credit, void, token, admin, DCC) say what the gateway does; the other parts
 * carry the merchant, card, POS and amounts.
 */
@Root(name = "Submit", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class TransactionRequest {

    @Attribute(required = false)
    private static final String xmlns = "http://freeway.valrefen.com/";

    /**
     * SaleRequestBuilder.useDcc fills this with enableDcc set to true; otherwise it stays null and
     * is left out.
     */
    @Element(name = "deviceTransactionProperties", required = false)
    @Path("request[1]")
    private DeviceTransactionProperties deviceTransactionProperties;

    /**
     * Held as a SecretString; the builder's String overload wraps plain text and leaves null as
     * null.
     */
    @Element(name = "esKey", required = false)
    @Path("request[1]")
    private SecretString esKey;

    @Element(name = "storeId", required = false)
    @Path("request[1]")
    private MaskedString storeId;

    @Element(name = "terminalId", required = false)
    @Path("request[1]")
    private MaskedString terminalId;

    /**
     * Public as well as exposed through the fluent getter; copyConfigAndUrlData reads the field
     * directly to carry it into a follow-on request.
     */
    @Element(name = "clientMetadata", required = false)
    @Path("request[1]")
    public ClientMetaData clientMetaData;

    @Element(name = "merchantReferenceCode", required = false)
    @Path("request[1]")
    private String merchantReferenceCode;

    /**
     * Set by SubmitServiceBuilder.requestId to the Freeway request id of the transaction this
     * request follows on, such as the one a void cancels.
     */
    @Element(name = "orderRequestId", required = false)
    @Path("request[1]")
    private String orderRequestId;

    @Element(name = "card", required = false)
    @Path("request[1]")
    private CardData card;

    @Element(name = "pos", required = false)
    @Path("request[1]")
    private PosData pos;

    @Element(name = "invoiceHeader", required = false)
    @Path("request[1]")
    private InvoiceHeader invoiceHeader;

    /**
     * Written as an items element with one item entry for each LineItem; a null list is omitted.
     */
    @ElementList(name = "items", entry = "item", required = false)
    @Path("request[1]")
    private List<LineItem> items;

    @Element(name = "purchaseTotals", required = false)
    @Path("request[1]")
    private PurchaseTotals purchaseTotals;

    @Element(name = "networkData", required = false)
    @Path("request[1]")
    private NetworkData networkData;

    @Element(name = "dccPayment", required = false)
    @Path("request[1]")
    private DccPaymentRequestData dccPaymentRequestData;

    @Element(name = "offlineControl", required = false)
    @Path("request[1]")
    private OfflineControl offlineControl;

    /**
     * The service elements from here down name the operations. SaleRequestBuilder sets both
     * ccAuthService and ccCaptureService, so a single request both authorises and captures.
     */
    @Element(name = "ccAuthService", required = false)
    @Path("request[1]")
    private AuthRequestData ccAuthService;

    @Element(name = "ccCaptureService", required = false)
    @Path("request[1]")
    private CaptureRequestData ccCaptureService;

    @Element(name = "ccCreditService", required = false)
    @Path("request[1]")
    private CreditRequestData ccCreditService;

    @Element(name = "voidService", required = false)
    @Path("request[1]")
    private VoidRequestData voidService;

    @Element(name = "tokenCreateService", required = false)
    @Path("request[1]")
    private TokenCreateRequestData tokenCreateService;

    @Element(name = "adminService", required = false)
    @Path("request[1]")
    private AdminRequestData adminService;

    @Element(name = "dccService", required = false)
    @Path("request[1]")
    private DccRateRequestData dccService;

    /**
     * These setters change a built request in place, so any code holding the same instance sees
     * the new card, POS, network, DCC, offline or auth data.
     */
    public void setCard(CardData card) {
        this.card = card;
    }

    public void setPos(PosData pos) {
        this.pos = pos;
    }

    public void setNetworkData(NetworkData networkData) {
        this.networkData = networkData;
    }

    public void setDccPaymentRequestData(DccPaymentRequestData dccPaymentRequestData) {
        this.dccPaymentRequestData = dccPaymentRequestData;
    }

    public void setOfflineControl(OfflineControl offlineControl) {
        this.offlineControl = offlineControl;
    }

    public void setCcAuthService(AuthRequestData ccAuthService) {
        this.ccAuthService = ccAuthService;
    }

    /**
     * The last four characters of a scanned account (sent as track 2), for the receipt.
     */
    public String getLast4OfScannedAccount() {
        // A null pos gives a null account, and so a null result.
        String account = pos == null ? null : SecretStringAccessor.raw(pos.track2());
        // Values shorter than four characters come back whole. For example, "1234567890" gives
        // "7890", "123" stays "123", and null stays null.
        return account == null || account.length() < 4 ? account : account.substring(account.length() - 4);
    }

    /** The merchant identifiers take plain text and wrap it. */
    public static class TransactionRequestBuilder {
        /**
         * Both overloads are written out here, so callers may pass plain text or an already
         * wrapped value; a null string stays null and is not wrapped.
         */
        public TransactionRequestBuilder esKey(String s) {
            this.esKey = s == null ? null : new SecretString(s);
            return this;
        }

        /**
         * copyConfigAndUrlData uses this overload, passing on the SecretString of an earlier
         * request unchanged.
         */
        public TransactionRequestBuilder esKey(SecretString esKey) {
            this.esKey = esKey;
            return this;
        }

        /**
         * Plain text is wrapped in a MaskedString; null stays null.
         */
        public TransactionRequestBuilder storeId(String s) {
            this.storeId = s == null ? null : new MaskedString(s);
            return this;
        }

        /**
         * Used when copying from an earlier request, which already holds a MaskedString.
         */
        public TransactionRequestBuilder storeId(MaskedString storeId) {
            this.storeId = storeId;
            return this;
        }

        /**
         * Plain text is wrapped in a MaskedString; null stays null.
         */
        public TransactionRequestBuilder terminalId(String s) {
            this.terminalId = s == null ? null : new MaskedString(s);
            return this;
        }

        /**
         * Used when copying from an earlier request, which already holds a MaskedString.
         */
        public TransactionRequestBuilder terminalId(MaskedString terminalId) {
            this.terminalId = terminalId;
            return this;
        }
    }
}
