/*
 * Displays a full-screen crash screen for the exception carried in the launching intent, turns it
 * into a CrashLog, and offers three actions: email the report, preview its details in a dialog, or
 * return to MainActivity. The crash log is built once on first creation and carried through
 * recreation in the saved-state bundle, so the preview binder, sendReport and reportCrash all read
 * the same instance. A manifest meta-data flag decides whether the log is also sent automatically
 * on a worker thread when the screen first opens.
 */
package com.renlenex.animator.ui.activity;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.exception.CrashLog;
import com.renlenex.analytics.exception.CrashReporter;
import com.renlenex.animator.common.AnimatorLog;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import garteto.analytics.GsonHelper;
import garteto.layerpreview.PreviewDialog;

/**
 * Abstract, so only a subclass can be launched; all crash handling lives here.
 */
public abstract class ExceptionActivity extends AnimatorBaseActivity {
    /**
     * Created in readCrashLog on first creation, otherwise restored under the "crash_log" key; the
     * button handlers and the preview binder assume it is set by the time they run.
     */
    private CrashLog crashLog;
    private String feedbackEmail = "feedback@support.example";
    /**
     * Stays false unless the manifest flag says otherwise, and false means the crash is reported
     * without asking.
     */
    private boolean confirmException = false;
    private PreviewDialog previewDialog;
    /**
     * Used both to show the dialog fragment and to find it again after the activity is recreated.
     */
    private final String previewTag = "dialogPreview";

