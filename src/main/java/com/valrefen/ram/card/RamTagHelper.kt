/*
 * Builds the EMV tag sets that RAM processing injects before and after authorisation, and parses
 * fixed-layout device responses back into tags. transactionTags and aidConfiguration turn amounts,
 * currency and configuration into ChipTag values, and authResponseTags maps the host's
 * authorisation outcome to response-code tags. getTags walks a response buffer against one of the
 * ordered RamChipTag layouts below. getTag reads each field at a running offset according to its
 * TagType, and putTag stores non-empty values in the ChipTagHolder. SPECIAL_FORMATTING fields are
 * held back and resolved together by addSpecialTags. Parsing is purely positional, so each
 * layout's order and lengths must match the device's byte layout exactly.
 */
package com.valrefen.ram.card

import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.poilib.util.StringUtil
import com.valrefen.ram.ConfigData
import com.valrefen.ram.ContactAidData
import com.valrefen.ram.RamCurrency
import com.valrefen.ram.parseFromBytes
import com.valrefen.ram.toByteArray
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper for managing TLVs required by ram processing
 */
internal object RamTagHelper {

	/**
	 * Ordered field layout for the amount response: getTags reads each entry at the offset where
	 * the previous one ended, so reordering an entry or changing a length shifts every later
	 * field.
	 */
	private val AmountDolTags = listOf(
		RamChipTag(0x5F24, 3),
		RamChipTag(0x4F, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x9F06, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x82, 2),
		RamChipTag(0x50, 16, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x9F12, 16, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x5A, 10),
		RamChipTag(0x5F34, 1, tagType = TagType.F_IF_MISSING),
		RamChipTag(0x9F07, 2),
		RamChipTag(0x5F20, 26, dataType = DataType.ASCII),
		RamChipTag(0x84, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x9F1E, 8, dataType = DataType.ASCII),
		RamChipTag(0x9F11, 1),
		RamChipTag(0x5F28, 2),
		RamChipTag(0x5F2D, 8),
		RamChipTag(0x5F30, 2),
		RamChipTag(0x9F1A, 2),
		RamChipTag(0x9F1B, 4),
		RamChipTag(0x95, 5),
		RamChipTag(0x57, 19, tagType = TagType.VARIABLE),
		RamChipTag(0x9F42, 2),
		RamChipTag(0x9F44, 1)
	)

	/**
	 * Ordered field layout for the response message; the same positional rules as the amount
	 * layout apply, with VARIABLE entries taking their real length from a prefix in the data.
	 */
	private val ResponseDolTags = listOf(
		RamChipTag(0x9F40, 5),
		RamChipTag(0x9F02, 6),
		RamChipTag(0x9F03, 6),
		RamChipTag(0x9F26, 8),
		RamChipTag(0x4F, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x9F06, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x82, 2),
		RamChipTag(0x50, 16, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x9F12, 16, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x5F34, 1, tagType = TagType.F_IF_MISSING),
		RamChipTag(0x9F36, 2),
		RamChipTag(0x9F07, 2),
		RamChipTag(0x9F08, 2),
		RamChipTag(0x9F09, 2),
		RamChipTag(0x8A, 2, tagType = TagType.NULL_PADDED),
		RamChipTag(0x8E, 252, tagType = TagType.VARIABLE),
		RamChipTag(0x9F34, 3),
		RamChipTag(0x9F27, 1),
		RamChipTag(0x84, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x9F1E, 8, dataType = DataType.ASCII),
		RamChipTag(0x9F0D, 5),
		RamChipTag(0x9F0E, 5),
		RamChipTag(0x9F0F, 5),
		RamChipTag(0x9F10, 32, tagType = TagType.VARIABLE),
		RamChipTag(0x9F11, 1),
		RamChipTag(0x5F28, 2),
		RamChipTag(0x9F39, 1),
		RamChipTag(0x9F33, 3),
		RamChipTag(0x9F1A, 2),
		RamChipTag(0x9F1B, 4),
		RamChipTag(0x9F35, 1),
		RamChipTag(0x95, 5),
		RamChipTag(0x57, 19, tagType = TagType.VARIABLE),
		RamChipTag(0x5F2A, 2),
		RamChipTag(0x9A, 3),
		RamChipTag(0x9F41, 4),
		RamChipTag(0x9B, 2),
		RamChipTag(0x9F21, 3),
		RamChipTag(0x9C, 1),
		RamChipTag(0x9F37, 4),
		RamChipTag(0xDF31, 1),
		RamChipTag(0xDF38, 2),
		RamChipTag(0xDF11, 160, tagType = TagType.VARIABLE),
		RamChipTag(0x5F24, 3),
		RamChipTag(0x5F25, 3)
	)

