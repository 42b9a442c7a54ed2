package com.velneria.timapi.constants;

/**
 * This enumeration provides a detailed error code to analyze. For more
 * informations see error codes description.
 */
public enum ResultCode
{
    /**
     * Confirmation request successfully performed / done
     */
    OK,

    /**
     * User cancelled request (e. g. ECR clear or pending request)
     */
    API_CANCEL_ECR,

    /**
     * Invalid / incomplete userData
     */
    API_INVALID_ANSWER,

    /**
     * Feature disabled
     */
    API_DISABLED_FEATURE,

    /**
     * Function currently not allowed
     */
    API_FUNCTION_DISALLOWED,

    /**
     * Data persistency problem on ECR side
     */
    API_PERSISTENCY_PROBLEM,

    /**
     * ECR failed identifying itself to the server (VMI server requests)
     */
    API_CONNECT_FAIL_SERVER,

    /**
     * TIM failed identifying itself to the ECR
     */
    API_CONNECT_FAIL_TERMINAL,

    /**
     * Connection to the server (VMI server requests) lost
     */
    API_CONNECTION_LOST_SERVER,

    /**
     * TIM failed identifying itself to the ECR at least not in time to finish
     * the request
     */
    API_CONNECTION_LOST_TERMINAL,

    /**
     * TIM ethernet cable disconnected.
     */
    ETHERNET_DISCONNECTED,

    /**
     * TIM rs232 cable disconnected.
     */
    RS232_DISCONNECTED,

    /**
     * TIM timeout to ECR (VMI) server
     */
    API_TIMEOUT_SERVER,

    /**
     * TIM timeout to ECR (VMI) terminal
     */
    API_TIMEOUT_TERMINAL,

    /**
     * ECR not responding in time
     */
    TIM_TIMEOUT_ECR,

    /**
     * Failed to establish connection to the payment host.
     */
    TIM_CONNECT_FAIL_PAYMENT_HOST,

    /**
     * Connection to payment host lost
     */
    TIM_CONNECTION_LOST_PAYMENT_HOST,

    /**
     * TIM timeout while waiting for RS232 answer from trusted partner app
     */
    TIM_TIMEOUT_ANSWER_RS232,

    /**
     * General communication failure
     */
    TIM_COMMUNICATION_FAILURE,

    /**
     * TIM not ready due to configuration
     */
    TIM_CONFIG_FAILURE,

    /**
     * TIM not ready due to internal issues (like init failure / other error)
     */
    TIM_INIT_FAILURE,

    /**
     * Host timeout - outcome of payment host is unknown
     */
    HOST_TIMEOUT_OUTCOME_UNKNOWN,

    /**
     * Third party app not installed or not available
     */
    THIRD_PARTY_APP_NOT_AVAILABLE,

    /**
     * A service asked for a log age that has not been recorded and stored
     */
    UNSUPPORTED_REFERENCE_AGE,

    /**
     * Server received invalid answer from terminal
     */
    SERVER_INVALID_ANSWER,

    /**
     * Server received invalid request from ECR
     */
    SERVER_INVALID_REQUEST,

    /**
     * Server function not available and disabled by TIM
     */
    SERVER_DISABLED_FEATURE,

    /**
     * Server failed saving data on terminal
     */
    SERVER_PERSISTENCY_PROBLEM,

    /**
     * Server failed identifying itself to the terminal.
     */
    SERVER_CONNECT_FAIL_TERMINAL,

    /**
     * Server received data from terminal but further responses not available.
     */
    SERVER_CONNECTION_LOST_TERMINAL,

    /**
     * Server received no further responses within timeout period from terminal.
     */
    SERVER_TIMEOUT_TERMINAL,

    /**
     * Contact reader unavailable.
     */
    CCR_UNAVAILABLE,

    /**
     * MSD reader unavailable.
     */
    MCR_UNAVAILABLE,

    /**
     * Contactless reader unavailable.
     */
    NFC_UNAVAILABLE,

    /**
     * Display unavailable.
     */
    DISPLAY_UNAVAILABLE,

    /**
     * Pinpad unavailable.
     */
    PIN_PAD_UNAVAILABLE,

    /**
     * RS232 (RS485) unavailable.
     */
    RS232_UNAVAILABLE,

    /**
     * RS232 not configured.
     */
    RS232_NOT_CONFIGURED,

    /**
     * Installation failed.
     */
    SW_INSTALLATION_FAILED,

