package com.velneria.timapi.constants;

/**
 * Single VAS infomation items.<br>
 * Not all data items are always available.<br>
 * The availability of the individual items depends on the TIM 
 * configuration as well as on the terminal’s operating system.<br>
 * Data for unknown items or those not requested must be ignored and
 * silently dropped without extra error message.
 */
public enum VasInfoType
{
    /**
     * MATCH ID that was assigned to the card in the match
     * procedure. Assignment of an alphanumeric value with a
     * maximum length of 34 positions.<br>
     * For the WOL interface: This value is generally the
     * same as in the ID used from PROGRAM and can be
     * used to identify the cardholder each time the card is
     * used.
     * 
     * Available for WOLMATCHINFO WOLMATCHDATA.
     */
    ALT_ID,

    /**
     * WOL interface.<br>
     * Worldline specific specification (formerly referred to as SIX
     * Payment Services, only applicable for terminals based on Hypercom 
     * or Telium Operating systems).<br>
     * Total number of successfully completed matching procedures
     * within the current trading day (Merchant Log). This means in
     * practice the number of cards matched that day - and not the
     * number of trx during which a match was successfully
     * completed.<br>
     * For 58 payment terminal only: Success in processing
     * MatchTX is „1“; else „0“. The value of Merchant Log is
     * „1“, if the terminal has been loaded to new day
     * successfully. 
     * 
     * Available for WOLMATCHDATA.
     */
    TRX_MATCH,

    /**
     * WOL interface.<br>
     * Worldline specific specification (formerly referred to as SIX
     * Payment Services, only applicable for terminals based on Hypercom
     * or Telium Operating systems).<br>
     * Trace number receipt text in a character length up to 4
     * positions.<br>
     * *Trade name in DCC receipt* for TWINT.
     * 
     * Available for TWINTTRXDATA and WOLPROGRAMINFO
     * WOLPROGRAMDATA.
     */
    TRX_ID,

    /**
     * WOL interface.<br>
     * Transaction timestamp printed on the receipt.<br>
     * Value for 58 payment terminal: timestamp of tag MatchTX
         {\0A0E0706 + YYYYMMDDHHMMSS + } ; based on CET/CEST
     * 
     * Available for WOLMATCHDATA.
     */
    TRX_IDENT_TIME,

    /**
     * WOL interface.<br>
     * Card label.<br>
     * Available for WOLMATCHINFO, WOLMATCHDATA,
     * WOLPROGRAMINFO and WOLPROGRAMDATA.
     */
    USER_ALIAS,

    /**
     * WOL interface.<br>
     * Card type.<br>
     * Available for WOLMATCHINFO and WOLMATCHDATA.
     */
    CARD_ALIAS,

    /**
     * WOL interface.<br>
     * Information on data forwarding according to the ECR indicator.
     * The data forwarding relationship is reported separately for the
     * "first" and for the "second" AC (if available).
     * 
     * Available for WOLMATCHINFO, WOLMATCHDATA,
     * WOLPROGRAMDATA.
     */
    AGR_DATA_TO_ECRINDICATOR,

    /**
     * WOL interface.<br>
     * Content of request [TagAE] from the authorization request or
     * first generate AC response (the card TAG "9F53"). This value
     * can be used for MAC calculations according to the matching MAC
     * procedure.
     * 
     * Available for WOLMATCHINFO and WOLMATCHDATA.
     * Visa wave only (visaWave)
     */
    AGR_REQ_ADD_VASDATA_INDICATOR,

    /**
     * WOL interface.<br>
     * Second data forwarding according to the "ECR indicator" or the
     * email address stored in the card or the associated format
     * indicator (FI).
     * 
     * Available for WOLMATCHDATA and WOLPROGRAMDATA.
     */
    AGR_RES_DATA_TO_HST_INDICATOR,

    /**
     * WOL interface.<br>
     * Positive integer value: max. total value,
     * 
     * negative integer value: min. total value.
     * 
     * A negative value must be preceded by "-" (hyphen).
     * 
     * Available for WOLPROGRAMDATA.
     */
    AMT_VASPRG,

