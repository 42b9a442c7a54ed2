// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionStatus;
import com.velneria.timapi.constants.ManagementStatus;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * A terminal that walks the TIM states: connect, login, activate (shift open), transactions and
 * commits while open, deactivate, logout, disconnect. Each request completes on the terminal's
 * own thread; a request made in the wrong state completes with API_FUNCTION_DISALLOWED.
 */
public class Terminal {
    private final TerminalSettings settings;
    private final List<TerminalListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    private volatile ManagementStatus managementStatus = ManagementStatus.CLOSED;
    private volatile List<String> displayContent = Collections.emptyList();
    private int transactionCount;

    public Terminal(TerminalSettings settings) {
        this.settings = settings;
    }

    public void addEcrData(EcrInfo ecrInfo) {
    }

    public void addListener(TerminalListener listener) {
        listeners.add(listener);
    }

    public String getLoggerName() {
        return "timapi.terminal." + settings.getConnectionIPString();
    }

    public TerminalStatus getTerminalStatus() {
        return new TerminalStatus(connectionStatus, managementStatus, displayContent);
    }

    public void connectAsync() throws TimException {
        run(RequestType.CONNECT, () -> connectionStatus == ConnectionStatus.DISCONNECTED, () -> connectionStatus = ConnectionStatus.CONNECTED,
                (l, e) -> l.connectCompleted(e));
    }

    public void loginAsync() throws TimException {
        run(RequestType.LOGIN, () -> connectionStatus == ConnectionStatus.CONNECTED, () -> connectionStatus = ConnectionStatus.LOGGED_IN,
                (l, e) -> l.loginCompleted(e));
    }

    public void logoutAsync() throws TimException {
        run(RequestType.LOGOUT, () -> connectionStatus == ConnectionStatus.LOGGED_IN, () -> connectionStatus = ConnectionStatus.CONNECTED,
                (l, e) -> l.logoutCompleted(e));
    }

    public void activateAsync() throws TimException {
        run(RequestType.ACTIVATE, () -> connectionStatus == ConnectionStatus.LOGGED_IN, () -> managementStatus = ManagementStatus.OPEN,
                (l, e) -> l.activateCompleted(e, e.getException() == null ? new ActivateResponse() : null));
    }

    public void deactivateAsync() throws TimException {
        run(RequestType.DEACTIVATE, () -> managementStatus == ManagementStatus.OPEN, () -> managementStatus = ManagementStatus.CLOSED,
                (l, e) -> l.deactivateCompleted(e, e.getException() == null ? new DeactivateResponse() : null));
    }

    public void balanceAsync() throws TimException {
        run(RequestType.BALANCE, () -> connectionStatus == ConnectionStatus.LOGGED_IN, () -> transactionCount = 0,
                (l, e) -> l.balanceCompleted(e, e.getException() == null ? new BalanceResponse() : null));
    }

    public void commitAsync() throws TimException {
        run(RequestType.COMMIT, () -> managementStatus == ManagementStatus.OPEN, () -> { },
                (l, e) -> l.commitCompleted(e, null));
    }

    public void disconnectAsync() throws TimException {
        worker.execute(() -> {
            connectionStatus = ConnectionStatus.DISCONNECTED;
            managementStatus = ManagementStatus.CLOSED;
            for (TerminalListener listener : listeners) {
                listener.disconnected(this, null);
            }
        });
    }

    public void transactionAsync(TransactionType type, Amount amount) throws TimException {
        String shown = String.format(Locale.ROOT, "%s %d.%02d", amount.getCurrency(), amount.getValue() / 100, amount.getValue() % 100);
        worker.execute(() -> {
            boolean allowed = managementStatus == ManagementStatus.OPEN;
            displayContent = Arrays.asList(shown);
            for (TerminalListener listener : listeners) {
                listener.terminalStatusChanged(this);
            }
            TimEvent event = new TimEvent(RequestType.TRANSACTION, allowed ? null : new TimException(ResultCode.API_FUNCTION_DISALLOWED));
            TransactionResponse response = null;
            if (allowed) {
                String reference = String.format(Locale.ROOT, "%06d", ++transactionCount);
                String receipt = type + " " + shown + " " + reference;
                response = new TransactionResponse(type, new TransactionInformation(reference), new CardData("************0000", "CARD"),
                        new PrintData(Arrays.asList(new Receipt(Recipient.MERCHANT, receipt), new Receipt(Recipient.CARDHOLDER, receipt))));
            }
            for (TerminalListener listener : listeners) {
                listener.transactionCompleted(event, response);
                listener.requestCompleted(event, response);
            }
        });
    }

    public void cancel() throws TimException {
    }

    public void dispose() {
        worker.shutdown();
    }

    private interface Completion {
        void complete(TerminalListener listener, TimEvent event);
    }

    private void run(RequestType type, BooleanSupplier allowedNow, Runnable change, Completion completion) {
        worker.execute(() -> {
            boolean allowed = allowedNow.getAsBoolean();
            if (allowed) {
                change.run();
            }
            TimEvent event = new TimEvent(type, allowed ? null : new TimException(ResultCode.API_FUNCTION_DISALLOWED));
            for (TerminalListener listener : listeners) {
                completion.complete(listener, event);
                listener.requestCompleted(event, null);
            }
        });
    }
}
