/*
 * Runs the sticker-animation editor screen. It plays the project's frames in a looping
 * AnimationView, adds up to five stickers from a grid, records a dragged motion path for the
 * selected sticker, reorders or deletes stickers in a slide-in side list, changes playback speed,
 * and renames and saves the project. Every edit goes through the shared ProjectManager session,
 * whose projectFile is changed and saved while the used-sticker adapter and the view's sticker
 * list are swapped in the same order. The boolean fields (playing, trackingMode,
 * stickerSettingsOpen and the two panel flags) hold the screen state that click handlers, touch
 * callbacks and lifecycle methods read and toggle. A first-run onboarding chain steps through
 * adding, recording, saving and sharing, and each step replaces the overlay's click areas before
 * naming the next step.
 */
package com.renlenex.animator.ui.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.draw.stickers.AnimationView;
import com.renlenex.animator.draw.stickers.StickerAnimationLayer;
import com.renlenex.animator.draw.stickers.StickerMeta;
import com.renlenex.animator.draw.stickers.StickerMetaManager;
import com.renlenex.animator.items.StickerItem;
import com.renlenex.animator.onboard.OnBoardingOverlayView;
import com.renlenex.animator.onboard.OnboardingPrefs;
import com.renlenex.animator.onboard.TutorialEnum;
import com.renlenex.animator.project.CachedImageFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.animator.project.StickerLayer;
import com.renlenex.animator.ui.CustomEditText;
import com.renlenex.animator.ui.adapter.StickerAdapter;
import com.renlenex.animator.ui.adapter.UsedStickerAdapter;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.FrameAnimationTask;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.common.tooltip.Tooltip;
import com.renlenex.px.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import garteto.recycler.ActionCallback;
import garteto.recycler.AnimatorEndListener;
import garteto.recycler.ItemClickTouchListener;
import garteto.recycler.OnCompleteListener;

/**
 * Implements View.OnTouchListener only through onTouch below, which never consumes an event. The
 * real gesture handling lives in the AnimationView callbacks set up in onCreate and in the
 * used-sticker list's item touch listener.
 */
public class NewEditorActivity extends AnimatorBaseActivity implements View.OnTouchListener {

    /**
     * Intent extra that tells ProjectShareActivity whether the save started from onboarding. Of
     * the three save paths, only the conflict-free one in saveProject puts this extra.
     */
    private static final String EXTRA_FROM_ONBOARDING = "extra_from_onboarding";
    /**
     * Request code for the EditorActivity launched by the background-edit button; onActivityResult
     * compares against it.
     */
    private static final int FRAME_EDITOR_REQUEST_CODE = 1243;
    /**
     * Bundle key under which onSaveInstanceState stores the session's DraftMeta, so onCreate can
     * reopen the draft when the activity is recreated and the session no longer holds one.
     */
    private static final String KEY_ACTIVE_DRAFT_META = "activeDraftMeta";

    private final int dragThreshold = 10;

    private FrameLayout shadowRecyclerContainer;
    private FrameLayout timelineContainer;
    private RelativeLayout previewContainer;
    private View overlayView;
    private SeekBar timelineSeekBar;
    private RecyclerView usedStickerListView;
    private RecyclerView stickerListView;
    private UsedStickerAdapter usedStickerAdapter;
    private StickerAdapter stickerAdapter;
    private GridLayoutManager stickerLayoutManager;
    private RelativeLayout settingsLayout;
    private RelativeLayout stickerSettingsPanel;
    private TextView recordText;
    private TextView timeText;
    private RelativeLayout topPanel;
    private RelativeLayout trackingTimeView;
    private LinearLayout tutorialView, speedContainer;
    private CustomEditText projectNameEdit;
    private ImageButton doneButton, trackingDoneButton, cancelButton, trackButton;
    private ImageView settingsButton, stickerLayersButton, playPreviewButton;
    private ImageButton infoButton, goToEditorButton;
    private Button skipButton;
    private SeekBar speedSeekBar;
    private Tooltip tooltip;
    private TextView showTimeText;
    /**
     * Distance the used-sticker panel slides in from the right edge. When closed, the panel sits
     * at x = screenWidth, just off screen; when open, it sits at screenWidth minus this value.
     */
    private int usedStickersAnimatingSize;
    private Toast toast;
    /**
     * Adapter position of the row last pressed in the used-sticker list. It is written on
     * ACTION_DOWN in the item touch listener and read by the row click listener and by the drag
     * code.
     */
    private int selectedStickerPosition;
    private View.OnClickListener infoClickListener;
    private View.OnClickListener stickerLayerClickListener;

    private boolean settingsPanelOpen;
    private boolean stickerLayersPanelOpen;
    /**
     * True between startTracking and stopTracking, while the finger drag on the preview is
     * recorded as the sticker's path; back handling reads it to cancel a recording.
     */
    private boolean trackingMode;
    private boolean trackingInitialized = true;
    private boolean saving;
    /**
     * The user's wish for playback, not the view's actual state. It starts true so the preview
     * runs in onStart and onResume, and runAfterPause pauses the view without clearing it, so
     * lifecycle callbacks can resume.
     */
    private boolean playing = true;
    /**
     * Set when the tracking-done button decides the background-edit tooltip is due. Idle
     * sticker-grid scrolls and closing sticker settings then show it again, and the go-to-editor
     * button clears it.
     */
    private boolean pendingBackgroundTooltip;
    /**
     * True while the bottom sticker settings panel is shown. Touches on stickers in the preview
     * only act as drag-to-delete while it is set.
     */
    private boolean stickerSettingsOpen;
    private boolean frameEditorUsed, layerAdded;
    /**
     * True from startAddStickerOnBoarding until finishOnBoarding. It blocks onBackPressed and the
     * first-run tutorial overlay, and it is passed to analytics calls.
     */
    private boolean onBoardingActive;

    private OnBoardingOverlayView onBoardingOverlay;
    private Rect stickerListRect;
    /**
     * Screen-space rectangle of the preview, captured once in startAddStickerOnBoarding's posted
     * runnable. Every later onboarding step adds it to the overlay as an area with no listener, so
     * those steps depend on that runnable having run.
     */
    private Rect animationViewRect;
    /**
     * Portrait-oriented screen size (see the swap in onCreate). It is used to place the off-screen
     * panels and to compute the record button's area for the onboarding overlay.
     */
    private int screenWidth;
    private int screenHeight;
    private View deleteStickerView;
    private boolean deleteHovered;
    /**
     * Screen-coordinate hit area around the delete button. It is recomputed when each drag starts
     * and enlarged by one button size on every side, so it is three times the button's width and
     * height.
     */
    private Rect deleteZoneRect;
    /**
     * Pixel side of one cell in the four-column sticker grid; it is passed to StickerAdapter.
     */
    private int stickerItemSize;
    /**
     * Name of the current onboarding step; the skip button sends it to analytics.
     */
    private String currentTutorialStep;
    private ProjectManager projectSession;
    /**
     * Name of the sticker whose load is in flight. An empty value means none is pending. Only a
     * load whose name still matches this field inserts a layer when it completes.
     */
    private String pendingStickerName = "";
    /**
     * Where a touch on a sticker began, in AnimationView coordinates. The delete button appears
     * only after the finger moves more than 10 px from this point on either axis.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;
    /**
     * Reused for raw screen coordinates on every move and up event instead of allocating a new
     * Point each time.
     */
    private Point touchPoint;
    public SharedPreferences preferences = null;
    /**
     * Largest total animation length seen so far. It is set when the timeline is set up and only
     * ever raised when speed changes.
     */
    private int maxAnimationLength;
    private int itemSpacing;
    private int itemBottomSpacing;
    private AnimationView animationView;
    private ProgressDialog savingProgressDialog;
    /**
     * True while the user holds the timeline thumb. Only then does a progress change redraw a
     * frame directly.
     */
    private boolean scrubbing;

