/*
 * Runs the home screen: a two-column grid of drafts, a floating menu for creating projects, a
 * selection mode for copying or deleting user drafts, and a first-run onboarding overlay. Drafts
 * come from the DraftProvider singleton and are rebuilt in loadDrafts, which onStart calls once
 * storage permission is held, and which the permission result for request 208 calls once it is
 * granted. A tap opens a local draft at once, or first downloads a remote one, through
 * openDraftProject. The async callbacks there act only while openingDraft is true and
 * openingDraftName still matches. New projects go through ProjectManager.createProject and then an
 * editor activity. Selected positions are saved in onPause and reapplied by the next loadDrafts.
 */
package com.renlenex.animator.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.items.DraftItem;
import com.renlenex.animator.onboard.OnBoardingOverlayView;
import com.renlenex.animator.onboard.OnboardingPrefs;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.LocationEnum;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.animator.ui.adapter.DraftAdapter;
import com.renlenex.animator.ui.fab.FloatingActionButton;
import com.renlenex.animator.ui.fab.FloatingActionsMenu;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.util.ToastHelper;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.utils.Listener;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.px.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Formatter;

import garteto.download.CartoonAssets;
import garteto.download.DownloadTask;
import garteto.recycler.AnimatorEndListener;
import garteto.recycler.ItemClickTouchListener;

public class MainActivity extends AnimatorBaseActivity {

    /**
     * Set in onCreate from 8dp; the grid decoration uses it as the top gap of every item below the
     * first row.
     */
    public static int marginTopPx;
    /**
     * Set in onCreate from 4dp; used as the left and right inset of each item and four times over
     * when the column width is derived.
     */
    public static int spacingPx;
    /**
     * Paper colour chosen in SelectBackgroundActivity; -1 (white) means the chosen background is
     * not tinted in createProjectFrom.
     */
    private int backgroundColor = -1;

    /**
     * Reused for every "N selected" text; callers reset its length to 0 after reading it, because
     * the Formatter appends to it and the next count would otherwise be added on the end.
     */
    private StringBuilder selectionBuilder;
    private Formatter selectionFormatter;

    /**
     * Read once from the default display in onCreate; the width sizes the columns and picks the
     * onboarding arrow side, and the height is the bottom padding added while onboarding.
     */
    private int screenWidth;
    private int screenHeight;

    private FloatingActionsMenu fabMenu;
    /**
     * Built once by showUnsavedDialog and reshown while non-null, still bound to the draft it was
     * built for; each of its button paths sets it back to null so the next call builds a new one.
     */
    private AlertDialog unsavedDialog;
    private RelativeLayout permissionLayout;
    private View deleteDraftLayout;

    /**
     * When true, loadDrafts offers the unsaved-changes dialog for temporary drafts. Onboarding and
     * onActivityResult set it false for one pass, and loadDrafts sets it back to true at its end.
     */
    private boolean tempDraftsPending = true;

    /**
     * Width of one grid column in pixels. For example, a 1080 px wide screen with spacingPx 12
     * gives (1080 - 48) / 2 = 516.
     */
    private int itemWidth;
    private RecyclerView draftsList;

    /**
     * Adapter indexes of the items that were selected when the activity paused; loadDrafts marks
     * the item built at the same provider index as selected again.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private DraftAdapter draftsAdapter;
    private TextView selectedItemsText;
    private View copyButton;
    private ProgressDialog downloadDialog;
    private DownloadTask downloadTask;
    private AsyncTask<Void, Void, Integer> copyTask;

    private OnBoardingOverlayView onBoardingOverlay;
    private Button skipButton;
    private RecyclerView.ItemDecoration extraItemDecoration;
    /**
     * True from showOnBoardingAt until dismissOnBoarding; while true, the back key does nothing.
     */
    private boolean onBoardingActive;

    private View draftOptionsView;

    /**
     * Mirrors the "setting.camera.dialog" preference. onRequestPermissionsResult uses it to choose
     * between recording a first permanent camera denial and offering app settings.
     */
    private boolean cameraDialogShown;
    /**
     * openingDraft and openingDraftName together decide whether a later onDraftReady callback may
     * open the editor; taps, floating-menu actions and onStart change them.
     */
    private boolean openingDraft;
    private String openingDraftName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The screen size is needed before itemWidth is computed below, and by the thumbnail and
        // overlay code later.
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        marginTopPx = AppUtils.dpToPx(this, 8.0F);
        spacingPx = AppUtils.dpToPx(this, 4.0F);

        // Must follow the dp conversions above, since it depends on spacingPx; two columns plus
        // four spacings add up exactly to the screen width (2 × 516 + 48 = 1080).
        itemWidth = (screenWidth - spacingPx * 4) / 2;

        selectionBuilder = new StringBuilder();
        selectionFormatter = new Formatter(selectionBuilder);

