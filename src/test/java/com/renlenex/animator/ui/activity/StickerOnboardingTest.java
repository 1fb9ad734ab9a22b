/*
 * Robolectric tests of the editor's first-run guidance. openNewProject(true) starts the editor
 * under the onboarding overlay, and openNewProject(true, true) also shows Skip. The first test
 * walks every step by tapping, dispatching raw touches on the decor view and advancing the clock,
 * and checks ProjectManager and the views after each step. The last test opens without flags and
 * reads Robolectric's latest popup window to see which tooltip is showing, and hasText searches
 * that popup's view tree for the expected string.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlenex.animator.draw.stickers.AnimationView;
import com.renlenex.animator.onboard.OnboardingPrefs;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The sticker editor's first run: the onboarding over the screen (add a sticker, record, trace,
 * keep the trace, apply, share), its Skip button, and the tooltips of later runs.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StickerOnboardingTest {

    @Test
    public void theOnboardingLeadsFromAStickerToSharingItsAnimation() throws Exception {
        final NewEditorActivity editor = openNewProject(true).get();
        View overlay = editor.findViewById(R.id.on_boarding_overlay_view_new_editor);
        View root = editor.getWindow().getDecorView();
        assertVisible(true, overlay);
        assertVisible(false, editor.findViewById(R.id.btn_skip)); // not on the very first start

        // add: the highlighted first sticker
        RecyclerView grid = editor.findViewById(R.id.sticker_list);
        // Tapping the grid's first child adds a sticker asynchronously, so the test polls the
        // layer count instead of asserting at once.
        tap(grid.getChildAt(0));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ProjectManager.getInstance().projectFile.getStickerLayersCount() == 1;
            }
        });
        // record: the button under the sticker settings
        Rect record = new Rect(root.getWidth() / 2 - 4, root.getHeight() - AppUtils.dpToPx(editor, 28) - 20,
                root.getWidth() / 2 + 4, root.getHeight() - AppUtils.dpToPx(editor, 28) - 12);
        tapAt(root, record.exactCenterX(), record.exactCenterY());
        AnimationView view = animationView(editor);
        assertTrue(view.isTrackingMode());

        // trace: the sticker dragged past the middle while the frames run
        Rect at = onScreen(view);
        // The transformed bounds are local to the view, so the view's screen rect is added to get
        // window coordinates.
        RectF sticker = new RectF(view.getStickers().get(0).getTransformedBounds());
        float x = at.left + sticker.centerX(), y = at.top + sticker.centerY();
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, down, x, y);
        // Eight moves step evenly from the sticker's centre to 20 px right of the view's centre,
        // with 130 ms between them so frames advance during the drag (1040 ms in all). The check
        // asks only for more than 4 keyframes.
        for (int i = 1; i <= 8; i++) {
            touch(root, MotionEvent.ACTION_MOVE, down, x + i * (at.exactCenterX() + 20 - x) / 8, y);
            advance(130);
        }
        touch(root, MotionEvent.ACTION_UP, down, at.exactCenterX() + 20, y);
        int traced = view.getStickers().get(0).getKeyframes().size();
        assertTrue("keyframes " + traced, traced > 4);

        // the trace plays back, then: keep it, apply it, share
        advance(10000);
        tapAt(root, record.exactCenterX(), record.exactCenterY());
        assertFalse(view.isTrackingMode());
        // The kept trace reaches the project layer as one transformation per keyframe.
        assertEquals(traced, ProjectManager.getInstance().projectFile.getStickerLayer(0).getTransformations().size());
        tap(editor.findViewById(R.id.btn_tracking_done));
        assertVisible(false, editor.findViewById(R.id.sticker_settings_panel));
        tap(editor.findViewById(R.id.btn_done));
        final Intent[] share = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (share[0] = shadowOf(editor).getNextStartedActivity()) != null;
            }
        });
        assertEquals(ProjectShareActivity.class.getName(), share[0].getComponent().getClassName());
        // Here the default of false makes an absent extra fail the check.
        assertTrue(share[0].getBooleanExtra("extra_from_onboarding", false));
        // Finishing the onboarding stores the same skipped flag that Skip sets, and it hides the
        // overlay.
        assertTrue(OnboardingPrefs.getOnboardingSkipped(editor));
        assertVisible(false, overlay);
    }

    @Test
    public void skipEndsTheOnboardingForGood() throws Exception {
        NewEditorActivity editor = openNewProject(true, true).get();
        View skip = editor.findViewById(R.id.btn_skip);
        assertVisible(true, skip);
        tap(skip);

        assertVisible(false, skip);
        assertVisible(false, editor.findViewById(R.id.on_boarding_overlay_view_new_editor));
        assertTrue(OnboardingPrefs.getOnboardingSkipped(editor));
        addSticker(editor, 1); // an ordinary add now, where the onboarding would move it aside
        assertEquals(0f, ProjectManager.getInstance().projectFile.getStickerLayer(0).getX(), 0f);
    }

    @Test
    public void tooltipsPointToTheGridThenToTheBackgroundEdit() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        // The clock is moved 1100 ms before the popup is read, so the add-sticker tooltip must be
        // up by then.
        advance(1100);
        PopupWindow addTip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(addTip.isShowing());
        assertTrue(hasText(addTip.getContentView(), editor.getString(R.string.tooltip_add_sticker)));

        addSticker(editor, 0);
        // Adding a sticker dismisses the first tooltip, and closing the sticker settings then
        // brings up the background tooltip.
        assertFalse(addTip.isShowing());
        tap(editor.findViewById(R.id.btn_tracking_done));
        idle();
        PopupWindow backgroundTip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(backgroundTip.isShowing());
        assertTrue(hasText(backgroundTip.getContentView(), editor.getString(R.string.tooltip_edit_background)));
    }

    /**
     * Depth-first search: it returns true at the first TextView whose text matches by content, so
     * styled text also matches, and false when no view in the subtree matches.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
