/*
 * Runs at most one manual card-entry session at a time and reports its outcome to the message
 * listener. showManualEntry claims a session UUID under a lock, then on the io dispatcher shows
 * the entry fragment on the main dispatcher, waits for input, dismisses the fragment and sends
 * either card data or UserCanceled. Orientation is locked while the fragment is shown. It is
 * unlocked only if releaseId reports that no other session now owns the id.
 */
package com.valrefen.castles.comm

import androidx.fragment.app.FragmentActivity

import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.ManualEntry
import com.valrefen.castles.ui.CastlesFragmentFactory
import com.valrefen.castles.ui.ManualEntryFragment
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiLibFailureException

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ManualEntryManager(
    private val getActivity: () -> FragmentActivity?,
    private val manualEntry: ManualEntry,
    private val deviceMsgListener: CastlesMessageReceivedListener,
    private val fragmentFactory: CastlesFragmentFactory,
    private val orientationManager: OrientationManager,
    private val coroutineDispatchers: CoroutineDispatchers = CastlesCoroutineDispatchers
) {
    fun showManualEntry(paymentOpts: PaymentOptions, isRawCardRead: Boolean = false) {
        // Throws PoiLibFailureException to the caller before any coroutine starts if a session is
        // already running.
        val sessionId = lockIdIfNotBusy()
        CoroutineScope(coroutineDispatchers.io).launch {
            val activity = getActivity()
            if (activity == null) {
                deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
                // Orientation was never locked on this path, and unlock does nothing when nothing
                // is locked.
                if (releaseId(sessionId)) orientationManager.unlock()
                return@launch
            }
            val manualEntryFragment = launchManualEntry(activity)
            // Any exception from takeInput yields null and is reported as UserCanceled rather than
            // propagated.
            val entry = try {
                manualEntry.takeInput(manualEntryFragment, paymentOpts.binMap, isRawCardRead)
            } catch (e: Exception) {
                null
            }
            manualEntryFragment.dismissView()
            deviceMsgListener.messageReceived(
                if (entry != null) {
                    CastlesMessage.GotCardData(entry)
                } else {
                    CastlesMessage.UserCanceled
                }
            )
            if (releaseId(sessionId)) orientationManager.unlock()
        }
    }

    /**
     * Suspends until the fragment's show callback runs. Orientation is locked before the fragment
     * is created.
     */
    private suspend fun launchManualEntry(activity: FragmentActivity): ManualEntryFragment =
        suspendCoroutine { cont ->
            orientationManager.lock()
            val manualEntryFragment = fragmentFactory.getManualEntryFragment()
            CoroutineScope(coroutineDispatchers.main).launch {
                manualEntryFragment.show(
                    activity.supportFragmentManager,
                    "ManualEntry"
                ) {
                    cont.resume(manualEntryFragment)
                }
            }
        }

    fun cancel() {
        // Only forwards the cancel while a session holds an id. The id is then cleared outside the
        // lock.
        if (id != null) {
            manualEntry.cancel()
        }
        id = null
    }

    private fun lockIdIfNotBusy(): UUID {
        synchronized(lock) {
            if (id != null) throw PoiLibFailureException("Manual Entry in progress!")
            id = UUID.randomUUID()
        }
        return id!!
    }

    private fun releaseId(sessionId: UUID): Boolean = synchronized(lock) {
        val current = id
        if (current == sessionId) id = null
        // True when this session still owns the id, or when cancel already cleared it. False when
        // a newer session took over, so that session's orientation lock is left in place.
        current == sessionId || current == null
    }

    private var id: UUID? = null
    private val lock = Object()
}
