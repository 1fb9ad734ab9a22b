/*
 * Lets the user pick a picture from the device's images or the camera, crop it in a
 * CropEditorView, and return the saved crop to the caller as the "selectedImagePath" result extra.
 * On each start a background task queries device images into galleryItems. An empty first entry
 * acts as the camera tile, and the first real image is selected unless a camera photo is current.
 * The screen stacks a crop panel, a drag handle or aspect-ratio strip, and a gallery grid; touch
 * handlers on the grid, handle and strip move them together, and on release collapsePanel or
 * expandPanel animates them to one of two resting layouts. Tapping a ratio fixes the crop
 * proportion, the lock button toggles it, and Next crops, scales and writes a PNG on a worker
 * thread before finishing. Storage and camera permissions are requested at runtime, and a stored
 * flag decides when a camera denial leads to a settings dialog.
 */
package com.renlenex.animator.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.draw.view.CropEditorView;
import com.renlenex.animator.items.LabelItem;
import com.renlenex.animator.ui.adapter.GalleryAdapter;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.utils.ItemSpacingDecoration;
import com.renlenex.px.R;
import garteto.recycler.AnimatorEndListener;
import garteto.recycler.SingleTapTouchListener;
import garteto.an.DensityUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Hosts the picker screen. Its state lives in fields shared by the touch listeners, the permission
 * and activity callbacks and GalleryLoadTask; only the image query and the crop step of Next run
 * off the main thread.
 */
public class ImagePickerActivity extends AnimatorBaseActivity {

    /**
     * Position in galleryItems of the image shown in the crop editor. It starts at 1, the first
     * real image after the camera tile, so GalleryLoadTask auto-selects that image; a camera photo
     * sets it to -1, which keeps later gallery loads from replacing the photo.
     */
    private int selectedIndex = 1;
    /**
     * Ratio label sent to analytics when Next is tapped; a ratio tap sets it to that ratio and the
     * lock button sets it back to "custom".
     */
    private String selectedAspectRatio = "custom";
    /**
     * Full decoded image that the crop editor shows and Next crops. It is null until a gallery
     * pick, camera capture or auto-selection succeeds, and the ratio, lock and Next handlers do
     * nothing useful while it is null.
     */
    private Bitmap selectedBitmap;

    private GridLayoutManager gridLayoutManager;
    private GalleryAdapter galleryAdapter;
    private ArrayList<LabelItem> galleryItems = new ArrayList<>();

    /**
     * Measured height of the action bar, filled in by the layout listener. It is the top limit for
     * dragging and the resting Y of the collapsed crop panel, and it is 0 until the first layout
     * pass.
     */
    private int actionBarHeight;
    /**
     * Display height read once in onCreate and used only for the crop panel height; collapsePanel
     * reads its own copy.
     */
    private int screenHeight;
    /**
     * Distance from the finger to the top of the dragged view, taken on ACTION_DOWN so the view
     * keeps the same grab point while it follows the finger.
     */
    private float touchOffsetY;
    /**
     * Raw Y of the previous touch event, compared with the next move to set isScrollingDown.
     */
    private float lastRawY;

