/*
 * Shows a looping preview of the project's animation above a layer editor made of two vertical
 * lists that move together: a column of layer thumbnails (drawings and one optional audio
 * recording) and a column of timeline rows whose start and end can be dragged. On activity
 * creation it reads the shared ProjectManager session, reopening the draft from saved state if
 * needed, and shows a still frame. It then builds both adapters on a background task and slides
 * the details panel up before starting playback. Most edits follow one order: stop the
 * FrameAnimationTask preview, change the project model and both adapters, save the project, clear
 * the frame cache, and start playback again. Rows run in reverse of project order, so row r is
 * draw layer getDrawLayersCount() - 1 - r; draw layer 0 has no row, and audio rows follow the
 * drawing rows. It also records an audio layer after a three-second countdown, and can duplicate,
 * delete, reorder, hide, mute and retime layers.
 */
package garteto.layerpreview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlenex.animator.analytics.AnalyticsLogger;
import com.renlenex.animator.items.TimelineLayer;
import com.renlenex.animator.items.TrackItem;
import com.renlenex.animator.project.AudioLayer;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.DrawLayer;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.LayerType;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.transform.TransformView;
import com.renlenex.animator.ui.LayerDetailsView;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.animator.ui.activity.MainActivity;
import com.renlenex.animator.ui.adapter.LayerDetailsAdapter;
import com.renlenex.animator.ui.adapter.LayerListAdapter;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.animator.util.DialogUtils;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.utils.AnimatedButton;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.AudioRecorder;
import com.renlenex.animator.utils.FrameAnimationTask;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.px.R;

import java.util.ArrayList;

import garteto.recycler.AnimatorEndListener;
import garteto.recycler.InterceptAllTouchListener;
import garteto.recycler.OneShotScrollListener;

import static com.renlenex.animator.project.LayerType.Drawing;
import static com.renlenex.animator.project.LayerType.Recording;

/**
 * Keeps only views and gesture state; the layers themselves live in the ProjectManager singleton's
 * projectFile, and every edit is written back with projectFile.save(). selectedFrame is read only
 * in onActivityCreated, so setSelectedFrame matters only when it is called before that point.
 */
public class LayerPreviewFragment extends Fragment {

    public static final String TAG = LayerPreviewFragment.class.getSimpleName();


    private FrameLayout recordContainer;
    private RelativeLayout customRecordContainer;
    private LinearLayout optionPanel;
    private LinearLayout addMenuPanel;
    private CheckBox autoReverseBox;
    private TextView sizeValueText;
    private TextView optionNameText;
    private LinearLayout detailsPanel;
    private LinearLayout layersWrapper;
    private FrameAnimationTask previewTask;
    private SeekBar sizeSeekBar;
    private HorizontalScrollView detailsScroll;
    private ImageButton speedButton;
    private ImageButton addLayerButton;
    private ImageView recordIcon;
    private LinearLayout moveLayersContainer;
    private ImageView previewBackground;
    private RelativeLayout previewContainer;
    /**
     * Scratch rectangle for the global bounds of moveLayersContainer. showRecordPanel and the
     * move-layers touch handler both refill it, and the ACTION_UP ratio uses whatever the last
     * move event stored.
     */
    private Rect listRect = new Rect();
    /**
     * Becomes true only after the load callback has attached both adapters. onResume checks it so
     * it does not slide the panel in or start playback while the lists are still empty.
     */
    private boolean listsLoaded;
    /**
     * Global bounds of the go-to-editor button, captured on each touch down on the move-layers
     * handle; its bottom edge is the upper limit when the details panel grows.
     */
    private Rect buttonRect = new Rect();
    private AnimatedButton customRecordButton;
    private ImageButton moveLayersButton;
    private ImageView previewView;
    private ImageButton goToEditorButton;
    /**
     * Display size in pixels, read once in onActivityCreated. screenWidth is also the preview's
     * height, because the preview area is square, and the y position where the details panel rests
     * once shown.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Pixel width of the layer drawable. It is the width of one frame cell when timeline widths
     * are computed, and a spacing unit for the record panel and the handle auto-scroll zone.
     */
    private int layerItemWidth;
    /**
     * Row of the selected drawing layer: draw layer count - 1 - the session's draw layer index.
     * For example, 4 draw layers with index 3 selected give row 0, the top row.
     */
    private int selectedIndex;
    private boolean addMenuOpen;
    private TransformView transformView;
    /**
     * While true, the load callback and onResume leave the panel position and playback alone.
     */
    private boolean panelClosing;
    /**
     * Row most recently chosen by a tap on the timeline list.
     */
    private int lastSelectedIndex;
    /**
     * Set by the details scroll listener when a scroll event actually arrives. On ACTION_UP the
     * details touch handler reads it: if false, it detaches that listener; if true, it leaves the
     * listener attached so an ongoing fling keeps moving the layer list, and clears the flag.
     */
    private boolean detailsScrolling;

    public interface OnCloseListener {
        void onClosed();
    }

    /**
     * True once a drawing layer has been added through the add menu while this fragment was shown.
     */
    public boolean hasAddedLayer() {
        return layerAdded;
    }

    /**
     * Both the timeline list and the thumbnail wrapper get the same width: the total animation
     * length plus 6 spare cells, times the cell width, but never narrower than the screen. For
     * example, 10 frames at 60 px give 960 px, which becomes 1080 on a 1080 px wide screen.
     */
    public void updateWidths() {
        int allAnimationLength = Math.max((session.projectFile.getAllAnimationLength() + 6) * layerItemWidth, screenWidth);
        detailsList.getLayoutParams().width = allAnimationLength + 0;
        layersWrapper.getLayoutParams().width = allAnimationLength;
        detailsList.requestLayout();
        layersWrapper.requestLayout();
    }

    private interface OnLoadedListener {
        void onLoaded();
    }

    /**
     * True while the animation plays in previewView. False while playback is paused and the
     * TransformView edits the selected frame. Several handlers use it to choose between refreshing
     * the transform view and restarting playback.
     */
    private boolean livePreview = true;
    private boolean speedMode;
    private boolean resumed;
    /**
     * Frame chosen before this screen opened; it only picks the still image shown while the lists
     * load.
     */
    private int selectedFrame;
    /**
     * recordLengthMs is the full planned recording length. remainingMs holds the record timer's
     * last tick and, when the user stops recording early, is turned into the elapsed time.
     */
    private int recordLengthMs;
    private int remainingMs;
    /**
     * Layout manager of the timeline list, kept so updateVisibleDetails and updateAllDetails can
     * ask which rows are on screen.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener listScrollListener;
    private RecyclerView.OnScrollListener detailsScrollListener;
    /**
     * Set on every touch down on the thumbnail list and cleared once a long-press drag moves. The
     * thumbnail click listener acts only while it is true, so a drag toward the delete button does
     * not also count as a click.
     */
    private boolean layerDragging;
    private View rootView;
    private boolean layerAdded;
    /**
     * Background task that builds the adapters; it is cancelled in onDestroyView.
     */
    private AsyncTask loadTask;
    private ProgressDialog progressDialog;
    private ImageButton pauseButton;
    private Dialog loadingDialog;
    private boolean scaleMode;
    private boolean opacityMode;
    private boolean sliderVisible;
    private AudioRecorder recorder;
    private CountDownTimer recordTimer;
    private CountDownTimer countdownTimer;
    private ImageButton copyButton;
    private ImageButton scaleButton;
    private ImageButton opacityButton;
    private ImageButton editButton;
    private AudioLayer audioLayer;
    private RecyclerView layerList;
    private RecyclerView detailsList;
    private LayerListAdapter layerAdapter;
    private LayerDetailsAdapter detailsAdapter;
    private String recordPath;
    private OnCloseListener closeListener;