	/**
	 * Copies the response layout and appends four contactless fields, so their bytes are expected
	 * after 5F25; the base list itself is not changed.
	 */
	private val ContactlessResponseDolTags: List<RamChipTag> = ResponseDolTags.toMutableList().apply {
		add(RamChipTag(0xDF6F, 2))
		add(RamChipTag(0x9F6B, 19, tagType = TagType.VARIABLE))
		add(RamChipTag(0x9F5D, 6))
		add(RamChipTag(0x9F6C, 2))
	}

	/**
	 * Ordered field layout for the online message; the last two entries are dropped when their
	 * bytes are all 0x00.
	 */
	private val OnlineDolTags = listOf(
		RamChipTag(0x9F40, 5),
		RamChipTag(0x9F02, 6),
		RamChipTag(0x9F03, 6),
		RamChipTag(0x9F26, 8),
		RamChipTag(0x5F24, 3),
		RamChipTag(0x4F, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x9F06, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x82, 2),
		RamChipTag(0x50, 16, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x9F12, 16, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x5A, 10),
		RamChipTag(0x5F34, 1, tagType = TagType.F_IF_MISSING),
		RamChipTag(0x9F36, 2),
		RamChipTag(0x9F09, 2),
		RamChipTag(0x5F20, 26, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x9F0B, 45, tagType = TagType.NULL_PADDED, dataType = DataType.ASCII),
		RamChipTag(0x9F34, 3),
		RamChipTag(0x9F27, 1),
		RamChipTag(0x84, 16, tagType = TagType.VARIABLE),
		RamChipTag(0x9F1E, 8, dataType = DataType.ASCII),
		RamChipTag(0x9F10, 32, tagType = TagType.VARIABLE),
		RamChipTag(0x9F11, 1),
		RamChipTag(0x9F39, 1),
		RamChipTag(0x5F30, 2),
		RamChipTag(0x9F33, 3),
		RamChipTag(0x9F1A, 2),
		RamChipTag(0x9F1B, 4),
		RamChipTag(0x9F35, 1),
		RamChipTag(0x95, 5),
		RamChipTag(0x57, 19, tagType = TagType.VARIABLE),
		RamChipTag(0x5F2A, 2),
		RamChipTag(0x5F36, 1),
		RamChipTag(0x9A, 3),
		RamChipTag(0x9F41, 4),
		RamChipTag(0x9F07, 2),
		RamChipTag(0x9B, 2),
		RamChipTag(0x9F21, 3),
		RamChipTag(0x9C, 1),
		RamChipTag(0x9F37, 4),
		RamChipTag(0x5F25, 3),
		RamChipTag(0xDF4E, 10, tagType = TagType.NULL_IF_MISSING),
		RamChipTag(0xDF4F, 8, tagType = TagType.NULL_IF_MISSING)
	)

	/**
	 * Extends the online layout for contactless; 9F6E and DF840A are read as fixed-width
	 * SPECIAL_FORMATTING fields, and addSpecialTags later trims 9F6E to the length held in DF840A.
	 */
	private val ContactlessOnlineDolTags = OnlineDolTags.toMutableList().apply {
		add(RamChipTag(0xDF6F, 2))
		add(RamChipTag(0x9F6B, 19, tagType = TagType.VARIABLE))
		add(RamChipTag(0x9F6E, 32, tagType = TagType.SPECIAL_FORMATTING))
		add(RamChipTag(0xDF840A, 1, tagType = TagType.SPECIAL_FORMATTING))
		add(RamChipTag(0x9F5D, 6))
		add(RamChipTag(0x9F7C, 32, tagType = TagType.VARIABLE))
		add(RamChipTag(0x9F6C, 2))
	}

