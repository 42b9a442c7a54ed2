/*
 * Collects terminal capability settings from Parameters key-value sets into nine capability groups
 * held in package-private fields. Each public add method creates its group object on its first
 * call. It then copies over only the keys the given Parameters contains and leaves the group's
 * other fields as they were. Repeated calls therefore merge values, and a later value for the same
 * key overwrites an earlier one. The methods share no state beyond their own group and need no
 * call order; a group stays null until its method is called.
 */
package com.tellalix;

import com.tellalix.chipdnamobile.Parameters;

/**
 * Code that reads these fields must handle null for each group separately. Calling an add method
 * with Parameters that contain none of its keys still creates the group object, holding whatever
 * defaults its class gives.
 */
public class TerminalCapabilities {

    /**
     * Each field is assigned only by its matching add method below. Because the fields are
     * package-private, other classes in this package can read them directly.
     */
    TerminalCapabilitiesFeatures terminalCapabilitiesFeatures;
    TerminalCapabilitiesEcomCnp terminalCapabilitiesEcomCnp;
    TerminalCapabilitiesContactless terminalCapabilitiesContactless;
    TerminalCapabilitiesContactEmv terminalCapabilitiesContactEmv;
    TerminalCapabilitiesCardholderAuthentication terminalCapabilitiesCardholderAuthentication;
    TerminalCapabilitiesCardInput terminalCapabilitiesCardInput;
    TerminalCapabilitiesCatLevel terminalCapabilitiesCatLevel;
    TerminalCapabilitiesThreeDSecure terminalCapabilitiesThreeDSecure;
    TerminalCapabilitiesGeneric terminalCapabilitiesGeneric;

    // region PUBLIC METHODS

    public void addGenericCapabilities(Parameters params) {
        // Creating the object only when the field is null keeps values from earlier calls. Calling
        // once with DEVICE_TYPE and again with only PREMISES leaves both set, because the second
        // call reuses the existing object.
        if(terminalCapabilitiesGeneric == null) {
            terminalCapabilitiesGeneric = new TerminalCapabilitiesGeneric();
        }

        // Each key is checked before it is read, so a missing key never replaces a stored value. A
        // present key's value is assigned directly as getValue returns it, with no conversion or
        // validation.
        if(params.containsKey("ATTENDED_TYPE")) {
            terminalCapabilitiesGeneric.attendedType = params.getValue("ATTENDED_TYPE");
        }

        if(params.containsKey("DEVICE_TYPE")) {
            terminalCapabilitiesGeneric.deviceType = params.getValue("DEVICE_TYPE");
        }

        if(params.containsKey("MOBILE_POS")) {
            terminalCapabilitiesGeneric.mobilePos = params.getValue("MOBILE_POS");
        }
        if(params.containsKey("PREMISES")) {
            terminalCapabilitiesGeneric.premises = params.getValue("PREMISES");
        }
    }

    /**
     * Copies up to five keys into the 3-D Secure group: the two version flags and the VISA,
     * MASTERCARD and AMEX entries. Any of them absent from params keeps its earlier value.
     */
    public void addThreeDSecureCapabilities(Parameters params) {
        if(terminalCapabilitiesThreeDSecure == null) {
            terminalCapabilitiesThreeDSecure = new TerminalCapabilitiesThreeDSecure();
        }

        if(params.containsKey("THREE_D_SECURE_VERSION_1")) {
            terminalCapabilitiesThreeDSecure.threeDSecureVersion1 = params.getValue("THREE_D_SECURE_VERSION_1");
        }

        if(params.containsKey("THREE_D_SECURE_VERSION_2")) {
            terminalCapabilitiesThreeDSecure.threeDSecureVersion2 = params.getValue("THREE_D_SECURE_VERSION_2");
        }

        if(params.containsKey("VISA")) {
            terminalCapabilitiesThreeDSecure.visa = params.getValue("VISA");
        }

        if(params.containsKey("MASTERCARD")) {
            terminalCapabilitiesThreeDSecure.mastercard = params.getValue("MASTERCARD");
        }

        if(params.containsKey("AMEX")) {
            terminalCapabilitiesThreeDSecure.amex = params.getValue("AMEX");
        }
    }

