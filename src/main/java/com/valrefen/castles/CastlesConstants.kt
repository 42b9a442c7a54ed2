/*
 * Gathers the fixed numbers and strings that the Castles card-reader integration works with:
 * key-set numbers, an encryption mode name, cardholder-verification flags, kernel status codes,
 * tag numbers for PAN and track data, vendor labels, and a table that turns raw status codes into
 * CastlesError values. Everything lives in one object, so each value is shared process-wide, and
 * the two collections are built once, the first time the object is touched. Tag numbers are held
 * as Int values written in hex, and knownTags pairs some of them with the TagDataType that says
 * how their value bytes are encoded. Status codes go the other way: a numeric result is taken as a
 * Long and looked up in errorCodes to get an error object with a readable message.
 */
package com.valrefen.castles

import com.valrefen.castles.comm.CastlesMessage.CastlesError

/**
 * knownTags has the inferred type HashMap, so any code holding it can add or replace entries for
 * the whole process. errorCodes is exposed only through the read-only Map interface.
 * ProprietaryTags is an Array, so its slots can be overwritten.
 */
object CastlesConstants {

    /**
     * Zero is the same value as d_EMVAPLIB_OK. errorCodes also has a 0x00 key mapped to
     * UnknownError("Success."), so looking up a zero result returns an error object rather than
     * null. Telling success apart therefore needs a comparison with this constant, not a null
     * check on the lookup.
     */
    const val SUCCESS_SIMPLE_RESPONSE_CODE = 0

    /**
     * Lowercase text; a plain == or equals against it is case-sensitive, so "TDES" would not
     * match.
     */
    const val ENCRYPTION_MODE = "tdes"
    /**
     * Shares the number 0xC001 (49153) with PIN_KEY_SET, so card-data and PIN operations that use
     * these two constants name the same key set.
     */
    const val CARD_KEY_SET = 0xC001
    /**
     * Written in hex; 0x1A equals 26, the number to expect in decimal logs or debugger views.
     */
    const val CARD_KEY_INDEX = 0x1A
    const val PIN_KEY_SET = 0xC001

    /**
     * The first three values are distinct single bits, but EMVCL_CVM_CDCVM is 0x05, which equals
     * 0x01 or 0x04. A bit test such as (cvm and EMVCL_CVM_REQUIRED_SIGNATURE) != 0 is also true
     * for 0x05, so the CDCVM case can only be told apart by comparing the whole value with ==.
     */
    const val EMVCL_CVM_REQUIRED_SIGNATURE = 0x01
    const val EMVCL_CVM_REQUIRED_ONLINE_PIN = 0x02
    const val EMVCL_CVM_REQUIRED_NOCVM = 0x04
    const val EMVCL_CVM_CDCVM = 0x05