    private FrameLayout galleryLayout;
    private RelativeLayout cropLayout;
    private RelativeLayout cropContainer;
    private RecyclerView galleryRecyclerView;
    private TextView noImageTextView;
    private View dragLayout;
    private View aspectRatiosLayout;
    private TextView aspectRatio4x3View;
    private TextView aspectRatio1x1View;
    private TextView aspectRatio16x9View;
    private TextView aspectRatio3x2View;
    private TextView aspectRatio3x4View;
    private CropEditorView cropEditor;
    private RelativeLayout rootLayout;
    private ImageButton lockAspectRatioButton;
    /**
     * Bounds of the root layout, handed to each crop editor; the layout listener recomputes it on
     * every layout pass.
     */
    private RectF screenRect;
    private ProgressDialog progressDialog;
    /**
     * File path of the camera photo. It is also kept in preferences so onActivityResult can still
     * find it when this field is null.
     */
    private String capturedImagePath;
    /**
     * Direction of the latest move event only; the release handlers use it to choose between
     * collapse and expand.
     */
    private boolean isScrollingDown;
    /**
     * Copy of the "setting.camera.dialog" preference. It is true once a camera denial without
     * rationale has been recorded, which makes the next such denial show the settings dialog.
     */
    private boolean cameraDialogShown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        // Analytics are logged only on first creation, not when the activity is recreated from
        // saved state.
        if (null == savedInstanceState) {
            AnalyticsLogger.logChooserGalleryOpen();
        }
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // views
        galleryLayout = (FrameLayout) findViewById(R.id.gallery_layout);
        noImageTextView = (TextView) findViewById(R.id.no_image_tv);
        // Built once and shown by Next while the crop is saved; being non-cancelable, a back press
        // does not dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        dragLayout = findViewById(R.id.drag_layout);
        aspectRatiosLayout = findViewById(R.id.aspect_ratios_layout);
        cropContainer = (RelativeLayout) findViewById(R.id.crop_view_container);
        cropLayout = (RelativeLayout) findViewById(R.id.crop_layout);
        galleryRecyclerView = (RecyclerView) findViewById(R.id.gallery_recycler_view);
        // Three columns; position 0 is the camera tile and the later positions are device images.
        gridLayoutManager = new GridLayoutManager(this, 3);
        galleryRecyclerView.setLayoutManager(gridLayoutManager);
        galleryAdapter = new GalleryAdapter(galleryItems, this);
        galleryRecyclerView.setAdapter(galleryAdapter);
        galleryRecyclerView.addItemDecoration(new ItemSpacingDecoration((int) DensityUtils.dpToPixels(0.5f, this)));
        lockAspectRatioButton = (ImageButton) findViewById(R.id.lock_aspect_ratio);