	/**
	 * Chooses in putTag whether the bytes become a tag through createAscii or createAsciiFromHex.
	 */
	enum class DataType { HEX, ASCII }
	/**
	 * Decides how getTag consumes a field: FIXED and SPECIAL_FORMATTING take exactly length bytes,
	 * VARIABLE takes a length prefix plus that many bytes, NULL_PADDED keeps only the bytes before
	 * the first 0x00, and F_IF_MISSING and NULL_IF_MISSING drop a field made only of 0xFF or only
	 * of 0x00.
	 */
	enum class TagType { FIXED, VARIABLE, NULL_PADDED, F_IF_MISSING, NULL_IF_MISSING, SPECIAL_FORMATTING }

	/**
	 * These getters return the layouts typed as List; the contactless layouts are MutableList
	 * instances behind that type.
	 */
	val amountDolTags: List<RamChipTag> get() = AmountDolTags

	val responseDolTags: List<RamChipTag> get() = ResponseDolTags

	val contactlessResponseDolTags: List<RamChipTag> get() = ContactlessResponseDolTags

	val onlineDolTags: List<RamChipTag> get() = OnlineDolTags

	val contactlessOnlineDolTags: List<RamChipTag> get() = ContactlessOnlineDolTags

	/**
	 * Builds the RAM transaction specific EMV tags, including many required tag values, transactionType specific values, and configurable values
	 * @param baseAmountDecimal the base transaction amount as BigDecimal
	 * @param otherAmountDecimal the other transaction amount as BigDecimal
	 * @param currency the transaction currency
	 * @param transactionType the transaction type to begin
	 * @param configData default config data to use
	 * @param overrideTransactionDate A transaction date (in yyMMdd format) to use in-place of a generated date.
	 * @param overrideTransactionTime A transaction time (in HHmmss format) to use in-place of a generated time.
	 */
	internal fun transactionTags(
		baseAmountDecimal: BigDecimal,
		otherAmountDecimal: BigDecimal,
		currency: RamCurrency,
		transactionType: PaymentTransactionType,
		configData: ConfigData,
		overrideTransactionDate: String? = null,
		overrideTransactionTime: String? = null
	): ArrayList<ChipTag> {

		// Converts to minor units by shifting the decimal point by the currency exponent: with
		// exponent 2, 12.34 becomes 1234. intValueExact throws ArithmeticException if a fraction
		// remains, as with 12.345, or if the value does not fit in an Int; nothing here catches
		// it.
		val amount = baseAmountDecimal.movePointRight(currency.value.exponent).intValueExact()
		val otherAmount = otherAmountDecimal.movePointRight(currency.value.exponent).intValueExact()

		// Without an override, the date and time come from the device clock at call time.
		// Overrides are used verbatim and are BCD-encoded from their ASCII digits, so they must be
		// all digits in the stated format.
		val transactionDate = overrideTransactionDate ?: SimpleDateFormat("yyMMdd", Locale("en")).format(Date())

		val transactionTime = overrideTransactionTime ?: SimpleDateFormat("HHmmss", Locale("en")).format(Date())

		// For information on the following tags, look up the tags in the Nexo and RAM specifications as required.
		val result = arrayListOf(
			// 5F2A - Transaction Currency Code
			ChipTag.createAsciiFromHex(0x5F2A, ImmutableByteBuffer.create(currency.value.code.toByteArray(2))),
			// 5F36 - Transaction Currency Exponent
			ChipTag.createBcd(0x5F36, ImmutableByteBuffer.create(currency.value.exponent.toString(), StandardCharsets.US_ASCII)),
			// 81 / 9F02 - Amount Authorised
			ChipTag.createAsciiFromHex(0x81, ImmutableByteBuffer.create(amount.toByteArray(4))),
			ChipTag.createBcd(0x9F02, ImmutableByteBuffer.create(StringUtil.leftPad(amount.toString(), 12, '0'), StandardCharsets.US_ASCII)),
			// 9F04 - Amount, Other
			ChipTag.createAsciiFromHex(0x9F04, ImmutableByteBuffer.create(otherAmount.toByteArray(4))),
			ChipTag.createBcd(0x9F03, ImmutableByteBuffer.create(StringUtil.leftPad(otherAmount.toString(), 12, '0'), StandardCharsets.US_ASCII)),
			// 9A - Transaction Date
			ChipTag.createBcd(0x9A, ImmutableByteBuffer.create(transactionDate, StandardCharsets.US_ASCII)),
			// 9F21 - Transaction Time
			ChipTag.createBcd(0x9F21, ImmutableByteBuffer.create(transactionTime, StandardCharsets.US_ASCII)),
			// 9F1A - Terminal Country Code
			ChipTag.createAsciiFromHex(0x9F1A, ImmutableByteBuffer.create(Hex.decode(configData.terminalCountryCode))),
			// 9F1C - Terminal Identification
			ChipTag.createAsciiFromHex(0x9F1C, ImmutableByteBuffer.create(Hex.decode(configData.terminalIdentification))),
			// 9F33 - Terminal Capabilities
			ChipTag.createAsciiFromHex(0x9F33, ImmutableByteBuffer.create(Hex.decode(configData.terminalCapabilities))),
			//DF3A - Other Supported EMV Version
			ChipTag.createAsciiFromHex(0xDF3A, ImmutableByteBuffer.create(Hex.decode("0001090220"))),
			// 9F35 - Terminal Type
			ChipTag.createAsciiFromHex(0x9F35, ImmutableByteBuffer.create(Hex.decode(configData.terminalType))),
			// 9F39 - Point-of-Service POS Entry Mode
			ChipTag.createAsciiFromHex(0x9F39, ImmutableByteBuffer.create(Hex.decode(configData.pointofServicePOSEntryMode))),
			// 9F40 - Additional Terminal Capabilities
			ChipTag.createAsciiFromHex(0x9F40, ImmutableByteBuffer.create(Hex.decode(configData.additionalTerminalCapabilities))),
			// DF65 - Overall Contactless Transaction Limit
			ChipTag.createBcd(0xDF65, ImmutableByteBuffer.create(configData.overallContactlessTransactionLimit, StandardCharsets.US_ASCII)),
			// DF15 - Default DDOL
			ChipTag.createAsciiFromHex(0xDF15, ImmutableByteBuffer.create(Hex.decode("9F3704"))),
			// DF16 - Supported authorisation response codes
			ChipTag.createAscii(0xDF16, "Y1Z1Y2Z2Y3Z300050104"),
			// DF68 - Security Capability (RAM Bitmap)
			ChipTag.createAsciiFromHex(0xDF68, ImmutableByteBuffer.create(Hex.decode("01"))),
		)

		// Only REFUND gets PIV type 2 and transaction type 0x20; every other transaction type
		// falls through to PIV type 1 and transaction type 0x00.
		if (transactionType == PaymentTransactionType.REFUND) {
			// DF72 - PIV Type (0 =Standard PIV, 1 = Minimal PIV, 2 = 0 Floor = RAM Only)
			result.add(ChipTag.createAsciiFromHex(0xDF72, ImmutableByteBuffer.create(2.toByteArray(1))))
			// 9C - Transaction Type
			result.add(ChipTag.createAsciiFromHex(0x9C, ImmutableByteBuffer.create(0x20.toByteArray(1))))
		} else {
			// DF72 - PIV Type (0 =Standard PIV, 1 = Minimal PIV, 2 = 0 Floor = RAM Only)
			result.add(ChipTag.createAsciiFromHex(0xDF72, ImmutableByteBuffer.create(1.toByteArray(1))))
			// 9C - Transaction Type
			result.add(ChipTag.createAsciiFromHex(0x9C, ImmutableByteBuffer.create(0x00.toByteArray(1))))
		}

		return result
	}

