package com.valrefen.upp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Holds the {@link UppContext} application level constants
 */
public final class UppConstants {
    /**
     * Timeout in seconds for the transaction end message.
     */
    public static final int TRANS_END_MESSAGE_TIMEOUT_IN_SECONDS = 3;

    /**
     * The US-ASCII character set used for UPP messages.
     */
    public static final Charset UPP_CHARSET = StandardCharsets.US_ASCII;

    /**
     * UTF 8 character set.
     */
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * The {@link Locale} of the UPP libraries.
     */
    public static final Locale UPP_LOCALE = Locale.US;

    /**
     * The character flag marking a configuration as enabled.
     */
    public static final char CONFIG_ENABLED_CHAR_FLAG = '1';

    /**
     * "Yes" flag used for verifying {@link UppContext} configuration.
     */
    public static final String YES = "YES";

    /**
     * "No" flag used for verifying {@link UppContext} configuration.
     */
    public static final String NO = "NO";

    /**
     * Config Enabled value "true".
     */
    public static final String CONFIG_ENABLED_TRUE = "true";

    /**
     * Config Enabled flag value "1".
     */
    public static final String CONFIG_ENABLED_FLAG = "1";

    /**
     * The delay in seconds for the card read error prompt.
     */
    @SuppressWarnings("squid:S1192")
    public static final int CARD_READ_ERROR_PROMPT_SECONDS_DELAY = 2;
    /**
     * The card read error prompt id.
     */
    public static final int CARD_READ_ERROR_PROMPT_ID = 5;
    /**
     * The id of the cashout prompt.
     */
    public static final int CASHOUT_PROMPT = 199;
    /**
     * The id of the select payment type prompt.
     */
    public static final int SELECT_PAYMENT_TYPE_PROMPT_ID = 6;
    /**
     * The id of the confirm amount prompt.
     */
    public static final int CONFIRM_AMOUNT_PROMPT_ID = 10;
    /**
     * The id of the processing please wait prompt.
     */
    public static final int PROCESSING_PLEASE_WAIT_ID = 2;
    /**
     * The id of the approved prompt.
     */
    public static final int APPROVED_PROMPT_ID = 21;
    /**
     * The id of the declined prompt.
     */
    public static final int DECLINED_PROMPT_ID = 22;
    /**
     * The id of the remove card prompt.
     */
    public static final int REMOVE_CARD_PROMPT_ID = 101;
    /**
     * The id of the slide card prompt.
     */
    public static final int SLIDE_CARD_PROMPT_ID = 3;
    /**
     * The id of the slide or tap prompt.
     */
    public static final int SLIDE_OR_TAP_PROMPT_ID = 166;
    /**
     * The id of the insert, swipe or tap prompt.
     */
    public static final int INSERT_SWIPE_OR_TAP_PROMPT_ID = 312;
    /**
     * The id of the activate prompt
     */
    public static final int ACTIVATE_PROMPT = 193;
    /**
     * The id of the deactivate prompt
     */
    public static final int DEACTIVATE_PROMPT = 194;
    /**
     * The id of the inquiry prompt
     */
    @SuppressWarnings("squid:S1192")
    public static final int INQUIRY_PROMPT = 195;

    /**
     * The id of the credit prompt
     */
    public static final int CREDIT_PROMPT_ID = 104;
    /**
     * The id of the debit prompt
     */
    public static final int DEBIT_PROMPT_ID = 105;
    /**
     * The id of the EBT food prompt
     */
    public static final int EBT_FOOD_PROMPT_ID = 108;
    /**
     * The id of the EBT cash prompt
     */
    public static final int EBT_CASH_PROMPT_ID = 107;
    /**
     * The id of the no prompt
     */
    public static final int NO_PROMPT_ID = 113;
    /**
     * The id of the other prompt
     */
    public static final int OTHER_PROMPT_ID = 115;
    /**
     * The id of the yes prompt
     */
    public static final int YES_PROMPT_ID = 118;