    /**
     * Library status codes held as Int. errorCodes uses Long keys, and Kotlin rejects an Int
     * argument to get on a Map<Long, ...>. A lookup is therefore written
     * errorCodes[d_EMVAPLIB_ERR_INVALID_PARA.toLong()], which finds UnknownError("Invalid
     * parameter").
     */
    const val d_EMVAPLIB_OK = 0
    const val d_EMVAPLIB_ERR_DATA_BUFFER_EXCEEDED = 0x001
    const val d_EMVAPLIB_ERR_INVALID_PARA = 0x002
    const val d_EMVAPLIB_ERR_CRITICAL_MISTAKES = 0x003
    const val d_EMVAPLIB_ERR_SELECTION_FAIL = 0x004
    const val d_EMVAPLIB_ERR_PIN_BY_PASS = 0x005
    const val d_EMVAPLIB_ERR_TERM_DATA_MISSING = 0x006
    const val d_EMVAPLIB_ERR_DATA_NOT_FOUND = 0x007
    /**
     * The errorCodes entry for 0x08 carries the text "GenAC1 return status 0x6985", the readable
     * form of this code.
     */
    const val d_EMVAPLIB_ERR_GAC1_6985_FALLBACK = 0x008
    const val d_EMVAPLIB_ERR_ONLY_1_AP_NO_FALLBACK = 0x009
    const val d_EMVAPLIB_ERR_IAP_9481_FALLBACK = 0x00A
    const val d_EMVAPLIB_ERR_FORCE_ACCEPTANCE = 0x00B
    const val d_EMVAPLIB_ERR_FUNCTION_NOT_SUPPORTED = 0x00C
    const val d_EMVAPLIB_ERR_ENTER_KMS_OFFLINEPIN = 0x00D
    /**
     * 0x00E and 0x00F are the only two codes in this block that errorCodes maps to
     * CastlesError.CommandNotValid instead of an UnknownError with a message, so callers matching
     * on the error type see them differently.
     */
    const val d_EMVAPLIB_ERR_TXN_PROCESSING = 0x00E
    const val d_EMVAPLIB_ERR_TXN_NOT_PROCESSING = 0x00F
    /**
     * The value jumps from 0x00F to 0x011. errorCodes has no 0x11 key, so looking this code up
     * returns null.
     */
    const val d_EMVAPLIB_ERR_CARD_REMOVED = 0x011

    /**
     * 0x0102 is also the errorCodes key labelled "Application not found". 0x1404 has no entry
     * there, so its lookup gives null.
     */
    const val CTEMV_BAD_INSERT = 0x1404
    const val CTEMV_NO_CANDIDATES = 0x0102
    /**
     * These two have the six-hex-digit shape of the tag constants further down rather than that of
     * the small status numbers above; 0xDF8115 is 14647573 and fits easily in an Int.
     */
    const val ERROR = 0xDF8115
    const val OUTCOME_PARAMETER = 0xDF8129
    /**
     * The toShort() call makes this a Short constant. Kotlin will not compile == between a Short
     * and an Int, so a value compared with it must also be a Short, or this constant must be
     * widened first.
     */
    const val d_EMVCL_OUTCOME_DECLINED = 3.toShort()
    /**
     * These are Byte constants with the values 32 and 33 (0x20 and 0x21). Both lie inside the
     * signed Byte range of -128 to 127, so toByte() keeps their values, and any comparison needs a
     * Byte on the other side.
     */
    const val d_EMVCL_SID_PAYPASS_MAG_STRIPE =
        0x20.toByte()
    const val d_EMVCL_SID_PAYPASS_MCHIP =
        0x21.toByte()

    /**
     * Labels the encoding of a tag's value bytes. With BCD, each half-byte holds one decimal
     * digit, so the bytes 0x12 0x34 read as 1234; knownTags uses only ASCII.
     */
    enum class TagDataType {
        ASCII,
        BINARY,
        BCD;
    }

    /**
     * MANUFACTURER and DRIVER_NAME carry the same string, so a comparison against either one gives
     * the same result; MSR_TYPE uses different lowercase text.
     */
    const val MANUFACTURER = "Castles"
    const val DRIVER_NAME = "Castles"
    const val MSR_TYPE = "castlestech"

    /**
     * Leading zeros are only formatting: 0x00DF30 equals 0xDF30, which is 57136, so this value
     * matches a tag number written either way.
     */
    const val ENCRYPTED_PAN = 0x00DF30
    /**
     * MASKED_PAN is registered in knownTags as ASCII. ENCRYPTED_PAN and PAN_CHECKSUM are not, so
     * knownTags.get returns null for them.
     */
    const val MASKED_PAN = 0x00DF32
    const val PAN_CHECKSUM = 0x00DF31

    /**
     * As with the PAN, only the masked track tags appear in knownTags; ENCRYPTED_TRACK2 and
     * TRACK2_CHECKSUM have no entry there.
     */
    const val ENCRYPTED_TRACK2 = 0x00DF33
    const val MASKED_TRACK1 = 0x00DF38
    const val MASKED_TRACK2 = 0x00DF35
    const val TRACK2_CHECKSUM = 0x00DF34