	/**
	 * Build the Aid specific configuration tags required for injection prior to a transaction from the config provided in the [aidConfigs].
	 * @param baseAmountDecimal the base transaction amount as BigDecimal
	 * @param currency the currency used by the transaction.
	 * @param applicationId the Application Identifier being included in the transaction
	 * @param aidConfigs the list of AID configurations.
	 */
	@Throws(PoiLibFailureException::class)
	internal fun aidConfiguration(baseAmountDecimal: BigDecimal, currency: RamCurrency, applicationId: String, aidConfigs: List<ContactAidData>): Array<ChipTag?> {
		// Picks the first configuration whose applicationId is a prefix of the given AID, so list
		// order decides the winner when several configured AIDs match. If none match, the method
		// throws rather than returning partial tags.
		val aidData = aidConfigs.firstOrNull {
			applicationId.startsWith(it.applicationId)
		}
			?: throw PoiLibFailureException("Value for application Identifier '${applicationId}' not found in configuration.")

		// Uses the same minor-unit conversion as transactionTags, with the same
		// ArithmeticException on fractional or oversized amounts.
		val amount = baseAmountDecimal.movePointRight(currency.value.exponent).intValueExact()

		// The returned array can hold nulls: DF15 and DF18 are null when the matched configuration
		// has no DDOL or TDOL. The floor limit is passed through toInt() and formatted as eight
		// uppercase hex digits before BCD creation.
		return arrayOf(
			// 81 / 9F02 - Amount Authorised
			ChipTag.createAsciiFromHex(0x81, ImmutableByteBuffer.create(amount.toByteArray(4))),
			ChipTag.createBcd(0x9F02, ImmutableByteBuffer.create(StringUtil.leftPad(amount.toString(), 12, '0'), StandardCharsets.US_ASCII)),
			// 9F1B - Terminal Floor Limit
			ChipTag.createBcd(0x9F1B, ImmutableByteBuffer.create("%08X".format(aidData.terminalFloorLimit.toInt()).toByteArray())),
			// DF03 - Terminal Action Codes - Default
			ChipTag.createAsciiFromHex(0xDF03, ImmutableByteBuffer.create(Hex.decode(aidData.tacDefault))),
			// DF04 - Terminal Action Codes - Denial
			ChipTag.createAsciiFromHex(0xDF04, ImmutableByteBuffer.create(Hex.decode(aidData.tacDenial))),
			// DF05 - Terminal Action Codes - Online
			ChipTag.createAsciiFromHex(0xDF05, ImmutableByteBuffer.create(Hex.decode(aidData.tacOnline))),
			// DF15 - Default DDOL
			aidData.defaultDDOL?.let { ChipTag.createAsciiFromHex(0xDF15, ImmutableByteBuffer.create(Hex.decode(it))) },
			// DF18 - Default TDOL
			aidData.defaultTDOL?.let { ChipTag.createAsciiFromHex(0xDF18, ImmutableByteBuffer.create(Hex.decode(it))) },
			// DF07 - Velocity Checking and Transaction Processing Parameters
			ChipTag.createAsciiFromHex(0xDF07, ImmutableByteBuffer.create(Hex.decode("00000000"))),
			// DF08 - Cumulative Total Transaction Amount
			ChipTag.createAsciiFromHex(0xDF08, ImmutableByteBuffer.create(Hex.decode("00"))),

			// DF09 - Control Event Limits for Buffering and Control Actions (Debit)
			ChipTag.createAsciiFromHex(0xDF09, ImmutableByteBuffer.create(Hex.decode("00")))
		)
	}


