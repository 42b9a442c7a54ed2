// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.callback;

import com.nepting.common.client.model.LoginResponse;
import com.nepting.common.client.model.TerminalInformation;
import com.nepting.common.client.model.TransactionResponse;

public interface UICallback {
    String postUIRequest(UIRequest request);
    void loginEnded(LoginResponse response);
    void transactionEnded(TransactionResponse response);
    void getTerminalInformationEnded(TerminalInformation result);
    void fetchLocalTransactionListEnded(int result);
}
