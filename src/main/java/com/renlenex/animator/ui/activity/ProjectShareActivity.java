/*
 * Shows the share screen for the draft held by the ProjectManager singleton: a looping preview of
 * its frames, a GIF or video format choice, buttons that export the draft and hand the file to a
 * target, and a list of promoted items. If the singleton lost its draft after process death,
 * onCreate reopens it from the DraftMeta stored by onSaveInstanceState, or else returns to
 * MainActivity. Share buttons go through createClickListener, then onShareOptionSelected (the
 * YouTube listener skips it), then exportGif or exportVideo, and then shareExportedFile or
 * shareExportedVideo, which choose the target by button id. While an export runs, the preview task
 * is stopped and isSaving keeps onStart from restarting it until the export callback does. Two
 * tooltips are each shown once, tracked by keys in the default SharedPreferences.
 */
package com.renlenex.animator.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.ui.adapter.CrossPromotionAdapter;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.FrameAnimationTask;
import com.renlenex.animator.utils.GalleryInserter;
import com.renlenex.animator.utils.GifExportTask;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.animator.utils.VideoExportTask;
import com.renlenex.animator.videogenerator.ProjectVideoGenerator;
import com.renlenex.common.tooltip.Tooltip;
import com.renlenex.privateapi.model.CrossPromotionItem;
import com.renlenex.px.R;
import garteto.analytics.AnalyticsUtils;
import garteto.recycler.ActionCallback;
import garteto.sharing.ShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ProjectShareActivity extends AnimatorBaseActivity {

    /**
     * Filled once in setupCrossPromotion from the application settings and handed to
     * CrossPromotionAdapter, which reads this same list.
     */
    private ArrayList<CrossPromotionItem> crossPromotionItems = new ArrayList<>();
    /**
     * Singleton holding the open draft; nearly every method below reads draftMeta and projectFile
     * and relies on onCreate having made sure both are set.
     */
    private ProjectManager draftManager;

    /**
     * Created once in onCreate; shown during video export and during the async draft reload in
     * onBackPressed.
     */
    private ProgressDialog saveProgressDialog;
    private ImageView previewImage;
    /**
     * True from onResume until onStop; the async callback in onBackPressed finishes the screen
     * only while this is set.
     */
    private boolean isResumed;
    /**
     * Set while a GIF or video export runs so that onStart does not restart the preview in the
     * middle of it.
     */
    private boolean isSaving;

    private ImageButton startOverButton;
    private SharedPreferences preferences;

    private int screenWidth;
    private int screenHeight;
    /**
     * Turns true on the first share or save tap and is reported by logShareDone when the user
     * starts over.
     */
    private boolean saveRequested;
    /**
     * The save-to-gallery tooltip shown from onResume, kept so dismissActiveTooltip can close it.
     */
    private Tooltip activeTooltip;
    private ImageView saveToGalleryButton;
    /**
     * Replaced by a new dialog on each showGifProgress call; null until the first GIF export
     * starts a task.
     */
    private ProgressDialog gifProgressDialog;

    /**
     * Facebook SDK callback registry; ShareHelper is given it, and onActivityResult forwards every
     * result to it.
     */
    private CallbackManager callbackManager;

    /**
     * Fullscreen dialog shown while a GIF is shared to Facebook and hidden by each ShareHelper
     * outcome.
     */
    private Dialog loadingDialog;
    private RadioButton gifRadioButton;
    private RadioButton videoRadioButton;
    /**
     * Read from the launching intent only on a fresh start and not saved, so it stays false after
     * recreation.
     */
    private boolean fromOnboarding;

    /**
     * The format chosen with the radio buttons. save_to_gallery, mail, messenger, facebook and
     * more follow it, but YouTube and btn_share_to_renlenex do not.
     */
    enum SaveType {
        GIF, VIDEO
    }

    /**
     * Starts as GIF to match the GIF radio button that setupButtons checks.
     */
    private SaveType saveType = SaveType.GIF;
    /**
     * Task that loops the draft's frames into previewImage; once cancelled it is replaced by a new
     * task, never restarted.
     */
    private FrameAnimationTask gifGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before CallbackManager.Factory.create below and before
        // any ShareHelper use.
        FacebookSdk.sdkInitialize(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_share);
        // The open event is logged only when there is no saved state, so a configuration change or
        // restore does not log it again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                fromOnboarding = intent.getBooleanExtra("extra_from_onboarding", false);
                AnalyticsLogger.logShareOpen(fromOnboarding);
            } else {
                AnalyticsLogger.logShareOpen(false);
            }
        }
        callbackManager = CallbackManager.Factory.create();
        draftManager = ProjectManager.getInstance();
        previewImage = (ImageView) findViewById(R.id.share_screen_preview);
        // After process death the singleton can be empty while this screen is restored, and the
        // share paths need both fields.
        if (draftManager.draftMeta == null || draftManager.projectFile == null) {
            // Try to reopen the draft that was saved with the instance state
            boolean draftOpenFailed = true;
            if (savedInstanceState != null) {
                DraftMeta restoredDraftMeta = (DraftMeta) savedInstanceState.getSerializable("active_draft_meta");
                DraftProvider.getInstance().getDrafts();
                if (restoredDraftMeta != null) {
                    // The restored meta is flagged temporary while openDraft runs and unflagged
                    // only after the draft is open; if opening fails, it stays flagged and the
                    // screen is left.
                    restoredDraftMeta.setTemporary(true);
                    if (draftManager.openDraft(restoredDraftMeta)) {
                        draftManager.draftMeta.setTemporary(false);
                        draftOpenFailed = false;
                    }
                }
            }
            // Reached on a fresh start with an empty singleton, with no saved meta, or when
            // openDraft fails; the return stops the rest of onCreate from reading a missing
            // projectFile.
            if (draftOpenFailed) {
                returnToMainWithError();
                return;
            }
        }
        initSaveProgressDialog();
        // Screen size is captured before setupCrossPromotion, which sizes the list from
        // screenHeight.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        setupButtons();

        setupCrossPromotion();

        // Creates the public export directory that exportGif and exportVideo build their output
        // paths in.
        AppUtils.createDirectories(new String[]{AnimatorConstants.animatorPublicDir});
    }

    /**
     * Inflates one of two button layouts, chosen by comparing the device country code with
     * China's, and wires each button to the listener from createClickListener.
     */
    public void setupButtons() {
        LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.parent_container);
        // Locale.CHINA.getCountry() is the ISO code "CN", compared with the code AnalyticsUtils
        // reports for this device.
        String mCountry = Locale.CHINA.getCountry();
        final boolean isChinaStore = mCountry.equals(AnalyticsUtils.getCountryCode(this));
        View inflate = isChinaStore ? getLayoutInflater().inflate(R.layout.share_buttons_cn, null) : getLayoutInflater().inflate(R.layout.share_buttons, null);
        // Index 2 places the inflated buttons after the first two children of parent_container.
        buttonContainer.addView(inflate, 2);

        startOverButton = (ImageButton) findViewById(R.id.btn_start_over);
        startOverButton.setOnClickListener(createClickListener(R.id.btn_start_over));
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(createClickListener(R.id.btn_back));
        gifRadioButton = (RadioButton) findViewById(R.id.btn_gif);
        // Checked before its listener is attached, so no callback runs; saveType already defaults
        // to GIF.
        gifRadioButton.setChecked(true);
        gifRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a true isChecked changes saveType, so an uncheck event on either button
                // never changes it.
                if (isChecked) {
                    saveType = SaveType.GIF;
                }
            }

        });
        videoRadioButton = (RadioButton) findViewById(R.id.btn_video);
        videoRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveType = SaveType.VIDEO;
                }
            }

        });
        saveToGalleryButton = (ImageView) findViewById(R.id.save_to_gallery);
        saveToGalleryButton.setOnClickListener(createClickListener(R.id.save_to_gallery));


        // The facebook, messenger and youtube buttons get listeners only with the default layout.
        if (!isChinaStore) {
            ((ImageView) findViewById(R.id.share_to_facebook)).setOnClickListener(createClickListener(R.id.share_to_facebook));
            ((ImageView) findViewById(R.id.share_to_messenger)).setOnClickListener(createClickListener(R.id.share_to_messenger));
            ((ImageView) findViewById(R.id.share_to_youtube)).setOnClickListener(createClickListener(R.id.share_to_youtube));
        }
        ((ImageView) findViewById(R.id.share_to_mail)).setOnClickListener(createClickListener(R.id.share_to_mail));
        ((ImageView) findViewById(R.id.btn_more)).setOnClickListener(createClickListener(R.id.btn_more));
        ((LinearLayout) findViewById(R.id.btn_share_to_renlenex)).setOnClickListener(createClickListener(R.id.btn_share_to_renlenex));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding every result lets the Facebook share flows started by ShareHelper report
        // back; the request code 1 launch in shareToRenlenex arrives here too.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used when onCreate has no draft to show; CLEAR_TOP brings back a MainActivity already in the
     * task, and finish removes this screen.
     */
    private void returnToMainWithError() {
        Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(ProjectShareActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the listener for one button id; an id not handled here yields null, which
     * setOnClickListener accepts as no listener. Facebook, messenger, YouTube and mail check
     * connectivity first, and YouTube exports a video directly instead of going through
     * onShareOptionSelected.
     */
    View.OnClickListener createClickListener(final int id) {
        View.OnClickListener listener = null;
        if (id == R.id.btn_start_over) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs whether anything was saved on this visit, clears the frame cache and
                    // goes back to MainActivity with CLEAR_TOP; unlike returnToMainWithError it
                    // does not call finish.
                    AnalyticsLogger.logNewProjectClicked(draftManager.projectFile.getProjectRealName());
                    AnalyticsLogger.logShareDone(saveRequested);
                    FrameCache.getInstance().clearCache(0);
                    Intent intent = new Intent(ProjectShareActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            };
        } else if (id == R.id.btn_back) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            };
        } else if (id == R.id.save_to_gallery) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareOptionSelected(v, R.id.save_to_gallery);
                }
            };
        } else if (id == R.id.share_to_facebook) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The network-based targets check connectivity first, and offer Wi-Fi settings
                    // if there is none. Gallery, more and btn_share_to_renlenex do not check.
                    if (!AppUtils.hasActiveNetwork(ProjectShareActivity.this)) {
                        showNetworkDialog();
                    } else {
                        onShareOptionSelected(v, R.id.share_to_facebook);
                    }
                }
            };
        } else if (id == R.id.share_to_messenger) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.hasActiveNetwork(ProjectShareActivity.this)) {
                        showNetworkDialog();
                    } else {
                        onShareOptionSelected(v, R.id.share_to_messenger);
                    }
                }
            };
        } else if (id == R.id.share_to_youtube) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.hasActiveNetwork(ProjectShareActivity.this)) {
                        showNetworkDialog();
                    } else {
                        // YouTube always exports a video, ignoring saveType, and sets
                        // saveRequested itself because it skips onShareOptionSelected.
                        saveRequested = true;
                        exportVideo(new ActionCallback() {
                            @Override
                            public void onAction() {
                                // The preview is stopped while the export runs, and isSaving keeps
                                // onStart from restarting it.
                                stopGifGenerator(null);
                                saveProgressDialog.show();
                                isSaving = true;
                            }

                            @Override
                            public void onActionAt(int i) {
                                saveProgressDialog.setProgress(i);
                            }

                            @Override
                            public void onActionNamed(String nameOfActionData) {
                                isSaving = false;
                                startGifGenerator();
                                DialogUtils.dismissDialogSafely(ProjectShareActivity.this, saveProgressDialog);
                                Toast.makeText(ProjectShareActivity.this, R.string.popup_saved_to_gallery, Toast.LENGTH_SHORT).show();
                                // With the youtube id, shareExportedVideo uploads only when the
                                // computed animation length exceeds 1.
                                shareExportedVideo(id, nameOfActionData);
                            }
                        }, id);
                        // The create-another tooltip appears on the first share of any kind and
                        // then never again, because showCreateAnotherTooltip sets
                        // show_create_another_tooltip.
                        if (!preferences.getBoolean("show_create_another_tooltip", false)) {
                            dismissActiveTooltip();
                            showCreateAnotherTooltip();
                        }
                    }
                }
            };
        } else if (id == R.id.share_to_mail) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.hasActiveNetwork(ProjectShareActivity.this)) {
                        showNetworkDialog();
                    } else {
                        onShareOptionSelected(v, R.id.share_to_mail);
                    }
                }
            };
        } else if (id == R.id.btn_more) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareOptionSelected(v, R.id.btn_more);
                }
            };
        } else if (id == R.id.btn_share_to_renlenex) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareOptionSelected(v, R.id.btn_share_to_renlenex);
                }
            };
        }
        return listener;
    }

    /**
     * Handles every share button except YouTube: it shows the one-time tooltip, marks that a save
     * was requested, and picks GIF or video export from saveType. Each export callback drives the
     * progress UI and then passes the output path to the sharing step.
     */
    private void onShareOptionSelected(View v, final int id) {
        if (!preferences.getBoolean("show_create_another_tooltip", false)) {
            dismissActiveTooltip();
            showCreateAnotherTooltip();
        }
        saveRequested = true;
        // btn_share_to_renlenex always exports a GIF, ignoring saveType. It also keeps the preview
        // running and leaves isSaving unchanged.
        if (id == R.id.btn_share_to_renlenex) {
            // The export task drives this callback: onAction when it starts, onActionAt with
            // progress, and onActionNamed with the output path, where null is treated as a
            // failure.
            exportGif(id, new ActionCallback() {
                @Override
                public void onAction() {
                    showGifProgress();
                }

                @Override
                public void onActionAt(int i) {
                    if (gifProgressDialog != null) {
                        gifProgressDialog.setProgress(i);
                    }
                }

                @Override
                public void onActionNamed(String nameOfActionData) {
                    dismissGifProgress();
                    if (nameOfActionData == null) {
                        Toast.makeText(ProjectShareActivity.this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(ProjectShareActivity.this, R.string.popup_saved_to_gallery, Toast.LENGTH_SHORT).show();
                    new GalleryInserter(ProjectShareActivity.this, nameOfActionData, "image/*");
                    shareExportedFile(id, nameOfActionData);
                }
            });
            return;
        }
        // When the output file already exists, exportGif and exportVideo share it at once and none
        // of these callbacks run, so the preview keeps playing.
        switch (saveType) {
            case GIF:
                exportGif(id, new ActionCallback() {
                    @Override
                    public void onAction() {
                        stopGifGenerator(null);
                        isSaving = true;
                        showGifProgress();
                    }

                    @Override
                    public void onActionAt(int i) {
                        if (gifProgressDialog != null) {
                            gifProgressDialog.setProgress(i);
                        }
                    }

                    @Override
                    public void onActionNamed(String nameOfActionData) {
                        // isSaving is cleared before startGifGenerator so the preview resumes, and
                        // the progress dialog is closed on both success and failure.
                        isSaving = false;
                        startGifGenerator();
                        dismissGifProgress();
                        if (nameOfActionData == null) {
                            Toast.makeText(ProjectShareActivity.this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ProjectShareActivity.this, R.string.popup_saved_to_gallery, Toast.LENGTH_SHORT).show();
                        new GalleryInserter(ProjectShareActivity.this, nameOfActionData, "image/*");
                        shareExportedFile(id, nameOfActionData);
                    }
                });
                break;
            case VIDEO:
                exportVideo(new ActionCallback() {
                    @Override
                    public void onAction() {
                        stopGifGenerator(null);
                        isSaving = true;
                        saveProgressDialog.show();
                    }

                    @Override
                    public void onActionAt(int i) {
                        saveProgressDialog.setProgress(i);
                    }

                    @Override
                    public void onActionNamed(String nameOfActionData) {
                        // Same teardown as the GIF branch; the video path goes to
                        // shareExportedVideo without a GalleryInserter call here.
                        startGifGenerator();
                        isSaving = false;
                        DialogUtils.dismissDialogSafely(ProjectShareActivity.this, saveProgressDialog);
                        if (nameOfActionData == null) {
                            Toast.makeText(ProjectShareActivity.this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ProjectShareActivity.this, R.string.popup_saved_to_gallery, Toast.LENGTH_SHORT).show();
                        shareExportedVideo(id, nameOfActionData);
                    }
                }, id);
                break;
        }
    }


    /**
     * Builds a new horizontal, non-cancelable dialog; its maximum is getAllAnimationLength, the
     * scale the task's onActionAt values are shown against, and only onActionNamed closes it.
     */
    private void showGifProgress() {
        gifProgressDialog = new ProgressDialog(ProjectShareActivity.this);
        gifProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        gifProgressDialog.setTitle(getString(R.string.msg_generating_gif));
        gifProgressDialog.setCancelable(false);
        gifProgressDialog.setMax(draftManager.projectFile.getAllAnimationLength());
        gifProgressDialog.setCanceledOnTouchOutside(false);
        gifProgressDialog.show();
    }

    /**
     * Does nothing when no GIF dialog was ever created or the last one is already closed.
     */
    private void dismissGifProgress() {
        if (gifProgressDialog != null && gifProgressDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(ProjectShareActivity.this, gifProgressDialog);
        }
    }

    /**
     * Uses the default progress style with a wait message; it is not cancelable, so it stays until
     * the callback or the draft reload closes it.
     */
    public void initSaveProgressDialog() {
        saveProgressDialog = new ProgressDialog(this);
        saveProgressDialog.setMessage(getString(R.string.please_wait));
        saveProgressDialog.setCancelable(false);
    }

    /**
     * Chooses the GIF output path by button id, shares an existing file without exporting again,
     * and otherwise starts GifExportTask with callBack as its listener.
     */
    private void exportGif(int id, ActionCallback callBack) {
        File existingFile;
        boolean isRenlenexRequest = id == R.id.btn_share_to_renlenex;

        if (isRenlenexRequest) {
            // The btn_share_to_renlenex export has its own "_pa" path, generated by the project,
            // separate from the public gallery GIF. The two outputs never overwrite each other.
            existingFile = new File(draftManager.projectFile.generatePreview(draftManager.draftMeta.getName() + "_pa"));
        } else {
            // All other targets share one GIF per draft at animatorPublicDir/<localPath>.gif, so a
            // second tap, even for a different target, reuses it; localPath "draft_3" gives
            // .../draft_3.gif.
            existingFile = new File(AnimatorConstants.animatorPublicDir + "/" + draftManager.draftMeta.getLocalPath() + ".gif");
        }
        if (existingFile.exists()) {
            // Only the gallery button tells the user the file was already saved; other targets
            // just share it.
            if (id == R.id.save_to_gallery) {
                Toast.makeText(this, R.string.popup_already_saved, Toast.LENGTH_SHORT).show();
            }
            shareExportedFile(id, existingFile.getAbsolutePath());
            return;
        }
        GifExportTask task = new GifExportTask(existingFile.getAbsolutePath(), true, isRenlenexRequest);
        task.setListener(callBack);
        // THREAD_POOL_EXECUTOR lets the export run next to the preview FrameAnimationTask instead
        // of queueing behind it on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Derives frame rate and duration from the project speed, picks mp4 or webm by API level,
     * shares an existing file at the resulting path, and otherwise starts VideoExportTask with
     * callBack as its listener.
     */
    private void exportVideo(ActionCallback callBack, int id) {
        int length = draftManager.projectFile.getFramesLength();
        // speed is the frame duration in seconds
        int fps = (int) (1 / draftManager.projectFile.getSpeed());
        AnalyticsLogger.logSaveVideoProject(getIntent().getStringExtra("cumming.from"), length, fps);

        ProjectVideoGenerator.VideoOptions videoOptions = new ProjectVideoGenerator.VideoOptions(8, 1.0F, 5, null,
                ProjectVideoGenerator.VideoResolution.p496, ProjectVideoGenerator.VideoFormat.mp4, null);

        // mp4 from API 18 (JELLY_BEAN_MR2) upward, webm below; shareExportedVideo uses the same
        // test for its MIME type, so the two must stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            videoOptions.setFormat(ProjectVideoGenerator.VideoFormat.mp4);
        } else {
            videoOptions.setFormat(ProjectVideoGenerator.VideoFormat.webm);
        }
        // The output lives next to the GIF in animatorPublicDir with the format appended as its
        // extension, so each draft has at most one video per format.
        String videoPath = AnimatorConstants.animatorPublicDir + "/" + draftManager.draftMeta.getLocalPath() + "." + videoOptions.getFormat();
        File file = new File(videoPath);

        if (file.exists()) {
            if (id == R.id.save_to_gallery) {
                Toast.makeText(this, R.string.popup_already_saved, Toast.LENGTH_SHORT).show();
            }
            shareExportedVideo(id, file.getAbsolutePath());
        } else {
            // Duration uses integer division: 40 frames at fps 8 gives 5, and 42 frames also gives
            // 5.
            videoOptions.setDuration(length / fps);
            videoOptions.setFps(fps);
            videoOptions.setOutputPath(file.toString());
            // The task gets the image paths of the selected draw layer and layer item (0, 0) of
            // the project, along with the options set above.
            VideoExportTask task = new VideoExportTask(videoOptions, draftManager.getSelectedDrawLayer().getImagePaths(), draftManager.projectFile.getLayerItem(0, 0), this, true);
            task.setListener(callBack);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Dispatches a finished GIF by button id. Every branch except facebook logs the file size
     * here, while facebook logs inside the ShareHelper success callback with the post id; gallery
     * only logs. The youtube id has no branch because that button always exports video.
     */
    private void shareExportedFile(int id, String path) {
        if (id == R.id.save_to_gallery) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "gallery",
                    "gif", new File(path).length());
        } else

            if (id == R.id.share_to_facebook) {
            shareGifToFacebook(path);
        } else if (id == R.id.share_to_messenger) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "messenger", "gif", new File(path).length());
            String MESSENGER_PACKAGE = "com.facebook.orca";
            shareToInstalledApp("image/gif", path, MESSENGER_PACKAGE);
        } else if (id == R.id.share_to_mail) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "mail", "gif", new File(path).length());
            String GMAIL_PACKAGE = "com.google.android.gm";
            shareToInstalledApp("image/gif", path, GMAIL_PACKAGE);
        } else if (id == R.id.btn_more) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "more", "gif", new File(path).length());
            shareWithChooser(path, "image/gif");
        } else if (id == R.id.btn_share_to_renlenex) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "renlenex", "gif", new File(path).length());
            // The receiving app gets the project's frame size along with the GIF path.
            shareToRenlenex(draftManager.projectFile.frameWidth, draftManager.projectFile.frameHeight, path,"GIF");
        }
    }

    /**
     * Video counterpart of shareExportedFile; the MIME type follows the same API-level test as the
     * format choice in exportVideo.
     */
    private void shareExportedVideo(int id, String path) {
        String mimeType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? "video/mp4" : "video/webm";
        if (id == R.id.save_to_gallery) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "gallery", "video", new File(path).length());
        } else if (id == R.id.share_to_facebook) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "facebook", "video", new File(path).length());
            shareVideoToFacebook(Uri.fromFile(new File(path)).toString());
        } else if (id == R.id.share_to_messenger) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "messenger", "video", new File(path).length());
            String MESSENGER_PACKAGE = "com.facebook.orca";
            shareToInstalledApp(mimeType, path, MESSENGER_PACKAGE);
        } else if (id == R.id.share_to_mail) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "mail", "video", new File(path).length());
            String GMAIL_PACKAGE = "com.google.android.gm";
            shareToInstalledApp(mimeType, path, GMAIL_PACKAGE);
        } else if (id == R.id.share_to_youtube) {
            // Frame count times frame duration, truncated: 24 frames at speed 0.125 gives 3 and is
            // shared, while 8 frames at 0.125 gives 1 and only shows the warning.
            int length = (int) (draftManager.projectFile.getAllAnimationLength() * draftManager.projectFile.getSpeed());
            if (length > 1) {
                AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "youtube", "video", new File(path).length());
                String YOUTUBE_PACKAGE = "com.google.android.youtube";
                shareToInstalledApp(mimeType, path, YOUTUBE_PACKAGE);
            } else {
                Toast.makeText(getApplicationContext(), R.string.warning_youtube_videos_length, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.btn_more) {
            AnalyticsLogger.logShareClickedNoPhoto(draftManager.projectFile.getProjectRealName(), "more", "video", new File(path).length());
            shareWithChooser(path, mimeType);
        }
    }

    private void shareToRenlenex(int width, int height, String path, String contentType) {
        if (AppUtils.isPackageInstalled(this, "com.renlenex.studio")) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse("renlenex://share"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("file-key", path);
                intent.putExtra("image-width", width);
                intent.putExtra("image-height", height);
                intent.putExtra("source-app-package", getApplicationContext().getPackageName());
                intent.putExtra("content-type", contentType);
                intent.putExtra("transport-method", "shareFolder");
                intent.putExtra("extra.is.sticker", false);
                // Started for a result with request code 1, so the reply comes back through
                // onActivityResult.
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException ex) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.renlenex.studio"));
                startActivity(browserIntent);
            }
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.renlenex.studio"));
            startActivity(browserIntent);
        }
    }

    /**
     * Creates a new dialog object on each call; hideLoadingDialog closes whichever one was created
     * last.
     */
    private void showLoadingDialog() {
        loadingDialog = new AppCompatDialog(ProjectShareActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
        loadingDialog.setContentView(R.layout.dialog_content_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        DialogUtils.showDialogSafely(ProjectShareActivity.this, loadingDialog);
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(ProjectShareActivity.this, loadingDialog);
        }
    }

    /**
     * Shows the loading dialog once the share has started; every outcome hides it, only success
     * logs the file size and post id, and errors also show a retry toast.
     */
    private void shareGifToFacebook(final String path) {
        final ShareHelper shareHelper = new ShareHelper(this, callbackManager, path);
        shareHelper.start();
        showLoadingDialog();
        shareHelper.setListener(new ShareHelper.ShareCallback() {
            @Override
            public void onSuccess(boolean isPhoto, String postId) {
                AnalyticsLogger.logShareClicked(draftManager.projectFile.getProjectRealName(), "facebook", "gif", new File(path).length(), postId);
                hideLoadingDialog();
            }

            @Override
            public void onCancel() {
                hideLoadingDialog();
            }

            @Override
            public void onError() {
                hideLoadingDialog();
                Toast.makeText(getApplicationContext(), R.string.popup_msg_smtg_wrong_try_again, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Takes a URI string; no loading dialog is shown, and the callback does nothing for any
     * outcome.
     */
    private void shareVideoToFacebook(String path) {
        final ShareHelper shareHelper = new ShareHelper(this, callbackManager, path);
        shareHelper.shareVideo();
        shareHelper.setListener(new ShareHelper.ShareCallback() {
            @Override
            public void onSuccess(boolean isPhoto, String postId) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
            }
        });

    }

    /**
     * Sends the file straight to one package, which must be both installed and enabled.
     * NameNotFoundException leaves appEnabled false, so a missing package ends at the toast.
     */
    private void shareToInstalledApp(String mimeType, String path, String appPackage) {
        boolean appEnabled = false;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(appPackage, 0);
            appEnabled = appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (AppUtils.isPackageInstalled(this, appPackage) && appEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            File file = new File(path);
            // The authority, the package name plus ".provider", must match a FileProvider declared
            // in the manifest, and the file must lie under one of its configured paths, or
            // getUriForFile throws IllegalArgumentException.
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setPackage(appPackage);
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.popup_application_disabled_or_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares through the system chooser under the "share with" title; any exception from starting
     * it is printed and otherwise ignored.
     */
    private void shareWithChooser(String path, String contentType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(contentType);
        File shareFile = new File(path);
        Uri contentUri;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            contentUri = Uri.fromFile(shareFile);
        } else {
            contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", shareFile);
        }
        try {
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.popup_title_share_with)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shown when a network target is tapped offline; OK opens the Wi-Fi settings screen, and
     * nothing retries the share afterwards.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_network);
        builder.setMessage(R.string.msg_open_network_settings_question);
        builder.setPositiveButton(R.string.btn_ok_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning from a share target counts as another screen view.
        AnalyticsLogger.logScreenView("share_screen");
        isResumed = true;
        // The Handler is created on the main thread, so the tooltip code runs there one second
        // later; it shows only until save_animation_clicked is set, either by dismissing the
        // tooltip or by any share tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!preferences.getBoolean("save_animation_clicked", false)) {
                    activeTooltip = TooltipManager.createTooltip(ProjectShareActivity.this, saveToGalleryButton,
                            Gravity.BOTTOM, R.string.tooltip_save_gallery)
                            .setOffset(-(float) AppUtils.dpToPx(ProjectShareActivity.this, 6.0F))
                            .setDismissible(true)
                            .setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    preferences.edit().putBoolean("save_animation_clicked", true).apply();
                                }
                            })
                            .show();
                    AnalyticsLogger.logTooltipSaveToGallery();
                }
            }
        }, 1000L);
    }

    /**
     * Marks the save tooltip as done even when none is showing, so after the first share it never
     * appears again.
     */
    private void dismissActiveTooltip() {
        if (activeTooltip != null && activeTooltip.isShowing()) {
            activeTooltip.dismiss();
        }
        preferences.edit().putBoolean("save_animation_clicked", true).apply();
    }

    /**
     * Sets show_create_another_tooltip right after showing, so the callers' checks let it appear
     * only once.
     */
    private void showCreateAnotherTooltip() {
        TooltipManager.createTooltip(ProjectShareActivity.this, startOverButton, Gravity.BOTTOM, R.string.tooltip_create_another_animation)
                .setOffset(-(float) AppUtils.dpToPx(this, 12.0F))
                .show();
        AnalyticsLogger.logTooltipCreateAnotherAnimation();
        preferences.edit().putBoolean("show_create_another_tooltip", true).apply();
    }

    /**
     * Stops the preview, clears the frame cache and reloads the current draft asynchronously under
     * the wait dialog; the screen leaves only after the reload succeeds.
     */
    @Override
    public void onBackPressed() {
        stopGifGenerator(null);
        AnalyticsLogger.logShareClose();
        FrameCache.getInstance().clearCache(0);
        DraftMeta tmpDraftMeta = draftManager.draftMeta;
        if (tmpDraftMeta != null) {
            saveProgressDialog.show();
            draftManager.openDraftAsync(tmpDraftMeta, new ProjectManager.DraftCallback() {
                @Override
                public void onLoaded(DraftMeta draftMeta) {
                    DialogUtils.dismissDialogSafely(ProjectShareActivity.this, saveProgressDialog);
                    // If onStop has run in the meantime, isResumed is false and the screen is not
                    // finished from here.
                    if (isResumed) {
                        ProjectShareActivity.super.onBackPressed();
                    }
                }

                @Override
                public void onFailed() {
                    DialogUtils.dismissDialogSafely(ProjectShareActivity.this, saveProgressDialog);
                    Toast.makeText(ProjectShareActivity.this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Without a draft, MainActivity is brought forward with CLEAR_TOP, which also removes
            // this screen when MainActivity is below it in the task.
            Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();

            Intent intent = new Intent(ProjectShareActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // DraftMeta is stored as a Serializable under the key that onCreate reads when the
        // singleton comes back empty.
        outState.putSerializable("active_draft_meta", draftManager.draftMeta);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies promoted items from the application settings into crossPromotionItems, shows the
     * header text only when there is at least one, and sizes the list to the screen height minus
     * the top action bar.
     */
    private void setupCrossPromotion() {

        if (((AnimatorApplication) getApplication()).getApplicationInstance().getSettings().crossPromotionItems != null) {
            crossPromotionItems.addAll(((AnimatorApplication) getApplication()).getApplicationInstance().getSettings().crossPromotionItems);
            if (((AnimatorApplication) getApplication()).getApplicationInstance().getSettings().crossPromotionItems.size() > 0) {
                findViewById(R.id.text_more_by_labs).setVisibility(View.VISIBLE);
            }
        }
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.cross_prom_rec_view);

        final int topActionBarHeight = getResources().getDimensionPixelSize(R.dimen.top_action_bar_height);
        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        // Example: a screenHeight of 1920 and a 168-pixel bar give a 1752-pixel list; screenHeight
        // must already be set, which onCreate does before calling here.
        params.height = screenHeight - topActionBarHeight;

        mRecyclerView.requestLayout();

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(true);
        // A one-column vertical grid, so items are stacked like a plain list.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(new CrossPromotionAdapter(crossPromotionItems, this));

        // Posted so the scroll back to the top runs after layout, once the inserted buttons and
        // list have their sizes.
        findViewById(R.id.share_scrollView).post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView) findViewById(R.id.share_scrollView)).fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Starts a preview task only when none exists or the last one was cancelled, so repeated calls
     * do not stack tasks. The first argument is the frame time in milliseconds: speed 0.1 gives
     * fps 10 and 100 ms per frame.
     */
    public void startGifGenerator() {
        if (gifGenerator == null || gifGenerator.isCancelled()) {
            gifGenerator = new FrameAnimationTask(1000 / (int) (1 / draftManager.projectFile.getSpeed()), previewImage, true, true);
            gifGenerator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Gives the task lastFrameCallBack before stopping it, and every caller here passes null; the
     * guard keeps an already cancelled task from being stopped again.
     */
    private void stopGifGenerator(FrameAnimationTask.Callback2 lastFrameCallBack) {
        if (gifGenerator != null && !gifGenerator.isCancelled()) {
            gifGenerator.setCallback(lastFrameCallBack);
            gifGenerator.stop();
            gifGenerator.cancel(true);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The preview runs while the screen is visible, except during an export, whose callback
        // restarts it.
        if (!isSaving) {
            startGifGenerator();
        }
    }

    @Override
    protected void onStop() {
        // isResumed is cleared here rather than in onPause, and the preview task is stopped;
        // export tasks are not cancelled here.
        isResumed = false;
        stopGifGenerator(null);
        super.onStop();
    }
}
