/*
 * Checks three lane rules with no device attached. The first maps the connected and open flags
 * onto the lane state singletons. The second drives the card-wait timer with progress messages and
 * watches a latch for its callback. The third draws bounded random delays.
 */
package vmos.vitamojo.common.payment.valrefen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.PoiDeviceProgressMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The lane rules ValreFen's payments rest on: lane state from the device flags, the card-wait timeout, bounded delays. */
public class LaneRulesTest {
    @Test
    public void laneStateFollowsConnectedAndOpenFlags() {
        assertSame(CombinedPoiDeviceConnectionStatus.LaneOpen.INSTANCE, CombinedPoiDeviceConnectionStatus.getStatus(true, true));
        assertSame(CombinedPoiDeviceConnectionStatus.LaneClosed.INSTANCE, CombinedPoiDeviceConnectionStatus.getStatus(true, false));
        assertSame(CombinedPoiDeviceConnectionStatus.LaneRemoved.INSTANCE, CombinedPoiDeviceConnectionStatus.getStatus(false, false));
        // Open but not connected is the one pair with no lane state, so getStatus rejects it.
        assertThrows(IllegalStateException.class, () -> CombinedPoiDeviceConnectionStatus.getStatus(false, true));
    }

    @Test
    public void waitingForCardArmsTheTimeoutAndOtherMessagesCancelIt() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        // A 200 ms timeout; the callback only counts the latch down, so the awaits below can see
        // whether it ran.
        LaneTimeoutTimer timer = new LaneTimeoutTimer(null, 200, fired::countDown);
        timer.updateProgressMessage(PoiDeviceProgressMessage.WAITING_FOR_CARD);
        timer.updateProgressMessage(PoiDeviceProgressMessage.CARD_INSERT_DETECTED);
        // Waiting 400 ms, twice the timeout, would catch a timer left armed by WAITING_FOR_CARD;
        // false means CARD_INSERT_DETECTED cancelled it.
        assertFalse(fired.await(400, TimeUnit.MILLISECONDS));
        timer.updateProgressMessage(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION);
        // After DEBIT_CREDIT_SELECTION the callback must run; two seconds leaves room for the 200
        // ms timeout on a slow machine.
        assertTrue(fired.await(2, TimeUnit.SECONDS));
        timer.shutdown();
    }

    @Test
    public void randomDelaysStayWithinTheBound() {
        // With bound 5 every one of 100 draws must lie in 0 to 4: the bound is exclusive and
        // negatives fail.
        SecureRandomWrapper random = new SecureRandomWrapper("T1", 5);
        for (int i = 0; i < 100; i++) {
            long value = random.generateBoundedRandomLong();
            assertTrue(value >= 0 && value < 5);
        }
    }
}
