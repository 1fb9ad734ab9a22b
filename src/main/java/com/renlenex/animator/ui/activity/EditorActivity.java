/*
 * Runs the frame-by-frame drawing editor. It combines a DrawingView canvas that shows neighbor
 * frames, a horizontally scrolling strip of frame tiles, and slide-in panels for brushes, shapes,
 * colors, selection and layer preview. The strip's adapter holds an add tile at position 0 and
 * frames from position 1 on, mapped to the selected draw layer by index = itemCount - 1 -
 * position, so every add, delete, clone, move and save keeps adapter and layer in step. Startup is
 * ordered: onCreate loads the background or a saved project, then the DrawingView's initialized
 * callback restores modes and builds the frame list on a pool thread, whose onReady selects frame
 * 1 and records panel positions. Taps, scrolling and playback all end in snapToFrame or
 * selectFrame, which set currentFrameIndex and reload the canvas and neighbor layers from the
 * frame files. onSaveInstanceState writes the editor state under keys that onCreate and
 * uiReadyRunnable read back.
 */
package com.renlenex.animator.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.common.RenlenexContext;
import com.renlenex.animator.draw.colorpicker.ColorPickerFragment;
import com.renlenex.animator.draw.colorpicker.ColorData;
import com.renlenex.animator.draw.select.SelectionDrawController;
import com.renlenex.animator.draw.select.SelectionFragment;
import com.renlenex.animator.draw.shape.DefaultSelectShapeFragment;
import com.renlenex.animator.draw.shape.SelectShapeFragment;
import com.renlenex.animator.drawing.DrawingContext;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.drawing.brush.ShapeBrush;
import com.renlenex.animator.drawing.brush.StickerBrush;
import com.renlenex.animator.drawing.controller.EyeDropperController;
import com.renlenex.animator.drawing.controller.ShapeOverlayController;
import com.renlenex.animator.drawing.controller.TextController;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.LayerManager;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.svg.SvgShapes;
import com.renlenex.animator.drawing.util.ThumbnailGenerator;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.items.FrameItem;
import com.renlenex.animator.onboard.TutorialEnum;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.DrawLayer;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.SourceEnum;
import com.renlenex.animator.transform.TransformHandle;
import com.renlenex.animator.ui.adapter.FrameAdapter;
import com.renlenex.animator.ui.adapter.PageFragmentAdapter;
import com.renlenex.animator.ui.view.CustomViewPager;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.util.StickerProvider;
import com.renlenex.animator.util.TextureUtils;
import com.renlenex.animator.util.ToastHelper;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.EditingData;
import com.renlenex.animator.utils.GlideLoader;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.common.tooltip.Tooltip;
import com.renlenex.px.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import garteto.brushpicker.BrushParamsFragment;
import garteto.an.DensityUtils;
import garteto.layerpreview.LayerPreviewFragment;
import garteto.recycler.ActionCallback;
import garteto.recycler.AnimatorEndListener;
import garteto.recycler.DragSwipeCallback;
import garteto.recycler.InterceptAllTouchListener;
import garteto.recycler.ItemActionListener;
import garteto.recycler.SingleTapTouchListener;
import garteto.history.SnapshotManager;
import garteto.touch.BaseTouchHandler;
import garteto.touch.PrimaryTouchListener;
import garteto.touch.SecondaryTouchListener;
import garteto.touch.TouchHandlerFactory;

public class EditorActivity extends AnimatorBaseActivity {

    /**
     * Tag under which showColorPicker adds the color picker fragment; hideColorPicker looks it up
     * by the same tag to remove it once the slide-out animation ends.
     */
    private static final String colorFragmentTag = "colorPickerFragmentTag";
    private View whiteColorBorder;
    private CustomViewPager brushPager;
    private TabLayout tabLayout;
    private SharedPreferences prefs;
    /**
     * Scroll-preview task started when the frame strip begins dragging and cancelled when it goes
     * idle; the play button also cancels it before playback so the two do not both write into the
     * preview images.
     */
    private AsyncTask previewTask;
    private ProjectManager projectManager;
    /**
     * Session id handed to both brush panel fragments; only the saved-state branch of
     * uiReadyRunnable assigns it, so on a fresh start it stays null.
     */
    private String drawingSessionId;
    /**
     * File paths of the tiles on either side of the current one, set by selectFrame, deleteFrame
     * and the layers toggle and passed to the selection fragment; an empty string means no
     * neighbor there or neighbors hidden.
     */
    private String prevFramePath;
    private String nextFramePath;
    private SelectionFragment selectionFragment;
    private LayerPreviewFragment layersFragment;
    private ColorPickerFragment colorPickerFragment;
    private BrushParamsFragment brushFragment;
    private SelectShapeFragment brushShapeFragment;
    private SelectShapeFragment shapeFragment;
    private LinearLayout contextMenu;
    private LinearLayout topButtonsLayout;
    private RelativeLayout framesContainer;
    private View bottomButtonsLayout;
    private View brushContainer;
    private View shapeContainer;
    private Tooltip frameTooltip;
    private Tooltip activeTooltip;
    /**
     * Width of one thumbnail tile in pixels, forced even in onCreate; one tile plus frameSpacing
     * is the step every scrollBy on the strip is measured in.
     */
    private int frameWidthPx;
    private boolean brushPanelOpenFlag;
    private ImageButton selectBrushButton, selectEraseButton, addLassoButton, subLassoButton, playPreviewButton;
    private LinearLayout selectionBottomPanel;
    private boolean brushSizeOpenFlag;
    private LinearLayout brushSizeContainer;
    /**
     * Height of the selection brush-size bar and the y of the bottom toolbar's top edge, both read
     * in setupBrushSizeBar; the bar moves between brushSizeY when hidden and brushSizeY -
     * brushSizeHeight when shown.
     */
    private int brushSizeHeight;
    private int brushSizeY;
    /**
     * Canvas rect captured when a frame-mode drag of the strip starts; buildFrameLayoutParams
     * places the preview images over it.
     */
    private RectF previewRectF;
    private RelativeLayout.LayoutParams frameLayoutParamsA;
    /**
     * Selection image rect captured when a drag starts while the selection tool is open;
     * buildSelectionLayoutParams sizes the preview images to it.
     */
    private RectF selectionRectF;
    private RelativeLayout.LayoutParams selectionLayoutParams;
    private RelativeLayout.LayoutParams previewLayoutParamsA;
    /**
     * Canvas rect read in the initialized callback and again after the next layout pass;
     * buildPreviewLayoutParams places the playback images over it.
     */
    private RectF canvasFreeRect;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Screen size as it would be in portrait: in landscape onCreate stores the display's y as
     * width and x as height, so these values do not change with rotation.
     */
    private int screenWidth;
    private int screenHeight;
    private int contextMenuHeight;
    /**
     * Height of the open brush panel, 272 dp converted to pixels (816 px at a density of 3); the
     * open panel's top sits this far above bottomPanelY.
     */
    private float brushPanelHeight;
    /**
     * Ratio of the canvas's shorter side to one tile width, e.g. min(1080, 1920) / 122 ≈ 8.85;
     * computed whenever the frame list loads and saved across recreation.
     */
    private float thumbScaleFactor;
    /**
     * Top edge of the bottom toolbar in window coordinates, recorded once the frame list is ready;
     * hidden panels rest at this y and slide upward from it.
     */
    private float bottomPanelY;
    /**
     * True while the strip is dragged or flung; it keeps the scroll-preview loop running, makes
     * tile taps no-ops, disables long-press drag, and is cleared at idle or when snapToFrame lands
     * exactly on a tile.
     */
    private boolean scrollingFlag;
    private boolean selectionOpenFlag;
    private RelativeLayout.LayoutParams previewLayoutParams;
    private RelativeLayout.LayoutParams playLayoutParams;
    private RelativeLayout.LayoutParams selectionLayoutParamsB;
    private ImageButton doneButton;
    private boolean tutorialShownFlag;
    private LinearLayout tutorialView;
    private DragSwipeCallback itemTouchCallback;
    private ItemTouchHelper itemTouchHelper;
    private SingleTapTouchListener frameClickListener;
    /**
     * Map returned by BitmapLoader.saveToBuffer for the background; its "path" entry feeds the
     * DrawingContext, and the whole map is saved so the background bitmap can be rebuilt after
     * recreation.
     */
    private HashMap backgroundBitmapBuffer;
    /**
     * Built in onCreate but run only from the DrawingView's initialized callback, so it sees flags
     * that onCreate restores after building it and can reach layers that only exist once the view
     * is initialized.
     */
    private Runnable uiReadyRunnable;
    private ThumbnailGenerator thumbnailGenerator;
    private DrawingView drawingView;
    private ProgressDialog savingDialog;
    private AsyncTask<Void, Integer, Void> playPreviewTask;
    private Dialog loadingDialog;
    private RecyclerView frameList;
    private FrameAdapter frameAdapter;
    /**
     * Read-only copy of the background layer, shown behind the scroll preview images through
     * previewBgImageView.
     */
    private Bitmap backgroundBitmap;
    private ImageView previewImageView, previewBgImageView, rotateAnimView, simulationImageView;
    private ImageButton colorButton, homeButton, backButton;
    /**
     * Colors collected in this session; onPause stores them on the project file, and buildPalette
     * prefers them once they reach 21 entries.
     */
    public ArrayList<Integer> recentColors = new ArrayList<>();
    /**
     * Handed to the DrawingView and also run after every picker choice, so the color button tint
     * follows each color change.
     */
    private Runnable updateColorRunnable = new Runnable() {
        @Override
        public void run() {
            updateColorButton(false);
        }
    };
    /**
     * Work that needs an initialized DrawingView, queued by onActivityResult and run once, then
     * cleared, by the post at the end of the initialized callback.
     */
    private final List<Runnable> pendingRunnables = new LinkedList<>();
    /**
     * Thumbnail-sized rect built from dimension resources; it only sets the ThumbnailGenerator's
     * output size.
     */
    private RectF canvasRect = new RectF();
    private FrameSpacingDecoration frameDecoration = new FrameSpacingDecoration();
    private RecyclerView.OnItemTouchListener frameTouchListener = new InterceptAllTouchListener();
    private String[] requiredDirs = {AnimatorConstants.tempResDir, AnimatorConstants.projectsDir};
    private DrawingView.DrawingMode shapeDrawMode = DrawingView.DrawingMode.DRAW;
    /**
     * Gap in pixels between tiles; with frameWidthPx it gives the scroll step, e.g. 120 + 2 = 122
     * px.
     */
    private int frameSpacing = 2;
    private int currentColor = Color.BLACK;
    /**
     * Adapter position under the finger at the last strip touch-down, 0 when none; saved and
     * restored with the instance state.
     */
    private int prevFrameIndex = 1;
    /**
     * Adapter position of the frame being edited: 1 is the tile next to the add tile, itemCount -
     * 1 the far end, and its layer item index is itemCount - 1 - currentFrameIndex, e.g. 4 tiles
     * and position 1 give index 2.
     */
    private int currentFrameIndex = 1;
    /**
     * Adapter position of the tile under the strip's horizontal center while scrolling; the
     * scroll-preview loop decodes this tile.
     */
    private int previewFrameIndex = 0;
    private boolean contextMenuOpen = false;
    private boolean reservedFlag = false;
    private boolean scrollLockFlag = false;
    private boolean pickingColorFlag = false;
    /**
     * Whether the neighbor-frame layers 2 and 3 are filled; selectFrame, deleteFrame and the
     * toggle load them only while it is true.
     */
    private boolean showLayersFlag = true;
    private boolean drawingChangedFlag = false;
    private boolean previewPlayingFlag = false;
    private boolean previewStartedFlag = false;
    /**
     * Checked state of the show-layers toggle, saved across recreation; showLayersFlag is copied
     * from it when the toggle is wired and on restore.
     */
    private boolean layersVisibleFlag = true;
    private boolean layersFragmentOpenFlag = false;
    /**
     * True from the start of a save-as until it reports a name; onResume shows the saving dialog
     * again while it holds.
     */
    private boolean savingFlag = false;
    /**
     * Lets only the first ACTION_DOWN of a gesture run the strip's touch-down handling; ACTION_UP
     * sets it back to true.
     */
    private boolean touchEnabledFlag = true;
    private boolean firstPageFlag = true;
    private boolean colorPickerOpenFlag = false;
    private boolean shapePanelOpenFlag = false;
    private boolean micDialogFlag = false;
    /**
     * Tile the selection fragment was last reloaded for from a tap; -1, set when the add tile is
     * tapped, forces the next tap to reload.
     */
    private int selectionFrameIndex = -1;
    /**
     * Which surface the preview images cover while frames change: the selection image, the canvas,
     * or the playback area. Set when a drag starts or play begins, cleared at idle.
     */
    private boolean selectionModeFlag = false;
    private boolean frameModeFlag = false;
    private boolean playModeFlag = false;
    /**
     * Callbacks from the selection fragment: cancel and close put back the editor chrome that
     * openSelectionFragment hid, while apply and save write the edited bitmap into the current
     * frame.
     */
    SelectionFragment.SelectionListener selectionListener = new SelectionFragment.SelectionListener() {
        @Override
        public void onSelectionCancelled() {
            // Undoes what openSelectionFragment hid; the brush-size bar is only created when first
            // opened, hence the null check.
            selectionOpenFlag = false;
            selectionBottomPanel.setVisibility(View.GONE);
            if (brushSizeContainer != null) {
                brushSizeContainer.setVisibility(View.GONE);
            }
            playPreviewButton.setVisibility(View.VISIBLE);
            topButtonsLayout.setVisibility(View.VISIBLE);
            bottomButtonsLayout.setVisibility(View.VISIBLE);
            drawingView.setVisibility(View.VISIBLE);
            drawingView.invalidate();
        }

        @Override
        public void onSelectionApplied(Bitmap bitmap) {
            // The bitmap is stored at layer index itemCount - 1 - currentFrameIndex, e.g. 4 tiles
            // and frame 1 give index 2; the tile then gets the item's paths and a new signature,
            // and selectFrame reloads the canvas from the written file.
            if (frameAdapter.getItem(currentFrameIndex) != null) {
                projectManager.getSelectedDrawLayer().setItem(frameAdapter.getItemCount() - 1 - currentFrameIndex, bitmap);
                String path = projectManager.getSelectedDrawLayer().getItemPath(frameAdapter.getItemCount() - 1 - currentFrameIndex);
                String thumb = projectManager.getSelectedDrawLayer().getItemThumbPath(frameAdapter.getItemCount() - 1 - currentFrameIndex);
                updateFrameItem(path, thumb, currentFrameIndex, new GlideLoader.GlideSignature(new Random().nextInt()));
                selectFrame(currentFrameIndex);
            }
        }

        @Override
        public void onSelectionClosed() {
            selectionOpenFlag = false;
            topButtonsLayout.setVisibility(View.VISIBLE);
            selectionBottomPanel.setVisibility(View.GONE);
            if (brushSizeContainer != null) {
                brushSizeContainer.setVisibility(View.GONE);
            }
            playPreviewButton.setVisibility(View.VISIBLE);
            bottomButtonsLayout.setVisibility(View.VISIBLE);
            drawingView.setVisibility(View.VISIBLE);
            drawingView.invalidate();
        }

        @Override
        public void onSelectionSaved(Bitmap bitmap) {
            // Same write-back as onSelectionApplied: store the bitmap, refresh the tile, then
            // reload the current frame onto the canvas.
            if (frameAdapter.getItem(currentFrameIndex) != null) {
                projectManager.getSelectedDrawLayer().setItem(frameAdapter.getItemCount() - 1 - currentFrameIndex, bitmap);
                String thumb = projectManager.getSelectedDrawLayer().getItemThumbPath(frameAdapter.getItemCount() - 1 - currentFrameIndex);
                String path = projectManager.getSelectedDrawLayer().getItemPath(frameAdapter.getItemCount() - 1 - currentFrameIndex);
                updateFrameItem(path, thumb, currentFrameIndex, new GlideLoader.GlideSignature(new Random().nextInt()));
                selectFrame(currentFrameIndex);
            }
        }

        @Override
        public void onDrawModeChanged() {
            // Mirrors the fragment's draw mode onto the panel buttons; lasso mode always lights
            // the add-lasso button and free crop the brush button, whichever of their pair was
            // used before.
            if (selectionFragment.drawMode.equals(SelectionDrawController.DRAW_MODE.LASSO)) {
                selectBrushButton.setSelected(false);
                selectEraseButton.setSelected(false);
                subLassoButton.setSelected(false);
                addLassoButton.setSelected(true);
            } else if (selectionFragment.drawMode.equals(SelectionDrawController.DRAW_MODE.FREE_CROP)) {
                selectBrushButton.setSelected(true);
                selectEraseButton.setSelected(false);
                subLassoButton.setSelected(false);
                addLassoButton.setSelected(false);
            }
        }
    };

    /**
     * Picking a color also forces DRAW mode, so choosing a color while erasing switches back to
     * drawing before the button tint is refreshed.
     */
    private ColorData.IntColorListener colorPickedListener = new ColorData.IntColorListener() {
        @Override
        public void onColorPicked(int color) {
            currentColor = color;
            drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
            drawingView.setCurrentColor(color);
            updateColorRunnable.run();
        }
    };

    /**
     * Eyedropper entry: puts the canvas into color-picker editing mode and feeds each sampled
     * color back into the open picker; pickingColorFlag tells later tool actions to call
     * restoreEditingMode first.
     */
    private ColorData.ColorRefreshListener colorPickerOpenListener = new ColorData.ColorRefreshListener() {
        @Override
        public void onColorRefresh() {
            pickingColorFlag = true;
            drawingView.setEditingMode(DrawingView.EditingMode.COLOR_PICKER);
            drawingView.setEditingEnabled(true);
            drawingView.setEyeColorPickedListener(new EyeDropperController.ColorListener() {
                @Override
                public void onColorSelected(int color) {
                    colorPickerFragment.setColor(color);
                }
            });
        }
    };

