// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

public class DefaultTerminalListener implements TerminalListener {
    @Override public void connectCompleted(TimEvent event) { }
    @Override public void disconnected(Terminal terminal, TimException exception) { }
    @Override public void loginCompleted(TimEvent event) { }
    @Override public void logoutCompleted(TimEvent event) { }
    @Override public void activateCompleted(TimEvent event, ActivateResponse response) { }
    @Override public void deactivateCompleted(TimEvent event, DeactivateResponse response) { }
    @Override public void balanceCompleted(TimEvent event, BalanceResponse response) { }
    @Override public void transactionCompleted(TimEvent event, TransactionResponse response) { }
    @Override public void commitCompleted(TimEvent event, PrintData printData) { }
    @Override public void requestCompleted(TimEvent event, Object data) { }
    @Override public void terminalStatusChanged(Terminal terminal) { }
}
