/*
 * Drives the three debug screens against a freshly started app whose settings came from
 * StandInServer. The first test checks the values the settings screen shows, its clipboard copy,
 * the monitoring switch, the flush button and the reset dialog. The second covers the experiments
 * list, its search and the variant picker's result, and the third the retry dialog shown when the
 * experiments request fails. Each test starts through startWithSettings, and the @After hook
 * clears the experiments fault.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renlenex.analytics.ui.ExperimentsActivity;
import com.renlenex.analytics.ui.SelectVariantActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;

import garteto.analytics.AnalyticsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The analytics debug screens: AnalyticsSettingsActivity, ExperimentsActivity, SelectVariantActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DebugScreensTest {

    /**
     * Runs even when a test fails, so StandInServer does not keep failing the experiments path in
     * later tests.
     */
    @After
    public void clearFaults() {
        StandInServer.clearFault("analytics.example/api/v1/experiments");
    }

    @Test
    public void theSettingsScreenShowsTheStateAndItsSwitchesFlushAndResetAct() throws Exception {
        Application app = startWithSettings();
        Activity screen = AppProcess.launch(AnalyticsSettingsActivity.class, new Intent(app, AnalyticsSettingsActivity.class)).get();

        assertEquals("Lib version\n3.2.3.3", text(screen, R.id.lib_version));
        String deviceId = PABaseApplicationInstance.getInstance().getDeviceId();
        assertEquals("Device id\n" + deviceId, text(screen, R.id.device_id));
        assertEquals("Country code\nAM", text(screen, R.id.country_code));
        // The segments and the count of two come from the settings StandInServer serves;
        // startWithSettings has already waited for the count.
        assertEquals("Segments\nnew_users\ndrawing", text(screen, R.id.segments));
        assertEquals("Involved experiments count\n2", text(screen, R.id.experiments_count));
        Switch monitoring = screen.findViewById(R.id.network_monitoring_enabled_checkbox);
        assertTrue(((Switch) screen.findViewById(R.id.analytics_enabled_checkbox)).isChecked());
        assertTrue(monitoring.isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.debug_mode_checkbox)).isChecked());

        screen.findViewById(R.id.device_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("device id copied to clipboard", ShadowToast.getTextOfLatestToast());

        monitoring.performClick(); // off, and locked against the settings server
        assertFalse(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());

        // Counted before the click, so the wait below needs one more events post than already
        // existed, not merely any post.
        int batches = AppProcess.received(r -> r.url.equals("https://analytics.example/events")).size();
        screen.findViewById(R.id.events_flush_button).performClick(); // sends now, without waiting for the interval
        // This uses idleUntil, not runUntil: the app clock does not move, so the post proves the
        // flush did not wait for its interval.
        AppProcess.idleUntil("the flushed batch", 10000,
                () -> AppProcess.received(r -> r.url.equals("https://analytics.example/events")).size() > batches);

        // The reset is confirmed through the dialog's positive button. Afterwards both the switch
        // and PAanalytics report monitoring on again, undoing the earlier click.
        screen.findViewById(R.id.reset).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to reset?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm click posted before the state is read.
        AppProcess.idle();
        assertTrue(monitoring.isChecked());
        assertTrue(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
    }

    @Test
    public void theExperimentsScreenListsSearchesAndForcesTheChosenVariant() throws Exception {
        Application app = startWithSettings();
        Activity settings = AppProcess.launch(AnalyticsSettingsActivity.class, new Intent(app, AnalyticsSettingsActivity.class)).get();
        // Under Robolectric the click only records the started intent, so the test launches
        // ExperimentsActivity from that intent itself.
        settings.findViewById(R.id.experiments_button).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        Activity experiments = AppProcess.launch(ExperimentsActivity.class, open).get();
        ListView list = experiments.findViewById(R.id.experiments_list);
        // The list fills from the server after launch, hence the wait; the count of 3 matches what
        // StandInServer serves.
        AppProcess.idleUntil("the experiments from the server", 10000, () -> list.getAdapter().getCount() == 3);

        ((EditText) experiments.findViewById(R.id.search)).setText("ONBOARD");
        // Upper-case search text still matches the one experiment whose key is read later in lower
        // case.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The item click starts the picker for a result. The request is taken from the shadow so
        // the same request can be answered below.
        Intent pick = shadowOf(experiments).getNextStartedActivityForResult().intent;

        // Built by hand, since Robolectric only records the start.
        Activity variants = Robolectric.buildActivity(SelectVariantActivity.class, pick).setup().get();
        ListView choices = variants.findViewById(R.id.variants_list);
        assertEquals(4, choices.getAdapter().getCount()); // "none" and the three variants
        // Position 0 is "none", so position 1 is the variant the settings give.
        assertEquals(1, choices.getCheckedItemPosition()); // "original", from the settings
        choices.performItemClick(null, 2, 2); // "short"
        // Picking an item finishes the picker with the chosen variant as an extra.
        assertTrue(variants.isFinishing());
        assertEquals("short", shadowOf(variants).getResultIntent().getStringExtra("variant"));

        // receiveResult delivers the picker's result to ExperimentsActivity's onActivityResult,
        // after which the forced variant is read back from PAanalytics.
        shadowOf(experiments).receiveResult(pick, shadowOf(variants).getResultCode(), shadowOf(variants).getResultIntent());
        assertEquals("short", PAanalytics.INSTANCE.getExperimentVariant("onboarding"));
    }

    @Test
    public void theExperimentsScreenOffersARetryWhenTheListCannotBeHad() throws Exception {
        // Started before start() so the fault is in place before the app's first request; start()
        // calls ensureStarted again.
        StandInServer.ensureStarted();
        StandInServer.setFault("analytics.example/api/v1/experiments", 500, "{\"status\": \"error\"}");
        Application app = startWithSettings();
        Activity experiments = AppProcess.launch(ExperimentsActivity.class, new Intent(app, ExperimentsActivity.class)).get();
        AppProcess.idleUntil("the retry dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check your internet connection", shadowOf(retry).getMessage().toString());

        // Cleared before the retry click, so the second request succeeds.
        StandInServer.clearFault("analytics.example/api/v1/experiments");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppProcess.idle();
        ListView list = experiments.findViewById(R.id.experiments_list);
        AppProcess.idleUntil("the experiments", 10000, () -> list.getAdapter().getCount() == 3);
    }

    /**
     * Polls all three conditions together, so each test begins with settings, the two involved
     * experiments and the country code all present.
     */
    private static Application startWithSettings() throws Exception {
        Application app = AppProcess.start();
        AppProcess.idleUntil("the analytics settings", 30000, () -> !PAanalytics.INSTANCE.isSettingsEmpty() && PAanalytics.INSTANCE.getInvolvedExperimentsCount() == 2
                && "AM".equals(AnalyticsUtils.getCountryCode(app)));
        return app;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
