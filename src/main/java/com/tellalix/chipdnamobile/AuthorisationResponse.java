package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;
import com.tellalix.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * The gateway's answer to an online authorisation: the response with the issuer's tags (8A
 * response code, 91 authentication data, scripts) for the card.
 */
class AuthorisationResponse extends RequestResponse {
    private final List<ICCTag> issuerTags = new ArrayList<>();
    private String expiryDate;
    private String responseData;
    private String authorisedAmount;
    private String customerVaultId;
    private Name cardholder;

    OnlineResult getOnlineResult() {
        switch (getStatus()) {
            case Approved:
                return OnlineResult.Approved;
            case PartialApproval:
                return OnlineResult.PartialApproval;
            case Empty:
                return OnlineResult.Empty;
            default:
                return OnlineResult.Declined;
        }
    }

    List<ICCTag> getIssuerTags() { return issuerTags; }

    String getExpiryDate() { return expiryDate; }
    void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }

    /** The gateway's response as it came, kept for the completion. */
    String getResponseData() { return responseData; }
    void setResponseData(String responseData) { this.responseData = responseData; }

    String getApprovalCode() { return getAuthCode(); }

    String getAuthorisedAmount() { return authorisedAmount; }
    void setAuthorisedAmount(String authorisedAmount) { this.authorisedAmount = authorisedAmount; }

    String getCustomerVaultId() { return customerVaultId; }
    void setCustomerVaultId(String customerVaultId) { this.customerVaultId = customerVaultId; }

    Name getCardholder() { return cardholder; }
    void setCardholder(Name cardholder) { this.cardholder = cardholder; }
}