    /**
     * Unlike the other groups, this one writes into the group's catLevelMap instead of named
     * fields. Each Parameters key is translated to a different map key:
     * CAT_LEVEL_AUTOMATED_DISPENSING_MACHINE is stored under "AutomatedDispensingMachine" and
     * CAT_LEVEL_SELF_SERVICE under "SelfService".
     */
    public void addCardholderActivatedTerminalCapabilities(Parameters params) {
        if(terminalCapabilitiesCatLevel == null) {
            terminalCapabilitiesCatLevel = new TerminalCapabilitiesCatLevel();
        }

        if(params.containsKey("CAT_LEVEL_AUTOMATED_DISPENSING_MACHINE")) {
            terminalCapabilitiesCatLevel.catLevelMap.put("AutomatedDispensingMachine", (params.getValue("CAT_LEVEL_AUTOMATED_DISPENSING_MACHINE")));
        }

        if(params.containsKey("CAT_LEVEL_SELF_SERVICE")) {
            terminalCapabilitiesCatLevel.catLevelMap.put("SelfService", params.getValue("CAT_LEVEL_SELF_SERVICE"));
        }
    }

    /**
     * Reads four card-entry keys. MAGSTRIPE is also read by addContactlessCapabilities, so passing
     * the same Parameters to both methods sets the magstripe field in both groups from one value.
     */
    public void addCardInputCapabilities(Parameters params) {
        if(terminalCapabilitiesCardInput == null) {
            terminalCapabilitiesCardInput = new TerminalCapabilitiesCardInput();
        }

        if(params.containsKey("KEYED")) {
            terminalCapabilitiesCardInput.keyed = params.getValue("KEYED");
        }

        if(params.containsKey("MAGSTRIPE")) {
            terminalCapabilitiesCardInput.magstripe = params.getValue("MAGSTRIPE");
        }

        if(params.containsKey("CONTACT_EMV")) {
            terminalCapabilitiesCardInput.contactEMV = params.getValue("CONTACT_EMV");
        }

        if(params.containsKey("CONTACTLESS_EMV")) {
            terminalCapabilitiesCardInput.contactlessEMV = params.getValue("CONTACTLESS_EMV");
        }
    }

    /**
     * Copies up to six cardholder verification keys, each into its own field. The order of the
     * checks has no effect on the result because no two of them write the same field.
     */
    public void addCardholderAuthenticationCapabilities(Parameters params) {
        if(terminalCapabilitiesCardholderAuthentication == null) {
            terminalCapabilitiesCardholderAuthentication = new TerminalCapabilitiesCardholderAuthentication();
        }

        if(params.containsKey("CDCVM")) {
            terminalCapabilitiesCardholderAuthentication.cdcvm = params.getValue("CDCVM");
        }

        if(params.containsKey("PIN_BYPASS")) {
            terminalCapabilitiesCardholderAuthentication.pinBypass = params.getValue("PIN_BYPASS");
        }

        if(params.containsKey("OFFLINE_PIN")) {
            terminalCapabilitiesCardholderAuthentication.offlinePin = params.getValue("OFFLINE_PIN");
        }

        if(params.containsKey("PIN_RETRY")) {
            terminalCapabilitiesCardholderAuthentication.pinRetry = params.getValue("PIN_RETRY");
        }

        if(params.containsKey("ONLINE_PIN")) {
            terminalCapabilitiesCardholderAuthentication.onlinePin = params.getValue("ONLINE_PIN");
        }

        if(params.containsKey("SIGNATURE")) {
            terminalCapabilitiesCardholderAuthentication.signature = params.getValue("SIGNATURE");
        }
    }

    /**
     * Only FALL_BACK is read. A call without that key still creates the contact EMV group, which
     * makes the field non-null.
     */
    public void addContactEmvCapabilities(Parameters params) {
        if(terminalCapabilitiesContactEmv == null) {
            terminalCapabilitiesContactEmv = new TerminalCapabilitiesContactEmv();
        }

        if(params.containsKey("FALL_BACK")) {
            terminalCapabilitiesContactEmv.fallBack = params.getValue("FALL_BACK");
        }
    }