    /**
     * Software version not suitable.
     */
    SW_VERSION_NOT_SUITABLE,

    /**
     * Verification of authentication data failed during installation.
     */
    SW_AUTHENTICATION_FAILED,

    /**
     * Contact reader defect.
     */
    CARD_READER_ERROR_CCR,

    /**
     * Magnetic stripe reader defect.
     */
    CARD_READER_ERROR_MCR,

    /**
     * Contactless reader defect.
     */
    CARD_READER_ERROR_NFC,

    /**
     * Card defect CCR.
     */
    CARD_ERROR_CCR,

    /**
     * Magnetic stripe defect.
     */
    CARD_ERROR_MCR,

    /**
     * Contactless card defect.
     */
    CARD_ERROR_NFC,

    /**
     * Error reading card data
     */
    CARD_READ_ERROR,

    /**
     * Cannot read complete card data within timeout period
     */
    CARD_READ_TIMEOUT,

    /**
     * Timeout for card insertion (timeoutGetCardMCR)
     */
    CARD_INSERTION_TIMEOUT,

    /**
     * Keys missing in reader.
     */
    CARD_READER_KEYS_LOST,

    /**
     * Security error in reader.
     */
    CARD_READER_SECURITY_ERROR,

    /**
     * Timeout on card side (card takes the approximate double of time to
     * answer).
     */
    CARD_TIMEOUT,

    /**
     * Card data missing.
     */
    CARD_NOT_READABLE,

    /**
     * Invalid card data.
     */
    CARD_INVALID_DATA,

    /**
     * Function not found on card.
     */
    CARD_FUNCTION_NOT_FOUND,

    /**
     * Function not allowed on the card.
     */
    CARD_FUNCTION_NOT_ALLOWED,

    /**
     * Cards still in reader although they should be removed.
     */
    CARD_UNEXPECTEDLY_PRESENT_IN_READER,

    /**
     * System security error in pinpad.
     */
    PIN_PAD_SECURITY_ERROR,

    /**
     * Pinpad tamper detection (system is disabled).
     */
    PIN_PAD_TAMPERED,

    /**
     * Keys missing in pinpad.
     */
    PIN_PAD_KEYS_LOST,

    /**
     * Serial number given by software does not match with serial number on the
     * terminal.
     */
    SERIAL_NUMBER_MISMATCH,

    /**
     * Cardholder pressed the STOP key.
     */
    CARDHOLDER_STOP,

    /**
     * Time for data entry elapsed.
     */
    CARDHOLDER_TIMEOUT,

    /**
     * Cardholder has removed the card even it has to stay in the reader and no
     * application selection possible.
     */
    CARD_REMOVED,

    /**
     * Service failed - reason unknown
     */
    SIXML_GENERAL_ERROR,

    /**
     * Invalid request received
     */
    SIXML_INVALID_REQUEST,

    /**
     * Wrong cashier received
     */
    SIXML_WRONG_CASHIER,

    /**
     * Wrong ECR ID received
     */
    SIXML_WRONG_ECR_ID,

    /**
     * Reference number (e. g. last trxNumber) cannot be identified within the
     * log history of the TIM.
     */
    SIXML_UNKNOWN_REFERENCE_NUMBER,

    /**
     * Request not allowed in current state.
     */
    SIXML_WRONG_STATE,

    /**
     * The terminal is busy with another controller.
     */
    BUSY_OTHER_CONTROLLER,

    /**
     * Terminal in maintenance mode.
     */
    BUSY_MAINTENANCE,

    /**
     * The request has been received and is pending for execution by the
     * terminal.
     */
    REQUEST_PENDING,

    /**
     * This request is not supported in the current context.
     */
    SIXML_UNSUPPORTED_REQUEST,

    /**
     * TIM was not able to wake up the POS.
     */
    TERMINAL_WAKEUP_FAILURE,

    /**
     * Cannot identify common applications between card and terminal. Application
     * selection fails.
     */
    TRX_NO_COMMON_APPLICATIONS,

    /**
     * Transaction limit exceeded. Application blocked or same application on a
     * lower blocking level (mostly MCR related).
     */
    TRX_LIMIT_EXCEEDED,

    /**
     * Cannot identify common Card Verification Method (CVM).
     */
    TRX_NO_COMMON_CVM,

    /**
     * Wrong PIN entered
     * This is no an indicator for the PIN status on the card itself. Further
     * PIN tries might be possible, depending on the card status.
     */
    DECLINED_CVM_FAILED,

