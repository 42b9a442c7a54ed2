/*
 * Robolectric tests of CtSettings against in-process service objects. Before each test, two binder
 * services are registered in ShadowServiceManager under each service's SERVICE_NAME: a settings
 * service and a network service that holds two operators. The tests check that an APN stored for a
 * SIM comes back field by field, that enabling enhanced LTE reaches the service exactly once, and
 * that the operator scan returns the registered operators in order.
 */
package CTOS;

import static org.junit.Assert.assertEquals;

import android.binder.ctsettings.ICtSettings;
import android.ctsettings.network.INetworkSetting;
import ctos.device.TerminalNetworkSettingService;
import ctos.device.TerminalNetworkSettingService.Operator;
import ctos.device.TerminalSettingsService;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The plain Application is used, so the manifest's application class does not start for these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CtSettingsTest {

    @Before
    public void registerServices() {
        // the terminal's system server publishes both services under their names
        ShadowServiceManager.addBinderService(TerminalSettingsService.SERVICE_NAME, ICtSettings.class,
                new TerminalSettingsService());
        // The scan test checks these operators: the second argument as alpha short and the third
        // as numeric.
        ShadowServiceManager.addBinderService(TerminalNetworkSettingService.SERVICE_NAME, INetworkSetting.class,
                new TerminalNetworkSettingService(Arrays.asList(
                        new Operator("Telco A", "TA", "23410", "current"),
                        new Operator("Telco B", "TB", "23415", "available"))));
    }

    @Test
    public void apnIsReadBackFromTheServiceMap() throws Exception {
        CtSettings settings = new CtSettings();
        Apn apn = new Apn();
        apn.setName("work");
        apn.setApn("internet.example");
        apn.setAuthtype(2);
        apn.setMcc("234");
        // Stored for SIM slot 1; every read below uses the same slot.
        settings.setApn(1, apn);

        Apn read = settings.getApn(1, "work");
        assertEquals("internet.example", read.getApn());
        assertEquals(2, read.getAuthtype());
        assertEquals("234", read.getMcc());
        // One setApn on slot 1 gives one list entry.
        assertEquals(1, settings.getApnList(1).size());
        // an APN the service does not know gives a blank one
        assertEquals(-1, settings.getApn(1, "other").getAuthtype());
    }

    @Test
    public void enhancedLteModeIsSentOnce() throws Exception {
        // A one-element array, because the anonymous subclass can only capture effectively final
        // locals but can change an array element.
        final int[] calls = {0};
        // Re-registered under the same name as in @Before, so that the single-call assertion
        // counts this instance's calls.
        ShadowServiceManager.addBinderService(TerminalSettingsService.SERVICE_NAME, ICtSettings.class,
                new TerminalSettingsService() {
                    @Override
                    public synchronized void enableEnhancedLteMode(int sim, boolean enable) {
                        calls[0]++;
                        super.enableEnhancedLteMode(sim, enable);
                    }
                });
        CtSettings settings = new CtSettings();

        settings.enableEnhancedLteMode(0, true);
        // A single enable must reach the service once, and the read-back must show the state that
        // the service recorded.
        assertEquals(1, calls[0]);
        assertEquals(true, settings.isEnhancedLteEnabled(0));
    }

    @Test
    public void operatorScanIsParsedIntoOperators() throws Exception {
        // SIM slot 0; the order matches the list given in @Before.
        List<OperationInfo> operators = new CtSettings().getAvailableNetworkList(0);

        assertEquals(2, operators.size());
        assertEquals("TA", operators.get(0).getOperatorAlphaShort());
        assertEquals("23415", operators.get(1).getOperatorNumeric());
    }
}
