/*
 * Shows the predefined-tip fragment from a CastlesFragmentFactory built around a Robolectric
 * activity, for a 40.00 base with 10, 15 and 20 percent choices. Every tip the fragment reports
 * through its second callback is recorded in a list.
 */
package com.valrefen.castles.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valrefen.castles.R;
import com.valrefen.castles.comm.OrientationManager;
import com.valrefen.castles.comm.transaction.CastlesSoundGenerator;
import com.valrefen.castles.config.CastlesConfigManager;
import com.valrefen.castles.io.CastlesFileManager;
import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;
import com.valrefen.poi.ui.sdk.PinpadText;
import com.valrefen.poilib.currency.SupportedDecimalFormat;
import com.valrefen.poilib.tip.PromptForTipRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastlesFragmentFactoryTest {
    private static final Logger LOGGER = new Logger(LogLevel.VERBOSE) {
        @Override
        protected void printLog(LogLevel level, String message) {
        }
    };

    @Test
    public void predefinedTipScreenShowsTheTipsAndGivesTheOneTapped() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CastlesConfigManager configManager = new CastlesConfigManager(new CastlesFileManager(activity, LOGGER), LOGGER);
        // The activity and the pin pad text come through suppliers; the text is English.
        CastlesFragmentFactory factory = new CastlesFragmentFactory(() -> activity, new OrientationManager(() -> activity),
                configManager, () -> new PinpadText(Locale.ENGLISH), false, LOGGER, new CastlesSoundGenerator());
        List<BigDecimal> tips = new ArrayList<>();

        // The callbacks are Kotlin functions seen from Java, so each lambda returns Unit.INSTANCE.
        PredefinedTipEntryFragment fragment = factory.getPredefinedTipEntryFragment(
                new PromptForTipRequest(10, 15, 20, new BigDecimal("40.00"), null, SupportedDecimalFormat.PERIOD),
                () -> Unit.INSTANCE, tip -> { tips.add(tip); return Unit.INSTANCE; });
        fragment.show(activity.getSupportFragmentManager(), PredefinedTipEntryFragment.TAG);
        // Runs the pending fragment transaction, so `requireView` has a view.
        ShadowLooper.idleMainLooper();

        TextView secondTip = fragment.requireView().findViewById(R.id.prompt_line2_text);
        // 15% of 40.00 is 6.00, written with a period as the decimal separator.
        assertEquals("15% (6.00)", secondTip.getText().toString());
        fragment.requireView().findViewById(R.id.prompt_line2_button).performClick();
        fragment.requireView().findViewById(R.id.prompt_line5_button).performClick();
        // BigDecimal.equals also compares scale. So the tapped percentage tip must be exactly
        // 6.00, and the fifth line's button must give BigDecimal.ZERO, not 0.00.
        assertEquals(Arrays.asList(new BigDecimal("6.00"), BigDecimal.ZERO), tips);
    }
}