    /**
     * Tool mode to return to after the eyedropper; restoreEditingMode re-applies it, so tool
     * buttons update this field alongside the view.
     */
    DrawingView.EditingMode editingMode = DrawingView.EditingMode.BRUSH;
    /**
     * Switches the selection tool. Tapping brush or erase while that button is already selected
     * toggles the size bar instead; switching tools closes the bar if it is open.
     */
    private View.OnClickListener selectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_selection_brush) {
                if (!selectBrushButton.isSelected()) {
                    if (brushSizeOpenFlag) {
                        hideBrushSize();
                    }
                    selectionFragment.drawController.setDrawMode(SelectionDrawController.DRAW_MODE.FREE_CROP);
                    selectionFragment.drawMode = SelectionDrawController.DRAW_MODE.FREE_CROP;
                    selectBrushButton.setSelected(true);
                    selectEraseButton.setSelected(false);
                    subLassoButton.setSelected(false);
                    addLassoButton.setSelected(false);
                } else {
                    toggleBrushSize();
                }
            } else if (id == R.id.btn_selection_erase) {
                if (!selectEraseButton.isSelected()) {
                    if (brushSizeOpenFlag) {
                        hideBrushSize();
                    }
                    selectionFragment.drawController.setDrawMode(SelectionDrawController.DRAW_MODE.FREE_CROP);
                    selectionFragment.drawMode = SelectionDrawController.DRAW_MODE.FREE_CROP;
                    selectBrushButton.setSelected(false);
                    selectEraseButton.setSelected(true);
                    subLassoButton.setSelected(false);
                    addLassoButton.setSelected(false);
                } else {
                    toggleBrushSize();
                }
            } else if (id == R.id.btn_add_lasso) {
                selectionFragment.drawController.setDrawMode(SelectionDrawController.DRAW_MODE.LASSO);
                selectionFragment.drawMode = SelectionDrawController.DRAW_MODE.LASSO;
                selectBrushButton.setSelected(false);
                selectEraseButton.setSelected(false);
                subLassoButton.setSelected(false);
                addLassoButton.setSelected(true);
                if (brushSizeOpenFlag) {
                    hideBrushSize();
                }
            } else if (id == R.id.btn_sub_lasso) {
                selectionFragment.drawController.setDrawMode(SelectionDrawController.DRAW_MODE.LASSO);
                selectionFragment.drawMode = SelectionDrawController.DRAW_MODE.LASSO;
                selectBrushButton.setSelected(false);
                selectEraseButton.setSelected(false);
                subLassoButton.setSelected(true);
                addLassoButton.setSelected(false);
                if (brushSizeOpenFlag) {
                    hideBrushSize();
                }
            }

            // Erase and subtract-lasso clear pixels from the selection, brush and add-lasso add
            // them; the fill type is set after the mode so each button changes both together.
            if (id == R.id.btn_selection_erase || id == R.id.btn_sub_lasso) {
                selectionFragment.drawController.setFillType(SelectionDrawController.FILL_TYPE.CLEAR);
            } else if (id == R.id.btn_selection_brush || id == R.id.btn_add_lasso) {
                selectionFragment.drawController.setFillType(SelectionDrawController.FILL_TYPE.ADD);
            }
            selectionFragment.selectionChanged = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate, which is where the support library recreates restored
        // fragments.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        RenlenexContext.init(this);
        SvgShapes.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // Only a fresh launch is logged; recreation after rotation or process death skips the
        // analytics event.
        if (savedInstanceState == null) {
            String fromForAnalytics = getIntent().getStringExtra("source");
            AnalyticsLogger.logEditorOpen(fromForAnalytics);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 272 dp converted to pixels for the brush panel height; e.g. 816 px at a density of 3.
        brushPanelHeight = DensityUtils.dpToPixels(272, getApplicationContext());
        micDialogFlag = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting.mic.dialog", false);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A 1920x1080 landscape display yields screenWidth 1080 and screenHeight 1920, the same
        // values as in portrait.
        boolean landscapeOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscapeOrientation) {
            screenWidth = size.y;
            screenHeight = size.x;
        } else {
            screenWidth = size.x;
            screenHeight = size.y;
        }
        projectManager = ProjectManager.getInstance();
        Project activeProject;
        framesContainer = (RelativeLayout) findViewById(R.id.activity_editor_frames_container);
        rotateAnimView = (ImageView) findViewById(R.id.rotate_anim);

        contextMenu = (LinearLayout) findViewById(R.id.context_menu);
        brushContainer = findViewById(R.id.select_brush_container_layout);

        shapeContainer = findViewById(R.id.select_shape_container_layout);
        // Menu height is read from the layout params before the menu is hidden; toggleContextMenu
        // positions the menu with it.
        contextMenuHeight = contextMenu.getLayoutParams().height;
        contextMenu.setVisibility(View.INVISIBLE);
        shapeContainer.setVisibility(View.GONE);
        // The shape and brush containers consume every touch so strokes cannot reach the canvas
        // through an open panel.
        shapeContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        brushContainer.setVisibility(View.INVISIBLE);
        brushContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Any touch on the overlay stops playback and closes open panels; returning false lets the
        // touch continue to the views beneath.
        findViewById(R.id.layoutOverlay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (previewPlayingFlag) {
                    stopPreview();
                }
                dismissPanels();
                return false;
            }
        });
        simulationImageView = (ImageView) findViewById(R.id.activity_editor_drawing_view_simulation);

        // Cleared on every creation; onBackPressed sets it when the layer preview closes, and
        // onResume or restoreAfterPreview then rebuild the frame list once and clear it again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is.from.preview", false).apply();

        drawingView = (DrawingView) findViewById(R.id.activity_editor_drawing_view);
        // Odd tile sizes are bumped to the next even value, e.g. 121 becomes 122, before feeding
        // the centering math that halves widths with integer division.
        frameWidthPx = (int) getResources().getDimension(R.dimen.frames_list_wrapper_size);
        if (frameWidthPx % 2 != 0) {
            frameWidthPx++;
        }
        // Makes sure the temp resource folder and projects folder exist before anything writes to
        // them.
        AppUtils.createDirectories(requiredDirs);
        uiReadyRunnable = new Runnable() {
            @Override
            public void run() {
                // With saved state, restore tool modes, neighbor-frame opacity, any in-progress
                // photo, text or shape overlay, brush usage timings and the session id; without
                // it, start with the brush in draw mode.
                if (savedInstanceState != null) {
                    DrawingView.EditingMode mode = (DrawingView.EditingMode) savedInstanceState.getSerializable("editMode");
                    DrawingView.DrawingMode drawMode = (DrawingView.DrawingMode) savedInstanceState.getSerializable("drawMode");
                    // A missing editing mode falls back to BRUSH; the drawing mode is passed on
                    // exactly as stored.
                    mode = mode == null ? DrawingView.EditingMode.BRUSH : mode;
                    drawingView.setEditingMode(mode);
                    drawingView.setDrawingMode(drawMode);
                    // Layers 2 and 3 hold the neighbor frames; opacity 120 shows them faintly and
                    // 0 hides them. layersVisibleFlag was read from the bundle in onCreate before
                    // this runnable runs.
                    if (layersVisibleFlag) {
                        showLayersFlag = true;
                        ((BitmapLayer) drawingView.getLayers().get(3)).setOpacity(120);
                        ((BitmapLayer) drawingView.getLayers().get(2)).setOpacity(120);
                    } else {
                        showLayersFlag = false;
                        ((BitmapLayer) drawingView.getLayers().get(3)).setOpacity(0);
                        ((BitmapLayer) drawingView.getLayers().get(2)).setOpacity(0);
                    }
                    switch (drawingView.getEditingMode()) {
                        case PHOTO: {
                            final Bundle imageOverlayControllerData = savedInstanceState.getBundle("imageOverlayControllerData");
                            if (imageOverlayControllerData != null) {
                                // The photo overlay is restored in a post, so it runs after the
                                // current pass of the view's message queue.
                                drawingView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        drawingView.getImageOverlayController().restoreState(imageOverlayControllerData);
                                    }
                                });
                            }
                            break;
                        }
                        case TEXT: {
                            TextController textController = drawingView.getTextController();
                            textController.restoreState(savedInstanceState.getBundle("textOverlayControllerData"));
                            // Re-applies the restored text, style and style data with two fresh
                            // paints.
                            Paint paint = new Paint();
                            Paint paint1 = new Paint();
                            textController.setStyle(textController.getText(), paint1, paint, textController.getTextStyle(), textController.getStyleData());
                            break;
                        }
                        case SHAPE: {
                            Bundle shapeOverlayControllerData = savedInstanceState.getBundle("shapeOverlayControllerData");
                            drawingView.getShapeOverlayController().restoreState(shapeOverlayControllerData);
                            break;
                        }
                        default:
                            break;
                    }
                    // Eraser and brush usage timings survive recreation through these serializable
                    // maps.
                    drawingView.getUsageTracker().setEraseTimes((HashMap) savedInstanceState.getSerializable("eraserTime"));
                    drawingView.getUsageTracker().setDrawTimes((HashMap) savedInstanceState.getSerializable("brushTime"));
                    drawingSessionId = savedInstanceState.getString("drawingSessionId");
                } else {
                    drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                    drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                }
            }
        };
        // The project manager singleton may have lost its draft if the process was recreated. The
        // draft is then reopened from the saved DraftMeta; if that is missing or openDraft fails,
        // the editor returns to MainActivity and the return stops the rest of setup.
        if (savedInstanceState != null) {
            activeProject = (Project) savedInstanceState.getSerializable("activeProject");
            if (projectManager.draftMeta == null ||
                    projectManager.projectFile == null) {
                DraftMeta draftMeta = (DraftMeta) savedInstanceState.getSerializable("activeDraftMeta");
                DraftProvider.getInstance().getDrafts();
                if (draftMeta == null) {
                    Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    if (!projectManager.openDraft(draftMeta)) {
                        Toast.makeText(this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        return;
                    }
                }
            }
            selectionOpenFlag = savedInstanceState.getBoolean("isSelectionFragmentOpened");
            layersFragmentOpenFlag = savedInstanceState.getBoolean("isLayersFragmentOpened");
            layersVisibleFlag = savedInstanceState.getBoolean("isMedialLayersChecked");
            savingFlag = savedInstanceState.getBoolean("isSaving");
            // The saving dialog is recreated first so its saved progress can be applied to it.
            if (savedInstanceState.containsKey("progressDialog")) {
                showSavingProgress();
                savingDialog.onRestoreInstanceState(savedInstanceState.getBundle("progressDialog"));
            }
            currentColor = savedInstanceState.getInt("lastColor");
            prevFrameIndex = savedInstanceState.getInt("prevFrameIndex");
            canvasWidth = savedInstanceState.getInt("canvasWidth");
            canvasHeight = savedInstanceState.getInt("canvasHeight");
            thumbScaleFactor = savedInstanceState.getFloat("thumbScaleFactor");
            // The background bitmap is rebuilt from its saved buffer at the restored canvas size.
            if (savedInstanceState.containsKey("backgroundLayerBitmapBufferData")) {
                backgroundBitmapBuffer = (HashMap) savedInstanceState.getSerializable("backgroundLayerBitmapBufferData");
                backgroundBitmap = BitmapLoader.fromBuffer(backgroundBitmapBuffer, canvasWidth, canvasHeight, 0);
            }
            tutorialShownFlag = savedInstanceState.getBoolean("isFirstDoneClicked", false);
        } else {
            activeProject = null;
        }

        // Thumbnail-sized rect from dimension resources; used only for the generator's width and
        // height.
        canvasRect.set
                (
                        0,
                        0,
                        (int) getResources().getDimension(R.dimen.drawing_layers_thumbnail_width),
                        (int) getResources().getDimension(R.dimen.drawing_layers_thumbnail_height)
                );

        // Tells the DrawingView which part of it toolbars do not cover. Landscape: from the top
        // bar's width on the left to the undo column plus frame list on the right. Portrait: full
        // width, height minus the strip and bottom bar plus the top bar, e.g. 1800 - 200 - 150 +
        // 120 = 1570.
        drawingView.setUiFreeRectCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                RectF result;
                boolean landscapeOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (landscapeOrientation) {
                    int topButtonsWidth = topButtonsLayout.getWidth();
                    int frameButtonsWidth = findViewById(R.id.frame_list).getWidth();
                    int controlButtonsWidth = findViewById(R.id.btn_undo).getWidth() + frameButtonsWidth;
                    result = new RectF(topButtonsWidth, 0, drawingView.getWidth() - controlButtonsWidth, drawingView.getHeight());
                } else {
                    result = new RectF(0, 0, drawingView.getWidth(), drawingView.getHeight() - framesContainer.getMeasuredHeight() - bottomButtonsLayout.getMeasuredHeight() + topButtonsLayout.getMeasuredHeight());
                }
                return result;
            }
        });
        tutorialView = (LinearLayout) findViewById(R.id.tutorial_view);
        previewImageView = (ImageView) findViewById(R.id.activity_editor_frames_preview);
        previewBgImageView = (ImageView) findViewById(R.id.activity_editor_frames_preview_bg);
        initDrawingListeners();
        // A fresh start loads the background from the open project file; a restored one reloads
        // the saved Project into the view.
        if (activeProject == null) {
            loadBackground();
        } else {
            loadProject(activeProject);
        }
        // Buttons and touch handlers are wired before the loading dialog shows; the dialog is
        // dismissed in the frame list's onReady.
        setupTopButtons();
        setupContextButtons();
        setupBottomButtons();
        setupTouchHandlers();
        showLoadingDialog();
    }

    /**
     * Adds, replaces or removes a fragment and puts the transaction on the back stack;
     * commitAllowingStateLoss lets it run even after state has been saved.
     */
    public void showFragment(int containerViewId, Fragment fragment, FRAGMENT_MODE mode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mode == FRAGMENT_MODE.REPLACE)
            transaction.replace(containerViewId, fragment);
        else if (mode == FRAGMENT_MODE.ADD)
            transaction.add(containerViewId, fragment);
        else
            transaction.remove(fragment);

        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }


    /**
     * Closes any open brush, shape or color panel. Closing the brush panel also applies its
     * settings to the canvas, which needs the pager to exist.
     */
    private void dismissPanels() {
        if (brushPanelOpenFlag) {
            hideBrushPanel();
            if (brushPager != null)
                updateBrushFromPanel();
        }
        if (shapePanelOpenFlag) {
            hideShapePanel(shapeFragment);
        }
        if (colorPickerOpenFlag) {
            hideColorPicker();
        }
    }

    /**
     * How showFragment changes the container: replace its content, add alongside, or remove the
     * given fragment.
     */
    public enum FRAGMENT_MODE {
        REPLACE, ADD, REMOVE
    }

    /**
     * First opening of the brush panel: adds the two tabs, drops brush fragments left by an
     * earlier instance, builds fresh stroke and pattern fragments, wires pager and tabs to each
     * other, and slides panel and tabs up from bottomPanelY.
     */
    private void setUpBrushPanel() {

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_stroke_capital)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_pattern_capital)));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        brushPager = (CustomViewPager) findViewById(R.id.activity_editor_select_brush_pager);
        final PageFragmentAdapter adapter = new PageFragmentAdapter(getSupportFragmentManager());

        brushShapeFragment = null;
        brushFragment = null;
        // Fragments kept by the manager from a previous instance are found by type and removed;
        // executePendingTransactions applies the removal at once, before the new fragments are
        // handed to the pager adapter.
        List fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) instanceof BrushParamsFragment) {
                    brushFragment = (BrushParamsFragment) fragments.get(i);
                } else if (fragments.get(i) instanceof ShapeFragmentMarker) {
                    brushShapeFragment = (SelectShapeFragment) fragments.get(i);
                }
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (brushFragment != null && brushFragment.isAdded()) {
            fragmentTransaction.remove(brushFragment);
        }
        if (brushShapeFragment != null && brushShapeFragment.isAdded()) {
            fragmentTransaction.remove(brushShapeFragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
        brushShapeFragment = new DefaultSelectShapeFragment();


        brushFragment = new BrushParamsFragment();
        ShapeParams shapeParams;
        ShapeParams _shapeParams = drawingView.getShapeParams();
        // Defaults when the view has no shape params yet: opacity 255, width 20, joined.
        if (_shapeParams == null) {
            shapeParams = new ShapeParams.Builder()
                    .opacity(255)
                    .width(20f)
                    .join(true)
                    .build();

        } else {
            shapeParams = _shapeParams;
        }

        brushShapeFragment.setSessionId(drawingSessionId);
        brushShapeFragment.setParams(shapeParams);
        brushShapeFragment.setPatternMode(true);
        brushShapeFragment.setAvailableWidth(screenWidth);
        brushShapeFragment.setContainerView(brushContainer);
        brushShapeFragment.setBrushHistory(drawingView.getBrushHistory());
        // If the stroke fragment already has a preview view, the panel is put back into its full
        // state and collapsed before opening.
        if (brushFragment.getPreviewView() != null) {
            setBrushPanelState(false, false, brushFragment.getSelectedBrushId(), false);
            brushContainer.setY(bottomPanelY);
            brushFragment.collapsePanel();

        }
        brushContainer.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);

        // Brush history files live under the open project's root folder, so the path is set again
        // on every opening.
        BrushHistory.setProjectFolderPath(drawingView.getLayerManager().getProject().getRootFolder().getPath() + "/");

        brushFragment.setEditorActivity(EditorActivity.this);
        brushFragment.setBrushHistory(drawingView.getBrushHistory());
        brushFragment.setInteractive(drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE);
        brushFragment.setSessionId(drawingSessionId);
        brushFragment.setItemWidth(screenWidth);
        adapter.addFragment(brushFragment);
        adapter.addFragment(brushShapeFragment);
        if (brushFragment.isActive()) {
            brushFragment.setActive(true);
        }
        if (brushShapeFragment.isActive()) {
            brushShapeFragment.setActive(true);
        }
        brushPager.setAdapter(adapter);
        // On a page change the other of the two pages is hidden: (position + 1) % 2 gives page 0
        // for position 1 and page 1 for position 0; the shown page becomes active.
        brushPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                firstPageFlag = position == 0;
                adapter.getFragment((position + 1) % adapter.getCount()).onPageHidden();
                adapter.getFragment(position).setActive(true);
                adapter.getFragment(position).onPageShown();
            }
        });
        // Keeps the tab indicator in step with swipes; the tab listener below moves the pager when
        // a tab is tapped.
        brushPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                brushPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The panel rises to brushPanelHeight above the toolbar; the tab row follows after 200 ms,
        // ending 48 dp above the toolbar.
        brushContainer.animate()
                .y(bottomPanelY - brushPanelHeight)
                .setListener(null);

        tabLayout.animate()
                .y(bottomPanelY - DensityUtils.dpToPixels(48, this))
                .setStartDelay(200L)
                .setDuration(100L)
                .setListener(null);
        brushPanelOpenFlag = true;

        // Shows the marker for whichever of brush or eraser is active.
        if (drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE) {
            findViewById(R.id.btn_eraser_selection).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_brush_selection).setVisibility(View.VISIBLE);
        }
        // Opens on the pattern page (1) when the selected brush id for the current mode is 22,
        // otherwise on the stroke page (0).
        brushPager.setCurrentItem(drawingView.getBrushHistory().getSelectedBrushId(drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE) == 22 ? 1 : 0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reopens the panel with the existing fragments: refreshes their params, session, history and
     * interactivity, cancels any running slide, then repeats the open animation and page choice of
     * setUpBrushPanel.
     */
    private void refreshBrushPanel() {

        ShapeParams shapeParams;
        ShapeParams _shapeParams = drawingView.getShapeParams();
        if (_shapeParams == null) {
            shapeParams = new ShapeParams.Builder()
                    .opacity(255)
                    .width(20f)
                    .join(true)
                    .build();

        } else {
            shapeParams = _shapeParams;
        }

        brushShapeFragment.setSessionId(drawingSessionId);
        brushShapeFragment.setParams(shapeParams);
        if (brushFragment.getPreviewView() != null) {
            setBrushPanelState(false, false, brushFragment.getSelectedBrushId(), false);
            brushContainer.setY(bottomPanelY);
            brushFragment.collapsePanel();

        }

        brushShapeFragment.setPatternMode(true);
        brushShapeFragment.setAvailableWidth(screenWidth);
        brushShapeFragment.setContainerView(brushContainer);
        brushShapeFragment.setBrushHistory(drawingView.getBrushHistory());
        brushShapeFragment.setInteractive(drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE);
        brushShapeFragment.setActive(true);
        if (brushShapeFragment != null) {

        }

        // A slide still running from a quick close is cancelled so the open animation starts from
        // the current position.
        brushContainer.animate().cancel();
        brushContainer.setVisibility(View.VISIBLE);
        tabLayout.animate().cancel();
        tabLayout.setVisibility(View.VISIBLE);

        BrushHistory.setProjectFolderPath(drawingView.getLayerManager().getProject().getRootFolder().getPath() + "/");

        brushFragment.setBrushHistory(drawingView.getBrushHistory());
        brushFragment.setInteractive(drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE);
        brushFragment.setSessionId(drawingSessionId);
        brushFragment.setItemWidth(screenWidth);
        brushFragment.setActive(true);
        brushContainer.animate()
                .y(bottomPanelY - brushPanelHeight)
                .setListener(null);

        tabLayout.animate()
                .y(bottomPanelY - DensityUtils.dpToPixels(48, this))
                .setStartDelay(200L)
                .setDuration(100L)
                .setListener(null);
        brushPanelOpenFlag = true;

        if (drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE) {
            findViewById(R.id.btn_eraser_selection).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_brush_selection).setVisibility(View.VISIBLE);
        }
        brushPager.setCurrentItem(drawingView.getBrushHistory().getSelectedBrushId(drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE) == 22 ? 1 : 0);
        brushPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Slides panel and tabs back to bottomPanelY and hides each when its animation ends; the flag
     * drops at once so other code treats the panel as closed during the slide.
     */
    public void hideBrushPanel() {
        brushPanelOpenFlag = false;
        brushContainer.animate()
                .y(bottomPanelY)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        brushContainer.setVisibility(View.GONE);
                    }
                });

        tabLayout.animate()
                .y(bottomPanelY)
                .setDuration(50)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        tabLayout.setVisibility(View.GONE);
                    }
                });
        // Hides both tool markers that the open paths show.
        findViewById(R.id.btn_eraser_selection).setVisibility(View.GONE);
        findViewById(R.id.btn_brush_selection).setVisibility(View.GONE);
    }

    /**
     * After the layer preview closes (is.from.preview set), the frame list is rebuilt from the
     * project, frame 1 is selected and an open selection tool is reloaded; the saving dialog and
     * screen-view event are handled on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("is.from.preview", false)) {
            showLoadingDialog();
            setupFrameListAgain(new PreviewCallback() {
                @Override
                public void onReady() {
                    // With only the add tile and one frame there is nothing to play, so the play
                    // button hides.
                    if (frameAdapter.getItemCount() <= 2) {
                        playPreviewButton.setVisibility(View.GONE);
                    } else {
                        playPreviewButton.setVisibility(View.VISIBLE);
                    }
                    // Drag reorders map adapter positions to layer indices as count - position,
                    // e.g. with 4 frames moving tile 1 to tile 2 swaps items 3 and 2, then the
                    // project is saved.
                    frameAdapter.setListener(new ItemActionListener() {
                        @Override
                        public void onItemMoved(int fromPosition, int toPosition) {
                            int size = projectManager.getSelectedDrawLayer().getCount();
                            projectManager.getSelectedDrawLayer().swapItems(size - fromPosition, size - toPosition);
                            projectManager.projectFile.save();
                        }

                        @Override
                        public void onItemSelected(RecyclerView.ViewHolder holder, int position) {
                            // Position 2 only redraws item decorations; any other selection snaps
                            // the strip 400 ms later.
                            if (position == 2) {
                                frameList.invalidateItemDecorations();
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        snapToFrame(0);
                                    }
                                }, 400);
                            }
                        }
                    });
                    selectFrame(1);
                    if (selectionOpenFlag) {
                        openSelectionFragment();
                        selectionFragment.setNextFramePath(nextFramePath);
                        selectionFragment.setPrevFramePath(prevFramePath);
                    }

                    //reset default value
                    prefs.edit().putBoolean("is.from.preview", false).apply();
                    dismissLoadingDialog();
                }
            });
        }

        // A save started before recreation brings its dialog back when the activity resumes.
        if (savingFlag && savingDialog != null && !savingDialog.isShowing()) {
            savingDialog.show();
        }
        AnalyticsLogger.logScreenView("editor_screen");
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the activity's window is destroyed.
        dismissLoadingDialog();
        dismissSavingProgress();
        super.onDestroy();
    }

    /**
     * Points the tile at new image and thumbnail paths with the given signature and rebinds it; a
     * missing item is ignored. Callers pass a new random signature so repeated updates of the same
     * paths differ.
     */
    public void updateFrameItem(String path, String thumb, int index, GlideLoader.GlideSignature signature) {
        FrameItem item = (FrameItem) frameAdapter.getItem(index);
        if (item != null) {
            item.setForegroundBitmapPath(path);
            item.setFrameThumbPath(thumb);
            item.setSignature(signature);
            frameAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Renders a frame file into a canvas-sized bitmap placed by the selected draw layer's
     * position, size and rotation. A null path, or a file that fails to decode, yields a blank
     * bitmap of canvas size.
     */
    private Bitmap renderFrame(String frameBitmapPath) {
        Bitmap result = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        if (frameBitmapPath != null) {
            Bitmap frameBitmap = BitmapLoader.decode(frameBitmapPath);
            Canvas canvas = new Canvas(result);

            DrawLayer drawLayer = projectManager.getSelectedDrawLayer();
            float dx = drawLayer.getX();
            float dy = drawLayer.getY();
            float dw = drawLayer.getWidth();
            float dh = drawLayer.getHeight();
            float angle = (float) Math.toDegrees(drawLayer.getRotation());
            angle = -angle;

            // new_r2 is the layer rect mapped through TransformHandle; r3 offsets and scales the
            // whole frame so that area fills the canvas. Example: canvas width 1000, new_r2 left
            // 500 and width 2000 give scale 2, r3.left -250 and r3 width 500.
            RectF r1 = new RectF(dx, dy, dx + dw, dy + dh);
            Rect r2 = new Rect(0, 0, projectManager.projectFile.frameWidth, projectManager.projectFile.frameHeight);
            RectF new_r2 = TransformHandle.mapRect(r1, new RectF(r2));
            float scaleFactor = new_r2.width() / canvasWidth;

            RectF r3 = new RectF();
            r3.left = -new_r2.left / scaleFactor;
            r3.right = r3.left + canvasWidth / (new_r2.width() / canvasWidth);
            r3.top = -new_r2.top / scaleFactor;
            r3.bottom = r3.top + canvasHeight / (new_r2.height() / canvasHeight);
            // The canvas turns by the negated layer angle around the frame center and is restored
            // afterwards, so the rotation affects only this draw.
            canvas.save();
            canvas.rotate(angle, r2.centerX(), r2.centerY());
            if (frameBitmap != null) {
                canvas.drawBitmap(frameBitmap, r2, r3, null);
            }
            canvas.restore();
        }
        return result;
    }

    /**
     * Loads the tile at adapter position index into the canvas: the base background and the cached
     * frame of the draw layer below into layers 0 and 1, the tile's own image into the selected
     * layer, and its neighbors into layers 2 and 3.
     */
    public void selectFrame(int index) {
        // During the edit tutorial's add-frame step, selecting frame 1 points a tooltip at the
        // first visible tile, replacing any tooltip already showing.
        if (index == 1
                && TooltipManager.isEditTutorialActive()
                && TooltipManager.getEditAction().equals(TooltipManager.EditAction.ADD_FRAME)) {
            if (activeTooltip != null && activeTooltip.isShowing()) {
                activeTooltip.dismiss();
            }
            View view = frameList.getChildAt(0);
            if (view != null) {
                activeTooltip = TooltipManager.createTooltip(EditorActivity.this,
                        view,
                        Gravity.TOP,
                        R.string.tooltip_add_new_frame).show();
                AnalyticsLogger.logTooltipAddFrame("edit");
            }
        }
        // Frame cache index = start + scale × (count - index), e.g. start 0, scale 2, 4 frames and
        // position 1 give 6.
        int frameCacheStart = projectManager.getSelectedDrawLayer().getStart();
        int frameCacheScale = projectManager.getSelectedDrawLayer().getScale();
        int frameCacheCurrentFrame = projectManager.getSelectedDrawLayer().getCount() - index;
        FrameItem item = (FrameItem) frameAdapter.getItem(index);
        if (item != null) {
            String prevFramePath = FrameCache.getInstance().getFramePath(projectManager.getDrawLayerIndex() - 1, frameCacheStart + frameCacheScale * frameCacheCurrentFrame, false);
            // Layers 0 and 1 change only when the cached file exists; otherwise they keep their
            // earlier bitmaps.
            if (prevFramePath != null && new File(prevFramePath).exists()) {
                ((BitmapLayer) drawingView.getLayers().get(0)).setBitmap(renderFrame(projectManager.projectFile.getDrawLayer(0).getItemPath(0)));
                ((BitmapLayer) drawingView.getLayers().get(1)).setBitmap(renderFrame(prevFramePath));
            }
            String path = item.getForegroundBitmapPath();
            // A tile without an image clears the selected layer; undo and redo buttons are
            // refreshed only after a new bitmap is set.
            if (path != null) {
                if (new File(path).exists()) {
                    drawingView.setSelectedLayerBitmap(BitmapLoader.decode(path),
                            new Runnable() {
                                @Override
                                public void run() {
                                    drawingView.refreshLayers();
                                    setViewEnabled(findViewById(R.id.btn_undo), drawingView.getLayerManager().getEngine().canUndo());
                                    setViewEnabled(findViewById(R.id.btn_redo), drawingView.getLayerManager().getEngine().canRedo());
                                }
                            });
                }
            } else {
                drawingView.clearSelectedLayerBitmap(new Runnable() {
                    @Override
                    public void run() {
                        drawingView.refreshLayers();
                    }
                });
            }
            // Neighbor loading uses hasNextFrame and hasPrevFrame, which compare currentFrameIndex
            // rather than index against the strip ends.
            if (showLayersFlag) {
                // Position index + 1 has the lower layer index and fills layer 2; position index -
                // 1 fills layer 3. A missing neighbor or image clears the layer and stores an
                // empty path.
                FrameItem nextDrawLayerItem = (FrameItem) frameAdapter.getItem(index + 1);
                if (!hasNextFrame() || nextDrawLayerItem == null || nextDrawLayerItem.getForegroundBitmapPath() == null) {
                    nextFramePath = "";
                    ((BitmapLayer) drawingView.getLayers().get(2)).clear();
                } else {
                    nextFramePath = nextDrawLayerItem.getForegroundBitmapPath();

                    updateLayerBitmap(2, nextDrawLayerItem.getForegroundBitmapPath());
                }
                FrameItem primaryItem = (FrameItem) frameAdapter.getItem(index - 1);
                if (!hasPrevFrame() || primaryItem == null || primaryItem.getForegroundBitmapPath() == null) {
                    this.prevFramePath = "";
                    ((BitmapLayer) drawingView.getLayers().get(3)).clear();
                } else {
                    this.prevFramePath = primaryItem.getForegroundBitmapPath();
                    updateLayerBitmap(3, primaryItem.getForegroundBitmapPath());
                }
            } else {
                this.prevFramePath = "";
                nextFramePath = "";
            }

            drawingView.invalidate();
        }
    }

    /**
     * False when the current tile is the last position, itemCount - 1, which maps to layer index
     * 0.
     */
    public boolean hasNextFrame() {
        return currentFrameIndex != frameAdapter.getItemCount() - 1;
    }

    /**
     * False only at position 1, the tile beside the add tile.
     */
    public boolean hasPrevFrame() {
        return currentFrameIndex != 1;
    }

    /**
     * Disabled views are also dimmed to half alpha so the state is visible.
     */
    private void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (enabled) {
            view.setAlpha(1f);
        } else {
            view.setAlpha(0.5f);
        }
    }

    /**
     * Loads a file into one of the view's layers and makes it visible; a missing or undecodable
     * file leaves the layer as it was.
     */
    public void updateLayerBitmap(int layerPos, String path) {
        File imageFile = new File(path);
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapLoader.decode(path);
            if (bitmap != null) {
                BitmapLayer bitmapLayer = (BitmapLayer) drawingView.getLayers().get(layerPos);
                bitmapLayer.setBitmap(bitmap);
                bitmapLayer.setVisible(true);
            }
        }
    }

    /**
     * Wires undo, redo, home, back and done. Undo and redo stop playback and leave the eyedropper
     * first, and set drawingChangedFlag, which lets the next thumbnail callback write the layer
     * back to the frame.
     */
    public void setupTopButtons() {

        topButtonsLayout = (LinearLayout) findViewById(R.id.activity_editor_top_buttons_layout);

        findViewById(R.id.btn_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewPlayingFlag) {
                    stopPreview();
                }
                if (pickingColorFlag) {
                    restoreEditingMode();
                }
                drawingChangedFlag = true;
                drawingView.undo();
                AnalyticsLogger.logEditorHistoryStepped(projectManager.projectFile.getProjectRealName(), "undo");
            }
        });
        findViewById(R.id.btn_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewPlayingFlag) {
                    stopPreview();
                }
                if (pickingColorFlag) {
                    restoreEditingMode();
                }
                drawingChangedFlag = true;
                drawingView.redo();
                AnalyticsLogger.logEditorHistoryStepped(projectManager.projectFile.getProjectRealName(), "redo");
            }
        });
        doneButton = (ImageButton) findViewById(R.id.btn_done);

        homeButton = (ImageButton) findViewById(R.id.btn_home);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        homeButton.setOnClickListener(createButtonListener(R.id.btn_home));
        // The back button reuses the home behavior.
        backButton.setOnClickListener(createButtonListener(R.id.btn_home));
        doneButton.setOnClickListener(createButtonListener(R.id.btn_done));
        // When launched from the new editor, back replaces home in the top bar.
        if (getIntent().getExtras().getBoolean("fromNewEditor")) {
            homeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Actions of the frame context menu, all applied at currentFrameIndex.
     */
    private void setupContextButtons() {

        findViewById(R.id.btn_delete_context).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itemCount 2 is the add tile plus one frame, so the last remaining frame is never
                // deleted.
                if (frameAdapter.getItemCount() != 2) {
                    deleteFrame(currentFrameIndex);
                    AnalyticsLogger.logEditorFrameAction(projectManager.projectFile.getProjectRealName(), "delete");
                }
            }
        });


        findViewById(R.id.btn_new_context).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFrame(currentFrameIndex);
                AnalyticsLogger.logEditorFrameAction(projectManager.projectFile.getProjectRealName(), "new");
                AnalyticsLogger.logEditorAddFrame(projectManager.projectFile.getProjectRealName(), "menu");
            }
        });


        findViewById(R.id.btn_clone_context).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy is inserted at the current position; cloneFrame reads the original back
                // from position currentFrameIndex + 1 once the insert has shifted it.
                cloneFrame(currentFrameIndex, currentFrameIndex + 1);
                AnalyticsLogger.logEditorFrameAction(projectManager.projectFile.getProjectRealName(), "copy");
            }
        });

    }

    /**
     * Shows the layer preview (a platform fragment, not a support one) for the current frame's
     * layer index, and clears layersFragmentOpenFlag and restores the editor when it closes.
     */
    private void showLayersPreview() {
        dismissTooltip();
        layersFragment = (LayerPreviewFragment) getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG);
        if (layersFragment == null) {
            layersFragment = new LayerPreviewFragment();
        }
        // The preview is told the layer item index, itemCount - 1 - currentFrameIndex, not the
        // adapter position.
        layersFragment.setSelectedFrame(frameAdapter.getItemCount() - 1 - currentFrameIndex);

        layersFragment.setCloseListener(new LayerPreviewFragment.OnCloseListener() {
            @Override
            public void onClosed() {
                layersFragmentOpenFlag = false;
                if (layersFragment != null) {
                    restoreAfterPreview();
                }
            }
        });
        // An existing fragment is reused: added if it is not yet added, shown if added but hidden.
        android.app.FragmentTransaction tr = getFragmentManager().beginTransaction();
        if (!layersFragment.isAdded()) {
            tr.add(R.id.layers_preview_fragment, layersFragment, LayerPreviewFragment.TAG);
        } else if (!layersFragment.isVisible()) {
            tr.show(layersFragment);
        }
        tr.commitAllowingStateLoss();
    }

    /**
     * Builds a new picker on each opening with the current color as both previous and current,
     * eyedropper on, closing after a pick, and the palette from buildPalette.
     */
    private void showColorPicker() {
        colorPickerFragment = new ColorPickerFragment();

        Bundle args = new Bundle();
        args.putInt("previousColor", currentColor);
        args.putInt("currentColor", currentColor);
        args.putBoolean("showEyedropperButton", true);
        args.putBoolean("closeAfterPicking", true);
        colorPickerFragment.setArguments(args);

        colorPickerFragment.setColorPickedListener(colorPickedListener);
        colorPickerFragment.setEyedropperListener(colorPickerOpenListener);
        colorPickerFragment.setDismissListener(new ColorPickerFragment.OnDismissListener() {
            @Override
            public void onDismiss() {
                colorPickerOpenFlag = false;
            }
        });
        colorPickerFragment.setPresetColors(buildPalette());

        View containerView = findViewById(R.id.activity_editor_color_picker_fragment);
        // The container starts two palette heights below its place and slides to y 0.
        containerView.setY(2 * getResources().getDimension(R.dimen.palette_wrapper_size));
        containerView.animate().cancel();
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.activity_editor_color_picker_fragment, colorPickerFragment, colorFragmentTag);
        tr.commitAllowingStateLoss();
        containerView.setVisibility(View.VISIBLE);
        containerView.animate()
                .y(0)
                .setListener(null);

        colorPickerOpenFlag = true;
    }

    /**
     * Prefers the session's recent colors, then the project's, once either list reaches 21 (7 × 3)
     * entries; below that it concatenates session colors, project colors and the basic palette,
     * e.g. 5 session and 10 project colors give 15 entries followed by all basic colors.
     * Duplicates across lists are kept.
     */
    private ArrayList<Integer> buildPalette() {
        ArrayList<Integer> createdPalette = new ArrayList<>();
        int paletteRecentlyUsedColorsMinCount = 7 * 3;
        int[] basicColors = getResources().getIntArray(R.array.editor_palette_colors);
        if (recentColors.size() >= paletteRecentlyUsedColorsMinCount) {
            createdPalette.addAll(recentColors);
        } else if ((projectManager.projectFile != null && projectManager.projectFile.getRecentColors() != null) && (projectManager.projectFile.getRecentColors().size() >= paletteRecentlyUsedColorsMinCount)) {
            createdPalette.addAll(projectManager.projectFile.getRecentColors());
        } else {
            if (recentColors.size() > 0) {
                createdPalette.addAll(recentColors);
            }
            if ((projectManager.projectFile != null && projectManager.projectFile.getRecentColors() != null) && projectManager.projectFile.getRecentColors().size() > 0) {
                createdPalette.addAll(projectManager.projectFile.getRecentColors());
            }
            for (int i = 0; i < basicColors.length; i++) {
                createdPalette.add(basicColors[i]);
            }
        }
        return createdPalette;
    }

    /**
     * Slides the container down by its own height, then removes the fragment and resets the
     * container to match-parent height at y 0 for the next opening.
     */
    private void hideColorPicker() {
        View containerView = findViewById(R.id.activity_editor_color_picker_fragment);
        containerView.animate().cancel();
        containerView.animate().yBy(containerView.getMeasuredHeight()).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FragmentManager fm = getSupportFragmentManager();
                ColorPickerFragment colorPickerFragment = (ColorPickerFragment) fm.findFragmentByTag(colorFragmentTag);
                if (colorPickerFragment != null) {
                    FragmentTransaction tr = fm.beginTransaction();
                    tr.remove(colorPickerFragment);
                    tr.commitAllowingStateLoss();
                }
                View container = findViewById(R.id.activity_editor_color_picker_fragment);
                container.setVisibility(View.INVISIBLE);
                // -1 is ViewGroup.LayoutParams.MATCH_PARENT.
                container.getLayoutParams().height = -1;
                container.setY(0);
                colorPickerOpenFlag = false;
            }
        });

    }

    /**
     * Undoes animateToLayersPreview: hides the animated image, shows the canvas, fades the chrome
     * back in and unlocks the swipe-up gesture.
     */
    private void restoreAfterPreview() {
        simulationImageView.setVisibility(View.INVISIBLE);
        drawingView.setVisibility(View.VISIBLE);
        drawingView.invalidate();
        bottomButtonsLayout.animate().alpha(1.0f);
        framesContainer.animate().alpha(1.0f);
        topButtonsLayout.animate().alpha(1.0f);
        scrollLockFlag = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // If the layer preview closed through back, is.from.preview is set and the frame list is
        // rebuilt exactly as in onResume.
        if (prefs.getBoolean("is.from.preview", false)) {
            showLoadingDialog();
            setupFrameListAgain(new PreviewCallback() {
                @Override
                public void onReady() {
                    if (frameAdapter.getItemCount() <= 2) {
                        playPreviewButton.setVisibility(View.GONE);
                    } else {
                        playPreviewButton.setVisibility(View.VISIBLE);
                    }
                    frameAdapter.setListener(new ItemActionListener() {
                        @Override
                        public void onItemMoved(int fromPosition, int toPosition) {
                            int size = projectManager.getSelectedDrawLayer().getCount();
                            projectManager.getSelectedDrawLayer().swapItems(size - fromPosition, size - toPosition);
                            projectManager.projectFile.save();
                        }

                        @Override
                        public void onItemSelected(RecyclerView.ViewHolder holder, int position) {
                            if (position == 2) {
                                frameList.invalidateItemDecorations();
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        snapToFrame(0);
                                    }
                                }, 400);
                            }
                        }
                    });
                    selectFrame(1);
                    if (selectionOpenFlag) {
                        openSelectionFragment();
                        selectionFragment.setNextFramePath(nextFramePath);
                        selectionFragment.setPrevFramePath(prevFramePath);
                    }

                    //reset default value
                    prefs.edit().putBoolean("is.from.preview", false).apply();
                    dismissLoadingDialog();
                }
            });
        }
    }


    /**
     * Hides the editor chrome and canvas and hands a new selection fragment a mutable copy of the
     * selected layer's bitmap, the neighbor paths and the canvas rect and scale. Edits stay on the
     * copy until a listener callback writes them into the frame.
     */
    private void openSelectionFragment() {
        selectionOpenFlag = true;
        drawingView.getShapeOverlayController().reset();
        topButtonsLayout.setVisibility(View.INVISIBLE);
        bottomButtonsLayout.setVisibility(View.INVISIBLE);
        drawingView.setVisibility(View.INVISIBLE);
        drawingView.invalidate();
        playPreviewButton.setVisibility(View.GONE);
        // The copy is mutable ARGB_8888 so the fragment can draw into it without touching the
        // layer.
        Bitmap bitmap = drawingView.getSelectedLayer().getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        selectionFragment = new SelectionFragment();
        if (bitmap != null) {
            selectionFragment.setFrameIndex(currentFrameIndex);
            selectionFragment.setFrameBitmap(bitmap);
            selectionFragment.setNextFramePath(nextFramePath);
            selectionFragment.setPrevFramePath(prevFramePath);
            RectF rectF = drawingView.getCanvasRect();
            selectionFragment.setCanvasRect(new RectF(rectF));
            selectionFragment.canvasScale = drawingView.getCanvasTransform().getScale();
        }

        Intent intent = getIntent();
        // Editing data passed in the launch intent is forwarded when present.
        if (intent.hasExtra("editing_data")) {
            EditingData editingData = (EditingData) intent.getParcelableExtra("editing_data");
            selectionFragment.setEditingData(editingData);
        }
        // Retained so the fragment instance survives configuration changes.
        selectionFragment.setRetainInstance(true);
        selectionFragment.setSelectionListener(selectionListener);
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.activity_editor_selection_fragment, selectionFragment, "SelectionMainFragment");
        tr.commitAllowingStateLoss();
        setupSelectionPanel();
    }

    /**
     * Wires the bottom tool buttons, all through createButtonListener.
     */
    private void setupBottomButtons() {

        bottomButtonsLayout = findViewById(R.id.activity_editor_bottom_buttons);
        // fitToScreen is posted so it runs after layout has sized the views.
        topButtonsLayout.post(new Runnable() {
            @Override
            public void run() {
                drawingView.fitToScreen();
            }
        });
        ImageButton brushButton = (ImageButton) findViewById(R.id.btn_brushes);
        brushButton.setSelected(true);
        colorButton = (ImageButton)
                findViewById(R.id.btn_color);
        whiteColorBorder = findViewById(R.id.white_color_border);
        ImageButton eraserButton = (ImageButton) findViewById(R.id.btn_eraser);

        ImageButton shapeButton = (ImageButton) findViewById(R.id.btn_shapes);
        ImageButton layersButton = (ImageButton) findViewById(R.id.btn_layers);
        playPreviewButton = (ImageButton) findViewById(R.id.btn_play_preview);

        // At API 16 and lower the shapes container is hidden; the listener is attached either way.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById(R.id.frm_shape).setVisibility(View.GONE);
        } else {
            shapeButton.setOnClickListener(createButtonListener(R.id.btn_shapes));
            shapeButton.setOnClickListener(createButtonListener(R.id.btn_shapes));
        }
        shapeButton.setOnClickListener(createButtonListener(R.id.btn_shapes));
        layersButton.setOnClickListener(createButtonListener(R.id.btn_layers));
        eraserButton.setOnClickListener(createButtonListener(R.id.btn_eraser));
        colorButton.setOnClickListener(createButtonListener(R.id.btn_color));
        brushButton.setOnClickListener(createButtonListener(R.id.btn_brushes));
        findViewById(R.id.btn_selection).setOnClickListener(createButtonListener(R.id.btn_selection));
        playPreviewButton.setOnClickListener(createButtonListener(R.id.btn_play_preview));
        findViewById(R.id.btn_fill).setOnClickListener(createButtonListener(R.id.btn_fill));
    }

    /**
     * Plays the frames from the far end to position 1 on a pool thread, one frame per 125 ms,
     * publishing each tile's image and the matching cached frame of the draw layer below. When a
     * pass completes it starts again, except in the edit tutorial once its play count runs out.
     */
    public void playPreview() {
        if (TooltipManager.isCreateTutorialActive() && TooltipManager.getCreateStep() != 5) {
            dismissTooltip();
        }
        playPreviewTask = new AsyncTask() {
            Bitmap bitmap, prim;
            int frameCacheStart = projectManager.getSelectedDrawLayer().getStart();
            int frameCacheScale = projectManager.getSelectedDrawLayer().getScale();
            int frameCacheCount = projectManager.getDrawLayerIndex();
            int delay = 125;

            @Override
            protected Object doInBackground(Object[] params) {
                // Long-press drag is off during playback so tiles cannot be moved.
                itemTouchCallback.setLongPressDragEnabled(false);
                int itemCount = frameAdapter.getItemCount();
                int lastPosition = itemCount - 1;
                int currentIndex = lastPosition;
                // Stops at position 0 (the add tile), when the task is cancelled, or once
                // previewPlayingFlag is cleared.
                while (currentIndex != 0 && !isCancelled() && previewPlayingFlag) {
                    long t = System.currentTimeMillis();
                    FrameItem item = (FrameItem) frameAdapter.getItem(currentIndex);
                    if (item != null && item.getForegroundBitmapPath() != null) {
                        bitmap = BitmapLoader.decode(item.getForegroundBitmapPath());
                        // Cache index = start + step × scale, where step counts from the far end:
                        // lastPosition 4, scale 2 give 0, 2, 4, 6 for positions 4, 3, 2, 1.
                        prim = renderFrame(FrameCache.getInstance().getFramePath(frameCacheCount - 1, frameCacheStart + (lastPosition - currentIndex) * frameCacheScale, false));
                        if (!previewPlayingFlag) {
                            return null;
                        }
                        publishProgress(currentIndex);
                    }
                    // currentFrameIndex follows the tile on screen, so stopping leaves the canvas
                    // on that frame.
                    currentFrameIndex = currentIndex--;
                    // Sleeps the rest of the 125 ms, e.g. a 40 ms decode sleeps 85 ms;
                    // TimeUnit.sleep returns at once for zero or negative values.
                    t = System.currentTimeMillis() - t;
                    try {
                        TimeUnit.MILLISECONDS.sleep(delay - t);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (TooltipManager.isEditTutorialActive()
                                        && TooltipManager.getEditAction().equals(TooltipManager.EditAction.PLAY_PREVIEW)) {
                                    TooltipManager.setEditAction(TooltipManager.getEditAction().next());
                                }
                                previewPlayingFlag = false;
                                previewImageView.setVisibility(View.GONE);
                                previewBgImageView.setVisibility(View.GONE);
                                drawingView.setVisibility(View.VISIBLE);
                                currentFrameIndex = 1;
                                frameList.smoothScrollToPosition(currentFrameIndex);
                                selectFrame(currentFrameIndex);
                                playPreviewButton.setClickable(true);
                                itemTouchCallback.setLongPressDragEnabled(true);
                                frameList.removeOnItemTouchListener(frameTouchListener);
                                frameList.addOnItemTouchListener(frameClickListener);

                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                super.onProgressUpdate(values);
                if (prim != null) {
                    previewBgImageView.setImageBitmap(prim);
                }
                previewImageView.setImageBitmap(bitmap);
                int position = (Integer) values[0];
                // Each published tile other than the first one is scrolled to the center, offset
                // (screenWidth - tile - gap) / 2, e.g. (1080 - 120 - 2) / 2 = 479.
                if (position != frameAdapter.getItemCount() - 1) {
                    if (!isCancelled()) {

                        ((LinearLayoutManager) frameList.getLayoutManager())
                                .scrollToPositionWithOffset(position, (screenWidth - frameWidthPx - frameSpacing) / 2);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // Playback starts with the far-end tile in view.
                frameList.getLayoutManager().scrollToPosition(frameAdapter.getItemCount() - 1);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // In the edit tutorial the pass repeats until playCount reaches 0, then the
                // tutorial advances and the editor is restored; outside it playPreview starts the
                // next pass.
                if (TooltipManager.isEditTutorialActive() && TooltipManager.getEditAction().equals(TooltipManager.EditAction.PLAY_PREVIEW)) {
                    --TooltipManager.playCount;
                    if (TooltipManager.playCount > 0) {
                        playPreview();
                    } else {

                        TooltipManager.setEditAction(TooltipManager.getEditAction().next());
                        if (TooltipManager.isEditTutorialActive() && TooltipManager.getEditAction().equals(TooltipManager.EditAction.ADD_FRAME)) {
                            if (activeTooltip != null && activeTooltip.isShowing()) {
                                activeTooltip.dismiss();
                            }
                        }
                        previewPlayingFlag = false;
                        previewImageView.setVisibility(View.GONE);
                        previewBgImageView.setVisibility(View.GONE);
                        drawingView.setVisibility(View.VISIBLE);
                        selectFrame(currentFrameIndex);
                        playPreviewButton.setClickable(true);
                        itemTouchCallback.setLongPressDragEnabled(true);
                        frameList.removeOnItemTouchListener(frameTouchListener);
                        frameList.addOnItemTouchListener(frameClickListener);
                        stopPreview();
                    }
                } else {
                    playPreview();
                }
            }
        };
        playPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Ends playback: advances tutorial steps tied to playing, clears previewPlayingFlag so the
     * loop exits, and cancels without interrupting. The canvas comes back only when cancel
     * actually succeeds.
     */
    private void stopPreview() {
        if (TooltipManager.isCreateTutorialActive()
                && TooltipManager.getCreateStep() == 4
                && !selectionOpenFlag) {
            showTooltipFor(4, doneButton);
        }
        if (TooltipManager.isEditTutorialActive()) {
            if (TooltipManager.getEditAction().equals(TooltipManager.EditAction.PLAY_PREVIEW)) {
                TooltipManager.setEditAction(TooltipManager.getEditAction().next());
            } else if (TooltipManager.getEditAction().equals(TooltipManager.EditAction.TAP_TO_PLAY)) {
                TooltipManager.setEditAction(TooltipManager.getEditAction().next());
                if (TooltipManager.getEditAction().equals(TooltipManager.EditAction.TAP_TO_CONTINUE)) {
                    if (activeTooltip != null && activeTooltip.isShowing()) {
                        activeTooltip.dismiss();
                    }
                    if (!selectionOpenFlag) {
                        activeTooltip = TooltipManager.createTooltip(EditorActivity.this,
                                doneButton,
                                Gravity.BOTTOM,
                                R.string.tooltip_tap_to_continue).show();
                        AnalyticsLogger.logTooltipNext("edit");
                    }
                }
            }
        }
        View childView = frameList.getChildAt(0);
        // Create-tutorial tooltips resume on frame 1: step 2 shows tooltip 1, step 3 tooltip 2,
        // step 4 tooltip 3.
        if (TooltipManager.isCreateTutorialActive() && currentFrameIndex == 1) {
            if (TooltipManager.getCreateStep() == 2) {
                showTooltipFor(1, childView);
            } else if (TooltipManager.getCreateStep() == 3) {
                showTooltipFor(2, childView);
            } else if (TooltipManager.getCreateStep() == 4) {
                showTooltipFor(3, playPreviewButton);
            }
        }
        previewPlayingFlag = false;
        if (playPreviewTask != null && !playPreviewTask.isCancelled()) {
            if (playPreviewTask.cancel(false)) {
                previewImageView.setVisibility(View.GONE);
                previewBgImageView.setVisibility(View.GONE);
                drawingView.setVisibility(View.VISIBLE);
                selectFrame(currentFrameIndex);
                if (contextMenuOpen) {
                    contextMenu.setVisibility(View.VISIBLE);
                }
            }
            playPreviewButton.setImageResource(R.drawable.ic_edit_frame_play_active);
        }

    }

    /**
     * Dismisses tooltips, cancels playback with interrupt, and saves the project with the
     * session's recent colors.
     */
    @Override
    protected void onPause() {
        hideTooltip();
        if (TooltipManager.isEditTutorialActive() && TooltipManager.getEditAction().equals(TooltipManager.EditAction.PLAY_PREVIEW)) {
            TooltipManager.setEditAction(TooltipManager.getEditAction().next());
        }
        if (playPreviewTask != null) {
            playPreviewTask.cancel(true);
            previewPlayingFlag = false;
            playPreviewButton.setImageResource(R.drawable.ic_edit_frame_play_active);
        }
        projectManager.projectFile.setRecentColors(recentColors);
        projectManager.projectFile.save();
        super.onPause();
    }

    /**
     * Full-screen loading dialog that cannot be cancelled; it stays until the frame list's onReady
     * dismisses it.
     */
    private void showLoadingDialog() {
        loadingDialog = new AppCompatDialog(EditorActivity.this, R.style.Theme_Renlenex_Dialog_Fullscreen);
        loadingDialog.setContentView(R.layout.dialog_content_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        DialogUtils.showDialogSafely(this, loadingDialog);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(this, loadingDialog);
        }
    }

    /**
     * Builds the strip and its touch, scroll and decoration handlers. The adapter is filled on a
     * pool thread and attached with its drag helper only in onPostExecute, after which
     * callback.onReady runs on the UI thread.
     */
    public void setupFrameList(final PreviewCallback callback) {
        frameList = (RecyclerView) findViewById(R.id.frame_list);
        LinearLayoutManager lm;
        // Reversed horizontal layout, so position 0, the add tile, sits at the right end in
        // left-to-right layouts.
        lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        frameList.setLayoutManager(lm);
        frameAdapter = new FrameAdapter(EditorActivity.this);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // e.g. a 1080×1920 canvas and 122 px tiles give 1080 / 122 ≈ 8.85.
                thumbScaleFactor = (float) Math.min(canvasWidth, canvasHeight) / frameWidthPx;
                // Position 0 is the add tile; each layer item is then inserted at position 1, so
                // with currentFrameIndex 1 item i ends up at position count - i.
                frameAdapter.addItem(new FrameItem());
                projectManager.projectFile.save();
                for (int i = 0; i < projectManager.getSelectedDrawLayer().getCount(); i++) {
                    frameAdapter.insertFrame(currentFrameIndex, new FrameItem(projectManager.getSelectedDrawLayer().getItemPath(i),
                            projectManager.getSelectedDrawLayer().getItemThumbPath(i),
                            new GlideLoader.GlideSignature(new Random().nextInt())));
                }
                int startFrame = projectManager.getSelectedDrawLayer().getStart();
                int cacheSize = projectManager.getSelectedDrawLayer().getCount();
                // The cache for the draw layer below is cleared and refilled for frames start
                // through start + count.
                FrameCache.getInstance().clearCache(projectManager.getDrawLayerIndex() - 1);
                FrameCache.getInstance().hasFrames(projectManager.getDrawLayerIndex() - 1, startFrame, cacheSize + startFrame, false);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                frameList.setAdapter(frameAdapter);
                itemTouchCallback = new DragSwipeCallback(frameAdapter);
                itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
                itemTouchHelper.attachToRecyclerView(frameList);
                callback.onReady();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Tile taps: the add tile creates a frame at position 1, another tile scrolls to the
        // center, and tapping the centered tile toggles the context menu. Taps while scrolling
        // only disable long-press drag.
        frameClickListener = new SingleTapTouchListener(this, new SingleTapTouchListener.ItemClickCallback() {

            @Override
            public void onItemClick(View view, int position) {
                itemTouchCallback.setLongPressDragEnabled(false);
                if (!scrollingFlag) {
                    if (TooltipManager.isCreateTutorialActive() && TooltipManager.getCreateStep() != 5) {
                        dismissTooltip();
                    }
                    if (position == 0) {
                        if (TooltipManager.isEditTutorialActive()) {
                            if (TooltipManager.getEditAction().equals(TooltipManager.EditAction.ADD_FRAME)) {
                                if (activeTooltip != null && activeTooltip.isShowing()) {
                                    activeTooltip.dismiss();
                                }
                                TooltipManager.setEditAction(TooltipManager.getEditAction().next());
                            }
                        }
                        selectionFrameIndex = -1;
                        // A new frame needs free storage above this fixed threshold; otherwise a
                        // warning toast appears and nothing is added.
                        if (AppUtils.getAvailableStorageBytes() > 124857600L) {
                            if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                                // Scrolls by currentFrameIndex - 0 + 1 tile steps, e.g. from
                                // position 3 that is 4 × 122 = 488 px, mirrored for right-to-left
                                // layouts.
                                frameList.scrollBy(-(currentFrameIndex - position + 1) * (frameWidthPx + frameSpacing), 0);
                            } else {
                                frameList.scrollBy((currentFrameIndex - position + 1) * (frameWidthPx + frameSpacing), 0);
                            }
                            currentFrameIndex = position + 1;
                            Bitmap newFrameContent = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                            // The blank frame goes to layer index itemCount - 1, which after the
                            // tile insert maps to position 1.
                            projectManager.getSelectedDrawLayer().insertItemWithImage(newFrameContent,
                                    frameAdapter.getItemCount() - 1);
                            projectManager.projectFile.save();
                            // The path arguments are read at itemCount - 1 before insertFrame
                            // grows the adapter, so they name the item just appended.
                            frameAdapter.insertFrame(currentFrameIndex, new FrameItem(projectManager.getSelectedDrawLayer().getItemPath(frameAdapter.getItemCount() - 1), projectManager.getSelectedDrawLayer().getItemThumbPath(frameAdapter.getItemCount() - 1), new GlideLoader.GlideSignature(new Random().nextInt())));
                            frameAdapter.notifyItemInserted(currentFrameIndex);
                            frameAdapter.notifyItemChanged(0);
                            if (frameAdapter.getItemCount() > 2 && !selectionOpenFlag) {
                                playPreviewButton.setVisibility(View.VISIBLE);
                            }
                            drawingView.resetCanvas();
                            AnalyticsLogger.logEditorAddFrame(projectManager.projectFile.getProjectRealName(), "plus");

                        } else {
                            Toast.makeText(EditorActivity.this, R.string.warning_device_out_memory, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Scrolls the tapped tile toward the center by its distance in tile steps,
                        // mirrored for right-to-left layouts.
                        if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                            frameList.scrollBy((position - currentFrameIndex) * (frameWidthPx + frameSpacing), 0);
                        } else {
                            frameList.scrollBy((currentFrameIndex - position) * (frameWidthPx + frameSpacing), 0);
                        }
                        if (position == currentFrameIndex) {
                            toggleContextMenu();
                        } else {
                            currentFrameIndex = position;
                        }
                    }
                    selectFrame(currentFrameIndex);
                    // With the selection tool open and a different tile tapped, the fragment is
                    // reloaded with that frame's bitmap and neighbors and the add-lasso tool is
                    // selected again.
                    if (selectionOpenFlag && selectionFrameIndex != position) {
                        selectionFrameIndex = position;
                        FrameItem item = (FrameItem) frameAdapter.getItem(currentFrameIndex);
                        if (item != null) {
                            selectionFragment.setFrameIndex(currentFrameIndex);
                            selectionFragment.setNextFramePath(nextFramePath);
                            selectionFragment.setPrevFramePath(prevFramePath);
                            selectionFragment.getSelectionView().setNeedsReset(true);
                            selectionFragment.getSelectionController().reset();
                            selectionFragment.resetState();
                            selectionFragment.setOriginalBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));
                            selectionFragment.setCurrentBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));

                            selectBrushButton.setSelected(false);
                            selectEraseButton.setSelected(false);
                            subLassoButton.setSelected(false);
                            addLassoButton.setSelected(true);
                        }
                    }
                }
            }
        });
        // Raw strip touches: touch-down decides whether long-press drag is allowed and leaves the
        // eyedropper, moves detect a short upward swipe, and returning false lets the RecyclerView
        // handle everything as usual.
        frameList.setOnTouchListener(new View.OnTouchListener() {
            float touchX, touchY, lastY, lastX, deltaY, deltaX;
            int accumY, accumX, thY1 = -50, thX1 = 15;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchEnabledFlag && event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                    if (itemTouchCallback != null) {
                        // Drag is allowed only when not scrolling, not playing and not on the add
                        // tile.
                        if (!scrollingFlag
                                && !previewPlayingFlag
                                && frameList.getChildAdapterPosition(frameList.findChildViewUnder(touchX, touchY)) != 0) {
                            itemTouchCallback.setLongPressDragEnabled(true);
                        } else {
                            itemTouchCallback.setLongPressDragEnabled(false);
                        }
                    }
                    if (pickingColorFlag) {
                        restoreEditingMode();
                    }
                    touchEnabledFlag = false;
                    View view = frameList.findChildViewUnder(event.getX(), event.getY());
                    if (view != null) {
                        prevFrameIndex = frameList.getChildPosition(view);
                    } else {
                        prevFrameIndex = 0;
                    }
                }
                if (!scrollLockFlag) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastY = event.getY();
                            lastX = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            accumY = accumX = 0;
                            break;
                        // Vertical motion is summed with sign and horizontal as absolute: 60 px up
                        // with 10 px sideways reaches -60 ≤ -50 while 10 < 15. scrollLockFlag then
                        // blocks repeats until restoreAfterPreview clears it.
                        case MotionEvent.ACTION_MOVE:
                            deltaY = event.getY() - lastY;
                            deltaX = event.getX() - lastX;
                            lastX = event.getX();
                            lastY = event.getY();
                            // Each compound assignment narrows the float sum to int, dropping
                            // fractions of a pixel.
                            accumY += deltaY;
                            accumX += Math.abs(deltaX);
                            // A short upward swipe on the frame strip opens the layers preview
                            if ((accumY <= thY1) && (accumX < thX1) && !scrollLockFlag) {
                                accumY = accumX = 0;
                                scrollLockFlag = true;
                                animateToLayersPreview();
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int position = frameList.getChildAdapterPosition(frameList.findChildViewUnder(event.getX(), event.getY()));
                    // Lifting the finger over the add tile turns long-press drag back on.
                    if (position == 0) {
                        itemTouchCallback.setLongPressDragEnabled(true);
                    }
                    touchEnabledFlag = true;
                }
                return false;
            }
        });
        // Scroll tracking: onScrolled follows the tile under the center, a drag start shows a live
        // preview of that tile over the canvas, and idle stops the preview and snaps the nearest
        // tile into place.
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            View scrollChild;
            int scrollOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset += dx;
                // Probes 30 px below the strip's top at the horizontal screen center.
                scrollChild = frameList.findChildViewUnder(screenWidth / 2, frameList.getY() + 30);
                if (scrollChild != null) {
                    previewFrameIndex = frameList.getChildAdapterPosition(scrollChild);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (TooltipManager.isEditTutorialActive() &&
                        (TooltipManager.getEditAction().equals(TooltipManager.EditAction.ADD_FRAME) ||
                                TooltipManager.getEditAction().equals(TooltipManager.EditAction.TAP_TO_PLAY))) {
                    hideTooltip();
                }
                if (TooltipManager.isCreateTutorialActive() && TooltipManager.getCreateStep() != 5) {
                    dismissTooltip();
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Net effect of the checks below: an open selection tool chooses selection
                    // mode, anything else frame mode.
                    playModeFlag = false;
                    if (contextMenuOpen) {
                        contextMenu.setVisibility(View.INVISIBLE);
                    }
                    if (!playModeFlag && !selectionModeFlag) {
                        frameModeFlag = true;
                        selectionModeFlag = false;
                        playModeFlag = false;
                    }
                    if (selectionOpenFlag) {
                        selectionModeFlag = true;
                        frameModeFlag = false;
                        playModeFlag = false;
                    }
                    if (!selectionOpenFlag && !playModeFlag) {
                        frameModeFlag = true;
                        selectionModeFlag = false;
                        playModeFlag = false;
                    }
                    // The preview images are sized to the selection image rect or to the canvas
                    // rect accordingly.
                    if (selectionModeFlag) {
                        selectionRectF = selectionFragment.getSelectionController().getImageRect();
                        selectionLayoutParamsB = buildSelectionLayoutParams();
                        previewImageView.setLayoutParams(selectionLayoutParamsB);
                        previewBgImageView.setLayoutParams(selectionLayoutParamsB);
                    } else if (frameModeFlag) {
                        previewRectF = drawingView.getCanvasRect();
                        previewLayoutParams = buildFrameLayoutParams();
                        previewImageView.setLayoutParams(previewLayoutParams);
                        previewBgImageView.setLayoutParams(previewLayoutParams);
                    }
                    // Long-press drag and the play button are disabled until the strip is idle
                    // again.
                    itemTouchCallback.setLongPressDragEnabled(false);
                    scrollingFlag = true;
                    playPreviewButton.setClickable(false);
                    playPreviewButton.setImageResource(R.drawable.ic_edit_frame_play_inactive);
                    // Loop that decodes the centered tile and publishes it while scrollingFlag
                    // holds; the first update swaps the canvas, or the selection preview, for the
                    // preview images. The loop ends only when scrollingFlag is cleared.
                    previewTask = new AsyncTask() {
                        // The background is item 0 of draw layer 0, rendered once when the task is
                        // created on the UI thread.
                        Bitmap bitmap, background = renderFrame(projectManager.projectFile.getDrawLayer(0).getItemPath(0));

                        @Override
                        protected Object doInBackground(Object[] params) {
                            while (scrollingFlag) {
                                if (isCancelled() && frameAdapter.getItemCount() > previewFrameIndex) {
                                    continue;
                                }
                                FrameItem item = (FrameItem) frameAdapter.getItem(previewFrameIndex);
                                if (item != null && item.getForegroundBitmapPath() != null) {
                                    bitmap = BitmapLoader.decode(item.getForegroundBitmapPath());
                                    publishProgress();
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            previewBgImageView.setImageBitmap(background);
                        }

                        @Override
                        protected void onProgressUpdate(Object[] values) {
                            if (!previewStartedFlag) {
                                drawingView.setVisibility(View.INVISIBLE);
                                if (selectionOpenFlag) {
                                    selectionFragment.getPreviewView(null).setVisibility(View.INVISIBLE);
                                }
                                previewImageView.setVisibility(View.VISIBLE);
                                previewBgImageView.setVisibility(View.VISIBLE);
                                previewStartedFlag = true;
                            }
                            if (bitmap != null) {
                                previewImageView.setImageBitmap(bitmap);
                            }
                        }
                    };
                    previewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    AnalyticsLogger.logEditorPreview(projectManager.projectFile.getProjectRealName(), "scroll");
                }
                // Idle: cancel the preview, show the context menu again, and snap unless playback
                // owns the strip.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (previewTask != null) {
                        previewTask.cancel(true);
                    }
                    if (contextMenuOpen) {
                        contextMenu.setVisibility(View.VISIBLE);
                    }
                    if (!previewPlayingFlag) {
                        // scrollOffset, the sum of dx since the drag began, tells snapToFrame
                        // which way to round.
                        snapToFrame(scrollOffset);
                        View childView = frameList.getChildAt(0);
                        if (TooltipManager.isCreateTutorialActive() && currentFrameIndex == 1) {
                            if (TooltipManager.getCreateStep() == 2) {
                                showTooltipFor(1, childView);
                            } else if (TooltipManager.getCreateStep() == 3) {
                                showTooltipFor(2, childView);
                            } else if (TooltipManager.getCreateStep() == 4) {
                                showTooltipFor(3, playPreviewButton);
                            }
                        }
                        playPreviewButton.setImageResource(R.drawable.ic_edit_frame_play_active);
                        playPreviewButton.setClickable(true);
                    } else {
                        scrollingFlag = false;
                    }
                    itemTouchCallback.setLongPressDragEnabled(true);
                    scrollOffset = 0;
                    scrollingFlag = false;
                    playModeFlag = false;
                    frameModeFlag = false;
                }
            }
        };
        frameList.addOnScrollListener(scrollListener);
        frameList.addItemDecoration(frameDecoration);
        // Any touch on the strip during playback stops it; this listener never intercepts the
        // event.
        frameList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (previewPlayingFlag) {
                    stopPreview();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        frameList.addOnItemTouchListener(frameClickListener);
        previewBgImageView.setImageBitmap(backgroundBitmap);
    }

    /**
     * Opening places the menu so its bottom is 6 dp above the strip; closing slides it to 2 px
     * below the strip's top and hides it when the slide ends.
     */
    private void toggleContextMenu() {
        if (!contextMenuOpen) {
            contextMenuOpen = true;
            rotateAnimView.setImageResource(R.drawable.ic_edit_context_active);
            contextMenu.setVisibility(View.VISIBLE);
            contextMenu.animate()
                    .y(framesContainer.getY() - contextMenuHeight - DensityUtils.dpToPixels(6, getApplicationContext()))
                    .setListener(null);
        } else {
            contextMenuOpen = false;
            rotateAnimView.setImageResource(R.drawable.ic_context_menu_close_inactive);
            contextMenu.animate()
                    .y(framesContainer.getY() + (2))
                    .setDuration(200L)
                    .setListener(new AnimatorEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            contextMenu.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Removes the tile, clears its layer item and keeps the current frame valid.
     */
    private void deleteFrame(int position) {
        int itemCount = frameAdapter.getItemCount();
        frameAdapter.removeFrame(position);
        frameAdapter.notifyItemChanged(0);
        if (frameAdapter.getItemCount() <= 2) {
            playPreviewButton.setVisibility(View.GONE);
        }
        // The layer index is taken after removal: 5 tiles, deleting position 2 gives 4 - 2 = 2,
        // the same index the tile had before (5 - 1 - 2).
        projectManager.getSelectedDrawLayer().setItem(frameAdapter.getItemCount() - position, null);
        projectManager.projectFile.save();
        // Deleting the current tile: if it was the last position the current index steps back one,
        // e.g. 5 tiles, deleting 4 moves to 3; otherwise the tile that slid into its place is
        // shown.
        if (position == currentFrameIndex) {
            if (position == --itemCount) {
                currentFrameIndex--;
            }
            selectFrame(currentFrameIndex);
            if (selectionOpenFlag) {
                FrameItem item = (FrameItem) frameAdapter.getItem(currentFrameIndex);
                if (item != null) {
                    selectionFragment.setFrameIndex(currentFrameIndex);
                    selectionFragment.setNextFramePath(nextFramePath);
                    selectionFragment.setPrevFramePath(prevFramePath);
                    selectionFragment.getSelectionView().setNeedsReset(true);
                    selectionFragment.getSelectionController().reset();
                    selectionFragment.resetState();
                    selectionFragment.setOriginalBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));
                    selectionFragment.setCurrentBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));
                }
            }
        } else {
            // Deleting a tile before the current one shifts it down one position; the strip
            // scrolls one step to keep it centered unless it was the last position.
            if (position < currentFrameIndex) {
                if (currentFrameIndex != --itemCount) {
                    frameList.scrollBy(frameWidthPx + frameSpacing, 0);
                }
                currentFrameIndex--;
            }
            // Same neighbor-layer refresh as selectFrame, without reloading the current bitmap.
            if (showLayersFlag) {
                FrameItem nextDrawLayerItem = (FrameItem) frameAdapter.getItem(currentFrameIndex + 1);
                if (!hasNextFrame() || nextDrawLayerItem == null || nextDrawLayerItem.getForegroundBitmapPath() == null) {
                    nextFramePath = "";
                    ((BitmapLayer) drawingView.getLayers().get(2)).clear();
                } else {
                    nextFramePath = nextDrawLayerItem.getForegroundBitmapPath();
                    updateLayerBitmap(2, nextDrawLayerItem.getForegroundBitmapPath());

                }

                FrameItem primaryItem = (FrameItem) frameAdapter.getItem(currentFrameIndex - 1);
                if (!hasPrevFrame() || primaryItem == null || primaryItem.getForegroundBitmapPath() == null) {
                    prevFramePath = "";
                    ((BitmapLayer) drawingView.getLayers().get(3)).clear();
                } else {
                    prevFramePath = primaryItem.getForegroundBitmapPath();
                    updateLayerBitmap(3, primaryItem.getForegroundBitmapPath());

                }
                drawingView.invalidate();
            } else {
                nextFramePath = "";
                prevFramePath = "";
            }
            // The open selection tool gets the new index and neighbor paths and reloads its
            // frames.
            if (selectionOpenFlag) {
                selectionFragment.getSelectionController().setFrameIndex(currentFrameIndex);
                selectionFragment.setNextFramePath(nextFramePath);
                selectionFragment.setPrevFramePath(prevFramePath);
                selectionFragment.getSelectionController().setNextFramePath(nextFramePath);
                selectionFragment.getSelectionController().setPrevFramePath(prevFramePath);
                selectionFragment.getSelectionController().reloadFrames();
                selectionFragment.getSelectionController().refresh();
            }
        }
    }

    /**
     * Inserts a blank canvas-sized frame at position index and makes it current.
     */
    private void addFrame(int index) {
        Bitmap newFrameContent = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        projectManager.getSelectedDrawLayer().insertItemWithImage(newFrameContent, frameAdapter.getItemCount() - index);
        projectManager.projectFile.save();
        frameAdapter.insertFrame(index, new FrameItem(projectManager.getSelectedDrawLayer().getItemPath(frameAdapter.getItemCount() - index), projectManager.getSelectedDrawLayer().getItemThumbPath(frameAdapter.getItemCount() - index), new GlideLoader.GlideSignature(new Random().nextInt())));
        frameAdapter.notifyItemInserted(index);
        frameAdapter.notifyItemChanged(0);
        if (frameAdapter.getItemCount() > 2) {
            playPreviewButton.setVisibility(View.VISIBLE);
        }
        // Scrolls by the tile steps from the old current tile; from the context menu index equals
        // currentFrameIndex, so the strip does not move.
        frameList.scrollBy((currentFrameIndex - index) * (frameWidthPx + frameSpacing), 0);
        currentFrameIndex = index;
        selectFrame(index);
        if (selectionOpenFlag) {

            FrameItem item = (FrameItem) frameAdapter.getItem(currentFrameIndex);
            if (item != null) {
                selectionFragment.setFrameIndex(currentFrameIndex);
                selectionFragment.setNextFramePath(nextFramePath);
                selectionFragment.setPrevFramePath(prevFramePath);
                selectionFragment.getSelectionView().setNeedsReset(true);
                selectionFragment.getSelectionController().reset();
                selectionFragment.resetState();
                selectionFragment.setOriginalBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));
                selectionFragment.setCurrentBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));
            }
        }
    }

    /**
     * Duplicates the frame at position from. With 4 tiles, from 1 and to 2: a blank goes to layer
     * index 3, item 2 (the original) is read and written into 3, which becomes position 1 once the
     * tile is inserted. The thumbnail file is copied into the temp folder under a new name.
     */
    private void cloneFrame(int from, int to) {
        String name = generateThumbName();
        FrameItem item = (FrameItem) frameAdapter.getItem(from);
        Bitmap frameBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        projectManager.getSelectedDrawLayer().insertItemWithImage(frameBitmap, frameAdapter.getItemCount() - from);
        frameBitmap = projectManager.getSelectedDrawLayer().getItem(frameAdapter.getItemCount() - to);
        projectManager.getSelectedDrawLayer().setItem(frameAdapter.getItemCount() - from, frameBitmap);
        projectManager.projectFile.save();


        // The tile is added only when the original has a thumbnail path and the copy succeeds.
        if (item.getFrameThumbPath() != null) {
            File imgFile = new File(item.getFrameThumbPath());
            File newFile = new File(AnimatorConstants.tempResDir + "/" + name);
            try {
                newFile.createNewFile();
                AppUtils.copyFile(imgFile, newFile);

                frameAdapter.insertFrame(from, new FrameItem(projectManager.getSelectedDrawLayer().getItemPath(frameAdapter.getItemCount() - from), AnimatorConstants.tempResDir + "/" + name, new GlideLoader.GlideSignature(new Random().nextInt())));
                frameAdapter.notifyItemInserted(from);
                frameAdapter.notifyItemChanged(0);
                if (frameAdapter.getItemCount() > 2) {
                    playPreviewButton.setVisibility(View.VISIBLE);
                }
                selectFrame(from);
                frameList.scrollBy((currentFrameIndex - from) * (frameWidthPx + frameSpacing), 0);
                currentFrameIndex = from;
                if (selectionOpenFlag) {

                    FrameItem item1 = (FrameItem) frameAdapter.getItem(currentFrameIndex);
                    if (item1 != null) {
                        selectionFragment.setFrameIndex(currentFrameIndex);
                        selectionFragment.setNextFramePath(nextFramePath);
                        selectionFragment.setPrevFramePath(prevFramePath);
                        selectionFragment.getSelectionView().setNeedsReset(true);
                        selectionFragment.getSelectionController().reset();
                        selectionFragment.resetState();
                        selectionFragment.setOriginalBitmap(BitmapLoader.decode(item1.getForegroundBitmapPath()));
                        selectionFragment.setCurrentBitmap(BitmapLoader.decode(item1.getForegroundBitmapPath()));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                projectManager.getSelectedDrawLayer().setItem(frameAdapter.getItemCount() - from, null);
                projectManager.projectFile.save();
                Toast.makeText(EditorActivity.this, R.string.msg_error_smtg_went_wrong, Toast.LENGTH_LONG).show();
            }
        } else {
            projectManager.getSelectedDrawLayer().setItem(frameAdapter.getItemCount() - from, null);
            projectManager.projectFile.save();
        }
    }

    /**
     * Centers the tile under the strip's midpoint. A zero offset selects the frame; otherwise a
     * smooth scroll starts, and its idle calls back here with offset 0.
     */
    private void snapToFrame(int scrollOffset) {
        View view = frameList.findChildViewUnder(screenWidth / 2,
                frameList.getY() + 30);
        int[] coords = new int[2];
        if (view != null) {
            // The strip's layout position of the centered child becomes the current frame.
            currentFrameIndex = frameList.getChildPosition(view);
            view.getLocationOnScreen(coords);
        } else {
            // If the center falls in a gap, the probe shifts one gap in the scroll direction, then
            // one tile to the right, and one tile to the left if that hit the add tile; with
            // nothing found the strip is left as is.
            if (scrollOffset > 0) {
                view = frameList.findChildViewUnder(screenWidth / 2 + frameSpacing,
                        frameList.getY() + 30);
            } else {
                view = frameList.findChildViewUnder(screenWidth / 2 - frameSpacing,
                        frameList.getY() + 30);
            }
            if (view == null) {
                view = frameList.findChildViewUnder(screenWidth / 2 + frameWidthPx,
                        frameList.getY() + 30);
                if (frameList.getChildPosition(view) == 0) {
                    view = frameList.findChildViewUnder(screenWidth / 2 - frameWidthPx,
                            frameList.getY() + 30);
                }
            }
            if (view == null) {
                return;
            }
            currentFrameIndex = frameList.getChildPosition(view);
            view.getLocationOnScreen(coords);
        }
        // delta is the centered left edge, (screenWidth - tile) / 2, minus the tile's actual left,
        // e.g. (1080 - 120) / 2 = 480 against a tile at 500 gives -20.
        int delta = (screenWidth - frameWidthPx) / 2 - coords[0];
        if (delta == 0) {
            scrollingFlag = false;
            selectFrame(currentFrameIndex);
            if (selectionOpenFlag) {
                FrameItem item = (FrameItem) frameAdapter.getItem(currentFrameIndex);
                if (item != null) {
                    selectionFragment.setFrameIndex(currentFrameIndex);
                    selectionFragment.setNextFramePath(nextFramePath);
                    selectionFragment.setPrevFramePath(prevFramePath);
                    selectionFragment.getSelectionView().setNeedsReset(true);
                    selectionFragment.getSelectionController().reset();
                    selectionFragment.resetState();
                    selectionFragment.setOriginalBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));
                    selectionFragment.setCurrentBitmap(BitmapLoader.decode(item.getForegroundBitmapPath()));
                }
            }
            // 250 ms later the preview images give way to the canvas or to the selection preview.
            drawingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewImageView.setVisibility(View.GONE);
                    previewBgImageView.setVisibility(View.GONE);
                    if (selectionOpenFlag) {
                        selectionFragment.getPreviewView(null).setVisibility(View.VISIBLE);
                    } else {
                        drawingView.setVisibility(View.VISIBLE);
                    }
                    previewStartedFlag = false;
                }
            }, 250);
        } else {
            // With 122 px steps and target left 480: delta -20 scrolls by +20; with offset ≥ 0 and
            // delta 30 it scrolls by +92 so the neighbor at 572 lands on 480; with offset < 0 and
            // delta -20 it scrolls by -102 so the neighbor at 378 lands.
            if (scrollOffset < 0) {
                if (delta < 0) {
                    frameList.smoothScrollBy(-(delta + frameWidthPx + frameSpacing), 0);
                } else {
                    frameList.smoothScrollBy(-delta, 0);
                }
            } else {
                if (delta < 0) {
                    frameList.smoothScrollBy(-delta, 0);
                } else {
                    frameList.smoothScrollBy(-(delta - (frameWidthPx + frameSpacing)), 0);
                }
            }
        }
    }

    /**
     * Returns the click handler for a toolbar button id, or null for any other id. Most handlers
     * first stop playback and leave the eyedropper.
     */
    View.OnClickListener createButtonListener(int id) {
        View.OnClickListener listener = null;
        if (id == R.id.btn_home) {

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTooltip();
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    // Launched from the new editor, home just goes back; otherwise exitEditor
                    // decides whether to ask about saving.
                    if (getIntent().getExtras().getBoolean("fromNewEditor")) {
                        AnalyticsLogger.logEditorClosed(projectManager.projectFile.getProjectRealName(), "new_editor");
                        EditorActivity.super.onBackPressed();
                    } else {
                        exitEditor();
                    }
                }
            };

        } else if (id == R.id.btn_color) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTooltip();
                    dismissTooltip();
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    if (pickingColorFlag) {
                        restoreEditingMode();
                    }
                    if (shapePanelOpenFlag) {
                        hideShapePanel(null);
                    }
                    if (brushPanelOpenFlag) {
                        hideBrushPanel();
                    }
                    // The view's current color is copied before the picker opens with it.
                    currentColor = drawingView.getCurrentColor();
                    if (colorPickerOpenFlag) {
                        hideColorPicker();
                    } else {
                        showColorPicker();
                    }
                    AnalyticsLogger.logEditorSettingsOpen(projectManager.projectFile.getProjectRealName(), "color_picker");
                }
            };
        } else if (id == R.id.btn_brushes) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    if (shapePanelOpenFlag) {
                        hideShapePanel(shapeFragment);
                    }
                    if (pickingColorFlag) {
                        restoreEditingMode();
                    }
                    if (colorPickerOpenFlag) {
                        hideColorPicker();
                    }
                    // With the panel open, close it and apply its settings; with brush drawing
                    // already active, open the panel; otherwise only switch to brush drawing. So
                    // the first tap selects the brush and a second tap opens its settings.
                    if (brushPanelOpenFlag) {
                        hideBrushPanel();
                        updateBrushFromPanel();
                        editingMode = DrawingView.EditingMode.BRUSH;
                        drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                        drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                    } else {
                        if (drawingView.getDrawingMode() == DrawingView.DrawingMode.DRAW
                                && drawingView.getEditingMode() == DrawingView.EditingMode.BRUSH) {

                            hideTooltip();
                            dismissTooltip();
                            // The first opening builds the pager and fragments; later openings
                            // refresh them.
                            if (brushFragment == null) {
                                setUpBrushPanel();
                            } else {
                                refreshBrushPanel();
                            }
                            AnalyticsLogger.logEditorSettingsOpen(projectManager.projectFile.getProjectRealName(), "brush");
                        }
                        editingMode = DrawingView.EditingMode.BRUSH;
                        drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                        drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                    }
                }
            };
        } else if (id == R.id.btn_eraser) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    if (pickingColorFlag) {
                        restoreEditingMode();
                    }
                    if (shapePanelOpenFlag) {
                        hideShapePanel(shapeFragment);
                    }
                    if (colorPickerOpenFlag) {
                        hideColorPicker();
                    }
                    // Mirrors the brush button for ERASE; both branches after closing the panel
                    // set the same modes.
                    if (brushPanelOpenFlag) {
                        hideBrushPanel();
                        updateBrushFromPanel();
                        if (drawingView.getDrawingMode() == DrawingView.DrawingMode.DRAW) {
                            editingMode = DrawingView.EditingMode.BRUSH;
                            drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                            drawingView.setDrawingMode(DrawingView.DrawingMode.ERASE);
                        } else {
                            editingMode = DrawingView.EditingMode.BRUSH;
                            drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                            drawingView.setDrawingMode(DrawingView.DrawingMode.ERASE);

                        }
                    } else {
                        if (drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE
                                && drawingView.getEditingMode() == DrawingView.EditingMode.BRUSH) {

                            hideTooltip();
                            dismissTooltip();
                            if (brushFragment == null) {
                                setUpBrushPanel();
                            } else {
                                refreshBrushPanel();
                            }
                            AnalyticsLogger.logEditorSettingsOpen(projectManager.projectFile.getProjectRealName(), "eraser");
                        }
                        editingMode = DrawingView.EditingMode.BRUSH;
                        drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                        drawingView.setDrawingMode(DrawingView.DrawingMode.ERASE);
                    }


                }
            };
        } else if (id == R.id.btn_fill) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    // Bucket fill closes any open panel rather than opening one.
                    findViewById(R.id.btn_fill).setSelected(true);
                    if (pickingColorFlag) {
                        restoreEditingMode();
                    }
                    editingMode = DrawingView.EditingMode.BUCKET_FILL;
                    drawingView.setEditingMode(DrawingView.EditingMode.BUCKET_FILL);
                    dismissPanels();
                }
            };
        } else if (id == R.id.btn_shapes) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTooltip();
                    dismissTooltip();
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    if (brushPanelOpenFlag) {
                        hideBrushPanel();
                    }
                    // Toggles the shape panel; opening sets SHAPE mode, builds a new shape
                    // fragment and slides the container from bottomPanelY up 222 dp.
                    if (shapePanelOpenFlag) {
                        hideShapePanel(shapeFragment);
                    } else {
                        editingMode = DrawingView.EditingMode.SHAPE;
                        drawingView.setEditingMode(DrawingView.EditingMode.SHAPE);
                        shapeContainer.animate().cancel();
                        shapeContainer.setY(bottomPanelY);
                        shapeContainer.setVisibility(View.VISIBLE);
                        showShapePanel(false);
                        shapeFragment.setAvailableWidth(screenWidth);
                        shapeContainer.animate()
                                .y(bottomPanelY - DensityUtils.dpToPixels(222, EditorActivity.this))
                                .setListener(null);
                        shapePanelOpenFlag = true;
                    }
                    AnalyticsLogger.logEditorSettingsOpen(projectManager.projectFile.getProjectRealName(), "shapes");
                }
            };
        } else if (id == R.id.btn_done) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTooltip();
                    dismissTooltip();
                    TooltipManager.setEditTutorialActive(false);
                    TooltipManager.setEditAction(TooltipManager.EditAction.NONE);
                    // In the create tutorial, the first Done with exactly two draw layers and one
                    // frame shows the tutorial overlay instead of leaving.
                    if (TooltipManager.isCreateTutorialActive()
                            && projectManager.projectFile.getDrawLayersCount() == 2
                            && frameAdapter.getItemCount() == 2
                            && !tutorialShownFlag) {
                        tutorialShownFlag = true;
                        AppUtils.showTutorialOverlay(tutorialView, TutorialEnum.CREATE_FLOW, null);
                    } else {
                        if (TooltipManager.isCreateTutorialActive()) {
                            TooltipManager.setCreateTutorialActive(false, EditorActivity.this);
                            dismissTooltip();
                        }
                        AnalyticsLogger.logEditorDone();
                        if (previewPlayingFlag) {
                            playModeFlag = false;
                            stopPreview();
                        }
                        if (pickingColorFlag) {
                            restoreEditingMode();
                        }
                        // Saves the project before handing back to the new editor.
                        projectManager.projectFile.save();
                        returnToNewEditor();
                    }
                }
            };
        } else if (id == R.id.btn_layers) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTooltip();
                    dismissTooltip();
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    if (pickingColorFlag) {
                        restoreEditingMode();
                    }
                    animateToLayersPreview();
                    dismissPanels();
                }
            };
        } else if (id == R.id.btn_selection) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pickingColorFlag) {
                        restoreEditingMode();
                    }
                    if (contextMenuOpen) {
                        toggleContextMenu();
                    }
                    if (colorPickerOpenFlag) {
                        hideColorPicker();
                    }
                    if (previewPlayingFlag) {
                        stopPreview();
                    }
                    openSelectionFragment();
                    if (TooltipManager.isCreateTutorialActive() || TooltipManager.isEditTutorialActive()) {
                        dismissTooltip();
                        hideTooltip();
                    }

                    AnalyticsLogger.logEditorSelectionOpen(projectManager.projectFile.getProjectRealName());
                    dismissPanels();
                    // The selection tutorial appears once, 1 s after opening, guarded by the
                    // itIsTheFirstRun preference.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (prefs.getBoolean("itIsTheFirstRun", true)) {
                                AppUtils.showTutorialOverlay(tutorialView, TutorialEnum.SELECTION, null);
                                prefs.edit().putBoolean("itIsTheFirstRun", false).apply();
                            }
                        }
                    }, 1000);
                    selectionModeFlag = true;
                }
            };
        } else if (id == R.id.btn_play_preview) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (TooltipManager.isEditTutorialActive()
                            && !TooltipManager.getEditAction().equals(TooltipManager.EditAction.TAP_TO_CONTINUE)) {
                        hideTooltip();
                    }
                    if (TooltipManager.isCreateTutorialActive() && TooltipManager.getCreateStep() == 3) {
                        dismissTooltip();
                    }
                    // Play toggles: while playing it stops; otherwise it cancels any scroll
                    // preview, covers the canvas with preview images sized over canvasFreeRect,
                    // and starts playPreview.
                    if (previewPlayingFlag) {
                        playModeFlag = false;
                        stopPreview();
                        ((ImageButton) v).setImageResource(R.drawable.ic_edit_frame_play_active);
                    } else {
                        ((ImageButton) v).setImageResource(R.drawable.ic_edit_stop);
                        previewPlayingFlag = true;
                        if (pickingColorFlag) {
                            restoreEditingMode();
                        }
                        if (previewTask != null && !previewTask.isCancelled()) {
                            previewTask.cancel(true);
                        }
                        previewImageView.setVisibility(View.VISIBLE);
                        previewBgImageView.setVisibility(View.VISIBLE);
                        drawingView.setVisibility(View.GONE);
                        frameList.stopScroll();
                        if (contextMenuOpen) {
                            contextMenu.setVisibility(View.INVISIBLE);
                        }
                        playModeFlag = true;
                        selectionModeFlag = false;
                        frameModeFlag = false;
                        if (playModeFlag) {
                            playLayoutParams = buildPreviewLayoutParams();
                            previewImageView.setLayoutParams(playLayoutParams);
                            previewBgImageView.setLayoutParams(playLayoutParams);
                        }
                        playPreview();
                        AnalyticsLogger.logEditorPreview(projectManager.projectFile.getProjectRealName(), "play_button");
                    }
                }
            };
        }
        return listener;
    }

    /**
     * Closing the panel applies the shape named in the launching intent through applyShapeIntent,
     * unless bucket fill is the active tool.
     */
    public void hideShapePanel(Fragment fragment) {
        if (shapePanelOpenFlag) {
            shapePanelOpenFlag = false;
            if (editingMode != DrawingView.EditingMode.BUCKET_FILL) {
                applyShapeIntent();
            }
            shapeContainer.animate()
                    .y(bottomPanelY)
                    .setListener(new AnimatorEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            shapeContainer.setVisibility(View.GONE);
                        }
                    });
        }
        // While the color picker is open the canvas returns to brush drawing.
        if (colorPickerOpenFlag) {
            drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
            drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
        }
    }

    /**
     * Reads shape settings from the launching intent's extras; "line" and "arrow" map to built-in
     * types, any other non-empty name to an SVG shape.
     */
    public void applyShapeIntent() {
        String name = getIntent().getStringExtra("extra.shape.name");
        float shapeThickness = getIntent().getFloatExtra("extra.shape.thickness", 1.0f);
        int shapeOpacity = getIntent().getIntExtra("extra.shape.opacity", 255);
        boolean shapeIsFill = getIntent().getBooleanExtra("extra.shape.style", false);
        // The erase extra defaults to the current shapeDrawMode, so without it the mode is kept.
        shapeDrawMode =
                getIntent().getBooleanExtra("extra.shape.is.erase",
                        shapeDrawMode.equals(DrawingView.DrawingMode.ERASE))
                        ? DrawingView.DrawingMode.ERASE
                        : DrawingView.DrawingMode.DRAW;
        editingMode = DrawingView.EditingMode.SHAPE;
        // A null or empty name changes only the editingMode field.
        if (name != null && !name.isEmpty()) {
            switch (name) {
                case "line":
                    drawingView.setDrawingMode(shapeDrawMode);
                    drawingView.setShape(ShapeOverlayController.ShapeType.LINE, null,
                            new ShapeParams.Builder()
                                    .width(shapeThickness)
                                    .opacity(shapeOpacity)
                                    .color(drawingView.getCurrentColor())
                                    .join(shapeIsFill)
                                    .build());
                    break;
                case "arrow":
                    drawingView.setDrawingMode(shapeDrawMode);
                    drawingView.setShape(ShapeOverlayController.ShapeType.ARROW, null,
                            new ShapeParams.Builder().width(shapeThickness)
                                    .opacity(shapeOpacity)
                                    .color(drawingView.getCurrentColor())
                                    .join(shapeIsFill)
                                    .build());
                    break;
                default:
                    drawingView.setEditingMode(DrawingView.EditingMode.SHAPE);
                    drawingView.setDrawingMode(shapeDrawMode);
                    drawingView.setShape(ShapeOverlayController.ShapeType.SVG, name,
                            new ShapeParams.Builder()
                                    .width(shapeThickness)
                                    .color(drawingView.getCurrentColor())
                                    .join(shapeIsFill)
                                    .opacity(shapeOpacity)
                                    .build());
                    break;
            }
        }
    }


    /**
     * Animates from the canvas to the layer preview: an image of the current frame's cached render
     * covers the canvas, grows over 200 ms to a screenWidth square at the top-left, and then the
     * preview fragment opens. The chrome fades and the project is saved as it starts.
     */
    private void animateToLayersPreview() {

        int frameCacheStart = projectManager.getSelectedDrawLayer().getStart();
        int frameCacheScale = projectManager.getSelectedDrawLayer().getScale();
        int frameCacheCurrentFrame = projectManager.getSelectedDrawLayer().getCount() - currentFrameIndex;
        // This reads the cache of the selected draw layer itself, getDrawLayerIndex() without the
        // minus one used elsewhere.
        String frameUri = FrameCache.getInstance().getFramePath(projectManager.getDrawLayerIndex(), frameCacheStart + frameCacheScale * frameCacheCurrentFrame, false);
        Bitmap frameBitmap = null;
        if (frameUri != null) {
            frameBitmap = BitmapLoader.decode(frameUri);
        }

        final Rect toolbarRect = new Rect();
        topButtonsLayout.getGlobalVisibleRect(toolbarRect);
        final RectF previewRect = drawingView.getCanvasRect();
        simulationImageView.setX(previewRect.left);
        // The toolbar's bottom edge is added to the canvas rect's top for the starting y.
        simulationImageView.setY(toolbarRect.bottom + previewRect.top);

        simulationImageView.getLayoutParams().width = (int) previewRect.width();
        simulationImageView.getLayoutParams().height = (int) previewRect.height();
        if (frameBitmap != null) {
            simulationImageView.setImageBitmap(frameBitmap);
        }
        simulationImageView.requestLayout();
        // Animates the fraction 0 to 1; the update listener turns it into position and size.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);

        valueAnimator.setDuration(200L);
        valueAnimator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                drawingView.setVisibility(View.INVISIBLE);
                simulationImageView.setVisibility(View.VISIBLE);

                bottomButtonsLayout.animate().alpha(0.0f);
                topButtonsLayout.animate().alpha(0.0f);
                framesContainer.animate().alpha(0.0f);
                projectManager.projectFile.save();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layersFragmentOpenFlag = true;
                showLayersPreview();
                valueAnimator.removeAllListeners();
            }
        });

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float startX = simulationImageView.getX();
            float startY = simulationImageView.getY();
            float startWidth = (float) simulationImageView.getLayoutParams().width;
            float startHeight = (float) simulationImageView.getLayoutParams().height;
            float endX = 0;
            float endY = 0;
            float endWidth = screenWidth;
            // The end size is square, screenWidth on both sides.
            float endHeight = screenWidth;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Linear interpolation, e.g. halfway from x 40 to 0 gives 20 and width 1000 to
                // 1080 gives 1040.
                float fraction = animation.getAnimatedFraction();

                float x = Geom.lerp(startX, endX, fraction);
                float y = Geom.lerp(startY, endY, fraction);
                float width = Geom.lerp(startWidth, endWidth, fraction);
                float height = Geom.lerp(startHeight, endHeight, fraction);

                simulationImageView.setX(x);
                simulationImageView.setY(y);
                simulationImageView.getLayoutParams().width = (int) width;
                simulationImageView.getLayoutParams().height = (int) height;
                simulationImageView.requestLayout();
            }
        });
        valueAnimator.start();
    }

    /**
     * Leaves the eyedropper by re-applying the tool mode saved in editingMode.
     */
    public void restoreEditingMode() {
        drawingView.setEditingMode(editingMode);
        drawingView.setEditingEnabled(true);
        pickingColorFlag = false;
    }

    /**
     * Unsaved changes (projectManager.dirty) bring up the save dialog; otherwise the project is
     * discarded, the crashed-draft preference cleared, the temp folder deleted and the activity
     * finished.
     */
    private void exitEditor() {
        if (projectManager.dirty) {
            showSaveDialog();
        } else {
            TooltipManager.setEditTutorialActive(false);
            AnalyticsLogger.logEditorClosed(projectManager.projectFile.getProjectRealName(), "no_change");
            FrameCache.getInstance().clearCache(0);
            projectManager.discardCurrentProject(new ProjectManager.DiscardListener() {
                @Override
                public void onDiscarded() {
                    projectManager.runAsync(new ProjectManager.ActionListener() {
                        @Override
                        public void perform() {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditorActivity.this).edit();
                            editor.putString("crashed-draft", null);
                            editor.commit();
                            AppUtils.deleteRecursively(new File(AnimatorConstants.tempResDir));
                            projectManager.draftMeta = null;
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Save As saves under a title and finishes after a progress dialog; Don't Save discards the
     * project the same way exitEditor does.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_do_you_want_to_save_changes_to_new_draft);
        builder.setPositiveButton(R.string.btn_save_as_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                TooltipManager.setEditTutorialActive(false);
                // The project title is kept unless the first base project's draft comes from a
                // source other than APP, which gets a generated unique title.
                String defaultTitle = projectManager.projectFile.title;
                if (projectManager.projectFile.baseProjects.size() != 0) {
                    String baseProject = projectManager.projectFile.baseProjects.get(0);
                    DraftMeta baseDraft = DraftProvider.getInstance().findByName(baseProject);
                    if (baseDraft != null) {
                        defaultTitle = baseDraft.getSource() == SourceEnum.APP
                                ? defaultTitle
                                : DraftProvider.getInstance().generateUniqueTitle(null);
                    }
                }
                // onAction starts the progress dialog, onActionAt sets its progress, and
                // onActionNamed clears state and finishes.
                projectManager.loadProjectAsync(defaultTitle, new ActionCallback() {

                    @Override
                    public void onAction() {
                        savingFlag = true;
                        showSavingProgress();
                    }

                    @Override
                    public void onActionAt(int position) {
                        savingDialog.setProgress(position);
                    }

                    @Override
                    public void onActionNamed(String name) {
                        savingFlag = false;
                        FrameCache.getInstance().clearCache(0);
                        projectManager.runAsync(new ProjectManager.ActionListener() {
                            @Override
                            public void perform() {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditorActivity.this).edit();
                                editor.putString("crashed-draft", null);
                                editor.commit();
                                DialogUtils.dismissDialogSafely(EditorActivity.this, (Dialog) dialog);
                                dismissSavingProgress();
                                AppUtils.deleteRecursively(new File(AnimatorConstants.tempResDir));
                                projectManager.draftMeta = null;
                                AnalyticsLogger.logEditorClosed(projectManager.projectFile.getProjectRealName(), "save_as");
                                finish();
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.btn_dont_save_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                TooltipManager.setEditTutorialActive(false);
                FrameCache.getInstance().clearCache(0);
                AnalyticsLogger.logEditorClosed(projectManager.projectFile.getProjectRealName(), "delete");
                projectManager.discardCurrentProject(new ProjectManager.DiscardListener() {
                    @Override
                    public void onDiscarded() {
                        projectManager.runAsync(new ProjectManager.ActionListener() {
                            @Override
                            public void perform() {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(EditorActivity.this).edit();
                                editor.putString("crashed-draft", null);
                                editor.commit();
                                DialogUtils.dismissDialogSafely(EditorActivity.this, (Dialog) dialog);
                                AppUtils.deleteRecursively(new File(AnimatorConstants.tempResDir));
                                projectManager.draftMeta = null;
                                finish();
                            }
                        });
                    }
                });
                DialogUtils.dismissDialogSafely(EditorActivity.this, (Dialog) dialog);
            }
        });
        builder.create().show();
    }

    private void loadProject(Project project) {
        drawingView.loadProject(project);
    }

    /**
     * Progress maximum is min(5, frames), e.g. 12 frames give 5 steps.
     */
    private void showSavingProgress() {
        savingDialog = new ProgressDialog(EditorActivity.this);
        savingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        savingDialog.setTitle(R.string.project_saving);
        int max = Math.min(5, projectManager.projectFile.getFramesLength());
        savingDialog.setMax(max);
        savingDialog.setProgressNumberFormat(null);
        savingDialog.setCanceledOnTouchOutside(false);
        savingDialog.setCancelable(false);
        savingDialog.show();
    }

    private void dismissSavingProgress() {
        if (savingDialog != null && savingDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(EditorActivity.this, savingDialog);
        }
    }

    /**
     * Takes the background from item 0 of layer 0 of the open project, sets the canvas size from
     * the project's frame size, writes it to a buffer and hands it to the view.
     */
    private void loadBackground() {
        Bitmap backgroundLayerBitmap;
        if (projectManager.projectFile != null) {
            backgroundLayerBitmap = projectManager.projectFile.getLayerItem(0, 0);
            canvasWidth = projectManager.projectFile.frameWidth;
            canvasHeight = projectManager.projectFile.frameHeight;
        } else {
            backgroundLayerBitmap = null;
        }
        if (backgroundLayerBitmap != null) {
            // A missing project, no bitmap, or a buffer without a path ends the editor with a
            // retry toast.
            backgroundBitmapBuffer = BitmapLoader.saveToBuffer(getString(R.string.tmp_dir_common), generateBgName(), backgroundLayerBitmap, EditorActivity.this);
            if (backgroundBitmapBuffer != null && backgroundBitmapBuffer.containsKey("path")) {
                backgroundBitmap = backgroundLayerBitmap.copy(Bitmap.Config.ARGB_8888, false);
                drawingView.initBackground(backgroundLayerBitmap, new DrawingContext((String) backgroundBitmapBuffer.get("path"), backgroundBitmapBuffer, 0),
                        backgroundLayerBitmap.getWidth(), backgroundLayerBitmap.getHeight());
            } else {
                ToastHelper.makeToast(getString(R.string.try_again), EditorActivity.this, Toast.LENGTH_SHORT).show();
                closeEditor();
            }
        } else {
            ToastHelper.makeToast(getString(R.string.try_again), EditorActivity.this, Toast.LENGTH_SHORT).show();
            closeEditor();
        }
    }

    private String generateBgName() {
        return "drawing_bg_" + System.currentTimeMillis();
    }

    public static String generateThumbName() {
        return "thumb_" + System.currentTimeMillis();
    }

    /**
     * Routes canvas touches through the handler factory; each primary event sets
     * drawingChangedFlag so the next layer thumbnail is written to the frame.
     */
    private void setupTouchHandlers() {
        BaseTouchHandler touchHandler = TouchHandlerFactory.create();
        touchHandler.setTouchListener(drawingView, new PrimaryTouchListener() {
            float startX, startY;

            @Override
            public boolean onPrimaryDown(View view, MotionEvent motionEvent) {
                drawingChangedFlag = true;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = motionEvent.getX();
                    startY = motionEvent.getY();
                }
                return drawingView.handleTouch(motionEvent);
            }

            @Override
            public boolean onPrimaryMove(View view, MotionEvent motionEvent) {
                drawingChangedFlag = true;
                return drawingView.handleTouch(motionEvent);
            }

            @Override
            public boolean onPrimaryUp(View view, MotionEvent motionEvent) {
                drawingChangedFlag = true;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = motionEvent.getX();
                    startY = motionEvent.getY();
                }
                return drawingView.handleTouch(motionEvent);
            }

            @Override
            public void onPrimaryButton(View view, MotionEvent motionEvent) {
                drawingChangedFlag = true;
                drawingView.handleButtonPress(motionEvent);
                if (drawingView != null) {
                    drawingView.handleTouch(motionEvent);
                    drawingView.invalidate();
                }
            }
        });

        // Stylus button handling is wired only where hover is supported.
        if (BaseTouchHandler.isHoverSupported()) {
            touchHandler.setHoverListener(drawingView, new SecondaryTouchListener() {
                @Override
                public void onStylusButton(View view, MotionEvent motionEvent) {
                    drawingView.handleStylusButton();
                    if (drawingView != null) {
                        drawingView.invalidate();
                    }
                }

                @Override
                public boolean onStylusTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }
    }

    /**
     * Everything that needs a ready DrawingView runs in its initialized callback, in order:
     * restore state, set brush and color, hook undo/redo and layer changes, read the canvas rect,
     * then load the frame list. Mode listeners keep the toolbar highlights in step.
     */
    private void initDrawingListeners() {
        drawingView.setOnInitializedListener(new DrawingView.OnInitializedListener() {
            @Override
            public void onInitialized() {
                // The generator's output size comes from canvasRect, which onCreate set before the
                // view initialized.
                thumbnailGenerator = new ThumbnailGenerator(
                        getResources(),
                        drawingView.getThumbnailWidth(canvasRect),
                        drawingView.getThumbnailHeight(canvasRect));
                uiReadyRunnable.run();
                BrushHistory brushHistory = drawingView.getBrushHistory();
                // The brush comes from history for draw mode; sticker brushes also get paths and
                // texture for the selected pack, shape brushes their shape.
                Brush brush = Brush.create(EditorActivity.this, brushHistory.getSelectedBrushId(false));
                drawingView.setBrush(brush);
                drawingView.setBrushParams(
                        brushHistory.getBrushSelectedParams(
                                brushHistory.getSelectedBrushId(false), false
                        )
                );
                if (brush instanceof StickerBrush) {
                    int selectedPackId = brushHistory.getSelectedStickerIndex();
                    StickerProvider provider = StickerProvider.getInstance(EditorActivity.this, "drawing");
                    ((StickerBrush) brush).setStickerPaths(provider.getStickerPaths(selectedPackId));
                    brush.setTexture(
                            TextureUtils.decodeTexture(provider.getTexturePath(selectedPackId))
                    );
                    ((StickerBrush) brush).setStickerIndex(selectedPackId);
                } else if (brush instanceof ShapeBrush) {
                    ((ShapeBrush) brush).setShapePath(brushHistory.getSelectedShapeName(false));
                }
                drawingView.setCurrentColor(currentColor);
                SnapshotManager snapshotManager = drawingView.getLayerManager().getEngine();
                setViewEnabled(findViewById(R.id.btn_undo), snapshotManager.canUndo());
                setViewEnabled(findViewById(R.id.btn_redo), snapshotManager.canRedo());
                drawingView.setUpdateColorButtonRunnable(updateColorRunnable);
                // Undo and redo buttons follow every history change.
                drawingView.getLayerManager().getEngine().addSnapshotListener(new SnapshotManager.SnapshotListener() {
                    @Override
                    public void onSnapshotChanged(SnapshotManager manager) {
                        setViewEnabled(findViewById(R.id.btn_undo), manager.canUndo());
                        setViewEnabled(findViewById(R.id.btn_redo), manager.canRedo());
                    }
                });
                drawingView.getLayerManager().addListener(new LayerManager.LayerChangeListener() {
                    @Override
                    public void onDrawingStopped() {

                    }

                    @Override
                    public void onLayerUpdated(BitmapLayer layer) {

                    }

                    @Override
                    public void onLayerAdded(final BitmapLayer layer) {
                        // Each added layer gets a thumbnail; when it is ready, and only if
                        // drawingChangedFlag is set, a copy of the layer bitmap is written to the
                        // current frame and its tile refreshed.
                        thumbnailGenerator.generate(layer, new ThumbnailGenerator.Callback() {

                            @Override
                            public void onThumbnailReady(final BitmapLayer updatedLayer, final Drawable drawable) {

                                if (drawingChangedFlag) {
                                    if (frameAdapter.getItem(currentFrameIndex) != null) {
                                        Bitmap frameBitmap = updatedLayer.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
                                        projectManager.getSelectedDrawLayer().setItem(frameAdapter.getItemCount() - 1 - currentFrameIndex, frameBitmap);
                                        String path = projectManager.getSelectedDrawLayer().getItemPath(frameAdapter.getItemCount() - 1 - currentFrameIndex);
                                        String thumb = projectManager.getSelectedDrawLayer().getItemThumbPath(frameAdapter.getItemCount() - 1 - currentFrameIndex);
                                        updateFrameItem(path, thumb, currentFrameIndex, new GlideLoader.GlideSignature(new Random().nextInt()));
                                        drawingChangedFlag = false;
                                        // The activity's own preferences get isFirstTime cleared
                                        // after the first saved change.
                                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                                        if (prefs.getBoolean("isFirstTime", true)) {
                                            prefs.edit().putBoolean("isFirstTime", false).apply();
                                        }
                                    }
                                    if (TooltipManager.isEditTutorialActive()
                                            && TooltipManager.getEditAction().equals(TooltipManager.EditAction.TAP_TO_PLAY)
                                            && currentFrameIndex == 1) {
                                        if (activeTooltip != null && activeTooltip.isShowing()) {
                                            activeTooltip.dismiss();
                                        }
                                        activeTooltip = TooltipManager.createTooltip(EditorActivity.this,
                                                playPreviewButton,
                                                Gravity.TOP,
                                                R.string.tooltip_tap_to_play).show();
                                        AnalyticsLogger.logTooltipPlay("edit");
                                    }
                                    // Create-tutorial steps advance as frames are added: step 2
                                    // needs 3 tiles and step 3 needs 4.
                                    if (TooltipManager.isCreateTutorialActive() && currentFrameIndex == 1) {
                                        if (TooltipManager.getCreateStep() == 1) {
                                            showTooltipFor(1, frameList.getChildAt(0));
                                        } else if (TooltipManager.getCreateStep() == 2 && frameAdapter.getItemCount() >= 3) {
                                            showTooltipFor(2, frameList.getChildAt(0));
                                        } else if (TooltipManager.getCreateStep() == 3 && frameAdapter.getItemCount() >= 4) {
                                            showTooltipFor(3, playPreviewButton);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onLayerInserted(BitmapLayer layer) {
                        thumbnailGenerator.generate(layer, new ThumbnailGenerator.Callback() {

                            @Override
                            public void onThumbnailReady(final BitmapLayer layer, final Drawable drawable) {
                            }
                        });
                    }

                    @Override
                    public void onLayerRemoved(BitmapLayer layer) {

                    }

                    @Override
                    public void onSelectedLayerChanged(BitmapLayer layer) {

                    }

                    @Override
                    public void onDrawingStarted() {

                    }
                });

                // The view is laid out by now. The rect is read before the frame list loads, since
                // its onReady may start playback (edit tutorial) before the post below has run.
                canvasFreeRect = drawingView.getCanvasRect();
                // Once the adapter is attached: set the play button, hook reorders, wire the
                // layers toggle, select frame 1, reopen restored panels and record panel
                // positions.
                setupFrameList(new PreviewCallback() {
                    @Override
                    public void onReady() {
                        if (frameAdapter.getItemCount() <= 2) {
                            playPreviewButton.setVisibility(View.GONE);
                        } else {
                            playPreviewButton.setVisibility(View.VISIBLE);
                        }
                        frameAdapter.setListener(new ItemActionListener() {
                            @Override
                            public void onItemMoved(int fromPosition, int toPosition) {
                                int size = projectManager.getSelectedDrawLayer().getCount();
                                projectManager.getSelectedDrawLayer().swapItems(size - fromPosition, size - toPosition);
                                projectManager.projectFile.save();
                            }

                            @Override
                            public void onItemSelected(RecyclerView.ViewHolder holder, int position) {
                                if (position == 2) {
                                    frameList.invalidateItemDecorations();
                                } else {
                                    // Delay to active new item
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            snapToFrame(0);
                                        }
                                    }, 400);
                                }
                            }
                        });
                        // Checked shows neighbors at opacity 120 and reloads them around the
                        // current frame; unchecked hides them and empties both neighbor paths.
                        final ToggleButton layersButton = (ToggleButton) findViewById(R.id.btn_show_layer);
                        layersButton.setChecked(layersVisibleFlag);
                        showLayersFlag = layersVisibleFlag;
                        layersButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                layersVisibleFlag = isChecked;
                                if (pickingColorFlag) {
                                    restoreEditingMode();
                                }
                                if (isChecked) {
                                    showLayersFlag = true;
                                    ((BitmapLayer) drawingView.getLayers().get(3)).setOpacity(120);
                                    ((BitmapLayer) drawingView.getLayers().get(2)).setOpacity(120);
                                } else {
                                    showLayersFlag = false;
                                    ((BitmapLayer) drawingView.getLayers().get(3)).setOpacity(0);
                                    ((BitmapLayer) drawingView.getLayers().get(2)).setOpacity(0);
                                }
                                if (showLayersFlag) {
                                    FrameItem nextDrawLayerItem = (FrameItem) frameAdapter.getItem(currentFrameIndex + 1);
                                    if (!hasNextFrame() || nextDrawLayerItem == null || nextDrawLayerItem.getForegroundBitmapPath() == null) {
                                        nextFramePath = "";
                                        ((BitmapLayer) drawingView.getLayers().get(2)).clear();
                                    } else {
                                        nextFramePath = nextDrawLayerItem.getForegroundBitmapPath();
                                        updateLayerBitmap(2, nextDrawLayerItem.getForegroundBitmapPath());
                                    }
                                    FrameItem primaryItem = (FrameItem) frameAdapter.getItem(currentFrameIndex - 1);
                                    if (!hasPrevFrame() || primaryItem == null || primaryItem.getForegroundBitmapPath() == null) {
                                        prevFramePath = "";
                                        ((BitmapLayer) drawingView.getLayers().get(3)).clear();
                                    } else {
                                        prevFramePath = primaryItem.getForegroundBitmapPath();
                                        updateLayerBitmap(3, primaryItem.getForegroundBitmapPath());
                                    }
                                } else {
                                    prevFramePath = "";
                                    nextFramePath = "";
                                }
                                drawingView.invalidate();
                            }
                        });
                        // Frame 1 is shown first; a selection tool or layer preview open before
                        // recreation is reopened.
                        selectFrame(1);
                        if (selectionOpenFlag) {
                            openSelectionFragment();
                            selectionFragment.setNextFramePath(nextFramePath);
                            selectionFragment.setPrevFramePath(prevFramePath);
                        }
                        if (layersFragmentOpenFlag) {
                            showLayersPreview();
                        }
                        dismissLoadingDialog();
                        final Rect toolbarRect = new Rect();
                        bottomButtonsLayout.getGlobalVisibleRect(toolbarRect);
                        // Panels rest at the bottom toolbar's top edge; the context menu starts
                        // below the strip's top.
                        bottomPanelY = toolbarRect.top;
                        brushContainer.setY(bottomPanelY);
                        tabLayout = (TabLayout) findViewById(R.id.activity_editor_tab_layout);
                        tabLayout.setY(bottomPanelY);
                        contextMenu.setY(framesContainer.getY() + contextMenuHeight + 2);

                        // The edit tutorial's play step starts playback as soon as the list is
                        // ready.
                        if (TooltipManager.isEditTutorialActive()
                                && TooltipManager.getEditAction().equals(TooltipManager.EditAction.PLAY_PREVIEW)) {
                            playPreviewButton.setImageResource(R.drawable.ic_edit_stop);
                            previewPlayingFlag = true;
                            previewImageView.setVisibility(View.VISIBLE);
                            previewBgImageView.setVisibility(View.VISIBLE);
                            drawingView.setVisibility(View.GONE);
                            playModeFlag = true;
                            selectionModeFlag = false;
                            frameModeFlag = false;
                            if (playModeFlag) {
                                playLayoutParams = buildPreviewLayoutParams();
                                previewImageView.setLayoutParams(playLayoutParams);
                                previewBgImageView.setLayoutParams(playLayoutParams);
                            }
                            playPreview();
                        }
                        // The create tutorial shows its overlay; tapping it sets the stored step
                        // to 1.
                        if (TooltipManager.isCreateTutorialActive()) {
                            AppUtils.showTutorialOverlay(tutorialView, TutorialEnum.CREATE_FLOW, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TooltipManager.setCreateStep(EditorActivity.this, 1);
                                }
                            });
                        }
                    }
                });
                drawingView.post(new Runnable() {
                    @Override
                    public void run() {
                        // canvasFreeRect is read again once layout has settled.
                        canvasFreeRect = drawingView.getCanvasRect();
                        // Clip art chosen before initialization is applied here, once.
                        for (Runnable runnable : pendingRunnables) {
                            runnable.run();
                        }
                        pendingRunnables.clear();
                    }
                });
            }
        });
        // Mode changes from the view update the toolbar highlights, ignoring null modes.
        drawingView.setDrawingModeListener(new DrawingView.DrawingModeListener() {
            @Override
            public void onDrawingModeChanged(DrawingView.DrawingMode mode) {
                DrawingView.EditingMode editingMode = drawingView.getEditingMode();
                if (editingMode != null && mode != null) {
                    updateModeButtons(editingMode, mode);
                }
            }
        });
        drawingView.setEditingModeListener(new DrawingView.EditingModeListener() {
            @Override
            public void onEditingModeChanged(DrawingView.EditingMode mode) {
                DrawingView.DrawingMode drawingMode = drawingView.getDrawingMode();
                if (drawingMode != null && mode != null) {
                    updateModeButtons(mode, drawingMode);
                }
            }
        });
    }

    private void closeEditor() {
        finish();
    }

    /**
     * Tints the color button with the view's color; white also gets a border drawable.
     */
    private void updateColorButton(boolean pickingColor) {
        colorButton.setColorFilter(drawingView.getCurrentColor());
        if (drawingView.getCurrentColor() == Color.WHITE) {
            whiteColorBorder.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_palette_border));
        } else {
            whiteColorBorder.setBackgroundDrawable(null);
        }
    }

    /**
     * Request codes are the enum ordinals.
     */
    private enum RequestCode {
        SAVE_TO_SD, EXPORT, CANCEL_CONFIRM, CHOOSE_PIC_FOR_LAYER, CHOOSE_PIC_FOR_ADD_PHOTO, CROP_IMG_FOR_LAYER,
        CROP_IMAGE_FOR_ADD_PHOTO, SELECT_BRUSH, SELECT_TEXT, SELECT_SHAPE, SELECT_CLIPART;

        /**
         * Codes outside the ordinal range return null, which onActivityResult ignores.
         */
        public static RequestCode fromInt(int requestCode) {
            RequestCode[] values = RequestCode.values();
            return (requestCode < 0 || requestCode >= values.length) ? null : values[requestCode];
        }

        public int toInt() {
            return ordinal();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final RequestCode request = RequestCode.fromInt(requestCode);
        final Bundle extras = data != null ? data.getExtras() : null;
        // Only successful results that carry extras are handled.
        if (resultCode == RESULT_OK && request != null && extras != null) {
            switch (request) {
                case SELECT_CLIPART:
                    String clipArtPath = data.getStringExtra("selectedClipArtPath");
                    final byte[] clipArtBytes = AppUtils.readAssetBytes(getResources(), clipArtPath);
                    Runnable recreateRunnable = new Runnable() {
                        @Override
                        public void run() {
                            drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                            drawingView.setEditingMode(DrawingView.EditingMode.SHAPE);
                            drawingView.setClipArtData(clipArtBytes);
                        }
                    };
                    // Clip art needs an initialized view; otherwise it waits in pendingRunnables.
                    if (drawingView.isInitialized()) {
                        recreateRunnable.run();
                    } else {
                        pendingRunnables.add(recreateRunnable);
                    }
                    break;
                // Same brush build as updateBrushFromPanel, using the history returned by the
                // brush picker.
                case SELECT_BRUSH:
                    BrushHistory storedHistory = (BrushHistory) extras.getSerializable("extra.brush.history");
                    boolean eraseMode = drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE;
                    int selectedBrushId = storedHistory.getSelectedBrushId(eraseMode);
                    Brush newBrush = Brush.create(this, selectedBrushId);
                    Brush.Params params = storedHistory.getBrushSelectedParams(selectedBrushId, eraseMode);
                    if (newBrush != null) {
                        if (selectedBrushId == 21) {
                            int stickerId = storedHistory.getSelectedStickerIndex();
                            StickerProvider provider = StickerProvider.getInstance(this, "drawing");
                            ((StickerBrush) newBrush).setStickerPaths(provider.getStickerPaths(stickerId));
                            ((StickerBrush) newBrush).setTexture(
                                    TextureUtils.decodeTexture(provider.getTexturePath(stickerId))
                            );
                            ((StickerBrush) newBrush).setStickerIndex(stickerId);
                        } else if (selectedBrushId == 22) {
                            ((ShapeBrush) newBrush).setShapePath(storedHistory.getSelectedShapeName(eraseMode));
                        }
                    }
                    drawingView.setBrushHistory(storedHistory);
                    drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                    drawingView.setBrush(newBrush);
                    params.setColorRGB(drawingView.getCurrentColor());
                    drawingView.setBrushParams(params);
                    break;
                // Line and arrow are drawn in DRAW mode without the join setting; other names
                // become SVG shapes with it.
                case SELECT_SHAPE:
                    String name = extras.getString("extra.shape.name");
                    float shapeThickness = extras.getFloat("extra.shape.thickness", 1.0f);
                    int shapeOpacity = extras.getInt("extra.shape.opacity", 255);
                    boolean shapeIsFill = extras.getBoolean("extra.shape.style");
                    editingMode = DrawingView.EditingMode.SHAPE;
                    switch (name) {
                        case "line":
                            drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                            drawingView.setShape(ShapeOverlayController.ShapeType.LINE, null,
                                    new ShapeParams.Builder()
                                            .width(shapeThickness)
                                            .opacity(shapeOpacity)
                                            .color(drawingView.getCurrentColor())
                                            .build());
                            break;
                        case "arrow":
                            drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                            drawingView.setShape(ShapeOverlayController.ShapeType.ARROW, null,
                                    new ShapeParams.Builder().width(shapeThickness)
                                            .opacity(shapeOpacity)
                                            .color(drawingView.getCurrentColor())
                                            .build());
                            break;
                        default:
                            drawingView.setEditingMode(DrawingView.EditingMode.SHAPE);
                            drawingView.setShape(ShapeOverlayController.ShapeType.SVG, name,
                                    new ShapeParams.Builder()
                                            .width(shapeThickness)
                                            .color(drawingView.getCurrentColor())
                                            .join(shapeIsFill)
                                            .opacity(shapeOpacity)
                                            .build());
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebinds all tiles after every resume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (frameAdapter != null) {
            frameAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves flags, color, canvas size, draft meta, background buffer and the view's project and
     * modes under the keys onCreate and uiReadyRunnable read back, plus the state of the active
     * overlay controller.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("recent", recentColors);
        outState.putBoolean("isFirstDoneClicked", tutorialShownFlag);
        outState.putBoolean("isSelectionFragmentOpened", selectionOpenFlag);
        outState.putBoolean("isLayersFragmentOpened", layersFragmentOpenFlag);
        outState.putBoolean("isMedialLayersChecked", layersVisibleFlag);
        outState.putBoolean("isSaving", savingFlag);
        outState.putInt("lastColor", currentColor);
        if (savingDialog != null) {
            outState.putBundle("progressDialog", savingDialog.onSaveInstanceState());
        }
        outState.putSerializable("activeDraftMeta", projectManager.draftMeta);
        outState.putInt("prevFrameIndex", prevFrameIndex);
        outState.putInt("canvasWidth", canvasWidth);
        outState.putInt("canvasHeight", canvasHeight);
        outState.putSerializable("backgroundLayerBitmapBufferData", backgroundBitmapBuffer);
        outState.putFloat("thumbScaleFactor", thumbScaleFactor);
        if (drawingView != null) {
            outState.putSerializable("drawMode", drawingView.getDrawingMode());
            outState.putSerializable("editMode", drawingView.getEditingMode());

            if (drawingView.getLayerManager() != null && drawingView.getLayerManager().getProject() != null) {
                outState.putSerializable("activeProject", drawingView.getLayerManager().getProject());
            }

            // Only the overlay controller for the current editing mode saves its state.
            if (drawingView.getEditingMode() != null) {
                switch (drawingView.getEditingMode()) {
                    case BRUSH:
                        outState.putInt("currentColor", drawingView.getCurrentColor());
                        break;
                    case PHOTO:
                        outState.putBundle("imageOverlayControllerData", drawingView.getImageOverlayController().saveState());
                        break;
                    case TEXT:
                        outState.putBundle("textOverlayControllerData", drawingView.getTextController().saveState());
                        break;
                    case SHAPE:
                        outState.putBundle("shapeOverlayControllerData", drawingView.getShapeOverlayController().saveState());
                        break;
                    case COLOR_PICKER:
                        outState.putInt("currentColor", drawingView.getCurrentColor());
                        break;
                    default:
                        break;
                }
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Highlights the toolbar button for the current tool: draw mode marks brush, erase mode marks
     * eraser. Shape and fill modes leave the other of brush or eraser as it was.
     */
    private void updateModeButtons(DrawingView.EditingMode mode, DrawingView.DrawingMode drawingMode) {
        if (mode == null || drawingMode == null) {
            return;
        }
        switch (drawingMode) {
            case DRAW:
                switch (mode) {
                    case BRUSH:
                        findViewById(R.id.btn_brushes).setSelected(true);
                        findViewById(R.id.btn_eraser).setSelected(false);
                        findViewById(R.id.btn_shapes).setSelected(false);
                        findViewById(R.id.btn_fill).setSelected(false);
                        break;
                    case SHAPE:
                        findViewById(R.id.btn_shapes).setSelected(true);
                        findViewById(R.id.btn_brushes).setSelected(false);
                        findViewById(R.id.btn_fill).setSelected(false);
                        break;
                    case BUCKET_FILL:
                        findViewById(R.id.btn_brushes).setSelected(false);
                        findViewById(R.id.btn_shapes).setSelected(false);
                        findViewById(R.id.btn_fill).setSelected(true);
                        break;
                    default:
                        break;
                }
                break;
            case ERASE:
                switch (mode) {
                    case BRUSH:
                        findViewById(R.id.btn_brushes).setSelected(false);
                        findViewById(R.id.btn_eraser).setSelected(true);
                        findViewById(R.id.btn_shapes).setSelected(false);
                        findViewById(R.id.btn_fill).setSelected(false);
                        break;
                    case SHAPE:
                        findViewById(R.id.btn_shapes).setSelected(true);
                        findViewById(R.id.btn_eraser).setSelected(false);
                        findViewById(R.id.btn_fill).setSelected(false);
                        break;
                    case BUCKET_FILL:
                        findViewById(R.id.btn_eraser).setSelected(false);
                        findViewById(R.id.btn_shapes).setSelected(false);
                        findViewById(R.id.btn_fill).setSelected(true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back closes the topmost open item, in order: create-tutorial intro, tutorial overlay, color
     * picker, brush panel, size bar, active selection, shape panel, selection tool, layer preview;
     * only then does it leave the editor.
     */
    @Override
    public void onBackPressed() {
        if (colorPickerFragment != null) {
            colorPickerFragment.skipNextApply();
        }
        if (TooltipManager.isCreateTutorialActive()
                && TooltipManager.getCreateStep() == 0) {
            tutorialView.setVisibility(View.GONE);
            TooltipManager.setCreateStep(this, 1);
            AnalyticsLogger.logTutorialClose();
        } else if (tutorialView.getVisibility() == View.VISIBLE) {
            tutorialView.setVisibility(View.GONE);
        } else if (colorPickerOpenFlag) {
            hideColorPicker();
        } else if (brushPanelOpenFlag) {
            hideBrushPanel();
        } else if (brushSizeOpenFlag) {
            hideBrushSize();
        } else if (selectionFragment != null && selectionOpenFlag && selectionFragment.hasActiveSelection()) {
            selectionFragment.clearActiveSelection();
            selectionFragment.setSelectionActive(false);
        } else if (shapePanelOpenFlag) {
            hideShapePanel(shapeFragment);
        } else if (selectionOpenFlag) {
            AnalyticsLogger.logSelectionClose();

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("SelectionMainFragment");
            FragmentTransaction tr = fm.beginTransaction();
            if (fragment != null) {
                tr.remove(fragment);
            }
            tr.commitAllowingStateLoss();

            selectionBottomPanel.setVisibility(View.GONE);
            if (brushSizeContainer != null) {
                brushSizeContainer.setVisibility(View.GONE);
            }
            playPreviewButton.setVisibility(View.VISIBLE);
            topButtonsLayout.setVisibility(View.VISIBLE);
            bottomButtonsLayout.setVisibility(View.VISIBLE);
            drawingView.setVisibility(View.VISIBLE);
            drawingView.invalidate();

            selectionOpenFlag = false;

        } else if (layersFragmentOpenFlag) {
            // Closing the layer preview sets is.from.preview, so restoreAfterPreview rebuilds the
            // frame list after the slide-out.
            layersFragmentOpenFlag = false;
            AnalyticsLogger.logLayersClose("close");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("is.from.preview", true);
            editor.apply();
            layersFragment.getDetailsContainer().animate()
                    .y(screenHeight)
                    .setListener(new AnimatorEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            android.app.FragmentManager fm = getFragmentManager();
                            android.app.Fragment fragment = fm.findFragmentByTag(LayerPreviewFragment.TAG);
                            android.app.FragmentTransaction tr = fm.beginTransaction();
                            if (fragment != null) {
                                tr.remove(fragment);
                            }
                            tr.commitAllowingStateLoss();

                            if (fragment != null) {
                                restoreAfterPreview();
                            }
                        }
                    });
        } else if (getIntent().getExtras().getBoolean("fromNewEditor")) {
            AnalyticsLogger.logEditorClosed(projectManager.projectFile.getProjectRealName(), "new_editor");
            super.onBackPressed();
        } else exitEditor();
    }

    /**
     * Pads the strip ends so the end tiles can reach the center. With a 1080 px screen, 120 px
     * tiles and 2 px gaps, halfScreenWidth is 479: the last tile gets 480 px outside, centering it
     * at 540, and the add tile gets 358, so 2 + 120 + 358 = 480 px remain to the right of frame 1,
     * centering it too.
     */
    private class FrameSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int halfScreenWidth = (screenWidth - frameWidthPx - frameSpacing) / 2;
            if (parent.getChildPosition(view) == 0) {
                if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    outRect.set(halfScreenWidth - frameWidthPx - (frameSpacing / 2), 0, frameSpacing, 0);
                } else {
                    outRect.set(frameSpacing, 0, halfScreenWidth - frameWidthPx - (frameSpacing / 2), 0);
                }
            } else if (parent.getChildPosition(view) == frameAdapter.getItemCount() - 1) {
                if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    outRect.set(0, 0, halfScreenWidth + (frameSpacing / 2), 0);
                } else {
                    outRect.set(halfScreenWidth + (frameSpacing / 2), 0, 0, 0);
                }
            } else {
                // Every other tile gets one gap on its left.
                outRect.set(frameSpacing, 0, 0, 0);
            }
        }
    }

    /**
     * Opens a new shape fragment each time, seeded from the view's shape params with color forced
     * to black, or from defaults (opacity 255, width 20, joined, black).
     */
    public void showShapePanel(boolean drawShape) {
        shapeFragment = new SelectShapeFragment();
        ShapeParams shapeParams;
        ShapeParams _shapeParams = drawingView.getShapeParams();
        shapeFragment.setInteractive(shapeDrawMode == DrawingView.DrawingMode.ERASE);
        if (_shapeParams != null) {
            shapeParams = new ShapeParams(_shapeParams);
            shapeParams.setColorRGB(Color.BLACK);
        } else {
            shapeParams = new ShapeParams.Builder()
                    .opacity(255)
                    .width(20f)
                    .join(true)
                    .color(Color.BLACK).build();
        }
        shapeFragment.setParams(shapeParams);
        shapeFragment.setContainerView(shapeContainer);
        showFragment(R.id.select_shape_container, shapeFragment, FRAGMENT_MODE.REPLACE);


        if (colorPickerOpenFlag) {
            hideColorPicker();
        }
    }

    /**
     * Three panel states: mini compact raises the panel 48 dp and grows it as much; mini full pins
     * it to the top, hides tabs, disables paging and fills the height above the bottom bar; not
     * mini returns it to brushPanelHeight above the bottom bar with paging and tabs back. animate
     * picks animated or instant moves.
     */
    public void setBrushPanelState(boolean mini, boolean compact, int brushType, boolean animate) {
        if (mini) {
            brushFragment.updateParamVisibility(brushType, true);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) brushContainer.getLayoutParams();
            if (compact) {
                if (animate) {
                    brushContainer.animate()
                            .y(brushContainer.getY() - DensityUtils.dpToPixels(48, getApplicationContext()))
                            .setListener(null);
                } else {
                    brushContainer.setY(brushContainer.getY() - DensityUtils.dpToPixels(48, getApplicationContext()));
                }
                params.height = (int) (brushContainer.getMeasuredHeight() + DensityUtils.dpToPixels(48, getApplicationContext()));
            } else {
                brushPager.setPagingEnabled(false);
                if (animate) {
                    brushContainer.animate()
                            .y(0)
                            .setListener(null);
                    tabLayout.animate().cancel();
                    tabLayout.animate().alpha(0.0f)
                            .setListener(new AnimatorEndListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    tabLayout.setVisibility(View.GONE);
                                }
                            });
                } else {
                    brushContainer.setY(0);
                    tabLayout.setAlpha(0.0f);
                    tabLayout.setVisibility(View.GONE);
                }
                params.height = getResources().getDisplayMetrics().heightPixels - bottomButtonsLayout.getMeasuredHeight();
                brushContainer.setBackgroundColor(Color.WHITE);
            }
            brushContainer.setLayoutParams(params);
        } else {
            brushContainer.animate().cancel();
            brushPager.setPagingEnabled(true);
            tabLayout.animate().cancel();
            tabLayout.setVisibility(View.VISIBLE);
            if (animate) {
                brushContainer.animate()
                        .y(bottomButtonsLayout.getY() - brushPanelHeight)
                        .setListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                brushFragment.updateParamVisibility(brushType, false);
                                brushShapeFragment.resetPanel();
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) brushContainer.getLayoutParams();
                                params.height = (int) brushPanelHeight;
                                brushContainer.setLayoutParams(params);
                            }
                        });
                tabLayout.animate()
                        .alpha(1.0f)
                        .setListener(null);
            } else {
                brushContainer.setY(bottomButtonsLayout.getY() - brushPanelHeight);
                brushFragment.updateParamVisibility(brushType, false);
                brushShapeFragment.resetPanel();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) brushContainer.getLayoutParams();
                params.height = (int) brushPanelHeight;
                brushContainer.setLayoutParams(params);
                tabLayout.setAlpha(1.0f);
            }
        }
    }

    /**
     * Applies the panel: the visible page saves its params into a BrushHistory, a brush is built
     * for the id active in draw or erase mode, sticker (21) and shape (22) brushes get their extra
     * data, and the params take the current color.
     */
    public void updateBrushFromPanel() {
        BrushHistory brushHistory = ((PageFragmentAdapter) brushPager.getAdapter()).getFragment(brushPager.getCurrentItem()).saveBrushParams();
        boolean eraseMode = drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE;
        int selectedBrushId = brushHistory.getSelectedBrushId(eraseMode);
        Brush newBrush = Brush.create(this, selectedBrushId);
        Brush.Params params = brushHistory.getBrushSelectedParams(selectedBrushId, eraseMode);
        if (newBrush != null) {
            if (selectedBrushId == 21) {
                int stickerId = brushHistory.getSelectedStickerIndex();
                StickerProvider provider = StickerProvider.getInstance(this, "drawing");
                ((StickerBrush) newBrush).setStickerPaths(provider.getStickerPaths(stickerId));
                newBrush.setTexture(
                        TextureUtils.decodeTexture(provider.getTexturePath(stickerId))
                );
                ((StickerBrush) newBrush).setStickerIndex(stickerId);
            } else if (selectedBrushId == 22) {
                ((ShapeBrush) newBrush).setShapePath(brushHistory.getSelectedShapeName(eraseMode));
            }
        }
        drawingView.setBrushHistory(brushHistory);
        drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
        drawingView.setBrush(newBrush);
        params.setColorRGB(drawingView.getCurrentColor());
        drawingView.setBrushParams(params);
    }

    /**
     * Called on the UI thread once the frame adapter has been attached.
     */
    public interface PreviewCallback {
        void onReady();
    }

    /**
     * Rebuilds only the adapter and drag helper; the touch, scroll and decoration handlers from
     * setupFrameList stay attached. The current frame resets to 1.
     */
    private void setupFrameListAgain(final PreviewCallback callback) {
        currentFrameIndex = 1;
        frameAdapter = new FrameAdapter(EditorActivity.this);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                thumbScaleFactor = (float) Math.min(canvasWidth, canvasHeight) / frameWidthPx;
                frameAdapter.addItem(new FrameItem());
                for (int i = 0; i < projectManager.getSelectedDrawLayer().getCount(); i++) {
                    frameAdapter.insertFrame(currentFrameIndex, new FrameItem(projectManager.getSelectedDrawLayer().getItemPath(i),
                            projectManager.getSelectedDrawLayer().getItemThumbPath(i),
                            new GlideLoader.GlideSignature(new Random().nextInt())));
                }
                int startFrame = projectManager.getSelectedDrawLayer().getStart();
                int cacheSize = projectManager.getSelectedDrawLayer().getCount();
                FrameCache.getInstance().clearCache(projectManager.getDrawLayerIndex() - 1);
                FrameCache.getInstance().hasFrames(projectManager.getDrawLayerIndex() - 1, startFrame, cacheSize + startFrame, false);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                frameList.setAdapter(frameAdapter);
                itemTouchCallback = new DragSwipeCallback(frameAdapter);
                // The old helper is detached before the new one is attached.
                itemTouchHelper.attachToRecyclerView(null);
                itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
                itemTouchHelper.attachToRecyclerView(frameList);
                callback.onReady();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Microphone result for request 210: granted starts recording. Denied with no rationale to
     * show: the first time stores setting.mic.dialog, later times offer the app settings. Denied
     * with a rationale: clear the flag and ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 210:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    layersFragment.startRecording();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        if (micDialogFlag) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.msg_title_access_microphone);
                            builder.setMessage(R.string.msg_allow_access_microphone);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.btn_settings_cpt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(EditorActivity.this);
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
                            micDialogFlag = true;
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                            editor.putBoolean("setting.mic.dialog", micDialogFlag);
                            editor.apply();
                        }
                    } else {
                        micDialogFlag = false;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("setting.mic.dialog", micDialogFlag);
                        editor.apply();

                        android.support.v7.app.AlertDialog.Builder builder =
                                new android.support.v7.app.AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.msg_allow_access_microphone));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.btn_yes_capital),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(EditorActivity.this,
                                                new String[]{Manifest.permission.RECORD_AUDIO},
                                                210);
                                    }
                                });
                        builder.setNegativeButton(getString(R.string.btn_no_capital),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the four selection tool buttons and starts with add-lasso selected.
     */
    public void setupSelectionPanel() {
        selectionBottomPanel = (LinearLayout) findViewById(R.id.selection_bottomPanel);
        selectionBottomPanel.setVisibility(View.VISIBLE);
        selectBrushButton = (ImageButton) selectionBottomPanel.findViewById(R.id.btn_selection_brush);
        selectBrushButton.setOnClickListener(selectionClickListener);
        selectEraseButton = (ImageButton) selectionBottomPanel.findViewById(R.id.btn_selection_erase);
        selectEraseButton.setOnClickListener(selectionClickListener);
        addLassoButton = (ImageButton) selectionBottomPanel.findViewById(R.id.btn_add_lasso);
        addLassoButton.setOnClickListener(selectionClickListener);
        subLassoButton = (ImageButton) selectionBottomPanel.findViewById(R.id.btn_sub_lasso);
        subLassoButton.setOnClickListener(selectionClickListener);

        addLassoButton.setSelected(true);
        selectEraseButton.setSelected(false);
        selectBrushButton.setSelected(false);
        subLassoButton.setSelected(false);
    }

    /**
     * Opens the size bar when closed, closes it when open.
     */
    private void toggleBrushSize() {
        if (!brushSizeOpenFlag) {
            showBrushSize();
        } else {
            hideBrushSize();
        }
    }

    /**
     * The bar is rebuilt and repositioned on every opening, then slides up by its own height.
     */
    private void showBrushSize() {
        setupBrushSizeBar();
        brushSizeOpenFlag = true;
        brushSizeContainer.setVisibility(View.VISIBLE);
        brushSizeContainer.animate()
                .y(brushSizeY - brushSizeHeight)
                .setListener(null);
    }

    /**
     * Slides back to the toolbar edge and hides once there; the flag drops at once.
     */
    private void hideBrushSize() {
        brushSizeOpenFlag = false;
        brushSizeContainer.animate()
                .y(brushSizeY)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        brushSizeContainer.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Places the size bar at the bottom toolbar's top and binds the seek bar to the selection
     * brush size, e.g. progress 24 sets size 24.0; the bar swallows touches.
     */
    private void setupBrushSizeBar() {
        brushSizeContainer = (LinearLayout) findViewById(R.id.selection_brush_size_container);
        brushSizeContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        brushSizeHeight = brushSizeContainer.getLayoutParams().height;
        Rect toolbar = new Rect();
        bottomButtonsLayout.getGlobalVisibleRect(toolbar);
        brushSizeY = toolbar.top;
        brushSizeContainer.setY(brushSizeY);

        SeekBar seekBar = (SeekBar) findViewById(R.id.size_seek_bar);
        seekBar.setProgress((int) selectionFragment.drawController.getBrushParams().getSize());
        final TextView sizeText = (TextView) findViewById(R.id.size_text_view);
        sizeText.setText("" + seekBar.getProgress());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selectionFragment.drawController.getBrushParams().setSize((float) progress);
                sizeText.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Sizes the preview images to canvasFreeRect for playback, editing and returning
     * previewBgImageView's own params. Wide or square rects keep the left edge and center
     * vertically: a 1080-square rect centered at y 740 gets top margin 200. Tall rects center
     * horizontally and sit below the top bar.
     */
    public RelativeLayout.LayoutParams buildPreviewLayoutParams() {
        previewLayoutParamsA = (RelativeLayout.LayoutParams) previewBgImageView.getLayoutParams();

        previewLayoutParamsA.width = Math.round(canvasFreeRect.width());
        previewLayoutParamsA.height = Math.round(canvasFreeRect.height());
        if (canvasFreeRect.height() == canvasFreeRect.width() || canvasFreeRect.height() < canvasFreeRect.width()) {
            previewLayoutParamsA.height = Math.round(canvasFreeRect.height());
            previewLayoutParamsA.width = Math.round(canvasFreeRect.width());
            if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                previewLayoutParamsA.rightMargin = 0;
                previewLayoutParamsA.leftMargin = -Math.round(canvasFreeRect.width());
            } else {
                previewLayoutParamsA.leftMargin = 0;
                previewLayoutParamsA.rightMargin = -Math.round(canvasFreeRect.width());
            }
            previewLayoutParamsA.topMargin = Math.round(canvasFreeRect.centerY()) - Math.round(canvasFreeRect.height()) / 2;
            previewLayoutParamsA.bottomMargin = -Math.round(canvasFreeRect.centerY()) + Math.round(canvasFreeRect.height() / 2);
        }
        if (canvasFreeRect.height() > canvasFreeRect.width()) {
            previewLayoutParamsA.height = Math.round(canvasFreeRect.height());
            previewLayoutParamsA.width = Math.round(canvasFreeRect.width());
            if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                previewLayoutParamsA.rightMargin = Math.round(canvasFreeRect.centerX()) - previewLayoutParamsA.width / 2;
                previewLayoutParamsA.leftMargin = -(Math.round(canvasFreeRect.centerX()) + previewLayoutParamsA.width / 2);
            } else {
                previewLayoutParamsA.leftMargin = Math.round(canvasFreeRect.centerX()) - previewLayoutParamsA.width / 2;
                previewLayoutParamsA.rightMargin = -(Math.round(canvasFreeRect.centerX()) + previewLayoutParamsA.width / 2);
            }
            previewLayoutParamsA.topMargin = topButtonsLayout.getMeasuredHeight();
            previewLayoutParamsA.bottomMargin = -(Math.round(canvasFreeRect.centerY()) + previewLayoutParamsA.height / 2);
        }
        return previewLayoutParamsA;
    }

    /**
     * Places the preview images over previewRectF. Left-to-right uses its left edge, e.g. centerX
     * 550 and width 900 give 100. Right-to-left sets rightMargin to centerX + half + screenWidth -
     * 2 × right, the gap to the screen's right edge: right 1000 on 1080 gives 80.
     */
    public RelativeLayout.LayoutParams buildFrameLayoutParams() {
        frameLayoutParamsA = (RelativeLayout.LayoutParams) previewBgImageView.getLayoutParams();
        frameLayoutParamsA.width = Math.round(previewRectF.width());
        frameLayoutParamsA.height = Math.round(previewRectF.height());
        int halfWidth = Math.round(previewRectF.width() / 2);
        int halfHeight = Math.round(previewRectF.height() / 2);
        if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            frameLayoutParamsA.rightMargin = Math.round(previewRectF.centerX()) + halfWidth + screenWidth - Math.round(previewRectF.right) * 2;
            frameLayoutParamsA.leftMargin = -Math.round(previewRectF.centerX()) + halfWidth + screenWidth - Math.round(previewRectF.right) * 2;
        } else {
            frameLayoutParamsA.leftMargin = Math.round(previewRectF.centerX()) - halfWidth;
            frameLayoutParamsA.rightMargin = -(halfWidth + Math.round(previewRectF.centerX()));
        }
        frameLayoutParamsA.topMargin = Math.round(previewRectF.centerY()) - halfHeight;
        frameLayoutParamsA.bottomMargin = -(halfHeight + Math.round(previewRectF.centerY()));
        return frameLayoutParamsA;
    }

    /**
     * Places the preview images over the selection image rect; the top margin is its top edge,
     * e.g. centerY 600 and height 400 give 400.
     */
    public RelativeLayout.LayoutParams buildSelectionLayoutParams() {
        selectionLayoutParams = (RelativeLayout.LayoutParams) previewBgImageView.getLayoutParams();
        selectionLayoutParams.width = Math.round(selectionRectF.width());
        selectionLayoutParams.height = Math.round(selectionRectF.height());
        if (ViewCompat.getLayoutDirection(frameList) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            selectionLayoutParams.rightMargin = Math.round(selectionRectF.centerX()) + Math.round(selectionRectF.width()) / 2 + screenWidth - Math.round(selectionRectF.right) * 2;
            selectionLayoutParams.leftMargin = -Math.round(selectionRectF.centerX()) + Math.round(selectionRectF.width()) / 2 + screenWidth - Math.round(selectionRectF.right) * 2;
            selectionLayoutParams.rightMargin = -(Math.round(selectionRectF.centerX()) + Math.round(selectionRectF.width()) / 2);
        } else {
            selectionLayoutParams.leftMargin = Math.round(selectionRectF.centerX()) - Math.round(selectionRectF.width()) / 2;
        }
        selectionLayoutParams.topMargin = Math.round(selectionRectF.centerY()) - Math.round(selectionRectF.height()) / 2;
        selectionLayoutParams.bottomMargin = -(Math.round(selectionRectF.centerY()) - Math.round(selectionRectF.height()) / 2);
        return selectionLayoutParams;
    }

    /**
     * Dismisses the edit tutorial's tooltip, if one is showing.
     */
    public void hideTooltip() {
        if (activeTooltip != null && activeTooltip.isShowing()) {
            activeTooltip.dismiss();
        }
    }

    /**
     * Shows create-tutorial tooltip n and stores step n + 1; tooltip 4 also ends the create
     * tutorial.
     */
    private void showTooltipFor(int position, View view) {
        switch (position) {
            case 1:
                frameTooltip = TooltipManager.createTooltip(EditorActivity.this,
                        view,
                        Gravity.TOP,
                        R.string.tooltip_add_new_frame).show();
                TooltipManager.setCreateStep(EditorActivity.this, 2);
                AnalyticsLogger.logTooltipAddFrame("create");
                break;


            case 2:
                frameTooltip = TooltipManager.createTooltip(EditorActivity.this,
                        view,
                        Gravity.TOP,
                        R.string.tooltip_add_another_frame).show();
                TooltipManager.setCreateStep(EditorActivity.this, 3);
                AnalyticsLogger.logTooltipAddAnotherFrame();
                break;

            case 3:
                frameTooltip = TooltipManager.createTooltip(EditorActivity.this,
                        view,
                        Gravity.TOP,
                        R.string.tooltip_tap_to_play).show();
                TooltipManager.setCreateStep(EditorActivity.this, 4);
                AnalyticsLogger.logTooltipPlay("create");
                break;

            case 4:
                frameTooltip = TooltipManager.createTooltip(EditorActivity.this,
                        view,
                        Gravity.BOTTOM,
                        R.string.tooltip_tap_to_continue).show();
                TooltipManager.setCreateStep(EditorActivity.this, 5);
                TooltipManager.setCreateTutorialActive(false, this);
                AnalyticsLogger.logTooltipNext("create");
                break;

            default:
                break;
        }
    }

    /**
     * Dismisses the create tutorial's tooltip, if one is showing.
     */
    public void dismissTooltip() {
        if (frameTooltip != null && frameTooltip.isShowing()) {
            frameTooltip.dismiss();
        }
    }

    /**
     * Outside the new-editor flow, starts NewEditorActivity carrying the original cumming.from
     * extra. In every case it sets an OK result marked frame_editor, with layer_added when a layer
     * preview exists, then finishes.
     */
    public void returnToNewEditor() {
        Intent intent = new Intent(this, NewEditorActivity.class);
        if (!getIntent().getExtras().getBoolean("fromNewEditor")) {
            intent.putExtra("cumming.from",
                    getIntent().getStringExtra("cumming.from"));
            intent.putExtra("frame_editor_used", true);
            startActivity(intent);
        }
        intent.putExtra("cumming.from", "frame_editor");
        intent.putExtra("frame_editor_used", true);
        if (layersFragment != null) {
            intent.putExtra("layer_added", layersFragment.hasAddedLayer());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the selection tutorial overlay on demand.
     */
    public void showSelectionTutorial() {
        AppUtils.showTutorialOverlay(tutorialView, TutorialEnum.SELECTION, null);
    }

    /**
     * Marker type that setUpBrushPanel looks for among existing fragments; a match is cast to
     * SelectShapeFragment.
     */
    public interface ShapeFragmentMarker {
    }

}
