/*
 * Holds the string keys and fixed string values that appear in JSON messages, plus extension
 * helpers that write into an org.json JSONObject. Each helper mutates its receiver in place and
 * returns nothing, so a caller builds one object by calling several of them on it in any order.
 * Helpers built on putOpt leave out a field whose value is null, while the byte-buffer helpers use
 * put, which overwrites whatever was already stored under the key. Internal constants can be read
 * across the module; the private ones are reachable only through the helpers below.
 */
package com.torlatro.sdk.commons.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.io.toHexString
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject

internal const val ACCOUNT_TYPE_CREDIT = "CREDIT"

internal const val ACCOUNT_TYPE_DEBIT = "DEBIT"

internal const val EMV_STATE_COMMUNICATION_FINISHED = "COMMUNICATION_FINISHED"

internal const val EMV_STATE_ISSUE_APP_COMMAND = "ISSUE_APP_COMMAND"

internal const val EMV_STATE_ISSUE_READER_COMMAND = "ISSUE_READER_COMMAND"

internal const val EMV_STATE_ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED =
    "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"

internal const val EMV_STATE_READY_TO_ISSUE_COMMAND = "READY_TO_ISSUE_COMMAND"

internal const val EMV_STATE_RESPONSE_FROM_READER = "RESPONSE_FROM_READER"

internal const val EMV_RESULT_TRANSACTION_APPROVED = "TRANSACTION_APPROVED"

internal const val KEY_CARD_PAYMENT_UUID = "CARD_PAYMENT_UUID"

internal const val KEY_ERROR_MESSAGE_BODY_TEXT_KEY = "ERROR_MESSAGE_BODY_TEXT_KEY"

internal const val KEY_ERROR_MESSAGE_TITLE_TEXT_KEY = "ERROR_MESSAGE_TITLE_TEXT_KEY"

internal const val KEY_CARD_PAYMENT_ENTRY_MODE = "CARD_PAYMENT_ENTRY_MODE"

internal const val KEY_INSTALLMENT_AMOUNT = "INSTALLMENT_AMOUNT"

/**
 * Distinct from KEY_NR_INSTALLMENTS, whose wire string lacks the OF; the two are not
 * interchangeable.
 */
internal const val KEY_NR_OF_INSTALLMENTS = "NR_OF_INSTALLMENTS"

internal const val KEY_DECLINED_SCA = "DECLINED_SCA"

internal const val KEY_SIGNATURE_OPTIONAL = "SIGNATURE_OPTIONAL"

internal const val KEY_SIGNATURE_REQUIRED = "SIGNATURE_REQUIRED"

internal const val KEY_SIGNATURE_PERMISSIVE = "SIGNATURE_PERMISSIVE"

internal const val KEY_SIGNATURE_SKIPPED = "SIGNATURE_SKIPPED"

/**
 * The constant name and its wire string differ, so searches in payloads must use
 * TRANSACTION_TIME_GMT_OFFSET.
 */
internal const val KEY_TIMEZONE_OFFSET = "TRANSACTION_TIME_GMT_OFFSET"

internal const val KEY_FILE_WRITE_CHUNK_SIZE = "FILE_WRITE_CHUNK_SIZE"

/**
 * This group of card payment info keys is camelCase, unlike the upper-case keys above, so values
 * must be kept exactly as written when matching payloads.
 */
internal const val KEY_CARD_PAYMENT_INFO_CARD_LAST_4_DIGITS = "panLastDigits"

internal const val KEY_CARD_PAYMENT_INFO_APPLICATION_NAME = "applicationName"

internal const val KEY_CARD_PAYMENT_INFO_REFERENCE_NUMBER = "referenceNumber"

internal const val KEY_CARD_PAYMENT_INFO_DATE = "date"

internal const val KEY_CARD_PAYMENT_INFO_CARD_TYPE = "cardType"

internal const val KEY_CARD_PAYMENT_INFO_AMOUNT = "amount"

internal const val KEY_CARD_PAYMENT_INFO_CARD_PAYMENT_UUID = "cardPaymentUUID"

internal const val KEY_CARD_PAYMENT_INFO_ENTRY_MODE = "cardPaymentEntryMode"

internal const val KEY_CARD_PAYMENT_INFO_IS_REFUNDABLE = "isRefundable"

internal const val KEY_SWIPE_DATA = "SWIPE_DATA"

internal const val KEY_APPLICATION_IDENTIFIER = "APPLICATION_IDENTIFIER"