    /**
     * Transaction rejected by host (reason unknown → see ACQUIRER_RC or
     * referral)
     */
    TRX_REFERRAL,

    /**
     * Invalid online answer (tag 8a) / MAC / host error code.
     */
    TRX_INVALID_AUTH_RESPONSE,

    /**
     * Card authorization declined according to application rules (no reason
     * specified)
     */
    DECLINED_GENERIC,

    /**
     * Card authorization declined due to low credit
     */
    DECLINED_SALDO_TOO_LOW,

    /**
     * Card authorization declined due to wrong PIN.
     * This is no an indicator for the PIN status on the card itself. Further
     * PIN tries might be possible, depending on the card status.
     */
    DECLINED_WRONG_PIN,

    /**
     * Card authorization declined due to card blocked
     */
    DECLINED_CARD_BLOCKED,

    /**
     * Card authorization declined due to security issue (e. g. referral
     * required)
     */
    DECLINED_SECURITY_ISSUE,

    /**
     * Card authorization declined due to usage limitations
     */
    DECLINED_USAGE_CONTROL,

    /**
     * Transaction rejected because of double transaction. The transaction has
     * already been transmitted to the host. The card authorization has been
     * declined by card.
     */
    DECLINED_DOUBLE_TRANSACTION,

    /**
     * Generic card authorization issue during first AC (only relevant for
     * generic host)
     */
    DECLINED_GENERIC_FIRST_AC,

    /**
     * Generic card authorization issue during second AC (only relevant for
     * generic host)
     */
    DECLINED_GENERIC_SECOND_AC,

    /**
     * Commit operation timeout. The commit has to be repeated.
     */
    TRX_COMMIT_TIMEOUT,

    /**
     * Transaction cannot be rolled back by system (SRED encryption error). The
     * transaction cannot be continued. Service and data recovery required.
     */
    TRX_ROLLBACK_IMPOSSIBLE,

    /**
     * Cashback amount too low
     */
    CASHBACK_AMOUNT_TOO_LOW,
    
    /**
     * Cashback amount too high
     */
    CASHBACK_AMOUNT_TOO_HIGH,

    /**
     * Request intended for previous transactions/settlement group could not be
     * executed. The current transaction (basket) was declined.
     */
    BASKET_DECLINED,

    /**
     * The requested function could not be executed since more transactions in
     * the current group are not allowed.
     */
    NO_TRX_IN_GROUP_EXCEEDED,

    /**
     * Message contains unsupported characters - message rejected
     */
    UNSUPPORTED_CHARACTERS_IN_MESSAGE,

    /**
     * Loyalty check in pending. Authorization is possible
     */
    LOYALTY_CHECK_IN_PENDING,

    /**
     * Card authorization declined due to card error (authorizeCard)
     */
    DECLINED_CARD_ERROR,

    /**
     * Card authorization declined due to card expired
     */
    DECLINED_CARD_EXPIRED,

    /**
     * Card authorization declined - transaction type invalid for card
     */
    DECLINED_TRX_INVALID,

    /**
     * Card/host not in a state to proceed - try again (later)
     */
    DECLINED_TRY_LATER,

    /**
     * Card not in a state to proceed - try another interface
     */
    DECLINED_TRY_ANOTHER_INTERFACE,

    /**
     * Invalid merchant
     */
    DECLINED_INVALID_MERCHANT,

    /**
     * Stop list matched
     */
    DECLINED_RESTRICTION_DECLINED,

    /**
     * Card with invalid currency
     */
    DECLINED_WRONG_CURRENCY,

    /**
     * Declined due to pending auto reversal
     */
    DECLINED_AUTOREVERSAL_PENDING,

    /**
     * Invalid card number
     */
    DECLINED_WRONG_CARD_NUMBER,

    /**
     * Invalid card expiry date
     */
    DECLINED_WRONG_CARD_EXPIRY_DATE,

    /**
     * Service or resource temporary not available, try later or contact system
     * support
     */
    DECLINED_RETRY_TEMPORARY_UNAVAILABLE,

    /**
     * Service not allowed
     */
    DECLINED_SERVICE_NOT_ALLOWED,

    /**
     * Invalid cardholder information. Authorization declined
     */
    DECLINED_CARDHOLDER_INFORMATION_ISSUE,

