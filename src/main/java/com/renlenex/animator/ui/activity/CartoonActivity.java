/*
 * Runs a camera screen where holding the record button captures up to five seconds of frames,
 * which are then exported, played back as a preview and sent through face processing before the
 * editor opens. A press starts a scale animation. If the finger is still down when it ends, the
 * flash mode is applied, capture begins, and a CountDownTimer drives the progress bar. Release or
 * the timer running out calls finishRecording. That method either warns about a short clip, treats
 * the press as a tap, or starts FramesExportTask over the frame paths that CameraPreview reports
 * into imagePaths. Next loads face models off the main thread and runs EmojiTask, which opens
 * NewEditorActivity on success. The camera is opened in onResume and released in onPause, and
 * correctionIndex and imagePaths survive recreation through the saved instance state.
 */
package com.renlenex.animator.ui.activity;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.CameraUtils;
import com.renlenex.animator.utils.EmojiTask;
import com.renlenex.animator.utils.FrameLoadTask;
import com.renlenex.animator.utils.FramesExportTask;
import com.renlenex.pitools.facedetection.FaceDetectionManager;
import com.renlenex.px.R;

import java.io.File;
import java.util.ArrayList;

import garteto.facedetection.FaceModelPaths;
import garteto.recycler.AnimatorEndListener;

public class CartoonActivity extends AnimatorBaseActivity {

    /**
     * Folder whose direct children are deleted in onCreate whenever no export is pending;
     * clearTempFile works on AnimatorConstants.cartoonAnimatorDir instead.
     */
    public static final String cartoonDirPath = Environment.getExternalStorageDirectory() + "/CartoonAnimator";
    public static final String TAG = CartoonActivity.class.getSimpleName();
    /**
     * Tick period of the record timer in milliseconds, so the progress bar is updated roughly
     * every 10 ms while recording.
     */
    private static final int DISPLAY_TRACK_INTERVAL = 10;
    // longest recording in milliseconds
    private static final int MAX_RECORD_MILLIS = 5000;
    // recordings shorter than this show a warning
    private static final int MIN_RECORD_MILLIS = 500;
    /**
     * Created anew for each hold that reaches the end of the press animation; cancelled when the
     * finger lifts before the time budget is used up.
     */
    private CountDownTimer recordTimer;
    /**
     * These three flash flags are cycled by onTorchClick so that exactly one is true after any
     * click; they start as off and are read only when a recording starts.
     */
    private boolean isTorchOn = false;
    private boolean isAutoFlash = false;
    private boolean isFlashOff = true;
    private RelativeLayout bottomTools;
    private FrameLayout cameraContainer;
    private Camera cameraDevice;
    private ImageButton closeButton;
    private ImageButton swapCameraButton;
    private ImageButton recordButton;
    private ImageButton resetButton;
    private ProgressBar recordProgressBar;
    private ImageView videoPreview;
    private ImageView emojiPreview;
    private TextView hintText;
    private Camera.Parameters cameraParams;
    /**
     * Id passed to Camera.open; starts as the front id from CameraUtils, or the back id when the
     * front id is -1.
     */
    private int cameraId;
    private VideoView tutorialPreview;
    private Button torchButton;
    private ImageButton nextButton;
    private boolean isTapped = false;
    private boolean isTimerFinished = false;
    /**
     * Set true in onCreate only when the front id is -1 and the back id is used; switchCamera
     * flips it. While it is true the torch button is enabled and full-opacity.
     */
    private boolean isFrontCamera;
    /**
     * True from the moment Next starts loading models until loading or emoji processing fails;
     * confirmExit uses it to choose which exit event to log.
     */
    private boolean isProcessing;
    /**
     * Set when a held recording ends below MIN_RECORD_MILLIS; while set, a tap only hides the swap
     * button instead of being treated as a tap. Cleared once frames finish exporting.
     */
    private boolean hasShortRecordWarning = false;
    private boolean isEmojiRunning = false;
    private CameraPreview cameraPreview;
    /**
     * swapCameraListener ignores clicks while this is true; finishRecording resets it to false.
     */
    private boolean isBusy;
    /**
     * Milliseconds recorded so far, from 0 up to MAX_RECORD_MILLIS; feeds the progress bar and
     * sets the remaining timer length. Reset to 0 after frames are exported.
     */
    private int recordMillis = 0;
    /**
     * Ordered paths of frames saved by CameraPreview; shared with the export, playback and emoji
     * tasks and kept across recreation in the instance state.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * True while the exported frames are being shown; onResume restarts playback when this is set
     * and no load task is running.
     */
    private boolean isPreviewReady;
    public SharedPreferences preferences = null;
    private FramesExportTask framesTask;
    /**
     * -1 means no export is pending. Any other value is handed to FramesExportTask, which reports
     * updates back. Restoring a value other than -1 in onCreate restarts the export instead of
     * wiping the frame folder.
     */
    private int correctionIndex = -1;
    /**
     * Fed every touch on the record button so a single tap can be told apart from a hold.
     */
    private GestureDetector gestureDetector;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set on ACTION_UP and checked when the press animation ends, so lifting the finger during the
     * 550 ms animation never starts a recording.
     */
    private boolean isTouchReleased;
    private FrameLoadTask frameLoadTask;
    private ProjectManager projectManager;
    private FaceDetectionManager faceManager;
    private EmojiTask emojiTask;

