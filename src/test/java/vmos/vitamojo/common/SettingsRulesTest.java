/*
 * Checks the settings rules the jobs depend on: SettingsManager saves the settings JSON and a new
 * manager reads it back, Configuration builds the app URL from properties and the POS version and
 * assigns a device id, and I18n resolves nested keys with templates. Each test builds on an
 * activity that is created but not started.
 */
package vmos.vitamojo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vmos.vitamojo.common.i18n.I18n;
import vmos.vitamojo.common.objects.Configuration;
import vmos.vitamojo.common.utils.webView.PosVersionManager;

/** The rules the settings jobs rest on: storage round trip, Configuration's URL and flags, I18n. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsRulesTest {
    /**
     * Built without running its lifecycle; it serves only as the Context for storage.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void settingsRoundTripThroughStorage() throws Exception {
        SettingsManager settings = new SettingsManager(activity);
        // The top-level key extra is sent but never checked below.
        settings.updateSettings("{\"payment\":{\"isValreFen\":true,\"terminalId\":\"T1\",\"zalsaVelSuccessHandler\":\"ok\"},"
                + "\"printer\":{\"name\":\"P\",\"target\":\"TCP:127.0.0.1\"},\"orientation\":\"PORTRAIT\",\"extra\":1}");

        // A second manager reads from storage, so the values must have been saved, not only held
        // in memory.
        JSONObject json = new JSONObject(new SettingsManager(activity).getJSONSettings());
        JSONObject payment = json.getJSONObject("payment");
        assertTrue(payment.getBoolean("isValreFen"));
        // isTim was not sent and must read back as false.
        assertFalse(payment.getBoolean("isTim"));
        assertEquals("T1", payment.getString("terminalId"));
        assertEquals("ok", payment.getString("zalsaVelSuccessHandler"));
        assertEquals("TCP:127.0.0.1", json.getJSONObject("printer").getString("target"));
        assertEquals("PORTRAIT", json.getString("orientation"));
    }

    @Test
    public void configurationBuildsUrlPerAppTypeAndPosVersion() {
        Properties prop = new Properties();
        prop.setProperty("domain", " http://127.0.0.1:1 ");
        prop.setProperty("apptype", "pos");
        prop.setProperty("versionname", "5.75.0");
        PosVersionManager versions = new PosVersionManager(activity);
        Configuration configuration = new Configuration(prop, new SettingsManager(activity), versions);

        assertEquals("5.75.0", configuration.getVersionName());
        assertEquals("http://127.0.0.1:1/pos/", configuration.getUrl());
        // The URL follows the version on each call: version 2 gives /pos2/.
        versions.setPosVersion("2");
        assertEquals("http://127.0.0.1:1/pos2/", configuration.getUrl());
        prop.setProperty("apptype", "kiosk");
        // A kiosk URL is the domain alone, with no path.
        assertEquals("http://127.0.0.1:1", new Configuration(prop, new SettingsManager(activity), versions).getUrl());
    }

    @Test
    public void configurationAssignsAndKeepsADeviceId() throws Exception {
        SettingsManager settings = new SettingsManager(activity);
        // Empty properties; a device id is still created and saved into the web settings.
        Configuration configuration = new Configuration(new Properties(), settings, new PosVersionManager(activity));
        assertNotNull(configuration.getDeviceID());
        assertEquals(configuration.getDeviceID(), settings.getWebSettings().getDeviceID());
        assertFalse(configuration.getIsValreFen());

        settings.updateSettings("{\"payment\":{\"isValreFen\":true},\"printer\":{},\"deviceID\":\"D1\"}");
        // useWebSettings rereads the stored settings, so the flag and device id D1 replace the
        // earlier values.
        configuration.useWebSettings();
        assertTrue(configuration.getIsValreFen());
        assertEquals("D1", configuration.getDeviceID());
    }

    @Test
    public void translationsResolveNestedKeysAndTemplates() {
        I18n.setTranslations("{\"pushNotifications\":{\"newOrder\":\"Order {{serialNumber}}\"}}");
        // Keys join levels with a colon and {{serialNumber}} is filled from the map: Order 42.
        assertEquals("Order 42", I18n.t("pushNotifications:newOrder", java.util.Collections.singletonMap("serialNumber", "42")));
        // An unknown key yields an empty string.
        assertEquals("", I18n.t("pushNotifications:missing"));
        // Text that is not JSON leaves no translations, so even a known key then gives an empty
        // string.
        I18n.setTranslations("not json");
        assertEquals("", I18n.t("pushNotifications:newOrder"));
    }
}
