/*
 * Turns a form-entry reply from the terminal into a callback for one of two options, a cancel, or
 * an error. Each static entry point builds a helper that binds a pair of values to buttons '4' and
 * '6' and supplies an error text. It then hands the message to the shared handler. The handler
 * checks the message id, parses the pressed buttons and calls at most one callback method.
 */
package com.valrefen.upp;

import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.forms.UppFormsResponseHelper;

public class SelectionFormHelper<T> {

    private final SelectionFormCallback<T> callback;
    private final T type4;
    private final T type6;

    private SelectionFormHelper(SelectionFormCallback<T> callback, T type4, T type6) {
        this.callback = callback;
        this.type4 = type4;
        this.type6 = type6;
    }

    private void handleResponseMessage(UppMessage message, String genericErrorString) throws PoiLibFailureException {

        // Any other message id throws, and the exception text names both the expected id and the
        // received id.
        if (!message.getId().equals(UppMessageId.FORM_ENTRY)) {
            throw new PoiLibFailureException(
                    String.format(
                            "Expected message id: %s. Actual id: %s.",
                            UppMessageId.FORM_ENTRY, message.getId().name()
                    )
            );
        }

        FormsResponseMessage response = UppFormsResponseHelper.parseResponse(message, FormButtonType.STANDARD);
        // When no button was pressed, the handler reports an error through onError with the given
        // text and code 3130 rather than treating it as a cancel.
        if (response.getSelectedButtons().length == 0) {
            callback.onError(genericErrorString, 3130);
            return;
        }
        // Only the first selected button counts; any value other than '4' or '6' is treated as a
        // cancel.
        char selectedButton = response.getSelectedButtons()[0];
        switch (selectedButton) {
            case '4':
                callback.onSelection(type4);
                break;
            case '6':
                callback.onSelection(type6);
                break;
            default:
                callback.onCancelled();
                break;
        }
    }

    public static void handleAccountSelectionResponse(UppMessage message, SelectionFormCallback<PoiCardType> callback)
            throws PoiLibFailureException {
        // Button '4' selects DEBIT and '6' selects CREDIT.
        new SelectionFormHelper<>(callback, PoiCardType.DEBIT, PoiCardType.CREDIT)
                .handleResponseMessage(message, "Failed to read credit/debit selection request!");
    }

    public static void handleEbtSelectionResponse(UppMessage message, SelectionFormCallback<PoiCardType> callback)
            throws PoiLibFailureException {
        // Button '4' selects EBT_CASH and '6' selects EBT_FOOD.
        new SelectionFormHelper<>(callback, PoiCardType.EBT_CASH, PoiCardType.EBT_FOOD)
                .handleResponseMessage(message, "Failed to read ebt cash/food selection request!");
    }

    public static void handleConfirmSelectionResponse(UppMessage message, SelectionFormCallback<Integer> callback)
            throws PoiLibFailureException {
        // The Integer values 118 and 113 are passed to onSelection for '4' and '6' respectively.
        new SelectionFormHelper<>(callback, 118, 113)
                .handleResponseMessage(message, "Failed to read confirm amount request!");
    }

    /**
     * Every method may throw PoiLibFailureException, which propagates out of the static handler to
     * its caller.
     */
    public interface SelectionFormCallback<T> {
        void onCancelled() throws PoiLibFailureException;

        void onError(String message, int errorCode) throws PoiLibFailureException;

        void onSelection(T selection) throws PoiLibFailureException;
    }
}