    /**
     * Reads MAGSTRIPE, SINGLE_TAP and FALL_FORWARD into the contactless group. MAGSTRIPE is the
     * same key name read by addCardInputCapabilities.
     */
    public void addContactlessCapabilities(Parameters params) {
        if(terminalCapabilitiesContactless == null) {
            terminalCapabilitiesContactless = new TerminalCapabilitiesContactless();
        }

        if(params.containsKey("MAGSTRIPE")) {
            terminalCapabilitiesContactless.magstripe = params.getValue("MAGSTRIPE");
        }

        if(params.containsKey("SINGLE_TAP")) {
            terminalCapabilitiesContactless.singleTap = params.getValue("SINGLE_TAP");
        }

        if(params.containsKey("FALL_FORWARD")) {
            terminalCapabilitiesContactless.fallForward = params.getValue("FALL_FORWARD");
        }
    }

    /**
     * Copies ECOM_URL, CSC and AVS into the EcomCnp group. Each value is stored as given, with no
     * check on the form of the URL.
     */
    public void addEcomCnpCapabilities(Parameters params) {
        if(terminalCapabilitiesEcomCnp == null) {
            terminalCapabilitiesEcomCnp = new TerminalCapabilitiesEcomCnp();
        }

        if(params.containsKey("ECOM_URL")) {
            terminalCapabilitiesEcomCnp.ecomUrl = params.getValue("ECOM_URL");
        }

        if(params.containsKey("CSC")) {
            terminalCapabilitiesEcomCnp.csc = params.getValue("CSC");
        }

        if(params.containsKey("AVS")) {
            terminalCapabilitiesEcomCnp.avs = params.getValue("AVS");
        }
    }

    /**
     * This is the largest group: up to twelve keys, from PRINTER to RECEIPT, are copied, each into
     * its own field. Supporting another feature key needs both a field in
     * TerminalCapabilitiesFeatures and a matching check here.
     */
    public void addFeaturesProperties(Parameters params) {
        if(terminalCapabilitiesFeatures == null) {
            terminalCapabilitiesFeatures = new TerminalCapabilitiesFeatures();
        }

        if(params.containsKey("PRINTER")) {
            terminalCapabilitiesFeatures.printer = params.getValue("PRINTER");
        }

        if(params.containsKey("SCREEN")) {
            terminalCapabilitiesFeatures.screen = params.getValue("SCREEN");
        }

        if(params.containsKey("DIGITAL_SIGNATURE")) {
            terminalCapabilitiesFeatures.digitalSignature = params.getValue("DIGITAL_SIGNATURE");
        }

        if(params.containsKey("END_OF_DAY_TIPPING")) {
            terminalCapabilitiesFeatures.endOfDayTipping = params.getValue("END_OF_DAY_TIPPING");
        }

        if(params.containsKey("ON_DEVICE_TIPPING")) {
            terminalCapabilitiesFeatures.onDeviceTipping = params.getValue("ON_DEVICE_TIPPING");
        }

        if(params.containsKey("VOICE_REFERRAL")) {
            terminalCapabilitiesFeatures.voiceReferral = params.getValue("VOICE_REFERRAL");
        }

        if(params.containsKey("PARTIAL_REVERSAL")) {
            terminalCapabilitiesFeatures.partialReversal = params.getValue("PARTIAL_REVERSAL");
        }

        if(params.containsKey("PARTIAL_AUTH")) {
            terminalCapabilitiesFeatures.partialAuth = params.getValue("PARTIAL_AUTH");
        }

        if(params.containsKey("MULTI_CURRENCY")) {
            terminalCapabilitiesFeatures.multiCurrency = params.getValue("MULTI_CURRENCY");
        }

        if(params.containsKey("CARD_CAPTURE")) {
            terminalCapabilitiesFeatures.cardCapture = params.getValue("CARD_CAPTURE");
        }

        if(params.containsKey("DCC")) {
            terminalCapabilitiesFeatures.dcc = params.getValue("DCC");
        }

        if(params.containsKey("RECEIPT")) {
            terminalCapabilitiesFeatures.receipt = params.getValue("RECEIPT");
        }
    }

    //endregion
}
