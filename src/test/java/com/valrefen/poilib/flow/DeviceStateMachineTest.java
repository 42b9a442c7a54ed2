/*
 * Drives DeviceStateMachine with two test states. A closed state raises a failure with code 8004
 * on any POS message other than OPEN_LANE; on OPEN_LANE it sets an event and moves to its open
 * state. Messages are queued with addPosMessage or addDeviceMessage and are handled by the current
 * state when runMessageLoop or run is called. The tests check that an event is sent once, that the
 * next state's init runs, that a failure is reported once through the context, and that stop ends
 * a run waiting for messages.
 */
package com.valrefen.poilib.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DeviceStateMachineTest {

    /**
     * Every event the machine sends, collected through events::add.
     */
    private final List<PoiEvent> events = new ArrayList<>();
    /**
     * Set by the context's onDeviceRemoved, so the tests can see whether failure handling called
     * it.
     */
    private boolean removed;

    /**
     * A context with no Interac data and no host reversal.
     */
    private final DeviceContext context = new DeviceContext() {
        @Override
        public InteracData getInteracData() {
            return null;
        }

        @Override
        public boolean requiresHostReversal() {
            return false;
        }

        @Override
        public void onDeviceRemoved() {
            removed = true;
        }
    };

    /** Opens on OPEN_LANE (event and move to the open state), fails on anything else. */
    private static class ClosedState extends DeviceState<String> {
        /**
         * One open state per closed state, so the test can check by identity that the machine
         * entered it.
         */
        final OpenState open = new OpenState();

        @Override
        protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
            if (message.getType() != PosRequestMessageType.OPEN_LANE) {
                // Any other message type fails with 8004, which later shows up as the error code
                // of the sent event.
                throw new PoiLibFailureException("Device was removed!", 8004);
            }
            setEvent(new InformationalPoiEvent("opened"));
            setNextState(open);
        }

        @Override
        protected void handleDeviceMessage(String message) {
        }

        @Override
        protected DeviceState<String> getErrorState() {
            // Both states return themselves as their error state.
            return this;
        }
    }

    private static class OpenState extends DeviceState<String> {
        boolean initialized;

        @Override
        protected void init() {
            // The first test asserts this flag after the move, so entering the state runs init.
            initialized = true;
        }

        @Override
        protected void handlePosMessage(PosRequestMessage message) {
        }

        @Override
        protected void handleDeviceMessage(String message) {
        }

        @Override
        protected DeviceState<String> getErrorState() {
            return this;
        }
    }

    @Test
    public void eventIsSentOnceAndNextStateIsEntered() throws Exception {
        final DeviceStateMachine<String> machine = new DeviceStateMachine<>(context, events::add);
        final ClosedState closed = new ClosedState();
        machine.setState(closed);

        // The first pass handles OPEN_LANE. The second pass handles a device message that the open
        // state ignores.
        machine.addPosMessage(new PosRequestMessage(PosRequestMessageType.OPEN_LANE));
        machine.runMessageLoop();
        machine.addDeviceMessage("ignored");
        machine.runMessageLoop();

        // The event was sent once and not again on the second pass.
        assertEquals(1, events.size());
        assertEquals("opened", ((InformationalPoiEvent) events.get(0).getValue()).getMessage());
        assertSame(closed.open, machine.getState());
        assertTrue(closed.open.initialized);
    }

    @Test
    public void disconnectFailureIsReportedOnce() {
        final DeviceStateMachine<String> machine = new DeviceStateMachine<>(context, events::add);
        machine.setState(new ClosedState());
        // Two CANCEL messages are queued, and each fails in the closed state.
        machine.addPosMessage(new PosRequestMessage(PosRequestMessageType.CANCEL));
        machine.addPosMessage(new PosRequestMessage(PosRequestMessageType.CANCEL));

        // run handles the first failure, calls onDeviceRemoved and returns on this thread.
        machine.run();
        assertTrue(removed);
        // The flag is reset to see whether a second failure calls onDeviceRemoved again.
        removed = false;
        try {
            // Any failure from the second CANCEL is passed to the handler by hand.
            machine.runMessageLoop();
        } catch (Exception e) {
            machine.handlePoiLibFailureException((PoiLibFailureException) e);
        }

        // There is still one 8004 error event and no second removal, so the failure is reported
        // only once.
        assertEquals(1, events.size());
        assertEquals(8004, ((ErrorPoiEvent) events.get(0)).getErrorCode());
        assertFalse(removed);
    }

    /**
     * Ends the test after 5000 ms if run never returns.
     */
    @Test(timeout = 5000)
    public void stopEndsARunWaitingForMessages() throws Exception {
        final DeviceStateMachine<String> machine = new DeviceStateMachine<>(context, events::add);
        machine.setState(new ClosedState());
        final Thread runner = new Thread(machine::run);
        // A daemon thread, so a run stuck in its wait cannot keep the JVM alive.
        runner.setDaemon(true);
        runner.start();
        // Polls until the runner thread is WAITING, which here means run is blocked on an empty
        // queue.
        while (runner.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }

        // stop makes the waiting run return, so join can finish.
        machine.stop();
        runner.join();

        // Nothing was posted, so no event was sent.
        assertTrue(events.isEmpty());
    }
}