	/**
	 * Builds the second-phase tags from the host result. Issuer tags are copied from the host chip
	 * data by id; when chipData is null, every such lookup yields null. associateBy keeps the last
	 * tag when an id repeats.
	 */
	fun authResponseTags(hostResponseData: HostResponseData): Array<ChipTag?> {
		val map = hostResponseData.chipData?.associateBy { it.id }
		// A missing offline approval rule is treated as NONE, which feeds both decisions below.
		val offlineApprovalRule = hostResponseData.offlineApprovalRule ?: OfflineApprovalRule.NONE
		// Any status not listed here falls back to the online decline code "05".
		val authResponseCode: String = when (hostResponseData.status) {
			AuthorizationStatus.ONLINE_APPROVAL -> AUTH_RESPONSE_CODE_ONLINE_APPROVE
			AuthorizationStatus.ONLINE_DECLINE -> AUTH_RESPONSE_CODE_ONLINE_DECLINE
			AuthorizationStatus.LOCAL_APPROVAL -> AUTH_RESPONSE_CODE_LOCAL_APPROVAL
			// An offline approval is reported as Y3 only when the rule requires chip approval;
			// otherwise the card is told "00", as for an online approval.
			AuthorizationStatus.OFFLINE_APPROVAL -> {
				if (offlineApprovalRule.requiresChipApproval())
					AUTH_RESPONSE_CODE_OFFLINE_APPROVAL
				else
					AUTH_RESPONSE_CODE_ONLINE_APPROVE
			}
			AuthorizationStatus.LOCAL_DECLINE -> AUTH_RESPONSE_CODE_LOCAL_DECLINE
			AuthorizationStatus.OFFLINE_DECLINE -> AUTH_RESPONSE_CODE_OFFLINE_DECLINE
			AuthorizationStatus.ONLINE_REFERRAL -> AUTH_RESPONSE_CODE_ONLINE_REFERRAL
			else -> AUTH_RESPONSE_CODE_ONLINE_DECLINE
		}
		// DF39 reports a communication failure ("02") only when the status came from a comm
		// failure and the rule requires chip approval; every other case reports "01".
		val resultOfOnlineProcessing: String = if (hostResponseData.status.isFromCommFail) {
			if (offlineApprovalRule.requiresChipApproval())
				RESULT_OF_ONLINE_PROCESS_COMM_FAILURE
			else
				RESULT_OF_ONLINE_PROCESS_COMPLETED
		} else {
			RESULT_OF_ONLINE_PROCESS_COMPLETED
		}
		// Entries for host tags that are absent stay null in the array. The DF16 value matches the
		// one sent in transactionTags.
		return arrayOf(
				// Issuer authentication data
				map?.get(0x91), map?.get(0x89),
				// Authorization Response code
				ChipTag.createAscii(0x8A, authResponseCode),
				// Result of online processing
				ChipTag.createAsciiFromHex(0xDF39, ImmutableByteBuffer.create(Hex.decode(resultOfOnlineProcessing))),
				// Supported authorisation response codes
				ChipTag.createAscii(0xDF16, "Y1Z1Y2Z2Y3Z300050104"),
				// Issuer Script Command TLV
				map?.get(0x71),
				map?.get(0x72),
				map?.get(0xDF0C),
				map?.get(0xDF53)
		)
	}

