/*
 * Drives a device's current state object from one queue of POS, device, internal-transition and
 * stop messages, consumed by run() while other threads enqueue. For each message the state handles
 * it and any event it produces goes to the listener. If the state asks for a transition, its
 * follow-up messages are queued and the next state is popped and initialised. Failures become
 * ErrorPoiEvents: a broken channel stops the loop, and other errors move to the state's error
 * state. With no state set, each message raises a PoiLibFailureException.
 */
package com.valrefen.poilib.flow;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeoutException;

public class DeviceStateMachine<TDeviceMessage> {

    private DeviceState<TDeviceMessage> state;
    private Logger logger = null;
    /**
     * Starts true and is cleared on the first broken-channel error, so repeated disconnect errors
     * are only logged.
     */
    private boolean isConnected = true;

    private enum MessageType{POS, DEVICE, INTERNAL_TRANSITION, STOP}

    private final DeviceContext deviceContext;
    private final PoiEventListener channel;
    /**
     * Double-ended so that transition messages can jump ahead of queued POS and device messages.
     */
    private final LinkedBlockingDeque<Message> messages;
    /**
     * run() holds this lock for its whole lifetime, so setState from another thread blocks until
     * run() returns.
     */
    private final Object lock;
    private volatile boolean isRunning;

    public DeviceStateMachine(DeviceContext deviceContext, PoiEventListener channel) {
        this.deviceContext = deviceContext;
        this.channel = channel;
        this.messages = new LinkedBlockingDeque<>();
        this.lock = new Object();
        this.isRunning = false;
    }

    public void addDeviceMessage(TDeviceMessage message) {
        messages.add(new Message(message, MessageType.DEVICE));
    }

    public void addPosMessage(PosRequestMessage message) {
        messages.add(new Message(message, MessageType.POS));
    }

    public void setState(DeviceState<TDeviceMessage> state) {
        synchronized (lock) {
            this.state = state;
        }
    }

    /**
     * Looks ahead without popping: a state with a pending transition reports its next state.
     */
    public DeviceState<TDeviceMessage> getState() {
        if (state.requiresTransition()){
            return state.getNextState();
        } else {
            return state;
        }
    }

    /**
     * isRunning is cleared before the STOP message is queued, so when take() returns STOP the loop
     * check already sees false.
     */
    public void stop() {
        isRunning = false;
        // Wakes run() if it is blocked waiting for a message.
        messages.add(new Message(null, MessageType.STOP));
    }

    public void run() {
        synchronized (lock) {
            isRunning = true;
            // Each pass handles one message. Exceptions are caught per message, so the loop keeps
            // running until stop() or a broken channel clears isRunning.
            while (isRunning) {
                try {
                    runMessageLoop();
                } catch (PoiLibFailureException e) {
                    handlePoiLibFailureException(e);
                } catch (InterruptedException e) {
                    // Treat an interrupt as a disconnect
                    handlePoiLibFailureException(new PoiLibFailureException(
                            "The system has revoked FCC resources, disconnecting device.",
                            ErrorCodes.CHANNEL_BROKEN, e));
                    // take() clears the interrupt flag when it throws, so the flag is set again
                    // for code running after run().
                    Thread.currentThread().interrupt();
                } catch (TimeoutException e) {
                    this.channel.onEvent(new ErrorPoiEvent("Timeout", ErrorCodes.OPERATION_TIMEOUT, e,
                            deviceContext.requiresHostReversal(), deviceContext.getInteracData()));
                    // Timeouts and unexpected exceptions switch to the error state and run its
                    // init(), whose own exceptions are only logged.
                    state = state.getErrorState();
                    runStateInit();
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "Unknown - No message provided.";
                    }
                    this.channel.onEvent(new ErrorPoiEvent(message, ErrorCodes.UNKNOWN_ERROR, e,
                            deviceContext.requiresHostReversal(), deviceContext.getInteracData()));
                    state = state.getErrorState();
                    runStateInit();
                }
            }
        }
    }

    void handlePoiLibFailureException(final PoiLibFailureException e){
        final ErrorPoiEvent event = ErrorPoiEvent.fromPoiLibFailure(e,
                deviceContext.requiresHostReversal(), deviceContext.getInteracData());

        // A broken-channel error after the device is already marked disconnected is at most
        // logged, and is not sent to the listener again.
        if (!this.isConnected && event.getErrorCode() == ErrorCodes.CHANNEL_BROKEN) {
            if(logger != null){
                // Do not spam the console with these messages or log
                // to listener.
                logger.w("Device disconnect message ignored"
                        + " because device is already disconnected: "
                        + e.getMessage());
            }
        } else {
            this.channel.onEvent(event);
            if (event.getErrorCode() == ErrorCodes.CHANNEL_BROKEN) {
                // When the device is disconnected, stop the thread.
                isRunning = false;
                isConnected = false;
                // Notify the device context
                deviceContext.onDeviceRemoved();
            } else {
                state = state.getErrorState();
                runStateInit();
            }
        }
    }

    private void runStateInit(){
        try{
            state.init();
        }catch(Exception e){
            // Do not allow exceptions thrown in the state init()
            // to propagate
            if(logger != null){
                logger.e("Error on state init()!", e);
            }
        }
    }

    protected void runMessageLoop() throws Exception {
        // Blocks until a message arrives; the InterruptedException it may throw is handled in
        // run().
        Message message = messages.take();
        if (message.getType() == MessageType.STOP) {
            return;
        }
        if (this.state != null) {
            switch (message.getType()) {

                case POS:
                // Internal transitions reach the state through the same handler as POS requests.
                case INTERNAL_TRANSITION:
                    state.handlePosMessage(message.<PosRequestMessage>getValue());
                    break;
                case DEVICE:
                    state.handleDeviceMessage(message.<TDeviceMessage>getValue());
                    break;
                default:
                    break;
            }

            final PoiEvent event = state.getEvent();
            if (event != null) {
                channel.onEvent(event);
            }

            if (state.requiresTransition()) {
                final PosRequestMessage nextRequest = state.getPosRequestMessageForNextState();
                final TDeviceMessage nextDeviceMessage = state.getDeviceMessageForNextState();
                if (nextRequest != null) {
                    if (state.shouldAddMessageFirst()) {
                        messages.addFirst(new Message(nextRequest, MessageType.INTERNAL_TRANSITION));
                    } else {
                        messages.add(new Message(nextRequest, MessageType.INTERNAL_TRANSITION));
                    }
                }
                if (nextDeviceMessage != null) {
                    // Example: if both follow-up messages exist and shouldAddMessageFirst is true,
                    // the device message is added to the front last. The queue then runs device
                    // message, POS request, then older messages.
                    messages.addFirst(new Message(nextDeviceMessage, MessageType.DEVICE));
                }
                state = state.popNextState();
                // Unlike runStateInit, an exception here reaches run(), which then moves to the
                // error state.
                state.init();
            }
        } else {
            throw new PoiLibFailureException("Cannot run since we have no state attached!");
        }
    }

    public void setLogger(final Logger logger){
        this.logger = logger;
    }

    private class Message {
        private final Object message;
        private final MessageType type;

        public Message(Object message, MessageType type) {
            this.message = message;
            this.type = type;
        }

        public MessageType getType() {
            return type;
        }

        /**
         * Unchecked cast: a mismatched type surfaces as a ClassCastException where the caller uses
         * the value.
         */
        public <T> T getValue() {
            return (T)this.message;
        }
    }
}
