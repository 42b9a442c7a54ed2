/*
 * Drives a card payment terminal through the library's Terminal API and reports results to a web
 * page by building JavaScript calls that a JavaScriptRunner evaluates. The constructor builds one
 * static Terminal and starts a chain: each listener callback that completes without an error sets
 * the next timStates value and calls its progressState, which issues the next terminal action. The
 * forward chain is connect, login, then activate when management status is CLOSED, and it stops at
 * Activated. charge starts a purchase only in Activated, and transactionCompleted reports success
 * or failure to the page and commits. Activated.progressState starts the reverse chain of
 * deactivate, balance, logout and disconnect, with dispose added when appExiting is true.
 */
package vmos.vitamojo.common.payment;

import android.app.Activity;

import com.microsoft.appcenter.utils.HandlerUtils;
import com.velneria.timapi.ActivateResponse;
import com.velneria.timapi.Amount;
import com.velneria.timapi.BalanceResponse;
import com.velneria.timapi.DeactivateResponse;
import com.velneria.timapi.DefaultTerminalListener;
import com.velneria.timapi.EcrInfo;
import com.velneria.timapi.ErrorMessages;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalListener;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TimEvent;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.ConnectionMode;
import com.velneria.timapi.constants.ConnectionStatus;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.EcrInfoType;
import com.velneria.timapi.constants.ManagementStatus;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.constants.RequestType;
import com.velneria.timapi.constants.TransactionType;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import vmos.vitamojo.common.exceptions.InvalidOrderException;
import vmos.vitamojo.common.exceptions.InvalidTimActionException;

public class Tim {

    /**
     * Shared by all instances and by the timStates constants, which read it and may replace it. It
     * is null when no terminal was built or after dispose; action then throws
     * InvalidTimActionException.
     */
    private static Terminal terminal;
    /**
     * Names of JavaScript functions. Each call is built as the name followed by quoted arguments,
     * e.g. an errorHandler of onFail gives onFail("order-1","Terminal in incorrect State").
     */
    private final String successHandler;
    private final String errorHandler;
    private String merchantID;
    private String terminalID;
    private String terminalIP;
    private Activity activity;
    private JavaScriptRunner javaScriptRunner;
    private String orderUUID;
    /**
     * Current step of the terminal chain. Listener callbacks set it on the UI thread before
     * calling progressState, and charge requires it to be Activated. The state that progressState
     * returns is never written back here.
     */
    public timStates timState;
    /**
     * JavaScript function named by the latest order. It is null until the first charge, and while
     * it is null terminalStatusChanged sends nothing.
     */
    private String statusHandler = null;
    /**
     * Read by the disconnected callback: reaching Disconnected disposes the terminal only when
     * this is true.
     */
    public boolean appExiting;
    private RequestType runningRequest = null;

    public Tim(Activity activity, JavaScriptRunner javaScriptRunner, String successHandler, String errorHandler, String appID, String merchantID, String terminalID, String terminalIP) {
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
        this.merchantID = merchantID;
        this.terminalID = terminalID;
        this.terminalIP = terminalIP;
        this.activity = activity;
        this.javaScriptRunner = javaScriptRunner;

        timState = timStates.Uninitialised;
        // Uninitialised builds and stores the terminal, or returns null when the IP or terminal ID
        // is null. In that case the connect issued below throws, and only a log line is printed.
        terminal = timState.progressState(merchantID, terminalID, terminalIP, new TransactionFinishedListener(), activity);
        // Moving to Initialised and calling progressState issues connect; the rest of the chain
        // runs from listener callbacks.
        timState = timStates.Initialised;
        this.timState.progressState();
        appExiting = false;

    }

    /**
     * TIM actions sent to the terminal
     *
     * @param action the string code of the action being called on the terminal
     * @throws InvalidTimActionException thrown if the terminal is not accessible
     */
    public static void action(String action) throws InvalidTimActionException {
        // Every action needs a built terminal, so a null terminal is reported to the caller
        // instead of being handled per action.
        if (terminal == null) {
            throw new InvalidTimActionException();
        }
        try {
            // All calls are asynchronous except cancel and dispose, and their results arrive on
            // TransactionFinishedListener. An unknown action string matches no case and does
            // nothing.
            switch (action) {
                case "connect":
                    terminal.connectAsync();
                    break;
                case "login":
                    terminal.loginAsync();
                    break;
                case "activate":
                    terminal.activateAsync();
                    break;
                case "deactivate":
                    terminal.deactivateAsync();
                    break;
                case "balance":
                    terminal.balanceAsync();
                    break;
                case "logout":
                    terminal.logoutAsync();
                    break;
                case "disconnect":
                    terminal.disconnectAsync();
                    break;
                case "cancel":
                    terminal.cancel();
                    break;
                case "dispose":
                    if (terminal!= null) {
                        // Clearing the static reference makes later actions throw
                        // InvalidTimActionException instead of using a disposed terminal.
                        terminal.dispose();
                        terminal = null;
                    }
                    break;
            }
        } catch (TimException e) {
            // Builds a readable name for the log line: connect becomes Connection, and others are
            // capitalised, e.g. login becomes Login. Failures are only printed, never rethrown.
            String actionName = action.equals("connect") ? "Connection" : action.substring(0, 1).toUpperCase() + action.substring(1);
            System.out.println("TIM " + actionName + " Failed: " + e.getErrorMessage());

            if (action.equals("cancel")) {
                System.out.println(ErrorMessages.getErrorMessage(e.getResultCode(), "default"));
            }
        }
    }