	/**
	 * Parses a response positionally into tagHolder, then logs every tag the holder then contains.
	 * Any read past the end of the buffer surfaces from getTag as PoiLibFailureException 3121.
	 */
	@Throws(PoiLibFailureException::class)
	fun getTags(tagHolder: ChipTagHolder, bytes: ImmutableByteBuffer, ramChipTags: List<RamChipTag>, logger: Logger) {
		// Parsing starts at offset 1, so the byte at offset 0 is never read as field data.
		var index = 1
		val specialTags = mutableMapOf<Int, ImmutableByteBuffer>()
		ramChipTags.forEach {
			val buffer: MutableList<Byte> = arrayListOf()
			// getTag returns the offset just past the field it consumed, and that offset becomes
			// the start of the next entry.
			index = getTag(bytes, index, it.length, it.tagType, buffer)

			// An empty buffer means the field is absent, for example an all-0xFF F_IF_MISSING
			// field, a zero-length VARIABLE field or a NULL_PADDED field that starts with 0x00. No
			// tag is stored for it.
			if (buffer.size > 0) {
				if (it.tagType != TagType.SPECIAL_FORMATTING) {
					putTag(tagHolder, it.tagId, ImmutableByteBuffer.create(buffer.toByteArray()), it.dataType)
				} else {
					// Special fields are held back because one can depend on another;
					// addSpecialTags resolves them after the whole buffer is walked.
					specialTags[it.tagId] = ImmutableByteBuffer.create(buffer.toByteArray())
				}
			}
		}
		if (specialTags.isNotEmpty()) {
			addSpecialTags(tagHolder, specialTags)
		}
		printTags(tagHolder, logger)
	}