    /**
     * WOL interface.<br>
     * This value can only be available when the LPG is carried out.<br>
     * Identification of the card issuer regarding the PROGRAM
     * procedure: <br>
     * VISA, MCRD, AMEX, ECMC ...
     * 
     * Available for WOLPROGRAMINFO.
     */
    VASPRG_CTNR,

    /**
     * WOL interface.<br>
     * ID created by the cardholder in the LPG, this is the merchant
     * identification within the LPG or the card ID.
     * 
     * Available for WOLPROGRAMINFO and WOLPROGRAMDATA.
     */
    VASPRG_ID,

    /**
     * WOL interface.<br>
     * Available as receipt text. Can be displayed / printed directly
     * on the receipt.
     * 
     * Available for WOLMATCHDATA and WOLPROGRAMDATA.
     */
    VASPRG_NAME,

    /**
     * WOL interface.<br>
     * Match ID of the VAS program.
     */
    VASPRG_MTCH_ID,

    /**
     * WOL interface.<br>
     * VASPRG_ID of the LPG in which this customer is currently
     * participating (based on the card) are reported.<br>
     * A maximum of 99 such identifiers (Merchant IDs) can be reported for
     * VAS Interface "WOL-PROGRAMINFO".<br>
     * (Maximum length 2048 characters.)
     * 
     * Available for WOLPROGRAMINFO.
     */
    VASSPEC_ID,

    /**
     * UPOINT interface.<br>
     * Information on data forwarding according to the ECR indicator.
     * (min. length: 7 positions, max. length: 33 positions)
     * 
     * Available for TWINTMATCHINFO, TWINTMATCHDATA, 
     * TWINTTRXDATA, TWINTPROGRAPRINFO, TWINTPROGRAMDATA.<br>
     * *Tax number* for UPOINT.
     */
    DATA_TO_ECRIND,

    /**
     * UPOINT interface.<br>
     * Content of request [TagAE] from the authorization request or
     * first generate AC response (the card TAG "9F53") (max. length:
     * 255 positions). This value can be used for MAC calculations
     * according to the matching MAC procedure.<br>
     * *Invoice date* / *Invoice time* if necessary for UPOINT.
     * 
     * Available for TWINTTRXDATA, TWINTPROGRAPRINFO,
     * TWINTPROGRAMDATA. TWINTMATCHINFO, TWINTMATCHDATA.
     */
    REQ_ADD_VASDATA_IND,

    /**
     * UPOINT interface.<br>
     * Communication standards for requesting merchant number linked to
     * the card according to the "data to host" indicator.<br>
     * *Invoice Number* for UPOINT.
     * 
     * Available for TWINTMATCHINFO, TWINTTRXDATA,
     * TWINTPROGRAMINFO.
     */
    ADD_VASDATA_COM_MD,

    /**
     * UPOINT interface.<br>
     * The information on the response according to the data to host
     * indicator – if present - is contained in this tag (max. length:
     * 2150 positions).<br>
     * *Address code* for UPOINT
     * 
     * Available for TWINTTRXDATA and TWINTPROGRAPRINFO.
     */
    RES_DATA_TO_HST_IND,

    /**
     * UPOINT interface.<br>
     * If available, it is the total value of single card payments
     * (minimum length: 1 position, max. length: 7 positions) (unit:
     * cents*Total* except VAS Program *Info*).<br>
     * *Factor* for a Twint Dynamic Quick Response (QR) Code payment.
     * 
     * Available for TWINT PROGRAM MATCHINFO, WOLMATCHDATA,
     * WOLPROGRAMINFO, TWINTMATCHDATA, TWINTTRXDATA,
     * TWINTPROGRAMINFO, TWINTPROGRAMDATA.
     */
    ADD_VASDATA,

    /**
     * UPOINT interface.<br>
     * Support for the current interface version is always indicated in
     * the VASTOOL field. If the card issuer does not return any
     * version information, the value is assumed as 1.0, and VAS
     * information is processed by the VasToolBox accordingly.
     * 
     * Available for TWINTPROGRAMINFO.
     */
    SUPPORT_VER;

}
