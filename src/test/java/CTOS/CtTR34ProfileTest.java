/*
 * Robolectric tests of CtTR34Profile against a new TerminalTr34Service that is registered under
 * its name before each test. They check three things: the profile count is refused until
 * getAllProfileInfo has fetched the list, created profile set ids come back in order, and a
 * terminal status for a missing set surfaces as a CtTR34Exception code.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.binder.aidl.ITR34API;
import ctos.device.TerminalTr34Service;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CtTR34ProfileTest {

    @Before
    public void registerService() {
        // the terminal's system server publishes the service under its name
        ShadowServiceManager.addBinderService(TerminalTr34Service.SERVICE_NAME, ITR34API.class, new TerminalTr34Service());
    }

    @Test
    public void profileSetsCreatedOnTheTerminalAreListed() throws Exception {
        CtTR34Profile profile = new CtTR34Profile();
        try {
            profile.getProfileAmount();
            fail("the amount is known only after getAllProfileInfo");
        } catch (CtTR34Exception e) {
            assertEquals(CtTR34Exception.JAVATR34_INVALID, e.getErrorCode());
        }

        // Ids 1 and 7 are not contiguous, so the list shows the ids themselves and not a count.
        profile.create(1);
        profile.create(7);
        profile.getAllProfileInfo();

        assertEquals(2, profile.getProfileAmount());
        // Each id takes four bytes, most significant first: 1 gives 0,0,0,1 and 7 gives 0,0,0,7,
        // in creation order.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 7}, profile.getProfileList());
    }

    @Test
    public void terminalStatusBecomesTheExceptionCode() throws Exception {
        CtTR34Profile profile = new CtTR34Profile();
        try {
            // Nothing has been created on this test's fresh service, so set 3 is absent.
            profile.delete(3);
            fail("deleting a profile set that does not exist must fail");
        } catch (CtTR34Exception e) {
            assertEquals(CtTR34Exception.PROFILE_NOT_EXIST, e.getErrorCode());
        }
    }
}