    /**
     * Commit the transaction as pay done but in an asyncronous method
     */
    static void commit() {
        // Called once a transaction response arrives, because the terminal is built with auto
        // commit off. Unlike action, this has no null guard, so terminal must be set. A
        // TimException is only printed.
        try {
            terminal.commitAsync();
        } catch (TimException e) {
            System.out.println(e.getErrorMessage());
        }
    }

    /**
     * Create a new order request
     *
     * @param data the JSONObject with the order data
     */
    public void charge(JSONObject data) throws InvalidOrderException {
        // Parsing comes first, so an invalid order throws InvalidOrderException to the caller
        // without any JavaScript callback.
        OrderData order = parseOrderData(data);
        // orderUUID and statusHandler are kept on the instance so later listener callbacks report
        // against this order; each new charge replaces them.
        orderUUID = order.getOrderUUID();
        statusHandler = order.getStatusHandler();
        if (terminal == null) {
            String failure = errorHandler + "(" + jsString(orderUUID) + "," + jsString("No terminal instance available") + ")";
            javaScriptRunner.evaluateJavascript(failure, true,"PAYMENT FAILED");
            // Only Uninitialised builds a terminal from this call. Every other state returns null,
            // which leaves terminal null.
            terminal = timState.progressState(merchantID, terminalID, terminalIP, new TransactionFinishedListener(), activity);
            return;
        }
        // A purchase needs the chain to have reached Activated and the terminal not to be
        // DISCONNECTED. Its result arrives in transactionCompleted.
        if (timState == timStates.Activated && terminal.getTerminalStatus().getConnectionStatus() != ConnectionStatus.DISCONNECTED) {
            try {
                // The amount is in minor units from parseOrderData, and the currency code is
                // upper-cased first, e.g. chf becomes CHF.
                terminal.transactionAsync(TransactionType.PURCHASE, new Amount(order.getOrderAmount(), Currency.valueOf(order.currency.toUpperCase())));
            } catch (TimException e) {
                System.out.println("Error while create transaction");
                System.out.println(e.getErrorMessage());
                String failure = errorHandler + "(" + jsString(orderUUID) + "," + jsString(e.getErrorMessage()) + ")";
                javaScriptRunner.evaluateJavascript(failure, true, "PAYMENT FAILED");
            }
        } else {
            String failure = errorHandler + "(" + jsString(orderUUID) + "," + jsString("Terminal in incorrect State") + ")";
            javaScriptRunner.evaluateJavascript(failure, true, "PAYMENT FAILED");
            // Resetting to Initialised and calling progressState issues connect again, restarting
            // the chain toward Activated. This charge is not retried.
            timState = timStates.Initialised;
            this.timState.progressState();
        }
    }

    /**
     * Parse the data given by the POS system about the details of the order
     *
     * @param data the JSON object of data provided by the POS
     * @return the order data object used by TIM
     * @throws InvalidOrderException if the JSON object does not contain the required fields
     */
    private OrderData parseOrderData(JSONObject data) throws InvalidOrderException {
        try {
            // Converts to minor units. For 1.15, multiplying by 100 gives 114.99999999999999 in
            // double arithmetic, and rounding yields 115 rather than truncating to 114.
            Long amount = Math.round(data.getDouble("amount") * 100);
            String orderUUID = data.getString("orderUUID");
            String transactionUUID = data.getString("transactionUUID");
            String currency = data.getString("currency");
            String timStatusHandler = data.getString("timStatusHandler");
            return new OrderData(amount,
                    orderUUID, transactionUUID, currency, timStatusHandler);
        } catch (Exception e) {
            // Any failure, such as a missing key or a non-numeric amount, becomes
            // InvalidOrderException.
            throw new InvalidOrderException();
        }
    }