        // Places the crop layout far above the visible area until a drag or a panel animation
        // gives it a real position.
        cropLayout.setY(-500000);
        rootLayout = (RelativeLayout) findViewById(R.id.activity_image_picker);
        // Runs after layout passes, so the values below follow size changes such as rotation or
        // entering multi-window mode.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                screenRect = new RectF(rootLayout.getLeft(), rootLayout.getTop(), rootLayout.getRight(), rootLayout.getBottom());
                // The editor exists only once an image is selected; setupCropEditor computes the
                // bounds itself if it runs before this listener has.
                if (cropEditor != null) {
                    cropEditor.setScreenRectF(screenRect);
                }
                // Read here rather than in onCreate because views have no measured size before
                // layout.
                actionBarHeight = findViewById(R.id.image_picker_action_bar).getMeasuredHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropLayout.getLayoutParams();
                // Crop panel height is the screen height minus the action bar. On N and later
                // outside multi-window mode, half the screen width is also taken off. For example,
                // 1920 - 168 - 1080/2 = 1212 px. collapsePanel applies the same width adjustment,
                // so the two stay in step. Set only when it changes: setting it asks for another
                // layout pass, which would call this again.
                int height = screenHeight - actionBarHeight;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isInMultiWindowMode()){
                    height -= getResources().getDisplayMetrics().widthPixels/2;
                }
                if (params.height != height) {
                    params.height = height;
                    cropLayout.setLayoutParams(params);
                }
            }
        });

        // Single taps on grid items: position 0 starts the camera flow, and any other position
        // loads that image into the crop editor.
        galleryRecyclerView.addOnItemTouchListener(new SingleTapTouchListener(this, new SingleTapTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                if (position != RecyclerView.NO_POSITION) {
                    if (position == 0) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ImagePickerActivity.this);
                        // The stored flag is read at tap time so onRequestPermissionsResult works
                        // from the value current when the request was made.
                        cameraDialogShown = preferences.getBoolean("setting.camera.dialog", false);
                        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            // From M on, the camera permission is granted at runtime; before M it
                            // is granted at install, so capture starts directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(ImagePickerActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    // Clears the denial flag, so a later revocation starts again
                                    // from the first-denial path.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ImagePickerActivity.this).edit();
                                    editor.putBoolean("setting.camera.dialog", false);
                                    editor.apply();
                                    prepareCameraCapture();
                                } else {
                                    // Request code 206 is matched in onRequestPermissionsResult,
                                    // which starts the capture when the permission is granted.
                                    ActivityCompat.requestPermissions(ImagePickerActivity.this, new String[]{Manifest.permission.CAMERA}, 206);
                                }
                            } else {
                                prepareCameraCapture();
                            }
                        } else {
                            // Devices without a camera get a notice dialog instead.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ImagePickerActivity.this);
                            builder.setTitle(R.string.msg_title_notice);
                            builder.setMessage(R.string.msg_feature_not_supported);
                            builder.create().show();
                        }
                    } else {
                        // picked an image from gallery
                        Bitmap bitmap = AppUtils.decodeRotatedBitmap(galleryItems.get(position).getLabel());
                        if (bitmap != null) {
                            selectedBitmap = bitmap;
                            // The editor is rebuilt only when a different position is picked.
                            // Tapping the current image again keeps the existing editor and its
                            // crop frame.
                            if (selectedIndex != position) {
                                selectedIndex = position;
                                setupCropEditor();
                            }
                            // After a pick the panels collapse to show the crop area, and the
                            // ratio highlight and lock are cleared so the image starts with a free
                            // crop.
                            galleryAdapter.selectPosition(position);
                            collapsePanel();
                            resetAspectRatioViews();
                            lockAspectRatioButton.setActivated(false);
                            cropEditor.unlockProportion();
                        }
                    }
                } else {
                    // NO_POSITION means the tap did not map to an adapter item.
                    Toast.makeText(ImagePickerActivity.this, getString(R.string.msg_error_smtg_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        }));

        // Watches grid touches without consuming them, since every branch returns false, so the
        // RecyclerView still scrolls and the item listener still sees taps.
        galleryRecyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchOffsetY = view.getY() - motionEvent.getRawY();
                        lastRawY = motionEvent.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // A downward release collapses only when the grid is at its top, with the
                        // first item fully visible; a downward move further down the list just
                        // scrolls. Any upward move expands.
                        if (isScrollingDown && gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            collapsePanel();
                        } else if (!isScrollingDown) {
                            expandPanel();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        isScrollingDown = (motionEvent.getRawY() - lastRawY) > 0;
                        lastRawY = motionEvent.getRawY();
                        break;
                    }

                    default:
                        return false;
                }
                return false;
            }
        });

        // Drag handle: the panels follow the finger, and the listener returns true for every event
        // so the handle keeps the whole gesture.
        dragLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchOffsetY = view.getY() - motionEvent.getRawY();
                        lastRawY = motionEvent.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if (isScrollingDown) {
                            collapsePanel();
                        } else {
                            expandPanel();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        isScrollingDown = (motionEvent.getRawY() - lastRawY) > 0;
                        // Example: with the handle top at 300 and the finger down at 350,
                        // touchOffsetY is -50; moving to 420 gives y = 370, so the handle stays 50
                        // px above the finger.
                        float y = motionEvent.getRawY() + touchOffsetY;
                        // Past half the crop panel height the handle is swapped for the
                        // aspect-ratio strip, the same swap collapsePanel makes when its animation
                        // ends.
                        if (y > cropLayout.getMeasuredHeight() / 2) {
                            dragLayout.setVisibility(View.INVISIBLE);
                            aspectRatiosLayout.setVisibility(View.VISIBLE);
                        } else {
                            dragLayout.setVisibility(View.VISIBLE);
                            aspectRatiosLayout.setVisibility(View.INVISIBLE);
                        }
                        // Positions above the bottom of the action bar are ignored, so the handle
                        // cannot be dragged under it.
                        if (y >= actionBarHeight) {
                            dragLayout.setY(y);
                            // The gallery starts right below the handle, and the crop panel's
                            // bottom edge is set to the same Y, so the three views move as one
                            // stack.
                            galleryLayout.setY(y + dragLayout.getMeasuredHeight());
                            cropLayout.setY(y + dragLayout.getMeasuredHeight() - cropLayout.getMeasuredHeight());

                        }
                        lastRawY = motionEvent.getRawY();
                        break;
                    }

                    default:
                        break;
                }
                return true;
            }
        });
        // Drags on the strip's background go through handleDragEvent; the ratio labels on the
        // strip have their own listener that also forwards to it.
        aspectRatiosLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handleDragEvent(motionEvent);
                return true;
            }
        });

        // action bar button listeners
        findViewById(R.id.image_picker_activity_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.image_picker_activity_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cropping, scaling and saving run on a plain worker thread; only the progress
                // dialog and the error toast are posted to the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedBitmap != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.showDialogSafely(ImagePickerActivity.this, progressDialog);
                                }
                            });
                            // The cropper works on the full selectedBitmap, so the crop is taken
                            // at image resolution before it is scaled down.
                            Bitmap cropped = cropEditor.getCropper().crop(selectedBitmap);
                            if (cropped != null) {
                                // Scaled to fit within 600 by 600 pixels, then written as PNG at
                                // quality 100 to the cropped-bitmap path; whatever
                                // saveBitmapToFile returns is what the caller receives as
                                // "selectedImagePath".
                                cropped = AppUtils.scaleBitmapToFit(cropped, 600, 600);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("selectedImagePath",
                                    AppUtils.saveBitmapToFile(cropped, Bitmap.CompressFormat.PNG,
                                            100, AnimatorConstants.croppedBitmapPath));
                            setResult(RESULT_OK, intent);
                            // setResult comes before finish so the caller receives RESULT_OK
                            // together with the path.
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ImagePickerActivity.this,
                                            getString(R.string.msg_error_smtg_went_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();

                // Logged on the main thread as soon as the worker starts, whether or not an image
                // was selected, using the ratio label current at the tap.
                AnalyticsLogger.logChooserGalleryDone(selectedAspectRatio);
            }
        });

        // aspect ratios listeners
        final GestureDetector localClickListener = new GestureDetector(this, new SingleTapListener());
        View.OnTouchListener aspectRatiosClickListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // With no image selected a tap changes nothing, but the event still reaches
                // handleDragEvent.
                if (localClickListener.onTouchEvent(motionEvent) && selectedBitmap != null) {
                    resetAspectRatioViews();
                    // A chosen ratio shows the lock as on; the reset clears all five labels and
                    // the matching one is then highlighted.
                    lockAspectRatioButton.setActivated(true);
                    switch (view.getId()) {
                        case R.id.aspect_ratio_4x3:
                            selectedAspectRatio = "4:3";
                            // Each ratio passes its second number over its first: 4:3 passes 3/4 =
                            // 0.75, 16:9 passes 9/16 = 0.5625, and 3:4 passes 4/3, about 1.333.
                            cropEditor.setSelectionProportion(3.0f / 4.0f, null);
                            aspectRatio4x3View.setBackgroundResource(R.drawable.crop_text_view_selected_background);
                            aspectRatio4x3View.setTextColor(getResources().getColor(R.color.crop_text_view_selected_color));
                            break;
                        case R.id.aspect_ratio_3x4:
                            selectedAspectRatio = "3:4";
                            cropEditor.setSelectionProportion(4.0f / 3.0f, null);
                            aspectRatio3x4View.setBackgroundResource(R.drawable.crop_text_view_selected_background);
                            aspectRatio3x4View.setTextColor(getResources().getColor(R.color.crop_text_view_selected_color));
                            break;
                        case R.id.aspect_ratio_1x1:
                            selectedAspectRatio = "1:1";
                            cropEditor.setSelectionProportion(1.0f / 1.0f, null);
                            aspectRatio1x1View.setBackgroundResource(R.drawable.crop_text_view_selected_background);
                            aspectRatio1x1View.setTextColor(getResources().getColor(R.color.crop_text_view_selected_color));
                            break;
                        case R.id.aspect_ratio_3x2:
                            selectedAspectRatio = "3:2";
                            cropEditor.setSelectionProportion(2.0f / 3.0f, null);
                            aspectRatio3x2View.setBackgroundResource(R.drawable.crop_text_view_selected_background);
                            aspectRatio3x2View.setTextColor(getResources().getColor(R.color.crop_text_view_selected_color));
                            break;
                        case R.id.aspect_ratio_16x9:
                            selectedAspectRatio = "16:9";
                            cropEditor.setSelectionProportion(9.0f / 16.0f, null);
                            aspectRatio16x9View.setBackgroundResource(R.drawable.crop_text_view_selected_background);
                            aspectRatio16x9View.setTextColor(getResources().getColor(R.color.crop_text_view_selected_color));
                            break;
                    }
                }
                // Every event, tap or not, also drives the panel drag, so a drag can start on a
                // label as well as on the strip.
                handleDragEvent(motionEvent);
                return true;
            }
        };
        aspectRatio4x3View = (TextView) findViewById(R.id.aspect_ratio_4x3);
        aspectRatio4x3View.setOnTouchListener(aspectRatiosClickListener);
        aspectRatio3x4View = (TextView) findViewById(R.id.aspect_ratio_3x4);
        aspectRatio3x4View.setOnTouchListener(aspectRatiosClickListener);
        aspectRatio1x1View = (TextView) findViewById(R.id.aspect_ratio_1x1);
        aspectRatio1x1View.setOnTouchListener(aspectRatiosClickListener);
        aspectRatio16x9View = (TextView) findViewById(R.id.aspect_ratio_16x9);
        aspectRatio16x9View.setOnTouchListener(aspectRatiosClickListener);
        aspectRatio3x2View = (TextView) findViewById(R.id.aspect_ratio_3x2);
        aspectRatio3x2View.setOnTouchListener(aspectRatiosClickListener);
        // Toggles between a locked and a free crop proportion. Taps are ignored while the editor
        // reports an interaction in progress, though the label still becomes "custom".
        lockAspectRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedBitmap != null) {
                    selectedAspectRatio = "custom";
                    if (!cropEditor.isInteracting()) {
                        if (lockAspectRatioButton.isActivated()) {
                            lockAspectRatioButton.setActivated(false);
                            cropEditor.unlockProportion();
                        } else {
                            lockAspectRatioButton.setActivated(true);
                            cropEditor.lockProportion();
                        }
                        resetAspectRatioViews();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        AnalyticsLogger.logChooserGalleryClose();
        super.onBackPressed();
    }

    /**
     * Drag logic for the aspect-ratio strip and its labels. Unlike the handle, it moves only the
     * gallery and crop panel and takes the grab offset from the strip's own position.
     */
    private void handleDragEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchOffsetY = aspectRatiosLayout.getY() - motionEvent.getRawY();
                lastRawY = motionEvent.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (isScrollingDown) {
                    collapsePanel();
                } else {
                    expandPanel();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A threshold of -10 instead of 0 counts small upward jitter as downward: a step
                // of -5 px still collapses on release, while -12 px expands.
                isScrollingDown = (motionEvent.getRawY() - lastRawY) > -10;
                float y = motionEvent.getRawY() + touchOffsetY;
                // The gallery top goes two strip heights plus 2 dp below the strip's dragged
                // position, and the crop panel's bottom is set to that same Y.
                y += aspectRatiosLayout.getMeasuredHeight() * 2 + DensityUtils.dpToPixels(2, getApplicationContext());
                lastRawY = motionEvent.getRawY();
                // As with the handle, positions above the bottom of the action bar are ignored.
                if (y >= actionBarHeight) {
                    galleryLayout.setY(y);
                    cropLayout.setY(y - cropLayout.getMeasuredHeight());
                }
                break;
            }
        }
    }

    /**
     * Collapsed layout: the crop panel sits just under the action bar, the gallery moves down to
     * the bottom edge, and the handle rests just above that edge, all over 200 ms.
     */
    private void collapsePanel() {
        cropLayout.animate().y(actionBarHeight)
                .setDuration(200);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // This is the same width reduction as the crop panel height in onGlobalLayout. With 1920 -
        // 1080/2 = 1380 px as the gallery top, the crop panel from 168 reaches 168 + 1212 = 1380
        // and ends where the gallery begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isInMultiWindowMode()){
            screenHeight -= getResources().getDisplayMetrics().widthPixels/2;
        }
        galleryLayout.animate().y(screenHeight)
                .setDuration(200);
        dragLayout.animate().y(screenHeight - dragLayout.getMeasuredHeight())
                .setDuration(200)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        dragLayout.setVisibility(View.INVISIBLE);
                        aspectRatiosLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Expanded layout: the handle sits directly under the action bar, the gallery below it, and
     * the crop panel's bottom meets the gallery top, which pushes most of the panel above the
     * screen.
     */
    private void expandPanel() {
        galleryLayout.animate().y(actionBarHeight + dragLayout.getMeasuredHeight())
                .setDuration(200);
        dragLayout.animate().y(actionBarHeight)
                .alpha(1)
                .setDuration(200)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        dragLayout.setVisibility(View.VISIBLE);
                        aspectRatiosLayout.setVisibility(View.INVISIBLE);
                    }
                });
        cropLayout.animate().y(actionBarHeight + dragLayout.getMeasuredHeight() - cropLayout.getMeasuredHeight())
                .setDuration(200);
    }

    /**
     * Runs on each start, including returns from the camera or from settings, so the gallery
     * reloads every time; without storage permission it asks first, and the result callback loads
     * the gallery.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ContextCompat.checkSelfPermission(ImagePickerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            loadGalleryImages();
        }
    }

    private void loadGalleryImages() {
        // THREAD_POOL_EXECUTOR lets the query run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        new GalleryLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns all five ratio labels to the unselected look; callers then highlight one label or
     * leave them all plain.
     */
    private void resetAspectRatioViews() {
        aspectRatio4x3View.setBackgroundResource(R.drawable.crop_text_view_background);
        aspectRatio4x3View.setTextColor(getResources().getColor(R.color.crop_text_view_color));
        aspectRatio3x4View.setBackgroundResource(R.drawable.crop_text_view_background);
        aspectRatio3x4View.setTextColor(getResources().getColor(R.color.crop_text_view_color));
        aspectRatio1x1View.setBackgroundResource(R.drawable.crop_text_view_background);
        aspectRatio1x1View.setTextColor(getResources().getColor(R.color.crop_text_view_color));
        aspectRatio16x9View.setBackgroundResource(R.drawable.crop_text_view_background);
        aspectRatio16x9View.setTextColor(getResources().getColor(R.color.crop_text_view_color));
        aspectRatio3x2View.setBackgroundResource(R.drawable.crop_text_view_background);
        aspectRatio3x2View.setTextColor(getResources().getColor(R.color.crop_text_view_color));
    }

    /**
     * Builds a fresh editor for selectedBitmap each time and removes the old one first, so the
     * container holds a single editor.
     */
    private void setupCropEditor() {
        cropContainer.removeAllViews();
        cropEditor = new CropEditorView(getApplicationContext());
        int padding = (int) DensityUtils.dpToPixels(24, getApplicationContext());
        cropEditor.setPadding(padding, padding, padding, padding);
        // The layout listener may not have run yet, so the bounds are read directly as a fallback.
        if (screenRect == null) {
            screenRect = new RectF(rootLayout.getLeft(), rootLayout.getTop(), rootLayout.getRight(), rootLayout.getBottom());
        }
        cropEditor.setScreenRectF(screenRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cropEditor.setLayoutParams(params);
        cropEditor.setImage(selectedBitmap);
        cropEditor.setDimColor(Color.parseColor("#99E4EAEC"));
        cropContainer.addView(cropEditor);
    }

    /**
     * Request code 208 is matched in onRequestPermissionsResult, which loads the gallery when the
     * permission is granted.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(ImagePickerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 208);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 208: {
                // An empty result array, as when the request is interrupted, falls through to the
                // denial branches.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadGalleryImages();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(ImagePickerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ImagePickerActivity.this);
                    builder.setTitle(getString(R.string.msg_title_need_access_to_storage));
                    builder.setMessage(R.string.msg_need_access_to_storage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_settings_cpt, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AppUtils.openAppSettings(ImagePickerActivity.this);
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Otherwise the user is asked again: Yes repeats the request and No closes the
                    // picker.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ImagePickerActivity.this);
                    builder.setMessage(getString(R.string.warning_msg_storage_access))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.btn_yes_capital), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    requestStoragePermission();
                                }
                            })
                            .setNegativeButton(getString(R.string.btn_no_capital), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
                // Runs after every outcome of the storage request: an existing old app directory
                // is renamed to the data directory, and otherwise the data and projects
                // directories are created.
                File oldDirectory = new File(AnimatorConstants.animatorDir);
                if (oldDirectory.exists()) {
                    oldDirectory.renameTo(new File(AnimatorConstants.animatorDataDir));
                } else {
                    AppUtils.createDirectories(new String[]{AnimatorConstants.animatorDataDir, AnimatorConstants.projectsDir});
                }
                break;
            }
            case 206: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepareCameraCapture();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    cameraDialogShown = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putBoolean("setting.camera.dialog", cameraDialogShown);
                    editor.apply();
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ImagePickerActivity.this);
                    builder.setMessage(getString(R.string.msg_camera_access_use_photo_background))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.btn_yes_capital),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(ImagePickerActivity.this,
                                                    new String[]{Manifest.permission.CAMERA},
                                                    206);
                                        }
                                    })
                            .setNegativeButton(getString(R.string.btn_no_capital),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // Denied without rationale: the first time only the flag is stored; on the
                    // next such denial, with the flag already true, the dialog offers app
                    // settings.
                    if (cameraDialogShown) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ImagePickerActivity.this);
                        builder.setTitle(R.string.msg_title_camera_access);
                        builder.setMessage(R.string.msg_photo_background_camera_access)
                                .setCancelable(false)
                                .setPositiveButton(R.string.btn_settings_cpt, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppUtils.openAppSettings(ImagePickerActivity.this);
                                    }
                                })
                                .setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        cameraDialogShown = true;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("setting.camera.dialog", cameraDialogShown);
                        editor.apply();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the camera capture; other codes and results other than RESULT_OK are
        // ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                Bitmap capturedBitmap = null;
                // The field is null when the activity was recreated while the camera was open, so
                // the path stored by prepareCameraCapture is read back; an empty stored value
                // skips decoding.
                if (capturedImagePath == null) {
                    capturedImagePath = PreferenceManager.getDefaultSharedPreferences(this).getString("capturedImagePath", "");
                }
                if (!capturedImagePath.isEmpty()) {
                    capturedBitmap = AppUtils.decodeRotatedBitmap(capturedImagePath);
                }
                // Set to -1 even if decoding fails, so a gallery load that finishes afterwards
                // does not replace the photo with the first image.
                selectedIndex = -1;
                if (capturedBitmap != null) {
                    selectedBitmap = capturedBitmap;
                    setupCropEditor();
                    collapsePanel();
                    resetAspectRatioViews();
                    lockAspectRatioButton.setActivated(false);
                    cropEditor.unlockProportion();
                }
            }
        }
    }

    /**
     * Calls AppUtils.captureImageFromCamera and keeps the returned path both in the field and in
     * preferences; onActivityResult reads the preference copy when the field has been lost.
     */
    private void prepareCameraCapture() {
        capturedImagePath = AppUtils.captureImageFromCamera(this);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("capturedImagePath", capturedImagePath);
        editor.apply();
    }

    /**
     * Queries device images on the thread pool; galleryItems, the list the adapter holds, is
     * changed only in onPostExecute.
     */
    private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is rebuilt on the main thread once the query has finished.
        }

        private ArrayList<LabelItem> loadedItems;

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<LabelItem> items = AppUtils.queryDeviceImages(ImagePickerActivity.this);
            // The items are kept only if the task was not cancelled during the query.
            if (!isCancelled()) {
                loadedItems = items;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first so repeated starts do not add duplicates; with no loaded list the
            // camera tile is left out as well and the empty message shows.
            galleryItems.clear();
            if (loadedItems != null) {
                // The empty-label entry at position 0 is the camera tile that the grid tap
                // listener handles.
                galleryItems.add(0, new LabelItem(""));
                galleryItems.addAll(loadedItems);
            }
            // Setting the same adapter again makes the grid rebind to the rebuilt list.
            galleryRecyclerView.setAdapter(galleryAdapter);
            // Example: with 5 images the list has 6 entries, and entry 1 is decoded; a decode
            // failure shows a toast. When a camera photo is current (-1), this block is skipped
            // and the last branch hides the empty message.
            if (galleryItems.size() > 1 && selectedIndex != -1) {
                Bitmap bitmap = AppUtils.decodeRotatedBitmap(galleryItems.get(1).getLabel());
                if (bitmap != null) {
                    // The decode runs for any index other than -1, but only index 1 replaces the
                    // selection, so an earlier pick at another position is kept.
                    if (selectedIndex == 1) {
                        selectedBitmap = bitmap;
                        setupCropEditor();
                        galleryAdapter.selectPosition(1);
                    }
                } else {
                    Toast.makeText(ImagePickerActivity.this, getString(R.string.msg_error_smtg_went_wrong), Toast.LENGTH_SHORT).show();
                }
            } else if (galleryItems.size() <= 1) {
                noImageTextView.setVisibility(View.VISIBLE);
            } else {
                noImageTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the release of a single tap returns true; every other gesture keeps the default false,
     * which the ratio labels rely on to tell taps from drags.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }
}