    /**
     * The id of the please sign prompt.
     */
    public static final int PLEASE_SIGN = 165;
    /**
     * The id of the total prompt.
     */
    public static final int TOTAL_PROMPT_ID = 211;
    /**
     * The id of the authorizing prompt.
     */
    public static final int AUTHORIZING_PROMPT_ID = 309;
    /**
     * The maximum number of times to retry capturing PIN input on an invalid PIN prompt.
     */
    public static final int MAX_INVALID_PIN_ENTRY_RETRIES = 3;
    /**
     * The id of the invalid PIN prompt.
     */
    public static final int INVALID_PIN_PROMPT_ID = 300;
    /**
     * The name of the language form.
     */
    public static final String LANGUAGE_PROMPT_NAME = "ELANG.K3Z";
    /**
     * The name of the account select form.
     */
    public static final String ACCOUNT_SELECT_NAME = "EACCOUNT.K3Z";
    /**
     * The name of the message form.
     */
    public static final String MESSAGE_PROMPT_NAME = "MSGTHICK.K3Z";
    /**
     * The name of the confirm amount form.
     */
    public static final String CONFIRM_AMOUNT_NAME = "ECONFIRM.K3Z";
    /**
     * The name of the signature form.
     */
    public static final String SIGN_FORM = "SIGN.K3Z";
    /**
     * The name of the tip form.
     */
    public static final String TIP_PROMPT_NAME = "TIPPRMPT.K3Z";
    /**
     * The id of the subtotal prompt.
     */
    public static final int SUBTOTAL_PROMPT_ID = 214;
    /**
     * The id of the tip prompt.
     */
    public static final int TIP_PROMPT_ID = 215;
    /**
     * The old name of the message form.
     */
    public static final String OLD_MESSAGE_PROMPT_NAME = "MSG.K3Z";
    /**
     * The name of the PIN form for physical keypads.
     */
    public static final String PIN_FORM_KEYPAD = "PIN_PHYSICAL_KEYPAD.K3Z";
    /**
     * The name of the PIN form.
     */
    public static final String PIN_FORM = "PIN.K3Z";
    /**
     * The name of the numeric tip entry form.
     */
    public static final String ARC_NUM_ENTRY_TIP = "NUMENTRY_TIP.K3Z";
    /**
     * The name of the Amex multi sensory form.
     */
    public static final String AMEX_MULTI_SENSORY_FORM = "MSAMEX.K3Z";
    /**
     * The name of the Discover multi sensory form.
     */
    public static final String DISCOVER_MULTI_SENSORY_FORM = "MSDISCOVER.K3Z";
    /**
     * The name of the Mastercard multi sensory form.
     */
    public static final String MASTERCARD_MULTI_SENSORY_FORM = "MSMC.K3Z";
    /**
     * The name of the Visa multi sensory form.
     */
    public static final String VISA_MULTI_SENSORY_FORM = "MSVISA.K3Z";
    /**
     * The name of the ad form.
     */
    public static final String VALREFEN_AD = "AD1.K3Z";
    /**
     * The name of the lodging DCC form with the flag included.
     */
    public static final String DCC_FLAG_LODGING_PROMPT_NAME = "DCC_A1.K3Z";
    /**
     * The name of the retail DCC form with no flag included.
     */
    public static final String DCC_NO_FLAG_RETAIL_PROMPT_NAME = "DCC_R1.K3Z";
    /**
     * The name of the retail DCC form with the flag included.
     */
    public static final String DCC_FLAG_RETAIL_PROMPT_NAME = "DCC_R2.K3Z";
    /**
     * The name of the line display form.
     */
    public static final String LINE_DISPLAY_FORM = "LNDISP.K3Z";
    /**
     * The id of the first prompt line.
     */
    public static final String PROMPT_LINE_1 = "PROMPTLINE1";
    /**
     * The id of button M.
     */
    public static final String BUTTON_M = "btnm";
    /**
     * The id of button L.
     */
    public static final String BUTTON_L = "btnl";
    /**
     * The id of button 1.
     */
    public static final String BUTTON_1 = "btn1";
    /**
     * The id of button 2.
     */
    public static final String BUTTON_2 = "btn2";
    /**
     * The id of button 3.
     */
    public static final String BUTTON_3 = "btn3";
    /**
     * The id of button 4.
     */
    public static final String BUTTON_4 = "btn4";
    /**
     * The id of button 5.
     */
    public static final String BUTTON_5 = "btn5";
    /**
     * The id of button 6.
     */
    public static final String BUTTON_6 = "btn6";
    /**
     * The id of the first currency entry field.
     */
    public static final String CURRENCY_ENTRY_1 = "txtcur1";
    /**
     * The VAR02 value indicating that manual entry is disabled.
     */
    public static final int VAR02_MANUAL_ENTRY_DISABLED = 0;
    /**
     * The VAR01 value indicating that manual entry should always be shown.
     */
    public static final int VAR01_ALWAYS_SHOW_MANUAL_ENTRY = 0;

