/*
 * Robolectric tests of two sticker gestures in the sticker editor. Both send raw touch events to
 * the window's decor view through StickerEditorRobot.touch, which idles the looper after each
 * event. The first test drags a placed sticker onto the bin that appears once the sticker moves
 * and confirms the dialog. It then checks that the project, the saved config, the animation view,
 * the used-sticker list and the settings panel have all lost the sticker. The second test holds a
 * row of the used-sticker list until it is picked up and drags it one row down. It then checks
 * that the project's layers, the animation view's stickers and the adapter's items swapped
 * together.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.draw.stickers.AnimationView;
import com.renlenex.animator.draw.stickers.StickerAnimationLayer;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.StickerLayer;
import com.renlenex.px.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/** A sticker dragged onto the bin and deleted; sticker layers reordered in the used-stickers list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StickerDeleteReorderTest {

    @Test
    public void aStickerDroppedOnTheBinIsDeletedOnceConfirmed() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        addSticker(editor, 0);
        AnimationView view = animationView(editor);
        View root = editor.getWindow().getDecorView();
        Rect at = onScreen(view);
        // The transformed bounds are in the animation view's coordinates; adding the view's window
        // position gives the point to press.
        RectF sticker = new RectF(view.getStickers().get(0).getTransformedBounds());
        float x = at.left + sticker.centerX(), y = at.top + sticker.centerY();

        // the bin shows once the sticker moves; the finger carries it there
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, x, y);
        // A 20 px move up is enough for the bin to show, so its position can be read afterwards.
        touch(root, MotionEvent.ACTION_MOVE, down, x, y - 20);
        View bin = editor.findViewById(R.id.delete_used_sticker_btn);
        assertVisible(true, bin);
        Rect binAt = onScreen(bin);
        // The finger goes straight to the bin's centre and lifts there. One move is enough,
        // because touch idles the looper after it.
        touch(root, MotionEvent.ACTION_MOVE, down, binAt.exactCenterX(), binAt.exactCenterY());
        touch(root, MotionEvent.ACTION_UP, down, binAt.exactCenterX(), binAt.exactCenterY());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.msg_delete_sticker_layer_question), shadowOf(dialog).getMessage().toString());
        // Until the dialog is confirmed, the layer is still in the project.
        assertEquals(1, ProjectManager.getInstance().projectFile.getStickerLayersCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, ProjectManager.getInstance().projectFile.getStickerLayersCount());
        assertEquals(0, savedConfig().getJSONArray("stickerLayers").length());
        // The same AnimationView object, held from before, now has no stickers, so the view was
        // changed in place.
        assertTrue(view.getStickers().isEmpty());
        assertEquals(0, ((RecyclerView) editor.findViewById(R.id.used_sticker_list)).getAdapter().getItemCount());
        assertVisible(false, editor.findViewById(R.id.sticker_settings_panel));
    }

    @Test
    public void aLayerHeldAndDraggedDownSwapsWithTheOneBelow() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        addSticker(editor, 0);
        // Closes the settings the first sticker opens over the grid, so the second cell can be
        // tapped.
        tap(editor.findViewById(R.id.btn_tracking_done));
        addSticker(editor, 1);
        AnimatorProjectFile project = ProjectManager.getInstance().projectFile;
        StickerLayer sun = project.getStickerLayer(0), box = project.getStickerLayer(1);
        AnimationView view = animationView(editor);
        // Kept to check that the object drawn for the sun moves together with its layer.
        StickerAnimationLayer sunOnFrame = view.getStickers().get(0);

        // Shows the used-sticker list, where row 0 holds the sun's layer.
        tap(editor.findViewById(R.id.btn_sticker_layers));
        RecyclerView layers = editor.findViewById(R.id.used_sticker_list);
        Rect row = onScreen(layers.findViewHolderForAdapterPosition(0).itemView);
        View root = editor.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, row.exactCenterX(), row.exactCenterY());
        advance(350); // held: the row is picked up
        // The 30 px move starts the drag. The next move ends one row height plus 4 px below the
        // row's centre, which is past the middle of the row below.
        touch(root, MotionEvent.ACTION_MOVE, down, row.exactCenterX(), row.exactCenterY() + 30);
        touch(root, MotionEvent.ACTION_MOVE, down, row.exactCenterX(), row.exactCenterY() + row.height() + 4);
        touch(root, MotionEvent.ACTION_UP, down, row.exactCenterX(), row.exactCenterY() + row.height() + 4);

        // The same objects are found in swapped places: the box first and the sun second, in the
        // project, in the animation view and in the adapter.
        assertSame(box, project.getStickerLayer(0));
        assertSame(sun, project.getStickerLayer(1));
        assertSame(sunOnFrame, view.getStickers().get(1));
        assertSame(sun.getItems().get(0), ((com.renlenex.animator.ui.adapter.UsedStickerAdapter) layers.getAdapter()).getItem(1));
    }
}
