/*
 * Configures value-added services on the device as a chain of request and reply steps. A VAS_SETUP
 * request stores the config and starts the chain; RBA devices first get a contactless mode write.
 * The chain then enables VAS, checks that reply, sets the mode, clears the merchant list and
 * writes the merchants one per reply, skipping Google merchants the device cannot take. Each
 * device reply runs the handler for the current status, which sends the next request and moves the
 * status on. The chain ends by resuming the given card read state with a VAS_SETUP request, and a
 * CANCEL instead sends a stop sequence whose reply is handed on as a cancel.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.vas.GoogleVasMerchant;
import com.valrefen.poilib.vas.VasMerchant;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.vas.VasDataHelper;

public class VasConfigState extends AbstractUppDeviceState
{
    /**
     * Each value names the reply awaited next. Replies are routed on this alone, and only the
     * enable-VAS reply has its data checked.
     */
    protected enum Status
    {
        INACTIVE,
        WAITING_FOR_VAS_CONFIG,
        WAITING_FOR_ENABLE_VAS,
        WAITING_FOR_DISABLE_VAS,
        WAITING_FOR_VAS_MODE_SET,
        WAITING_FOR_CLEAR_MERCHANT_LIST,
        WAITING_FOR_VAS_MERCHANT_SET
    }

    /**
     * Set from the VAS_SETUP request; supplies the VAS mode and the merchant list.
     */
    private VasSetupConfig                  config;
    /**
     * Position in the merchant list of the next merchant to write; it is advanced on each merchant
     * reply and each skip, and reset to 0 when the list is done.
     */
    private int                             vasMerchantsIndex         = 0;
    /**
     * Once a Google merchant has been written, later Google merchants are skipped on RBA devices.
     */
    private boolean                         hasRegisteredGoogleMerchant = false;
    /**
     * Set by setupVas, handleWaitingForVasConfig or disableVas before any device reply is
     * expected.
     */
    private Status                          status;
    /**
     * State resumed when setup finishes; it also receives the VAS_SETUP request again.
     */
    private final CardReadState returnState;

    VasConfigState(UppContext context, CardReadState returnState)
    {
        super(context);
        this.returnState = returnState;
    }

    @Override
    protected void handleDeviceMessage(UppMessage uppMessage) throws PoiLibFailureException
    {
        switch (status)
        {
            // On RBA devices this is the reply to the contactless mode write; the next step
            // enables VAS.
            case WAITING_FOR_VAS_CONFIG:
                handleWaitingForVasConfig();
                break;

            case WAITING_FOR_ENABLE_VAS:
                handleWaitingForEnableVas(uppMessage);
                break;

            case WAITING_FOR_VAS_MODE_SET:
                handleWaitingForVasModeSet();
                break;

            case WAITING_FOR_CLEAR_MERCHANT_LIST:
                handleWaitingForClearMerchantList();
                break;

            case WAITING_FOR_VAS_MERCHANT_SET:
                handleWaitingForVasMerchantSet();
                break;

            case WAITING_FOR_DISABLE_VAS:
                // After the stop sequence, the device reply turns into a CANCEL handled by the
                // base class.
                super.handlePosMessage(new PosRequestMessage(PosRequestMessageType.CANCEL));
                break;

            default:
                // Replies in INACTIVE status are logged and dropped.
                context.getLogger().i("Received device message in unready status: " + status.name());
        }
    }

    @Override
    protected void handlePosMessage(PosRequestMessage posRequestMessage) throws PoiLibFailureException
    {
        switch (posRequestMessage.getType())
        {
            case VAS_SETUP:
                this.config = (VasSetupConfig)posRequestMessage.getData();
                setupVas();
                break;

            case CANCEL:
                disableVas();
                break;

            default:
        }
    }

    private void setupVas() throws PoiLibFailureException {
        // RBA devices get the contactless mode value "9" first and wait for its reply; other
        // devices go straight to enabling VAS.
        if (context.isRbaDevice()) {
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(
                    new ConfigElementRequest(KnownConfigId.CONTACTLESS_MODE, "9")
            ));
            status = Status.WAITING_FOR_VAS_CONFIG;
        } else {
            handleWaitingForVasConfig();
        }
    }

    private void disableVas() throws PoiLibFailureException {
        // Status is set first so that the device's reply to this sequence is routed to the cancel
        // handling.
        status = Status.WAITING_FOR_DISABLE_VAS;
        if (context.isRbaDevice()) {
            // RBA devices pause, then send a soft reset stop and an offline message; other devices
            // send a soft reset that keeps the screen, then disable VAS.
            context.addDelay(1000);
            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD);
            context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
        } else {
            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
            context.writeMessage(UppMessageId.VAS, UppMessageConstants.DISABLE_VAS);
        }
    }

    private void handleWaitingForVasConfig() throws PoiLibFailureException {
        // VAS has to be specifically enabled first
        context.writeMessage(UppMessageId.VAS, UppMessageConstants.ENABLE_VAS);
        status = Status.WAITING_FOR_ENABLE_VAS;
    }

    private void handleWaitingForEnableVas(UppMessage uppMessage) throws PoiLibFailureException {
        // The first two data bytes of the reply must be '6' and '0'; any other reply fails with
        // code 3140 and stops the setup.
        if (uppMessage.getData().get(0) != '6' || uppMessage.getData().get(1) != '0')
        {
            throw new PoiLibFailureException("VAS Not Supported on this version of RBA/UPP!", 3140);
        }

        context.writeMessage(UppMessageId.VAS, VasDataHelper.getVasModePayload(config.vasMode));
        status = Status.WAITING_FOR_VAS_MODE_SET;
    }

    private void handleWaitingForVasModeSet() throws PoiLibFailureException {
        // The clear-list payload depends on whether the device is RBA or UPP.
        context.writeMessage(UppMessageId.VAS,
                context.isRbaDevice() ? UppMessageConstants.CLEAR_MERCHANT_LIST_RBA : UppMessageConstants.CLEAR_MERCHANT_LIST_UPP);
        status = Status.WAITING_FOR_CLEAR_MERCHANT_LIST;
    }

    private void handleWaitingForClearMerchantList() throws PoiLibFailureException {
        // write merchant list
        // looping exit is handled by handleWaitingForVasMerchantSet
        writeMerchantList();
    }

    private void handleWaitingForVasMerchantSet() throws PoiLibFailureException {
        // Moves past the merchant just acknowledged. With a list of two, index 0 is written, its
        // reply makes 1 and index 1 is written, and the next reply makes 2, which equals the size
        // and ends the list.
        vasMerchantsIndex++;
        // check to see if all merchants are set
        if (config == null || config.vasMerchantList == null || (vasMerchantsIndex == config.vasMerchantList.size())) {
            vasMerchantsIndex = 0;
            returnToCardReadState();
        } else {
            writeMerchantList();
        }
    }

    private void writeMerchantList() throws PoiLibFailureException {
        // get the merchant to add
        VasMerchant vasMerchant = getNextMerchant();
        // Null means no merchant is left to write, for example when the remaining entries were all
        // skipped Google merchants.
        if (vasMerchant == null) {
            vasMerchantsIndex = 0;
            returnToCardReadState();
        } else {
            if (vasMerchant instanceof GoogleVasMerchant) {
                hasRegisteredGoogleMerchant = true;
            }
            byte[] merchantBytes = VasDataHelper.createVasMerchantPayload(vasMerchant);
            context.writeMessage(UppMessageId.VAS, merchantBytes);
            status = Status.WAITING_FOR_VAS_MERCHANT_SET;
        }
    }

    /**
     * Skips recursively from the current index. On non-RBA devices every Google merchant is
     * skipped, and on RBA devices each one after the first written is skipped. Example on RBA with
     * [G1, A, G2]: G1 and A are written, and G2 moves the index to 3, which returns null.
     */
    private VasMerchant getNextMerchant() {
        VasMerchant vasMerchant;
        if (vasMerchantsIndex < config.vasMerchantList.size()) {
            vasMerchant = config.vasMerchantList.get(vasMerchantsIndex);
            if (vasMerchant instanceof GoogleVasMerchant) {
                if (context.isRbaDevice()) {
                    if (hasRegisteredGoogleMerchant) {
                        // skip Google VAS Merchants after setting 1
                        vasMerchantsIndex++;
                        context.getLogger().i("Skipping Google VAS Merchant: " + vasMerchant.getId() + " since the current device only supports registering 1 VAS merchant.");
                        vasMerchant = getNextMerchant();
                    }
                } else {
                    // skip Google VAS Merchants for UPP devices
                    vasMerchantsIndex++;
                    context.getLogger().i("Skipping Google VAS Merchant: " + vasMerchant.getId() + " since the current device does not support Google VAS.");
                    vasMerchant = getNextMerchant();
                }
            }
        } else {
            vasMerchant = null;
        }
        return vasMerchant;
    }

    /**
     * Clearing the status makes stray replies be logged and dropped; the return state then
     * receives VAS_SETUP so the card read can continue.
     */
    private void returnToCardReadState()
    {
        status = Status.INACTIVE;
        setNextState(returnState);
        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.VAS_SETUP));
    }
}