    /**
     * The flag value for On-Guard encryption.
     */
    public static final String ON_GUARD_ENCRYPTION_FLAG = "2";
    /**
     * The flag that indicates manual card entry.
     */
    public static final String MANUAL_CARD_ENTRY_FLAG = "H";
    /**
     * The contactless status update steps.
     */
    public static final String QC_CONTACT_STATUS_UPDATE_STEPS = "BCNO";
    /**
     * The contactless suspend steps.
     */
    public static final String QC_CONTACT_SUSPEND_STEPS = "HV";
    /**
     * A flag used by contactless to designate that the completion status is to suspend.
     */
    public static final String CLESS_SUSPEND_COMPLETION_STATUS = "u";
    /**
     * A contactless configuration setting for disabling contactless.
     */
    public static final String CONTACTLESS_DISABLED = "0";
    /**
     * A contactless configuration setting for enabled contactless PPSE processing.
     */
    public static final String CONTACTLESS_PPSE = "1";
    /**
     * A contactless configuration setting for enabled contactless with key card processing.
     */
    public static final String CONTACTLESS_KEY_CARD = "8";
    /**
     * A contactless configuration setting for enabled contactless EMV processing.
     */
    public static final String CONTACTLESS_EMV = "9";
    /**
     * The flag value indicating that offline advertising is disabled.
     */
    public static final String OFFLINE_ADVERTISING_DISABLED_FLAG = "0";
    /**
     * The Bluetooth Serial Port Profile UUID.
     */
    public static final String BLUETOOTH_CONNECTION_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * The magnetic stripe reader type.
     */
    public static final String MSR_TYPE = "ingenico";
    /**
     * The AOD configuration value for the display after approval or decline.
     */
    public static final String AFTER_APPROVAL_DECLINE_DISPLAY_AOD_CONFIG = "2";
    /**
     * The AOD configuration value for the contactless approval or decline message.
     */
    public static final String CLESS_APPROVAL_DECLINE_MESSAGE_AOD_CONFIG = "1";
    /**
     * The chip insert required prompt id.
     */
    public static final int CHIP_INSERT_REQUIRED_PROMPT_ID = 306;
    /**
     * The transaction cancelled prompt id.
     */
    public static final int TRANSACTION_CANCELLED_PROMPT_ID = 353;
    /**
     * The Tap Failed Insert Or Swipe.
     */
    public static final int TAP_FAILED_INSERT_OR_SWIPE_PROMPT_ID = 307;
    /**
     * The Select Account.
     */
    public static final int SELECT_ACCOUNT_PROMPT_ID = 308;
    /**
     * The enter tip prompt id.
     */
    public static final int ENTER_TIP_PROMPT_ID = 303;
    /**
     * Insert or Swipe prompt
     */
    public static final int INSERT_OR_SWIPE_PROMPT_ID = 311;

    /**
     * HIDDEN Constructor
     */
    private UppConstants() {
        // Throwing makes even a reflective call fail, so no instance can ever exist. Most fields
        // here are compile-time constants (primitives and String literals), which the compiler
        // copies into every class that uses them. After changing such a value, the classes that
        // read it must be recompiled, or they keep the old value. UPP_CHARSET, UTF8_CHARSET and
        // UPP_LOCALE are not inlined.
        throw new IllegalStateException("Utility class");
    }
}
