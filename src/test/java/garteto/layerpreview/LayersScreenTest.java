/*
 * Exercises LayerPreviewFragment, the editor's layers screen, on a 360x720 dp screen with native
 * graphics. Before each test a blank project is opened. The test then opens the screen with the
 * layers button or a swipe and acts on it with clicks, synthetic touches or slider changes.
 * Results are read from proj_config.json, from ProjectManager, from the preview ImageView's
 * bitmap, or from toasts and dialogs. Saves and previews finish on background threads, so checks
 * poll through EditorScreen.waitFor. The fields are set by openEditor and openLayers and are
 * shared by the helpers.
 */
package garteto.layerpreview;

import static garteto.layerpreview.EditorScreen.centre;
import static garteto.layerpreview.EditorScreen.drag;
import static garteto.layerpreview.EditorScreen.savedConfig;
import static garteto.layerpreview.EditorScreen.touch;
import static garteto.layerpreview.EditorScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.ui.activity.EditorActivity;
import com.renlenex.px.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The layers screen, opened from the frame editor of a new blank project and driven by touch;
 * results are read back from the project file, the preview and the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class LayersScreenTest {

    private EditorActivity editor;
    /**
     * Set by openLayers, together with the track list of layer rows and the timeline list with
     * each layer's start and end handles.
     */
    private LayerPreviewFragment layers;
    private RecyclerView trackList;
    private RecyclerView timeline;

    /**
     * Lets background work posted by the last action come back to the screen.
     */
    static void settle() throws Exception {
        // Ten rounds of main-looper idling with a 20 ms sleep, about 200 ms of real time, so
        // results posted from worker threads get run.
        for (int i = 0; i < 10; i++) {
            EditorScreen.idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void openEditor() throws Exception {
        editor = EditorScreen.openBlankProject().get();
    }

    private void openLayers() throws Exception {
        editor.findViewById(R.id.btn_layers).performClick();
        // The fragment is found by tag only once its transaction has run on the looper, hence the
        // wait.
        assertTrue(waitFor(() -> editor.getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG) != null));
        layers = (LayerPreviewFragment) editor.getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG);
        trackList = layers.getView().findViewById(R.id.layer_list);
        timeline = layers.getView().findViewById(R.id.layer_details_list);
        // The rows must be laid out before the helpers look up view holders by position.
        assertTrue(waitFor(() -> trackList.getAdapter() != null && trackList.getChildCount() > 0));
        settle();
    }

    private View find(int id) {
        return layers.getView().findViewById(id);
    }

    private void tap(View view) {
        // A frame passes first, so views just shown are laid out.
        later(20);
        float[] at = centre(view);
        touch(editor, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(editor, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    private View track(int row) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // settle first.
        return trackList.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.layer_item_preview);
    }

    private JSONObject layer(int index) throws Exception {
        // Reads the file on each call, so inside waitFor it polls until a background save writes
        // the expected value.
        return savedConfig().getJSONArray("layers").getJSONObject(index);
    }

    private void addDrawLayer() throws Exception {
        find(R.id.btn_add).performClick();
        find(R.id.btn_add_draw_layer).performClick();
        settle();
    }

    /**
     * The frame the looping preview shows now, or null before the first one.
     */
    private Bitmap previewFrame() {
        android.graphics.drawable.Drawable shown = ((ImageView) find(R.id.preview)).getDrawable();
        // The preview's drawable is cast to BitmapDrawable to reach the frame it shows.
        return shown == null ? null : ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
    }

    private static boolean dark(Bitmap frame) {
        // Samples the frame centre (300,300), where drawBand leaves the band, and reads the blue
        // byte: a value under 0x80 counts as dark, so a white centre does not. A recycled bitmap
        // counts as not dark instead of being read.
        return frame != null && !frame.isRecycled() && (frame.getPixel(300, 300) & 0xff) < 0x80;
    }

    @Test
    public void opensWithLoopingPreviewAndBothListsAndBackShowsTheSelectedLayer() throws Exception {
        EditorScreen.drawBand(editor);
        openLayers();
        // The preview loops the band drawn before the screen opened, so a dark centre appears once
        // a frame is shown.
        assertTrue(waitFor(() -> dark(previewFrame())));
        assertEquals(1, trackList.getAdapter().getItemCount());
        assertEquals(1, timeline.getAdapter().getItemCount());
        addDrawLayer();
        find(R.id.btn_go_to_editor).performClick();
        assertTrue(waitFor(() -> editor.getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG) == null));
        // The editor now edits the new, empty layer.
        final com.renlenex.animator.drawing.view.DrawingView canvas = editor.findViewById(R.id.activity_editor_drawing_view);
        assertTrue(waitFor(() -> canvas.getVisibility() == View.VISIBLE
                && (canvas.getSelectedLayer().getBitmap().getPixel(300, 300) >>> 24) == 0));
        // The added layer takes index 2, after the two entries the blank project saved, and the
        // editor shows it.
        assertEquals(2, ProjectManager.getInstance().getDrawLayerIndex());
    }

    @Test
    public void swipingUpOnTheFrameStripOpensItAndBackClosesIt() throws Exception {
        View strip = editor.findViewById(R.id.frame_list);
        float[] at = centre(strip);
        // An 80-pixel swipe up in four moves, starting on the frame strip, must open the layers
        // screen.
        drag(editor, at[0], at[1], at[0], at[1] - 80, 4);
        assertTrue(waitFor(() -> editor.getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG) != null));
        assertTrue(waitFor(() -> ((RecyclerView) editor.getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG)
                .getView().findViewById(R.id.layer_list)).getChildCount() > 0));
        // Back while the screen is shown closes the screen and leaves the editor open; the test
        // waits for the drawing view to return before swiping again.
        editor.onBackPressed();
        assertTrue(waitFor(() -> editor.getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG) == null));
        assertTrue(waitFor(() -> editor.findViewById(R.id.activity_editor_drawing_view).getVisibility() == View.VISIBLE));
        // The strip opens the screen again once back.
        drag(editor, at[0], at[1], at[0], at[1] - 80, 4);
        assertTrue(waitFor(() -> editor.getFragmentManager().findFragmentByTag(LayerPreviewFragment.TAG) != null));
    }

    @Test
    public void addingAndDuplicatingAreRefusedWhenStorageIsShort() throws Exception {
        openLayers();
        // 100 blocks in total with 10 free and 10 available, far below what openBlankProject
        // registered, so both add and copy must refuse with the out-of-memory toast.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100, 10, 10);
        addDrawLayer();
        assertEquals(editor.getString(R.string.warning_device_out_memory), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The toast record is reset so that the next check sees the copy's toast and not the
        // add's.
        org.robolectric.shadows.ShadowToast.reset();
        find(R.id.btn_layer_copy).performClick();
        settle();
        assertEquals(editor.getString(R.string.warning_device_out_memory), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The saved list still holds two entries and the track list one row, so neither refused
        // action changed the project.
        assertEquals(2, savedConfig().getJSONArray("layers").length());
        assertEquals(1, trackList.getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackSelectsItAndTappingAgainHidesItFromThePreview() throws Exception {
        EditorScreen.drawBand(editor);
        openLayers();
        addDrawLayer();
        assertEquals(3, savedConfig().getJSONArray("layers").length());
        // The new layer, index 2, is selected; the index checks below show that track 0 is that
        // layer and track 1 is layer 1, the drawn one.
        assertEquals(2, ProjectManager.getInstance().getDrawLayerIndex());
        tap(track(1));
        assertEquals(1, ProjectManager.getInstance().getDrawLayerIndex());
        assertTrue(waitFor(() -> dark(previewFrame())));
        // Tapping the track that is already selected toggles its saved hidden flag, and the
        // preview loses the dark band while the layer is hidden.
        tap(track(1));
        assertTrue(layer(1).getBoolean("hidden"));
        assertTrue(waitFor(() -> previewFrame() != null && !dark(previewFrame())));
        tap(track(1));
        assertTrue(!layer(1).getBoolean("hidden"));
    }

    @Test
    public void slidersAndAutoReverseChangeTheSelectedLayer() throws Exception {
        openLayers();
        SeekBar slider = (SeekBar) find(R.id.size_seek_bar);
        find(R.id.btn_speed).performClick();
        // One SeekBar serves every mode, and the mode buttons pick what its progress sets.
        // Progress 11 in speed mode must save 1/12, progress 2 in scale mode a scale of 3, and
        // progress 40 in opacity mode 0.4; doubles are compared within 1e-4.
        slider.setProgress(11);
        assertTrue(waitFor(() -> Math.abs(savedConfig().getDouble("speed") - 1 / 12.0) < 1e-4));
        find(R.id.btn_scale).performClick();
        slider.setProgress(2);
        assertTrue(waitFor(() -> layer(1).getInt("scale") == 3));
        find(R.id.btn_opacity).performClick();
        slider.setProgress(40);
        assertTrue(waitFor(() -> Math.abs(layer(1).getDouble("opacity") - 0.4) < 1e-4));
        find(R.id.btn_auto_reverse).performClick();
        assertTrue(waitFor(() -> layer(1).getBoolean("autoReverse")));
    }

    @Test
    public void duplicateCopiesTheSelectedLayer() throws Exception {
        openLayers();
        find(R.id.btn_layer_copy).performClick();
        // Both lists lay out while the copy runs.
        for (int i = 0; i < 400 && timeline.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(25);
            layOut(trackList);
            layOut(timeline);
            EditorScreen.idle();
        }
        assertTrue(waitFor(() -> savedConfig().getJSONArray("layers").length() == 3));
        assertEquals(2, trackList.getAdapter().getItemCount());
        assertEquals(2, timeline.getAdapter().getItemCount());
    }

    private static void layOut(View list) {
        // requestLayout marks the list dirty; measuring with EXACTLY at its current size and
        // laying out at its current bounds then runs a full pass without resizing it.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private void later(long ms) {
        // Advances the main looper's clock by ms and runs everything due in that time, with no
        // real sleep.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Test
    public void draggingTheSelectedTrackReordersTheLayers() throws Exception {
        openLayers();
        addDrawLayer();
        // The first image path of layer 2 identifies the new top layer, which the drag must move
        // to index 1.
        String top = layer(2).getJSONArray("imagePaths").getString(0);
        float[] at = centre(track(0));
        // One row height is the step, and the finger moves 1.2 rows down in six moves, past the
        // next row, while it stays down.
        float step = trackList.getChildAt(0).getHeight();
        touch(editor, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int i = 1; i <= 6; i++) {
            touch(editor, MotionEvent.ACTION_MOVE, at[0], at[1] + step * 1.2f * i / 6);
        }
        // The reorder is saved while the finger is still down, so it is checked before ACTION_UP.
        assertTrue(waitFor(() -> top.equals(layer(1).getJSONArray("imagePaths").getString(0))));
        touch(editor, MotionEvent.ACTION_UP, at[0], at[1] + step * 1.2f);
        // The selection follows the moved layer to its new index, 1.
        assertEquals(1, ProjectManager.getInstance().getDrawLayerIndex());
    }

    @Test
    public void longPressAndDropOnTheBinDeletesALayerButNotTheLastOne() throws Exception {
        openLayers();
        dropOnBin(0);
        // With a single track the delete is refused by toast, and the saved list keeps both
        // entries.
        assertEquals(editor.getString(R.string.warning_cant_delete_last_layer), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(2, savedConfig().getJSONArray("layers").length());
        addDrawLayer();
        dropOnBin(1);
        assertTrue(waitFor(() -> savedConfig().getJSONArray("layers").length() == 2));
        assertEquals(1, trackList.getAdapter().getItemCount());
    }

    private void dropOnBin(int row) throws Exception {
        // Holds the finger still for 600 ms of looper time, longer than the platform's default
        // long-press timeout, then drags it to 10 pixels from the window's right edge and lifts
        // it. A confirm dialog must appear, and its positive button is pressed.
        float[] at = centre(track(row));
        touch(editor, MotionEvent.ACTION_DOWN, at[0], at[1]);
        later(600);
        float right = editor.getWindow().getDecorView().getWidth() - 10;
        for (int i = 1; i <= 5; i++) {
            touch(editor, MotionEvent.ACTION_MOVE, at[0] + (right - at[0]) * i / 5, at[1]);
        }
        touch(editor, MotionEvent.ACTION_UP, right, at[1]);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void draggingTheTimelineHandlesMovesTheLayerStartAndEnd() throws Exception {
        openLayers();
        View row = timeline.getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The decoded widths of the start-handle and frame drawables are the units for the touch
        // positions along the row.
        int handle = android.graphics.BitmapFactory.decodeResource(editor.getResources(), R.drawable.btn_layers_start).getWidth();
        int cell = android.graphics.BitmapFactory.decodeResource(editor.getResources(), R.drawable.btn_frame).getWidth();
        float y = at[1] + row.getHeight() / 2f;
        // While the duration follows the frames, the end handle sits right after the start handle.
        float end = at[0] + handle * 1.9f;
        // Dragging the end handle 2.6 cells to the right must save a duration of 3. Grabbing the
        // start handle at its middle and moving it 1.6 cells must then save a start of 2.
        drag(editor, end, y, end + cell * 2.6f, y, 8);
        assertTrue(waitFor(() -> layer(1).getInt("duration") == 3));
        float start = at[0] + handle / 2f;
        drag(editor, start, y, start + cell * 1.6f, y, 8);
        assertTrue(waitFor(() -> layer(1).getInt("start") == 2));
    }

    @Test
    public void recordsASoundLayerAfterTheCountdownAndMutesIt() throws Exception {
        // The microphone feature and a media info of 1000 ms duration with no preparation delay
        // let the sound layer record and play under Robolectric.
        org.robolectric.Shadows.shadowOf(editor.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        openLayers();
        find(R.id.btn_add).performClick();
        find(R.id.btn_add_sound_layer).performClick();
        assertEquals(View.VISIBLE, find(R.id.custom_record_container).getVisibility());
        tap(find(R.id.custom_record_btn));
        // 3100 ms of looper time covers the countdown, after which the project has one audio
        // layer; one more second passes before the save is awaited.
        later(3100);
        assertEquals(1, ProjectManager.getInstance().projectFile.getAudioLayersCount());
        later(1000);
        assertTrue(waitFor(() -> savedConfig().getJSONArray("audioLayers").length() == 1));
        assertTrue(waitFor(() -> trackList.getAdapter().getItemCount() == 2));
        settle();
        // The sound track is row 1; tapping it must set muted on the saved audio layer.
        tap(track(1));
        assertTrue(waitFor(() -> savedConfig().getJSONArray("audioLayers").getJSONObject(0).getBoolean("muted")));
    }

    @Test
    public void pausingLetsTheLayerBeScaledMovedAndResetWithTheTransformView() throws Exception {
        openLayers();
        find(R.id.btn_pause).performClick();
        settle();
        View transform = find(R.id.transform_view);
        float[] at = centre(transform);
        // The layer fills the square preview; its bottom-right corner handle shrinks it.
        int[] corner = new int[2];
        transform.getLocationInWindow(corner);
        // A point three pixels inside the bottom-right corner grabs the corner handle, and
        // dragging it 90 pixels up and left must save a width under 0.9.
        float right = corner[0] + transform.getWidth() - 3, bottom = corner[1] + transform.getHeight() - 3;
        drag(editor, right, bottom, right - 90, bottom - 90, 6);
        assertTrue(waitFor(() -> layer(1).getDouble("width") < 0.9));
        // A drag that starts 40 pixels up and left of the centre moves the layer, and the saved x
        // must exceed 0.05.
        drag(editor, at[0] - 40, at[1] - 40, at[0], at[1] - 20, 6);
        assertTrue(waitFor(() -> layer(1).getDouble("x") > 0.05));
        // A double tap puts the layer back in place.
        later(500);
        touch(editor, MotionEvent.ACTION_DOWN, at[0], at[1]);
        later(50);
        touch(editor, MotionEvent.ACTION_UP, at[0], at[1]);
        later(100);
        touch(editor, MotionEvent.ACTION_DOWN, at[0], at[1]);
        later(50);
        touch(editor, MotionEvent.ACTION_UP, at[0], at[1]);
        assertTrue(waitFor(() -> layer(1).getDouble("x") == 0 && layer(1).getDouble("width") == 1));
    }

    @Test
    public void draggingTheSplitButtonResizesThePreview() throws Exception {
        openLayers();
        View container = find(R.id.preview_container);
        int before = container.getHeight();
        float[] at = centre(find(R.id.btn_move_layers));
        // A 60-pixel downward drag of the split button in three moves must leave the preview
        // container taller than before.
        drag(editor, at[0], at[1], at[0], at[1] + 60, 3);
        settle();
        assertTrue(container.getHeight() > before);
    }
}