    /**
     * Referral wrong authorization code
     */
    DECLINED_REFERRAL_WRONG_AUTH_CODE,

    /**
     * Referral wrong amount
     */
    DECLINED_REFERRAL_WRONG_AMOUNT,

    /**
     * Referral other reason
     */
    DECLINED_REFERRAL_OTHER_REASON,

    /**
     * Card authorization decline card capture
     */
    DECLINED_CAPTURE_CARD_GENERIC,

    /**
     * Card authorization declined card capture, inform client
     */
    DECLINED_CAPTURE_CARD_INFO_TO_CLIENT,

    /**
     * Card authorization declined card capture, order sent to client
     */
    DECLINED_CAPTURE_CARD_ORDER_TO_CLIENT,

    /**
     * Card authorization declined, card capture not possible because of
     * timeout removing card
     */
    DECLINED_CAPTURE_CARD_TIMEOUT_REMOVING_CARD,

    /**
     * Declined, function not supported
     */
    DECLINED_NOT_SUPPORTED,

    /**
     * Request contains a skimming defense field in the Authorisation Data
     * field and the value is not within the range expected for the
     * authorization code or the reservation number
     */
    VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT,

    /**
     * Transaction refused due to non-value payment
     */
    VOUCHER_TYPE_NOT_AVAILABLE,

    /**
     * The previously detected cardholder payment relationship differs from the
     * Authorisation Data (skimming defense shows differences)
     */
    TRANSACTION_MISMATCH,

    /**
     * Detected Voucher cannot be voided or reversed
     */
    VOUCHER_CANNOT_BE_REVERSED,

    /**
     * Invalid or out of range amount
     */
    DECLINED_AMOUNT_INVALID,

    /**
     * The products are not allowed for this card.
     */
    MOC_PRODUCTS_NOT_ALLOWED,

    /**
     * The mileage entered is not correct.
     */
    MOC_INCORRECT_MILEAGE,

    /**
     * The car number entered is not correct.
     */
    MOC_INCORRECT_CAR_NUMBER,

    /**
     * The driver code entered is not correct.
     */
    MOC_INCORRECT_DRIVER_CODE,

    /**
     * The fleet ID entered is not correct.
     */
    MOC_INCORRECT_FLEET_ID,

    /**
     * The additional information entered is not correct.
     */
    MOC_INCORRECT_ADDITIONAL_INFO,

    /**
     * The employee number entered is not correct.
     */
    MOC_INCORRECT_EMPLOYEE_NUMBER,

    /**
     * The cost centre entered is not correct.
     */
    MOC_INCORRECT_COST_CENTRE,

    /**
     * The project number entered is not correct.
     */
    MOC_INCORRECT_PROJECT_NUMBER,

    /**
     * The license plate entered is not correct.
     */
    MOC_INCORRECT_LICENSE_PLATE,

    /**
     * The reference entered is not correct.
     */
    MOC_INCORRECT_REFERENCE,

    /**
     * The card is blocked and cannot be used for future transactions
     */
    CARD_BLACKLISTED,

    /**
     * The necessary product is not supported by the service provided by the
     * system or device you have called
     */
    PRODUCT_NOT_SUPPORTED,

    /**
     * No existing account matches the account selector provided
     */
    NO_ACCOUNT_SELECTABLE_WITH_GIVEN_RESTRICTIONS,

    /**
     * The transaction type is not allowed for the selected account
     */
    TRANSACTION_TYPE_NOT_ALLOWED_FOR_SELECTED_ACCOUNT,

    /**
     * This action is not permitted with this transaction
     */
    ACTION_NOT_ALLOWED_ON_THE_TRANSACTION,

    /**
     * Updated card reference must be the same value that was declined in the
     * primary request in regard to the fact that it must have the same PAN
     * hash value
     */
    AUTHORISATION_DECLINED_DIFFERENT_CARD_USED,

    /**
     * PAN (primary account number) key entry not allowed. Registration or
     * authorization declined. Reject or card capture depending on host
     */
    AUTHORISATION_DECLINED_PAN_KEY_ENTRY_NOT_ALLOWED,

    /**
     * CVC2 (card validation code) entry not allowed. Registration or
     * authorization declined. Reject or card capture depending on host
     */
    AUTHORISATION_DECLINED_CVC2_ENTRY_NOT_ALLOWED,

    /**
     * See error code description.
     */
    RESULT_UNKNOWN_ACQUIRER_SPECIFIC,

}