    /**
     * Produces a quoted, escaped JavaScript string literal for the built calls. A null value
     * becomes the quoted text null, not a null literal.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Each constant is one lifecycle step, and its no-argument progressState issues that step's
     * action. The five-argument overload builds a terminal only in Uninitialised, and the boolean
     * overload acts only in Disconnected; every other override returns null.
     */
    public enum timStates {
        Uninitialised {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                // Without an IP or a terminal ID no terminal is built, and null is returned.
                if (terminalIP == null || terminalID == null) {
                    return null;
                }
                TerminalSettings settings = new TerminalSettings();
                settings.setIntegratorId(merchantID);
                settings.setTerminalId(terminalID);
                settings.setConnectionIPString(terminalIP);
                // Connects to the given fixed IP. With auto commit off, each purchase is committed
                // by commit after transactionCompleted. Brand fetching, partial approval and tips
                // are disabled.
                settings.setConnectionMode(ConnectionMode.ON_FIX_IP);
                settings.setAutoCommit(false);
                settings.setFetchBrands(false);
                settings.setPartialApproval(false);
                settings.setTipAllowed(false);
                settings.setEnableKeepAlive(true);
                // Logs go to the app's external files directory; a File with an empty child name
                // resolves to that directory itself.
                File dir = activity.getExternalFilesDir(null);
                File file = new File(dir, "");
                settings.setLogDir(file.getAbsolutePath());
                settings.setLogRetainFileCount(7);
                settings.setLogFileCountPerArchive(7);
                settings.setLogRetainArchiveCount(12);
                // Writes Tim's static field directly and also returns the terminal to the caller.
                terminal = new Terminal(settings);
                EcrInfo ecrInfo = new EcrInfo();
                ecrInfo.setName("Examplo Kiosk App");
                ecrInfo.setVersion("4.9");
                ecrInfo.setType(EcrInfoType.ECR_APPLICATION);
                ecrInfo.setManufacturerName("Examplo");
                terminal.addEcrData(ecrInfo);
                // FINEST turns on the most detailed java.util.logging output for this terminal's
                // logger.
                Logger.getLogger(terminal.getLoggerName()).setLevel(Level.FINEST);
                // This listener receives the completion callbacks that move the chain forward.
                terminal.addListener(terminalListener);
                return terminal;
            }