	/**
	 * Handle special formatting instructions for TLV tags
	 */
	fun addSpecialTags(tagHolder: ChipTagHolder, specialTags: Map<Int, ImmutableByteBuffer>) {
		val tag9F6EKey = 0x9F6E
		val tagDF840AKey = 0xDF840A
		val tag9F6E = specialTags[tag9F6EKey]
		val tagDF840A = specialTags[tagDF840AKey]

		// Trim 9F6E to the length held in DF840A
		if (tag9F6E != null && tagDF840A != null) {
			// DF840A's bytes are read as an integer length; the !! throws if they cannot be
			// parsed. For example, a DF840A of 0x14 gives 20, so only the first 20 of the 32 bytes
			// read for 9F6E are kept.
			val tag9F6ELength = Int.parseFromBytes(tagDF840A, 0, tagDF840A.size())!!
			tagHolder.put(tag9F6EKey, ChipTag.createAsciiFromHex(tag9F6EKey, tag9F6E.slice(0, tag9F6ELength)))
			tagHolder.put(tagDF840AKey, ChipTag.createAsciiFromHex(tagDF840AKey, tagDF840A))
		} else {

			// Reached only when one of the pair is missing from the map; the other is then stored
			// as read, so an untrimmed 9F6E keeps its full fixed width.
			tag9F6E?.let {
				tagHolder.put(tag9F6EKey, ChipTag.createAsciiFromHex(tag9F6EKey, it))
			}

			tagDF840A?.let {
				tagHolder.put(tagDF840AKey, ChipTag.createAsciiFromHex(tagDF840AKey, it))
			}
		}
	}

	/**
	 * Logs at debug level every tag in posTags, including tags that were already in the holder
	 * before this parse, as its hex-encoded id and text value.
	 */
	private fun printTags(tagHolder: ChipTagHolder, logger: Logger) {
		val posTags = tagHolder.posTags
		posTags.forEach {
			logger.d("TAG ${Hex.encode(it.value.id.toByteArray())}: ${it.value.getTextValue()}")
		}
	}

