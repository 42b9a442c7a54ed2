package com.valrefen.upp.flow;

import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.KeyExchangeEvent;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.keys.SessionKeyCallbacks;
import com.valrefen.poilib.keys.SessionKeyManager;
import com.valrefen.poilib.keys.SessionKeyType;
import com.valrefen.poilib.util.Hex;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

/**
 * Interac MAC work for a payment, done by the device with the session keys: the MAC of the
 * authorization request (CALCULATE_MAC_FOR_REQUEST), and the check of the host's answer
 * (VERIFY_TRANSACTION_RESPONSE), which may load new working keys first. MAC asks the device for
 * the MAC of a hex block and is answered with '0' and the MAC; LOAD_KEY loads a working key
 * (key type digit, then the key) and is answered with '0'. When session keys are needed, the POS
 * is asked for a key exchange (KeyExchangeEvent) and its answer comes back through the driver's
 * loadKeys as an AUTHORIZATION request. The state then returns to the state it came from with a
 * request of returnType.
 */
class KeyExchangeState extends AbstractUppDeviceState implements SessionKeyCallbacks {
    private enum Status {
        INACTIVE,
        WAITING_FOR_KEYS,
        WAITING_FOR_REQUEST_MAC,
        WAITING_FOR_AUTHORIZATION,
        WAITING_FOR_SESSION_KEY_MANAGER
    }

    private final AbstractKeyExchangeState returnState;
    private final PosRequestMessageType returnType;
    private Status status = Status.INACTIVE;
    private PaymentData paymentData;
    private HostResponseData hostResponseData;

    KeyExchangeState(final UppContext context, final AbstractKeyExchangeState returnState,
                     final PosRequestMessageType returnType) {
        super(context);
        this.returnState = returnState;
        this.returnType = returnType;
    }

    private SessionKeyManager getSessionKeyManager() throws PoiLibFailureException {
        final SessionKeyManager sessionKeyManager = context.getSessionKeyManager();
        if (sessionKeyManager == null) {
            throw new PoiLibFailureException("Interac is not set up!", 3140);
        }
        return sessionKeyManager;
    }

    @Override
    protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case CALCULATE_MAC_FOR_REQUEST:
                paymentData = (PaymentData) message.getData();
                if (getSessionKeyManager().areKeysNeeded()) {
                    requestKeys();
                } else {
                    calculateRequestMac();
                }
                break;
            case VERIFY_TRANSACTION_RESPONSE:
                hostResponseData = (HostResponseData) message.getData();
                status = Status.WAITING_FOR_SESSION_KEY_MANAGER;
                final SessionKeyManager sessionKeyManager = getSessionKeyManager();
                sessionKeyManager.setSessionKeyEventCallbacks(this);
                sessionKeyManager.verifyTransactionResponseMac(hostResponseData, context.getInteracData());
                break;
            case AUTHORIZATION:
                if (status == Status.WAITING_FOR_KEYS) {
                    loadKeys((HostResponseData) message.getData());
                    return;
                }
                if (status != Status.WAITING_FOR_AUTHORIZATION) {
                    handleUnknownMessageEvent(message);
                    return;
                }
                context.setHostResponseData((HostResponseData) message.getData());
                returnWith(message.getData());
                break;
            default:
                super.handlePosMessage(message);
        }
    }

    @Override
    protected void handleDeviceMessage(final UppMessage message) throws PoiLibFailureException {
        if (message.getId() != UppMessageId.MAC && message.getId() != UppMessageId.LOAD_KEY) {
            context.getLogger().i("Ignoring device message during key exchange: " + message.getId().name());
            return;
        }
        final String data = message.getData().parseAsString(UppConstants.UPP_CHARSET);
        final boolean success = data.startsWith("0");
        if (status == Status.WAITING_FOR_REQUEST_MAC) {
            if (!success) {
                keyExchangeFailed("Device could not calculate the request MAC");
                return;
            }
            final InteracData interacData = context.getInteracData();
            if (interacData.keyData == null) {
                interacData.keyData = new KeyData();
            }
            interacData.keyData.setMac(data.substring(1));
            paymentData.setInteracData(interacData);
            setEvent(new AuthRequestEvent(paymentData));
            context.setHasInitiatedHostAuth(true);
            status = Status.WAITING_FOR_AUTHORIZATION;
        } else if (status == Status.WAITING_FOR_SESSION_KEY_MANAGER) {
            if (!success) {
                keyExchangeFailed("Device rejected the " + message.getId().name() + " request");
                return;
            }
            getSessionKeyManager().continueLoadKeys(message.getId() == UppMessageId.MAC ? data.substring(1) : null);
        }
    }

    private void calculateRequestMac() throws PoiLibFailureException {
        status = Status.WAITING_FOR_REQUEST_MAC;
        calculateMac(context.getHostSupport().getMacCalculator().getTransactionRequestMacBlock(context.getInteracData()));
    }

    /**
     * A failed key exchange (no answer) ends the Interac request with a key error.
     */
    private void loadKeys(final HostResponseData keyResponse) throws PoiLibFailureException {
        if (keyResponse == null) {
            keyExchangeFailed("Key exchange failed");
            return;
        }
        status = Status.WAITING_FOR_SESSION_KEY_MANAGER;
        final SessionKeyManager sessionKeyManager = getSessionKeyManager();
        sessionKeyManager.setSessionKeyEventCallbacks(this);
        sessionKeyManager.loadKeys(keyResponse);
    }

    private void returnWith(final Object data) {
        status = Status.INACTIVE;
        setNextState(returnState);
        passPosRequestMessageToNextState(new PosRequestMessage(returnType, data));
    }

    @Override
    public void calculateMac(final byte[] macBlock) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.MAC, new UppPayloadBuilder().add(Hex.encode(macBlock)).build());
    }

    @Override
    public void loadWorkingKey(final SessionKeyType keyType, final String key) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.LOAD_KEY,
                new UppPayloadBuilder().add(keyType.ordinal()).add(key).build());
    }

    /**
     * Asks the POS for a key exchange with the host.
     */
    @Override
    public void requestKeys() {
        status = Status.WAITING_FOR_KEYS;
        context.getHostSupport().beforeKeyExchange(context.getInteracData());
        setEvent(new KeyExchangeEvent(context.getInteracData()));
    }

    /**
     * With new keys, a pending request MAC is calculated; otherwise the state returns.
     */
    @Override
    public void keyExchangeComplete() {
        if (paymentData != null && hostResponseData == null) {
            try {
                calculateRequestMac();
            } catch (PoiLibFailureException e) {
                keyExchangeFailed(e.getMessage());
            }
        } else {
            returnWith(hostResponseData);
        }
    }

    @Override
    public void keyExchangeFailed(final String message) {
        returnState.setKeyError(message, 3139);
        returnWith(hostResponseData);
    }

    /**
     * A verified answer goes back to the return state as its AUTHORIZATION; a failed check is
     * recorded as a key error first.
     */
    @Override
    public void verifyComplete(final boolean success) {
        context.getInteracData().verifiedResponse = true;
        if (!success) {
            returnState.setKeyError("Host response MAC mismatch", 3139);
        }
        returnWith(hostResponseData);
    }
}