    /**
     * Shared ProjectManager singleton holding the open project, the draft meta and the selected
     * draw layer.
     */
    private ProjectManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout here; everything is wired up in onActivityCreated, where the
        // activity and the session are available.
        rootView = inflater.inflate(R.layout.fragment_layers_preview, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Setup order matters here. The screen size must be known before setupPreviewViews sizes the
     * panels. previewView must be found before setupButtons attaches listeners to it. The two
     * lists must be found before loadLayers, whose onPreExecute sets their layout managers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The open event is logged only on first creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null) AnalyticsLogger.logLayersOpen();
        EditorActivity activity = ((EditorActivity)getActivity());
        if (activity != null){
            // Tooltips from the layers or editor screens are dismissed and hidden before this
            // panel covers them.
            if (TooltipManager.isLayersTooltipActive() || TooltipManager.isEditorTooltipActive()) {
                activity.dismissTooltip();
                activity.hideTooltip();
            }
        }

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        session = ProjectManager.getInstance();
        // если сессия не инициализирована, восстанавливаем draft из сохранённого состояния
        if (savedInstanceState != null && (session.projectFile == null || session.draftMeta == null)) {
            DraftMeta draftMeta = (DraftMeta) savedInstanceState.getSerializable("activeDraftMeta");
            DraftProvider.getInstance().getDrafts();
            // если мы не смогли открыть Draft прерываем выполнение метода,
            // поскольку может возникнуть ряд ошибок
            if (draftMeta == null) {
                // Both failure paths, a missing saved meta and a failed openDraft, work the same
                // way: a toast is shown, MainActivity is brought to the front with the activities
                // above it cleared, the editor activity finishes, and the method returns before
                // any view is touched.
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.msg_error_smtg_went_wrong), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                return;
            }
            if (!session.openDraft(draftMeta)) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.msg_error_smtg_went_wrong), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
                return;
            }
        }
        FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
        // The drawable is decoded only to read its pixel width; the bitmap is not kept.
        layerItemWidth = BitmapFactory.decodeResource(getResources(), R.drawable.layer).getWidth();
        detailsScroll = (HorizontalScrollView)rootView.findViewById(R.id.wrapper_scrollView);
        previewView = (ImageView)rootView.findViewById(R.id.preview);
        sizeSeekBar = (SeekBar) rootView.findViewById(R.id.size_seek_bar);
        setupButtons();
        previewBackground = (ImageView)rootView.findViewById(R.id.preview_bg);
        Bitmap firstBitmap = null;
        // Project frame index of the selected frame in the selected layer: start plus scale times
        // the frame. With start 2, scale 3 and selectedFrame 4 it is 14.
        int index = session.getSelectedDrawLayer().getStart() + session.getSelectedDrawLayer().getScale() * selectedFrame;
        String framePath = FrameCache.getInstance().getFramePath(session.getDrawLayerIndex(),
                index, false);
        // A cached frame file is used when one exists. Otherwise item 0 of layer 0 is used, and if
        // that is null too, the background stays empty.
        if (framePath != null) {
            firstBitmap = BitmapLoader.loadBitmap(framePath);
        } else {
            firstBitmap = session.projectFile.getLayerItem(0, 0);
        }
        if (firstBitmap != null) {
            previewBackground.setImageBitmap(firstBitmap);
        }
        listsLoaded = false;
        layersWrapper = (LinearLayout) rootView.findViewById(R.id.layers_wrapper);
        detailsList = (RecyclerView) rootView.findViewById(R.id.layer_details_list);
        layerList = (RecyclerView) rootView.findViewById(R.id.layer_list);
        // setupPreviewViews parks detailsPanel at screenHeight, off-screen, until the load
        // callback slides it up.
        setupPreviewViews();
        setupLayerOptions();
        setupRecordViews();
        setupTransformView();
        // The callback runs on the main thread after the background build. Only there are the
        // adapters attached to the lists.
        loadLayers(new OnLoadedListener() {
            @Override
            public void onLoaded() {
                layerList.setAdapter(layerAdapter);
                detailsList.setAdapter(detailsAdapter);
                listsLoaded = true;
                if (!panelClosing) {
                    if (resumed) {
                        // When the fragment is already resumed, the panel slides up to y =
                        // screenWidth, just under the square preview; when the slide ends,
                        // playback starts and the still background is hidden. If it is not resumed
                        // yet, onResume does this later.
                        detailsPanel
                                .animate()
                                .y(screenWidth)
                                .setDuration(200)
                                .setListener(new AnimatorEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        startPlayback();
                                        previewBackground.setVisibility(View.GONE);
                                    }
                                });
                    }
                }
                // Widths are set only after the adapters are attached, and the loading dialog
                // opened in onPreExecute is closed last.
                updateWidths();
                hideLoading();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The horizontal timeline goes back to its left edge every time the fragment resumes.
        detailsScroll.fullScroll(View.FOCUS_LEFT);
        resumed = true;
        if (!panelClosing && listsLoaded) {
            // A panel still at screenHeight has never been slid in. On later resumes it is already
            // in place and only playback restarts.
            if (detailsPanel.getY() == screenHeight) {
                detailsPanel.animate().y(screenWidth).setDuration(200).setListener(null);
                previewBackground.setVisibility(View.GONE);
            }
            startPlayback();
        }
        AnalyticsLogger.logScreenView("layer_screen");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the draft meta under the key that onActivityCreated reads to reopen the project
        // after the process is recreated.
        outState.putSerializable("activeDraftMeta", session.draftMeta);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // resumed is cleared first, so a load that finishes while paused does not slide the panel
        // in or start playback.
        resumed = false;
        stopPreview(null);
        // An active recording is stopped. An audio layer that was never marked recorded is removed
        // from the project, but the project is not saved here.
        cancelRecording();
        if (audioLayer != null) {
            if (!audioLayer.isRecorded()) {
                session.projectFile.deleteAudioLayer(audioLayer);
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        dismissProgress();
        // The loop runs to the adapter's item count, but getChildAt only returns attached child
        // views and gives null past them, so only the rows on screen release their bitmaps and
        // drawing caches.
        if (rootView != null && detailsAdapter != null) {
            for (int i = 0; i < detailsAdapter.getItemCount(); i++) {
                View layerView = detailsList.getChildAt(i);
                if (layerView != null) {
                    LayerDetailsView layerDetails = ((LayerDetailsView) layerView
                            .findViewById(R.id.layer_details_item));
                    layerDetails.releaseBitmaps();
                    layerDetails.destroyDrawingCache();
                }
                RelativeLayout layerLayout = (RelativeLayout) layerList.getChildAt(i);
                if (layerLayout != null) {
                    layerLayout.destroyDrawingCache();
                }
            }
        }
        // Adapters are cleared and set to null, and the preview task is released, before the view
        // references are dropped.
        if (layerAdapter != null) {
            layerAdapter.clear();
            layerAdapter = null;
        }
        if (detailsAdapter != null) {
            detailsAdapter.clear();
            detailsAdapter = null;
        }
        if (previewTask != null) {
            previewTask.release();
            previewTask = null;
        }
        if (layerList != null) {
            layerList.destroyDrawingCache();
            layerList = null;
        }
        if (detailsList != null) {
            detailsList.destroyDrawingCache();
            detailsList = null;
        }
        if (previewBackground != null) {
            previewBackground.destroyDrawingCache();
            previewBackground = null;
        }
        if (previewView != null) {
            previewView.destroyDrawingCache();
            previewView = null;
        }
        if (detailsScroll != null) {
            detailsScroll.destroyDrawingCache();
            detailsScroll = null;
        }
        if (detailsPanel != null) {
            detailsPanel.destroyDrawingCache();
            detailsPanel = null;
        }
        if (layersWrapper != null) {
            layersWrapper.destroyDrawingCache();
            layersWrapper = null;
        }
        if (rootView != null) {
            rootView.destroyDrawingCache();
            rootView = null;
        }
        // Cancelling the load task only matters if doInBackground has not started its loops yet;
        // see the flag handling in loadLayers.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
        progressDialog = null;
        listScrollListener = null;
        detailsScrollListener = null;
        closeListener = null;
        super.onDestroyView();
    }

    /**
     * Added to the timeline list while a start or end handle is being dragged, so the list takes
     * no other touches; it is removed again on the next touch down or up.
     */
    private RecyclerView.OnItemTouchListener touchBlocker = new InterceptAllTouchListener();

    /**
     * Shows the loading dialog and sets layout managers on the main thread, builds both adapters
     * on the thread pool, then calls the listener on the main thread.
     */
    private void loadLayers(final OnLoadedListener listener) {
        loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                LayerPreviewFragment.this.showLoading();
                // Each list gets its own vertical layout manager. Only the timeline list's manager
                // is kept in the field, for the queries about which rows are visible.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                layerList.setLayoutManager(layoutManager);
                LayerPreviewFragment.this.layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                detailsList.setLayoutManager(LayerPreviewFragment.this.layoutManager);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // isCancelled() is read once and passed in as a value, so the populate loops only
                // see the cancellation state from the moment they were called.
                if (!isCancelled()) {
                    populateDetailsList(isCancelled());
                    populateLayerList(isCancelled());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLoadFinished(aVoid);
            }

            protected void onLoadFinished(Void result) {
                if (listener != null) listener.onLoaded();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rows are added at index 0 every time: audio layers first, then draw layers from 1 upward.
     * The result is the highest draw layer on top, down to draw layer 1, followed by the audio
     * layers.
     */
    private void populateLayerList(boolean stopFlag) {
        layerAdapter = new LayerListAdapter(getActivity());
        for (int i = 0; i < session.projectFile.getAudioLayersCount(); i++) {
            if (stopFlag) {
                return;
            }
            String path = session.projectFile.getLayerAudioPath(i);
            TrackItem item = new TrackItem(path, LayerType.Recording);
            item.setMuted(session.projectFile.getAudioLayer(i).isMuted());
            layerAdapter.insertLayer(0, item);
        }
        // Starts at 1: draw layer 0 never gets a row.
        for (int i = 1; i < session.projectFile.getDrawLayersCount(); i++) {
            if (stopFlag) {
                return;
            }
            String path = session.projectFile.getLayerItemThumbPath(i, 0);
            layerAdapter.insertLayer(0, new TrackItem(path, LayerType.Drawing, session.projectFile.getDrawLayer(i).isHidden()));
        }
        // Maps the session's selected draw layer to its row and locks that row, which marks it as
        // the selected one.
        selectedIndex = session.projectFile.getDrawLayersCount() - 1 - session.getDrawLayerIndex();
        TrackItem item = (TrackItem)layerAdapter.getItem(selectedIndex);
        // If the adapter has no item at the computed row, row 0 is locked instead.
        if (item == null) item = (TrackItem)layerAdapter.getItem(0);
        item.setLocked(true);
        layerAdapter.setListener(new LayerListAdapter.OnLayerClickListener() {
            @Override
            public void onLayerClick(View v, int position) {
                // Clicks count only while layerDragging is still set from the touch down, that is,
                // before any long-press drag has moved.
                if(layerDragging) {
                    hideOptionPanel();
                    TrackItem item = (TrackItem) layerAdapter.getItem(position);
                    if(item.getLayerType().equals(LayerType.Drawing)) {
                        // Only one row may be locked: every other locked row is unlocked and
                        // redrawn.
                        for (int i = 0; i < layerAdapter.getItemCount(); i++) {
                            TrackItem it = (TrackItem)layerAdapter.getItem(i);
                            if (it.getLocked() && !it.equals(item)) {
                                it.setLocked(false);
                                layerAdapter.notifyItemChanged(i);
                            }
                        }
                        // Clicking the row that is already selected toggles whether the selected
                        // draw layer is hidden, on both the row and the project.
                        if (item.getLocked()) {
                            if (!item.getHidden()) {
                                item.setHidden(true);
                                session.getSelectedDrawLayer().setHidden(true);
                            } else {
                                item.setHidden(false);
                                session.getSelectedDrawLayer().setHidden(false);
                            }
                            session.projectFile.save();
                            // In paused edit mode the cache for layer 0 is cleared and the
                            // transform handle's hidden flag is synced. During live preview only
                            // the selected layer's cache is cleared.
                            if (!livePreview) {
                                FrameCache.getInstance().clearCache(0);
                                transformView.getHandle().hidden = session.getSelectedDrawLayer().isHidden();
                                transformView.invalidate();
                            } else {
                                FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                            }
                            layerAdapter.notifyItemChanged(position);
                        } else {
                            // Clicking another drawing row selects the draw layer at count - 1 -
                            // row; in paused mode the transform view is rebuilt for the new layer.
                            session.selectDrawLayer(session.projectFile
                                    .getDrawLayer(session.projectFile.getDrawLayersCount() - 1 - position));
                            session.projectFile.save();
                            if (!livePreview) {
                                FrameCache.getInstance().clearCache(0);
                                transformView.setupLayer();
                            }
                            item.setLocked(true);
                            layerAdapter.notifyItemChanged(position);
                        }
                    } else if(item.getLayerType().equals(LayerType.Recording)) {
                        // Mute always toggles audio layer 0; the add-sound button allows at most
                        // one audio layer. The row's flag flips at once, while the project change
                        // waits for the preview to stop and then restarts playback.
                        if (item.getMuted()) {
                            item.setMuted(false);
                            stopPreview(new FrameAnimationTask.Callback2() {
                                @Override
                                public void onStopped() {
                                    session.projectFile.getAudioLayer(0).setMuted(false);
                                    session.projectFile.save();
                                    startPlayback();
                                }
                            });
                        } else {
                            item.setMuted(true);
                            stopPreview(new FrameAnimationTask.Callback2() {
                                @Override
                                public void onStopped() {
                                    session.projectFile.getAudioLayer(0).setMuted(true);
                                    session.projectFile.save();
                                    startPlayback();
                                }
                            });
                        }
                        layerAdapter.notifyItemChanged(position);
                    }
                    // setChecked calls the box's change listener whenever the state actually
                    // changes, so selecting a layer with a different auto-reverse setting also
                    // runs that listener.
                    autoReverseBox.setChecked(session.getSelectedDrawLayer().isAutoReverse());
                }
            }
        });
        // Runs the thumbnail gestures. A 500 ms long press starts a horizontal drag toward the
        // row's delete button. A vertical move on the locked drawing row reorders layers one step
        // for every item height moved. A plain touch attaches the listener that mirrors scrolling
        // to the timeline list.
        layerList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            View frameView;
            View deleteContainer;
            View deleteButton;
            View itemView;
            float downX;
            float downY;
            int draggedPosition;
            LayerDragRunnable longPressRunnable;
            boolean overDelete;
            TrackItem draggedItem;
            float currentY;
            float pendingStartY;
            float dragDeltaY;
            // Moving more than 5 dp from the down point before the long press fires cancels it.
            float touchSlop = AppUtils.dpToPx(getActivity(), 5);

            private int scrollYAtDown;
            private boolean dragging;
            int draggedIndex = -1;
            // One item height is the vertical distance needed for each reorder step. Half of it is
            // subtracted from the raw x so the dragged frame stays centred under the finger.
            float itemHeight = getResources().getDimension(R.dimen.layer_list_item_size);
            float halfItemHeight = itemHeight / 2;
            private boolean scrolledFlag = false;
            // Runs on the main looper, so the long-press runnable cannot fire before the setters
            // that follow postDelayed have finished.
            final Handler handler = new Handler(Looper.getMainLooper());

            Rect itemRect = new Rect();
            Rect frameRect = new Rect();

            {
                longPressRunnable = new LayerDragRunnable();
            }

            // Runs once the long press fires. It switches to drag mode, widens the list to full
            // width so the frame can slide sideways, dims the frame, and reveals the delete area
            // with haptic feedback.
            class LayerDragRunnable implements Runnable {

                private float startX;

                private View frameView;
                private View deleteContainer;

                @Override
                public void run() {
                    dragging = true;
                    layerList.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layerList.requestLayout();
                    if (frameView != null) {
                        frameView.setX(startX);
                        frameView.setAlpha(0.4f);
                        frameView.requestLayout();
                    }
                    if (deleteContainer != null) {
                        deleteContainer.setVisibility(View.VISIBLE);
                        deleteContainer.requestLayout();
                        deleteContainer.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                    // Moving an item to its own position makes the adapter redraw that row without
                    // reordering anything.
                    layerAdapter.notifyItemMoved(draggedPosition, draggedPosition);
                }

                public void setStartX(float startX) {
                    this.startX = startX;
                }

                public void setFrameView(View frameView) {
                    this.frameView = frameView;
                }

                public void setDeleteContainer(View deleteContainer) {
                    this.deleteContainer = deleteContainer;
                }
            }

            // Returns true only during a long-press drag, or once a reorder candidate has moved
            // more than 20 px, so the list's own scrolling stops and onTouchEvent gets the moves.
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                currentY = e.getY();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        layerDragging = true;
                        // Every touch down puts the list back to its narrow wrapper width, in case
                        // a drag had widened it.
                        layerList.getLayoutParams().width = (int)LayerPreviewFragment.this.getResources()
                                .getDimension(R.dimen.layer_list_wrapper_width);
                        layerList.requestLayout();
                        dragging = false;
                        downX = e.getX();
                        downY = e.getY();
                        currentY = e.getY();
                        scrolledFlag = false;
                        pendingStartY = currentY;
                        dragDeltaY = 0;
                        itemView = layerList.findChildViewUnder(e.getX(), currentY);
                        if (itemView != null) {
                            frameView = itemView.findViewById(R.id.frame);
                            deleteContainer = itemView.findViewById(R.id.layer_delete_container);
                            deleteButton = itemView.findViewById(R.id.btn_layer_delete);
                            // The adapter position comes from the timeline list's
                            // getChildAdapterPosition, with the thumbnail row view as the
                            // argument.
                            draggedPosition = detailsList.getChildAdapterPosition(itemView);
                            draggedItem = (TrackItem) layerAdapter.getItem(draggedPosition);
                            // Only the locked drawing row, the selected layer, can be reordered;
                            // for any other row draggedIndex is -1.
                            if (draggedItem.getLayerType().equals(LayerType.Drawing) && draggedItem.getLocked()) {
                                draggedIndex = draggedPosition;
                            } else {
                                draggedIndex = -1;
                            }

                            if (draggedItem != null) {
                                handler.postDelayed(longPressRunnable, 500);
                                longPressRunnable.setStartX(e.getRawX() - halfItemHeight);
                                longPressRunnable.setFrameView(frameView);
                                longPressRunnable.setDeleteContainer(deleteContainer);
                                frameView.getGlobalVisibleRect(frameRect);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Movement past the slop in either direction cancels the pending long
                        // press; a drag that is already running is not affected.
                        if (Math.abs(downX - e.getX()) > touchSlop ||
                                Math.abs(downY - e.getY()) > touchSlop) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        if (dragging) {
                            layerDragging = false;
                            frameView.setX(e.getRawX() - halfItemHeight);
                            layerAdapter.notifyItemMoved(draggedPosition, draggedPosition);
                            frameView.getGlobalVisibleRect(frameRect);
                            deleteButton.getGlobalVisibleRect(itemRect);
                            // The row counts as over delete while the dragged frame's screen
                            // rectangle overlaps the delete button's. The button shows a selected
                            // state, and lifting the finger then asks to confirm the delete.
                            if (itemRect.intersects(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)) {
                                overDelete = true;
                                deleteButton.setSelected(true);
                                deleteButton.requestLayout();
                                return true;
                            } else {
                                overDelete = false;
                                deleteButton.setSelected(false);
                                deleteButton.requestLayout();
                                return true;
                            }
                        } else   if (draggedIndex != -1 && !dragging) {
                            dragDeltaY = currentY - pendingStartY;
                            if (Math.abs(dragDeltaY) > 20) {
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        draggedIndex = -1;
                        handler.removeCallbacks(longPressRunnable);
                        if (dragging) {
                            layerDragging = false;
                            dragging = false;
                            frameView.setX(0);
                            layerAdapter.notifyItemMoved(draggedPosition, draggedPosition);
                            layerList.getLayoutParams().width = (int)LayerPreviewFragment.this.getResources()
                                    .getDimension(R.dimen.layer_list_wrapper_width);
                            layerList.requestLayout();
                            frameView.setAlpha(1.0f);
                            frameView.requestLayout();
                            deleteContainer.setVisibility(View.INVISIBLE);
                            deleteContainer.requestLayout();
                            // The delete confirmation opens only if the finger was lifted while
                            // over the delete button.
                            if (overDelete) {
                                confirmDeleteLayer(draggedItem.getLayerType(), draggedPosition);
                            }
                        }
                        break;
                }
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // Any touch down on the thumbnails stops a fling of the timeline list.
                    detailsList.stopScroll();
                }
                // When not intercepting, the event is passed on to onTouchEvent by hand, so the
                // scroll-sync setup on touch down still happens.
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && draggedIndex == -1 && !dragging) {
                    onTouchEvent(rv, e);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                currentY = e.getY();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrolledFlag = false;
                        // The mirroring listener is attached only while the timeline list is idle
                        // and no reorder is pending. clearOnScrollListeners is called first, so a
                        // previous listener cannot double the mirrored scroll.
                        if (detailsList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE  &&
                                draggedIndex == -1) {
                            scrollYAtDown = rv.getScrollY();
                            rv.clearOnScrollListeners();
                            rv.addOnScrollListener(listScrollListener);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (draggedIndex != -1 && !dragging) {
                            dragDeltaY = currentY - pendingStartY;
                            // Moving down by one item height swaps the row with the one below it.
                            // Each step resets pendingStartY, so further travel produces more
                            // steps.
                            if (dragDeltaY >= itemHeight) {
                                if (draggedIndex >= 0 &&
                                        draggedIndex < session.projectFile.getDrawLayersCount() - 2) {
                                    pendingStartY = currentY;
                                    stopPreview(new FrameAnimationTask.Callback2() {
                                        @Override
                                        public void onStopped() {
                                            // Row to project index: with 4 draw layers, row 1 is
                                            // draw layer 2, which is swapped with layer 1 below
                                            // it.
                                            int positionInProject = session.projectFile
                                                    .getDrawLayersCount() - 1 - draggedIndex;
                                            // Adapters, selection and flags change only when
                                            // swapLayers reports success. Playback restarts either
                                            // way.
                                            if (session.projectFile.swapLayers(positionInProject, positionInProject - 1)) {
                                                scrolledFlag = true;
                                                // Of the two swapped indices, the cache of the lower
                                                // one is cleared.
                                                FrameCache.getInstance().clearCache(positionInProject - 1);
                                                layerAdapter.swapLayers(draggedIndex, draggedIndex + 1);
                                                detailsAdapter.swapLayers(draggedIndex, draggedIndex + 1);
                                                layerAdapter.notifyItemMoved(draggedIndex, draggedIndex + 1);
                                                detailsAdapter.notifyItemMoved(draggedIndex, draggedIndex + 1);
                                                layerAdapter.notifyItemRangeChanged(draggedIndex, 2);
                                                detailsAdapter.notifyItemRangeChanged(draggedIndex, 2);
                                                // The dragged row is the selected layer, so
                                                // draggedIndex and the session selection follow it:
                                                // the row number goes up by one and the project
                                                // index down by one.
                                                draggedIndex += 1;
                                                session.selectDrawLayer(session.projectFile
                                                        .getDrawLayer(session.getDrawLayerIndex() - 1));
                                                session.projectFile.save();
                                            }
                                            startPlayback();
                                        }
                                    });
                                }
                            } else if (dragDeltaY < -itemHeight) {
                                if (draggedIndex >= 0) {
                                    pendingStartY = currentY;
                                    stopPreview(new FrameAnimationTask.Callback2() {
                                        @Override
                                        public void onStopped() {
                                            int positionInProject = session.projectFile
                                                    .getDrawLayersCount() - 1 - draggedIndex;
                                            if (session.projectFile.swapLayers(positionInProject, positionInProject + 1)) {
                                                FrameCache.getInstance().clearCache(positionInProject);
                                                layerAdapter.swapLayers(draggedIndex, draggedIndex - 1);
                                                detailsAdapter.swapLayers(draggedIndex, draggedIndex - 1);
                                                layerAdapter.notifyItemMoved(draggedIndex, draggedIndex - 1);
                                                detailsAdapter.notifyItemMoved(draggedIndex, draggedIndex - 1);
                                                layerAdapter.notifyItemRangeChanged(draggedIndex - 1, 2);
                                                detailsAdapter.notifyItemRangeChanged(draggedIndex - 1, 2);
                                                draggedIndex -= 1;
                                                session.selectDrawLayer(session.projectFile
                                                        .getDrawLayer(session.getDrawLayerIndex() + 1));
                                                session.projectFile.save();
                                            }
                                            startPlayback();
                                        }
                                    });
                                }
                            }
                        } else if (dragging) {
                            layerDragging = false;
                            frameView.setX(e.getRawX() - halfItemHeight);
                            layerAdapter.notifyItemMoved(draggedPosition, draggedPosition);
                            frameView.getGlobalVisibleRect(frameRect);
                            deleteButton.getGlobalVisibleRect(itemRect);
                            if (itemRect.intersects(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)) {
                                overDelete = true;
                                deleteButton.setSelected(true);
                                deleteButton.requestLayout();
                            } else {
                                overDelete = false;
                                deleteButton.setSelected(false);
                                deleteButton.requestLayout();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressRunnable);
                        if (dragging) {
                            layerDragging = false;
                            dragging = false;
                            frameView.setX(0);
                            layerAdapter.notifyItemMoved(draggedPosition, draggedPosition);
                            layerList.getLayoutParams().width = (int)LayerPreviewFragment.this.getResources()
                                    .getDimension(R.dimen.layer_list_wrapper_width);
                            layerList.requestLayout();
                            frameView.setAlpha(1.0f);
                            frameView.requestLayout();
                            deleteContainer.setVisibility(View.INVISIBLE);
                            deleteContainer.requestLayout();
                            if (overDelete) {
                                confirmDeleteLayer(draggedItem.getLayerType(), draggedPosition);
                            }
                        }
                        // If the list did not scroll during the gesture and no reorder is active,
                        // the mirroring listener is detached.
                        if (rv.getScrollY() == scrollYAtDown && draggedIndex == -1) {
                            rv.removeOnScrollListener(listScrollListener);
                        }
                        // scrolledFlag is set only by a successful downward swap in this gesture,
                        // and it triggers the rearrange event.
                        if (scrolledFlag) {
                            AnalyticsLogger.logLayerRearrange(session.projectFile.getProjectRealName());
                        }
                        draggedIndex = -1;
                        break;
                    // A second finger ends any reordering.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        draggedIndex = -1;
                        break;
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Copies the thumbnail list's scroll to the timeline list so the rows stay lined up.
        listScrollListener = new OneShotScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                detailsList.scrollBy(dx, dy);
            }
        };
    }

    private interface OnCloneListener {
        void onCloned(int where);
    }

    /**
     * The clone goes directly above the selected layer, at index + 1, while the selection stays on
     * the original. Example: 4 layers with layer 2 selected put the clone at 3, row (3 + 1) - 3 =
     * 1. The layer is copied and saved on a background thread; the adapters are changed on the main
     * thread, just before onCloned notifies them.
     */
    private void duplicateLayer(final OnCloneListener listener) {
        new AsyncTask<Void, Void, Integer>() {
            private int numberOfDrawLayers;

            @Override
            protected Integer doInBackground(Void... voids) {
                return cloneInBackground(voids);
            }

            @Override
            protected void onPostExecute(Integer positionInProject) {
                onCloneFinished(positionInProject);
            }

            // numberOfDrawLayers is taken before the insert, as the draw layer count minus 1 at
            // that moment. The copy is inserted into the project's list right above the selected
            // layer.
            protected Integer cloneInBackground(Void... voids) {
                int positionInProject = session.getDrawLayerIndex() + 1;
                numberOfDrawLayers = session.projectFile.getDrawLayersCount() - 1;
                session.projectFile.getDrawLayers().add(positionInProject
                        , new DrawLayer(session.getSelectedDrawLayer()));
                // The copy's images are loaded into its buffer and the project is saved, still on
                // the background thread.
                session.projectFile.getDrawLayer(positionInProject).fromPngToBuffer();
                session.projectFile.save();
                FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                return positionInProject;
            }

            // Runs on the main thread. Both adapters get the new row at the same row index, and
            // the listener then sends the insert notifications.
            protected void onCloneFinished(Integer integer) {
                int positionInProject = integer;
                String path = session.projectFile.getLayerItemThumbPath(positionInProject, 0);
                layerAdapter.insertLayer((numberOfDrawLayers + 1) - positionInProject, new TrackItem(path, Drawing));
                DrawLayer d = session.projectFile.getDrawLayer(positionInProject);
                ArrayList<String> thumbnails = d.getImageThumbPaths();
                detailsAdapter.insertLayer((numberOfDrawLayers + 1) - positionInProject
                        , new TimelineLayer(thumbnails, d.getStart(), d.getDuration()
                        , session.projectFile.getFramesLength()
                        , d.getScale(), d.isAutoReverse(), Drawing));
                if (listener != null) listener.onCloned(integer);
                // Cancels the task once its work is finished; the result has already been passed
                // to the listener.
                this.cancel(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds timeline rows in the same order as populateLayerList, so row r in both lists is the
     * same layer. Each row gets the frames left from its start to the end of the animation.
     */
    private void populateDetailsList(boolean stopFlag) {
        detailsAdapter = new LayerDetailsAdapter(getActivity());
        for (int i = 0; i < session.projectFile.getAudioLayersCount(); i++) {
            if (stopFlag) return;
            AudioLayer audioLayer = session.projectFile.getAudioLayer(i);
            // For audio rows, the length available is the whole animation minus the layer's start,
            // cast to int.
            int animationLength = session.projectFile.getAllAnimationLength() - (int)audioLayer.getStart();
            detailsAdapter.insertLayer(0, new TimelineLayer(audioLayer.getPath()
                    , audioLayer.getStart(), audioLayer.getDuration()
                    , animationLength, audioLayer.getType()));
        }
        for (int i = 1; i < session.projectFile.getDrawLayersCount(); i++) {
            if (stopFlag) return;
            DrawLayer drawLayer = session.projectFile.getDrawLayer(i);
            ArrayList<String> thumbnails = drawLayer.getImageThumbPaths();
            int animationLength = session.projectFile.getAllAnimationLength() - drawLayer.getStart();
            detailsAdapter.insertLayer(0, new TimelineLayer(thumbnails
                    , drawLayer.getStart(), drawLayer.getDuration(), animationLength
                    , drawLayer.getScale(), drawLayer.isAutoReverse(), Drawing));
        }
        // Only the settled callbacks change the model: each stops the preview, applies the value,
        // saves, refreshes row widths and restarts playback.
        detailsAdapter.setListener(new LayerDetailsView.OnRangeChangeListener() {
            @Override
            public void onStartChanged(int value) {
            }

            @Override
            public void onDurationChanged(int value) {
            }

            @Override
            public void onStartSettled(final int value, final int position) {
                stopPreview(new FrameAnimationTask.Callback2() {
                    @Override
                    public void onStopped() {
                        TimelineLayer d = (TimelineLayer) detailsAdapter.getItem(position);
                        d.setStartFrame(value);
                        if (d.getLayerType().equals(Drawing)) {
                            // A drawing row's start is applied to the session's selected draw
                            // layer, and the cache for that layer is cleared.
                            session.getSelectedDrawLayer().setStart(value);
                            updateVisibleDetails(position, d.getEndFrame());
                            session.projectFile.save();
                            FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                        } else if (d.getLayerType().equals(Recording)) {
                            // Audio row to audio index: with 4 draw layers and 2 audio layers,
                            // rows 3 and 4 map to 4 + 2 - 2 - row, giving audio 1 and audio 0.
                            int positionInProject = session.projectFile.getDrawLayersCount()
                                    + session.projectFile.getAudioLayersCount() - 2 - position;
                            session.projectFile.getAudioLayer(positionInProject).setStart(value);
                            session.projectFile.save();
                            updateVisibleDetails(position, d.getEndFrame());
                        }
                        updateWidths();
                        AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName(), "drawing", "start");
                        startPlayback();
                    }
                });
            }

            @Override
            public void onDurationSettled(final int value, final int position) {
                stopPreview(new FrameAnimationTask.Callback2() {
                    @Override
                    public void onStopped() {
                        TimelineLayer d = (TimelineLayer) detailsAdapter.getItem(position);
                        d.setEndFrame(value);
                        // The end value from the row is stored as the duration of the selected
                        // draw layer or of the matching audio layer, using the same row-to-index
                        // mapping as for the start.
                        if (d.getLayerType().equals(Drawing)) {
                            session.getSelectedDrawLayer().setDuration(value);
                        } else if (d.getLayerType().equals(Recording)) {
                            int positionInProject = session.projectFile.getDrawLayersCount()
                                    + session.projectFile.getAudioLayersCount() - 2 - position;
                            session.projectFile.getAudioLayer(positionInProject).setDuration(value);
                        }
                        updateVisibleDetails(position, value);
                        session.projectFile.save();
                        FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                        updateWidths();
                        AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName(), "drawing", "duration");
                        startPlayback();
                    }
                });
            }
        });
        // Copies the timeline list's vertical scroll to the thumbnail list, and marks that a
        // scroll really happened so the up handler keeps the listener during a fling.
        detailsScrollListener = new OneShotScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                detailsScrolling = true;
                layerList.scrollBy(dx, dy);
            }
        };
        // When the timeline is scrolled sideways, the vertical mirroring listener is detached from
        // the timeline list; posX only filters out callbacks with an unchanged x.
        detailsScroll.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    int posX = 0;

                    @Override
                    public void onScrollChanged() {
                        if (detailsScroll != null ) {
                            if (posX != detailsScroll.getScrollX()) {
                                posX = detailsScroll.getScrollX();
                                detailsList.removeOnScrollListener(detailsScrollListener);
                            }
                        }
                    }
                });
        // Decides for each touch on the timeline whether it is a horizontal scroll of the
        // surrounding HorizontalScrollView or a drag of a row's start or end handle. Handle events
        // go straight to the row's LayerDetailsView, and dragging a handle widens the lists and
        // scrolls near the edge.
        detailsList.setOnTouchListener(new View.OnTouchListener() {

            final int dragThreshold = 10;
            float downX;
            float downY;
            float lastX;
            float lastY;
            float deltaX, deltaY;
            float accumulatedDx;
            float accumulatedDy;
            int edgeLimit = 50;
            int maxDeltaX = 70;
            float totalAbsDx;
            LayerDetailsView layerDetails;
            private int scrollYStart;
            int pressedPosition = 0;
            boolean dragStarted = false;
            View pressedView = null;
            private boolean interceptAdded = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Every touch down first removes the blocker and stops the thumbnail list,
                        // so a fling there cannot fight this gesture.
                        detailsList.removeOnItemTouchListener(touchBlocker);
                        interceptAdded = false;
                        layerList.stopScroll();
                        // The mirroring listener is attached only when both lists are idle.
                        if ((layerList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                                && (detailsList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)) {
                            scrollYStart = detailsList.getScrollY();
                            detailsList.clearOnScrollListeners();
                            detailsList.addOnScrollListener(detailsScrollListener);
                        }
                        // The pressed row and its LayerDetailsView are kept for the rest of the
                        // gesture; a touch on empty space leaves the previous values in place.
                        pressedView = detailsList.findChildViewUnder(event.getX(), event.getY());
                        if (pressedView != null) {
                            pressedPosition = detailsList.getChildAdapterPosition(pressedView);
                            layerDetails = ((LayerDetailsView) pressedView
                                    .findViewById(R.id.layer_details_item));
                        }

                        dragStarted = false;
                        downX = event.getX();
                        downY = event.getY();
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // x movement per event is capped at 70 px in either direction. A jump of
                        // 120 px counts as 70, both for auto-scroll and for width growth. The
                        // accumulators are reset only on ACTION_UP.
                        deltaX = event.getX() - lastX;
                        deltaY = event.getY() - lastY;

                        if (deltaX > maxDeltaX) deltaX = maxDeltaX;
                        if (deltaX < -maxDeltaX) deltaX = -maxDeltaX;
                        lastX = event.getX();
                        lastY = event.getY();
                        accumulatedDx += deltaX;
                        totalAbsDx += Math.abs(deltaX);
                        accumulatedDy += deltaY;
                        // Over empty space, horizontal travel above 10 px marks the gesture as a
                        // scroll.
                        if (pressedView == null) {
                            if (Math.abs(accumulatedDx) > dragThreshold) {
                                dragStarted = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap without a horizontal drag on a row other than the selected one
                        // selects it; only drawing rows change the session's selected layer.
                        if (pressedPosition != session.projectFile.getDrawLayersCount() - 1
                                - session.getDrawLayerIndex() && !dragStarted) {
                            lastSelectedIndex = pressedPosition;
                            TrackItem item = (TrackItem) layerAdapter.getItem(pressedPosition);
                            if(item.getLayerType().equals(Drawing)) {
                                for (int i = 0; i < layerAdapter.getItemCount(); i++) {
                                    TrackItem it = (TrackItem)layerAdapter.getItem(i);
                                    if (it.getLocked() && !it.equals(item)) {
                                        it.setLocked(false);
                                        layerAdapter.notifyItemChanged(i);
                                    }
                                }
                                session.selectDrawLayer(session.projectFile.getDrawLayer(session
                                        .projectFile.getDrawLayersCount() - 1 - pressedPosition));
                                session.projectFile.save();
                                item.setLocked(true);
                                autoReverseBox.setChecked(session.getSelectedDrawLayer().isAutoReverse());
                                layerAdapter.notifyItemChanged(pressedPosition);
                            }
                        }
                        // If no mirrored scroll event arrived, the listener is removed now;
                        // otherwise it stays for the fling and the flag is reset.
                        if (!detailsScrolling) {
                            detailsList.removeOnScrollListener(detailsScrollListener);
                        } else {
                            detailsScrolling = false;
                        }
                        dragStarted = false;
                        accumulatedDx = 0;
                        accumulatedDy = 0;
                        totalAbsDx = 0;
                        detailsList.removeOnItemTouchListener(touchBlocker);
                        interceptAdded = false;
                        break;
                }
                // While the gesture is a scroll, the parent may intercept it. Otherwise
                // interception is blocked and the event is passed on to the row with its index, so
                // the row can detect a handle drag.
                if (dragStarted) {
                    detailsList.requestDisallowInterceptTouchEvent(false);
                } else {
                    detailsList.requestDisallowInterceptTouchEvent(true);
                    if (pressedView != null && layerDetails != null) {
                        layerDetails.setIndex(pressedPosition);
                        layerDetails.dispatchTouchEvent(event);
                        if (layerDetails.isDraggingEnd() || layerDetails.isDraggingStart()) {
                            if (!interceptAdded) {
                                detailsList.addOnItemTouchListener(touchBlocker);
                                interceptAdded = true;
                            }
                            // Within two cells of the right screen edge the timeline scrolls by
                            // the capped delta, and anywhere else it follows leftward moves,
                            // keeping the dragged handle in view.
                            if (event.getRawX() > screenWidth - layerItemWidth * 2) {
                                detailsScroll.smoothScrollBy((int) deltaX, 0);
                            }
                            if (event.getRawX() < screenWidth - layerItemWidth * 2 &&
                                    deltaX < 0) {
                                detailsScroll.smoothScrollBy((int) deltaX, 0);
                            }
                            // Dragging an end handle to the right widens the timeline list and the
                            // thumbnail wrapper by the same delta; moving left leaves the widths
                            // as they are.
                            if (layerDetails.isDraggingEnd()) {
                                if (deltaX > 0) {
                                    ViewGroup.LayoutParams params = detailsList.getLayoutParams();
                                    params.width += deltaX;
                                    detailsList.invalidate();
                                    ViewGroup.LayoutParams layoutParams = layersWrapper.getLayoutParams();
                                    layoutParams.width += deltaX;
                                    layersWrapper.requestLayout();
                                }
                            } else {
                                // Dragging a start handle to the right grows both widths by the
                                // row's width plus 1.5 times the delta, for example 300 + 15 = 315
                                // px for a 10 px move; moving left adds nothing.
                                int d = 0;
                                if (deltaX < 0) {
                                    d = 0;
                                } else {
                                    d = layerDetails.getLayoutParams().width + (int) (deltaX * 1.5);
                                }
                                detailsList.getLayoutParams().width += d;
                                detailsList.invalidate();

                                ViewGroup.LayoutParams layoutParams = layersWrapper.getLayoutParams();
                                layoutParams.width += d;
                                layersWrapper.requestLayout();
                            }
                        } else if (Math.abs(accumulatedDx) > dragThreshold) {
                            dragStarted = true;
                        }
                    }
                }
                // Always returns false, so the list itself also gets every event and can scroll or
                // fling.
                return false;
            }
        });
    }

    private void setupButtons() {
        addMenuPanel = (LinearLayout)rootView.findViewById(R.id.btn_add_layers_container);
        // Before Lollipop, the add menu gets a fixed 110 dp width and a drawable background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            addMenuPanel.getLayoutParams().width = AppUtils.dpToPx(getActivity(), 110);
            addMenuPanel.setBackgroundResource(R.drawable.layer_component);
        }
        speedButton = (ImageButton)rootView.findViewById(R.id.btn_speed);
        speedButton.setOnClickListener(createButtonListener(R.id.btn_speed));

        addLayerButton = (ImageButton)rootView.findViewById(R.id.btn_add);
        addLayerButton.setOnClickListener(createButtonListener(R.id.btn_add));

        ImageButton addSoundLayerButton = (ImageButton)rootView.findViewById(R.id.btn_add_sound_layer);

        // The add-sound button is shown only on API 18 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addSoundLayerButton.setVisibility(View.GONE);
        } else {
            addSoundLayerButton.setVisibility(View.VISIBLE);
        }
        addSoundLayerButton.setOnClickListener(createButtonListener(R.id.btn_add_sound_layer));

        ImageButton addDrawLayerButton = (ImageButton)rootView.findViewById(R.id.btn_add_draw_layer);
        addDrawLayerButton.setOnClickListener(createButtonListener(R.id.btn_add_draw_layer));

        previewView.setOnClickListener(createButtonListener(R.id.preview));
        // Any touch on the preview closes the option panel and, during live playback, switches to
        // paused edit mode. It returns false so the click listener still gets the tap.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideOptionPanel();
                if (livePreview) pausePreview();
                return false;
            }
        });

        goToEditorButton = (ImageButton) rootView.findViewById(R.id.btn_go_to_editor);
        goToEditorButton.setOnClickListener(createButtonListener(R.id.btn_go_to_editor));
    }

    /**
     * One factory for the button listeners, chosen by view id; an id with no branch gets null,
     * which clears any listener.
     */
    private View.OnClickListener createButtonListener(int btnId) {
        View.OnClickListener listener = null;
        if (btnId == R.id.btn_speed) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addMenuOpen) hideAddMenu();
                    // Speed mode turns off the scale and opacity modes. The slider starts at
                    // ceil(1 / speed) - 1, so a speed of 0.25 shows position 3 and the label 4.
                    if (!speedMode) {
                        opacityButton.setSelected(false);
                        scaleButton.setSelected(false);
                        opacityMode = false;
                        scaleMode = false;
                        speedMode = true;
                        speedButton.setSelected(true);
                        showOptionPanel(getString(R.string.settings_speed),
                                (int) Math.ceil(1.0f / session.projectFile.getSpeed()) - 1);
                    } else {
                        hideOptionPanel();
                    }
                }
            };
        } else if (btnId == R.id.preview) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOptionPanel();
                }
            };
        } else if (btnId == R.id.btn_add_draw_layer) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works only while the add menu is open. The whole add needs more than
                    // 124857600 bytes of free storage, or else a toast is shown.
                    if (addMenuOpen) {
                        hideOptionPanel();
                        if (AppUtils.getAvailableStorageBytes() > 124857600L) {
                            if (layerAdapter != null) {
                                for (int i = 0; i < layerAdapter.getItemCount(); i++) {
                                    TrackItem it = (TrackItem) layerAdapter.getItem(i);
                                    if (it.getLocked()) {
                                        it.setLocked(false);
                                        layerAdapter.notifyItemChanged(i);
                                    }
                                }
                                // The new layer holds one blank, fully transparent ARGB_8888 frame
                                // of the project's frame size. It goes at the end of the project
                                // list, which is the top row, and becomes the selected layer.
                                DrawLayer drawLayer = new DrawLayer();
                                Bitmap bm = Bitmap.createBitmap(session.projectFile.frameWidth
                                        , session.projectFile.frameHeight, Bitmap.Config.ARGB_8888);
                                drawLayer.insertItemWithImage(bm, 0);
                                session.projectFile.insertLayer(drawLayer, session.projectFile.getDrawLayersCount());
                                session.selectDrawLayer(drawLayer);
                                session.projectFile.save();
                                if (!livePreview) {
                                    transformView.setupLayer();
                                }
                                // The thumbnail comes from the last project index, which is where
                                // the new layer was inserted.
                                String path = session.projectFile
                                        .getLayerItemThumbPath(session.projectFile.getDrawLayersCount() - 1, 0);
                                layerAdapter.insertLayer(0, new TrackItem(path, Drawing));
                                TrackItem item = (TrackItem) layerAdapter.getItem(0);
                                item.setLocked(true);
                                layerAdapter.notifyItemInserted(0);
                                // The timeline row's thumbnails are read through the session's
                                // selected layer, which is the new layer at this point.
                                ArrayList<String> thumbPaths = new ArrayList<String>();
                                for (int i = 0; i < drawLayer.getCount(); i++) {
                                    thumbPaths.add(session.getSelectedDrawLayer().getItemThumbPath(i));
                                }
                                detailsAdapter.insertLayer(0, new TimelineLayer(thumbPaths
                                        , drawLayer.getStart(), drawLayer.getDuration()
                                        , session.projectFile.getAllAnimationLength(), drawLayer.getScale()
                                        , drawLayer.isAutoReverse(), Drawing));
                                detailsAdapter.notifyItemInserted(0);
                                layerAdapter.notifyItemRangeChanged(0, layerAdapter.getItemCount());
                                detailsAdapter.notifyItemRangeChanged(0, detailsAdapter.getItemCount());
                                AnalyticsLogger.logLayerAdded(session.projectFile.getProjectRealName(), "drawing");
                                detailsList.smoothScrollToPosition(0);
                                layerList.smoothScrollToPosition(0);
                                // Makes hasAddedLayer return true from now on.
                                layerAdded = true;
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.warning_device_out_memory),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        } else if (btnId == R.id.btn_add) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOptionPanel();
                    if (!addMenuOpen) {
                        showAddMenu();
                    } else {
                        hideAddMenu();
                    }
                }
            };
        } else if (btnId == R.id.btn_add_sound_layer){
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addMenuOpen) {
                        hideOptionPanel();
                        if (AppUtils.getAvailableStorageBytes() > 124857600L) {
                            // Only one audio layer is allowed. The speed button is disabled while
                            // the record panel is up, because the recording length is based on the
                            // current speed.
                            if (session.projectFile.getAudioLayersCount() < 1) {
                                speedButton.setEnabled(false);
                                showRecordPanel();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.warning_add_one_audio_layer)
                                                , Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.warning_device_out_memory),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };
        } else if (btnId == R.id.btn_go_to_editor) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel slides down to the screen bottom, and only then does the fragment
                    // close.
                    if (detailsPanel != null) {
                        AnalyticsLogger.logLayersClose("close");
                        detailsPanel
                                .animate()
                                .y(screenHeight)
                                .setListener(new AnimatorEndListener() {
                                    @Override
                                    public void onAnimationEnd(final Animator animation) {
                                        super.onAnimationEnd(animation);
                                        closeToEditor();
                                    }
                                });
                    }
                }
            };
        }

        return listener;
    }

    private void showAddMenu() {
        // addMenuOpen changes at once, so the add-layer click handlers work even while the fade is
        // still running.
        addMenuOpen = true;
        addMenuPanel.animate().alpha(1.0f).setListener(null);
        addLayerButton.animate().rotation(45.0f);
        addMenuPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The menu fades out and is set to GONE when the fade ends; addMenuOpen is already false by
     * then.
     */
    private void hideAddMenu() {
        addLayerButton.animate().rotation(0.0f);
        addMenuPanel
                .animate()
                .alpha(0.0f)
                .setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        addMenuPanel.setVisibility(View.GONE);
                    }
                });
        addMenuOpen = false;
    }

    /**
     * Keeps the screen on and stops playback. After a 3 s countdown it creates the audio layer and
     * starts the recorder together with playback, so recording and animation begin together. A
     * second timer ends the recording at the full length unless the user stops it first.
     */
    public void startRecording() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopPreview(null);
        customRecordButton.morph();
        customRecordContainer.setVisibility(View.VISIBLE);
        recordContainer.setVisibility(View.VISIBLE);
        recordIcon.setImageResource(R.drawable.count_down_anim);
        AnimationDrawable animation = (AnimationDrawable)recordIcon.getDrawable();
        animation.setOneShot(true);
        animation.start();
        customRecordButton.setEnabled(false);
        previewView.setEnabled(false);
        // 3000 ms countdown with 1 s ticks that do nothing; only onFinish matters.
        countdownTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(final long l) {
            }

            @Override
            public void onFinish() {
                recordContainer.setVisibility(View.GONE);
                customRecordButton.setEnabled(true);
                // The audio layer is appended to the project here, before the recorder has written
                // anything.
                audioLayer = session.projectFile.insertAudioLayerOfType(Recording, session.projectFile.getAudioLayersCount());
                // Real time needed to play the whole animation once: frames times seconds per
                // frame. For example, 48 frames at speed 0.25 give 12000 ms.
                recordLengthMs = (int) (session.projectFile.getAllAnimationLength()
                        * session.projectFile.getSpeed() * 1000);
                remainingMs = recordLengthMs;
                recordPath = audioLayer.getPath();
                recorder = new AudioRecorder(recordPath, recordLengthMs);
                startPlayback();
                customRecordButton.startProgressAnimation(recordLengthMs);
                if (recorder.start()) {
                    // The timer runs 3 ms past the planned length and stores each tick's remaining
                    // time for a manual stop.
                    recordTimer = new CountDownTimer(recordLengthMs + 3, 1000) {
                        @Override
                        public void onTick(final long l) {
                            remainingMs = (int) l;
                        }

                        @Override
                        public void onFinish() {
                            previewView.setEnabled(true);
                            if (speedButton != null) {
                                speedButton.setEnabled(true);
                            }
                            // A manual stop marks the layer recorded first, so this end-of-timer
                            // path only finishes recordings that ran the full length.
                            if (!audioLayer.isRecorded()) {
                                customRecordContainer.setVisibility(View.GONE);
                                recordContainer.setVisibility(View.GONE);
                                recordIcon.setImageResource(R.drawable.ic_soundre_3);
                                customRecordButton.unmorph();
                                // If the recorder reports failure on stop, the recording counts as
                                // too short: the layer is deleted and saved away, and the
                                // screen-on flag is cleared.
                                if (!recorder.stop()) {
                                    Toast.makeText(getActivity(), R.string.toaste_msg_recording_too_short,
                                            Toast.LENGTH_LONG).show();
                                    if (audioLayer != null) {
                                        session.projectFile.deleteAudioLayer(audioLayer);
                                        session.projectFile.save();
                                    }
                                    recorder = null;
                                    getActivity().getWindow()
                                            .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                } else {
                                    audioLayer.setRecorded(true);
                                    // Duration in frames: ms / 1000 / speed. Using the example
                                    // above, 12000 ms at speed 0.25 is 48 frames.
                                    audioLayer.setDuration(recordLengthMs / 1000.0f / session.projectFile.getSpeed());
                                    session.projectFile.save();
                                    TrackItem layerItem = new TrackItem(audioLayer.getPath()
                                            , audioLayer.getType());
                                    TimelineLayer layerDetailsItem = new TimelineLayer(audioLayer.getPath()
                                            , audioLayer.getStart(), audioLayer.getDuration()
                                            , session.projectFile.getAllAnimationLength(), audioLayer.getType());
                                    // The audio row goes right after the drawing rows. With 4 draw
                                    // layers and the new single audio layer, position is 4 - 2 + 1
                                    // = 3, and rows 0 to 2 are drawings.
                                    int position = session.projectFile.getDrawLayersCount() - 2
                                            + session.projectFile.getAudioLayersCount();
                                    detailsAdapter.insertLayer(position, layerDetailsItem);
                                    layerAdapter.insertLayer(position, layerItem);
                                    layerAdapter.notifyItemInserted(position);
                                    detailsAdapter.notifyItemInserted(position);
                                    layerAdapter.notifyItemRangeChanged(0, layerAdapter.getItemCount());
                                    detailsAdapter.notifyItemRangeChanged(0, detailsAdapter.getItemCount());
                                    recorder = null;
                                    AnalyticsLogger.logLayerAdded(session.projectFile.getProjectRealName(), "recording");
                                    getActivity().getWindow()
                                            .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    // Playback is stopped and then started again, so the preview
                                    // picks up the new audio layer.
                                    stopPreview(new FrameAnimationTask.Callback2() {
                                        @Override
                                        public void onStopped() {
                                            startPlayback();
                                        }
                                    });
                                }
                            }
                        }
                    }.start();
                } else {
                    // If the recorder fails to start, a toast is shown and the icon is reset. The
                    // audio layer created above stays in the project.
                    Toast.makeText(getActivity(), getResources().getString(R.string.popup_msg_smtg_wrong_try_again)
                            , Toast.LENGTH_SHORT).show();
                    recordIcon.setImageResource(R.drawable.ic_soundre_3);
                    recorder = null;
                }
            }
        }.start();
    }

    public void setupRecordViews() {
        recordContainer = (FrameLayout) rootView.findViewById(R.id.btn_record_container);
        recordIcon = (ImageView) rootView.findViewById(R.id.btn_start_record);
        customRecordContainer = (RelativeLayout) rootView.findViewById(R.id.custom_record_container);

        customRecordButton = (AnimatedButton) rootView.findViewById(R.id.custom_record_btn);
        customRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no active recorder, a tap starts recording, but only when a microphone
                // exists and requestMicrophonePermission returns true. With a recorder present, a
                // tap stops it early.
                if (recorder == null) {
                    if (AudioRecorder.hasMicrophone(getActivity())) {
                        if (AudioRecorder.requestMicrophonePermission(getActivity())) {
                            startRecording();
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources()
                                .getString(R.string.warning_you_dont_have_mic), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    customRecordButton.unmorph();
                    previewView.setEnabled(true);
                    if (speedButton != null) {
                        speedButton.setEnabled(true);
                    }
                    customRecordButton.setEnabled(true);
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    if (recordTimer != null) {
                        recordTimer.cancel();
                    }
                    // Marking the layer recorded before stopping makes the pending timer path skip
                    // it, and keeps onPause from deleting it.
                    audioLayer.setRecorded(true);
                    // Turns the last remaining time into elapsed time: 12000 planned with 7000
                    // left gives 5000 ms. It moves in whole-second ticks, since the timer ticks
                    // once a second.
                    remainingMs = recordLengthMs - remainingMs;
                    recordContainer.setVisibility(View.GONE);
                    customRecordContainer.setVisibility(View.GONE);
                    customRecordButton.unmorph();
                    recordIcon.setImageResource(R.drawable.ic_soundre_3);
                    if (!recorder.stop()) {
                        Toast.makeText(getActivity(), R.string.toaste_msg_recording_too_short
                                , Toast.LENGTH_LONG).show();
                        if (audioLayer != null) {
                            session.projectFile.deleteAudioLayer(audioLayer);
                            session.projectFile.save();
                        }
                        recorder = null;
                        getActivity().getWindow()
                                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        // Same frame conversion as the timed path: 5000 ms at speed 0.25 is 20
                        // frames.
                        audioLayer.setDuration(remainingMs / 1000.0f / session.projectFile.getSpeed());
                        session.projectFile.save();
                        TrackItem layerItem = new TrackItem(audioLayer.getPath()
                                , audioLayer.getType());
                        TimelineLayer layerDetailsItem = new TimelineLayer(audioLayer.getPath()
                                , audioLayer.getStart(), audioLayer.getDuration()
                                , session.projectFile.getAllAnimationLength(), audioLayer.getType());
                        int position = session.projectFile.getDrawLayersCount() - 2
                                + session.projectFile.getAudioLayersCount();
                        detailsAdapter.insertLayer(position, layerDetailsItem);
                        layerAdapter.insertLayer(position, layerItem);
                        layerAdapter.notifyItemInserted(position);
                        detailsAdapter.notifyItemInserted(position);
                        layerAdapter.notifyItemRangeChanged(0, layerAdapter.getItemCount());
                        detailsAdapter.notifyItemRangeChanged(0, detailsAdapter.getItemCount());
                        recorder = null;
                        getActivity().getWindow()
                                .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        AnalyticsLogger.logLayerAdded(session.projectFile.getProjectRealName(), "recording");
                        stopPreview(new FrameAnimationTask.Callback2() {
                            @Override
                            public void onStopped() {
                                startPlayback();
                            }
                        });
                    }
                }
            }
        });
        ImageButton cancelRecord = (ImageButton) rootView.findViewById(R.id.btn_cancel_record);
        // Cancelling stops everything, removes any audio layer created by the countdown without
        // saving, and restarts playback.
        cancelRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecording();
                if (audioLayer != null) {
                    session.projectFile.deleteAudioLayer(audioLayer);
                }
                startPlayback();
            }
        });
    }

    /**
     * Shows the record controls. If the layer list's top is within two cells of the screen top,
     * the preview container grows over time by the list's height plus four cells.
     */
    public void showRecordPanel() {
        recordContainer.setVisibility(View.VISIBLE);
        customRecordContainer.setVisibility(View.VISIBLE);
        moveLayersContainer.getGlobalVisibleRect(listRect);
        if (listRect.top < layerItemWidth * 2) {
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                float startHeight = previewContainer.getLayoutParams().height;
                float endHeight = startHeight
                        + listRect.height() + layerItemWidth * 4;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = animation.getAnimatedFraction();
                    float height = Geom.lerp(startHeight, endHeight, progress);
                    LayerPreviewFragment.this.previewContainer.getLayoutParams().height = (int) height;
                    LayerPreviewFragment.this.previewContainer.requestLayout();
                }
            });
            animator.start();
        }
    }

    /**
     * Each view is checked for null, so it is safe to call before setup or after teardown. The
     * recorder is stopped only if it is recording, and both timers are cancelled.
     */
    public void cancelRecording() {
        if (previewView != null) {
            previewView.setEnabled(true);
        }
        if (recordContainer != null) {
            recordContainer.setVisibility(View.GONE);
        }
        if (customRecordContainer != null) {
            customRecordContainer.setVisibility(View.GONE);
        }
        if (customRecordButton != null) {
            customRecordButton.unmorph();
            customRecordButton.setEnabled(true);
        }
        if (recordIcon != null) {
            recordIcon.setEnabled(true);
            recordIcon.setImageResource(R.drawable.ic_soundre_3);
        }
        if (speedButton != null) {
            speedButton.setEnabled(true);
        }
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
            recorder = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A new task is created only when none exists or the old one was cancelled, so repeated calls
     * do not start two players. Frame delay is 1000 / (int)(1 / speed): speed 0.25 gives 250 ms,
     * and speed 0.3 truncates to 3, giving 333 ms.
     */
    public void startPlayback() {
        if (previewTask == null || previewTask.isCancelled()) {
            previewTask = new FrameAnimationTask(1000 / (int)(1 / session.projectFile.getSpeed())
                    , previewView, false, false);
            previewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * With a running task, the listener is handed to the task before it is stopped and cancelled.
     * With no running task, the listener is called at once, so callers can always put their
     * follow-up work in it.
     */
    private void stopPreview(FrameAnimationTask.Callback2 listener) {
        if (previewTask != null && !previewTask.isCancelled()) {
            previewTask.setCallback(listener);
            previewTask.stop();
            previewTask.cancel(true);
        } else if (listener != null) {
            listener.onStopped();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(getActivity(), progressDialog);
        }
    }

    /**
     * A new full-screen, non-cancellable dialog is built on every call; hideLoading dismisses only
     * the one created last.
     */
    private void showLoading() {
        loadingDialog = new AppCompatDialog(getActivity(), R.style.Theme_Renlenex_Dialog_Fullscreen);
        loadingDialog.setContentView(R.layout.dialog_content_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        DialogUtils.showDialogSafely(getActivity(), loadingDialog);
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            DialogUtils.dismissDialogSafely(getActivity(), loadingDialog);
        }
    }

    /**
     * Recomputes every timeline row against the current animation length. The photo flag is true
     * for rows on screen other than position, or for every row when the second argument is 0.
     */
    private void updateVisibleDetails(int position, int opacityMode) {
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        for (int i = 0; i < detailsAdapter.getItemCount(); i++) {
            boolean photo = (i >= firstPosition && i <= lastPosition && i != position) || opacityMode == 0;
            detailsAdapter.updateLayerDuration(i, session.projectFile.getAllAnimationLength(), photo);
        }
    }

    /**
     * Like updateVisibleDetails, but every visible row gets the flag, and so does any row whose
     * end frame is 0.
     */
    private void updateAllDetails() {
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        for (int i = 0; i < detailsAdapter.getItemCount(); i++) {
            boolean photo = (i >= firstPosition && i <= lastPosition)
                    || ((TimelineLayer)detailsAdapter.getItem(i)).getEndFrame() == 0;
            detailsAdapter.updateLayerDuration(i, session.projectFile.getAllAnimationLength(), photo);
        }
    }

    /**
     * The preview is a square screenWidth tall, and the details panel fills the rest of the screen
     * height. The panel starts parked at screenHeight until the load callback slides it in.
     */
    private void setupPreviewViews() {
        moveLayersButton = (ImageButton) rootView.findViewById(R.id.btn_move_layers);
        moveLayersContainer = (LinearLayout) rootView.findViewById(R.id.move_layers_container);
        detailsPanel = (LinearLayout) rootView.findViewById(R.id.layer_details_container);
        detailsPanel.setY(screenHeight);
        previewContainer = (RelativeLayout) rootView.findViewById(R.id.preview_container);
        previewContainer.getLayoutParams().height = screenWidth;
        detailsPanel.getLayoutParams().height = screenHeight - screenWidth;
        previewContainer.requestLayout();
        detailsPanel.requestLayout();
        moveLayersButton.setOnTouchListener(new View.OnTouchListener() {

            float dragY;
            int threshold = 5;
            float startY;
            int moveDelta;
            boolean checked;
            boolean moved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        goToEditorButton.getGlobalVisibleRect(buttonRect);
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // dragY is measured from the down position, not from the previous event,
                        // so each move event adds the whole distance dragged so far to the height.
                        dragY = event.getY() - startY;
                        moveDelta = (int) dragY;
                        moveLayersContainer.getGlobalVisibleRect(listRect);
                        if (moveDelta >= threshold) {
                            // Dragging down grows the preview unless the list's bottom plus a
                            // cell, minus 30 px, already reaches the screen bottom.
                            if (!(listRect.bottom + layerItemWidth - 30 >= screenHeight)) {
                                moved = false;
                                previewContainer.getLayoutParams().height += (int) (dragY);
                                previewContainer.requestLayout();
                            }
                        } else if (moveDelta < threshold){
                            // Dragging up grows the details panel by the distance, while the
                            // list's top stays more than 10 px below the editor button.
                            if (listRect.top > buttonRect.bottom + 10) {
                                checked = false;
                                detailsPanel.getLayoutParams().height += (int)Math.abs(dragY);
                                detailsPanel.requestLayout();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Logs the list's top relative to the space under it: top 800 on a 2000 px
                        // screen gives 800 / 1200, about 0.67.
                        float p = ((float)listRect.top) / (screenHeight - listRect.top);
                        AnalyticsLogger.logLayerLayoutChanged(session.projectFile.getProjectRealName(), p);
                        moveDelta = 0;
                        break;
                }
                // Always consumes the events, so the handle never passes taps on as clicks.
                return true;
            }
        });
    }

    public void setupTransformView() {
        transformView = (TransformView) rootView.findViewById(R.id.transform_view);
        setupPauseButton();
    }

    /**
     * One button switches between live playback and paused frame editing; the icon shows which
     * action the next tap will do.
     */
    private void setupPauseButton() {
        pauseButton = (ImageButton) rootView.findViewById(R.id.btn_pause);
        pauseButton.setImageResource(R.drawable.ic_edit_stop);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (livePreview) {
                    LayerPreviewFragment.this.pausePreview();
                } else {
                    livePreview = true;
                    previewView.setVisibility(View.VISIBLE);
                    pauseButton.setImageResource(R.drawable.ic_edit_stop);
                    transformView.stopEditing();
                    startPlayback();
                }
            }
        });
    }

    /**
     * Hands the selected layer and the frame the player last showed to the TransformView, then
     * stops playback and replaces the preview with the editing view. Frame 0 is used when no task
     * exists.
     */
    private void pausePreview() {
        livePreview = false;
        pauseButton.setImageResource(R.drawable.ic_edit_frame_play_active);
        transformView.setSelectedLayerIndex(session.getDrawLayerIndex());
        int frameIndex = previewTask != null ? previewTask.getLagIndex() : 0;
        transformView.setSelectedFrameIndex(frameIndex);
        stopPreview(null);
        previewView.setVisibility(View.GONE);
        transformView.startEditing();
    }

    /**
     * The fragment is removed only after the preview has stopped.
     */
    public void closeToEditor() {
        stopPreview(new FrameAnimationTask.Callback2() {
            @Override
            public void onStopped() {
                removeFragment();
            }
        });
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after state was saved. The
     * "is.from.preview" preference is set to true and the close listener is told. Nothing happens
     * if no FragmentManager is attached.
     */
    private void removeFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("is.from.preview", true);
            editor.apply();
            if (closeListener != null) closeListener.onClosed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    public LinearLayout getDetailsContainer() {
        return detailsPanel;
    }

    public void setSelectedFrame(int selectedFrame) {
        this.selectedFrame = selectedFrame;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    private void setupLayerOptions() {
        optionPanel = (LinearLayout) rootView.findViewById(R.id.layer_options_size);
        sizeValueText = (TextView) rootView.findViewById(R.id.layer_options_size_tv);
        optionNameText = (TextView) rootView.findViewById(R.id.layer_option_name);
        editButton = (ImageButton) rootView.findViewById(R.id.btn_edit);
        scaleButton = (ImageButton) rootView.findViewById(R.id.btn_scale);
        opacityButton = (ImageButton) rootView.findViewById(R.id.btn_opacity);
        autoReverseBox = (CheckBox) rootView.findViewById(R.id.btn_auto_reverse);
        copyButton = (ImageButton) rootView.findViewById(R.id.btn_layer_copy);
        // The edit button logs and slides the panel down just like the go-to-editor button, then
        // closes to the editor.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName()
                        , "drawing", "edit");
                AnalyticsLogger.logLayerEditClicked(session.projectFile.getProjectRealName(), "context");
                AnalyticsLogger.logLayersClose("edit");
                detailsPanel
                        .animate()
                        .y(screenHeight)
                        .setListener(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                super.onAnimationEnd(animation);
                                closeToEditor();
                            }
                        });
            }
        });
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (addMenuOpen) hideAddMenu();
                // The scale slider starts at scale - 1, so scale 1 is the left end.
                if (!scaleMode) {
                    opacityButton.setSelected(false);
                    speedButton.setSelected(false);
                    scaleButton.setSelected(true);
                    opacityMode = false;
                    speedMode = false;
                    scaleMode = true;
                    showOptionPanel(getString(R.string.settings_slowmo), session.getSelectedDrawLayer().getScale() - 1);
                } else {
                    hideOptionPanel();
                }
            }
        });
        opacityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (addMenuOpen) hideAddMenu();
                if (!opacityMode) {
                    opacityMode = true;
                    scaleMode = false;
                    speedMode = false;
                    opacityButton.setSelected(true);
                    scaleButton.setSelected(false);
                    speedButton.setSelected(false);
                    showOptionPanel(getString(R.string.settings_opacity), session.getSelectedDrawLayer().getOpacity());
                } else {
                    hideOptionPanel();
                }
            }
        });
        // The box is set before its listener is attached, so the initial state does not count as a
        // change.
        autoReverseBox.setChecked(session.getSelectedDrawLayer().isAutoReverse());
        autoReverseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                if (sliderVisible) {
                    hideOptionPanel();
                }
                // After the preview stops, the row at the selected layer's row index gets the new
                // visibility flag, the layer its auto-reverse value, and then every row is
                // recomputed and saved.
                stopPreview(new FrameAnimationTask.Callback2() {
                    @Override
                    public void onStopped() {
                        AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName()
                                , "drawing", "autoreverse");
                        int positionInProject = session.projectFile.getDrawLayersCount() - 1 - session.getDrawLayerIndex();
                        ((TimelineLayer) detailsAdapter.getItem(positionInProject)).setVisible(b);
                        session.getSelectedDrawLayer().setAutoReverse(b);
                        updateAllDetails();
                        detailsAdapter.notifyItemChanged(positionInProject);
                        session.projectFile.save();
                        FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                        startPlayback();
                    }
                });
            }
        });
        // Copying needs the same free-storage threshold as adding a layer. The loading dialog
        // stays up until the clone callback hides it.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPreview(new FrameAnimationTask.Callback2() {
                    @Override
                    public void onStopped() {
                        if (sliderVisible) {
                            LayerPreviewFragment.this.hideOptionPanel();
                        }
                        if (AppUtils.getAvailableStorageBytes() > 124857600L) {
                            showLoading();
                            duplicateLayer(new OnCloneListener() {
                                @Override
                                public void onCloned(int positionInProject) {
                                    // The count is read again after the insert, so count - 1 -
                                    // index gives the clone's row. For 5 layers with the clone at
                                    // 3, the row is 1.
                                    int numberOfDrawLayers = session.projectFile.getDrawLayersCount() - 1;
                                    AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName()
                                            , "drawing", "clone");
                                    layerAdapter.notifyItemInserted(numberOfDrawLayers - positionInProject);
                                    detailsAdapter.notifyItemInserted(numberOfDrawLayers - positionInProject);
                                    layerAdapter.notifyItemRangeChanged(numberOfDrawLayers - positionInProject, positionInProject);
                                    detailsAdapter.notifyItemRangeChanged(numberOfDrawLayers - positionInProject, positionInProject);
                                    layerList.getLayoutParams().width = (int) LayerPreviewFragment.this.getResources().getDimension(R.dimen.layer_list_wrapper_width);
                                    startPlayback();
                                    LayerPreviewFragment.this.hideLoading();
                                    // Scrolls both lists to the top only when the clone's project
                                    // index equals the row count.
                                    if (positionInProject - layerAdapter.getItemCount() == 0) {
                                        detailsList.smoothScrollToPosition(0);
                                        layerList.smoothScrollToPosition(0);
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), getResources().getString(R.string.warning_device_out_memory),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs only after the user confirms, and then only once the preview has stopped. Drawing rows
     * map to draw layers by count - 1 - row; audio rows map to audio layers after the drawing
     * rows.
     */
    public void confirmDeleteLayer(final LayerType layerType, final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.msg_delete_layer_question);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.btn_delete_capital),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stopPreview(new FrameAnimationTask.Callback2() {
                            @Override
                            public void onStopped() {
                                int drawLayersCount = session.projectFile.getDrawLayersCount() - 1;
                                int audioLayersCount = session.projectFile.getAudioLayersCount();
                                if(layerType.equals(Drawing)) {
                                    // A project with two or fewer draw layers has only one drawing
                                    // row, and that last row cannot be deleted.
                                    if (session.projectFile.getDrawLayers().size() <= 2) {
                                        Toast.makeText(getActivity(), R.string.warning_cant_delete_last_layer,
                                                Toast.LENGTH_LONG).show();

                                    } else {
                                        AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName()
                                                , "drawing", "delete");
                                        // With 4 draw layers, deleting row 0 removes layer 3.
                                        int positionInProject = drawLayersCount - position;
                                        session.projectFile.getDrawLayers().remove(positionInProject);
                                        layerAdapter.removeItem(layerAdapter.getItem(position));
                                        detailsAdapter.removeItem(detailsAdapter.getItem(position));
                                        int positionToSelect = session.projectFile.getDrawLayersCount() - 1;
                                        int selectedPositionInProject = session.getDrawLayerIndex();
                                        // A selection at or above the removed index moves down
                                        // one, except at index 1. For example, selected 3 with 3
                                        // removed becomes 2, and with 3 layers left selectedIndex
                                        // is 2 - 2 = 0.
                                        if(selectedPositionInProject >= positionInProject && selectedPositionInProject != 1) {
                                            selectedPositionInProject--;
                                        }

                                        session.selectDrawLayer(session.projectFile
                                                .getDrawLayer(selectedPositionInProject));
                                        session.projectFile.save();
                                        if (!livePreview) transformView.setupLayer();
                                        selectedIndex = positionToSelect - selectedPositionInProject;
                                        // The row is locked only when the session accepted the
                                        // selection computed above.
                                        if (selectedPositionInProject == session.getDrawLayerIndex()) {
                                            TrackItem layerToSelect = ((TrackItem) layerAdapter.getItem(selectedIndex));
                                            if (layerToSelect != null) {
                                                layerToSelect.setLocked(true);
                                            }
                                        }
                                        FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                                        detailsAdapter.notifyItemRangeChanged(positionToSelect - positionInProject
                                                , positionInProject);
                                        layerList.getLayoutParams().width = (int) LayerPreviewFragment.this.getResources()
                                                .getDimension(R.dimen.layer_list_wrapper_width);
                                    }
                                } else if (layerType.equals(Recording)) {
                                    // Audio row to audio index: with 4 draw layers (3 drawing
                                    // rows) and one audio layer, row 3 gives 1 - 1 - (3 - 3) = 0.
                                    int selectedPositionInProject = session.getDrawLayerIndex();
                                    AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName()
                                            , "recording", "delete");
                                    session.projectFile.getAudioLayers().remove(audioLayersCount - 1
                                            - (position - drawLayersCount));
                                    session.projectFile.save();
                                    session.projectFile.getAudioLayersCount();
                                    layerAdapter.removeItem(layerAdapter.getItem(position));
                                    ((TrackItem)layerAdapter.getItem(drawLayersCount - selectedPositionInProject)).setLocked(true);
                                    detailsAdapter.removeItem(detailsAdapter.getItem(position));
                                    detailsAdapter.notifyItemRangeChanged(position
                                            , layerAdapter.getItemCount() - position);
                                    layerList.getLayoutParams().width = (int) LayerPreviewFragment.this.getResources()
                                            .getDimension(R.dimen.layer_list_wrapper_width);
                                }
                                // Both branches end by recomputing every timeline row and
                                // restarting playback, even when the delete was refused.
                                updateAllDetails();
                                startPlayback();
                            }
                        });
                    }
                });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.btn_cancel_capital),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Clears all three option modes and their button states. The panel fades out and becomes GONE
     * only when the fade ends.
     */
    public void hideOptionPanel() {
        speedMode = false;
        sliderVisible = false;
        scaleMode = false;
        opacityMode = false;
        opacityButton.setSelected(false);
        scaleButton.setSelected(false);
        speedButton.setSelected(false);
        optionPanel.animate().alpha(0f).setListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                optionPanel.setVisibility(View.GONE);
            }
        });
    }

    public void showOptionPanel(final String optionName, float value) {
        sliderVisible = true;
        optionPanel.setVisibility(View.VISIBLE);
        optionPanel.animate().alpha(1f).setListener(null);
        // The seek bar listener is removed while the range and value are set up, so the setup does
        // not fire a change.
        sizeSeekBar.setOnSeekBarChangeListener(null);
        if (optionName.equals(getString(R.string.settings_slowmo))) {
            sizeSeekBar.setProgress(0);
            // Slider ranges: slow-mo 0 to 19 means scale 1 to 20; opacity 0 to 100 is a
            // percentage; speed 0 to 23 means a divisor of 1 to 24. Progress is set to 0 before
            // setMax so a value from the previous option is not clamped to the new range.
            sizeSeekBar.setMax(19);
            sizeSeekBar.setProgress((int)value);
            sizeValueText.setText(String.valueOf((int)value + 1));
        } else if (optionName.equals(getString(R.string.settings_opacity))) {
            sizeSeekBar.setProgress(0);
            sizeSeekBar.setMax(100);
            sizeSeekBar.setProgress((int)(value * 100));
            sizeValueText.setText(String.valueOf((int)(value * 100)));
        } else if (optionName.equals(getString(R.string.settings_speed))) {
            sizeSeekBar.setProgress(0);
            sizeSeekBar.setMax(23);
            sizeSeekBar.setProgress((int)value);
            sizeValueText.setText(String.valueOf((int)value + 1));
        }
        optionNameText.setText(optionName);
        // Handler on the current thread, used to delay each slider change.
        final Handler handler = new Handler();
        // Applies the last slider value to the option this panel was opened for, found by
        // comparing the localized option name.
        class SliderValueRunnable implements Runnable {
            int value;
            public void setValue(int value) {
                this.value = value;
            }

            @Override
            public void run() {
                // Slow-mo sets the selected layer's scale to value + 1. It updates the row's
                // duration to match, recomputes rows and widths, and restarts playback only in
                // live mode.
                if (optionName.equals(getString(R.string.settings_slowmo))) {
                    stopPreview(new FrameAnimationTask.Callback2() {
                        @Override
                        public void onStopped() {
                            AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName()
                                    , "drawing", "slowmo");
                            int positionInProject = session.projectFile.getDrawLayersCount() - 1 - session.getDrawLayerIndex();
                            ((TimelineLayer) detailsAdapter.getItem(positionInProject))
                                    .setDuration(value + 1);
                            session.getSelectedDrawLayer().setScale(value + 1);
                            updateAllDetails();
                            detailsAdapter.notifyItemChanged(positionInProject);
                            sizeValueText.setText(String.valueOf(value + 1));
                            session.projectFile.save();
                            FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                            updateWidths();
                            if (livePreview)
                            startPlayback();
                        }
                    });
                } else if (optionName.equals(getString(R.string.settings_opacity))) {
                    stopPreview(new FrameAnimationTask.Callback2() {
                        @Override
                        public void onStopped() {
                            AnalyticsLogger.logLayerOptionChanged(session.projectFile.getProjectRealName()
                                    , "drawing", "opacity");
                            // Opacity is stored as value / 100. In paused mode the transform
                            // handle gets the 0 to 255 alpha, so 0.5 becomes 127.
                            session.getSelectedDrawLayer().setOpacity((float) SliderValueRunnable.this.value / 100);
                            sizeValueText.setText(String.valueOf(SliderValueRunnable.this.value));
                            session.projectFile.save();
                            FrameCache.getInstance().clearCache(session.getDrawLayerIndex());
                            if (!livePreview) {
                                transformView
                                        .getHandle()
                                        .setAlpha((int) (session.getSelectedDrawLayer().getOpacity() * 255));
                                transformView.invalidate();
                            } else {
                                startPlayback();
                            }
                        }
                    });
                } else if (optionName.equals(getString(R.string.settings_speed))) {
                    // Speed changes the running player's delay right away, without stopping it,
                    // and stores speed as 1 / (value + 1). Value 3 gives a 250 ms delay and speed
                    // 0.25, which matches what startPlayback would compute.
                    sizeValueText.setText(String.valueOf(value + 1));
                    if (previewTask != null) {
                        previewTask.setFrameDelay(1000 / (value + 1));
                    }
                    session.projectFile.setSpeed(1 / (float)(value + 1));
                    session.projectFile.save();
                }
            }
        }
        final SliderValueRunnable slider = new SliderValueRunnable();
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int i, boolean b) {
                // Each change cancels the pending runnable and posts it again 50 ms later, so
                // during a quick slide only the last value is applied.
                handler.removeCallbacks(slider);
                slider.setValue(i);
                handler.postDelayed(slider, 50);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