	/**
	 * Reads one field starting at offset, appends its kept bytes to buf and returns the offset of
	 * the next field. lengthBytes sets the size of the VARIABLE length prefix. Any exception, such
	 * as a slice past the end, is rethrown as PoiLibFailureException with code 3121.
	 */
	@Throws(PoiLibFailureException::class)
	internal fun getTag(bytes: ImmutableByteBuffer, offset: Int, length: Int, tagType: TagType, buf: MutableList<Byte>, lengthBytes: Int = 2): Int =
		try {
			when (tagType) {
				TagType.FIXED -> {
					val data = bytes.slice(offset, length)
					data.forEach { buf.add(it) }
					offset + length
				}
				TagType.VARIABLE -> {
					// The declared length in the layout is not used here; the prefix alone sets
					// the size. If the prefix parses to 5, five bytes are read from offset+2 and
					// offset+7 is returned. A prefix that fails to parse counts as zero, so only
					// the prefix is skipped.
					val tagLength = Int.parseFromBytes(bytes, offset, lengthBytes) ?: 0
					val valueOffset = offset + lengthBytes
					if (tagLength > 0) {
						val tagData = bytes.slice(valueOffset, tagLength)
						tagData.forEach { buf.add(it) }
					}
					valueOffset + tagLength
				}
				TagType.SPECIAL_FORMATTING -> {
					val data = bytes.slice(offset, length)
					data.forEach { buf.add(it) }
					offset + length
				}
				// The full declared width is always consumed, but only the bytes before the first
				// 0x00 are kept. For example, a 16-byte 0x50 field holding "VISA" followed by
				// twelve zeros yields four bytes and advances the offset by 16.
				TagType.NULL_PADDED -> {
					val data = bytes.slice(offset, length)
					bytes.slice(offset, getNullPaddedLength(data)).toArray().forEach { buf.add(it) }
					offset + length
				}
				// A field made only of 0xFF bytes is treated as missing. If any byte differs, the
				// whole field, including any 0xFF bytes, is kept. The offset advances by length
				// either way.
				TagType.F_IF_MISSING -> {
					var empty = true
					val endIndex = offset + length - 1
					for (i in offset..endIndex) {
						if (bytes.get(i) != 0xFF.toByte()) {
							empty = false
							break
						}
					}
					if (!empty) {
						bytes.slice(offset, length).forEach { buf.add(it) }
					}
					offset + length
				}
				// Same rule as F_IF_MISSING, but the "missing" filler is 0x00 rather than 0xFF.
				TagType.NULL_IF_MISSING -> {
					var empty = true
					val endIndex = offset + length - 1
					for (i in offset..endIndex) {
						if (bytes.get(i) != 0x00.toByte()) {
							empty = false
							break
						}
					}
					if (!empty) {
						bytes.slice(offset, length).forEach { buf.add(it) }
					}
					offset + length
				}
			}
		} catch (ex: Exception) {
			throw PoiLibFailureException("Failed to parse device response.", 3121, ex)
		}

	/**
	 * DataType.ASCII builds the tag from the bytes as text; HEX builds it from the raw bytes. The
	 * tag is stored under its own id.
	 */
	private fun putTag(tagHolder: ChipTagHolder, tagId: Int, buffer: ImmutableByteBuffer, dataType: DataType) {
		val tag = if (dataType == DataType.ASCII) {
			ChipTag.createAscii(tagId, buffer)
		} else {
			ChipTag.createAsciiFromHex(tagId, buffer)
		}
		tagHolder.put(tag.id, tag)
	}

	/**
	 * Returns the index of the first 0x00 byte, or the full size when there is none. For example,
	 * the bytes 41 42 00 00 give 2.
	 */
	private fun getNullPaddedLength(buffer: ImmutableByteBuffer): Int {
		for (i in 0 until buffer.size()) {
			if (buffer[i] == 0x00.toByte()) {
				return i
			}
		}
		return buffer.size()
	}



	/**
	 * One positional field in a response layout. length is the exact width for fixed kinds;
	 * VARIABLE fields take their width from the data instead.
	 */
	data class RamChipTag(val tagId: Int, val length: Int, val tagType: TagType = TagType.FIXED, val dataType: DataType = DataType.HEX)

	/**
	 * Authorisation response codes sent as two ASCII characters in tag 8A: numeric codes stand for
	 * host results, and Y/Z codes for approvals and declines made without a host decision.
	 */
	private const val AUTH_RESPONSE_CODE_ONLINE_APPROVE = "00"
	private const val AUTH_RESPONSE_CODE_ONLINE_REFERRAL = "01"
	private const val AUTH_RESPONSE_CODE_ONLINE_DECLINE = "05"
	private const val AUTH_RESPONSE_CODE_LOCAL_APPROVAL = "Y1"
	private const val AUTH_RESPONSE_CODE_LOCAL_DECLINE = "Z1"
	private const val AUTH_RESPONSE_CODE_OFFLINE_APPROVAL = "Y3"
	private const val AUTH_RESPONSE_CODE_OFFLINE_DECLINE = "Z3"
	/**
	 * Result-of-online-processing values, hex-decoded to a single byte for tag DF39.
	 */
	private const val RESULT_OF_ONLINE_PROCESS_COMPLETED = "01"
	private const val RESULT_OF_ONLINE_PROCESS_COMM_FAILURE = "02"
}