    /**
     * A field of this activity instance, so a preview fragment restored after recreation has to be
     * given it again (see restorePreviewDialog) before it can fill its views from the new
     * crashLog.
     */
    private PreviewDialog.ViewBinder previewListener = new PreviewDialog.ViewBinder() {
        @Override
        public void bindView(View view, DialogFragment dialog) {
            ((TextView) view.findViewById(R.id.txt_app_ver))
                    .setText(crashLog.getAppVersion());

            ((TextView) view.findViewById(R.id.txt_android_ver))
                    .setText(crashLog.getOsVersion());
            ((TextView) view.findViewById(R.id.txt_pack))
                    .setText(crashLog.getAppPackage());
            ((TextView) view.findViewById(R.id.txt_model))
                    .setText(crashLog.getPhoneModel());
            ((TextView) view.findViewById(R.id.txt_crash_id))
                    .setText(crashLog.getUuid());
            ((TextView) view.findViewById(R.id.txt_details))
                    .setText(crashLog.getStacktrace());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated into a window that already hides
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // An absent meta-data key comes back as false, which leaves automatic reporting on.
        Boolean confirmFlagRead = ExceptionActivity.this.readBooleanMetaData(
                this,
                "PICSARTLABS_CONFIRM_EXCEPTION"
        );
        if (confirmFlagRead != null) {
            confirmException = confirmFlagRead;
        }
        setContentView(R.layout.dialog_exception);

        // Restoring instead of rereading the intent keeps the same uuid and timestamps across
        // rotation.
        if (savedInstanceState == null) {
            readCrashLog(intent);
        } else {
            crashLog = savedInstanceState.getParcelable("crash_log");
        }

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               sendReport();
            }
        });

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings an existing MainActivity forward and drops the activities above
                // it; finish removes this crash screen as well.
                Intent intent = new Intent(ExceptionActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.btn_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once and reused; the isAdded check below stops repeated taps from adding
                // the same fragment twice.
                if (previewDialog == null) {
                    previewDialog = new PreviewDialog.Builder()
                            .setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Renlenex_Dialog)
                            .setTitle(getResources().getString(R.string.gen_done))
                            .setCancelable(false)
                            .setBinder(previewListener)
                            .setLayout(R.layout.activity_exception_preview)
                            .setCloseable(true)
                            .setPositiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    previewDialog.dismiss();
                                }
                            }).build();
                }

                if (!previewDialog.isAdded()) {
                    previewDialog.show(getFragmentManager(), previewTag);
                }
           }
        });
        // On recreation this picks up the fragment the FragmentManager restored; otherwise
        // previewDialog stays null and the preview button builds a fresh one.
        restorePreviewDialog();
        // Reports only when no confirmation is required, and only on first creation, so a rotation
        // does not send the same crash twice. A worker thread takes reportCrash's 5 s wait, so the
        // screen shows at once.
        if (!confirmException && savedInstanceState == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportCrash();
                }
            }).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("crash_log", crashLog);
    }

    /**
     * Looks up the preview fragment by tag and, if it is attached, rebinds it to this instance's
     * listener.
     */
    private void restorePreviewDialog() {
        previewDialog = (PreviewDialog) getFragmentManager().findFragmentByTag(previewTag);
        if (previewDialog != null && previewDialog.isAdded()) {
            previewDialog.setBinder(previewListener);
        }
    }

    private void readCrashLog(Intent intent) {

        // The exception must arrive as a Serializable extra under "EXCEPTION"; a missing extra
        // gives a null Throwable.
        Throwable t = (Throwable) intent.getSerializableExtra("EXCEPTION");

        crashLog = CrashLog.createFromContext(getApplicationContext(), t, false);
        crashLog.setException(t, false);
        // Time since analytics start, in ms: a start of 1000 and a current time of 61000 record
        // 60000.
        crashLog.setSinceStartup(System.currentTimeMillis() - PAanalytics.getStartTime());
    }

    /**
     * Does nothing without a network connection; otherwise it fills an ACTION_SEND email with the
     * device details and stack trace, and shows a toast when no app can handle it.
     */
    public void sendReport() {
        if ( AppUtils.isNetworkAvailable(this)) {
            try {
                Intent sendRequest = new Intent(Intent.ACTION_SEND);
                // Body order: the steps prompt, version, OS, package and model lines, a blank
                // line, the details header, then the stack trace.
                StringBuilder text = new StringBuilder(getResources().getString(R.string.describe_steps));
                text.append(getResources().getString(R.string.new_line));
                text.append(getResources().getString(R.string.app_ver));
                text.append(crashLog.getAppVersion());
                text.append(getResources().getString(R.string.new_line));
                text.append(getResources().getString(R.string.android_ver));
                text.append(crashLog.getOsVersion());
                text.append(getResources().getString(R.string.new_line));
                text.append(getResources().getString(R.string.pack));
                text.append(crashLog.getAppPackage());
                text.append(getResources().getString(R.string.new_line));
                text.append(getResources().getString(R.string.model));
                text.append(crashLog.getPhoneModel());
                text.append(getResources().getString(R.string.new_line));
                text.append(getResources().getString(R.string.new_line));
                text.append(getResources().getString(R.string.details));
                text.append(getResources().getString(R.string.new_line));
                text.append(crashLog.getStacktrace());

                sendRequest.setType("plain/text");
                sendRequest.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
                sendRequest.putExtra(
                        Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.email_subject)+" ANIMATOR "+ crashLog.getAppVersion()
                );
                sendRequest.putExtra(Intent.EXTRA_TEXT, text.toString());

                startActivity(sendRequest);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.msg_doesnt_have_email), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the log, dumps it as JSON to the debug log, then blocks the calling thread for 5 s; an
     * interrupt ends the wait early and only prints the trace.
     */
    private void reportCrash() {
        CrashReporter.sendCrash(crashLog);
        AnimatorLog.debug("ExceptionActivity - ",GsonHelper.getGson().toJson(crashLog));
        try {
            Thread.sleep(5*1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the named entry from the application's manifest meta-data bundle, or null when the
     * package lookup fails.
     */
    private Object readMetaData(Context context, String metaName) {
        Object value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.get(metaName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    public Boolean readBooleanMetaData(Context context, String metaName) {
        Object metadata = readMetaData(context, metaName);

        // A missing key gives false; any other value is returned as a Boolean.
        return (Boolean)((metadata == null) ? false : metadata);
    }


}
