package com.valrefen.upp;

import com.valrefen.poilib.chip.KnownTags;

/**
 * Holds the UPP chip tags and registers their friendly names with {@link KnownTags}.
 */
public final class UppChipTags {

    /**
     * The Chip Tag Indicating the Interac account type selected
     */
    public static final int INTERAC_ACCOUNT_TYPE = 0x1000;

    /**
     * The Chip Tag Indicating the PIN Entry Required Flag
     */
    public static final int PIN_ENTRY_REQUIRED_FLAG = 0x1001;

    /**
     * The Chip Tag Indicating the Signature Required Flag
     */
    public static final int SIGNATURE_REQUIRED_FLAG = 0x1002;

    /**
     * The Chip Tag Indicating the Confirmation Response Code
     */
    public static final int UPP_CONFIRMATION_RESPONSE_CODE = 0x1003;

    /**
     * The Chip Tag Indicating whether a POS response is available
     */
    public static final int POS_RESPONSE_AVAILABLE = 0x1004;

    /**
     * The Chip Tag Indicating the Transaction Type
     */
    public static final int UPP_TRANSACTION_TYPE = 0x1005;

    /**
     * The Chip Tag Containing the Track 2 Data
     */
    public static final int UPP_TRACK2_DATA_TAG = 0xFF1F;

    /**
     * Special chip tag indicating the UPP card payment type
     */
    public static final int UPP_CARD_PAYMENT_TYPE = 0x9000;

    /**
     * The Card Entry Mode tag is set to indicate the card entry mode.
     */
    public static final int CARD_ENTRY_MODE = 0x9001;

    /**
     * The Chip Tag Indicating that the transaction is a Special Case Authorization
     */
    public static final int SPECIAL_CASE_AUTHORIZATION = 0x1011;

    /**
     * The Chip Tag Indicating that there was an Error associated with a transaction
     */
    public static final int ERROR_RESPONSE_CODE = 0x1010;

    /**
     * The Chip Tag Indicating the user has entered the PIN successfully
     */
    public static final int PIN_ENTRY_SUCCESSFUL_FLAG = 0x100F;

    /**
     * The Chip tag Indicating the user language.
     */
    public static final int USER_LANGUAGE = 0x100E;

    /**
     * Authorization response tag indicating the Message Authentication Code
     */
    public static final int AUTHORIZATION_RESPONSE_MAC_VALUE = 0x1007;

    /**
     * Authorization response tag indicating the serial number of the terminal
     */
    public static final int AUTHORIZATION_RESPONSE_TERMINAL_SERIAL_NUMBER = 0x1008;

    /**
     * Authorization response tag indicating the Base24 response code
     */
    public static final int AUTHORIZATION_RESPONSE_BASE_24_RESPONSE_CODE = 0x1009;

    /**
     * Authorization response tag indicating the approval code for the transaction.
     */
    public static final int AUTHORIZATION_RESPONSE_APPROVAL_CODE = 0x100A;

    /**
     * Authorization response tag indicating the retrieval reference number
     */
    public static final int AUTHORIZATION_RESPONSE_RETRIEVAL_REF_NUMBER = 0x100B;

    /**
     * Authorization response tag indicating the MAC session key
     */
    public static final int AUTHORIZATION_RESPONSE_MAC_SESSION_KEY = 0x100C;

    /**
     * Authorization response tag indicating the PIN session key
     */
    public static final int AUTHORIZATION_RESPONSE_PIN_SESSION_KEY = 0x100D;

    /**
     * The Chip Tag Indicating the contactless transaction outcome
     */
    public static final int CONTACTLESS_TRANSACTION_OUTCOME = 0x1012;

    /**
     * The Chip Tag Indicating the Contactless Profile used.
     */
    public static final int CONTACTLESS_PROFILE_USED = 0x1013;

    /**
     * The Chip Tag Indicating Fallback to MSR Status
     */
    public static final int FALLBACK_TO_MSR_STATUS = 0x101A;

    /**
     * The Chip Tag Indicating Contactless Online Pin CVM Flag
     */
    public static final int CONTACTLESS_ONLINE_PIN_CVM_FLAG = 0x101B;

    /**
     * The Chip Tag Indicating Contactless No CVM Flag
     */
    public static final int CONTACTLESS_NO_CVM_FLAG = 0x101C;

    /**
     * The Chip Tag Indicating Mobile CVM Performed flag
     */
    public static final int MOBILE_CVM_PERFORMED = 0x101D;

    /**
     * The Chip Tag Indicating Mobile CVM Results
     */
    public static final int MOBILE_CVM_RESULTS = 0x101E;

    /**
     * The description returned for an unknown or missing error code.
     */
    public static final String UNKNOWN_ERROR_DESCRIPTION = "UNKNOWN REQUEST_FAILED";

    /**
     * The tags that are for internal use only. Only copies of this array are handed out.
     */
    private static final int[] INTERNAL_ONLY_TAGS = {
            UPP_TRACK2_DATA_TAG,
            AUTHORIZATION_RESPONSE_MAC_VALUE,
            AUTHORIZATION_RESPONSE_MAC_SESSION_KEY,
            AUTHORIZATION_RESPONSE_PIN_SESSION_KEY
    };

