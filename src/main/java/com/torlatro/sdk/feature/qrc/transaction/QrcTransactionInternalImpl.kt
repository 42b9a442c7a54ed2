/*
 * Runs one in-store QR-code payment as a state machine: every input, whether caller actions,
 * service callbacks or socket state changes, becomes an Action posted to eventsLoop and folded
 * into the current State by the matching reduce overload. The MutableState calls onMutate with
 * each old and new pair, and onMutate runs the side effects tied to entering or leaving a state.
 * These effects are creating the session, starting and stopping the socket, subscribing, fetching
 * the session result and cancelling the session. Their results come back as further posted
 * Actions. The normal path is Initial, FetchingUrl, Connecting, Subscribing, then optionally
 * Subscribed, Scanned and Processed, then FetchingResult and Completed. Any step may instead end
 * in Failed.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.network.QrcCreateInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcGetInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.QrcSocket

/**
 * createSocket is invoked once, when a SessionCreated result moves FetchingUrl to Connecting. The
 * default stateFactory wraps the given callback in a MutableState that starts at Initial.
 */
internal class QrcTransactionInternalImpl(
    override val info: QrcTransactionInfoInternal,
    private val validator: PaymentTypeValidator,
    private val service: QrcService,
    private val createSocket: () -> QrcSocket,
    private val locationInfo: LocationInfo,
    private val analytics: TransactionAnalyticsAdapter,
    private val eventsLoop: EventsLoop,
    log: Log,
    stateFactory: ((QrcTransactionInternal.State, QrcTransactionInternal.State) -> Unit) -> MutableState<QrcTransactionInternal.State> = {
        MutableState(QrcTransactionInternal.State.Initial, it)
    }
) : QrcTransactionInternal {

    // Obtained by indexing log first with the fixed name and then with the transaction id as a
    // string, so every line this instance writes carries its id.
    private val logger: Log = log["QrcTransaction"][info.id.toString()]

    // onMutate is handed to the factory as the change callback, which is how reducer output turns
    // into network and socket work.
    override val state: MutableState<QrcTransactionInternal.State> = stateFactory.invoke(::onMutate)

    // Attached in onMutate when a HasSocket state is entered and detached when it is left. It
    // converts socket states into SocketStateChanged actions and reduces them on eventsLoop, like
    // every other action.
    private val socketObserver = object : StateObserver<QrcSocket.State> {
        override fun onNext(state: QrcSocket.State) {
            // Any socket state other than Ready, Event or Closed produces no action.
            when (state) {
                is QrcSocket.State.Ready -> eventsLoop.post { this@QrcTransactionInternalImpl.state.update { reduce(it, QrcTransactionInternal.Action.SocketStateChanged.Ready) } }
                is QrcSocket.State.Event -> {
                    // The wrapping action is built before posting, so the lambda only captures the
                    // finished value.
                    val event = QrcTransactionInternal.Action.SocketStateChanged.Event(state.event)
                    eventsLoop.post { this@QrcTransactionInternalImpl.state.update { reduce(it, event) } }
                }
                is QrcSocket.State.Closed -> eventsLoop.post { this@QrcTransactionInternalImpl.state.update { reduce(it, QrcTransactionInternal.Action.SocketStateChanged.Closed) } }
                else -> Unit
            }

        }

    }

    // Reduction is always deferred to eventsLoop instead of running on the caller's thread.
    override fun action(action: QrcTransactionInternal.Action) {
        eventsLoop.post { state.update { reduce(it, action) } }
    }

    // The effect depends on the state when the Cancel is reduced. Initial through Scanned move to
    // Failed with CancelledByMerchant. Processed, FetchingResult, Completed and Failed keep their
    // state.
    override fun cancel() {
        eventsLoop.post { state.update { reduce(it, QrcTransactionInternal.Action.Cancel) } }
    }

    // Fire-and-forget: the outcome is only logged and no action is posted, so the transaction
    // state does not depend on whether the server cancellation succeeds.
    private fun onCancelSession(qrcSessionId: String) {
        service.cancelInStoreSession(qrcSessionId) { result ->
            if (result is Success) {
                logger.d("Session cancellation with result ${result.value}")
            }
            if (result is Failure) {
                logger.e("Session cancellation failed", result.error)
            }
        }
    }

    // Triggered on entering FetchingUrl. With no last known location, LocationFetchFail is posted
    // and the FetchingUrl reducer turns it into Failed with LocationFetchFailed, so no request is
    // made. Otherwise the checkout, coordinates and currency are sent. Success posts a Result for
    // the reducer to classify, and Failure posts Error, which becomes NetworkError.
    private fun onCreateSession() {
        val location = locationInfo.lastKnown ?: run {
            eventsLoop.post { state.update { reduce(it, QrcTransactionInternal.Action.CreateSessionRequest.LocationFetchFail) } }
            return
        }

        service.createInStoreSession(info.checkout, QrcCoordinates(location.latitude, location.longitude), info.currency) { result ->

            if (result is Success) {
                val sessionResult = QrcTransactionInternal.Action.CreateSessionRequest.Result(result.value)
                eventsLoop.post { state.update { reduce(it, sessionResult) } }
            }

            if (result is Failure) {
                logger.e("Session creation failed", result.error)
                eventsLoop.post { state.update { reduce(it, QrcTransactionInternal.Action.CreateSessionRequest.Error) } }
            }
        }
    }

    // Triggered on entering FetchingResult with the ack from the socket's Completed event. A
    // transport Failure becomes NetworkError. A Success is classified by the FetchingResult
    // reducer.
    private fun onGetInStoreSessionResult(ack: String) {
        service.getInStoreSessionResult(ack) { result ->

            if (result is Success) {
                val sessionResult = QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Result(result.value)
                eventsLoop.post { state.update { reduce(it, sessionResult) } }
            }

            if (result is Failure) {
                logger.e("Session get session result failed", result.error)
                eventsLoop.post { state.update { reduce(it, QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Error) } }
            }
        }
    }

    // Each effect is keyed on a type edge, not on equality, so a reducer that returns the same
    // state or a state of the same kind fires nothing. For example, Subscribing to Subscribed
    // neither enters nor leaves HasSocket, so the socket is kept, and Subscribed is not
    // Subscribing, so Subscribe is not sent again. Several blocks can fire for one change.
    // Processed to FetchingResult stops the socket and then requests the result.
    private fun onMutate(old: QrcTransactionInternal.State, state: QrcTransactionInternal.State) {
        //Create session prep
        if (old !is QrcTransactionInternal.State.FetchingUrl && state is QrcTransactionInternal.State.FetchingUrl) {
            onCreateSession()
        }

        //At the time we have socket instance
        if (old !is QrcTransactionInternal.State.HasSocket && state is QrcTransactionInternal.State.HasSocket) {
            // Start is issued with the session's wss URL before the observer is attached.
            state.socket.action(QrcSocket.Action.Start(state.session.wssUrl))
            state.socket.state.addObserver(socketObserver)
        }

        //At the time we lose socket instance
        if (old is QrcTransactionInternal.State.HasSocket && state !is QrcTransactionInternal.State.HasSocket) {
            // The observer is detached before Stop, so state changes the socket emits while
            // stopping are no longer forwarded as actions.
            old.socket.state.removeObserver(socketObserver)
            old.socket.action(QrcSocket.Action.Stop)
        }

        //Start subscribing
        if (old !is QrcTransactionInternal.State.HasSocket.Subscribing && state is QrcTransactionInternal.State.HasSocket.Subscribing) {
            // Sent once, right after Connecting receives Ready. The Subscribe carries the session
            // id.
            state.socket.action(QrcSocket.Action.Send(QrcSocket.EventOut.Subscribe(state.session.id)))
        }

        if (old !is QrcTransactionInternal.State.FetchingResult && state is QrcTransactionInternal.State.FetchingResult) {
            onGetInStoreSessionResult(state.ack)
        }

        // Covers every socket phase, Connecting included. On this edge the block above has already
        // stopped the socket. Failures from Initial or FetchingUrl cancel nothing because no
        // session exists yet.
        if (old is QrcTransactionInternal.State.HasSocket && state is QrcTransactionInternal.State.Failed) {
            onCancelSession(old.session.id)
        }

        // FetchingResult has already left HasSocket, so the session cancellation for failures
        // reached from there is handled separately.
        if (old is QrcTransactionInternal.State.FetchingResult && state is QrcTransactionInternal.State.Failed) {
            onCancelSession(old.session.id)
        }
    }

    // The when has no else branch and is used as a value, so the compiler requires a branch for
    // every State subtype. Each branch resolves to the overload for the smart-cast type.
    private fun reduce(state: QrcTransactionInternal.State, action: QrcTransactionInternal.Action): QrcTransactionInternal.State = when (state) {
        is QrcTransactionInternal.State.Initial -> reduce(state, action)
        is QrcTransactionInternal.State.FetchingUrl -> reduce(state, action)
        is QrcTransactionInternal.State.HasSocket.Connecting -> reduce(state, action)
        is QrcTransactionInternal.State.HasSocket.Subscribing -> reduce(state, action)
        is QrcTransactionInternal.State.HasSocket.Subscribed -> reduce(state, action)
        is QrcTransactionInternal.State.HasSocket.Scanned -> reduce(state, action)
        is QrcTransactionInternal.State.HasSocket.Processed -> reduce(state, action)
        is QrcTransactionInternal.State.FetchingResult -> reduce(state, action)
        is QrcTransactionInternal.State.Completed -> reduce(state, action)
        is QrcTransactionInternal.State.Failed -> reduce(state, action)
    }

    // Only Start and Cancel do anything here. NotAuthenticated and socket or request actions that
    // arrive before Start are ignored. Start checks the checkout amount with the validator. Ok
    // moves to FetchingUrl, which triggers session creation, and any other result becomes Failed
    // with the converted reason.
    private fun reduce(state: QrcTransactionInternal.State.Initial, action: QrcTransactionInternal.Action) = if (action is QrcTransactionInternal.Action.Start) {
        val validationResult = validator.validate(info.checkout.amount)
        if (validationResult is PaymentTypeValidator.Result.Ok) {
            QrcTransactionInternal.State.FetchingUrl
        } else {
            QrcTransactionInternal.State.Failed(info.id, validationResult.toQrcTransactionFailureReason())
        }
    } else if (action is QrcTransactionInternal.Action.Cancel) {
        QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
    } else {
        state
    }

    // SessionCreated is the only success. It builds Connecting with a new socket, and entering
    // that state makes onMutate start the socket. Every other service result maps to a specific
    // failure reason. For example, both InvalidInputFormat and MerchantNotFound become
    // TechnicalError.
    private fun reduce(state: QrcTransactionInternal.State.FetchingUrl, action: QrcTransactionInternal.Action) = when (action) {
        is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
        is QrcTransactionInternal.Action.CreateSessionRequest.Error -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
        is QrcTransactionInternal.Action.CreateSessionRequest.LocationFetchFail -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.LocationFetchFailed)
        is QrcTransactionInternal.Action.CreateSessionRequest.Result -> when (action.result) {
            is QrcCreateInStoreSessionResult.SessionCreated -> QrcTransactionInternal.State.HasSocket.Connecting(action.result.session, createSocket())
            is QrcCreateInStoreSessionResult.InvalidInputFormat -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
            is QrcCreateInStoreSessionResult.ActivationNotCompleted -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.ActivationNotCompleted)
            is QrcCreateInStoreSessionResult.MerchantNotFound -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
            is QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.FeatureNotEnabled)
            // Matched by equality rather than by an is type check, unlike the neighbouring
            // branches.
            QrcCreateInStoreSessionResult.NoProductName -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.ProductWithoutDescription)
            is QrcCreateInStoreSessionResult.SellerDataError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.SellerDataError)
            is QrcCreateInStoreSessionResult.BackendError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.BackendError)
        }
        is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
        else -> state
    }

    // Only Ready advances. A Closed or any Event arriving before Ready fails as TechnicalError,
    // while the later socket states report Closed as NetworkError.
    private fun reduce(state: QrcTransactionInternal.State.HasSocket.Connecting, action: QrcTransactionInternal.Action) = when (action) {
        is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
        is QrcTransactionInternal.Action.SocketStateChanged.Ready -> QrcTransactionInternal.State.HasSocket.Subscribing(state.session, state.socket)
        is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
        is QrcTransactionInternal.Action.SocketStateChanged.Event -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
        is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
        else -> state
    }

    // Server events may skip steps. A Completed received while still Subscribing goes straight to
    // FetchingResult with its ack. An Error event's type is converted into the failure reason.
    private fun reduce(state: QrcTransactionInternal.State.HasSocket.Subscribing, action: QrcTransactionInternal.Action) = when (action) {
        is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
        is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
        is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (action.event) {
            is QrcSocket.EventIn.Subscribed -> QrcTransactionInternal.State.HasSocket.Subscribed(state.session, state.socket)
            is QrcSocket.EventIn.Scanned -> QrcTransactionInternal.State.HasSocket.Scanned(state.session, state.socket)
            is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(state.session, state.socket)
            is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, state.session)
            is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
        }
        is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
        else -> state
    }

    // Progress only moves forward. A repeated Subscribed returns the current state, and later
    // events advance exactly as they do from Subscribing.
    private fun reduce(state: QrcTransactionInternal.State.HasSocket.Subscribed, action: QrcTransactionInternal.Action) = when (action) {
        is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
        is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
        is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (action.event) {
            is QrcSocket.EventIn.Subscribed -> state
            is QrcSocket.EventIn.Scanned -> QrcTransactionInternal.State.HasSocket.Scanned(state.session, state.socket)
            is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(state.session, state.socket)
            is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, state.session)
            is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
        }
        is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
        else -> state
    }

    // Subscribed and Scanned both return the current state, so a late or duplicate event never
    // moves the transaction back to an earlier step.
    private fun reduce(state: QrcTransactionInternal.State.HasSocket.Scanned, action: QrcTransactionInternal.Action) = when (action) {
        is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
        is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
        is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (action.event) {
            is QrcSocket.EventIn.Subscribed -> state
            is QrcSocket.EventIn.Scanned -> state
            is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(state.session, state.socket)
            is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, state.session)
            is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
        }
        is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.CancelledByMerchant)
        else -> state
    }

    // Every event except Completed and Error leaves Processed as it is. Completed carries the ack
    // to FetchingResult, which makes onMutate stop the socket and request the session result.
    private fun reduce(state: QrcTransactionInternal.State.HasSocket.Processed, action: QrcTransactionInternal.Action) = when (action) {
        is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
        is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
        is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (action.event) {
            is QrcSocket.EventIn.Subscribed -> state
            is QrcSocket.EventIn.Scanned -> state
            is QrcSocket.EventIn.Processed -> state
            is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(action.event.ack, state.session)
            is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, action.event.type.toFailureReason())
        }
        // Once processed, the transaction can no longer be cancelled
        is QrcTransactionInternal.Action.Cancel -> state
        else -> state
    }

    // Reached only from a socket Completed event, and no socket is held any more. Only a Completed
    // service result yields the terminal Completed state with its payment. Every failure branch
    // here makes onMutate cancel the session.
    private fun reduce(state: QrcTransactionInternal.State.FetchingResult, action: QrcTransactionInternal.Action) = when (action) {
        is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NotAuthenticated)
        is QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Error -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.NetworkError)
        is QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Result -> when (action.result) {
            is QrcGetInStoreSessionResult.Completed -> QrcTransactionInternal.State.Completed(info.id, action.result.payment)
            is QrcGetInStoreSessionResult.NotFound -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.TechnicalError)
            is QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.FeatureNotEnabled)
            is QrcGetInStoreSessionResult.SellerDataError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.SellerDataError)
            is QrcGetInStoreSessionResult.BackendError -> QrcTransactionInternal.State.Failed(info.id, QrcTransactionFailureReason.BackendError)
        }
        // The payment is already completed, cancellation is ignored
        is QrcTransactionInternal.Action.Cancel -> state
        else -> state
    }

    // Terminal state: every action returns the same instance, so onMutate fires no further
    // effects.
    private fun reduce(state: QrcTransactionInternal.State.Completed, action: QrcTransactionInternal.Action) = state

    // Terminal state. Cancels and late socket or service results are all ignored once the
    // transaction has failed.
    private fun reduce(state: QrcTransactionInternal.State.Failed, action: QrcTransactionInternal.Action) = state
}