    /**
     * A two-character String rather than a number, so it suits text comparisons such as
     * startsWith; "07" and "7" do not match each other.
     */
    const val RID_PREFIX = "07"

    /**
     * Maps tag numbers of different widths to their value encoding. Keys are plain Int values, so
     * 0x0050 is the same key as 0x50 (80), and 0x005F20 is the same as 0x5F20. Every entry here is
     * ASCII, and a tag without an entry makes get return null, leaving the caller to choose a
     * fallback type.
     */
    val knownTags = hashMapOf(
        0x0050 to TagDataType.ASCII,
        0x005F20 to TagDataType.ASCII,
        0x009F12 to TagDataType.ASCII,
        MASKED_PAN to TagDataType.ASCII,
        MASKED_TRACK1 to TagDataType.ASCII,
        MASKED_TRACK2 to TagDataType.ASCII
    )

    // Proprietary Tag
    const val CLESS_APPLICATION_PREFER_ORDER = 0xDF9F02
    /**
     * A two-byte tag number, 0xDF01, unlike the three-byte 0xDF9F02 just above; neither of them is
     * part of ProprietaryTags.
     */
    const val CVM_LIMIT = 0xDF01
    /**
     * The DFCx tags run from 0xDFC0 to 0xDFC8, and no constant is defined for 0xDFC5.
     */
    const val DEFAULT_TRANSACTION_DATA_OBJECT_LIST = 0x00DFC0
    const val DEFAULT_DYNAMIC_DATA_OBJECT_LIST = 0x00DFC1
    const val TARGET_PERCENTAGE = 0x00DFC2
    const val MAXIMUM_TARGET_PERCENTAGE = 0x00DFC3
    const val THRESHOLD_VALUE = 0x00DFC4
    const val TAC_DENIAL = 0x00DFC6
    const val TAC_ONLINE = 0x00DFC7
    const val TAC_DEFAULT = 0x00DFC8
    /**
     * Holds the eight 0xDFCx constants in ascending order. As an Array<Int> it boxes each value,
     * and a membership check with in walks the entries one at a time, which stays cheap over eight
     * items.
     */
    val ProprietaryTags = arrayOf(
        DEFAULT_TRANSACTION_DATA_OBJECT_LIST,
        DEFAULT_DYNAMIC_DATA_OBJECT_LIST,
        TARGET_PERCENTAGE,
        MAXIMUM_TARGET_PERCENTAGE,
        THRESHOLD_VALUE,
        TAC_DENIAL,
        TAC_ONLINE,
        TAC_DEFAULT
    )

