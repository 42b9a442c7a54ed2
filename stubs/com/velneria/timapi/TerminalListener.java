// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

public interface TerminalListener {
    void connectCompleted(TimEvent event);
    void disconnected(Terminal terminal, TimException exception);
    void loginCompleted(TimEvent event);
    void logoutCompleted(TimEvent event);
    void activateCompleted(TimEvent event, ActivateResponse response);
    void deactivateCompleted(TimEvent event, DeactivateResponse response);
    void balanceCompleted(TimEvent event, BalanceResponse response);
    void transactionCompleted(TimEvent event, TransactionResponse response);
    void commitCompleted(TimEvent event, PrintData printData);
    void requestCompleted(TimEvent event, Object data);
    void terminalStatusChanged(Terminal terminal);
}
