/*
 * Configures the device for EMV contact and contactless payments. Both config strings are parsed
 * when the state is built. An EMV_CONFIG request writes a generated EMVCONFIG.XML through the
 * inherited file-write flow. After that, a fixed chain runs in which each device reply triggers
 * the next request: clear AIDs, contact and contactless settings, public keys one by one, UI,
 * contactless options, then Visa and Amex data. Status makes sure fileComplete moves on only after
 * that write, publicKeyId is the cursor over the keys, and the final Amex reply emits completion
 * and switches to the online or offline state.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.chip.EmvUkClessData
import com.valrefen.poilib.chip.EmvUkContactData
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.ram.EmvConfigData
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamStatus

class EmvConfigState(
    context: RamContext,
    deviceOnline: Boolean,
    clessConfigString: String,
    contactConfigString: String
) : FileWriteState(context, deviceOnline) {
    /**
     * These initializers run at construction, so any parse failure surfaces when the state is
     * created rather than when EMV_CONFIG arrives.
     */
    private val clessConfig: EmvUkClessData = EmvConfigData.parseEmvClessConfig(clessConfigString)
    private val contactConfig: EmvUkContactData = EmvConfigData.parseEmvContactConfig(contactConfigString)

    // AID configs keyed by their AID (tag 9F06)
    private val clessAids = clessConfig.terminalAidConfigs.associateByTo(HashMap<String, TerminalBaseConfig>()) { it[0x9F06L] }
    private val contactAids = contactConfig.terminalAidConfigs.associateByTo(HashMap<String, TerminalBaseConfig>()) { it[0x9F06L] }
    private val publicKeyData = contactConfig.terminalCpaKeyConfigs
    /**
     * Index of the next entry in publicKeyData to submit; only submittedPublicKey advances it.
     */
    private var publicKeyId = 0

    /**
     * INACTIVE until EMV_CONFIG arrives, WAIT_FOR_CONFIG_WRITE while the XML file is written,
     * WAIT_FOR_DEVICE_CONFIG during the device message chain.
     */
    private enum class Status {
        INACTIVE,
        WAIT_FOR_CONFIG_WRITE,
        WAIT_FOR_DEVICE_CONFIG
    }

    private var status = Status.INACTIVE

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        if (posMessage.type == PosRequestMessageType.EMV_CONFIG) {
            // Set before the write starts so that fileComplete finds WAIT_FOR_CONFIG_WRITE and
            // does not throw.
            status = Status.WAIT_FOR_CONFIG_WRITE
            // The parsed XML config is kept on the shared context as well as being serialised into
            // the file written next.
            context.configData = EmvConfigData.parseEmvXmlConfig(contactConfig, clessConfig)
            writeEmvConfigFile("EMVCONFIG.XML", EmvConfigData.configDataString(context.configData))
        } else {
            super.handlePosMessage(posMessage)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        if (deviceMessage !is RamMessage.DataFileCommand.WriteDataBlock) {
            logDeviceMessage(deviceMessage, "N/A")
        }
        // Each branch handles the device's reply to the previous request and sends the next one;
        // replies checked through didMessageSucceed stop the chain on a RamError.
        when (deviceMessage) {
            is RamMessage.Emv.ClearAIDList -> {
                didMessageSucceed(deviceMessage) {
                    context.writeMessage(RamMessage.Emv.SetEmvContact(contactConfig))
                }
            }
            is RamMessage.Emv.SetEmvContact -> {
                didMessageSucceed(deviceMessage) {
                    context.writeMessage(
                        RamMessage.Emv.SetEmvCless(
                            contactAids,
                            clessAids,
                            contactConfig,
                            clessConfig
                        )
                    )
                }
            }
            is RamMessage.Emv.SetEmvCless -> {
                didMessageSucceed(deviceMessage) {
                    context.writeMessage(RamMessage.Emv.ClearPublicKeys)
                }
            }
            is RamMessage.Emv.ClearPublicKeys,
            is RamMessage.Emv.SubmitPublicKey -> {
                didMessageSucceed(deviceMessage) {
                    submittedPublicKey()
                }
            }
            is RamMessage.Emv.ConfigureUi -> {
                context.writeMessage(RamMessage.Emv.SetClessOptions(2000))
            }
            is RamMessage.Emv.SetClessOptions -> {
                context.writeMessage(RamMessage.Emv.ClearPaymentSystemSpecificData)
            }
            is RamMessage.Emv.ClearPaymentSystemSpecificData -> {
                // The contactless config must hold AID A0000000031010 or the !! throws; the
                // contact entry for the same AID may be missing and is then passed as null.
                val visaAid = clessAids["A0000000031010"]!!
                val visaAntiJam = contactAids["A0000000031010"]
                context.writeMessage(
                    RamMessage.Emv.SetPaymentSystemSpecificData.Visa(
                        visaAid,
                        clessConfig.terminalGeneralConfig,
                        visaAntiJam,
                        contactConfig.terminalGeneralConfig
                    )
                )
            }
            is RamMessage.Emv.SetPaymentSystemSpecificData.Visa -> {
                context.writeMessage(RamMessage.Emv.SetPaymentSystemSpecificData.Amex())
            }
            is RamMessage.Emv.SetPaymentSystemSpecificData.Amex -> {
                configComplete()
            }
            else -> super.handleDeviceMessage(deviceMessage)
        }
    }

    /**
     * With two keys, ClearPublicKeys sends key 0 (id becomes 1) and the first SubmitPublicKey
     * reply sends key 1 (id becomes 2). The next reply finds 2 not below 2 and sends ConfigureUi.
     * With no keys, ConfigureUi follows ClearPublicKeys directly.
     */
    private fun submittedPublicKey() {
        if (publicKeyId < publicKeyData.size) {
            val cpaKey = publicKeyData[publicKeyId++]
            val rid = cpaKey[0x9F06L]
            val capkIndex = cpaKey[0x9F22L]
            val modulus = cpaKey[0x9F8123L]
            // Only the value "03" maps to 0x03; any other value, or a missing tag, gives 0xFF.
            val algorithmIndex = if (cpaKey[0x9F8122L] == "03") 0x03 else 0xFF
            val exponent = cpaKey[0x9F8121L]
            // A key that lacks its RID, index, modulus or exponent tag throws here through !!.
            context.writeMessage(
                RamMessage.Emv.SubmitPublicKey(
                    rid!!,
                    capkIndex!!,
                    modulus!!,
                    algorithmIndex,
                    exponent!!
                )
            )
        } else {
            context.writeMessage(
                RamMessage.Emv.ConfigureUi(
                    "en",
                    arrayOf("en")
                )
            )
        }
    }

    private fun writeEmvConfigFile(filename: String, fileContents: String) {
        // toByteArray encodes as UTF-8, and the request is given the byte count, so multi-byte
        // characters are measured correctly.
        val configBytes = fileContents.toByteArray()
        val emvFileRequest =
            FileWriteRequest(filename, configBytes.inputStream(), configBytes.size.toLong(), hashMapOf())
        startWriteRequest(emvFileRequest)
    }

    /**
     * On a RamError the error message and code become an ErrorPoiEvent and the continuation is
     * skipped, so the configuration chain halts at that step.
     */
    private fun didMessageSucceed(message: RamMessage, ifMessageSucceeded: () -> Unit) {
        val messageStatus = message.messageStatus
        if (messageStatus is RamStatus.RamError) {
            setEvent(ErrorPoiEvent(messageStatus.message, messageStatus.errorCode))
        } else {
            ifMessageSucceeded()
        }
    }

    /**
     * Moves from the file write into the device chain; in any status other than
     * WAIT_FOR_CONFIG_WRITE it throws a plain Exception.
     */
    override fun fileComplete() {
        when (status) {
            Status.WAIT_FOR_CONFIG_WRITE -> {
                status = Status.WAIT_FOR_DEVICE_CONFIG
                context.writeMessage(RamMessage.Emv.ClearAIDList)
            }
            else -> {
                throw Exception()
            }
        }
    }

    private fun configComplete() {
        val onOffline = if (deviceOnline) {
            "online"
        } else {
            "offline"
        }
        context.logger.d("Returning to $onOffline state!")

        // The completion event carries no data; the next state then depends only on deviceOnline.
        setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.SET_CONFIG_COMPLETE, null))
        if (deviceOnline) {
            setNextState(OnlineState(context))
        } else {
            setNextState(OfflineState(context, false, false))
        }
    }
}
