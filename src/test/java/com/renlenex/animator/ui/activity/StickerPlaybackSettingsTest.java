/*
 * Robolectric tests, with native graphics, of the frame timeline seek bar and the speed bar on the
 * bundled draft. They drive the UI with taps and drags on the decor view and move the paused clock
 * with advance. They compare crops of screenshots, cut to the animation view's screen rect, to
 * tell frames apart. scrub turns a frame index into a point on the seek bar's track, and area does
 * the cropping.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.animator.project.ProjectManager;
import com.renlenex.px.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The timeline under the frames (pause, play, scrub) and the speed in the settings panel. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPlaybackSettingsTest {

    @Test
    public void pauseHoldsTheFrameTheTimelineScrubsAndPlayGoesOn() throws Exception {
        NewEditorActivity editor = openBundledDraft().get();
        SeekBar timeline = editor.findViewById(R.id.timeline_pointer);
        Rect frames = onScreen(animationView(editor));
        // One frame's duration in ms, using integer division: at 12 fps it is 83 ms.
        long frameTime = 1000 / ProjectManager.getInstance().projectFile.getFPS();

        // The first tap pauses playback, so three frame times later the progress has not moved.
        // The tap near the end resumes it.
        tap(editor.findViewById(R.id.btn_play_preview));
        int held = timeline.getProgress();
        advance(3 * frameTime);
        assertEquals(held, timeline.getProgress());

        scrub(editor, timeline, 1);
        assertEquals(1, timeline.getProgress());
        Bitmap atOne = area(screenshot(editor), frames);
        // the ball bounces: frame 2 shows it elsewhere than frame 1
        scrub(editor, timeline, 2);
        assertEquals(2, timeline.getProgress());
        assertFalse(atOne.sameAs(area(screenshot(editor), frames)));
        scrub(editor, timeline, 1);
        assertTrue(atOne.sameAs(area(screenshot(editor), frames)));
        // Scrubbing leaves playback paused, so the pointer stays on frame 1.
        advance(3 * frameTime);
        assertEquals(1, timeline.getProgress());

        tap(editor.findViewById(R.id.btn_play_preview));
        advance(frameTime);
        assertNotEquals(1, timeline.getProgress());
    }

    @Test
    public void theSlowestSpeedPlaysAFrameASecondAndIsSaved() throws Exception {
        NewEditorActivity editor = openBundledDraft().get();
        tap(editor.findViewById(R.id.btn_settings));
        assertVisible(true, editor.findViewById(R.id.setting_layout));
        SeekBar speed = editor.findViewById(R.id.settings_speed_bar);
        Rect bar = onScreen(speed);
        // Dragging the thumb from the bar's centre to 1 px inside its left edge sets the lowest
        // progress.
        drag(editor.getWindow().getDecorView(), bar.exactCenterX(), bar.exactCenterY(), bar.left + 1, bar.exactCenterY());

        assertEquals(0, speed.getProgress());
        assertEquals("1", ((TextView) editor.findViewById(R.id.settings_speed_text_view)).getText().toString());
        assertEquals(1f, ProjectManager.getInstance().projectFile.getSpeed(), 0f);
        assertEquals(1.0, savedConfig().getDouble("speed"), 0);
        SeekBar timeline = editor.findViewById(R.id.timeline_pointer);
        // At one frame a second, 600 ms moves the pointer by at most one frame, and the next 1000
        // ms moves it by exactly one, wrapping after the last frame. With max 9 and later at 9,
        // the expected value is (9 + 1) % 10 = 0.
        int shown = timeline.getProgress();
        advance(600);
        int later = timeline.getProgress();
        advance(1000);
        assertTrue("from " + shown + " to " + later + " then " + timeline.getProgress(),
                later - shown <= 1 && timeline.getProgress() == (later + 1) % (timeline.getMax() + 1));
    }

    /** The finger on the timeline's thumb track at the frame's place. */
    private static void scrub(NewEditorActivity editor, SeekBar timeline, int frame) {
        Rect bar = onScreen(timeline);
        // The track is the width inside the padding, and frame f of max m sits at f/m along it:
        // with a 400 px track and max 8, frame 2 lands 100 px past the left padding. The drag
        // starts and ends on that point, so it acts as a tap there.
        float track = timeline.getWidth() - timeline.getPaddingLeft() - timeline.getPaddingRight();
        float x = bar.left + timeline.getPaddingLeft() + track * frame / timeline.getMax();
        drag(editor.getWindow().getDecorView(), x, bar.exactCenterY(), x, bar.exactCenterY());
    }

    private static Bitmap area(Bitmap shot, Rect r) {
        // Crops the screenshot to r, which must lie inside the bitmap.
        return Bitmap.createBitmap(shot, r.left, r.top, r.width(), r.height());
    }
}