        permissionLayout = (RelativeLayout) findViewById(R.id.permission_layout_container);
        // Returning true consumes every touch on the permission panel, so the grid under it cannot
        // be used until the user taps the button and grants storage access.
        permissionLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.activity_main_got_it_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionLayout.setVisibility(View.GONE);
                requestStoragePermission();
            }
        });
        // Must run before any long press can arrive, because the long-click listener below uses
        // deleteDraftLayout, draftOptionsView, selectedItemsText and copyButton, which are found
        // here.
        initSelectionViews();

        draftsList = (RecyclerView) findViewById(R.id.drafts_list);
        draftsAdapter = new DraftAdapter(this, itemWidth);
        // Counts every item in the adapter that is marked selected. A count of exactly one means
        // selection has just started, so the panel is shown and animated in. Higher counts only
        // update the text, and the copy button is hidden because copy works on a single draft.
        draftsAdapter.setOnDraftSelectListener(new DraftAdapter.DraftSelectListener() {
            @Override
            public void onDraftLongClick(View view, int position) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                deleteDraftLayout.setVisibility(View.VISIBLE);
                int selectedItemCount = 0;
                for (DraftItem draftItem : draftsAdapter.getItems()) {
                    if (draftItem.getSelected()) {
                        selectedItemCount++;
                    }
                }

                if (selectedItemCount == 1) {
                    // fabMenu is assigned by initFab at the end of onCreate; the add button
                    // shrinks to scale 0 over 100 ms and is disabled while selecting.
                    fabMenu.getmAddButton().setEnabled(false);
                    fabMenu.getmAddButton().animate().scaleX(0).scaleY(0).setDuration(100);

                    int draftFabHeight = deleteDraftLayout.getLayoutParams().height;
                    int draftOptionsHeight = draftOptionsView.getLayoutParams().height;

                    // Clearing the listener matters because clearSelection leaves an end listener
                    // on this same animator that hides the layout; without this it would fire
                    // again when the fade-in ends.
                    deleteDraftLayout.animate().alpha(1).setListener(null);
                    // The options panel starts just below the layout and slides up to its height
                    // minus the panel height minus 16dp. For example, 600 - 200 - 48 = 352.
                    draftOptionsView.setY(draftFabHeight);
                    draftOptionsView.animate()
                            .y(draftFabHeight - draftOptionsHeight - AppUtils.dpToPx(MainActivity.this, 16.0F))
                            .setListener(null);
                    selectedItemsText.setText(R.string.selected_item_one);
                    copyButton.setVisibility(View.VISIBLE);
                } else {
                    // The formatted text lands in selectionBuilder, which is read and then
                    // truncated to length 0 so the next count starts from empty.
                    selectionFormatter.format(getResources().getString(R.string.selected_items), String.valueOf(selectedItemCount));
                    selectedItemsText.setText(selectionBuilder.toString());
                    selectionBuilder.setLength(0);
                    copyButton.setVisibility(View.GONE);
                }
            }
        });
        // Two vertical columns. Items may move between spans to close gaps left by thumbnails of
        // differing heights.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        draftsList.setLayoutManager(layoutManager);
        draftsList.setAdapter(draftsAdapter);
        // A plain tap is treated as a non-onboarding click; selection mode is handled inside
        // onDraftItemClicked.
        draftsList.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                onDraftItemClicked(position, false);
            }
        }));
        draftsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each item gets spacingPx on both sides, so neighbouring columns are 2 ×
                // spacingPx apart. Adapter positions 0 and 1, the first row, get a 2 px top gap
                // instead of marginTopPx.
                outRect.set(spacingPx, marginTopPx, spacingPx, 0);
                if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1) {
                    outRect.set(spacingPx, 2, spacingPx, 0);
                }
            }
        });
        // Runs once after the first layout: it unregisters itself, using the method name available
        // on the running API level, then scrolls 1500 px upward so the grid starts at its top.
        draftsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    draftsList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    draftsList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                draftsList.scrollBy(0, -1500);
            }
        });

        initFab();
    }

    private void onDraftItemClicked(final int position, final boolean onBoarding) {

        // Reset first, so that an onDraftReady still pending from an earlier tap fails the
        // openingDraft check in openDraftProject and opens nothing, unless the tap repeats a
        // remote draft that is still downloading.
        openingDraft = false;

        // Full-screen loading dialog that cannot be cancelled. The local path shows it at once; a
        // remote draft shows it only when onDraftReady accepts the download.
        final Dialog dialog = new AppCompatDialog(MainActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_content_loading);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        /*event when item not selection mode*/
        if (!draftsAdapter.isSelectionMode()) {
            final DraftItem draftItem = draftsAdapter.getItem(position);
            if (draftItem != null && draftItem.getDraftMeta() != null) {
                AnalyticsLogger.logMainProjectClick(draftItem.getDraftMeta().getLocation().toString(), draftItem.getDraftMeta().getSource().toString());
                // A remote draft with no local path must be downloaded first, and the download is
                // started only once per name.
                if (draftItem.getDraftMeta().getLocation().equals(LocationEnum.REMOTE) && TextUtils.isEmpty(draftItem.getDraftMeta().getLocalPath())) {
                    // If the tapped draft is the one already downloading, only openingDraft is
                    // re-armed, so the running download's callback may open it.
                    if (!draftItem.getDraftMeta().getName().equals(openingDraftName)) {
                        if (!AppUtils.hasActiveNetwork(this)) {
                            showNetworkDialog();
                        } else {
                            // The view holder is needed to swap the item's download button for its
                            // progress bar while loadDraft runs.
                            DraftAdapter.DraftViewHolder holder = (DraftAdapter.DraftViewHolder) draftsList.findViewHolderForAdapterPosition(position);

                            ProgressBar progress = holder.getDownloadProgress();
                            ImageButton downloadButton = holder.getDownloadButton();

                            if (progress != null) {
                                downloadButton.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);
                                // Recording the name and setting the flag before loadDraft lets
                                // onDraftReady match this request.
                                openingDraftName = draftItem.getDraftMeta().getName();
                                openingDraft = true;

                                // The provider's own DraftMeta is looked up by name and passed on,
                                // rather than the one held by the list item.
                                DraftMeta meta = DraftProvider.getInstance().findByName(openingDraftName);
                                if (meta != null) {
                                    openDraftProject(meta, progress, dialog, onBoarding);
                                }
                            }
                        }
                    } else {
                        openingDraft = true;
                    }
                } else {
                    // Local or already downloaded: the loading dialog is shown before the draft is
                    // looked up, and it is dismissed again with an error toast if the provider no
                    // longer has it.
                    DialogUtils.showDialogSafely(this, dialog);
                    openingDraft = true;

                    DraftMeta meta = DraftProvider.getInstance().findByName(draftItem.getDraftMeta().getName());
                    if (meta != null) {
                        openingDraftName = meta.getName();
                        openDraftProject(meta, null, dialog, onBoarding);
                    } else {
                        DialogUtils.dismissDialogSafely(this, dialog);
                        Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_SHORT).show();
                    }

                }
            }


        } else {
            DraftItem draftItem = draftsAdapter.getItem(position);
            // Only USER drafts can be toggled; taps on other sources in selection mode are
            // ignored.
            if (draftItem.getDraftMeta().getSource().equals(SourceEnum.USER)) {
                draftItem.setSelected(!draftItem.getSelected());
                int selectedItemCount = 0;
                for (DraftItem item : draftsAdapter.getItems()) {
                    if (item.getSelected()) {
                        selectedItemCount++;
                    }
                }
                // Deselecting the last item leaves selection mode entirely. Otherwise the text and
                // copy button follow the same one-versus-many rule as the long-press handler.
                if (selectedItemCount == 0) {
                    clearSelection();
                } else {
                    if (selectedItemCount == 1) {
                        selectedItemsText.setText(R.string.selected_item_one);
                        copyButton.setVisibility(View.VISIBLE);
                    } else {
                        selectionFormatter.format(getResources().getString(R.string.selected_items), String.valueOf(selectedItemCount));
                        selectedItemsText.setText(selectionBuilder.toString());
                        selectionBuilder.setLength(0);
                        copyButton.setVisibility(View.GONE);
                    }
                    // Only the tapped position is redrawn to show its new selected state.
                    draftsAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    private void openDraftProject(final DraftMeta meta, final ProgressBar progress, final Dialog dialog, final boolean onBoarding) {
        // The progress bar, null for local drafts, is handed to loadDraft so a download can report
        // into it.
        DraftProvider.getInstance().loadDraft(meta, new DraftProvider.DraftListener() {
            @Override
            public void onDraftReady(DraftMeta draft) {
                // Acts only if this draft is still the one most recently requested and nothing has
                // reset openingDraft since, such as another tap, a floating-menu action or onStart
                // clearing the name.
                if (openingDraftName.equals(draft.getName()) && openingDraft) {
                    DialogUtils.showDialogSafely(MainActivity.this, dialog);
                    // Onboarding is torn down before the editor starts, so its overlay and extra
                    // bottom padding are gone when the user returns.
                    dismissOnBoarding();
                    // openDraftAsync loads the draft into the ProjectManager singleton. onLoaded
                    // then starts NewEditorActivity, tagged as onboarding when a tooltip session
                    // is active and as an edit otherwise.
                    ProjectManager.getInstance().openDraftAsync(draft, new ProjectManager.DraftCallback() {
                        @Override
                        public void onLoaded(DraftMeta draft) {
                            Intent i = new Intent(MainActivity.this, NewEditorActivity.class);
                            i.putExtra("cumming.from", "draft");
                            if (TooltipManager.isActive()) {
                                i.putExtra("source", "on_boarding");
                            } else {
                                i.putExtra("source", "edit");
                            }
                            MainActivity.this.startActivity(i);
                            DialogUtils.dismissDialogSafely(MainActivity.this, dialog);
                            // The log reads projectFile and draftMeta from the manager, which the
                            // loaded draft has just filled.
                            ProjectManager manager = ProjectManager.getInstance();
                            if (manager.projectFile != null) {
                                AnalyticsLogger.logEditProject(manager.projectFile.getProjectRealName()
                                        , manager.draftMeta.getSource().toString()
                                        , manager.draftMeta.getLocation().toString()
                                        , manager.projectFile.getBaseProject(0)
                                        , false, onBoarding);
                            }
                        }

                        @Override
                        public void onFailed() {
                            DialogUtils.dismissDialogSafely(MainActivity.this, dialog);
                            Toast.makeText(MainActivity.this, R.string.popup_draft_is_corrupted,
                                    Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
        }, progress);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Each time the screen comes back, for example from an editor started from the menu, the
        // floating menu is collapsed with animation.
        fabMenu.collapse(true);
    }

    /**
     * Maps one floating-menu button id to its click action and returns null for any other id.
     * Every action first clears openingDraft, so a draft download still running cannot open the
     * editor on top of the new flow.
     */
    View.OnClickListener createFabClickListener(int containerId) {
        View.OnClickListener listener = null;
        if (containerId == R.id.container_bg) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openingDraft = false;
                    AnalyticsLogger.logMainFabSelect("paper");
                    Intent i = new Intent(MainActivity.this, SelectBackgroundActivity.class);
                    // Request code 101 is handled in onActivityResult as the paper-background
                    // result.
                    startActivityForResult(i, 101);
                }
            };
        } else if (containerId == R.id.container_gallery) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openingDraft = false;
                    AnalyticsLogger.logMainFabSelect("gallery");
                    Intent intent = new Intent(MainActivity.this, ImagePickerActivity.class);
                    // Request code 100 returns the picked image path; the extra asks for images
                    // stored on the device only.
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(intent, 100);
                }
            };
        } else if (containerId == R.id.container_emoji_me) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openingDraft = false;
                    // The saved flag is read before the permission request, so the result handler
                    // knows whether a permanent denial has already been recorded.
                    cameraDialogShown = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .getBoolean("setting.camera.dialog", false);
                    AnalyticsLogger.logMainFabSelect("camera");

                    final boolean hasCamera = getApplicationContext().getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_CAMERA);
                    if (hasCamera) {
                        // Runtime camera permission exists only from Android M; below that, the
                        // editor opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Request code 206 is answered in onRequestPermissionsResult,
                                // which opens the cartoon editor on grant.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        206);
                            } else {
                                // With the permission held, the recorded-denial flag is reset, so
                                // a later permanent denial starts over.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                editor.putBoolean("setting.camera.dialog", false);
                                editor.apply();
                                openCartoonEditor();
                            }

                        } else {
                            openCartoonEditor();
                        }
                    } else {
                        // Devices without a camera get a notice instead of the camera flow.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.msg_title_notice);
                        builder.setMessage(R.string.msg_feature_not_supported);
                        builder.create().show();
                    }
                }
            };
        } else if (containerId == R.id.container_quick_start) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openingDraft = false;
                    AnalyticsLogger.logMainFabSelect("blank");
                    // An empty path with proportion 1 produces a white 600×600 canvas in
                    // createProjectFrom.
                    createProjectFrom("", 1.0f, "fromBlank", "blank");
                }
            };
        }
        return listener;
    }

    private void loadDrafts() {

        // The adapter is rebuilt from scratch from the provider's list on every call, which runs
        // on each onStart and after storage permission is granted.
        draftsAdapter.clear();

        // Until onboarding is skipped, this pass does not offer to reopen unsaved drafts.
        if (!OnboardingPrefs.getOnboardingSkipped(MainActivity.this)) {
            tempDraftsPending = false;
        }

        ArrayList<DraftMeta> drafts = DraftProvider.getInstance().getDrafts();
        ArrayList<DraftItem> draftItems = new ArrayList<>();

        int draftItemPositionOnBoarding = -1;

        for (int k = 0; k < drafts.size(); k++) {
            DraftMeta draft = drafts.get(k);

            // Because showUnsavedDialog reuses its dialog while one exists, later temporary drafts
            // in the same pass reshow the dialog built for the first.
            if (tempDraftsPending && draft.isTemporary()) {
                showUnsavedDialog(draft);
            }

            InputStream inputStream = null;
            // USER drafts read their preview GIF from its absolute file path and APP drafts from
            // the bundled assets under preview/. For any other source the stream stays null and
            // the draft is treated as having no preview.
            switch (draft.getSource()) {
                case USER:
                    String previewPath = draft.getPreviewAbsolutePath();
                    if (previewPath != null) {
                        File file = new File(previewPath);
                        if (file != null) {
                            try {
                                inputStream = new FileInputStream(file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case APP:
                    inputStream = AppUtils.openAssetStream(getResources(), "preview/" + draft.getName() + ".gif");
                    break;
            }

            // Only the first 10 bytes are read: the 6-byte GIF signature followed by the width and
            // height fields.
            byte[] buffer = new byte[10];
            if (inputStream != null) {
                try {
                    inputStream.read(buffer, 0, buffer.length);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // GIF header: little-endian width at bytes 6-7, height at bytes 8-9
                int w = buffer[6] >= 0 ? buffer[6] : 256 + buffer[6];
                // A negative byte is lifted by 256 to its unsigned value. For example, bytes 0x2C
                // and 0x01 give 44 + 256 = 300, and a low byte of 0xF0 reads as -16 and becomes
                // 240.
                w = w + buffer[7] * 256;

                int h = buffer[8] >= 0 ? buffer[8] : 256 + buffer[8];
                h = h + buffer[9] * 256;

                // The thumbnail keeps the GIF's aspect ratio at column width.
                int height = computeThumbnailHeight(w, h);
                DraftItem item = new DraftItem(draft, itemWidth, height);
                // Selection is restored by index, so it reattaches to whatever draft now sits at
                // that provider position.
                if (selectedPositions.contains(k)) {
                    item.setSelected(true);
                }
                draftItems.add(item);

            } else {
                // Drafts without a readable preview get a square item, except temporary ones,
                // which are left out of the grid.
                if (!draft.isTemporary()) {
                    DraftItem item = new DraftItem(draft, itemWidth, itemWidth);
                    if (selectedPositions.contains(k)) {
                        item.setSelected(true);
                    }
                    draftItems.add(item);
                }
            }

        }

        // The flag is restored here, so a suppression set by onboarding or onActivityResult lasts
        // for one pass only.
        tempDraftsPending = true;
        draftsAdapter.addItems(draftItems);
        draftsAdapter.notifyDataSetChanged();

        // While onboarding is still pending, the overlay points at the draft with this fixed name,
        // if the list contains it.
        if (!OnboardingPrefs.getOnboardingSkipped(MainActivity.this)) {
            for (int i = 0; i < draftItems.size(); i++) {
                if (draftItems.get(i).getDraftMeta().getName().equals("project_1510233679862")) {
                    draftItemPositionOnBoarding = i;
                    break;
                }
            }

            if (draftItemPositionOnBoarding != -1) {
                findOnBoardingOverlay();
                showOnBoardingAt(draftItemPositionOnBoarding);
            }
        }

    }

    private void showOnBoardingAt(final int position) {
        onBoardingActive = true;
        onBoardingOverlay.setWithArrow(true);
        onBoardingOverlay.setPointingTop(true);
        onBoardingOverlay.setTextResource(R.string.tooltip_create_first_animation);

        final Rect rect = new Rect();

        // Posted so it runs after the grid has laid out the new items; positioning needs a view
        // holder for the target position.
        draftsList.post(new Runnable() {
            @Override
            public void run() {
                positionOnBoardingOverlay(position, rect);

                // Gives the last two items, the bottom row of both columns, a bottom offset of a
                // full screen height, so even a draft near the end can scroll up to the top.
                extraItemDecoration = new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1 ||
                                parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 2) {
                            outRect.set(0, 0, 0, screenHeight);
                        }
                    }
                };

                draftsList.addItemDecoration(extraItemDecoration);

                // One-shot listener: after the scroll below moves the target, the click area and
                // arrow are placed again at its new location and the listener removes itself.
                draftsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (!OnboardingPrefs.getOnboardingSkipped(MainActivity.this)) {
                            onBoardingOverlay.clearClickAreas();
                            positionOnBoardingOverlay(position, rect);
                            onBoardingOverlay.invalidate();
                            draftsList.removeOnScrollListener(this);
                        }
                    }
                });

                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) draftsList.getLayoutManager();
                // Scrolls the target draft to the top edge; this scroll is what triggers the
                // listener above.
                manager.scrollToPositionWithOffset(position, 0);
            }
        });
    }

    private void dismissOnBoarding() {
        hideSkipButton();
        hideOnBoardingOverlay();
        // Removes the bottom padding added by showOnBoardingAt and clears the flag so the back key
        // works again.
        draftsList.removeItemDecoration(extraItemDecoration);
        onBoardingActive = false;
    }

    private void positionOnBoardingOverlay(final int position, Rect rect) {
        // If the position has no laid-out view holder, nothing is drawn or logged.
        RecyclerView.ViewHolder holder = draftsList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.getGlobalVisibleRect(rect);
            // The arrow points left when the item's centre lies in the left half; for example, a
            // centre at 258 on a 1080 px screen is left.
            onBoardingOverlay.setPointingLeft(rect.centerX() < screenWidth / 2);
            // The tooltip starts 32dp above the item's bottom edge in window coordinates.
            onBoardingOverlay.setMarginTop(rect.bottom - AppUtils.dpToPx(getApplicationContext(), 32.0F));
            onBoardingOverlay.addClickArea(rect, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the highlighted area opens the draft through the normal click path,
                    // flagged as onboarding for analytics.
                    onDraftItemClicked(position, true);
                    AnalyticsLogger.logMainScreenOnboardingDone();
                }
            });
            onBoardingOverlay.setVisibility(View.VISIBLE);

            // The skip button is offered only when onStart or the permission result found that a
            // meta file already existed.
            if (OnboardingPrefs.getMustShowSkip(MainActivity.this)) {
                showSkipButton();
            }

            AnalyticsLogger.logMainScreenOnboardingOpen();
        }
    }

    private void findOnBoardingOverlay() {
        onBoardingOverlay = (OnBoardingOverlayView) findViewById(R.id.on_boarding_overlay_view);
    }

    private void hideOnBoardingOverlay() {
        if (onBoardingOverlay != null && !(onBoardingOverlay.getVisibility() == View.GONE)) {
            onBoardingOverlay.setVisibility(View.GONE);
        }
    }

    private void showSkipButton() {
        skipButton = (Button) findViewById(R.id.btn_skip);
        // Skipping re-enables the unsaved prompt, offers the first temporary draft found, and
        // records that onboarding was skipped so it is not shown again.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempDraftsPending = true;
                for (DraftMeta meta : DraftProvider.getInstance().getDrafts()) {
                    if (meta.isTemporary()) {
                        showUnsavedDialog(meta);
                        break;
                    }
                }
                OnboardingPrefs.markOnboardingSkipped(MainActivity.this);
                dismissOnBoarding();

                AnalyticsLogger.logOnboardingSkip("main_screen");
            }
        });
        skipButton.setVisibility(View.VISIBLE);
    }

    private void hideSkipButton() {
        if (skipButton != null && !(skipButton.getVisibility() == View.GONE)) {
            skipButton.setVisibility(View.GONE);
        }
    }

    private int computeThumbnailHeight(int imageWidth, int imageHeight) {
        // The scale is column width over GIF width. For example, with a 516 px column, a 300×200
        // GIF gives scale 1.72 and a height of 344.
        float scale = (float) ((screenWidth - spacingPx * 4) / 2) / (float) imageWidth;
        return (int) ((float) imageHeight * scale);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaced with a fresh list of the adapter indexes currently selected, for loadDrafts to
        // reapply.
        selectedPositions = new ArrayList<>();
        for (int i = 0; i < draftsAdapter.getItemCount(); i++) {
            DraftItem item = draftsAdapter.getItem(i);
            if (item.getSelected()) {
                selectedPositions.add(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logScreenView("main_screen");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Emptying the name makes any download still in flight fail the match in onDraftReady, so
        // it does not open the editor.
        openingDraftName = "";

        // Without storage permission, the provider's list is emptied and the blocking permission
        // panel is shown instead of the drafts.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            DraftProvider.getInstance().getDrafts().clear();
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            if (!OnboardingPrefs.getOnboardingSkipped(MainActivity.this)) {
                // Records whether a meta file already exists; positionOnBoardingOverlay reads this
                // to decide on the skip button.
                boolean mustShowSkip = DraftProvider.getInstance().hasMetaFile();
                OnboardingPrefs.setMustShowSkip(MainActivity.this, mustShowSkip);
            }
            loadDrafts();

            // When the tooltip tour is waiting at its open-draft step, the step is advanced and
            // the draft with this fixed name is opened directly, without a tap.
            if (TooltipManager.isActive()
                    && TooltipManager.getCurrentAction().equals(TooltipManager.EditAction.OPEN_DRAFT)) {
                TooltipManager.setCurrentAction(TooltipManager.getCurrentAction().next());

                for (DraftMeta meta : DraftProvider.getInstance().getDrafts()) {
                    if (meta.getName().equals("project_145448383441001")) {
                        openingDraftName = meta.getName();
                        openingDraft = true;

                        final Dialog dialog = new AppCompatDialog(MainActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
                        dialog.setContentView(R.layout.dialog_content_loading);
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        openDraftProject(meta, null, dialog, false);
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for every result, so the next loadDrafts pass does not offer unsaved drafts.
        tempDraftsPending = false;
        if (resultCode == Activity.RESULT_OK) {
            String path;
            float proportion;
            String from;
            switch (requestCode) {
                case 101:
                    path = data.getStringExtra("extra.bg.path");
                    proportion = data.getFloatExtra(AnimatorConstants.extraBgProportionKey, 1f);
                    // The colour defaults to -1 when absent, which createProjectFrom treats as no
                    // tint.
                    backgroundColor = data.getIntExtra(AnimatorConstants.extraBgColorKey, -1);
                    from = "paper";
                    createProjectFrom(path, proportion, "fromBackground", from);
                    break;
                case 100:
                    path = data.getStringExtra("selectedImagePath");
                    createProjectFrom(path, 1.0f, "fromGallery", "gallery");
                    break;
            }
        }
    }

    private void createProjectFrom(String uri, float proportion, String from, String source) {
        Bitmap bitmap = null;
        switch (from) {
            case "fromBackground":
                // The background is scaled to 600 px wide and 600 / proportion tall. For example,
                // proportion 0.75 gives 800 and proportion 1.5 gives 400.
                bitmap = Bitmap.createScaledBitmap(BitmapLoader.loadBitmap(uri), 600, (int) (600 / proportion), false);
                if (bitmap != null) {
                    if (backgroundColor != -1) {
                        // A mutable ARGB_8888 copy is drawn on. SRC_ATOP with a full-colour fill
                        // replaces each pixel's colour with backgroundColor while keeping its
                        // alpha, so only the paper's visible shape is tinted.
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        new Canvas(bitmap).drawColor(backgroundColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
                break;
            case "fromBlank":
                bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                break;
            case "fromGallery":
                if (uri != null) {
                    // The gallery image is decoded at a size fitted to 600×600; a null result
                    // shows a toast and no project is made.
                    bitmap = AppUtils.decodeScaledBitmap(uri, 600, 600);
                }
                if (bitmap == null) {
                    ToastHelper.makeToast(getString(R.string.popup_msg_image_couldnt_loaded), this, Toast.LENGTH_LONG);
                }
                break;
        }

        if (bitmap != null) {

            // Every created project starts a new tooltip session id.
            String tempTooltipSessionId = TooltipManager.createSessionId(this);
            TooltipManager.setSessionId(tempTooltipSessionId);

            // New projects open in EditorActivity with source "create", unlike drafts, which open
            // in NewEditorActivity.
            boolean created = ProjectManager.getInstance().createProject(bitmap);
            if (created) {
                Intent intent = new Intent(this, EditorActivity.class);
                intent.putExtra("cumming.from", source);
                intent.putExtra("source", "create");
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
        if (ProjectManager.getInstance().projectFile != null) {
            AnalyticsLogger.logCreateProject(ProjectManager.getInstance().projectFile.getProjectRealName(), source,
                    "portrait", "photo",
                    ProjectManager.getInstance().projectFile.getFramesLength());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Onboarding is marked skipped whenever this activity is destroyed, so it is not shown
        // again on a later launch.
        OnboardingPrefs.markOnboardingSkipped(MainActivity.this);
        dismissOnBoarding();
    }

    @Override
    public void onBackPressed() {
        // During onboarding back is swallowed; otherwise an expanded floating menu is collapsed
        // before the activity can be closed.
        if (!onBoardingActive) {
            if (fabMenu.isExpanded()) {
                fabMenu.collapse();
                AnalyticsLogger.logMainFabClose("other");
            } else {
                super.onBackPressed();
            }
        }
    }

    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_network);
        builder.setMessage(R.string.msg_open_network_settings_question);
        builder.setPositiveButton(R.string.btn_ok_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // OK sends the user to the system Wi-Fi settings.
                MainActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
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

    private void showUnsavedDialog(final DraftMeta draft) {
        if (unsavedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_open_unsaved_project_question);
            builder.setTitle(R.string.msg_unsaved_changes);
            builder.setCancelable(false);
            // Open loads the temporary draft into ProjectManager and starts NewEditorActivity
            // tagged as a crashed project; the editor is started only after the loading overlay is
            // dismissed.
            builder.setPositiveButton(R.string.btn_open_capital, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Dialog overlayDialog = new AppCompatDialog(MainActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
                    overlayDialog.setContentView(R.layout.dialog_content_loading);
                    overlayDialog.setCancelable(false);
                    overlayDialog.setCanceledOnTouchOutside(false);
                    DialogUtils.showDialogSafely(MainActivity.this, overlayDialog);
                    ProjectManager.getInstance().openDraftAsync(draft, new ProjectManager.DraftCallback() {
                        @Override
                        public void onLoaded(DraftMeta draft) {
                            Intent i = new Intent(MainActivity.this, NewEditorActivity.class);
                            i.putExtra("cumming.from", "from_non_saved-project");
                            i.putExtra("source", "crashed");
                            DialogUtils.dismissDialogSafely(MainActivity.this, overlayDialog);
                            MainActivity.this.startActivity(i);
                            unsavedDialog = null;

                            ProjectManager manager = ProjectManager.getInstance();
                            if (manager.projectFile != null) {
                                AnalyticsLogger.logEditProject(manager.projectFile.getProjectRealName()
                                        , manager.draftMeta.getSource().toString()
                                        , manager.draftMeta.getLocation().toString()
                                        , "", true, false);
                            }

                        }

                        @Override
                        public void onFailed() {
                            DialogUtils.dismissDialogSafely(MainActivity.this, overlayDialog);
                            unsavedDialog = null;
                            Toast.makeText(MainActivity.this, R.string.popup_draft_is_corrupted,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            builder.setNegativeButton(R.string.btn_delete_capital, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Delete drops the draft from the provider and removes its folder under
                    // projectsDir.
                    DraftProvider.getInstance().removeDraft(draft);
                    AppUtils.deleteRecursively(new File(AnimatorConstants.projectsDir + "/" + draft.getLocalPath()));
                    dialog.dismiss();
                    unsavedDialog = null;
                }
            });
            unsavedDialog = builder.create();
        }
        DialogUtils.showDialogSafely(this, unsavedDialog);
    }

    private void clearSelection() {
        // Unmarks every item and leaves selection mode, then slides the options panel down below
        // the layout, fades the layout out and sets it GONE, each step starting from the end
        // listener of the previous one.
        for (DraftItem item : draftsAdapter.getItems()) {
            if (item.getSelected()) {
                item.setSelected(false);
            }
        }
        draftsAdapter.setSelectionMode(false);
        draftsAdapter.notifyDataSetChanged();

        int draftFabHeight = deleteDraftLayout.getLayoutParams().height;

        draftOptionsView.animate()
                .y(draftFabHeight)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        deleteDraftLayout.animate().alpha(0).setListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                deleteDraftLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                });
        // The add button is enabled and scaled back to full size, undoing what the long-press
        // handler did.
        fabMenu.getmAddButton().setEnabled(true);
        fabMenu.getmAddButton().animate().scaleX(1).scaleY(1).setDuration(100);
    }

    private void initSelectionViews() {
        deleteDraftLayout = findViewById(R.id.delete_draft_layout);

        draftOptionsView = findViewById(R.id.draft_options);

        selectedItemsText = (TextView) deleteDraftLayout.findViewById(R.id.selected_items_tv);

        copyButton = findViewById(R.id.copy_btn);

         /* initialize delete draft layout ImageButtons*/
        ImageButton deleteDraftButton = (ImageButton) deleteDraftLayout.findViewById(R.id.delete_btn);
        ImageButton cancelButton = (ImageButton) deleteDraftLayout.findViewById(R.id.btn_cancel_delete);

        // Copy is visible only while exactly one draft is selected.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelectedDraft();
            }
        });

        deleteDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedDrafts();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
    }

    private void copySelectedDraft() {
        final Dialog dialog = new AppCompatDialog(MainActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_content_loading);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Runs the copy off the UI thread, with the loading dialog shown before it starts and
        // dismissed in onPostExecute.
        copyTask = new AsyncTask<Void, Void, Integer>() {
            private DraftItem copyItem = null;
            private DraftItem copiedItem = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogUtils.showDialogSafely(MainActivity.this, dialog);

                // Runs on the UI thread and takes the first selected item, which is the only one,
                // since copy is offered only for a single selection.
                for (DraftItem item : draftsAdapter.getItems()) {
                    if (item.getSelected()) {
                        copyItem = item;
                        break;
                    }
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {

                if (copyItem != null) {

                    DraftMeta draft = copyItem.getDraftMeta();
                    if (draft != null) {
                        String projectsFolder = AnimatorConstants.projectsDir;
                        String path = projectsFolder + "/" + draft.getLocalPath();
                        // -666 signals that there is not enough free storage for the copy
                        if (AppUtils.getAvailableStorageBytes() < 124857600L
                                || AppUtils.getAvailableStorageBytes() < AppUtils.getFolderSize(new File(path))) {
                            return -666;
                        }
                        // The copy gets a new unique folder name, used as both its name and its
                        // local path in the DraftMeta below.
                        String newPath = AnimatorProjectFile.uniqueFileNameForPath();
                        String projectPath = projectsFolder + "/" + newPath;

                        try {
                            AppUtils.copyFileOrDirectory(new File(path), new File(projectPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The preview GIF inside the copied folder still carries the old draft's
                        // name and is renamed to match the new folder.
                        File previewFile = new File(projectPath + "/preview/" + draft.getName() + ".gif");
                        if (previewFile.exists()) {
                            previewFile.renameTo(new File(projectPath + "/preview/" + newPath + ".gif"));
                        }

                        DraftMeta draftMeta = new DraftMeta(newPath, newPath, false);
                        draftMeta.setPreviewPath("preview/" + newPath + ".gif");
                        // The display name is made unique from the original's, and the copy keeps
                        // the original's getStartTime and getEndTime values.
                        draftMeta.setDisplayName(DraftProvider.getInstance().generateUniqueTitle(draft.getDisplayName()));

                        DraftProvider.getInstance().addDraft(draftMeta);
                        copiedItem = new DraftItem(draftMeta, copyItem.getStartTime(), copyItem.getEndTime());
                    }
                }

                return null;

            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // Only -666 counts as failure; otherwise the copy is shown first in the grid and
                // the list scrolls to the top.
                if (integer != null && integer == -666) {
                    Toast.makeText(MainActivity.this, getString(R.string.warning_device_out_memory), Toast.LENGTH_LONG).show();
                } else {
                    if (copiedItem != null) {
                        draftsAdapter.insertDraft(0, copiedItem);
                    }
                    draftsAdapter.notifyItemInserted(0);
                    draftsList.scrollToPosition(0);
                }
                // Selection is cleared whether or not the copy succeeded.
                clearSelection();
                DialogUtils.dismissDialogSafely(MainActivity.this, dialog);
            }
        };
        copyTask.execute();
    }

    public void deleteSelectedDrafts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_delete_project_question);
        builder.setPositiveButton(R.string.btn_ok_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Dialog overlay = new AppCompatDialog(MainActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
                overlay.setContentView(R.layout.dialog_content_loading);
                overlay.setCancelable(false);
                overlay.setCanceledOnTouchOutside(false);
                DialogUtils.showDialogSafely(MainActivity.this, overlay);

                // Items are gathered before clearSelection below clears their flags; the removal
                // callback still holds the same references, so it knows which items to take out.
                final ArrayList<DraftItem> selectedDrafts = new ArrayList<>();
                for (int i = 0; i < draftsAdapter.getItemCount(); i++) {
                    DraftItem item = draftsAdapter.getItems().get(i);
                    if (item.getSelected()) {
                        selectedDrafts.add(item);
                    }
                }

                ArrayList<DraftMeta> selectedProjects = new ArrayList<>();
                for (DraftItem item : selectedDrafts) {
                    selectedProjects.add(item.getDraftMeta());
                }

                // removeDrafts deletes the drafts' projects. onFinished then removes those items
                // from the adapter and closes the overlay.
                ProjectManager.getInstance().removeDrafts(selectedProjects, new ProjectManager.Callback2() {
                    @Override
                    public void onFinished() {
                        for (DraftItem item : selectedDrafts) {
                            draftsAdapter.removeItem(item);
                        }
                        draftsAdapter.notifyDataSetChanged();
                        DialogUtils.dismissDialogSafely(MainActivity.this, overlay);
                    }
                });
                clearSelection();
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

    private void initFab() {
        fabMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        View view = findViewById(R.id.fab_shadow_view);
        fabMenu.setFabShadowView(view);

        // A touch release on the shadow behind the open menu collapses it. The return value is
        // whether the menu is still expanded, so shadow touches are consumed only while it is
        // open.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    fabMenu.collapse();
                    AnalyticsLogger.logMainFabClose("other");
                }
                return fabMenu.isExpanded();
            }
        });

        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.MenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                AnalyticsLogger.logMainFabOpen();
            }

            @Override
            public void onMenuCollapsed() {
            }
        });


        FloatingActionButton galleryFab = (FloatingActionButton) findViewById(R.id.container_gallery);
        galleryFab.setIcon(R.drawable.ic_image);

        FloatingActionButton emojiMeFab = (FloatingActionButton) findViewById(R.id.container_emoji_me);
        emojiMeFab.setIcon(R.drawable.ic_emoji);

        FloatingActionButton bgFab = (FloatingActionButton) findViewById(R.id.container_bg);
        bgFab.setIcon(R.drawable.ic_paper);

        FloatingActionButton blankFab = (FloatingActionButton) findViewById(R.id.container_quick_start);
        blankFab.setIcon(R.drawable.ic_blank);

        // Every floating-menu button gets its action from createFabClickListener by its own id.
        blankFab.setOnClickListener(createFabClickListener(R.id.container_quick_start));
        bgFab.setOnClickListener(createFabClickListener(R.id.container_bg));
        galleryFab.setOnClickListener(createFabClickListener(R.id.container_gallery));
        emojiMeFab.setOnClickListener(createFabClickListener(R.id.container_emoji_me));
    }

    private void requestStoragePermission() {
        // Request code 208 is handled in onRequestPermissionsResult, which loads the drafts on
        // grant.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                208);
    }

    private void openCartoonEditor() {
        // With the cartoon assets present, a white 600×600 project is created and CartoonActivity
        // opens. Otherwise the assets are downloaded first, or the network dialog is shown if
        // there is no connection.
        if (CartoonAssets.isDownloaded()) {
            Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            boolean projectCreated = ProjectManager.getInstance().createProject(bitmap);
            if (projectCreated) {
                Intent intent = new Intent(this, CartoonActivity.class);
                intent.putExtra("cumming.from", "camera");
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            final boolean networkAvailable = AppUtils.isNetworkAvailable(this);
            if (networkAvailable) {
                showDownloadProgress();
                String url = "https://assets.example/230828728024301.zip";
                downloadTask = new DownloadTask(url);
                downloadTask.setListener(new Listener() {
                    @Override
                    public void setProgress(float progress) {
                        // Progress arrives as a fraction and is shown as a percentage; for
                        // example, 0.42 shows 42.
                        if (downloadDialog != null) {
                            downloadDialog.setProgress((int) (progress * 100));
                        }
                    }

                    @Override
                    public void onDownloaded() {
                        // After a successful download, the same blank project is created as in the
                        // already-downloaded branch.
                        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        boolean projectCreated = ProjectManager.getInstance().createProject(bitmap);
                        if (projectCreated) {
                            Intent intent = new Intent(MainActivity.this, CartoonActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                        if (downloadDialog != null) {
                            DialogUtils.dismissDialogSafely(MainActivity.this, downloadDialog);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (downloadDialog != null) {
                            DialogUtils.dismissDialogSafely(MainActivity.this, downloadDialog);
                        }
                        Toast.makeText(MainActivity.this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                    }
                });
                downloadTask.execute();
            } else {
                showNetworkDialog();
            }
        }

    }

    private void showDownloadProgress() {
        // A horizontal bar from 0 to 100. A null number format hides the "x/100" text, leaving
        // only the percentage.
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setTitle(getString(R.string.downloading_assets));
        downloadDialog.setMax(100);
        downloadDialog.setProgressNumberFormat(null);
        downloadDialog.setCanceledOnTouchOutside(false);
        // Any dismissal, including a back press, cancels the download if it is not already
        // cancelled.
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (downloadTask != null && !downloadTask.isCancelled()) {
                    downloadTask.cancel(true);
                }
            }
        });
        downloadDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 206:
                // Request 206 is the camera. On grant, the cartoon flow runs again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCartoonEditor();
                } else {
                    // Denied, but the system still allows asking: the recorded flag is cleared and
                    // an explanation is shown whose Yes button asks again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        cameraDialogShown = false;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("setting.camera.dialog", cameraDialogShown);
                        editor.apply();
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.msg_camera_access_warning));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.btn_yes_capital), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        206);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.btn_no_capital), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        // Denied with no further prompts allowed: the first such result only
                        // records the flag. A later one, with the flag read back as true on the
                        // camera tap, offers the app settings screen.
                        if (cameraDialogShown) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.msg_title_camera_access);
                            builder.setMessage(R.string.msg_record_video_camera_access);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.btn_settings_cpt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(MainActivity.this);
                                }
                            });
                            builder.setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {
                            cameraDialogShown = true;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                            editor.putBoolean("setting.camera.dialog", cameraDialogShown);
                            editor.apply();
                        }
                    }
                }
                break;
            case 208:
                // Request 208 is storage. On grant, the provider list is emptied and reloaded, and
                // the same tooltip open-draft step as in onStart runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!OnboardingPrefs.getOnboardingSkipped(MainActivity.this)) {
                        boolean mustShowSkip = DraftProvider.getInstance().hasMetaFile();
                        OnboardingPrefs.setMustShowSkip(MainActivity.this, mustShowSkip);
                    }
                    ArrayList<DraftMeta> drafts = DraftProvider.getInstance().getDrafts();
                    if (drafts != null) {
                        drafts.clear();
                    }
                    loadDrafts();

                    if (TooltipManager.isActive()
                            && TooltipManager.getCurrentAction().equals(TooltipManager.EditAction.OPEN_DRAFT)) {
                        TooltipManager.setCurrentAction(TooltipManager.getCurrentAction().next());

                        for (DraftMeta meta : DraftProvider.getInstance().getDrafts()) {
                            if (meta.getName().equals("project_145448383441001")) {

                                openingDraftName = meta.getName();
                                openingDraft = true;

                                final Dialog dialog = new AppCompatDialog(MainActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
                                dialog.setContentView(R.layout.dialog_content_loading);
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                openDraftProject(meta, null, dialog, false);
                                break;
                            }
                        }
                    }
                } else {
                    // Denied with no further prompts allowed: the user is offered app settings,
                    // and Cancel closes the activity. If the system still allows asking, Yes asks
                    // again and No closes the activity.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.msg_title_need_access_to_storage));
                        builder.setMessage(R.string.msg_need_access_to_storage);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.btn_settings_cpt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.openAppSettings(MainActivity.this);
                            }
                        });

                        builder.setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.create().show();
                    } else {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.warning_msg_storage_access));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.btn_yes_capital), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.btn_no_capital), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.create().show();
                    }
                }

                // Runs after either outcome: an existing older animator folder is renamed to the
                // data folder; otherwise the data and projects folders are created.
                File animatorRoot = new File(AnimatorConstants.animatorDir);
                if (animatorRoot.exists()) {
                    animatorRoot.renameTo(new File(AnimatorConstants.animatorDataDir));
                    break;
                }
                AppUtils.createDirectories(new String[]{AnimatorConstants.animatorDataDir, AnimatorConstants.projectsDir});
                break;
        }
    }
}
