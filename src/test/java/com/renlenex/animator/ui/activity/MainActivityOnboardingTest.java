/*
 * Tests the onboarding on the main screen: the overlay on the very first start, skipping it on a
 * later start, and the tutorial draft opened by the install event. setUp empties storage but does
 * not mark onboarding skipped, so every test starts as a new install. tapOverlay delivers touches
 * to the overlay itself. Whether a draft opens therefore depends only on where the touch lands.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.MainScreenSteps.firstRun;
import static com.renlenex.animator.ui.activity.MainScreenSteps.freshStorage;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStarted;
import static com.renlenex.animator.ui.activity.MainScreenSteps.nextStartedNow;
import static com.renlenex.animator.ui.activity.MainScreenSteps.settle;
import static com.renlenex.animator.ui.activity.MainScreenSteps.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.animator.onboard.OnboardingPrefs;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.TooltipManager;
import com.renlenex.px.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityOnboardingTest {

    /**
     * Drains background replies before the next test's setup can run them.
     */
    @After
    public void awaitReplies() {
        MainScreenSteps.awaitReplies();
    }

    @Before
    public void setUp() {
        freshStorage();
    }

    /**
     * A finger down and up on the overlay, over the middle of the given screen area.
     */
    private static void tapOverlay(View overlay, Rect area) {
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        // The area comes from getGlobalVisibleRect, which is in screen coordinates, while touch
        // events need coordinates local to the view. For example, a cell centre at (150, 400) on
        // an overlay placed at (0, 100) becomes (150, 300).
        float x = area.centerX() - at[0];
        float y = area.centerY() - at[1];
        // Both events share one down time, and the up event comes 50 ms after it.
        long down = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the click handling posted by the touches before the test checks its result.
        MainScreenSteps.idle();
    }

    @Test
    public void firstStartShowsTheOnboardingOnItsDraftAndALaterSkipEndsIt() {
        MainActivity main = startApp();
        // The clock runs for a second so the overlay and the drafts grid are laid out before their
        // positions are read.
        settle();

        View overlay = main.findViewById(R.id.on_boarding_overlay_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // the very first start offers no way round it
        assertEquals(View.GONE, main.findViewById(R.id.btn_skip).getVisibility());
        RecyclerView grid = main.findViewById(R.id.drafts_list);
        Rect cell = new Rect();
        grid.findViewHolderForAdapterPosition(0).itemView.getGlobalVisibleRect(cell);
        // a tap beside the draft does nothing, a tap on it opens it
        tapOverlay(overlay, new Rect(cell.right + 2, cell.top, cell.right + 4, cell.top + 2));
        // nextStartedNow does not wait. A waiting check would only time out and fail, where this
        // one is expected to find nothing.
        assertNull(nextStartedNow(main));
        tapOverlay(overlay, cell);
        Intent editor = nextStarted(main);
        assertEquals(NewEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("Bouncing ball1", ProjectManager.getInstance().draftMeta.getDisplayName());
        assertEquals(View.GONE, overlay.getVisibility());

        // started again before finishing it: now it can be skipped
        main = startApp();
        settle();
        View skip = main.findViewById(R.id.btn_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        // The skip is stored in preferences, not only in the views.
        assertTrue(OnboardingPrefs.getOnboardingSkipped(main));
        assertEquals(View.GONE, main.findViewById(R.id.on_boarding_overlay_view).getVisibility());
        assertEquals(View.GONE, skip.getVisibility());
    }

    @Test
    public void tutorialOfTheFirstRunOpensItsDraftByItself() {
        // The install event switches the tutorial on before the app is launched.
        firstRun();

        MainActivity main = startApp();

        // No tap is made here: the main screen starts the editor by itself.
        Intent editor = nextStarted(main);
        assertEquals(NewEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("on_boarding", editor.getStringExtra("source"));
        assertEquals("Walking square1", ProjectManager.getInstance().draftMeta.getDisplayName());
        // The tutorial leaves the tooltip manager on the play-preview step.
        assertEquals(TooltipManager.EditAction.PLAY_PREVIEW, TooltipManager.getCurrentAction());
    }
}
