/*
 * Connects a card-reading device to a CardStor API call for one request, which is tagged with
 * `id`. `start` picks the path. A CREATE operation starts a device card read, and the result comes
 * back later through `onEvent`. Any other operation calls the API at once. Raw card data from the
 * device is merged into copies of the request's card and pos data before the call. Progress
 * messages mark the start and end of server communication, and each completed call ends with IDLE.
 */
package com.valrefen.fcc

import com.valrefen.logger.Logger
import com.valrefen.network.cardstor.CardStorRequest
import com.valrefen.network.cardstor.models.CardStorCardData
import com.valrefen.network.cardstor.models.CardStorOperation
import com.valrefen.network.cardstor.models.CardStorPosData
import com.valrefen.network.freeway.models.PosEncryptionMode
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.network.freeway.models.PosMsrType
import com.valrefen.poilib.CardEncryptionMode
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.SecretTrackStringAccessor
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent

import java.util.UUID

/** Manages communication between the POI device and CardStor. */
internal class CardStorEventListener(
  private val id: UUID,
  private val logger: Logger,
  private val driver: PoiDeviceDriver,
  private val req: CardStorRequest,
  private val callback: CardStorResponseCallback,
  private val fccConfigHolder: FccConfigHolder,
  private val onProgress: PoiDeviceProgressListener,
  private val executeCardStorApiCall: ExecuteCardStorApi,
) : PoiEventListener {


  /**
   * Null events and null types are ignored. A failed event becomes a failure whose result has no
   * server response. The casts assume the value type matches the event type and throw otherwise.
   */
  override fun onEvent(event: PoiEvent?) {
    if (event == null) return
    when (event.type) {
      null -> Unit
      PoiEventType.REQUEST_COMPLETE -> handleRequestCompleteEvent(event.value as RequestCompletePoiEvent)
      PoiEventType.REQUEST_FAILED -> callback.onFailure(CardStorFailureResponse(id, CardStorResult(req), (event.value as ErrorPoiEvent).toFccError()))
      else -> logger.w("Ignoring event type: ${event.type.name}")
    }
  }

  /** Initiates communication with CardStor. */
  @Throws(PoiLibFailureException::class)
  fun start(cardReadOptions: CardReadOptions? = null) {
    // Only CREATE needs the device; every other operation goes straight to CardStor with `req`
    // unchanged.
    getRequiresDeviceInteraction(req)
      .run {
        if (this) {
          logger.d("Request requires device interaction. Setting up the transaction...")
          // The outcome is not returned here; it arrives through `onEvent` once the read
          // completes.
          driver.cardRead(cardReadOptions)
        } else {
          logger.d("Request does not require device interaction. Communicating with CardStor...")
          makeCardStorApiCall()
        }
      }
  }

  private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
    // Other result types return without calling the callback.
    if (event.resultType !== RequestCompletePoiEvent.ResultType.CARD_DATA) return
    // Missing card data reports an ERROR failure with code 3008 instead of calling the API.
    val data = event.value.data as RawCardData? ?: return error()
    // This builds a new request, and `req` itself stays unchanged.
    req.toBuilder()
      .card(data.toCardData())
      .pos(data.toPosData())
      .build()
      .also(::makeCardStorApiCall)
  }

  private fun makeCardStorApiCall(request: CardStorRequest = req) {
    onProgress.onProgressMessage(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED)
    executeCardStorApiCall.executeCardStorApiCall(request) { response ->
      onProgress.onProgressMessage(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED)
      // This uses `req` from the constructor, not `request`, so on the device path the result
      // records the request without the merged card and pos data.
      val result = CardStorResult(req, response.res)
      // A failed transport call reports FAILURE with code 3031.
      when {
        response.success -> {
          // A success with no body fails with code 3025. IDLE is sent inside `also` and the lambda
          // returns early, so the IDLE at the end is skipped and only one IDLE is sent.
          val res = response.res ?: return@executeCardStorApiCall callback.onFailure(
            CardStorFailureResponse(
              id,
              result,
              FccLaneOperationFailedException("Failed to get response.", null, fccDecision = FccDecision.ERROR, fccErrorCode = 3025)
            )
          ).also { onProgress.onProgressMessage(PoiDeviceProgressMessage.IDLE) }
          // Only ACCEPT succeeds. Any other decision fails with the response's reason code, or
          // 3008 when that is null.
          when (val decision = FccDecision.parse(res.decision())) {
            FccDecision.ACCEPT -> callback.onSuccess(CardStorSuccessResponse(id, result))
            else -> callback.onFailure(CardStorFailureResponse(id, result, FccLaneOperationFailedException("The request was declined.", null, fccDecision = decision, fccErrorCode = result.res?.reasonCode() ?: 3008)))
          }
        }
        else -> callback.onFailure(CardStorFailureResponse(id, result, FccLaneOperationFailedException("Failed to communicate with CardStor.", null, fccDecision = FccDecision.FAILURE, fccErrorCode = 3031)))
      }
      onProgress.onProgressMessage(PoiDeviceProgressMessage.IDLE)
    }
  }

  /**
   * The decision arrives as a raw value and is parsed into `FccDecision`.
   */
  private fun ErrorPoiEvent.toFccError(): FccLaneOperationFailedException {
    return FccLaneOperationFailedException(message, exception, FccDecision.parse(decision), errorCode)
  }

  private fun getRequiresDeviceInteraction(request: CardStorRequest): Boolean {
    return request.operation() == CardStorOperation.CREATE
  }

  private fun RawCardData.toCardData(): CardStorCardData {
    // Starting from the request's existing card data keeps its other fields; only the name and
    // expiry are overwritten.
    val builder = req.card()?.toBuilder() ?: CardStorCardData.builder()
    // The cardholder name is copied only when the config enables it, but the expiry date is always
    // set.
    if (fccConfigHolder.generalConfig.sendCardholderName) builder.nameOnCard(cardHolderName)
    builder.expiryDate(expirationDate)
    return builder.build()
  }

  private fun RawCardData.toPosData(): CardStorPosData {
    // `valueOf` throws if the uppercased entry mode or MSR type names no constant.
    val entryModeType = PosEntryModeType.valueOf(entryMode.uppercase())
    val msrType = PosMsrType.valueOf(this.msrType().uppercase())
    // Any encryption mode other than ONGUARD or TDES sets `encMode` to null.
    val encryptionMode = when (this.encryptionMode) {
      CardEncryptionMode.ONGUARD -> PosEncryptionMode.ONGUARD
      CardEncryptionMode.TDES -> PosEncryptionMode.TDES
      else -> null
    }
    val builder = req.pos()?.toBuilder() ?: CardStorPosData.builder()
    // Each track field is set only when the accessor returns a value, so values copied from the
    // request's pos data otherwise remain.
    SecretTrackStringAccessor.rawCardDataKsn(this)?.also { builder.trackKsn(it) }
    SecretTrackStringAccessor.rawCardDataTracke(this)?.also { builder.tracke(it) }
    SecretTrackStringAccessor.rawCardDataTrack1e(this)?.also { builder.track1e(it) }
    SecretTrackStringAccessor.rawCardDataTrack2e(this)?.also { builder.track2e(it) }
    return builder
      .entryMode(entryModeType)
      .msrType(msrType)
      .encMode(encryptionMode)
      .build()
  }

  /**
   * Called without a message on the only path that uses it, so the default text applies, with
   * ERROR and code 3008.
   */
  private fun error(message: String? = null) {
    callback.onFailure(
      CardStorFailureResponse(
        id,
        CardStorResult(req),
        FccLaneOperationFailedException(message ?: "Could not complete request at this time.", null, fccDecision = FccDecision.ERROR, fccErrorCode = 3008)
      )
    )
  }
}