    /**
     * Register friendly names for chip tags in {@link KnownTags}
     */
    static {
        // This block runs once, when the class is first initialized. The int fields are
        // compile-time constants that get inlined into callers, so just reading a tag value does
        // not initialize the class and does not register any names. The names exist only after
        // something else loads the class, such as calling one of its static methods. Every tag
        // constant above is registered here, so a new tag needs its own line added.
        KnownTags.registerTag(INTERAC_ACCOUNT_TYPE, "Interac Account Type");
        KnownTags.registerTag(PIN_ENTRY_REQUIRED_FLAG, "PIN Entry Required Flag");
        KnownTags.registerTag(SIGNATURE_REQUIRED_FLAG, "Signature Required Flag");
        KnownTags.registerTag(UPP_CONFIRMATION_RESPONSE_CODE, "UPP Confirmation Response Code");
        KnownTags.registerTag(POS_RESPONSE_AVAILABLE, "POS Response Available");
        KnownTags.registerTag(UPP_TRANSACTION_TYPE, "UPP Transaction Type");
        // The internal-only tags (MAC value, both session keys and track 2) are named here like
        // any other tag. Registering a name does not stop a tag being internal-only; that is
        // decided only by INTERNAL_ONLY_TAGS.
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_MAC_VALUE, "Authorization Response MAC Value");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_TERMINAL_SERIAL_NUMBER, "Authorization Response Terminal Serial Number");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_BASE_24_RESPONSE_CODE, "Authorization Response Base 24 Response Code");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_APPROVAL_CODE, "Authorization Response Approval Code");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_RETRIEVAL_REF_NUMBER, "Authorization Response Retrieval Reference Number");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_MAC_SESSION_KEY, "Authorization Response MAC Session Key");
        KnownTags.registerTag(AUTHORIZATION_RESPONSE_PIN_SESSION_KEY, "Authorization Response PIN Session Key");
        KnownTags.registerTag(USER_LANGUAGE, "User Language");
        KnownTags.registerTag(PIN_ENTRY_SUCCESSFUL_FLAG, "Pin Entry Successful");
        KnownTags.registerTag(ERROR_RESPONSE_CODE, "Error Response Code");
        KnownTags.registerTag(SPECIAL_CASE_AUTHORIZATION, "Special Case Authorization");
        KnownTags.registerTag(CONTACTLESS_TRANSACTION_OUTCOME, "Contactless Transaction Outcome");
        KnownTags.registerTag(CONTACTLESS_PROFILE_USED, "Contactless Profile Used");
        KnownTags.registerTag(FALLBACK_TO_MSR_STATUS, "Fallback to MSR Status");
        KnownTags.registerTag(CONTACTLESS_ONLINE_PIN_CVM_FLAG, "Contactless Online Pin CVM Flag");
        KnownTags.registerTag(CONTACTLESS_NO_CVM_FLAG, "Contactless No CVM Flag");
        KnownTags.registerTag(MOBILE_CVM_PERFORMED, "Mobile CVM Performed");
        KnownTags.registerTag(MOBILE_CVM_RESULTS, "Mobile CVM Results");
        KnownTags.registerTag(UPP_CARD_PAYMENT_TYPE, "UPP Card Payment Type");
        KnownTags.registerTag(CARD_ENTRY_MODE, "UPP Card Entry Mode");
        KnownTags.registerTag(UPP_TRACK2_DATA_TAG, "UPP Track 2 Data");
    }

    /**
     * Hidden Constructor
     */
    private UppChipTags() {
        // Throwing, rather than just keeping the constructor private, makes even a reflective call
        // fail. The class is only ever used through its static members.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Retrieve a copy of {@link UppChipTags#INTERNAL_ONLY_TAGS} so we don't allow mutability outside this class.
     *
     * @return A copy of {@link UppChipTags#INTERNAL_ONLY_TAGS}
     */
    public static int[] getInternalOnlyTags() {
        // For an int[], clone gives a fully independent copy. Callers can change the returned
        // array without affecting INTERNAL_ONLY_TAGS. Each call allocates a new array.
        return INTERNAL_ONLY_TAGS.clone();
    }

    /**
     * Translates a requestFailed error code to description
     *
     * @param code The error code passed back from the device
     * @return Error description for the code if one is found defaulting to {@link #UNKNOWN_ERROR_DESCRIPTION}
     */
    public static String getErrorCodeDescription(final String code) {
        // This check is required because a switch on a null String throws NullPointerException
        // instead of reaching default.
        if (null == code) {
            return UNKNOWN_ERROR_DESCRIPTION;
        }
        // Matching uses String equality, so it is exact and case-sensitive. For example, "apblk"
        // or "APBLK " with a trailing space falls to default.
        switch (code) {
            case "APBLK":
                return "Application Blocked";
            case "APNSL":
                return "Application not selected";
            case "CABLK":
                return "Card blocked";
            case "CDIV":
                return "Card data invalid";
            case "CDIVN":
                return "Card data invalid but EMV fallback not permitted for Interac transaction";
            case "CNSUP":
                return "Card not supported. No AID matched between card and terminal.";
            case "CRPRE":
                return "Card removed prematurely";
            case "CEXP":
                return "Card/application expired";
            case "T2CF":
                return "Track 2 consistency check failed";
            case "FATAL":
                return "A fatal error occured and no fallback is required.";
            case "LGNSL":
                return "Language not selected";
            case "PINNE":
                return "PIN not entered";
            case "UITMO":
                return "User interface timeout";
            case "CAN":
                return "Transaction cancelled";
            case "ARSF":
                return "Authorization request sent failed. The terminal could not send the auth request message.";
            case "ARRT":
                return "Authorization response received timeout. The terminal did not receive a 33.04 auth response from the POS";
            case "CRSF":
                return "Confirmation response sent failed. The terminal could not send the 33.05 message.";
            case "TPSF":
                return "Transaction preparation sent failed";
            // An unknown code and a null code give the same description, so a caller cannot tell
            // them apart from the return value.
            default:
                return UNKNOWN_ERROR_DESCRIPTION;
        }
    }
}
