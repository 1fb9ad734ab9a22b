/*
 * Builds a debug screen that mirrors the PAanalytics singleton. In onCreate, five switches read
 * their state from it and write it back on click, and text views show identifiers and counts.
 * Buttons flush queued events and network records, open ExperimentsActivity, or reset. Tapping the
 * device, advertising or user id copies it through copyToClipboard. Reset asks for confirmation,
 * then calls unlock and resetSettings, which writes default flags and reloads all five switches
 * from PAanalytics, and onResume re-reads the experiment count each time the screen comes back.
 */
package com.renlenex.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.renlenex.analytics.ui.ExperimentsActivity;

import garteto.analytics.AnalyticsUtils;

/**
 * An Activity for controlling analytics. Contains common log info,
 * checkboxes for controlling analytics and button for flushing events.
 */
public class AnalyticsSettingsActivity extends Activity {

  private static final String TAG = AnalyticsSettingsActivity.class.getSimpleName();

  private TextView libVersionText;

  private TextView deviceIdText;

  private TextView advertisingIdText;

  private TextView userIdText;

  private TextView countryCodeText;

  /**
   * The switches are kept as fields because resetSettings resyncs them after writing the defaults.
   */
  private Switch analyticsEnabledSwitch;

  private Switch networkMonitoringSwitch;

  private Switch debugModeSwitch;

  private Switch requestDebugModeSwitch;

  private Switch directSendModeSwitch;

  private TextView segmentsText;

  private TextView experimentsCountText;

  private Button eventsFlushButton;

  private Button networkFlushButton;

  private Button experimentsButton;
  private Button resetButton;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(AnalyticsResources.Layout.activity_analytics_settings);

    // getActionBar returns null when the window has no action bar, so the title is set only when
    // one exists.
    if (getActionBar() != null) getActionBar().setTitle("Analytics");

