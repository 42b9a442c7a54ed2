/*
 * Checks, under Robolectric with a plain Application, that the app's package name and its app_name
 * string resolve from the app's own resources.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HarnessTest {
    @Test
    public void appResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("vmos.vitamojo.app", context.getPackageName());
        // The expected text pins the app_name value in the app's resources.
        assertEquals("Kiosk", context.getString(R.string.app_name));
    }
}