            @Override
            public timStates progressState() {
                return timStates.Initialised;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        Initialised {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                return null;
            }

            @Override
            public timStates progressState() {
                try {
                    // connectCompleted moves to Connected. The state returned below is ignored by
                    // the constructor, by charge and by the callbacks.
                    Tim.action("connect");
                } catch (InvalidTimActionException e) {
                    System.out.println("TIM Connect Failed" + e.getMessage());
                }
                return timStates.Initialised;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        Connected {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                return null;
            }

            @Override
            public timStates progressState() {
                try {
                    // loginCompleted moves to LoggedIn, which may activate.
                    Tim.action("login");
                } catch (InvalidTimActionException e) {
                    System.out.println("TIM Login Failed" + e.getMessage());
                }
                return timStates.Connected;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        LoggedIn {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                return null;
            }

            @Override
            public timStates progressState() {
                try {
                    // Activates only when management status is CLOSED. Otherwise no request is
                    // made, so no activateCompleted follows and the chain never reaches Activated.
                    if (Tim.terminal.getTerminalStatus().getManagementStatus() == ManagementStatus.CLOSED) {
                        Tim.action("activate");

                    }
                } catch (InvalidTimActionException e) {
                    System.out.println("TIM Activate Failed" + e.getMessage());
                }
                return timStates.LoggedIn;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        Activated {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                return null;
            }

            @Override
            public timStates progressState() {
                try {
                    // An OPEN terminal is deactivated, and deactivateCompleted then continues to
                    // balance. Otherwise balance is requested directly.
                    if (Tim.terminal.getTerminalStatus().getManagementStatus() == ManagementStatus.OPEN) {
                        Tim.action("deactivate");
                        return timStates.Activated;
                    } else {
                        Tim.action("balance");
                        return timStates.Deactivated;
                    }
                } catch (InvalidTimActionException e) {
                    System.out.println("TIM Deactivate Failed" + e.getMessage());
                    return timStates.Activated;
                }
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        Deactivated {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                return null;
            }

            @Override
            public timStates progressState() {
                try {
                    // balanceCompleted moves to Balanced, whose step logs out.
                    Tim.action("balance");
                } catch (InvalidTimActionException e) {
                    System.out.println("TIM Balance Failed" + e.getMessage());
                }
                return timStates.Deactivated;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        Balanced {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                return null;
            }

            @Override
            public timStates progressState() {
                try {
                    // logoutCompleted moves to LoggedOut, whose step disconnects.
                    Tim.action("logout");
                } catch (InvalidTimActionException e) {
                    System.out.println("TIM Logout Failed" + e.getMessage());
                }
                return timStates.Balanced;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        LoggedOut {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
                return null;
            }

            @Override
            public timStates progressState() {
                try {
                    // A disconnect without an error leads to Disconnected and the dispose check.
                    Tim.action("disconnect");
                } catch (InvalidTimActionException e) {
                    System.out.println("TIM Disconnect Failed" + e.getMessage());
                }
                return timStates.LoggedOut;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                return null;
            }
        },
        Disconnected {
            @Override
            public Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity) {
             return null;
            }

            @Override
            public timStates progressState() {
                // Nothing follows a disconnect here; only the boolean overload acts.
                return timStates.Disconnected;
            }

            @Override
            public timStates progressState(boolean appExiting) {
                // Dispose happens only when the app is exiting; otherwise the terminal object is
                // kept after a disconnect.
                if (appExiting) {
                    try {
                        Tim.action("dispose");
                    } catch (InvalidTimActionException e) {
                        System.out.println("TIM Dispose Failed" + e.getMessage());
                    }
                }
                return timStates.Disconnected;
            }
        };

        /**
         * Every constant overrides all three methods, so a new constant must implement each of
         * them.
         */
        public abstract Terminal progressState(String merchantID, String terminalID, String terminalIP, TerminalListener terminalListener, Activity activity);

        public abstract timStates progressState();

        public abstract timStates progressState(boolean appExiting);

    }

    /**
     * Listener for TIM transactions
     */

    private class TransactionFinishedListener extends DefaultTerminalListener {

        @Override
        public void connectCompleted(TimEvent timEvent) {
            super.connectCompleted(timEvent);
            // Each completion callback advances only when the event carries no exception, so a
            // failure leaves timState unchanged and starts nothing. State changes and the next
            // step are posted with runOnUiThread, so all state writes happen on the UI thread.
            if (timEvent.getException() == null) {
                HandlerUtils.runOnUiThread(() -> {
                    timState = timStates.Connected;
                    timState.progressState();
                });
            }
        }

        @Override
        public void disconnected(Terminal terminal, TimException e) {
            super.disconnected(terminal, e);
            // Only a disconnect without an error advances to Disconnected and may dispose.
            if (e == null) {
                HandlerUtils.runOnUiThread(() -> {
                    timState = timStates.Disconnected;
                    timState.progressState(appExiting);

                });
            }
        }

        @Override
        public void loginCompleted(TimEvent timEvent) {
            super.loginCompleted(timEvent);
            if (timEvent.getException() == null) {
                HandlerUtils.runOnUiThread(() -> {
                    timState = timStates.LoggedIn;
                    timState.progressState();
                });

            }
        }

        @Override
        public void logoutCompleted(TimEvent timEvent) {
            super.logoutCompleted(timEvent);
            if (timEvent.getException() == null) {
                HandlerUtils.runOnUiThread(() -> {
                    timState = timStates.LoggedOut;
                    timState.progressState();
                });           }
        }

        @Override
        public void activateCompleted(TimEvent timEvent, ActivateResponse activateResponse) {
            super.activateCompleted(timEvent, activateResponse);
            if (timEvent.getException() == null) {
                HandlerUtils.runOnUiThread(() -> {
                    // Activation ends the forward chain with no progressState call, so the state
                    // stays Activated, which charge requires.
                    timState = timStates.Activated;
                });
            }
        }

        @Override
        public void deactivateCompleted(TimEvent timEvent, DeactivateResponse deactivateResponse) {
            super.deactivateCompleted(timEvent, deactivateResponse);
            if (timEvent.getException() == null) {
                HandlerUtils.runOnUiThread(() -> {
                    timState = timStates.Deactivated;
                    timState.progressState();
                });            }
        }

        @Override
        public void balanceCompleted(TimEvent timEvent, BalanceResponse balanceResponse) {
            super.balanceCompleted(timEvent, balanceResponse);
            if (timEvent.getException() == null) {
                HandlerUtils.runOnUiThread(() -> {
                    timState = timStates.Balanced;
                    timState.progressState();
                });            }
        }

        @Override
        public void transactionCompleted(TimEvent timEvent, TransactionResponse transactionResponse) {
            super.transactionCompleted(timEvent, transactionResponse);
            TimException exception = timEvent.getException();
            // A non-null response is treated as success. A null response is a failure, and the
            // event's exception supplies the result code.
            if (transactionResponse != null) {
                String merchantReceipt = null;
                String cardholderReceipt = null;
                PrintData printData = transactionResponse.getPrintData();
                if (printData != null) {
                    // If several receipts share a recipient, the last one wins. Both receipts stay
                    // null when there is no print data.
                    for (Receipt receipt : printData.getReceipts()) {
                        if (receipt.getRecipient() == Recipient.CARDHOLDER) {
                            cardholderReceipt = receipt.getValue();
                        }
                        if (receipt.getRecipient() == Recipient.MERCHANT) {
                            merchantReceipt = receipt.getValue();
                        }
                    }
                }
                String sixTrxRefNum = null;
                // For reversal responses the reference number is not read; it stays null and
                // jsString sends the text null.
                if (transactionResponse.getTransactionType() != TransactionType.REVERSAL) {
                    sixTrxRefNum = transactionResponse.getTransactionInformation().getSixTrxRefNum();
                }
                String cardNumber = transactionResponse.getCardData().getCardNumberPrintable();
                String cardBrand = transactionResponse.getCardData().getBrandName();
                // The success call takes its arguments in this order: order UUID, reference
                // number, printable card number, brand, cardholder receipt, merchant receipt.
                String success = successHandler + "(" + jsString(orderUUID) + "," + jsString(sixTrxRefNum) + ", " + jsString(cardNumber) + "," + jsString(cardBrand) + "," + jsString(cardholderReceipt) + "," + jsString(merchantReceipt) + ")";
                javaScriptRunner.evaluateJavascript(success, true,"PAYMENT SUCCESS");
                // The commit is posted after the page is told of success, and it closes the
                // transaction that auto commit off leaves open.
                HandlerUtils.runOnUiThread(() -> commit());
            } else {
                // The message is looked up from the exception's result code with the default key.
                String errorMessage = ErrorMessages.getErrorMessage(exception.getResultCode(), "default");
                String failure = errorHandler + "(" + jsString(orderUUID) + "," + jsString(errorMessage) + ")";
                javaScriptRunner.evaluateJavascript(failure, true, "PAYMENT FAILED");
            }
        }

        @Override
        public void commitCompleted(TimEvent timEvent, PrintData printData) {
            super.commitCompleted(timEvent, printData);
            System.out.println("TIM Commit Completed");
        }

        @Override
        public void requestCompleted(TimEvent timEvent, Object o) {
            System.out.println("TIM API Request Completed");
            System.out.println(timEvent.getRequestType());
            // Only a request of the matching type clears runningRequest; completion of any other
            // request leaves it set.
            if (runningRequest == timEvent.getRequestType()) {
                runningRequest = null;
            }
        }

        @Override
        public void terminalStatusChanged(Terminal terminal) {
            StringBuilder displayContentToString = new StringBuilder();
            String status = null;
            List<String> content = terminal.getTerminalStatus().getDisplayContent();
            // The status is the only display line, or the second of two, e.g. lines A and B give
            // B. Zero lines, or three or more, give null, which is sent as the text null.
            if (content.size() == 1) {
                status = content.get(0);
            } else if (content.size() == 2) {
                status = content.get(1);
            }


            for (String lineOfData : terminal.getTerminalStatus().getDisplayContent()) {
                if (displayContentToString.length() > 0) {
                    displayContentToString.append(',');
                }
                displayContentToString.append(lineOfData);
            }
            // Updates are sent only once a charge has set statusHandler.
            if (statusHandler != null) {
                String statusUpdate = statusHandler + "(" + jsString(status) + ")";
                javaScriptRunner.evaluateJavascript(statusUpdate, true, "PAYMENT STATUS CHANGED");
            }
        }
    }

    /**
     * Data Object represting a TIM order data request
     */
    private static class OrderData {
        private final Long orderAmount;
        private final String orderUUID;
        private final String transactionUUID;
        private final String currency;
        private final String statusHandler;

        private OrderData(Long orderAmount, String orderUUID, String transactionUUID, String currency, String statusHandler) {
            this.orderAmount = orderAmount;
            this.orderUUID = orderUUID;
            this.transactionUUID = transactionUUID;
            this.currency = currency;
            this.statusHandler = statusHandler;
        }

        public Long getOrderAmount() {
            return orderAmount;
        }

        public String getOrderUUID() {
            return orderUUID;
        }

        public String getTransactionUUID() {
            return transactionUUID;
        }

        public String getCurrency() {
            return currency;
        }

        public String getStatusHandler() {
            return statusHandler;
        }
    }
}