    /**
     * Callback the AnimationView receives when it is built; the view calls it when its animation
     * completes.
     */
    private OnCompleteListener animatorStateListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Info button listener. It is also handed to the tracking tutorial overlay in
        // startTracking, and on click it shows tooltip type 2 anchored to the info button.
        infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTooltip(2, infoButton);
            }
        };

        // Both objects are reused by the sticker-touch and drag callbacks, so they must exist
        // before any of those listeners is attached.
        deleteZoneRect = new Rect();
        touchPoint = new Point();
        setContentView(R.layout.activity_new_editor);

        projectSession = ProjectManager.getInstance();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        // The two dimensions are swapped in landscape so the fields always hold the
        // portrait-orientation size. For example, a reported 1920 x 1080 becomes screenWidth 1080
        // and screenHeight 1920.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = size.y;
            screenHeight = size.x;
        } else {
            screenWidth = size.x;
            screenHeight = size.y;
        }

        FrameLayout animationContainer = (FrameLayout) findViewById(R.id.animationViewContainer);
        // The AnimationView side uses the display's current width, which is not swapped the way
        // screenWidth is.
        int animationSize = display.getWidth();

        shadowRecyclerContainer = (FrameLayout) findViewById(R.id.shadow_recycler_view);
        timelineContainer = (FrameLayout) findViewById(R.id.timeline_container);
        overlayView = findViewById(R.id.overlay_view);
        recordText = (TextView) findViewById(R.id.record_text);
        timeText = (TextView) findViewById(R.id.time_text);

        usedStickersAnimatingSize = (int) getResources().getDimension(R.dimen.used_stickers_animating_size);

        // Runs when the AnimationView reports that its animation is complete. Unless sticker
        // settings are already open, it hides the background-edit button, closes whichever side
        // panel is open, and opens the settings and top panels.
        animatorStateListener = new OnCompleteListener() {

            @Override
            public void onComplete() {
                onAnimationCompleted();
                if (!stickerSettingsOpen) {
                    goToEditorButton.setVisibility(View.GONE);
                    if (settingsPanelOpen) {
                        closeSettingsPanel();
                    }
                    if (stickerLayersPanelOpen) {
                        closeStickerLayersPanel();
                    }
                    showStickerSettings();
                    showTopPanel();
                }
            }
        };

        // Restore path. If the session singleton has lost its draft or project file, the draft is
        // reopened from the DraftMeta saved in onSaveInstanceState. When no meta was saved or
        // reopening fails, the code shows a toast, returns to MainActivity with CLEAR_TOP and
        // stops creating this screen.
        if (savedInstanceState != null) {
            if (projectSession.draftMeta == null || projectSession.projectFile == null) {
                DraftMeta meta = (DraftMeta) savedInstanceState.getSerializable(KEY_ACTIVE_DRAFT_META);
                // Loads the draft list before openDraft; the list it returns is not used here.
                DraftProvider.getInstance().getDrafts();
                if (meta == null) {
                    Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    // The return is needed because finish() alone does not stop onCreate, and
                    // everything below reads projectSession.projectFile.
                    return;
                }
                boolean open = projectSession.openDraft(meta);
                if (!open) {
                    Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        } else {
            // On a fresh launch, the caller must already have opened a project in the session;
            // otherwise the screen bails out the same way as the restore path.
            if (projectSession.draftMeta == null || projectSession.projectFile == null) {
                Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
            // The "cumming.from" extra names the entry point. "draft" and "from_non_saved-project"
            // count as editing, and the value maps to the analytics labels crashed, edit or
            // create; any other value leaves the label empty.
            String commingFrom = getIntent().getStringExtra("cumming.from");
            boolean edit = commingFrom.equals("draft")
                    || commingFrom.equals("from_non_saved-project");
            String createdFrom = "";
            if (commingFrom.equals("from_non_saved-project")) {
                createdFrom = "crashed";
            } else if (commingFrom.equals("draft")) {
                createdFrom = "edit";
            } else if (commingFrom.equals("blank") ||
                    commingFrom.equals("paper") ||
                    commingFrom.equals("gallery") ||
                    commingFrom.equals("emoji")) {
                createdFrom = "create";
            }
            frameEditorUsed = getIntent().getBooleanExtra("frame_editor_used", false);

            AnalyticsLogger.logNewEditorOpen(
                    projectSession.projectFile.getProjectRealName(),
                    edit,
                    createdFrom,
                    !OnboardingPrefs.getOnboardingSkipped(this)
            );
        }

        // The view has to exist before initViews, because initAnimationView calls updateTimeline
        // on it and setupTimeline registers its index listener.
        animationView = new AnimationView(this, animationSize, timelineContainer, animatorStateListener);
        // Disables the layers button and dims it to half alpha whenever the view reports an empty
        // sticker list, so the side list cannot be opened with nothing in it.
        animationView.setOnStickerListChangedListener(new AnimationView.StickerListChangedListener() {
            @Override
            public void onStickerListChanged(boolean isEmpty) {
                if (isEmpty) {
                    stickerLayersButton.setEnabled(false);
                    stickerLayersButton.setAlpha(0.5f);
                } else {
                    stickerLayersButton.setEnabled(true);
                    stickerLayersButton.setAlpha(1f);
                }
            }
        });
        animationContainer.addView(animationView);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Clears the frame cache for the session's current draw layer index before playback
        // begins.
        FrameCache.getInstance().clearCache(projectSession.getDrawLayerIndex());
        itemSpacing = AppUtils.dpToPx(this, 4);
        itemBottomSpacing = AppUtils.dpToPx(this, 12);
        // Each of the four columns gets itemSpacing on both sides from StickerSpacingDecoration,
        // so eight spacings are subtracted. For example, a width of 1080 px with 12 px spacing
        // gives (1080 - 96) / 4 = 246 px per cell.
        stickerItemSize = (screenWidth - itemSpacing * 8) / 4;

        tutorialView = (LinearLayout) findViewById(R.id.new_editor_tutorial_view);
        speedContainer = (LinearLayout)findViewById(R.id.speed_container);

        // initViews binds the buttons and lists that the listeners below touch, so it must run
        // before they are attached.
        initViews();
        // Touches on a sticker inside the preview work as drag-to-delete, but only while sticker
        // settings are open; dropping the sticker over the delete button asks for confirmation.
        animationView.setOnDeleteStickerListener(new AnimationView.DeleteStickerListener() {
            @Override
            public void onStickerTouch(MotionEvent event, final int position) {
                if(stickerSettingsOpen){
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if(!trackingMode) {
                            if(!animationView.getStickers().isEmpty()){
                                touchDownX = event.getX();
                                touchDownY = event.getY();
                            }
                        }

                        // The zone grows by one button size on each side. For example, a 100 x 100
                        // button at (490,1700)-(590,1800) becomes (390,1600)-(690,1900).
                        deleteStickerView.getGlobalVisibleRect(deleteZoneRect);
                        deleteZoneRect.set(deleteZoneRect.left - deleteStickerView.getWidth(),
                                deleteZoneRect.top - deleteStickerView.getHeight(),
                                deleteZoneRect.right + deleteStickerView.getWidth(),
                                deleteZoneRect.bottom + deleteStickerView.getHeight());
                    }

                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        touchPoint.set((int) event.getRawX(), (int) event.getRawY());
                        // Raw coordinates are used because deleteZoneRect is in screen space.
                        // highlightDeleteButton and resetDeleteButton run before deleteHovered is
                        // updated, because both only animate when the flag shows the state is
                        // changing.
                        if (isPointInRect(touchPoint, deleteZoneRect)) {
                            highlightDeleteButton();
                            deleteHovered = true;
                        } else {
                            resetDeleteButton();
                            deleteHovered = false;
                        }

                        // The delete button appears only once the finger has moved more than 10 px
                        // from the touch-down point, so a simple tap on a sticker does not flash
                        // it.
                        if(Math.abs(touchDownX - event.getX()) > 10 || Math.abs(touchDownY - event.getY()) > 10){
                            deleteStickerView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        touchPoint.set((int) event.getRawX(), (int) event.getRawY());

                        if (isPointInRect(touchPoint, deleteZoneRect) && !animationView.getStickers().isEmpty()) {
                            // The confirmation dialog appears only if the button became visible,
                            // meaning the finger actually travelled. The button is hidden on every
                            // release.
                            if (deleteStickerView.getVisibility() == View.VISIBLE) {
                                resetDeleteButton();
                                confirmDeleteSticker(position);
                            }
                        }
                        deleteStickerView.setVisibility(View.GONE);
                    }
                }

            }
        });

        // The view reports that the onboarding trace is finished, and the flow moves on to the
        // save-recording step.
        animationView.setOnOnBoardingTrackingEndListener(new AnimationView.OnBoardingTrackingEndListener() {
            @Override
            public void onBoardingTrackingEnd() {
                startSaveRecordingOnBoarding();
                AnalyticsLogger.logTrackStickerOnboardingDone();
            }
        });

        // Recording start shows the dimming overlay and the time readout. On the first two
        // recordings, this also clears one of the two one-shot preference flags and dismisses the
        // tooltip that startTracking showed.
        animationView.setOnShowTrackingTimeLayoutListener(new AnimationView.ShowTrackingTimeLayoutListener() {
            @Override
            public void onTrackingStart() {
                overlayView.setVisibility(View.VISIBLE);
                trackingTimeView.setVisibility(View.VISIBLE);
                if (preferences.getBoolean("stickerClickedFirstTime", true)) {
                    preferences.edit().putBoolean("stickerClickedFirstTime", false).apply();
                    hideTooltip();
                } else if (preferences.getBoolean("stickerClickedSecondTime", true)) {
                    preferences.edit().putBoolean("stickerClickedSecondTime", false).apply();
                    hideTooltip();
                }
            }

            @Override
            public void onTrackingStop() {
                overlayView.setVisibility(View.GONE);
                trackingTimeView.setVisibility(View.GONE);
            }

            @Override
            public void onTrackingTimeChanged(int time, int duration) {
                // The same time and duration are formatted twice: compactly for the floating label
                // and with spaces for the tracking panel.
                showTimeText.setText(AppUtils.formatDuration(time) + "/" + AppUtils.formatDuration(duration));
                timeText.setText(AppUtils.formatDuration(time) + " / " + AppUtils.formatDuration(duration));

            }
        });
        animationView.setOnTimelinePausedListener(new AnimationView.TimelinePausedListener() {
            @Override
            public void onTimelinePaused() {
                // Only the icon changes; the playing flag keeps the user's choice.
                playPreviewButton.setImageResource(R.drawable.ic_play_sticker);
            }
        });

        animationView.setOnOutsideTapListener(new AnimationView.OutsideTapListener() {
            @Override
            public void onOutsideTap() {
                // A tap outside every sticker leaves settings mode: it closes both panels, brings
                // back the background-edit button and undims all stickers.
                hideStickerSettings();
                hideTopPanel();
                goToEditorButton.setVisibility(View.VISIBLE);
                for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
                    stickerAnimationLayer.setDimmed(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for the frame-editor request code and also for any OK result. It logs a reopen
        // labelled "frame_editor" and copies the flags that the frame editor returned.
        if (requestCode == FRAME_EDITOR_REQUEST_CODE || resultCode == Activity.RESULT_OK) {
            AnalyticsLogger.logNewEditorOpen(
                    projectSession.projectFile.getProjectRealName(),
                    false,
                    "frame_editor",
                    false
            );
            // Without result data, layerAdded and frameEditorUsed keep their previous values.
            if (data != null) {
                layerAdded = data.getBooleanExtra("layer_added", false);
                frameEditorUsed = data.getBooleanExtra("frame_editor_used", false);
            }
        }
    }

    private void initViews() {
        previewContainer = (RelativeLayout) findViewById(R.id.preview_container);

        // Order matters. setupProjectName binds the panels and the speed bar. bindButtons binds
        // the toolbar buttons that the timeline listeners and the onboarding started from
        // setupStickerList use.
        setupProjectName();
        bindButtons();
        setupUsedStickerList();
        setupStickerList();
        setupTimeline();
        initAnimationView();
    }

    private void setupTimeline() {
        // The seek bar max is length - 1, so progress is a 0-based frame index; 24 frames give
        // 0..23. onResume calls this method again to pick up a new length and to attach fresh
        // listeners.
        int animationLength = projectSession.projectFile.getAllAnimationLength();
        maxAnimationLength = projectSession.projectFile.getAllAnimationLength();
        timelineSeekBar = (SeekBar) findViewById(R.id.timeline_pointer);
        timelineSeekBar.setMax(animationLength - 1);
        timelineSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressIndex, boolean fromUser) {
                // Every progress change moves the view's index, including changes pushed by
                // onIndexChanged during playback. Only while scrubbing is the frame redrawn here,
                // because playback draws its own frames.
                animationView.setCurrentBitmapIndex(progressIndex);
                if (scrubbing) {
                    animationView.updateFrame(false, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                playPreviewButton.setImageResource(R.drawable.ic_play_sticker);
                runAfterPause(null);
                animationView.setTrackingPlaying(false);
                scrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
               // On release, playback resumes only if the user had it playing before the drag;
               // otherwise the view stays paused.
               if (!playing){
                   playPreviewButton.setImageResource(R.drawable.ic_play_sticker);
                   runAfterPause(null);
                   animationView.setTrackingPlaying(false);
               } else {
                   playPreviewButton.setImageResource(R.drawable.ic_pause_sticker);
                   animationView.setTrackingPlaying(true);
                   startPlayback();
               }
               scrubbing = false;
            }
        });
        // Playback pushes each new index back into the seek bar, and that triggers
        // onProgressChanged with scrubbing false.
        animationView.setIndexChangeListener(new AnimationView.IndexChangeListener() {
            @Override
            public void onIndexChanged(int index) {
                timelineSeekBar.setProgress(index);
            }
        });
    }

    private void bindButtons() {
        deleteStickerView = findViewById(R.id.delete_used_sticker_btn);
        // Starts unselected. The drag code sets it back to false when a list drag ends, and it is
        // shown only during drags.
        deleteStickerView.setSelected(false);

        settingsButton = (ImageButton) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(createToolbarListener(R.id.btn_settings));
        goToEditorButton = (ImageButton) findViewById(R.id.btn_go_to_editor);
        goToEditorButton.setOnClickListener(createToolbarListener(R.id.btn_go_to_editor));
        doneButton = (ImageButton) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(createToolbarListener(R.id.btn_done));
        trackingDoneButton = (ImageButton) findViewById(R.id.btn_tracking_done);
        trackingDoneButton.setOnClickListener(createToolbarListener(R.id.btn_tracking_done));
        cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(createToolbarListener(R.id.btn_cancel));
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        showTimeText = (TextView) findViewById(R.id.tv_show_time);
        backButton.setOnClickListener(createToolbarListener(R.id.btn_back));
        stickerLayersButton = (ImageButton) findViewById(R.id.btn_sticker_layers);
        stickerLayersButton.setOnClickListener(createToolbarListener(R.id.btn_sticker_layers));
        // Starts dimmed and stays that way until the sticker-list callback from AnimationView
        // reports stickers.
        stickerLayersButton.setAlpha(0.5f);
        playPreviewButton = (ImageButton) findViewById(R.id.btn_play_preview);
        playPreviewButton.setOnClickListener(createToolbarListener(R.id.btn_play_preview));
        infoButton = (ImageButton) findViewById(R.id.btn_info);
        infoButton.setOnClickListener(createToolbarListener(R.id.btn_info));
        trackButton = (ImageButton) findViewById(R.id.btn_track);
        trackButton.setOnClickListener(createToolbarListener(R.id.btn_track));
    }

    private void setupProjectName() {
        settingsLayout = (RelativeLayout) findViewById(R.id.setting_layout);
        stickerSettingsPanel = (RelativeLayout) findViewById(R.id.sticker_settings_panel);

        // The settings panel consumes every touch, so taps on its empty areas never reach the
        // preview or the lists beneath it.
        settingsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        topPanel = (RelativeLayout) findViewById(R.id.sticker_top_panel);
        trackingTimeView = (RelativeLayout) findViewById(R.id.tracking_time_showing_view);

        projectNameEdit = (CustomEditText)findViewById(R.id.et_project_name);
        ImageButton editButton = (ImageButton)findViewById(R.id.btn_edit);

        // Setup displayed project title
        projectNameEdit.setText(projectSession.draftMeta.getDisplayName());

        projectNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectNameEdit.setCursorVisible(true);
            }
        });

        // Only Enter key events commit the name. An empty field reverts to the draft's display
        // name, and the cursor and keyboard are hidden. IME actions arrive with a null event and
        // are not consumed.
        projectNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (projectNameEdit.getText().toString().isEmpty()) {
                        projectNameEdit.setText(projectSession.draftMeta.getDisplayName());
                    }
                    projectNameEdit.setCursorVisible(false);
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(projectNameEdit.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                } else {
                    return false;
                }
            }
        });


        // The pencil button puts focus in the title field and asks for the soft keyboard.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectNameEdit.setCursorVisible(true);
                projectNameEdit.requestFocus();
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(projectNameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        setupSpeedControls();
    }

    private void setupSpeedControls() {
        final TextView speedText = (TextView) findViewById(R.id.settings_speed_text_view);
        speedSeekBar = (SeekBar) findViewById(R.id.settings_speed_bar);
        // Progress p maps to speed 1/(p+1), and the label shows p+1. The starting progress inverts
        // that: a speed of 0.25 gives ceil(4 - 1) = 3 with label 4, and a speed of 1 gives 0 with
        // label 1.
        speedSeekBar.setProgress((int) Math.ceil((1f / projectSession.projectFile.getSpeed()) - 1));
        speedText.setText(String.valueOf(speedSeekBar.getProgress() + 1));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress at the start of the drag. On release, analytics are logged only if the
            // value differs from it.
            int startProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedText.setText(String.valueOf(progress + 1));
                // Every change writes the speed to the project and the view live, but the project
                // file is saved only when the drag ends.
                projectSession.projectFile.setSpeed(1f / (progress + 1));
                animationView.setFps(1f/(seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = speedSeekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedText.setText(String.valueOf(seekBar.getProgress() + 1));
                projectSession.projectFile.setSpeed(1f / (seekBar.getProgress() + 1));
                animationView.setFps(1f/(seekBar.getProgress() + 1));
                // A speed change can alter the total length. This keeps maxAnimationLength as the
                // largest value seen; it is never lowered.
                if(maxAnimationLength <= projectSession.projectFile.getAllAnimationLength()){
                    maxAnimationLength =  projectSession.projectFile.getAllAnimationLength();
                }
                projectSession.projectFile.save();
                if (speedSeekBar.getProgress() != startProgress) {
                    AnalyticsLogger.logSpeedChanged(1f / (speedSeekBar.getProgress() + 1));
                }
            }
        });
    }

    private void initAnimationView() {
        // Makes the view rebuild its timeline from the session's project once all views are bound.
        animationView.updateTimeline();
    }

    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.no_network);
        builder.setMessage(R.string.msg_open_network_settings_question);
        // OK sends the user to the system Wi-Fi settings; Cancel only closes the dialog.
        builder.setPositiveButton(R.string.btn_ok_capital, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        builder.setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void addSticker(final StickerMeta sticker, final boolean tutorial) {
        // Preparing a sticker is asynchronous. Success builds and inserts the layer, and either
        // outcome refreshes the sticker's grid cell.
        StickerMetaManager.getInstance().prepareSticker(sticker, new StickerMetaManager.StickerLoadListener() {
            @Override
            public void onSuccess(StickerMeta meta) {
                // Only the most recently requested sticker is added. If the user taps A and then
                // B, A's late success finds B pending and only refreshes A's cell.
                if (pendingStickerName.equals(meta.getName())) {
                    StickerLayer layer = StickerMetaManager.getInstance().loadLayer(meta);
                    if (layer != null) {
                        // A layer with at most one transformation is offset 0.05 per sticker
                        // already present, so new stickers do not stack. With two stickers
                        // present, the third lands at (0.1, 0.1).
                        if (layer.getTransformations().size() <= 1) {
                            layer.setX(animationView.getStickers().size() * 0.05f);
                            layer.setY(animationView.getStickers().size() * 0.05f);
                        }

                        // The layer is appended at the end, and the count is read before the
                        // insert, so addSticker(count - 1) afterwards refers to the same layer.
                        // The project is saved before the view is updated.
                        int layerIndex = projectSession.projectFile.getStickerLayersCount();
                        projectSession.projectFile.insertStickerLayer(layer, layerIndex);
                        projectSession.selectStickerLayer(layer);
                        projectSession.projectFile.save();

                        animationView.addSticker(projectSession.projectFile.getStickerLayersCount() - 1);

                        // The side list shows each layer's first item, appended at the end to
                        // match the layer order.
                        addStickerLayerItem((CachedImageFile) layer.getItems().get(0), usedStickerAdapter.getItemCount());
                        updateUsedStickerListHeight();

                        AnalyticsLogger.logAddSticker(
                                projectSession.projectFile.getProjectRealName(),
                                sticker.getName(),
                                onBoardingActive);

                        // One-shot preference: only the very first successful add opens the
                        // settings and top panels automatically.
                        if (preferences.getBoolean("stickerFirstTimeCLicked", true)) {
                            showStickerSettings();
                            showTopPanel();
                            preferences.edit().putBoolean("stickerFirstTimeCLicked", false).apply();
                        }

                        // The add-sticker tooltip preference is cleared only outside onboarding,
                        // so onboarding does not use up the first-time hint.
                        if (!onBoardingActive) {
                            preferences.edit().putBoolean("showAddStickerFirstTime", false).apply();
                        }

                        hideTooltip();

                        timelineSeekBar.setMax(projectSession.projectFile.getAllAnimationLength() - 1);
                    }

                    // Playback resumes after any matching load, even when loadLayer returned null.
                    animationView.setTrackingPlaying(true);
                    playing = true;
                    playPreviewButton.setImageResource(R.drawable.ic_pause_sticker);

                    // Onboarding branch: it closes the side panels, makes sure settings are open,
                    // moves the selected layer to a fixed spot (-0.4, 0.32), refreshes sticker 0
                    // in the view, and moves on to the record step.
                    if (tutorial) {
                        if (settingsPanelOpen) {
                            closeSettingsPanel();
                        }

                        if (stickerLayersPanelOpen) {
                            closeStickerLayersPanel();
                        }

                        if (!stickerSettingsOpen) {
                            showStickerSettings();
                            showTopPanel();
                        }

                        animationView.setDrawBackgroundWithOpacity(true);
                        projectSession.getSelectedStickerLayer().setX(-0.4f);
                        projectSession.getSelectedStickerLayer().setY(0.32f);
                        animationView.replaceSticker(0);
                        AnalyticsLogger.logAddStickerOnboardingDone();
                        startRecordStickerOnBoarding();
                    }
                }

                // The cell is refreshed in every case, stale loads included.
                stickerAdapter.updateSticker(meta);
            }

            @Override
            public void onFailure(StickerMeta meta) {
                // Shows a short error toast and refreshes the failed sticker's cell.
                Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                stickerAdapter.updateSticker(meta);
            }
        });
    }

    private void setupStickerList() {
        stickerListView = (RecyclerView) findViewById(R.id.sticker_list);
        stickerAdapter = new StickerAdapter(this, stickerItemSize);

        // Four vertical columns, matching the stickerItemSize computed in onCreate.
        stickerLayoutManager = new GridLayoutManager(this, 4, LinearLayoutManager.VERTICAL, false);
        stickerListView.setLayoutManager(stickerLayoutManager);
        StickerSpacingDecoration stickerDecoration = new StickerSpacingDecoration();

        stickerListView.addItemDecoration(stickerDecoration);

        ArrayList<StickerItem> stickers = new ArrayList<>();
        // One item per sticker, in the same order as getAllStickers, because addStickerAtPosition
        // uses the adapter position to index that list.
        for (StickerMeta stickerMeta : StickerMetaManager.getInstance().getAllStickers()) {
            stickers.add(new StickerItem(stickerMeta));
        }
        stickerAdapter.addItems(stickers);

        stickerListView.setAdapter(stickerAdapter);

        stickerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Dragging the grid hides any tooltip. Once scrolling stops, the background-edit
                // tooltip comes back if it is pending; otherwise, while the first-time preference
                // holds, the add-sticker tooltip is anchored on the first fully visible cell.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideTooltip();
                }

                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (pendingBackgroundTooltip) {
                        showTooltip(3, goToEditorButton);
                    } else {
                        if (preferences.getBoolean("showAddStickerFirstTime", true)) {
                            int firstCompletelyItem = stickerLayoutManager.findFirstCompletelyVisibleItemPosition();
                            if (firstCompletelyItem != RecyclerView.NO_POSITION) {
                                View view = stickerLayoutManager.findViewByPosition(firstCompletelyItem);
                                if (view != null) {
                                    showTooltip(1, view);
                                }
                            }
                        }
                    }
                }
            }
        });


        stickerListView.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                addStickerAtPosition(position, false);
            }
        }));

        // Onboarding starts here unless the preference says it was skipped or completed.
        if (!OnboardingPrefs.getOnboardingSkipped(this)) {
            startAddStickerOnBoarding();
        }
    }

    private void findOnBoardingOverlay() {
        onBoardingOverlay = (OnBoardingOverlayView) findViewById(R.id.on_boarding_overlay_view_new_editor);
    }

    private void hideOnBoardingOverlay() {
        // Only hides the overlay if it was found and is not already gone.
        if (onBoardingOverlay != null && onBoardingOverlay.getVisibility() != View.GONE) {
            onBoardingOverlay.setVisibility(View.GONE);
        }
    }

    private void showSkipButton() {
        skipButton = (Button) findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(createToolbarListener(R.id.btn_skip));
        // This second setOnClickListener replaces the toolbar one set just above, so taps run this
        // listener, which also logs the current step.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnboardingPrefs.markOnboardingSkipped(NewEditorActivity.this);
                finishOnBoarding();
                AnalyticsLogger.logOnboardingSkip(currentTutorialStep);
            }
        });
        skipButton.setVisibility(View.VISIBLE);
    }

    private void hideSkipButton() {
        if (skipButton != null && skipButton.getVisibility() != View.GONE) {
            skipButton.setVisibility(View.GONE);
        }
    }

    private void finishOnBoarding() {
        hideSkipButton();
        hideOnBoardingOverlay();
        // The null checks matter because onDestroy calls this method, and onCreate may have
        // returned early before the views and the AnimationView were created.
        if (goToEditorButton != null) {
            goToEditorButton.setAlpha(1.0f);
        }
        if (animationView != null) {
            animationView.setDrawBackgroundWithOpacity(false);
            animationView.invalidate();
        }
        onBoardingActive = false;
    }

    private void startAddStickerOnBoarding() {
        currentTutorialStep = "add_sticker";
        findOnBoardingOverlay();
        // The skip button appears only when OnboardingPrefs.getMustShowSkip is true.
        if (OnboardingPrefs.getMustShowSkip(this)) {
            showSkipButton();
        }
        onBoardingActive = true;
        // The background-edit button is faded to 0.2 alpha during onboarding; finishOnBoarding
        // restores full alpha.
        goToEditorButton.setAlpha(0.2f);

        stickerListRect = new Rect();
        onBoardingOverlay.setWithArrow(true);
        onBoardingOverlay.setMarginBottom(AppUtils.dpToPx(getApplicationContext(), 112));
        onBoardingOverlay.setTextResource(R.string.tooltip_add_sticker);
        onBoardingOverlay.setAlignTextWithArrow(true);

        // View bounds are not known until after layout, so the rectangles are read in a posted
        // runnable. The grid's first child is the first sticker cell, and tapping it adds sticker
        // 0 with tutorial set.
        stickerListView.post(new Runnable() {
            @Override
            public void run() {
                stickerListView.getChildAt(0).getGlobalVisibleRect(stickerListRect);

                onBoardingOverlay.addClickArea(stickerListRect, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addStickerAtPosition(0, true);
                    }
                });

                animationViewRect = new Rect();
                // The arrow points left in left-to-right layouts and right in RTL ones. The
                // preview is added as an area with no listener.
                onBoardingOverlay.setPointingLeft(ViewCompat.getLayoutDirection(onBoardingOverlay) != View.LAYOUT_DIRECTION_RTL);
                animationView.getGlobalVisibleRect(animationViewRect);
                onBoardingOverlay.addClickArea(animationViewRect, null);

                onBoardingOverlay.setVisibility(View.VISIBLE);
                if (OnboardingPrefs.getMustShowSkip(NewEditorActivity.this)) {
                    skipButton.setVisibility(View.VISIBLE);
                }
                AnalyticsLogger.logAddStickerOnboardingOpen();
            }
        });
    }

    private void startRecordStickerOnBoarding() {
        currentTutorialStep = "record_sticker";

        onBoardingOverlay.setTextResource(R.string.tooltip_record_sticker_trace);
        onBoardingOverlay.setAlignTextWithArrow(false);
        onBoardingOverlay.setPointingLeft(false);
        onBoardingOverlay.setMarginBottom(AppUtils.dpToPx(getApplicationContext(), 80));
        onBoardingOverlay.clearClickAreas();
        animationView.focusSticker(0);

        // The record button's area is computed from the screen size, not measured. It is centered
        // horizontally and spans from 28 dp plus the button height above the bottom down to the
        // bottom. With a width of 1080 and a 200 px button, x runs from 440 to 640.
        Rect trackButtonRect = new Rect((screenWidth - trackButton.getWidth()) / 2, screenHeight
                - AppUtils.dpToPx(getApplicationContext(), 28) - trackButton.getHeight(), (screenWidth + trackButton.getWidth()) / 2, screenHeight);
        // Tapping the area fires the real record button, which starts tracking, and then switches
        // the overlay to the trace step.
        onBoardingOverlay.addClickArea(trackButtonRect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackButton.performClick();
                AnalyticsLogger.logRecordStickerOnboardingDone();
                startTrackStickerOnBoarding();
            }
        });
        onBoardingOverlay.addClickArea(animationViewRect, null);
        onBoardingOverlay.invalidate();

        AnalyticsLogger.logRecordStickerOnboardingOpen();
    }

    /**
     * Trace step: the overlay goes into recording mode around the preview and the view draws its
     * onboarding trace. Its end arrives through the view's OnBoardingTrackingEndListener set in
     * onCreate.
     */
    private void startTrackStickerOnBoarding() {
        currentTutorialStep = "track_sticker";

        onBoardingOverlay.setTextResource(R.string.tooltip_drag_sticker);
        onBoardingOverlay.setWithArrow(false);
        onBoardingOverlay.setOnRecordingMode(true);
        onBoardingOverlay.clearClickAreas();
        onBoardingOverlay.addClickArea(animationViewRect, null);
        onBoardingOverlay.setAnimationViewRect(animationViewRect);
        animationView.setShowTrackingOnBoarding(true);
        onBoardingOverlay.setMarginBottom(animationViewRect.bottom);
        onBoardingOverlay.invalidate();
        AnalyticsLogger.logTrackStickerOnboardingOpen();
    }

    /**
     * Save step: the text is cleared and the record button's area now stops recording. Tapping
     * before the preview ends logs false; otherwise showSaveRecordingTip replaces these areas and
     * logs true.
     */
    private void startSaveRecordingOnBoarding() {
        onBoardingOverlay.setText("");
        onBoardingOverlay.setOnRecordingMode(false);
        onBoardingOverlay.clearClickAreas();

        Rect trackButtonRect = new Rect((screenWidth - trackButton.getWidth()) / 2, screenHeight
                - AppUtils.dpToPx(getApplicationContext(), 28) - trackButton.getHeight(), (screenWidth + trackButton.getWidth()) / 2, screenHeight);
        onBoardingOverlay.addClickArea(trackButtonRect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackButton.performClick();
                onBoardingOverlay.setWithArrow(true);
                AnalyticsLogger.logSaveRecordingOnboardingDone(false);
                showApplyChangesTip();
            }
        });
        Rect saveRecordTextRect = new Rect();
        recordText.getGlobalVisibleRect(saveRecordTextRect);
        onBoardingOverlay.addClickArea(saveRecordTextRect, null);
        onBoardingOverlay.addClickArea(animationViewRect, null);
        onBoardingOverlay.invalidate();
        // The preview restarts from frame 0 at normal opacity with the trace hidden, so the user
        // sees the recorded path play back.
        animationView.setDrawBackgroundWithOpacity(false);
        animationView.setCurrentBitmapIndex(0);
        animationView.setShowTrackingOnBoarding(false);

        startPlayback();
        // The listener removes itself as soon as it fires, so the save tip is shown once per
        // preview.
        animationView.setOnPreviewEndListener(new AnimationView.OnPreviewEndListener() {
            @Override
            public void onPreviewEnd() {
                animationView.setOnPreviewEndListener(null);
                showSaveRecordingTip();
            }
        });
    }

    /**
     * Same record-button area as the previous step, now with an arrow and text telling the user to
     * save the recorded path.
     */
    private void showSaveRecordingTip() {
        currentTutorialStep = "save_recording";
        onBoardingOverlay.setTextResource(R.string.tooltip_save_recorded_path);
        onBoardingOverlay.setAlignTextWithArrow(false);
        onBoardingOverlay.setWithArrow(true);
        onBoardingOverlay.setPointingLeft(false);
        onBoardingOverlay.setPointingTop(false);
        onBoardingOverlay.setMarginBottom(AppUtils.dpToPx(getApplicationContext(), 80));
        onBoardingOverlay.clearClickAreas();

        Rect trackButtonRect = new Rect((screenWidth - trackButton.getWidth()) / 2, screenHeight
                - AppUtils.dpToPx(getApplicationContext(), 28) - trackButton.getHeight(), (screenWidth + trackButton.getWidth()) / 2, screenHeight);
        onBoardingOverlay.addClickArea(trackButtonRect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackButton.performClick();
                AnalyticsLogger.logSaveRecordingOnboardingDone(true);
                showApplyChangesTip();
            }
        });

        Rect saveRecordTextRect = new Rect();
        recordText.getGlobalVisibleRect(saveRecordTextRect);
        onBoardingOverlay.addClickArea(saveRecordTextRect, null);
        animationView.invalidate();
        onBoardingOverlay.addClickArea(animationViewRect, null);
        onBoardingOverlay.invalidate();
        AnalyticsLogger.logSaveRecordingOnboardingOpen();
    }

    /**
     * Apply step: the tracking-done button's real screen bounds are measured, and tapping them
     * applies the path and moves to the share tip. The arrow direction is the reverse of the add
     * step's, pointing left only in RTL.
     */
    private void showApplyChangesTip() {
        currentTutorialStep = "save_sticker_animation";

        onBoardingOverlay.setTextResource(R.string.tooltip_apply_sticker_changes);
        onBoardingOverlay.setAlignTextWithArrow(true);
        onBoardingOverlay.setPointingTop(true);
        onBoardingOverlay.setMarginTop(AppUtils.dpToPx(getApplicationContext(), 44));
        onBoardingOverlay.clearClickAreas();
        onBoardingOverlay.setPointingLeft(ViewCompat.getLayoutDirection(onBoardingOverlay) == View.LAYOUT_DIRECTION_RTL);

        animationView.setDrawBackgroundWithOpacity(false);
        onBoardingOverlay.setDrawTextBackground(true);

        Rect trackingDoneButtonRect = new Rect();
        trackingDoneButton.getGlobalVisibleRect(trackingDoneButtonRect);
        onBoardingOverlay.addClickArea(trackingDoneButtonRect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingDoneButton.performClick();
                AnalyticsLogger.logSaveStickerAnimationOnboardingDone();
                showShareTip();
            }
        });
        onBoardingOverlay.addClickArea(animationViewRect, null);
        onBoardingOverlay.invalidate();
        AnalyticsLogger.logSaveStickerAnimationOnboardingOpen();
    }

    /**
     * Share step: tapping the done button's area saves the project and records onboarding as
     * finished.
     */
    private void showShareTip() {
        currentTutorialStep = "share_animation";

        Rect doneButtonRect = new Rect();
        doneButton.getGlobalVisibleRect(doneButtonRect);

        onBoardingOverlay.clearClickAreas();
        onBoardingOverlay.addClickArea(doneButtonRect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.performClick();
                OnboardingPrefs.markOnboardingSkipped(NewEditorActivity.this);
                AnalyticsLogger.logShareAnimationOnboardingDone();
            }
        });

        animationView.invalidate();
        onBoardingOverlay.addClickArea(animationViewRect, null);
        onBoardingOverlay.invalidate();

        // The text is cleared after 100 ms, and the share text and arrow return 700 ms later, 800
        // ms after the step opened.
        onBoardingOverlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                onBoardingOverlay.setText("");
                onBoardingOverlay.setWithArrow(false);
                onBoardingOverlay.invalidate();

                onBoardingOverlay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBoardingOverlay.setAlignTextWithArrow(false);
                        onBoardingOverlay.setTextResource(R.string.tooltip_save_share_animation);
                        onBoardingOverlay.setWithArrow(true);
                        onBoardingOverlay.invalidate();
                    }
                }, 700);
            }
        }, 100);
        AnalyticsLogger.logShareAnimationOnboardingOpen();
    }

    private void addStickerAtPosition(int position, boolean onboarding) {
        // Any tooltip and both side panels are closed before adding, so the new sticker's settings
        // panel is not covered.
        hideTooltip();

        if (stickerLayersPanelOpen) {
            closeStickerLayersPanel();
        }
        if (settingsPanelOpen) {
            closeSettingsPanel();
        }

        // At most five stickers. At the limit, the warning toast replaces any toast still showing
        // instead of queueing behind it.
        if (animationView.getStickers().size() < 5) {
            StickerItem stickerItem = (StickerItem) stickerAdapter.getItem(position);
            if (stickerItem != null && stickerItem.getSticker() != null) {
                // A REMOTE sticker with no local path needs the network. A repeat tap on the
                // sticker already pending is ignored. Without a network, the dialog shows and the
                // pending name is cleared so the user can retry.
                if (stickerItem.getSticker().getLocation().equals(LocationEnum.REMOTE) && TextUtils.isEmpty(stickerItem.getSticker().getLocalPath())) {
                    if (!stickerItem.getSticker().getName().equals(pendingStickerName)) {
                        pendingStickerName = stickerItem.getSticker().getName();
                        if (!AppUtils.hasActiveNetwork(this)) {
                            showNoNetworkDialog();
                            pendingStickerName = "";
                        } else {
                            // The cell is marked selected while the load runs, and addSticker's
                            // callbacks refresh it afterwards.
                            stickerItem.setSelected(true);
                            stickerAdapter.notifyItemChanged(position);
                            addSticker(StickerMetaManager.getInstance().getAllStickers().get(position), onboarding);
                        }
                    }
                } else {
                    // Local stickers, and remote ones that have a local path, are added directly,
                    // replacing any pending name.
                    StickerMeta sticker = StickerMetaManager.getInstance().getAllStickers().get(position);
                    if (sticker != null) {
                        pendingStickerName = sticker.getName();
                        addSticker(sticker, onboarding);
                    }
                }
            }
        } else {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getApplicationContext(), R.string.warning_add_five_stickers, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setupUsedStickerList() {
        usedStickerListView = (RecyclerView) findViewById(R.id.used_sticker_list);
        // The panel starts just past the right edge; openStickerLayersPanel slides it in.
        shadowRecyclerContainer.setX(screenWidth);

        LinearLayoutManager usedStickerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        usedStickerListView.setLayoutManager(usedStickerLayoutManager);

        // Row click: every sticker is deselected, the layer at the row pressed on ACTION_DOWN
        // becomes both the session's and the view's active sticker, and settings open.
        stickerLayerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
                    stickerAnimationLayer.setSelected(false);
                }
                projectSession.selectStickerLayer(projectSession.projectFile.getStickerLayer(selectedStickerPosition));
                animationView.setActiveStickerIndex(selectedStickerPosition);
                showStickerSettings();
                showTopPanel();
            }
        };


        usedStickerAdapter = new UsedStickerAdapter(this, stickerLayerClickListener);
        // One row per layer that has items, showing that layer's first item.
        for (StickerLayer stickerLayer : projectSession.projectFile.getStickerLayers()) {
            if (stickerLayer.getItems().size() > 0) {
                usedStickerAdapter.addItem(stickerLayer.getItems().get(0));
            }
        }
        usedStickerListView.setAdapter(usedStickerAdapter);

        // A long press (300 ms without moving past a 5 dp slop) enters drag mode. Vertical moves
        // of one item height then swap rows, and leaving the list's edge starts a system drag
        // toward the delete zone.
        usedStickerListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            View pressedView;
            CachedImageFile pressedItem;

            // lastY is the Y of the last swap, or of touch down. dragDeltaY is measured from it,
            // so each swap needs another full item height of travel.
            float lastY;
            float currentY;
            float currentX;
            float downX;
            float downY;

            View downChildView;
            float pressedViewTop;

            private boolean dragging;
            private boolean moved = false;

            final Handler handler = new Handler(Looper.getMainLooper());
            DragStartRunnable dragStartRunnable = new DragStartRunnable();

            float dragDeltaY;
            int draggedPosition = RecyclerView.NO_POSITION;

            // Minimum vertical travel for one swap, in pixels.
            float itemSize = getResources().getDimension(R.dimen.sticker_item_size);
            float touchSlop = AppUtils.dpToPx(NewEditorActivity.this, 5);

            Rect viewRect = new Rect();

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                currentY = e.getY();

                switch (e.getAction()) {
                    // A down event resets the gesture, finds the row under the finger and
                    // schedules drag mode for 300 ms later. It also records the row's screen top.
                    case MotionEvent.ACTION_DOWN:
                        dragging = false;
                        downX = e.getX();
                        downY = e.getY();
                        moved = false;
                        lastY = currentY;
                        dragDeltaY = 0;
                        downChildView = usedStickerListView.findChildViewUnder(e.getX(), currentY);

                        if (downChildView != null) {
                            pressedView = downChildView;
                            selectedStickerPosition = usedStickerListView.getChildAdapterPosition(pressedView);
                            pressedItem = (CachedImageFile) usedStickerAdapter.getItem(selectedStickerPosition);
                            draggedPosition = selectedStickerPosition;
                                if (pressedItem != null) {
                                    handler.postDelayed(dragStartRunnable, 300);
                                    dragStartRunnable.setTargetView(pressedView);

                                    pressedView.getGlobalVisibleRect(viewRect);
                                    pressedViewTop = viewRect.top;
                                }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release, the pending long press is cancelled and any drag mode is
                        // ended, hiding the delete button.
                        draggedPosition = RecyclerView.NO_POSITION;
                        handler.removeCallbacks(dragStartRunnable);

                        if (dragging) {
                            dragging = false;
                            usedStickerAdapter.notifyItemMoved(selectedStickerPosition, selectedStickerPosition);
                            deleteStickerView.setSelected(false);
                            deleteStickerView.setVisibility(View.GONE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moving past the slop before 300 ms cancels the long press, so ordinary
                        // scrolls never become drags.
                        if (Math.abs(downX - e.getX()) > touchSlop || Math.abs(downY - e.getY()) > touchSlop) {
                            handler.removeCallbacks(dragStartRunnable);
                        }

                        // While dragging, once the finger has moved more than 20 px from lastY,
                        // the listener intercepts, and RecyclerView routes the following events to
                        // onTouchEvent.
                        if (dragging) {
                            usedStickerAdapter.notifyItemMoved(selectedStickerPosition, selectedStickerPosition);
                            deleteHovered = false;

                            if (draggedPosition != RecyclerView.NO_POSITION) {
                                dragDeltaY = currentY - lastY;
                                if (Math.abs(dragDeltaY) > 20) {
                                    return true;
                                }
                            }
                        }
                        break;
                }

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    usedStickerListView.stopScroll();
                }

                // When the list is idle and no drag is in progress, the event is passed to
                // onTouchEvent by hand, because returning false means RecyclerView would not call
                // it.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                        && draggedPosition == RecyclerView.NO_POSITION && !dragging) {
                    onTouchEvent(recyclerView, e);
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                currentY = e.getY();
                currentX = e.getX();

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moved = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(dragStartRunnable);

                        if (dragging) {
                            dragging = false;
                            usedStickerAdapter.notifyItemMoved(selectedStickerPosition, selectedStickerPosition);
                            deleteStickerView.setVisibility(View.GONE);
                        }

                        if (moved) {
                        }

                        draggedPosition = RecyclerView.NO_POSITION;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Leaving through the top, bottom or left edge starts a system drag with
                        // the row as shadow and local state. DragStartRunnable's drag listener
                        // handles the rest.
                        if (currentY >= recyclerView.getBottom() || currentY <= recyclerView.getTop() || currentX <= recyclerView.getLeft()) {
                            if (pressedView != null) {
                                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(pressedView);
                                pressedView.startDrag(null, shadowBuilder, pressedView, 0);
                            }
                        } else if (draggedPosition != RecyclerView.NO_POSITION) {
                            if (dragging) {
                                dragDeltaY = currentY - lastY;
                                // One swap happens per item height of downward travel. With an
                                // item size of 180, lastY 100 and a current Y of 290, the delta is
                                // 190, so the row swaps with the next one and lastY becomes 290.
                                if (dragDeltaY >= itemSize) {
                                    // The last row cannot move further down.
                                    if (draggedPosition >= 0 && draggedPosition < usedStickerAdapter.getItemCount() - 1) {
                                        lastY = currentY;
                                        runAfterPause(new FrameAnimationTask.Callback2() {
                                            @Override
                                            public void onStopped() {
                                                moved = true;
                                                // The adapter, the project's layers and the view's
                                                // sticker list are all swapped at the same indices,
                                                // keeping the three in one order. runAfterPause runs
                                                // the swap synchronously while paused, and
                                                // startPlayback then resumes.
                                                usedStickerAdapter.swapStickers(draggedPosition, draggedPosition + 1);
                                                usedStickerAdapter.notifyItemMoved(draggedPosition, draggedPosition + 1);
                                                usedStickerAdapter.notifyItemRangeChanged(draggedPosition, 2);

                                                draggedPosition++;
                                                projectSession.projectFile.swapStickerLayers(draggedPosition - 1, draggedPosition);
                                                Collections.swap(animationView.getStickers(), draggedPosition - 1, draggedPosition);
                                                startPlayback();
                                                AnalyticsLogger.logNewEditorStickersRearrange(projectSession.projectFile.getProjectRealName());
                                            }
                                        });
                                    }
                                } else if (dragDeltaY < -itemSize) {
                                    // Mirror of the downward case: the first row cannot move up,
                                    // and a move of more than one item height upward swaps it with
                                    // the row above.
                                    if (draggedPosition > 0) {
                                        lastY = currentY;
                                        runAfterPause(new FrameAnimationTask.Callback2() {
                                            @Override
                                            public void onStopped() {
                                                usedStickerAdapter.swapStickers(draggedPosition, draggedPosition - 1);
                                                usedStickerAdapter.notifyItemMoved(draggedPosition, draggedPosition - 1);
                                                usedStickerAdapter.notifyItemRangeChanged(draggedPosition - 1, 2);

                                                draggedPosition--;
                                                projectSession.projectFile.swapStickerLayers(draggedPosition + 1, draggedPosition);
                                                Collections.swap(animationView.getStickers(), draggedPosition + 1, draggedPosition);
                                                startPlayback();
                                                AnalyticsLogger.logNewEditorStickersRearrange(projectSession.projectFile.getProjectRealName());
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        break;
                    // A second finger ends the reorder by dropping the dragged position.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        draggedPosition = RecyclerView.NO_POSITION;
                        break;
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            // Posted 300 ms after touch down. When it runs, it turns the press into drag mode and
            // installs the drag listener that handles the delete zone.
            class DragStartRunnable implements Runnable {

                private View targetView;

                View.OnDragListener dragListener = new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        switch (event.getAction()) {
                            // Drag start recomputes the enlarged delete zone and hides the
                            // original row while the system draws its shadow.
                            case DragEvent.ACTION_DRAG_STARTED:
                                deleteStickerView.getGlobalVisibleRect(deleteZoneRect);
                                deleteZoneRect.set(deleteZoneRect.left - deleteStickerView.getWidth(),
                                        deleteZoneRect.top - deleteStickerView.getHeight(),
                                        deleteZoneRect.right + deleteStickerView.getWidth(),
                                        deleteZoneRect.bottom + deleteStickerView.getHeight());

                                targetView.setAlpha(0f);
                                targetView.requestLayout();
                                break;
                            // Location and exit events are converted to screen coordinates through
                            // the view that receives them, either the row or the preview
                            // container, and tested against the zone.
                            case DragEvent.ACTION_DRAG_LOCATION:
                            case DragEvent.ACTION_DRAG_EXITED:
                                Point touchPosition = getDragPoint(v, event);
                                if (isPointInRect(touchPosition, deleteZoneRect)) {
                                    highlightDeleteButton();
                                    deleteHovered = true;
                                } else {
                                    resetDeleteButton();
                                    deleteHovered = false;
                                }
                                break;
                            case DragEvent.ACTION_DRAG_ENDED:
                                // A drop while hovering over the zone asks to delete the dragged
                                // position. The row is made visible again either way.
                                if (deleteHovered) {
                                    resetDeleteButton();
                                    confirmDeleteSticker(draggedPosition);
                                }
                                targetView.setAlpha(1f);
                                targetView.requestLayout();
                                deleteStickerView.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                        // Returns true so this view keeps receiving every later event of the drag.
                        return true;
                    }
                };

                @Override
                public void run() {
                    dragging = true;
                    if (targetView != null) {
                        targetView.setOnDragListener(dragListener);
                        // The listener is also set on the preview container, so drag events keep
                        // arriving while the shadow is over the preview rather than over the list.
                        previewContainer.setOnDragListener(dragListener);
                    }

                    deleteStickerView.setVisibility(View.VISIBLE);
                    deleteStickerView.getGlobalVisibleRect(deleteZoneRect);
                    deleteStickerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    usedStickerAdapter.notifyItemMoved(selectedStickerPosition, selectedStickerPosition);
                }

                void setTargetView(View targetView) {
                    this.targetView = targetView;
                }

                /**
                 * Same test as the activity's isPointInRect.
                 */
                boolean isPointInRect(Point touch, Rect zone) {
                    return zone.contains(touch.x, touch.y);
                }
            }
        });
    }

    private void highlightDeleteButton() {
        // Animates only on the change into hovering, because callers set deleteHovered after
        // calling. Repeated move events while over the zone start no new animation.
        if (!deleteHovered) {
            deleteStickerView.animate().alpha(1f).scaleX(1.5f).scaleY(1.5f);
        }
    }

    private void resetDeleteButton() {
        // Returns to 30 % alpha and normal scale, again only on the change out of hovering.
        if (deleteHovered) {
            deleteStickerView.animate().alpha((float) 30 / 100).scaleX(1).scaleY(1);
        }
    }

    /**
     * Asks before deleting the sticker at a used-list position. On confirm it removes the sticker
     * from the adapter, the view and the project's layer list, in that order, then saves and marks
     * the session dirty.
     */
    private void confirmDeleteSticker(final int position) {
        deleteHovered = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.msg_delete_sticker_layer_question);
        builder.setPositiveButton(getResources().getString(R.string.btn_delete_capital), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is looked up by position before notifyItemRemoved.
                usedStickerAdapter.removeItem(usedStickerAdapter.getItem(position));
                usedStickerAdapter.notifyItemRemoved(position);
                animationView.deleteSticker(position);
                updateUsedStickerListHeight();

                // When stickers remain, the active one is focused and is the only one left
                // undimmed.
                if (!animationView.getStickers().isEmpty()) {
                    animationView.focusSticker(animationView.getActiveStickerIndex());
                    for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
                        stickerAnimationLayer.setDimmed(true);
                    }
                    animationView.getStickers().get(animationView.getActiveStickerIndex()).setDimmed(false);
                }

                projectSession.projectFile.getStickerLayers().remove(position);
                projectSession.projectFile.save();
                projectSession.markDirty();

                // With settings closed, the remaining active sticker is shown unselected and
                // without its handle.
                if (!stickerSettingsOpen && !animationView.getStickers().isEmpty()) {
                    animationView.getStickers().get(animationView.getActiveStickerIndex()).setSelected(false);
                    animationView.getStickers().get(animationView.getActiveStickerIndex()).setHandleVisible(false);
                }
                // When the last sticker goes, settings and the side panel close and the
                // background-edit button returns.
                if (animationView.getStickers().isEmpty()) {
                    if (stickerSettingsOpen) {
                        hideTopPanel();
                        hideStickerSettings();
                    }
                    closeStickerLayersPanel();
                    goToEditorButton.setVisibility(View.VISIBLE);
                }

                timelineSeekBar.setMax(projectSession.projectFile.getAllAnimationLength() - 1);
                AnalyticsLogger.logStickerDelete(projectSession.projectFile.getProjectRealName(), ((StickerItem) stickerAdapter.getItem(position)).getStickerName());
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.btn_cancel_capital), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds the click listener for one toolbar button id; any other id returns null.
     */
    View.OnClickListener createToolbarListener(int buttonId) {
        View.OnClickListener clickListener = null;

        if (buttonId == R.id.btn_settings) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The settings panel and the layers panel are mutually exclusive, so opening
                    // one closes the other.
                    if (settingsPanelOpen) {
                        closeSettingsPanel();
                    } else {
                        closeStickerLayersPanel();
                        openSettingsPanel();
                    }
                }
            };
        } else if (buttonId == R.id.btn_go_to_editor) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clears the background-edit tooltip preference for good before opening the
                    // frame editor for a result.
                    preferences.edit().putBoolean("showBackgroundEditTooltip", false).apply();
                    pendingBackgroundTooltip = false;
                    hideTooltip();
                    Intent intent = new Intent(NewEditorActivity.this, EditorActivity.class);
                    intent.putExtra("fromNewEditor", true);
                    startActivityForResult(intent, FRAME_EDITOR_REQUEST_CODE);
                    AnalyticsLogger.logNewEditorBackgroundEditClick(projectSession.projectFile.getProjectRealName());
                }
            };

        } else if (buttonId == R.id.btn_done) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saves (passing whether onboarding is active), then ends any onboarding.
                    saveProject(onBoardingActive);
                    finishOnBoarding();
                }
            };
        } else if (buttonId == R.id.btn_tracking_done) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideTopPanel();
                    stopTracking();
                    hideStickerSettings();
                    goToEditorButton.setVisibility(View.VISIBLE);
                    // The assignment stores the result of (preference still true AND not
                    // onboarding) in pendingBackgroundTooltip, and the tooltip shows only when
                    // that result is true.
                    if (pendingBackgroundTooltip = preferences.getBoolean("showBackgroundEditTooltip", true) && !onBoardingActive) {
                        showTooltip(3, goToEditorButton);
                    }
                    // The trim is applied before the length is re-read for the seek bar max.
                    animationView.applyTrackingTrim();
                    timelineSeekBar.setMax(projectSession.projectFile.getAllAnimationLength() - 1);
                    animationView.setTrackingPlaying(true);

                    for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
                        stickerAnimationLayer.setDimmed(false);
                    }
                    playing = true;
                    playPreviewButton.setImageResource(R.drawable.ic_pause_sticker);
                }
            };
        } else if (buttonId == R.id.btn_cancel) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeEditor();
                }
            };
        } else if (buttonId == R.id.btn_back) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While recording, back cancels it: playback resumes, tracking mode is
                    // switched off and the active sticker reloads. With settings open, it then
                    // closes them.
                    if (trackingMode) {
                        animationView.notifyTimelinePaused();
                        playPreviewButton.setImageResource(R.drawable.ic_pause_sticker);
                        animationView.setTrackingPlaying(true);
                        playing = true;
                        animationView.setOnTrackingMode(false);
                        animationView.reloadActiveSticker();
                        timelineSeekBar.setMax(projectSession.projectFile.getAllAnimationLength() - 1);
                        AnalyticsLogger.logManualTracingClose();
                    }
                    // With settings open, back only closes settings; otherwise it closes the
                    // editor.
                    if (stickerSettingsOpen) {
                        hideTopPanel();
                        hideStickerSettings();
                        stopTracking();
                        animationView.updateTimelineRange();
                        goToEditorButton.setVisibility(View.VISIBLE);
                        if (pendingBackgroundTooltip) {
                            showTooltip(3, goToEditorButton);
                        } else {
                            hideTooltip();
                        }
                        for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
                            stickerAnimationLayer.setDimmed(false);
                        }

                    } else {
                        closeEditor();
                    }
                }
            };

        } else if (buttonId == R.id.btn_sticker_layers) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (stickerLayersPanelOpen) {
                        closeStickerLayersPanel();
                    } else {
                        closeSettingsPanel();
                        openStickerLayersPanel();
                    }
                }
            };

        } else if (buttonId == R.id.btn_play_preview) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the user's playback choice. The preview is logged only when playback
                    // starts.
                    if (playing) {
                        playPreviewButton.setImageResource(R.drawable.ic_play_sticker);
                        animationView.setTrackingPlaying(false);
                        playing = false;
                    } else {
                        playPreviewButton.setImageResource(R.drawable.ic_pause_sticker);
                        animationView.setTrackingPlaying(true);
                        playing = true;
                        AnalyticsLogger.logNewEditorPreview(projectSession.projectFile.getProjectRealName());
                    }
                }
            };
        } else if (buttonId == R.id.btn_info) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTooltip();
                    AppUtils.showTutorialOverlay(tutorialView, TutorialEnum.TRACKING, null);
                }
            };

        } else if (buttonId == R.id.btn_track) {
            clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stop branch: it saves the recorded path and logs its length as keyframe
                    // count divided by FPS. Otherwise the trim is applied and a new recording
                    // starts on the active sticker.
                    if (animationView.isTrackingMode()) {
                        stopTracking();
                        trackingDoneButton.setVisibility(View.VISIBLE);
                        infoButton.setVisibility(View.GONE);
                        animationView.saveTrackingData();
                        timelineSeekBar.setMax(projectSession.projectFile.getAllAnimationLength() - 1);
                        animationView.setTrackingPlaying(true);
                        for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
                            stickerAnimationLayer.setDimmed(false);
                        }
                        playing = true;
                        playPreviewButton.setImageResource(R.drawable.ic_pause_sticker);
                        AnalyticsLogger.logManualTracingDone(
                                projectSession.projectFile.getProjectRealName(),
                                animationView.getStickers().get(animationView.getActiveStickerIndex()).getKeyframes().size() / projectSession.projectFile.getFPS(),
                                onBoardingActive);
                    } else {
                        animationView.applyTrackingTrim();
                        goToEditorButton.setVisibility(View.GONE);
                        closeStickerLayersPanel();
                        startTracking();
                        AnalyticsLogger.logManualTraceClick(
                                animationView.getStickers().get(animationView.getActiveStickerIndex()).getKeyframes().size() > 1,
                                projectSession.projectFile.getProjectRealName(),
                                ((StickerItem) stickerAdapter.getItem(animationView.getActiveStickerIndex())).getStickerName(),
                                onBoardingActive);
                    }
                }
            };
        } else if (buttonId == R.id.btn_skip) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping records onboarding as done and clears the view's onboarding
                    // drawing.
                    OnboardingPrefs.markOnboardingSkipped(NewEditorActivity.this);
                    finishOnBoarding();
                    animationView.setShowTrackingOnBoarding(false);
                    animationView.setDrawBackgroundWithOpacity(false);
                    animationView.invalidate();
                }
            };
        }
        return clickListener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only when the user wanted playback and no recording is in progress.
        if (playing && !trackingMode) {
            animationView.setTrackingPlaying(true);
            startPlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logScreenView("new_editor_screen");

        // Speed controls and the timeline are rebuilt on every resume, so a length or speed
        // changed in the frame editor is picked up. The view's fps is then set from the bar.
        setupSpeedControls();
        setupTimeline();
        animationView.setFps(1f / (speedSeekBar.getProgress() + 1));
        Handler handler = new Handler();

        // After one second, the add-sticker tooltip is anchored on the first fully visible cell,
        // while the first-time preference holds and onboarding is off.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (preferences.getBoolean("showAddStickerFirstTime", true) && !onBoardingActive) {
                    View firstStickerView = (View) stickerLayoutManager.findViewByPosition(stickerLayoutManager.findFirstCompletelyVisibleItemPosition());
                    if (firstStickerView != null) {
                        showTooltip(1, firstStickerView);
                    }
                }
            }
        }, 1000);

        if (playing) {
            startPlayback();
        }
    }

    @Override
    protected void onStop() {
        // Pauses the view but keeps playing, so onStart can resume it.
        runAfterPause(null);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during onboarding. Otherwise it matches the back button, and it also
        // closes a visible tutorial overlay first.
        if (!onBoardingActive) {
            if (tutorialView.getVisibility() == View.VISIBLE) {
                tutorialView.setVisibility(View.GONE);
            }
            if (trackingMode) {
                animationView.notifyTimelinePaused();
                playPreviewButton.setImageResource(R.drawable.ic_pause_sticker);
                animationView.setTrackingPlaying(true);
                playing = true;
                animationView.setOnTrackingMode(false);
                animationView.reloadActiveSticker();
                timelineSeekBar.setMax(projectSession.projectFile.getAllAnimationLength() - 1);
                AnalyticsLogger.logManualTracingClose();
            }
            if (stickerSettingsOpen) {
                hideTopPanel();
                hideStickerSettings();
                stopTracking();
                animationView.updateTimelineRange();
                goToEditorButton.setVisibility(View.VISIBLE);
                if (pendingBackgroundTooltip) {
                    showTooltip(3, goToEditorButton);
                } else {
                    hideTooltip();
                }
                for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
                    stickerAnimationLayer.setDimmed(false);
                }

            } else {
                closeEditor();
            }
        }
    }

    private void openSettingsPanel() {
        settingsPanelOpen = true;
        settingsButton.setSelected(true);
        settingsLayout.setVisibility(View.VISIBLE);
    }

    private void closeSettingsPanel() {
        settingsPanelOpen = false;
        settingsButton.setSelected(false);
        settingsLayout.setVisibility(View.GONE);
        // Hides the keyboard from whichever view has focus, such as the title field in the
        // settings panel.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets playing and starts the view; does nothing before the view exists.
     */
    public void startPlayback() {
        if (animationView != null) {
            playing = true;
            animationView.setTrackingPlaying(true);
        }
    }

    /**
     * Pauses the view and then calls the callback synchronously, in place. It does not clear
     * playing.
     */
    private void runAfterPause(FrameAnimationTask.Callback2 callback) {
        if (animationView != null) {
            animationView.setTrackingPlaying(false);
        }

        if (callback != null) {
            callback.onStopped();
        }
    }

    private void addStickerLayerItem(CachedImageFile cachedImageFile, int inputIndex) {
        usedStickerAdapter.addItem(cachedImageFile);
        usedStickerAdapter.notifyItemInserted(inputIndex);
    }

    private void openStickerLayersPanel() {
        // The list height is recomputed before the panel slides in to screenWidth minus
        // usedStickersAnimatingSize.
        updateUsedStickerListHeight();
        stickerLayersPanelOpen = true;
        stickerLayersButton.setSelected(true);
        shadowRecyclerContainer.animate().x(screenWidth - usedStickersAnimatingSize);
    }

    private void closeStickerLayersPanel() {
        stickerLayersPanelOpen = false;
        stickerLayersButton.setSelected(false);
        shadowRecyclerContainer.animate().x(screenWidth);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    private void closeEditor() {
        // A dirty session asks whether to save. A clean one is discarded, and the cleanup runs
        // through runAsync after the discard completes.
        if (projectSession.dirty) {
            showSaveChangesDialog();
        } else {
            TooltipManager.setEnabled(false);
            FrameCache.getInstance().clearCache(0);
            projectSession.discardCurrentProject(new ProjectManager.DiscardListener() {
                @Override
                public void onDiscarded() {
                    projectSession.runAsync(new ProjectManager.ActionListener() {
                        @Override
                        public void perform() {
                            // Clears "crashed-draft", deletes the temporary resource folder, drops
                            // the draft and finishes, then logs the close as "no_change".
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewEditorActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("crashed-draft", null);
                            editor.apply();

                            AppUtils.deleteRecursively(new File(AnimatorConstants.tempResDir));
                            projectSession.draftMeta = null;
                            finish();
                            AnalyticsLogger.logNewEditorClose(
                                    projectSession.projectFile.getAllAnimationLength() / projectSession.projectFile.getFPS(),
                                    frameEditorUsed,
                                    projectSession.projectFile.getProjectRealName(),
                                    projectSession.projectFile.getDrawLayers().size(),
                                    layerAdded,
                                    hasAnimatedStickers(),
                                    "no_change",
                                    projectSession.projectFile.getSpeed(),
                                    projectSession.projectFile.getStickerLayersCount()
                            );
                        }
                    });
                }
            });
        }
    }

    private void showSaveChangesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.msg_do_you_want_to_save_changes_to_new_draft);
        builder.setPositiveButton(R.string.btn_save_as_capital, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                TooltipManager.setEnabled(false);
                // Use the current project title by default
                String title = projectSession.projectFile.title;

                // A project based on a draft that is not from the app gets a generated title
                if (projectSession.projectFile.baseProjects.size() != 0) {
                    String baseProject = projectSession.projectFile.baseProjects.get(0);

                    DraftMeta draftMeta = DraftProvider.getInstance().findByName(baseProject);
                    if (draftMeta != null) {
                        if (draftMeta.getSource() == SourceEnum.APP) {
                            // Leave original project title
                        } else {
                            // Invent new title
                            title = DraftProvider.getInstance().generateUniqueTitle(null);
                        }
                    }
                }

                // Callbacks: onAction starts the save, onActionAt reports a step for the progress
                // bar, and onActionNamed signals that the project was written.
                projectSession.loadProjectAsync(title, new ActionCallback() {
                    @Override
                    public void onAction() {
                        saving = true;
                        showSavingProgress();
                    }

                    @Override
                    public void onActionAt(int step) {
                        savingProgressDialog.setProgress(step);
                    }

                    @Override
                    public void onActionNamed(String name) {
                        saving = false;
                        FrameCache.getInstance().clearCache(0);
                        projectSession.runAsync(new ProjectManager.ActionListener() {
                            @Override
                            public void perform() {
                                // Same cleanup as closeEditor, but it commits synchronously and
                                // dismisses both dialogs before finishing.
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewEditorActivity.this);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("crashed-draft", null);
                                editor.commit();
                                DialogUtils.dismissDialogSafely(NewEditorActivity.this, (Dialog) dialog);
                                dismissSavingProgress();
                                AppUtils.deleteRecursively(new File(AnimatorConstants.tempResDir));
                                projectSession.draftMeta = null;
                                finish();
                                AnalyticsLogger.logNewEditorClose(
                                        projectSession.projectFile.getAllAnimationLength() / projectSession.projectFile.getFPS(),
                                        frameEditorUsed,
                                        projectSession.projectFile.getProjectRealName(),
                                        projectSession.projectFile.getDrawLayers().size(),
                                        layerAdded,
                                        hasAnimatedStickers(),
                                        "save_as",
                                        projectSession.projectFile.getSpeed(),
                                        projectSession.projectFile.getStickerLayersCount()
                                );
                            }
                        });
                    }
                });
            }
        });

        builder.setNegativeButton(R.string.btn_dont_save_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                TooltipManager.setEnabled(false);
                FrameCache.getInstance().clearCache(0);
                // "Don't save" discards the session. The dialog is dismissed right after the
                // discard starts and again inside the async cleanup.
                projectSession.discardCurrentProject(new ProjectManager.DiscardListener() {
                    @Override
                    public void onDiscarded() {
                        projectSession.runAsync(new ProjectManager.ActionListener() {
                            @Override
                            public void perform() {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewEditorActivity.this);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("crashed-draft", null);
                                editor.commit();
                                DialogUtils.dismissDialogSafely(NewEditorActivity.this, (Dialog) dialog);
                                AppUtils.deleteRecursively(new File(AnimatorConstants.tempResDir));
                                projectSession.draftMeta = null;
                                finish();
                                AnalyticsLogger.logNewEditorClose(
                                        projectSession.projectFile.getAllAnimationLength() / projectSession.projectFile.getFPS(),
                                        frameEditorUsed,
                                        projectSession.projectFile.getProjectRealName(),
                                        projectSession.projectFile.getDrawLayers().size(),
                                        layerAdded,
                                        hasAnimatedStickers(),
                                        "delete",
                                        projectSession.projectFile.getSpeed(),
                                        projectSession.projectFile.getStickerLayersCount()
                                );
                            }
                        });

                    }
                });
                DialogUtils.dismissDialogSafely(NewEditorActivity.this, (Dialog) dialog);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns true if stickers were animated.
     */
    private boolean hasAnimatedStickers() {
        boolean animated = false;
        // Stops at the first sticker with more than one keyframe. An empty list returns false.
        for (int i = 0; i < animationView.getStickers().size(); i++) {
            if (animationView.getStickers().get(i).getKeyframes().size() > 1) {
                animated = true;
                break;
            }
        }
        return animated;
    }

    private void showSavingProgress() {
        savingProgressDialog = new ProgressDialog(NewEditorActivity.this);
        savingProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        savingProgressDialog.setTitle(R.string.project_saving);
        // The bar's maximum is the larger of frames and stickers, capped at 5. With 12 frames and
        // 3 stickers it is 5; with 2 frames and no stickers it is 2.
        int max = Math.min(5, Math.max(projectSession.projectFile.getFramesLength(),
                projectSession.projectFile.getStickersLength()));
        savingProgressDialog.setMax(max);
        savingProgressDialog.setProgressNumberFormat(null);
        savingProgressDialog.setCanceledOnTouchOutside(false);
        // Cannot be cancelled by back or by touching outside, so it stays until
        // dismissSavingProgress.
        savingProgressDialog.setCancelable(false);
        savingProgressDialog.show();
    }

    private void dismissSavingProgress() {
        // Dismisses only a dialog that is showing, so a second call does nothing.
        if (savingProgressDialog != null && savingProgressDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(NewEditorActivity.this, savingProgressDialog);
        }
    }

    private void saveProject(final boolean fromOnboarding) {
        // An empty field falls back to the draft's display name, and a title change is logged
        // before the name is stored.
        if (projectNameEdit.getText().toString().isEmpty()) {
            projectNameEdit.setText(projectSession.draftMeta.getDisplayName());
        }
        if(!projectNameEdit.getText().toString().equals(projectSession.draftMeta.getDisplayName())){
            AnalyticsLogger.logTitleChanged();
        }
        // Trims and removes every newline-space pair. For example, " My\n clip " becomes "My\n
        // clip" and then "Myclip".
        projectSession.draftMeta.setDisplayName(projectNameEdit.getText().toString().trim().replaceAll("\n ", ""));

        final String title = projectSession.draftMeta.getDisplayName();
        // True when the new title differs from the project's current title. It is passed on as
        // needConfirmation, so saving onto another existing title asks first, while re-saving
        // under the same title does not.
        boolean replace = !projectSession.projectFile.title.equals(title);

        // NONE saves under the new title and opens the share screen. WILL_REPLACE goes through
        // saveDraftWithName. MUST_CHANGE only shows a toast and saves nothing.
        switch (DraftProvider.getInstance().checkTitleConflict(title)) {
            case NONE:
                projectSession.loadProjectAsync(title, new ActionCallback() {
                    @Override
                    public void onAction() {
                        runAfterPause(null);
                        showSavingProgress();
                        saving = true;
                    }

                    @Override
                    public void onActionAt(int step) {
                        savingProgressDialog.setProgress(step);
                    }

                    @Override
                    public void onActionNamed(String name) {
                        projectSession.runAsync(new ProjectManager.ActionListener() {
                            @Override
                            public void perform() {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewEditorActivity.this);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("crashed-draft", null);
                                editor.commit();
                                dismissSavingProgress();
                                saving = false;
                                AnalyticsLogger.logSaveProject(
                                        projectSession.projectFile.getProjectRealName(),
                                        projectSession.projectFile.getDrawLayersCount(),
                                        projectSession.projectFile.getFramesLength(),
                                        projectSession.projectFile.getMaxStart(),
                                        projectSession.projectFile.getSpeed()
                                );
                                AnalyticsLogger.logNewEditorDone(
                                        projectSession.projectFile.getAllAnimationLength() / projectSession.projectFile.getFPS(),
                                        frameEditorUsed,
                                        projectSession.projectFile.getProjectRealName(),
                                        projectSession.projectFile.getDrawLayers().size(),
                                        layerAdded,
                                        hasAnimatedStickers(),
                                        projectSession.projectFile.getSpeed(),
                                        projectSession.projectFile.getStickerLayersCount(),
                                        fromOnboarding
                                );

                                Intent intent = new Intent(NewEditorActivity.this, ProjectShareActivity.class);
                                intent.putExtra(EXTRA_FROM_ONBOARDING, fromOnboarding);
                                startActivity(intent);
                            }
                        });
                    }
                });
                break;
            case WILL_REPLACE:
                saveDraftWithName(title, replace, fromOnboarding);
                break;
            case MUST_CHANGE:
                Toast.makeText(NewEditorActivity.this, R.string.popup_msg_reserved_name_find_another, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Saves by opening the draft under the given name, after a replace prompt if needConfirmation
     * is true. On completion it clears the crash key, dismisses the progress dialog and opens
     * ProjectShareActivity.
     */
    private void saveDraftWithName(final String name, boolean needConfirmation, final boolean fromOnboarding) {
        if (needConfirmation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewEditorActivity.this);
            builder.setMessage(R.string.msg_project_replace_existing_name_question);
            builder.setTitle(R.string.msg_warning);
            builder.setPositiveButton(R.string.btn_replace, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    projectSession.openDraftByName(name, new ActionCallback() {
                        @Override
                        public void onAction() {
                            saving = true;
                            runAfterPause(null);
                            showSavingProgress();
                        }

                        @Override
                        public void onActionAt(int step) {
                            savingProgressDialog.setProgress(step);
                        }

                        @Override
                        public void onActionNamed(String savedName) {
                            projectSession.runAsync(new ProjectManager.ActionListener() {
                                @Override
                                public void perform() {
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewEditorActivity.this);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("crashed-draft", null);
                                    editor.commit();
                                    dismissSavingProgress();
                                    saving = false;
                                    AnalyticsLogger.logSaveProject(
                                            projectSession.projectFile.getProjectRealName(),
                                            projectSession.projectFile.getDrawLayersCount(),
                                            projectSession.projectFile.getFramesLength(),
                                            projectSession.projectFile.getMaxStart(),
                                            projectSession.projectFile.getSpeed()
                                    );
                                    // No extras are put on the intent on this confirmed path.
                                    Intent intent = new Intent(NewEditorActivity.this, ProjectShareActivity.class);
                                    startActivity(intent);

                                    AnalyticsLogger.logNewEditorDone(
                                            projectSession.projectFile.getAllAnimationLength() / projectSession.projectFile.getFPS(),
                                            frameEditorUsed,
                                            projectSession.projectFile.getProjectRealName(),
                                            projectSession.projectFile.getDrawLayers().size(),
                                            layerAdded,
                                            hasAnimatedStickers(),
                                            projectSession.projectFile.getSpeed(),
                                            projectSession.projectFile.getStickerLayersCount(),
                                            fromOnboarding
                                    );
                                }
                            });
                        }
                    });
                }

            });
            builder.setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Save project directly
            projectSession.openDraftByName(name, new ActionCallback() {
                @Override
                public void onAction() {
                    saving = true;
                    runAfterPause(null);
                    showSavingProgress();
                }

                @Override
                public void onActionAt(int step) {
                    savingProgressDialog.setProgress(step);
                }

                @Override
                public void onActionNamed(String savedName) {
                    projectSession.runAsync(new ProjectManager.ActionListener() {
                        @Override
                        public void perform() {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NewEditorActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("crashed-draft", null);
                            editor.commit();
                            dismissSavingProgress();
                            saving = false;
                            AnalyticsLogger.logSaveProject(
                                    projectSession.projectFile.getProjectRealName(),
                                    projectSession.projectFile.getDrawLayersCount(),
                                    projectSession.projectFile.getFramesLength(),
                                    projectSession.projectFile.getMaxStart(),
                                    projectSession.projectFile.getSpeed()
                            );
                            Intent intent = new Intent(NewEditorActivity.this, ProjectShareActivity.class);
                            // The direct path forwards this screen's "cumming.from" extra to the
                            // share screen.
                            intent.putExtra("cumming.from", getIntent().getStringExtra("cumming.from"));

                            startActivity(intent);

                            AnalyticsLogger.logNewEditorDone(
                                    projectSession.projectFile.getAllAnimationLength() / projectSession.projectFile.getFPS(),
                                    frameEditorUsed,
                                    projectSession.projectFile.getProjectRealName(),
                                    projectSession.projectFile.getDrawLayers().size(),
                                    layerAdded,
                                    hasAnimatedStickers(),
                                    projectSession.projectFile.getSpeed(),
                                    projectSession.projectFile.getStickerLayersCount(),
                                    fromOnboarding
                            );
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current draft so onCreate's restore path can reopen it.
        outState.putSerializable(KEY_ACTIVE_DRAFT_META, projectSession.draftMeta);
        super.onSaveInstanceState(outState);
    }

    private void showStickerSettings() {
        timelineSeekBar.setVisibility(View.INVISIBLE);
        goToEditorButton.setVisibility(View.GONE);

        // All stickers are dimmed, and then the active one is selected and undimmed.
        for (StickerAnimationLayer stickerAnimationLayer : animationView.getStickers()) {
            stickerAnimationLayer.setDimmed(true);
        }

        if (!animationView.getStickers().isEmpty()) {
            animationView.selectActiveSticker();
            animationView.getStickers().get(animationView.getActiveStickerIndex()).setDimmed(false);
        }

        animationView.setStickerSettingIsOpen(true);
        if (stickerLayersPanelOpen) {
            closeStickerLayersPanel();
        }

        trackingDoneButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.GONE);
        stickerSettingsOpen = true;
        // Any running slide is cancelled, and the panel restarts from the bottom edge. It rises by
        // the sticker grid's height to cover the grid, and the grid is hidden when it arrives.
        stickerSettingsPanel.animate().cancel();
        stickerSettingsPanel.setY(screenHeight);
        stickerSettingsPanel.setVisibility(View.VISIBLE);
        stickerSettingsPanel.animate().y(screenHeight - stickerListView.getHeight()).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                stickerListView.setVisibility(View.GONE);
            }
        });
        hideTooltip();
        AnalyticsLogger.logStickerOptionsOpen(projectSession.projectFile.getProjectRealName(), onBoardingActive);
        animationView.updateTimeline();
    }

    private void startTracking() {
        trackingMode = true;
        // Recording starts at the selected layer's start frame, paused and with the handle hidden.
        animationView.setCurrentBitmapIndex(projectSession.getSelectedStickerLayer().getStart());
        animationView.getStickers().get(animationView.getActiveStickerIndex()).setHandleVisible(false);
        animationView.setOnTrackingMode(true);
        animationView.setTrackingPlaying(false);
        trackingInitialized = true;
        playing = false;
        playPreviewButton.setImageResource(R.drawable.ic_play_sticker);
        trackingDoneButton.setVisibility(View.GONE);
        infoButton.setVisibility(View.VISIBLE);
        trackButton.setImageResource(R.drawable.btn_done_record);
        recordText.setText(R.string.btn_finish_animation);
        AnalyticsLogger.logManualTracingOpen(projectSession.projectFile.getProjectRealName(),onBoardingActive);

        // The first recording shows the tutorial overlay unless onboarding is active, and only
        // then is the firstrun flag cleared. Later recordings show the animate tooltip while
        // either one-shot flag remains; onTrackingStart clears those flags.
        if (preferences.getBoolean("firstrun", true)) {
            if (!onBoardingActive) {
                AppUtils.showTutorialOverlay(tutorialView, TutorialEnum.TRACKING, infoClickListener);
                preferences.edit().putBoolean("firstrun", false).apply();
            }
        } else if (preferences.getBoolean("stickerClickedFirstTime", true)) {
            showTooltip(2, infoButton);
        } else if (preferences.getBoolean("stickerClickedSecondTime", true)) {
            showTooltip(2, infoButton);
        }
    }

    private void stopTracking() {
        trackingMode = false;
        animationView.setOnTrackingMode(false);
        // Restores the view's speed from the project FPS and shows the active sticker's handle
        // again.
        animationView.setSpeed(projectSession.projectFile.getFPS());
        animationView.getStickers().get(animationView.getActiveStickerIndex()).setHandleVisible(true);
        // Resumes or stays paused according to the user's choice.
        if (playing){
            animationView.setTrackingPlaying(true);
        }else {
            animationView.setTrackingPlaying(false);
        }

        trackingDoneButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.GONE);
        hideTooltip();
        recordText.setText(R.string.btn_record);
        trackButton.setImageResource(R.drawable.btn_record);
    }

    private void hideStickerSettings() {
        timelineSeekBar.setVisibility(View.VISIBLE);
        stickerListView.setVisibility(View.VISIBLE);
        if (!animationView.getStickers().isEmpty()) {
            animationView.deselectActiveSticker();
        }
        animationView.setStickerSettingIsOpen(false);
        timelineSeekBar.setMax(projectSession.projectFile.getAllAnimationLength() - 1);
        stickerSettingsOpen = false;
        // The listener is cleared before cancelling, because a ViewPropertyAnimator keeps its
        // listener across animate() calls. Without this, the show animation's end listener, which
        // hides the sticker grid, could run on cancel.
        stickerSettingsPanel.animate().setListener(null).cancel();
        stickerSettingsPanel.animate().y(screenHeight).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                stickerSettingsPanel.setVisibility(View.GONE);
            }
        });
        hideTooltip();
    }

    private void showTopPanel() {
        topPanel.animate().cancel();
        // Starts one panel height above the screen and slides to 0. The main toolbar buttons are
        // hidden only once it arrives.
        topPanel.setY(-getResources().getDimension(R.dimen.sticker_top_panel_height));
        topPanel.setVisibility(View.VISIBLE);
        topPanel.animate().y(0).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                doneButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);
                stickerLayersButton.setVisibility(View.GONE);
            }
        });
    }

    private void hideTopPanel() {
        // The main toolbar buttons return at once, and the panel slides up to -56 dp before it is
        // set to GONE.
        doneButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        stickerLayersButton.setVisibility(View.VISIBLE);
        topPanel.animate().setListener(null).cancel();
        topPanel.animate().y(AppUtils.dpToPx(this, -56)).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                topPanel.setVisibility(View.GONE);
            }
        });
        hideTooltip();
    }

    // type: 1 = add sticker, 2 = animate sticker, 3 = edit background
    private void showTooltip(int type, View anchor) {
        // Any other type shows nothing and keeps the previous tooltip reference.
        switch (type) {
            case 1:
                tooltip = TooltipManager.create(this, anchor, Gravity.TOP, R.string.tooltip_add_sticker).show();
                AnalyticsLogger.logTooltipAddSticker();
                break;
            case 2:
                tooltip = TooltipManager.create(this, anchor, Gravity.BOTTOM, R.string.tooltip_sticker_animate).show();
                AnalyticsLogger.logTooltipStickerAnimate();
                break;
            case 3:
                tooltip = TooltipManager.create(this, anchor, Gravity.TOP, R.string.tooltip_edit_background).show();
                AnalyticsLogger.logTooltipEditBackground();
                break;
        }
    }

    public void hideTooltip() {
        // Dismisses only a tooltip that exists and is showing.
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
    }

    /**
     * Empty hook that animatorStateListener calls before it opens settings.
     */
    public void onAnimationCompleted() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (animationView != null) {
            // Stops the view's queued updates, so none run after the activity is gone.
            animationView.cancelPendingUpdates();
        }

        // Runs on every destroy, recording onboarding as done exactly as the skip button and the
        // share step do.
        OnboardingPrefs.markOnboardingSkipped(this);
        finishOnBoarding();
    }

    public void updateUsedStickerListHeight() {
        // With 1 to 3 stickers, the height fits them exactly: count times the item size plus
        // bottom padding. With more than 3, the height is fixed at the list height plus padding.
        // With none, the height is left unchanged.
        if(usedStickerAdapter.getItemCount() > 0 && usedStickerAdapter.getItemCount() <= 3){
            float safeSize = usedStickerAdapter.getItemCount() * getResources().getDimension(R.dimen.sticker_item_size) + getResources().getDimension(R.dimen.sticker_bottom_pading_size);
            ViewGroup.LayoutParams params = usedStickerListView.getLayoutParams();
            params.height = (int) (safeSize);
            usedStickerListView.setLayoutParams(params);
        } else if(usedStickerAdapter.getItemCount() > 3){
            float safeSize = getResources().getDimension(R.dimen.sticker_list_height) + getResources().getDimension(R.dimen.sticker_bottom_pading_size);
            ViewGroup.LayoutParams params = usedStickerListView.getLayoutParams();
            params.height = (int) (safeSize);
            usedStickerListView.setLayoutParams(params);
        }

    }

    /**
     * Drag event coordinates are relative to the receiving view, so the view's screen position is
     * added. A view at (0,300) and an event at (50.4,40) give (50,340).
     */
    public Point getDragPoint(View view, DragEvent event) {
        Rect targetZoneRect = new Rect();
        view.getGlobalVisibleRect(targetZoneRect);
        return new Point(targetZoneRect.left + Math.round(event.getX()), targetZoneRect.top + Math.round(event.getY()));
    }

    /**
     * Rect.contains counts the left and top edges as inside and the right and bottom edges as
     * outside.
     */
    public boolean isPointInRect(Point touchPoint, Rect targetRect) {
        return targetRect.contains(touchPoint.x, touchPoint.y);
    }

    /**
     * Gives every grid cell itemSpacing on the left and right and itemBottomSpacing below, which
     * matches the eight spacings subtracted in stickerItemSize.
     */
    class StickerSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(itemSpacing, 0, itemSpacing, itemBottomSpacing);
        }
    }

}
