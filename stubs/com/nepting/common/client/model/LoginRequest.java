// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.model;

public class LoginRequest {
    private final String merchantId;
    private final String[] serverUrls;
    private final LoadBalancingAlgorithm algorithm;
    private final String nepsaId;
    private int posNumber;
    private boolean silentMode;
    private boolean updateActivated;
    private int terminalType;

    public LoginRequest(String merchantId, String[] serverUrls, LoadBalancingAlgorithm algorithm, String nepsaId) {
        this.merchantId = merchantId;
        this.serverUrls = serverUrls;
        this.algorithm = algorithm;
        this.nepsaId = nepsaId;
    }

    public String getMerchantId() { return merchantId; }
    public void setPosNumber(int posNumber) { this.posNumber = posNumber; }
    public void setSilentMode(boolean silentMode) { this.silentMode = silentMode; }
    public void setUpdateActivated(boolean updateActivated) { this.updateActivated = updateActivated; }
    public void setTerminalType(int terminalType) { this.terminalType = terminalType; }
}