    /**
     * Keys are Long because several codes exceed Int.MAX_VALUE (2147483647); for example,
     * 0x80000020 is 2147483680. A status read as a signed 32-bit Int arrives as -2147483616, and
     * toLong() keeps that sign, so it must be masked with 0xFFFFFFFFL before the lookup finds
     * "Pending". Codes with no key give null. Several distinct keys share a text, such as
     * 0xA00000F8 and 0xA00000F7, so the message alone does not identify the code.
     */
    val errorCodes: Map<Long, CastlesError> = hashMapOf(
        (0x01L to CastlesError.UnknownError("Buffer size exceed")),
        (0x02L to CastlesError.UnknownError("Invalid parameter")),
        (0x03L to CastlesError.UnknownError("Critical error")),
        (0x04L to CastlesError.UnknownError("d_EMVAPLIB_ERR_SELECTION_FAIL")),
        (0x05L to CastlesError.UnknownError("PIN by pass")),
        (0x06L to CastlesError.UnknownError("Terminal data miss")),
        (0x07L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DATA_NOT_FOUND")),
        (0x08L to CastlesError.UnknownError("GenAC1 return status 0x6985")),
        (0x09L to CastlesError.UnknownError("Only one application and its blocked")),
        (0x0AL to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_9481_FALLBACK")),
        (0x0BL to CastlesError.UnknownError("Force acceptance")),
        (0x0CL to CastlesError.UnknownError("Function not supported")),
        (0x0DL to CastlesError.UnknownError("d_EMVAPLIB_ERR_ENTER_KMS_OFFLINEPIN")),
        (0x0EL to CastlesError.CommandNotValid),
        (0x0FL to CastlesError.CommandNotValid),
        (0x10L to CastlesError.UnknownError("d_EMVAPLIB_ERR_SECURE_DATA")),
        (0x31L to CastlesError.UnknownError("Transaction terminated as process failed inside onAppSelectedConfirm.")),
        (0x32L to CastlesError.UnknownError("Transaction terminated as process failed inside onTxnDataGet.")),
        (0x33L to CastlesError.UnknownError("Transaction terminated as process failed inside eventAppListEx.")),
        (0x75L to CastlesError.UnknownError("d_MEVAPLIB_ERR_LASTERR_MISSING_TERMINAL_DATA")),
        (0x7AL to CastlesError.UnknownError("d_EMVAPLIB_ERR_MCCS_SELECT_PREFER_AID_FAIL")),

        (0x101L to CastlesError.UnknownError("d_EMVAPLIB_ERR_AMOUNT_FORMAT_ERROR")),
        (0x102L to CastlesError.UnknownError("Application not found")),
        (0x103L to CastlesError.UnknownError("d_EMVAPLIB_ERR_ABORT_TX")),
        (0x104L to CastlesError.UnknownError("d_EMVAPLIB_ERR_USER_ABORT")),
        (0x105L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CARD_PROBLEM")),
        (0x106L to CastlesError.UnknownError("d_EMVAPLIB_ERR_SETTING_ERROR")),
        (0x107L to CastlesError.UnknownError("d_EMVAPLIB_ERR_NO_CAPK")),
        (0x108L to CastlesError.UnknownError("Not found terminal or card data.")),
        (0x109L to CastlesError.UnknownError("Buffer not enough.")),
        (0x10AL to CastlesError.UnknownError("Buffer overflow.")),
        (0x10BL to CastlesError.UnknownError("d_EMVAPLIB_ERR_SET_CDA_MODE_BUFFER_ERROR")),
        (0x10CL to CastlesError.UnknownError("d_EMVAPLIB_ERR_SET_CDA_MODE_FAIL")),
        (0x10DL to CastlesError.UnknownError("d_EMVAPLIB_ERR_SUBSEQUENT_PIN_BYPASS_BUFFER_ERROR")),
        (0x10EL to CastlesError.UnknownError("d_EMVAPLIB_ERR_SUBSEQUENT_PIN_BYPASS_FAIL")),
        (0x10FL to CastlesError.UnknownError("timeout occurred during offline pin entry")),
        (0x110L to CastlesError.UnknownError("user cancel transaction during offline pin entry")),
        (0x111L to CastlesError.UnknownError("The current procedure is not in offline PIN processing")),
        (0x117L to CastlesError.UnknownError("card has removed during offline pin entry")),

        (0x201L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CONFIG_READ_FAIL")),
        (0x202L to CastlesError.UnknownError("d_EMVAPLIB_ERR_NO_ACTIVE_INDEX")),
        (0x203L to CastlesError.UnknownError("Set terminal tags fail")),
        (0x204L to CastlesError.UnknownError("Set AID table fail")),
        (0x205L to CastlesError.UnknownError("Set app tags fail")),
        (0x206L to CastlesError.UnknownError("Set CAPK fail")),
        (0x207L to CastlesError.UnknownError("Not set terminal data to terminal buffer.")),
        (0x208L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DLL_LOAD_ERROR")),
        (0x209L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAPK_HASH_ERROR")),
        (0x20AL to CastlesError.UnknownError("d_EMVAPLIB_ERR_INVALID_INPUT_PARA")),
        (0x20BL to CastlesError.UnknownError("d_EMVAPLIB_ERR_SET_PARAMETER_ERROR")),
        (0x20CL to CastlesError.UnknownError("d_EMVAPLIB_ERR_GET_PARAMETER_ERROR")),
        (0x20DL to CastlesError.UnknownError("d_EMVAPLIB_ERR_STORAGE_ERROR")),
        (0x301L to CastlesError.UnknownError("Not set OnAppSelectedConfirm event")),
        (0x302L to CastlesError.UnknownError("Not set OnAppList event")),
        (0x303L to CastlesError.UnknownError("Not set OnTxnDataGet event")),
        (0x304L to CastlesError.UnknownError("Not set OnTxnOnline event")),
        (0x305L to CastlesError.UnknownError("d_EMVAPLIB_ERR_EVENT_ISSUER_RESULT")),
        (0x306L to CastlesError.UnknownError("Not set OnTxnResult event")),
        (0x307L to CastlesError.UnknownError("Not set pAuthorizationCode, pIssuerAuthenticationData and pIssuerScript buffer size.")),
        (0x308L to CastlesError.UnknownError("Version on EMV_TXNDATA structure is different, correct version should be 0x01.")),
        (0x309L to CastlesError.UnknownError("d_EMVAPLIB_ERR_EVENT_GETPIN_NOTIFY")),
        (0x30AL to CastlesError.UnknownError("The OnSetAppData event does not exist.")),
        (0x30BL to CastlesError.UnknownError("d_EMVAPLIB_ERR_EVENT_NON_EMV_CARD")),
        (0x1002L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CANDIDATE_LIST_FULL")),
        (0x1004L to CastlesError.UnknownError("Send APDU command is failure.")),
        (0x1007L to CastlesError.UnknownError("d_EMVAPLIB_ERR_APPLICATION_NOT_ALLOW")),
        (0x1008L to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_AIP_AFL_ERROR")),
        (0x1009L to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_UNKNOW_SW12")),
        (0x100AL to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_MISS_PAN")),
        (0x100BL to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_MISS_CDOL1")),
        (0x100CL to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_MISS_CDOL2")),
        (0x100DL to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_APPLICATION_NOT_ALLOW")),
        (0x100EL to CastlesError.UnknownError("Tag 9F4A rule error")),
        (0x1010L to CastlesError.UnknownError("Key not found")),
        (0x1011L to CastlesError.UnknownError("The PAN isn’t the same.")),
        (0x1012L to CastlesError.UnknownError("The DDOL is lost.")),
        (0x1013L to CastlesError.UnknownError("Internal authenticate fail.")),
        (0x1014L to CastlesError.UnknownError("d_EMVAPLIB_ERR_SDA_LENGTH_NOT_MATCH")),
        (0x1015L to CastlesError.UnknownError("Not match offline data authentication method")),
        (0x1016L to CastlesError.UnknownError("Read tag data error, not 70 format")),
        (0x1017L to CastlesError.UnknownError("The application effective date is lost")),
        (0x1018L to CastlesError.UnknownError("Cardholder verification isn’t supported.")),
        (0x1019L to CastlesError.UnknownError("CVM list is lost.")),
        (0x1021L to CastlesError.UnknownError("Get data command error.")),
        (0x1023L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_GAC1_FAIL")),
        (0x1024L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_MERCHANT_FORCE_APPROVED")),
        (0x1026L to CastlesError.UnknownError("d_EMVAPLIB_ERR_ONLY_1_AP_BLOCKED")),
        (0x1027L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_NEED_ONLINE")),
        (0x1028L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_CARD_INIT_REFERRAL")),
        (0x1029L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_DDAAC_FAIL")),
        (0x102AL to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_ONLINE_FAIL_APPROVAL")),
        (0x102CL to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_GAC1_WRONG_CID")),
        (0x102EL to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_GAC2_FAIL")),
        (0x102FL to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_ADF_UNKNOW_TAG")),
        (0x1030L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_ADF_DATA_MISSING")),
        (0x1031L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_FCI_DATA_ERROR")),
        (0x1032L to CastlesError.UnknownError("TLV tag second byte is zero.")),
        (0x1033L to CastlesError.UnknownError("TLV error when dismantling.")),
        (0x1035L to CastlesError.UnknownError("Tag value length over the total length.")),
        (0x1036L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_GAC1_FORMAT_1_PADDING")),
        (0x1037L to CastlesError.UnknownError("d_EMVAPLIB_ERR_MISS_AIP_AFL")),
        (0x1038L to CastlesError.UnknownError("DDOL have not tag 9F37.")),
        (0x103CL to CastlesError.UnknownError("Static Data Authentication data is error.")),
        (0x103DL to CastlesError.UnknownError("Static Data Authentication algorithm is not support.")),
        (0x103EL to CastlesError.UnknownError("Dynamic Data Authentication data is error.")),
        (0x103FL to CastlesError.UnknownError("Dynamic Data Authentication algorithm is not support.")),
        (0x1040L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DDAAC_DATA_ERROR")),
        (0x1041L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DDAAC_ALGORITHM_NOT_SUPPORT")),
        (0x1043L to CastlesError.UnknownError("d_EMVAPLIB_ERR_KEY_LENGTH_ERROR")),
        (0x1045L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DDAAC_HASH1_ERROR")),
        (0x1046L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DDAAC_HASH2_ERROR")),
        (0x1047L to CastlesError.UnknownError("Issuer Public Key Certificate not existed.")),
        (0x1048L to CastlesError.UnknownError("Issuer Public Key Certificate format is error.")),
        (0x1049L to CastlesError.UnknownError("Issuer identification number and PAN not same.")),
        (0x104AL to CastlesError.UnknownError("Issuer Public Key Certificate revocation found")),
        (0x104BL to CastlesError.UnknownError("Issuer Public Key Certificate algorithm not support.")),
        (0x104CL to CastlesError.UnknownError("Issuer Public Key Certificate length is error.")),
        (0x104DL to CastlesError.UnknownError("Issuer Public Key Certificate has expired.")),
        (0x104EL to CastlesError.UnknownError("Issuer Public Key Certificate hash is not mach.")),
        (0x104FL to CastlesError.UnknownError("Issuer Public Key Certificate exponent is not exist.")),
        (0x1050L to CastlesError.UnknownError("Issuer Public Key Certificate pomander is lost.")),
        (0x1051L to CastlesError.UnknownError("ICC Public Key Certificate not existed.")),
        (0x1052L to CastlesError.UnknownError("ICC Public Key Certificate format error")),
        (0x1053L to CastlesError.UnknownError("ICC Public Key Certificate algorithm is not support.")),
        (0x1054L to CastlesError.UnknownError("ICC Public Key Certificate length is error.")),
        (0x1055L to CastlesError.UnknownError("ICC Public Key Certificate hash is not match.")),
        (0x1056L to CastlesError.UnknownError("ICC Public Key Certificate has expired.")),
        (0x1057L to CastlesError.UnknownError("ICC Public Key Certificate exponent is not existed.")),
        (0x1058L to CastlesError.UnknownError("ICC Public Key Certificate PK is not existed.")),
        (0x1059L to CastlesError.UnknownError("ICC Public Key Certificate pomander is lost.")),
        (0x105AL to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_NOT_EXIST")),
        (0x105BL to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_LENGTH_ERROR")),
        (0x105CL to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_FORMAT_ERROR")),
        (0x105DL to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_ALGORITHM_NOT_SUPPORT")),
        (0x105EL to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_HASH_NOT_MATCH")),
        (0x105FL to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_EXPIRATION_DATE")),
        (0x1060L to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_KEY_LENGTH_ERROR")),
        (0x1061L to CastlesError.UnknownError("d_EMVAPLIB_ERR_READ_PIN_TRY_COUNT_FAIL")),
        (0x1062L to CastlesError.UnknownError("Plaintext PIN verification performed by ICC but cardholder didn’t input the PIN.")),
        (0x1063L to CastlesError.UnknownError("PIN Try Limit exceeded.")),
        (0x1066L to CastlesError.UnknownError("Input plaintext PIN verification has wrong.")),
        (0x1067L to CastlesError.UnknownError("The responded data of APDU is unknown when input plaintext PIN verification.")),
        (0x1068L to CastlesError.UnknownError("The terminal isn’t support specify CVM.")),
        (0x1069L to CastlesError.UnknownError("Encipher PIN online verification performed by ICC but cardholder didn’t input the PIN.")),
        (0x106CL to CastlesError.UnknownError("Encipher PIN verification performed by ICC but cardholder didn’t input the PIN.")),
        (0x106DL to CastlesError.UnknownError("Encipher PIN verification performed by ICC but cardholder didn’t input the PIN.")),
        (0x106EL to CastlesError.UnknownError("The responded data of APDU is unknown when input Encipher PIN verification.")),
        (0x1070L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CVM_ENCIPHERED_PIN_WORNG")),
        (0x1071L to CastlesError.UnknownError("The responded data of APDU is unknown when send “GET CHALLENGE” command by input Encipher PIN action.")),
        (0x1072L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_GAC_UNKNOW_TAG")),
        (0x1075L to CastlesError.UnknownError("Missing terminal data")),
        (0x1076L to CastlesError.UnknownError("Card data multiple")),
        (0x1077L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CARD_DATA_BUF_OVERFLOW")),
        (0x1078L to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_ONLINE_FAIL_DECLINED")),
        (0x1079L to CastlesError.UnknownError("Issuer Public Key Certificate CAPKI is not exist.")),
        (0x107BL to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_DDAAC_FAIL_NEED_GAC2")),
        (0x107CL to CastlesError.UnknownError("d_EMVAPLIB_ERR_SFI_TEMPLATE_RULE_WRONG")),
        (0x107DL to CastlesError.UnknownError("The ICC has been blocked.")),
        (0x107EL to CastlesError.UnknownError("d_EMVAPLIB_ERR_CVM_ENCIPHERED_PIN_BLOCK")),
        (0x107FL to CastlesError.UnknownError("d_EMVAPLIB_ERR_CAS_GAC1_6985_FALLBACK")),
        (0x1081L to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_BAD_PADDING")),
        (0x1082L to CastlesError.UnknownError("incorrect CID in GenAC2")),
        (0x1083L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_GAC_ATC_LEN_WRONG")),
        (0x1084L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_GAC_DATA_MISSING")),
        (0x1085L to CastlesError.UnknownError("d_EMVAPLIB_ERR_PIN_CERT_EXP_NOT_EXIST")),
        (0x1086L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_GAC_AC_LEN_WRONG")),
        (0x1087L to CastlesError.UnknownError("d_EMVAPLIB_ERR_DIS_GAC_CID_LEN_WRONG")),
        (0x1088L to CastlesError.UnknownError("d_EMVAPLIB_ERR_IAP_FALLBACK_9481")),
        (0x1228L to CastlesError.UnknownError("d_EMVAPLIB_ERR_UP_APPLICATION_UNKNOW_SW12")),

        //fall back error code
        (0x1384L to CastlesError.UnknownError("the SW12 of final selection is 6283")),
        (0x1385L to CastlesError.UnknownError("the SW12 of final selection is neither 9000 nor 6283")),
        (0x1386L to CastlesError.UnknownError("the response of final selection is format error")),
        (0x1387L to CastlesError.UnknownError("the SW12 of GPO is 6985")),

        //addition error code defined for driver
        (0x7FFFL to CastlesError.UnknownError("Critical error")),
        (0x00L to CastlesError.UnknownError("Success.")),
        (0x80000020L to CastlesError.UnknownError("Pending")),
        (0x80000021L to CastlesError.UnknownError("Transaction is canceled.")),
        (0x80000022L to CastlesError.UnknownError("d_EMVCL_INIT_TAGSETTING_ERROR")),
        (0x80000023L to CastlesError.UnknownError("d_EMVCL_INIT_CAPK_ERROR")),
        (0x80000024L to CastlesError.UnknownError("d_EMVCL_INIT_PARAMETER_ERROR")),
        (0x80000025L to CastlesError.UnknownError("d_EMVCL_INIT_CAPABILITY")),
        (0x80000026L to CastlesError.UnknownError("d_EMVCL_INIT_REVOCATION_ERROR")),
        (0x80000027L to CastlesError.UnknownError("d_EMVCL_INIT_EXCEPTION_FILE_ERROR")),
        (0x80000030L to CastlesError.UnknownError("Data is NOT found")),

        (0x80000050L to CastlesError.UnknownError("d_EMVCL_NOT_OPEN")),
        (0x80000051L to CastlesError.UnknownError("Try again.")),

        (0x80000060L to CastlesError.UnknownError("d_EMVCL_FUN_NOT_SUPPORT")),
        (0x80000061L to CastlesError.UnknownError("d_EMVCL_PAYMENT_NOT_SUPPORT_COMPLETE")),
        (0x80000062L to CastlesError.UnknownError("d_EMVCL_NON_EMV_CARD")),
        (0x80000063L to CastlesError.UnknownError("d_EMVCL_APP_LIST_CANCEL")),
        (0x80000064L to CastlesError.UnknownError("d_EMVCL_APP_LIST_FAILURE")),
        (0x80000065L to CastlesError.UnknownError("d_EMVCL_VISA_NO_AFL")),
        (0x80000066L to CastlesError.UnknownError("d_EMVCL_TXN_BUSY")),
        (0x80000067L to CastlesError.UnknownError("d_EMVCL_KERNEL_NOT_FOUND")),
        (0x80000068L to CastlesError.UnknownError("The internal buffer is overflow")),
        (0x80000069L to CastlesError.UnknownError("d_EMVCL_ASRPD_USER_STOP_TXN")),
        (0x8000006AL to CastlesError.UnknownError("d_EMVCL_AMOUNT_NOT_PRESENT")),

        (0xA0000001L to CastlesError.UnknownError("Indicate the transaction data received.")),
        (0xA0000004L to CastlesError.UnknownError("d_EMVCL_RC_SCHEME_SUPPORTED")),
        (0xA00000FFL to CastlesError.UnknownError("General failure.")),
        (0xA00000F8L to CastlesError.UnknownError("Invalid input data")),
        (0xA00000F7L to CastlesError.UnknownError("Invalid input data")),
        (0xA00000F5L to CastlesError.UnknownError("d_EMVCL_RC_INVALID_SCHEME")),
        (0xA00000F4L to CastlesError.UnknownError("d_EMVCL_RC_INVALID_VISA_CA_KEY")),
        (0xA00000F3L to CastlesError.UnknownError("More than 1 card.")),
        (0xA00000F2L to CastlesError.UnknownError("Contactless card is not presented.")),
        (0xA00000F1L to CastlesError.UnknownError("d_EMVCL_RC_NO_EMV_TAGS")),
        (0xA00000E9L to CastlesError.UnknownError("Fall back.")),
        (0xA00000E8L to CastlesError.UnknownError("d_EMVCL_RC_EXCEED_OR_EQUAL_CL_TX_LIMIT")),
        (0xA00000E7L to CastlesError.UnknownError("d_EMVCL_RC_NO_AP_FOUND")),
        (0xA00000E0L to CastlesError.UnknownError("DEK Signal.")),
        (0xA00000E4L to CastlesError.UnknownError("Phone Restart Behavior")),
        (0xA00000D0L to CastlesError.UnknownError("d_EMVCL_RC_AMOUNT_0_NOT_ALLOW")),

        )
}