internal const val KEY_APPLICATION_NAME = "APPLICATION_NAME"

internal const val KEY_TVR = "TVR"

internal const val KEY_TSI = "TSI"

internal const val KEY_CVM = "CVM"

internal const val KEY_CARD_TYPE = "CARD_TYPE"

internal const val KEY_CARD_ISSUING_BANK = "CARD_ISSUING_BANK"

internal const val KEY_CARD_HASH = "CARD_HASH"

internal const val KEY_REFERENCE_NUMBER = "REFERENCE_NUMBER"

internal const val KEY_AUTHORIZATION_CODE = "AUTHORIZATION_CODE"

internal const val KEY_CARD_LAST_DIGITS = "CARD_LAST_DIGITS"

internal const val KEY_MASKED_PAN = "MASKED_PAN"

internal const val KEY_CARDHOLDER_NAME = "CARDHOLDER_NAME"

internal const val KEY_CARDHOLDER_VERIFICATION_METHOD = "CARDHOLDER_VERIFICATION_METHOD"

/**
 * Its value carries an EMV_ prefix that the constant name omits; the plural form is KEY_COMMANDS.
 */
internal const val KEY_COMMAND = "EMV_COMMAND"

internal const val KEY_APP_COMMAND = "APP_COMMAND"

internal const val KEY_PIN_BLOCK = "PIN_BLOCK"

internal const val KEY_PIN_BLOCK_KSN = "PIN_BLOCK_KSN"

internal const val KEY_CARD_INFO_KSN = "KSN"

internal const val KEY_READER_SERIAL_NUMBER = "READER_SERIAL_NUMBER"

internal const val KEY_CONVERSATION_CONTEXT = "CONVERSATION_CONTEXT"

internal const val KEY_EMV_CONVERSATION_RESULT = "EMV_CONVERSATION_RESULT"

internal const val KEY_EMV_PROTOCOL_STATE = "EMV_PROTOCOL_STATE"

internal const val KEY_EMV_PROTOCOL_FEATURES = "EMV_PROTOCOL_FEATURES"

internal const val KEY_LAST_RECEIPT_EMAIL = "LAST_RECEIPT_EMAIL"

internal const val KEY_LAST_RECEIPT_COUNTRY_CODE = "LAST_RECEIPT_COUNTRY_CODE"

internal const val KEY_LAST_RECEIPT_PHONE_NUMBER = "LAST_RECEIPT_PHONE_NUMBER"

internal const val KEY_SOFTWARE_UPDATE = "READER_SOFTWARE_UPDATE"

/**
 * Holds the same string as NAMED_COMMAND_FETCH_DESCRIPTORS, so changing either value changes what
 * the other matches.
 */
internal const val KEY_DESCRIPTORS_RESPONSE = "DESCRIPTORS_RESPONSE"

internal const val KEY_MX_PAYMENT_METHOD = "MX_PAYMENT_METHOD"

internal const val KEY_PIN_BYPASS_SUPPORT = "SUPPORTS_PIN_BYPASS"

internal const val KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE"

internal const val KEY_COMMANDS = "EMV_COMMANDS"

internal const val KEY_NAMED_COMMAND_BLOCKS = "NAMED_COMMAND_BLOCKS"

internal const val KEY_PAYLOAD = "PAYLOAD"

internal const val KEY_RESPONSE_PAYLOADS = "RESPONSE_PAYLOADS"

internal const val KEY_SIGNATURE_POINTS = "SIGNATURE_POINTS"

internal const val KEY_REVERSAL_REASON = "REVERSAL_REASON"

internal const val KEY_RESPONSE_CODE = "RESPONSE_CODE"

internal const val KEY_RESPONSE_PAYLOAD = "RESPONSE_PAYLOAD"

internal const val KEY_DATECS_READER_V1 = "DATECS_DEVICE_1"

internal const val KEY_DATECS_TERMINAL_TOUCH_1 = "DATECS_DEVICE_TOUCH_1"

internal const val KEY_DATECS_READER_V2 = "DATECS_DEVICE_2"

internal const val KEY_DATECS_READER_V3 = "DATECS_DEVICE_3"

/**
 * Its value is a leading substring of each of the four device key values above; changing those
 * values without this one breaks that relation.
 */
internal const val KEY_DATECS_READER_PREFIX = "DATECS_DEVICE"

