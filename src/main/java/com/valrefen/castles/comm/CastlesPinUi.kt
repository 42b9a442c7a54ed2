package com.valrefen.castles.comm

import CTOS.CtEMVCL
import CTOS.CtKMS2Callback
import CTOS.CtKMS2Dukpt
import CTOS.CtKMS2Exception
import CTOS.emv.EMVOnlinePinData

import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.valrefen.castles.CastlesEMVEvent
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.CastlesPinData
import com.valrefen.castles.EloHelper
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.libraries.PinUi
import com.valrefen.castles.ui.CastlesFragmentFactory
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.util.Hex

import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.runBlocking

class CastlesPinUi(
        private val deviceMsgListener: CastlesMessageReceivedListener,
        private val getActivity: () -> FragmentActivity?,
        private val emvEvent: CastlesEMVEvent,
        private val eloHelper: EloHelper,
        private val emvcl: CtEMVCL,
        private val fragmentFactory: CastlesFragmentFactory,
        private val hasReceivedContactCardData: NonNullAnyShim<Boolean>,
        private val isCardInserted: () -> Boolean,
        private val isPinInvalid: NonNullAnyShim<Boolean>,
        private val soundGenerator: SoundGenerator,
        private val logger: Logger,
        private val castlesFactory: CastlesFactory,
        private val showVirtualKeyboard: Boolean,
        private val orientationManager: OrientationManager,
        private val casltesConfigManager: CastlesConfigManager,
) : PinUi {
    companion object {
        private const val CONTACT_PIN_CANCEL_CARD_REMOVED = 1
        private const val ONE_SEC_MS = 1000L
    }

    var progressListener: PoiDeviceProgressListener? = null

    private val pinKeyListener: CtKMS2Callback = object : CtKMS2Callback() {
        // Time of the last card-inserted check, so we don't check too often.
        private var lastInsertCheck = Date()

        // override the onGetDigit() method to get the digits
        override fun onGetDigit(qtyDigits: Byte) {
            logger.d("qtyDigits: $qtyDigits, OnGetPINDigit.")

            val pinDialog = emvEvent.pinDialog
            if (pinDialog != null) {
                pinDialog.showDigits(qtyDigits.toInt())
            } else {
                logger.e("getPin: PIN DIALOG IS NULL")
            }

            // The key sound is played only on Elo devices.
            if (eloHelper.isEloDevice) {
                soundGenerator.soundOk()
            }
        }

        /**
         * Cancel the pin if the card has been removed.
         */
        override fun testCancel(): Int {
            // Only a PIN that follows contact card data is cancelled on removal; any other PIN
            // entry goes straight to the default below.
            if (hasReceivedContactCardData.invoke()) {
                val date = Date()
                val difference = date.time - lastInsertCheck.time

                // The card check runs at most once per second, timed from the last check or from
                // when this callback was created. With polls at 0, 400 and 1000 ms after a check,
                // only the 1000 ms poll calls isCardInserted().
                if (difference >= ONE_SEC_MS) {
                    val stillInserted = isCardInserted()
                    lastInsertCheck = date
                    if (!stillInserted) {
                        // A non-zero result cancels the PIN entry; callers map the resulting
                        // exception codes in getPin.
                        return CONTACT_PIN_CANCEL_CARD_REMOVED
                    }
                }
            }

            return super.testCancel()
        }
    }

    /**
     * Builds the UI of the Virtual Pinpad.
     * This must be done before the actual pin entry. The returned array is used for
     * virtual keyboard button locations within the UI.
     */
    override fun showVirtualPin(): Array<IntArray>? {
        // This blocks the calling thread until the UI is built. It returns null when there is no
        // activity or fragment manager.
        return runBlocking {
            getActivity()?.supportFragmentManager?.let { fm ->
                // Build the UI for the virtual PIN...
                val homes = buildPinUi(fm)
                // Button positions are read before the wait for the fragment to become visible.
                val attributes = getButtonAttributes(homes)
                waitForFragment(fm)

                attributes
            }
        }
    }

    /**
     * Shows the PIN pad, reads the PIN through DUKPT and reports
     * the encrypted PIN block and KSN.
     */
    override fun getPin(onlinePinData: EMVOnlinePinData) {
        progressListener?.onProgressMessage(PoiDeviceProgressMessage.WAITING_FOR_PIN_ENTRY)
        logger.d("getPin() ****")

        // Initialize DUKPT
        val dukptKey = castlesFactory.ctKMS2Dukpt
        // A failure here is only logged, and PIN entry is still attempted below.
        try {
            dukptKey.selectKey(49153, casltesConfigManager.get().pinKeyIndexInt)
            dukptKey.setCipherMethod(1)
            dukptKey.setPinInfo(0, 12, 4)
            dukptKey.setPinControl(0, 60, 20)

            dukptKey.setCallback(pinKeyListener)
            dukptKey.setTapbehavior(1)
        } catch (ex: Exception) {
            logger.e("DUKPT key PIN info Setting Fail", ex)
        }

        try {
            // On ELO devices, sleep before showing the PIN pad.
            eloHelper.doEloSleepForPin()
            setupPinPad(dukptKey)

            onlinePinData.pin = dukptKey.outpuData
            // Fixed at 8, so the hex block below covers the first 8 bytes of the output, which is
            // 16 hex characters. The KSN is encoded in full.
            onlinePinData.pinLen = 8
            onlinePinData.version = 1
            onlinePinData.isOnlinePinRquired = true
            val pinBlock = Hex.encode(dukptKey.outpuData, 0, onlinePinData.pinLen)
            val ksn = Hex.encode(dukptKey.ksn, 0, dukptKey.ksn.size)

            val pinData = CastlesPinData(pinBlock, ksn)

            deviceMsgListener.messageReceived(CastlesMessage.GotPinData(pinData))

        } catch (ex: CtKMS2Exception) {
            logger.e("DUKPT Key startVirtualPin Fail", ex)
            // Other error codes are only logged, and no message reaches the listener.
            when (ex.errorCode) {
                // No activity handle
                10497 -> {
                    emvcl.cancelTransaction()
                    deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
                }

                // PIN entry cancelled
                10511, 10512 -> {
                    emvcl.cancelTransaction()
                    deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
                }
            }
        } catch (ex: Exception) {
            logger.e("DUKPT key startVirtualPin Fail", ex)
        }
    }

    private fun setupPinPad(dukptKey: CtKMS2Dukpt) {
        val attributes = showVirtualPin()
        if (attributes == null) {
            // Activity not there, so pin ui cannot happen in the app.
            emvcl.cancelTransaction()
            deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
            throw IllegalStateException("No activity available for PIN entry")
        } else {
            if (showVirtualKeyboard) {
                val virtualPin = castlesFactory.ctKMS2VirtualPINPad

                // Set the (x, y, width, height) and value of each virtual PIN pad key
                // from the button attributes.

                val VKBDs = arrayOf(
                        virtualPin.VKBD_0, virtualPin.VKBD_1, virtualPin.VKBD_2,
                        virtualPin.VKBD_3, virtualPin.VKBD_4, virtualPin.VKBD_5,
                        virtualPin.VKBD_6, virtualPin.VKBD_7, virtualPin.VKBD_8,
                        virtualPin.VKBD_9, virtualPin.VKBD_10, virtualPin.VKBD_11,
                        virtualPin.VKBD_12, virtualPin.VKBD_13, virtualPin.VKBD_14,
                        virtualPin.VKBD_15
                )

                var vkbdIndex = 0
                var attrIndex = 0
                // Rows store right and bottom edges, so subtracting the left and top edges gives
                // the size back. A row [100, 200, 180, 260, 55] becomes x 100, y 200, width 80,
                // height 60, value 55.
                while (vkbdIndex < 16) {
                    VKBDs[vkbdIndex].x = attributes[attrIndex][0]
                    VKBDs[vkbdIndex].y = attributes[attrIndex][1]
                    VKBDs[vkbdIndex].width =
                            attributes[attrIndex][2] - attributes[attrIndex][0]
                    VKBDs[vkbdIndex].height =
                            attributes[attrIndex][3] - attributes[attrIndex][1]
                    VKBDs[vkbdIndex].value = attributes[attrIndex][4].toByte()
                    vkbdIndex++
                    attrIndex++
                }

                dukptKey.startVirtualPin(virtualPin)
            } else {
                dukptKey.getPinFromKbd()
            }
        }
    }

    /**
     * This is called when the pin entry is complete. Dismisses the PIN dialog
     * and unlocks the screen orientation.
     */
    override fun getPinComplete() {
        // The reference is cleared after dismissing, so later digit callbacks log a null dialog
        // instead of touching a closed one.
        emvEvent.pinDialog?.dismiss()
        emvEvent.pinDialog = null

        // This releases the lock taken in buildPinUi.
        orientationManager.unlock()
    }

    /**
     * Suspends until the Pinpad Fragment is visible.
     */
    private suspend fun waitForFragment(supportFragmentManager: FragmentManager) {
        var isVisible = false
        while (!isVisible) {
            // The tag must match the one passed to show() in buildPinUi.
            val found = supportFragmentManager.findFragmentByTag("PinpadFragment")
            val visible = found?.isVisible
            isVisible = (visible ?: false) == true
        }
    }

    /**
     * Gets the button attributes.
     */
    private suspend fun getButtonAttributes(views: Array<View>): Array<IntArray> {
        // Always 16 rows. Rows for absent views stay all zero, and more than 16 views would index
        // past the end.
        val buttonAttributes: Array<IntArray> = Array(16) { IntArray(5) }
        val array = IntArray(2)
        var count = 0
        views.forEach {
            val index = count++

            // Key value: the digit for 0-9, then 'A', 'R', 'C', and 'S' for the rest.
            buttonAttributes[index][4] = when (index) {
                12 -> 'C'.toInt()
                11 -> 'R'.toInt()
                10 -> 'A'.toInt()
                in 0..9 -> index.toString()[0].toInt()
                else -> 'S'.toInt()
            }

            var x: Int = 10
            var y: Int = 10
            var width: Int = 1
            var height: Int = 1

            // Only the first 13 views are measured. Index 13 and above get a 1x1 box at (10, 10),
            // so their row is [10, 10, 11, 11, 'S'].
            if (index <= 12) {
                it.getLocationOnScreen(array)
                x = array[0]
                y = array[1]
                width = it.width
                height = it.height
            }

            buttonAttributes[index][0] = x // xPos
            buttonAttributes[index][1] = y // yPos
            buttonAttributes[index][2] = x + width // right
            buttonAttributes[index][3] = y + height // bottom
        }

        return buttonAttributes
    }

    /**
     * Builds the ui for the pin dialog, which has our pin ui.
     * @return an array of views.
     */
    private suspend fun buildPinUi(supportFragmentManager: FragmentManager): Array<View> =
            suspendCoroutine { continuation ->
                // Lock the screen orientation while the PIN pad is shown.
                orientationManager.lock()

                val dialog = emvEvent
                val dialogFragment = fragmentFactory.getPinpadFragment(isPinInvalid.invoke())

                // The coroutine resumes only when this callback delivers the button views. If the
                // callback never fires, showVirtualPin stays blocked.
                dialogFragment.show(supportFragmentManager, "PinpadFragment") {
                    continuation.resume(it)
                }

                // The dialog is registered so that onGetDigit and getPinComplete can find it.
                dialog.pinDialog = dialogFragment
            }
}