    /**
     * The close button takes the same exit path as the back key.
     */
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmExit();
        }
    };


    /**
     * Throws away the recorded frames and returns the screen to the live camera with the record
     * button showing.
     */
    View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Clear all frames
            correctionIndex = -1;
            AnalyticsLogger.logEmojiPreviewReset();
            if (frameLoadTask != null) {
                frameLoadTask.stop();
            }
            isPreviewReady = false;
            // The frame folder is deleted before the camera reopens, so the next recording starts
            // with no old files on disk.
            clearTempFile();
            hintText.setText(getString(R.string.btn_press_hold_record));
            hintText.setVisibility(View.VISIBLE);
            cameraContainer.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
            swapCameraButton.setVisibility(View.VISIBLE);
            torchButton.setVisibility(View.VISIBLE);
            // Same torch rule as initViews: the torch is usable only while isFrontCamera is true.
            if (isFrontCamera) {
                torchButton.setAlpha(1f);
                torchButton.setEnabled(true);
            } else {
                torchButton.setAlpha(0.5f);
                torchButton.setEnabled(false);
                torchButton.setBackgroundResource(R.drawable.ic_flash_off);
            }
            // recordMillis was reset to 0 when frames finished exporting, so this puts the bar
            // back at its start.
            recordProgressBar.setProgress(recordMillis);
            // The camera must be released before the same id can be opened again.
            releaseCamera();
            openCamera(cameraId);

        }
    };
    /**
     * Shows a non-cancelable fullscreen loading dialog, loads the face models on a background
     * thread, and then hands the frames to EmojiTask.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            correctionIndex = -1;
            AnalyticsLogger.logEmojiPreviewDone();
            final Dialog loadingDialog = new AppCompatDialog(CartoonActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
            loadingDialog.setContentView(R.layout.dialog_content_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            DialogUtils.showDialogSafely(CartoonActivity.this, loadingDialog);

            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    //Stop loading preview
                    isPreviewReady = false;
                    isProcessing = true;
                    if (frameLoadTask != null) {
                        frameLoadTask.stop();
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    long t = System.currentTimeMillis();
                    long t2 = System.currentTimeMillis();

                    //load models
                    faceManager = new FaceDetectionManager();
                    faceManager.initFaceDetection();
                    faceManager.initLandmarkDetection(FaceModelPaths.modelsDir + "/info.dat", FaceModelPaths.modelsDir + "/exponent.dat", FaceModelPaths.modelsDir + "/mantissa.dat", FaceModelPaths.modelsDir + "/extension.dat");
                    return true;
                }

                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // The task gets the manager just loaded, the shared imagePaths list, and
                        // both square image views.
                        emojiTask = new EmojiTask(CartoonActivity.this, faceManager, imagePaths, videoPreview, emojiPreview);
                        emojiTask.setListener(new EmojiTask.EmojiTaskListener() {
                            @Override
                            public void onProcessingStarted() {
                                isEmojiRunning = true;
                                setRecordControlsVisibility(View.GONE);
                                // The loading dialog stays up through model loading and is
                                // dismissed only once emoji processing actually begins.
                                DialogUtils.dismissDialogSafely(CartoonActivity.this, loadingDialog);
                                AnalyticsLogger.logEmojiProcessingStart();
                            }

                            @Override
                            public void onProcessingSucceeded() {
                                AnalyticsLogger.logEmojiProcessingFinish(true, imagePaths.size(), "success");
                                Intent editorIntent = new Intent(CartoonActivity.this, NewEditorActivity.class);
                                editorIntent.putExtra("source", "create");
                                editorIntent.putExtra("cumming.from", "emoji");
                                // The editor is started and this activity finished, so going back
                                // from the editor does not return to the camera.
                                startActivity(editorIntent);
                                AnalyticsLogger.logCreateProject(ProjectManager.getInstance().projectFile.getProjectRealName(), "camera", "portrait","photo", ProjectManager.getInstance().projectFile.getFramesLength());
                                isEmojiRunning = false;
                                finish();
                            }

                            @Override
                            public void onProcessingFailed() {
                                AnalyticsLogger.logEmojiProcessingFinish(false, imagePaths.size(), "success");
                                Toast.makeText(CartoonActivity.this, R.string.msg_face_detection_failed, Toast.LENGTH_LONG).show();
                                // A failed run restores the frame preview and the record controls,
                                // so the user can try Next again or reset.
                                isPreviewReady = true;
                                isProcessing = false;
                                showFramesPreview();
                                setRecordControlsVisibility(View.VISIBLE);
                            }
                        });
                        emojiTask.execute();

                    } else {
                        AnalyticsLogger.logEmojiProcessingFinish(false, imagePaths.size(), "cancel");
                        DialogUtils.dismissDialogSafely(CartoonActivity.this, loadingDialog);
                        Toast.makeText(CartoonActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                        isPreviewReady = true;
                        isProcessing = false;
                        showFramesPreview();
                    }
                }

            }.execute();
        }
    };

    View.OnClickListener swapCameraListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Swapping needs more than one camera. The current camera is released first because
            // switchCamera opens a new one without releasing.
            if (!isBusy) {
                if (Camera.getNumberOfCameras() > 1) {
                    releaseCamera();

                    switchCamera();
                } else {
                    Toast.makeText(CartoonActivity.this, getString(R.string.msg_only_font_camera), Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    /**
     * Press-and-hold recording. The press animation gates the start, and release or the timer's
     * finish ends the recording through finishRecording.
     */
    View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            // The gesture detector sees each event first. On ACTION_UP it reports a single tap,
            // which sets isTapped before the ACTION_UP branch below calls finishRecording.
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Per-press flags are cleared on each new touch so the previous press cannot
                // affect this one.
                isTimerFinished = false;
                isTouchReleased = false;
                isTapped = false;
                // The listener is set before the scale animation starts, so the button is marked
                // selected when the animation begins and recording starts when it ends.
                recordButton.animate().setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        recordButton.setSelected(true);

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!isTouchReleased) {
                            isTapped = false;

                            // Start recording
                            closeButton.setVisibility(View.GONE);
                            nextButton.setVisibility(View.GONE);
                            hintText.setVisibility(View.GONE);
                            torchButton.setVisibility(View.GONE);
                            swapCameraButton.setVisibility(View.GONE);
                            recordProgressBar.setVisibility(View.VISIBLE);

                            if (cameraDevice != null) {
                                cameraParams = cameraDevice.getParameters();

                                try {
                                    // The front id always records with the flash off; any other
                                    // camera uses whichever of torch, auto or off onTorchClick
                                    // last chose.
                                    if (cameraId == CameraUtils.getFrontCameraId()) {
                                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    } else if (isTorchOn) {
                                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    } else if (isAutoFlash) {
                                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                                    } else if (isFlashOff) {
                                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    }
                                    cameraDevice.setParameters(cameraParams);

                                    // Turns on the preview callback and capture, so frames start
                                    // reaching frameReadyListener and imagePaths.
                                    restartPreview();

                                    // The timer runs only for the remaining budget:
                                    // MAX_RECORD_MILLIS minus what is already recorded, which is
                                    // the full 5000 ms when recordMillis is 0.
                                    recordTimer = new CountDownTimer(MAX_RECORD_MILLIS - recordMillis, DISPLAY_TRACK_INTERVAL) {
                                        // The elapsed time already recorded when this timer was
                                        // created.
                                        int startMillis = recordMillis;

                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            isTapped = false;
                                            // Both branches work out to MAX_RECORD_MILLIS minus
                                            // the time left. For example, with a start of 1000 and
                                            // 2500 ms left: 1000 + 4000 - 2500 = 2500 ms recorded.
                                            if (startMillis != 0) {
                                                recordMillis = startMillis + (MAX_RECORD_MILLIS - startMillis) - (int) millisUntilFinished;
                                            } else {
                                                recordMillis = MAX_RECORD_MILLIS - (int) millisUntilFinished;

                                            }
                                            setRecordProgress(recordMillis);
                                        }

                                        @Override
                                        public void onFinish() {
                                            // Marks that recording was already finished here, so
                                            // the later ACTION_UP only clears the flag and does
                                            // not finish a second time.
                                            isTimerFinished = true;
                                            recordMillis = MAX_RECORD_MILLIS;
                                            setRecordProgress(recordMillis);
                                            finishRecording();
                                        }
                                    }.start();

                                    swapCameraButton.getBackground().setColorFilter(getResources().getColor(R.color.iconscolor), PorterDuff.Mode.SRC_ATOP);
                                } catch (NullPointerException e) {
                                }
                            }
                        }
                    }
                });
                recordButton.animate().scaleX(1.4f).scaleY(1.4f).setDuration(550);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isTouchReleased = true;

                if (hasShortRecordWarning) {
                    swapCameraButton.setVisibility(View.GONE);
                }
                // The timer already ran out and called finishRecording, so releasing the finger
                // only clears the flag.
                if (isTimerFinished) {
                    isTimerFinished = false;
                } else {

                    // An early release cancels the timer and finishes at the current recordMillis.
                    // A quick release before the animation ends arrives here with recordMillis
                    // still 0.
                    if (recordMillis != MAX_RECORD_MILLIS) {
                        if (recordTimer != null) {
                            recordTimer.cancel();
                        }
                        finishRecording();
                    } else {
                        recordMillis = 0;
                    }
                }
            }
            // Returning false lets the button's own touch handling run as well.
            return false;
        }
    };
    /**
     * CameraPreview calls this for each saved frame; paths are appended in arrival order.
     */
    private CameraPreview.FrameReadyListener frameReadyListener = new CameraPreview.FrameReadyListener() {
        @Override
        public void onFrameSaved(String path) {
            imagePaths.add(path);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartoon);

        // After recreation the saved index and frame list are restored. A fresh start only logs
        // that the camera was opened.
        if (savedInstanceState != null) {
            correctionIndex = savedInstanceState.getInt("correctionIndex", -1);
            imagePaths = (ArrayList) savedInstanceState.getSerializable("imagePaths");
        } else {
            //open camera
            AnalyticsLogger.logEmojiCameraOpen();
        }

        projectManager = ProjectManager.getInstance();
        preferences = getSharedPreferences("com.renlenex.animator.ui.activity.myAppName", MODE_PRIVATE);
        // measureScreen must run before initViews, which sizes views from screenWidth and
        // screenHeight.
        measureScreen(this);
        cameraId = CameraUtils.getFrontCameraId();
        if (cameraId == -1) {
            cameraId = CameraUtils.getBackCameraId();
            isFrontCamera = true;
        }
        initViews();
        bindListeners();
        //Clean cartoon data
        if (correctionIndex == -1) {
            File dir = new File(cartoonDirPath);
            if (dir.exists()) {
                String[] children = dir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }
            }
        } else {
            //start export task
            closeButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            torchButton.setVisibility(View.GONE);
            swapCameraButton.setVisibility(View.GONE);
            startFramesTask();
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // A tap during the short-record warning only hides the swap button. Any other tap sets
            // isTapped, so finishRecording shakes the hint instead of exporting.
            public boolean onSingleTapUp(MotionEvent e) {
                if (hasShortRecordWarning) {
                    swapCameraButton.setVisibility(View.GONE);

                } else {
                    isTapped = true;
                }
                return false;
            }
        });
    }

    /**
     * A failure is only logged. When Camera.open throws, cameraDevice keeps its previous value,
     * which is null after releaseCamera.
     */
    private void openCamera(int id) {
        try {
            cameraDevice = Camera.open(id);

            cameraPreview.attach(this, cameraDevice, id);
            cameraPreview.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
        }
    }

    private void initViews() {
        recordButton = (ImageButton) findViewById(R.id.btn_track);
        closeButton = (ImageButton) findViewById(R.id.btn_close_camera);
        swapCameraButton = (ImageButton) findViewById(R.id.btn_swap_camera);
        if (Camera.getNumberOfCameras() > 1) {
            swapCameraButton.setVisibility(View.VISIBLE);
        } else {
            swapCameraButton.setVisibility(View.GONE);
        }
        torchButton = (Button) findViewById(R.id.btn_torch);
        if (isFrontCamera) {
            torchButton.setAlpha(1f);
            torchButton.setEnabled(true);
        } else {
            torchButton.setAlpha(0.5f);
            torchButton.setEnabled(false);
        }
        torchButton.setBackgroundResource(R.drawable.ic_flash_off);
        resetButton = (ImageButton) findViewById(R.id.btn_reset_recording);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        videoPreview = (ImageView) findViewById(R.id.video_preview);
        emojiPreview = (ImageView) findViewById(R.id.emoji_preview);
        tutorialPreview = (VideoView) findViewById(R.id.tutorial_preview);
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        cameraPreview = new CameraPreview(this);
        bottomTools = (RelativeLayout) findViewById(R.id.camera_bottom_tools);
        // The bottom tools take the height left under a square preview one screen-width tall and a
        // 56 dp bar. For example, 1920 - 1080 - 168 = 672 px at density 3.
        bottomTools.getLayoutParams().height = screenHeight - screenWidth - AppUtils.dpToPx(this, 56.0f);
        bottomTools.requestLayout();
        // The frame and emoji previews are both made square, with screenWidth as each side.
        ViewGroup.LayoutParams videoPreviewLayoutParams = (ViewGroup.LayoutParams) videoPreview.getLayoutParams();
        videoPreviewLayoutParams.width = screenWidth;
        videoPreviewLayoutParams.height = screenWidth;
        videoPreview.setLayoutParams(videoPreviewLayoutParams);

        ViewGroup.LayoutParams emojiPreviewLayoutParams = (ViewGroup.LayoutParams) emojiPreview.getLayoutParams();
        emojiPreviewLayoutParams.width = screenWidth;
        emojiPreviewLayoutParams.height = screenWidth;
        emojiPreview.setLayoutParams(emojiPreviewLayoutParams);

        // The CameraPreview view is added once here; openCamera and switchCamera attach a camera
        // to it later.
        cameraContainer.addView(cameraPreview);
        recordProgressBar = (ProgressBar) findViewById(R.id.video_record_progress);
        int pbColor = getResources().getColor(R.color.anim_btn_arc_color);
        recordProgressBar.getProgressDrawable().setColorFilter(pbColor, PorterDuff.Mode.SRC_IN);
        hintText = (TextView) findViewById(R.id.text_view_hint);

    }

    /**
     * Needs initViews to have run first; before that the buttons and cameraPreview are still null.
     */
    private void bindListeners() {
        closeButton.setOnClickListener(backListener);
        swapCameraButton.setOnClickListener(swapCameraListener);
        recordButton.setOnTouchListener(recordTouchListener);
        resetButton.setOnClickListener(resetListener);
        nextButton.setOnClickListener(nextListener);
        cameraPreview.setFrameReadyListener(frameReadyListener);
    }

    /**
     * Shows or hides Next, Close and Reset together around emoji processing.
     */
    private void setRecordControlsVisibility(int visibility) {
        nextButton.setVisibility(visibility);
        closeButton.setVisibility(visibility);
        resetButton.setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the frames were being shown but playback was stopped, for example in onPause, the
        // preview restarts.
        if ((frameLoadTask == null || frameLoadTask.isCancelled()) && isPreviewReady) {
            showFramesPreview();
        }
        // The camera is reopened on every resume because onPause always releases it.
        openCamera(cameraId);
        // While an export holds a positive correction index, the live preview is stopped and
        // hidden.
        if (correctionIndex > 0 && cameraDevice != null) {
            cameraDevice.stopPreview();
            cameraPreview.setVisibility(View.GONE);
        }
        // Records that the screen has now been shown once.
        if (preferences.getBoolean("firstrunCartoons", true)) {
            preferences.edit().putBoolean("firstrunCartoons", false).apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped and the camera released whenever the screen leaves the foreground.
        if (frameLoadTask != null) {
            frameLoadTask.stop();
        }
        releaseCamera();

    }

    @Override
    protected void onDestroy() {
        // A running export is cancelled, with interruption, when the activity is destroyed.
        if (framesTask != null) {
            framesTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // isEmojiRunning becomes true only after emojiTask has been assigned, so the task is
        // non-null here.
        if (isEmojiRunning) {
            emojiTask.cancel(true);
        }
        confirmExit();
    }

    /**
     * Logs the stage the user left from: processing, preview, or camera. It then discards the
     * current project and, through runAsync, deletes the temp folders, clears draftMeta and
     * finishes.
     */
    private void confirmExit() {
        if (isProcessing) {
            AnalyticsLogger.logEmojiProcessingFinishNoFace(imagePaths.size(),"cancel");
        } else {
            if (isPreviewReady) {
                AnalyticsLogger.logEmojiPreviewClose();
            } else {
                AnalyticsLogger.logEmojiCameraClose();
            }
        }
        projectManager.discardCurrentProject(new ProjectManager.DiscardListener() {
            @Override
            public void onDiscarded() {
                projectManager.runAsync(new ProjectManager.ActionListener() {
                    @Override
                    public void perform() {
                        clearTempFile();
                        AppUtils.deleteRecursively(new File(AnimatorConstants.tempResDir));

                        projectManager.draftMeta = null;

                        finish();
                    }
                });
            }
        });
    }

    /**
     * Sets the bar and redraws it at once on each timer tick.
     */
    private void setRecordProgress(int time) {
        recordProgressBar.setProgress(time);
        recordProgressBar.invalidate();
    }

    /**
     * The preview stops capturing and lets go of the camera before the camera itself is released.
     * Setting the field to null lets later calls skip this block and openCamera reopen the camera.
     */
    private void releaseCamera() {
        cameraPreview.setVisibility(View.GONE);
        if (cameraDevice != null) {
            cameraPreview.stopCapture();
            cameraPreview.release();
            cameraDevice.release();
            cameraDevice = null;
        }
    }

    /**
     * The preview is stopped first so no new frames are added while the export reads imagePaths.
     * The rotation and screen height are passed along for the export.
     */
    synchronized private void startFramesTask() {
        if (cameraDevice != null) {
            cameraDevice.stopPreview();
        }
        framesTask = new FramesExportTask(this, imagePaths, correctionIndex, getCameraRotation(), screenHeight);
        framesTask.setListener(new FramesExportTask.FramesExportTaskListener() {
            @Override
            public void onCorrectionIndexChanged(int correctedIndex) {
                correctionIndex = correctedIndex;
            }

            @Override
            public void onFramesExported() {
                // With an empty frame list the screen is left as it is; otherwise it switches to
                // the preview with Reset, Next and Close shown.
                if (imagePaths.size() > 0) {
                    recordMillis = 0;
                    recordButton.setVisibility(View.GONE);
                    resetButton.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.VISIBLE);
                    swapCameraButton.setVisibility(View.GONE);
                    hasShortRecordWarning = false;
                    showFramesPreview();

                }
            }
        });
        framesTask.execute();
    }

    /**
     * Callers must release the current camera first, because a camera id cannot be opened again
     * while still held. A camera that cannot be opened is only logged, as in openCamera.
     */
    public void switchCamera() {
        // When isFrontCamera is true, the front id is opened with flash forced off and the torch
        // disabled. Otherwise the back id is opened and the torch enabled.
        if (isFrontCamera) {
            torchButton.setAlpha(0.5f);
            torchButton.setEnabled(false);
            torchButton.setBackgroundResource(R.drawable.ic_flash_off);
            isFlashOff = true;
            cameraId = CameraUtils.getFrontCameraId();
            swapCameraButton.setImageResource(R.drawable.ic_switch_camera);
            if (cameraId >= 0) {
                isFrontCamera = false;
                try {
                    cameraDevice = Camera.open(cameraId);
                    cameraParams = cameraDevice.getParameters();
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                    cameraDevice.setParameters(cameraParams);
                } catch (RuntimeException e) {
                    Log.e(getString(R.string.app_name), getString(R.string.failed_to_open_camera));
                }
            }
        } else {
            torchButton.setAlpha(1f);
            torchButton.setEnabled(true);

            cameraId = CameraUtils.getBackCameraId();

            swapCameraButton.setImageResource(R.drawable.ic_switch_front_camera_android);
            if (cameraId >= 0) {
                isFrontCamera = true;
                try {
                    cameraDevice = Camera.open(cameraId);
                } catch (RuntimeException e) {
                    Log.e(getString(R.string.app_name), getString(R.string.failed_to_open_camera));
                }
            }
        }

        // Runs after the flag has flipped, so this is true when the front id was just opened.
        // Attach errors are logged the same way as in openCamera.
        cameraPreview.setFront(!isFrontCamera);
        try {
            cameraPreview.attach(this, cameraDevice, cameraId);
            cameraPreview.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), getString(R.string.failed_to_open_camera));
            e.printStackTrace();
        }
    }


    /**
     * Does nothing without an open camera. The preview callback and capture are switched on before
     * the preview starts.
     */
    private void restartPreview() {
        if (cameraDevice != null) {
            cameraPreview.enablePreviewCallback();
            cameraPreview.startCapture();
            cameraDevice.startPreview();
        }
    }


    /**
     * Shrinks the button back over 200 ms, clears its selected state when the animation ends, and
     * stops capture so no more frames are saved.
     */
    private void resetRecordButton() {
        recordButton.animate().setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                recordButton.setSelected(false);
            }
        });
        recordButton.animate().scaleX(1f).scaleY(1f).setDuration(200);
        cameraPreview.stopCapture();
    }

    /**
     * Recursively deletes AnimatorConstants.cartoonAnimatorDir if it exists.
     */
    public void clearTempFile() {
        File dir = new File(AnimatorConstants.cartoonAnimatorDir);
        if (dir.exists()) {
            AppUtils.deleteRecursively(new File(AnimatorConstants.cartoonAnimatorDir));
        }
    }

    /**
     * Cycles the flash from off to on, on to auto, and auto back to off, updating the icon. The
     * choice is applied only when the next recording starts.
     */
    public void onTorchClick(View v) {
        if (isTorchOn) {
            torchButton.setBackgroundResource(R.drawable.ic_flash_auto);
            isTorchOn = false;
            isAutoFlash = true;
            isFlashOff = false;
        } else if (isAutoFlash) {
            torchButton.setBackgroundResource(R.drawable.ic_flash_off);
            isAutoFlash = false;
            isTorchOn = false;
            isFlashOff = true;
        } else if (isFlashOff) {
            torchButton.setBackgroundResource(R.drawable.ic_flash_on);
            isTorchOn = true;
            isAutoFlash = false;
            isFlashOff = false;
        }
    }

    /**
     * Ends a recording in one of three ways. A hold under 500 ms, for example 300 ms, shows a
     * warning. A longer hold with frames reports whole seconds (2600 / 1000 = 2) and starts the
     * export. A tap shakes the hint.
     */
    private void finishRecording() {
        correctionIndex = -1;
        resetRecordButton();
        if (!isTapped && recordMillis != 0 && recordMillis < MIN_RECORD_MILLIS) {
            hasShortRecordWarning = true;
            hintText.setText(getString(R.string.warning_msg_video_duration));
            nextButton.setVisibility(View.GONE);
            hintText.setVisibility(View.VISIBLE);
            swapCameraButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            resetFlash();
            // After a too-short clip, the preview releases its camera hold and the user is left on
            // the record screen.
            cameraPreview.release();
        } else if (!isTapped && recordMillis != 0 && imagePaths.size() > 0) {
            if (isFrontCamera) {
                AnalyticsLogger.logEmojiCameraDone("back",recordMillis/1000);
            } else {
                AnalyticsLogger.logEmojiCameraDone("front",recordMillis/1000);
            }
            resetFlash();
            startFramesTask();
        } else if (isTapped && !hasShortRecordWarning) {
            hasShortRecordWarning = false;
            hintText.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            swapCameraButton.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.hint_shake);
            hintText.startAnimation(anim);
        }
        // The flash is forced off on every path, and the busy flag cleared, so swapping works
        // again.
        resetFlash();
        isBusy = false;
    }

    /**
     * Starts playback of imagePaths on the thread-pool executor, so it runs beside other
     * AsyncTasks rather than queued behind them, and switches the screen from camera to preview.
     */
    public void showFramesPreview() {
        frameLoadTask = new FrameLoadTask(imagePaths, videoPreview);
        frameLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        cameraContainer.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        videoPreview.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        torchButton.setVisibility(View.GONE);
        swapCameraButton.setVisibility(View.GONE);
        recordProgressBar.setVisibility(View.GONE);
        isPreviewReady = true;
    }

    public void measureScreen(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        int realWidth;
        int realHeight;

        // API 17 and later use the real size, which includes system decorations. API 13 to 16 use
        // getSize, and older versions the plain display width and height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                d.getRealSize(size);
                realWidth = size.x;
                realHeight = size.y;
            } else {
                d.getSize(size);
                realWidth = size.x;
                realHeight = size.y;
            }
        } else {
            realWidth = d.getWidth();
            realHeight = d.getHeight();
        }
        screenWidth = realWidth;
        screenHeight = realHeight;
    }

    /**
     * Switches the flash off on the open camera; does nothing without one.
     */
    public void resetFlash() {
        if (cameraDevice != null) {
            cameraParams = cameraDevice.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cameraDevice.setParameters(cameraParams);
        }
    }

    /**
     * Combines the sensor orientation with the display rotation. Front sensors add: orientation
     * 270 with display 90 gives 0. Back sensors subtract, with +360 keeping the result
     * non-negative: orientation 90 with display 270 gives 180.
     */
    public int getCameraRotation() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int resultDegrees;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            resultDegrees = (info.orientation + degrees) % 360;
        } else {
            resultDegrees = (info.orientation - degrees + 360) % 360;
        }
        return resultDegrees;
    }

    /**
     * Saves the index and frame list so a recreated activity can resume the export or preview
     * instead of clearing the frames.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("correctionIndex", correctionIndex);
        outState.putSerializable("imagePaths", imagePaths);
    }

}