/**
 * Written as the DEVICE_PLATFORM value on every putPlatformInfo call; like the other private
 * constants here it is file-scoped and reaches JSON only through the helpers below.
 */
private const val ANDROID_DEVICE_PLATFORM_ID = "ANDROID"

private const val KEY_DEVICE_PLATFORM = "DEVICE_PLATFORM"

/**
 * The wire key ends in _V2 although the constant name does not.
 */
private const val KEY_SDK_VERSION = "SDK_VERSION_V2"

/**
 * Same string as KEY_READER_GRATUITY_CONFIG_PREDEFINED_PERCENTAGES further down.
 */
internal const val PREDEFINED_PERCENTAGES = "PREDEFINED_PERCENTAGES"

internal const val KEY_REFUND_RESULT = "RESULT"

internal const val KEY_REFUND_AMOUNT = "REFUND_AMOUNT"

internal const val KEY_MX_CARD_TYPE = "MX_CARD_TYPE"

internal const val KEY_MX_FIID = "MX_FIID"

private const val KEY_DEVICE_MODEL = "DEVICE_MODEL"

private const val KEY_DEVICE_NAME = "DEVICE_NAME"

private const val KEY_APP_LANGUAGE = "APP_LANGUAGE"

private const val KEY_DEVICE_LOCALE = "DEVICE_LOCALE"

private const val KEY_APP_ID = "APP_ID"

/**
 * These four lowercase keys name the fields of the location object and the key under which
 * putLastLocation nests it.
 */
private const val KEY_NEW_LATITUDE = "latitude"

private const val KEY_NEW_LONGITUDE = "longitude"

private const val KEY_GPS_COORDINATES = "gpsCoordinates"

private const val KEY_ACCURACY_METERS = "accuracyMeters"

internal const val KEY_CONTACTLESS_TOO_MANY_CONSECUTIVE_TX =
    "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX"

/**
 * Plain COMMANDS, separate from the EMV_COMMANDS string held by KEY_COMMANDS.
 */
internal const val KEY_NAMED_COMMAND_COMMANDS = "COMMANDS"

internal const val KEY_NR_INSTALLMENTS = "NR_INSTALLMENTS"

internal const val KEY_NEW_CURRENCY = "currency"

internal const val KEY_PAYMENT_AMOUNT = "AMOUNT"

internal const val KEY_REFERENCES = "REFERENCES"

internal const val KEY_REFERENCES_READER_SOFTWARE_VERSION = "readerSwVersion"

internal const val KEY_REFERENCES_PAYPAL_PARTNER_ATTRIBUTION_ID =
    "paypalPartnerAttributionId"

internal const val KEY_REFERENCES_PAYPAL_CLIENT_METADATA_ID = "magnesPaypalClientMetaDataId"

internal const val KEY_REFERENCES_GRATUTITY_AMOUNT = "gratuityAmount"

internal const val KEY_REFERENCES_LOCAL_TRANSACTION_UUID = "localUUID"

internal const val KEY_REFERENCES_API_REFERENCE = "apiReference"

internal const val KEY_COTS_ID = "COTS_ID"

internal const val NAMED_COMMAND_INIT_GRATUITY_V3 = "INIT_GRATUITY_V3"

internal const val NAMED_COMMAND_INIT_TRANSACTION = "INIT_TRANSACTION"

internal const val NAMED_COMMAND_INIT_TRANSACTION_DEBIT = "INIT_TRANSACTION_DEBIT_SELECTED"

internal const val NAMED_COMMAND_INIT_TRANSACTION_CREDIT = "INIT_TRANSACTION_CREDIT_SELECTED"

internal const val NAMED_COMMAND_INIT_TRANSACTION_GRATUITY = "INIT_TRANSACTION_GRATUITY"

internal const val NAMED_COMMAND_RESET_DEVICE = "RESET_DEVICE"

internal const val NAMED_COMMAND_SOFTWARE_UPDATE = "SOFTWARE_UPDATE"

internal const val NAMED_COMMAND_CONFIGURATION = "CONFIGURATION"

internal const val NAMED_COMMAND_FETCH_DESCRIPTORS = "DESCRIPTORS_RESPONSE"

internal const val NAMED_COMMAND_CAPTURE_GRATUITY = "CAPTURE_GRATUITY"

internal const val NAMED_COMMAND_CAPTURE_GRATUITY_V2 = "CAPTURE_GRATUITY_V2"

private const val KEY_UNIQUE_DEVICE_ID = "UNIQUE_DEVICE_ID"