    analyticsEnabledSwitch = (Switch) findViewById(AnalyticsResources.Id.analytics_enabled_checkbox);
    analyticsEnabledSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsEnabled());
    // A click listener fires after the Switch has flipped, so isChecked already gives the new
    // state. Unlike a checked-change listener, it does not fire on setChecked calls, so
    // resetSettings can update the switches without each flag being written a second time.
    analyticsEnabledSwitch.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PAanalytics.INSTANCE.setAnalyticsEnabled(analyticsEnabledSwitch.isChecked(), true);
      }
    });

    networkMonitoringSwitch = (Switch) findViewById(AnalyticsResources.Id.network_monitoring_enabled_checkbox);
    networkMonitoringSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
    networkMonitoringSwitch.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PAanalytics.INSTANCE.setNetworkMonitoringEnabled(networkMonitoringSwitch.isChecked(), true);
      }
    });

    debugModeSwitch = (Switch) findViewById(AnalyticsResources.Id.debug_mode_checkbox);
    debugModeSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsDebugMode());
    debugModeSwitch.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PAanalytics.INSTANCE.setAnalyticsDebugMode(debugModeSwitch.isChecked(),
            true);
      }
    });

    requestDebugModeSwitch = (Switch) findViewById(AnalyticsResources.Id.request_debug_mode_checkbox);
    requestDebugModeSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringDebugMode());
    requestDebugModeSwitch.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PAanalytics.INSTANCE.setNetworkMonitoringDebugMode(requestDebugModeSwitch.isChecked(),
            true);
      }
    });

    directSendModeSwitch = (Switch) findViewById(AnalyticsResources.Id.direct_send_mode_checkbox);
    directSendModeSwitch.setChecked(PAanalytics.INSTANCE.isDirectSendMode());
    directSendModeSwitch.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PAanalytics.INSTANCE.setDirectSendMode(directSendModeSwitch.isChecked(), true);
      }
    });

    libVersionText = (TextView) findViewById(AnalyticsResources.Id.lib_version);
    // The version text is fixed here rather than read from the library.
    libVersionText.setText("Lib version\n3.2.3.3");

    deviceIdText = (TextView) findViewById(AnalyticsResources.Id.device_id);

    // The device id comes from a Task, so the text and its copy listener are set only when that
    // task completes; until then the view keeps whatever text the layout gives it.
    AnalyticsUtils.getDeviceId(getApplicationContext()).continueWith(new Continuation<String, Void>() {
      @Override public Void then(Task<String> task) throws Exception {
        final String deviceId = task.getResult();
        deviceIdText.setText("Device id\n" + deviceId);
        deviceIdText.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            copyToClipboard("device id", deviceId);
          }
        });
        return null;
      }
    });

    advertisingIdText = (TextView) findViewById(AnalyticsResources.Id.advertising_id);

    SharedPreferences settings = getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
    // Read once from the private preferences file, so a value stored later shows only after the
    // activity is created again; a missing key falls back to the default given here.
    final String advertisingId = settings.getString("advertising_id", "");
    advertisingIdText.setText("Advertising id\n" + advertisingId);
    advertisingIdText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        copyToClipboard("advertising id", advertisingId);
      }
    });

    userIdText = (TextView) findViewById(AnalyticsResources.Id.user_id);

    // userId is a boxed Long, so a null id prints as null in the label, and String.valueOf picks
    // the Object overload and copies the text null rather than throwing.
    final Long userId = PAanalytics.INSTANCE.getUserId();
    userIdText.setText("User id\n" + userId);
    userIdText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        copyToClipboard("user id", String.valueOf(userId));
      }
    });

    countryCodeText = (TextView) findViewById(AnalyticsResources.Id.country_code);
    countryCodeText.setText("Country code\n" + AnalyticsUtils.getCountryCode(getApplicationContext()));

    experimentsCountText = (TextView) findViewById(AnalyticsResources.Id.experiments_count);
    experimentsCountText.setText("Involved experiments\n"
        + PAanalytics.INSTANCE.getInvolvedExperimentsCount());

    segmentsText = (TextView) findViewById(AnalyticsResources.Id.segments);
    // Turns a bracketed, comma-separated list into lines. If the segments print as [a, b],
    // replacing ', ' puts a newline between a and b, replacing '[' puts one after the heading, and
    // dropping ']' leaves Segments, a and b on three lines.
    segmentsText.setText(("Segments" + PAanalytics.INSTANCE.getSegments())
        .replace(", ", "\n")
        .replace("[", "\n")
        .replace("]", ""));

    eventsFlushButton = (Button) findViewById(AnalyticsResources.Id.events_flush_button);
    eventsFlushButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PAanalytics.INSTANCE.flushEvents();
      }
    });

    networkFlushButton = (Button) findViewById(AnalyticsResources.Id.network_monitoing_flush_button);
    networkFlushButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        PAanalytics.INSTANCE.flushNetRequest();
      }
    });

    experimentsButton = (Button) findViewById(AnalyticsResources.Id.experiments_button);
    experimentsButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(getApplicationContext(), ExperimentsActivity.class);
        startActivity(intent);
      }
    });

    resetButton = (Button) findViewById(AnalyticsResources.Id.reset);
    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The builder needs the activity itself as its context; inside this listener a bare this
        // would be the listener object.
        AlertDialog.Builder builder = new AlertDialog.Builder(AnalyticsSettingsActivity.this);

        builder.setMessage("Are you sure you want to reset?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int id) {
                // unlock runs before the defaults are written; the No button only dismisses the
                // dialog and leaves every flag as it was.
                PAanalytics.INSTANCE.unlock();
                resetSettings();
              }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

        AlertDialog alert = builder.create();
        alert.show();
      }
    });
  }

  /**
   * Puts the text on the system clipboard under the given label and shows a short toast naming
   * that label.
   */
  private void copyToClipboard(String label, String text) {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    Toast.makeText(AnalyticsSettingsActivity.this, label + " copied to clipboard",
        Toast.LENGTH_SHORT).show();
  }

  /**
   * Writes the defaults: analytics and network monitoring on, both debug modes and direct send
   * off. It passes false as the second argument where the switch listeners pass true, then reloads
   * each switch from PAanalytics so the screen shows the stored state rather than the values just
   * requested.
   */
  private void resetSettings() {
    PAanalytics.INSTANCE.setAnalyticsEnabled(true, false);
    PAanalytics.INSTANCE.setNetworkMonitoringEnabled(true, false);
    PAanalytics.INSTANCE.setAnalyticsDebugMode(false, false);
    PAanalytics.INSTANCE.setNetworkMonitoringDebugMode(false, false);
    PAanalytics.INSTANCE.setDirectSendMode(false, false);
    analyticsEnabledSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsEnabled());
    networkMonitoringSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringEnabled());
    debugModeSwitch.setChecked(PAanalytics.INSTANCE.isAnalyticsDebugMode());
    requestDebugModeSwitch.setChecked(PAanalytics.INSTANCE.isNetworkMonitoringDebugMode());
    directSendModeSwitch.setChecked(PAanalytics.INSTANCE.isDirectSendMode());
  }

  @Override protected void onResume() {
    super.onResume();
    // onResume follows every onCreate, so this label replaces the one set there, and it runs again
    // after returning from ExperimentsActivity so the count is read afresh.
    experimentsCountText.setText("Involved experiments count\n"
        + PAanalytics.INSTANCE.getInvolvedExperimentsCount());
  }
}
