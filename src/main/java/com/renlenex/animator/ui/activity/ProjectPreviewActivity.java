/*
 * Plays the project currently open in the ProjectManager singleton as a looping frame animation
 * with a watermark overlay, and lets the user set playback speed and rename the project before
 * saving it and opening ProjectShareActivity. onCreate requires the manager to hold both a project
 * file and draft meta; after recreation it reopens the draft from the saved state, and on any
 * failure it returns to MainActivity. A FrameAnimationTask started in onStart and stopped in
 * onStop drives playback, and projectSaved keeps onStart from restarting it while a save runs.
 * Saving checks the name with DraftProvider, then goes through loadProjectAsync or
 * openDraftByName, whose callbacks show progress, clear the "crashed-draft" preference and launch
 * the share screen.
 */
package com.renlenex.animator.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.FrameAnimationTask;
import com.renlenex.px.R;

import java.io.InputStream;

import garteto.recycler.ActionCallback;

public class ProjectPreviewActivity extends AnimatorBaseActivity {
    private ProjectManager projectManager;
    private ImageView previewView;
    private ImageView watermarkView;
    private FrameAnimationTask previewTask;
    private ProgressDialog savingDialog;
    private EditText nameField;
    private SeekBar speedBar;
    /**
     * Display size in pixels, read once in onCreate; used both for fitting the preview rect and
     * for placing the watermark.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * True from the start of a save until its final callback, so returning to this screen mid-save
     * does not restart playback.
     */
    private boolean projectSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_preview);
        // Logged only on first creation, so a rotation does not count as a second open.
        if (savedInstanceState == null) {
            AnalyticsLogger.logPreviewOpen();
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        watermarkView = (ImageView) findViewById(R.id.watermark_view);

        projectManager = ProjectManager.getInstance();

        previewView = (ImageView) findViewById(R.id.preview);

        // After recreation the singleton may have lost its project, so the draft saved in
        // onSaveInstanceState is reopened; if that fails or none was saved, the user is sent back
        // to MainActivity.
        if (savedInstanceState != null) {
            if (projectManager.projectFile == null || projectManager.draftMeta == null) {
                DraftMeta targetDraftMeta = (DraftMeta) savedInstanceState.getSerializable(KEY_ACTIVE_DRAFT_META);
                DraftProvider drafts = DraftProvider.getInstance();
                drafts.getDrafts();

                if (targetDraftMeta != null) {
                        if (!projectManager.openDraft(targetDraftMeta)) {
                            Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            // Returning here keeps the rest of onCreate from reading a project
                            // file that is null.
                            return;
                        }
                } else {
                    Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        } else {
            // On first creation the caller must already have opened a project in ProjectManager;
            // there is nothing to restore from.
            if (projectManager.projectFile == null || projectManager.draftMeta == null) {
                Toast.makeText(this, getString(R.string.msg_error_smtg_went_wrong), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }

        FrameCache.getInstance().clearCache(0);
        bindButtons();

        // The first frame of the first layer is used only for its size, to compute where the
        // fitted preview sits; if it is null the watermark is not placed.
        Bitmap previewBitmap = projectManager.projectFile.getLayerItem(0, 0);
        if (previewBitmap != null) {

            RectF previewRect = AppUtils.computeFitRect(
                    screenWidth,
                    screenHeight,
                    previewBitmap
            );

            drawWatermark(4, projectManager.projectFile.getWatermark().getScale().floatValue(), previewRect);
        }
        setupSpeedBar();
        setupNameField();
    }

    private void bindButtons() {
        ((ImageButton) findViewById(R.id.btn_cancel)).setOnClickListener(createButtonListener(R.id.btn_cancel));
        ((ImageButton) findViewById(R.id.btn_done)).setOnClickListener(createButtonListener(R.id.btn_done));
    }

    /**
     * Maps a button id to its handler; any other id returns null, which leaves that view with no
     * click listener.
     */
    private View.OnClickListener createButtonListener(int id) {
        switch (id) {
            case R.id.btn_cancel:
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsLogger.logLayerEditClicked(projectManager.projectFile.getProjectRealName(), "topbar");
                        // Goes through the onBackPressed override, so the "is.from.preview" flag
                        // is written on this path too.
                        onBackPressed();
                    }
                };
            case R.id.btn_done:
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveProject();
                    }
                };

            default:
                return null;
        }
    }
    /**
     * Progress p means a multiplier of p+1: the label shows p+1, the frame delay becomes
     * 1000/(p+1) ms and the stored speed 1/(p+1). For example, p = 3 shows "4", sets 250 ms and
     * stores 0.25.
     */
    private void setupSpeedBar () {
        final TextView speedText = (TextView) findViewById(R.id.speed_text);
        speedText.setText(String.valueOf("1"));
        speedBar = (SeekBar) findViewById(R.id.speed_bar);
        speedBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        speedText.setText(String.valueOf(progress+1));
                        if (previewTask != null) {
                            previewTask.setFrameDelay(1000 / (progress+1));
                        }
                        projectManager.projectFile.setSpeed(1.0f / (progress + 1));
                        // The project is saved on every progress step, not only when the drag
                        // ends.
                        projectManager.projectFile.save();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );
    }

    /**
     * Shows the draft's display name with the cursor hidden until the field or the edit button is
     * tapped; Enter restores the old name if the field is empty, then hides the cursor and
     * keyboard.
     */
    private void setupNameField() {
        final ImageButton editBtn = (ImageButton) findViewById(R.id.btn_edit);
        nameField = (EditText) findViewById(R.id.et_project_name);
        nameField.setText(projectManager.draftMeta.getDisplayName());

        nameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameField.setCursorVisible(true);
            }
        });

        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only actions that carry an Enter key event are handled; editor actions with a
                // null event return false and get the default handling.
                if (event != null &&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (nameField.getText().toString().isEmpty()) {
                        nameField.setText(projectManager.draftMeta.getDisplayName());
                    }
                    nameField.setCursorVisible(false);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameField.setCursorVisible(true);
                nameField.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skipped during a save, because the save callbacks stopped playback deliberately.
        if (!projectSaved) {
            startPreview();
        }
        AnalyticsLogger.logScreenView("preview_screen");
    }

    @Override
    protected void onStop() {
        // No callback is passed, so the task is stopped without notifying anyone.
        stopPreview(null);
        super.onStop();

    }

    /**
     * A new task is needed once the old one is cancelled, since an AsyncTask runs only once. The
     * delay is 1000 divided by the whole multiplier: a speed of 0.25 gives 1/0.25 = 4 and 250 ms.
     * The bar is then set to ceil(4) - 1 = 3, which fires the listener only if the value changed.
     */
    public void startPreview() {
        if (previewTask == null || previewTask.isCancelled()) {
            previewTask = new FrameAnimationTask(
                    1000 / (int) (1.0f / projectManager.projectFile.getSpeed()),
                    previewView,
                    true,
                    false
            );
            previewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (projectManager.projectFile != null) {
            speedBar.setProgress((int)Math.ceil(1.0f / projectManager.projectFile.getSpeed()) - 1);
        }
    }

    /**
     * Acts only on a running task; the callback is set before stop so the task has it when it
     * finishes, and after cancel startPreview will build a new task.
     */
    private void stopPreview(FrameAnimationTask.Callback2 callback) {
        if (previewTask != null && !previewTask.isCancelled()) {
            previewTask.setCallback(callback);
            previewTask.stop();
            previewTask.cancel(true);
        }
    }

    private void dismissSavingDialog() {
        if (savingDialog != null && savingDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(this, savingDialog);
        }
    }

    /**
     * The dialog is built once; its max is min(5, frame count), so 12 frames give 5 and 3 frames
     * give 3. A null number format hides the "x/y" text.
     */
    private void showSavingDialog() {
        if (savingDialog == null) {
            savingDialog = new ProgressDialog(this);
            savingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            savingDialog.setTitle(getString(R.string.project_saving));
            savingDialog.setCancelable(false);
            int max = Math.min(5, projectManager.projectFile.getFramesLength());
            savingDialog.setMax(max);
            savingDialog.setProgressNumberFormat(null);
            savingDialog.setCanceledOnTouchOutside(false);
        }
        DialogUtils.showDialogSafely(this, savingDialog);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the activity's window.
        dismissSavingDialog();
        super.onDestroy();
    }

    /**
     * Normalizes the typed name, then branches on the title-conflict result. An empty field falls
     * back to the current name; the name is trimmed and every newline-plus-space pair is removed,
     * so "My\n Film" becomes "MyFilm".
     */
    private void saveProject () {
        DraftProvider draftProvider;

        if (nameField.getText().toString().isEmpty()) {
            nameField.setText(projectManager.draftMeta.getDisplayName());
        }
        projectManager.draftMeta.setDisplayName(nameField.getText().toString().trim().replaceAll("\n ", ""));
        final String name = projectManager.draftMeta.getDisplayName();
        boolean titleChanged = false;

        // titleChanged compares the new name with the project file's current title and later
        // decides whether a replace needs confirming.
        if (!projectManager.projectFile.title.equals(name)) {
            titleChanged = true;
        }

        draftProvider = DraftProvider.getInstance();

        // NONE saves under the new name, WILL_REPLACE goes to saveProjectWithName, and MUST_CHANGE
        // only shows a toast, so nothing is saved.
        switch (draftProvider.checkTitleConflict(name)) {
            case NONE: {
                projectManager.loadProjectAsync(name, new ActionCallback() {

                    @Override
                    public void onAction() {
                        // Runs when saving begins: playback stops, progress shows, and
                        // projectSaved keeps onStart from restarting playback.
                        stopPreview(null);
                        showSavingDialog();
                        projectSaved = true;
                    }

                    @Override
                    public void onActionAt(int progress) {

                        // Relies on onAction having run first and created savingDialog.
                        savingDialog.setProgress(progress);
                    }

                    @Override
                    public void onActionNamed(String draftPath) {
                        projectManager.runAsync(new ProjectManager.ActionListener() {
                            @Override
                            public void perform() {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProjectPreviewActivity.this);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Writing null removes the "crashed-draft" key; commit writes it
                                // synchronously before the share screen starts.
                                editor.putString("crashed-draft", null);
                                editor.commit();

                                dismissSavingDialog();
                                projectSaved = false;
                                AnalyticsLogger.logPreviewDone(false);
                                AnalyticsLogger.logSaveProject(projectManager.projectFile.getProjectRealName(),
                                        projectManager.projectFile.getDrawLayersCount(),
                                        projectManager.projectFile.getFramesLength(),
                                        projectManager.projectFile.getMaxStart(),
                                        projectManager.projectFile.getSpeed());
                                Intent intent = new Intent(ProjectPreviewActivity.this, ProjectShareActivity.class);
                                startActivity(intent);

                            }
                        });
                    }
                });

                break;
            }
            case WILL_REPLACE: {
                saveProjectWithName(name, titleChanged);
                break;
            } case MUST_CHANGE: {
                Toast.makeText(this, R.string.popup_msg_reserved_name_find_another, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A dirty project or a changed title asks for confirmation before the existing draft is
     * replaced; otherwise the draft is opened at once. Both paths use the same progress callbacks
     * as saveProject.
     */
    private void saveProjectWithName(final String name, boolean titleChanged) {

        if (projectManager.dirty || titleChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.msg_project_replace_existing_name_question);
            builder.setTitle(R.string.msg_warning);
            builder.setPositiveButton(R.string.btn_replace, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    projectManager.openDraftByName(name, new ActionCallback() {
                        @Override
                        public void onAction() {
                            projectSaved = true;
                            stopPreview(null);
                            showSavingDialog();
                        }

                        @Override
                        public void onActionAt(int progress) {

                            savingDialog.setProgress(progress);
                        }

                        @Override
                        public void onActionNamed(String draftPath) {
                            projectManager.runAsync(new ProjectManager.ActionListener() {
                                @Override
                                public void perform() {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProjectPreviewActivity.this);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("crashed-draft", null);
                                    editor.commit();

                                    dismissSavingDialog();
                                    projectSaved = false;
                                    // true marks this confirmed-replace path; the other two save
                                    // paths log false.
                                    AnalyticsLogger.logPreviewDone(true);
                                    AnalyticsLogger.logSaveProject(projectManager.projectFile.getProjectRealName(),
                                                   projectManager.projectFile.getDrawLayersCount(),
                                                   projectManager.projectFile.getFramesLength(),
                                                   projectManager.projectFile.getMaxStart(),
                                                   projectManager.projectFile.getSpeed());
                                    Intent intent = new Intent(ProjectPreviewActivity.this, ProjectShareActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    });

                }
            });


            builder.setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling saves nothing, and playback keeps running because onAction never
                    // ran.
                    dialog.dismiss();
                }
            });

            builder.create().show();

        } else {
            projectManager.openDraftByName(name, new ActionCallback() {
                @Override
                public void onAction() {
                    projectSaved = true;
                    stopPreview(null);
                    showSavingDialog();
                }

                @Override
                public void onActionAt(int progress) {
                    savingDialog.setProgress(progress);
                }

                @Override
                public void onActionNamed(String draftPath) {
                    projectManager.runAsync(new ProjectManager.ActionListener() {
                        @Override
                        public void perform() {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProjectPreviewActivity.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("crashed-draft", null);
                            editor.commit();

                            dismissSavingDialog();
                            projectSaved = false;
                            AnalyticsLogger.logPreviewDone(false);
                            AnalyticsLogger.logSaveProject(projectManager.projectFile.getProjectRealName(),
                                    projectManager.projectFile.getDrawLayersCount(),
                                    projectManager.projectFile.getFramesLength(),
                                    projectManager.projectFile.getMaxStart(),
                                    projectManager.projectFile.getSpeed());
                            Intent intent = new Intent(ProjectPreviewActivity.this, ProjectShareActivity.class);
                            // Only this unconfirmed path forwards the launching intent's
                            // "cumming.from" extra to the share screen.
                            intent.putExtra("cumming.from", getIntent().getStringExtra("cumming.from"));
                            startActivity(intent);
                        }
                    });
                }
            });
        }
    }
    /**
     * Bundle key shared by onSaveInstanceState and the restore branch in onCreate.
     */
    private final static String KEY_ACTIVE_DRAFT_META = "activeDraftMeta";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The draft meta is stored so onCreate can reopen the project if the singleton has lost
        // it.
        outState.putSerializable(KEY_ACTIVE_DRAFT_META, projectManager.draftMeta);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        AnalyticsLogger.logPreviewClose();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Written with apply, so the flag is stored in the background while the default back
        // handling finishes the activity.
        editor.putBoolean("is.from.preview", true);
        editor.apply();
        super.onBackPressed();
    }

    /**
     * With screenWidth 1080, scale 0.2 and a 100x50 bitmap, the view is 216+200 = 416 wide and
     * 416/100*50 + 200 = 408 high. X is x*(1080-416-8+4), so x = 0.5 gives 330. With screenHeight
     * 1920, y = 1 and previewRect.bottom 1500, Y is 1508 - 420 - 50 = 1038.
     */
    private void drawWatermark(int globalOffset, float watermarkSize, RectF previewRect) {

        // Sizes the watermark view and places it by the watermark's relative position above the fitted preview.
        int watermarkMargin  = 200;
        // The image is read from assets at the path built from the watermark name plus ".png"; a
        // missing asset or an undecodable image leaves the view as laid out.
        String filename= AppUtils.buildImagePath("watermark", this.projectManager.projectFile.getWatermark().getWatermarkName())+".png";
        Resources Res = AnimatorApplication.getAppContext().getResources();

        InputStream inputStream = AppUtils.openAssetStream(Res, filename);
        if (inputStream != null) {
            Bitmap watermarkFrame = BitmapFactory.decodeStream(inputStream);
            if (watermarkFrame != null) {
                int targetWidth = (int) (this.screenWidth * watermarkSize) + watermarkMargin;
                int targetHeight = (int) ((float) targetWidth / (float) watermarkFrame.getWidth() * watermarkFrame.getHeight()) + watermarkMargin;
                float originalX = this.projectManager.projectFile.getWatermark().getX() * (this.screenWidth - targetWidth - (2 * globalOffset) + 4);
                float originalY = this.projectManager.projectFile.getWatermark().getY() * (this.screenHeight - targetHeight - (2 * globalOffset) + 4);
                this.watermarkView.getLayoutParams().width = targetWidth;
                this.watermarkView.getLayoutParams().height = targetHeight;
                this.watermarkView.setX((float) originalX);
                this.watermarkView.setY((float) originalY - (this.screenHeight - previewRect.bottom) - watermarkFrame.getHeight());
                // Needed because the layout params were changed in place, and the view does not
                // re-measure on its own.
                this.watermarkView.requestLayout();
            }
        }
    }
}