internal const val KEY_INSTALLMENT_CONFIG = "INSTALLMENT_CONFIG"

internal const val KEY_INSTALLMENT_MIN_AMOUNT = "MIN_AMOUNT"

internal const val KEY_INSTALLMENT_OPTIONS = "OPTIONS"

internal const val KEY_READER_IDENTIFIER = "READER_IDENTIFIER"

internal const val KEY_READER_CONNECTION_TYPE = "READER_CONNECTION_TYPE"

internal const val KEY_READER_GRATUITY_CONFIG = "GRATUITY"

/**
 * Shares the string AVAILABLE with KEY_READER_OFFLINE_AVAILABLE, so the key text alone does not
 * say which setting it belongs to.
 */
internal const val KEY_READER_GRATUITY_CONFIG_AVAILABLE = "AVAILABLE"

internal const val KEY_READER_GRATUITY_CONFIG_CURRENCY_EXPONENT = "CURRENCY_EXPONENT"

internal const val KEY_READER_GRATUITY_CONFIG_TYPES = "TYPES"

internal const val KEY_READER_GRATUITY_CONFIG_TYPE = "TYPE"

internal const val KEY_READER_GRATUITY_CONFIG_MIN_PA_VERSION = "MIN_PA_VERSION"

internal const val KEY_READER_GRATUITY_CONFIG_PREDEFINED_PERCENTAGES =
    "PREDEFINED_PERCENTAGES"

internal const val KEY_READER_GRATUITY_CONFIG_ALLOW_CENTS = "ALLOW_CENTS"

internal const val KEY_READER_OFFLINE_CONFIG = "OFFLINE"

internal const val KEY_READER_OFFLINE_AVAILABLE = "AVAILABLE"

internal const val ONLINE_HOST_REQUEST_MESSAGE_MAC = "ONLINE_HOST_REQUEST_MESSAGE_MAC"

/**
 * Stores the bytes as the single string returned by toHexString; put replaces any earlier value
 * under the key, and an empty array still writes an entry.
 */
internal fun JSONObject.putBuffer(key: String, value: ByteArray) {
    put(key, value.toHexString())
}

/**
 * With a null location putOpt writes nothing, so the gpsCoordinates key is absent rather than set
 * to null; otherwise a nested object is stored under it.
 */
internal fun JSONObject.putLastLocation(location: LocationData?) {
    putOpt(
        KEY_GPS_COORDINATES,
        location?.toJSON()
    )
}

/**
 * Builds the nested object by chaining putOpt, which returns the same JSONObject; a null value
 * among the three is left out.
 */
private fun LocationData.toJSON(): JSONObject = JSONObject()
    .putOpt(KEY_NEW_LONGITUDE, longitude)
    .putOpt(KEY_NEW_LATITUDE, latitude)
    .putOpt(KEY_ACCURACY_METERS, accuracy)

/**
 * The platform is always the fixed Android id; deviceLocale is written twice, under both the
 * locale and the language key, and null fields are skipped.
 */
internal fun JSONObject.putPlatformInfo(platformInfo: PlatformInfo) {
    putOpt(KEY_DEVICE_PLATFORM, ANDROID_DEVICE_PLATFORM_ID)
    putOpt(KEY_DEVICE_NAME, platformInfo.deviceName)
    putOpt(KEY_DEVICE_MODEL, platformInfo.deviceModelBrand)
    putOpt(KEY_DEVICE_LOCALE, platformInfo.deviceLocale)
    putOpt(KEY_APP_LANGUAGE, platformInfo.deviceLocale)
}

/**
 * Adds app id, SDK version and device id, each omitted when null.
 */
internal fun JSONObject.putSdkInfo(appInfo: AppInfo) {
    putOpt(KEY_APP_ID, appInfo.appId)
    putOpt(KEY_SDK_VERSION, appInfo.sdkVersion)
    putOpt(KEY_UNIQUE_DEVICE_ID, appInfo.deviceId)
}

/**
 * Converts each buffer to a hex string in list order and stores them as one JSON array; an empty
 * list still stores an empty array.
 */
internal fun JSONObject.putBuffer(key: String, value: List<ByteArray>) {
    // JSONArray.put returns the same array, so the reassignment below keeps one array rather than
    // making copies.
    var array = JSONArray()
    for (bytes in value)
        array = array.put(bytes.toHexString())
    // Uses put, so any earlier value under the key is replaced.
    put(key, array)
}
