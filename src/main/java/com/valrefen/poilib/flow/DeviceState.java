package com.valrefen.poilib.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;

/**
 * One state of a device state machine. It handles the messages given to it, may leave an event
 * for the POS, and names the state to go to next.
 */
public abstract class DeviceState<TDeviceMessage> {

    private PoiEvent event;
    private DeviceState<TDeviceMessage> nextState;
    private PosRequestMessage posRequestMessageForNextState;
    private TDeviceMessage deviceMessageForNextState;
    private boolean addMessageFirst;

    /**
     * Runs when the state machine enters this state.
     */
    protected void init() throws PoiLibFailureException {
    }

    protected abstract void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException;

    protected abstract void handleDeviceMessage(TDeviceMessage message) throws PoiLibFailureException;

    /**
     * @return the state to go to when handling a message fails
     */
    protected abstract DeviceState<TDeviceMessage> getErrorState();

    /**
     * @return the event left for the POS, once; a second call gives null
     */
    protected PoiEvent getEvent() {
        final PoiEvent result = event;
        event = null;
        return result;
    }

    protected void setEvent(final PoiEvent event) {
        this.event = event;
    }

    protected DeviceState<TDeviceMessage> getNextState() {
        return nextState;
    }

    protected void setNextState(final DeviceState<TDeviceMessage> nextState) {
        this.nextState = nextState;
    }

    boolean requiresTransition() {
        return nextState != null;
    }

    /**
     * @return the next state, which this state no longer names
     */
    DeviceState<TDeviceMessage> popNextState() {
        final DeviceState<TDeviceMessage> result = nextState;
        nextState = null;
        posRequestMessageForNextState = null;
        deviceMessageForNextState = null;
        addMessageFirst = false;
        return result;
    }

    /**
     * Queues the request again for the state this one moves to.
     */
    protected void passPosRequestMessageToNextState(final PosRequestMessage message) {
        passPosRequestMessageToNextState(message, false);
    }

    /**
     * @param addFirst whether the request goes before the requests already queued
     */
    protected void passPosRequestMessageToNextState(final PosRequestMessage message, final boolean addFirst) {
        posRequestMessageForNextState = message;
        addMessageFirst = addFirst;
    }

    /**
     * Hands the device message to the state this one moves to, before anything queued.
     */
    protected void passDeviceMessageToStartOfNextState(final TDeviceMessage message) {
        deviceMessageForNextState = message;
    }

    protected PosRequestMessage getPosRequestMessageForNextState() {
        return posRequestMessageForNextState;
    }

    protected TDeviceMessage getDeviceMessageForNextState() {
        return deviceMessageForNextState;
    }

    /**
     * @return whether the request for the next state goes before the queued ones
     */
    protected boolean shouldAddMessageFirst() {
        return addMessageFirst;
    }
}
