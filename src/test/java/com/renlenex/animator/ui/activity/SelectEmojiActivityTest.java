/*
 * Robolectric test that the emoji screen, started with an explicit intent once a blank project is
 * open, shows one content child of the same class as the root of activity_select_emoji. It also
 * checks that the screen does not finish and that it asks for sensor portrait orientation and a
 * full-screen window.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.OpenedProject.openBlankProject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renlenex.px.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The emoji screen, started by Android with an intent while a project is open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class SelectEmojiActivityTest {

    @Test
    public void showsItsLayoutFullScreenInPortrait() throws Exception {
        openBlankProject();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectEmojiActivity.class);
        SelectEmojiActivity activity = Robolectric.buildActivity(SelectEmojiActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // A fresh inflation gives another instance, so only the root view classes can be compared.
        assertEquals(LayoutInflater.from(activity).inflate(R.layout.activity_select_emoji, null).getClass(),
                content.getChildAt(0).getClass());
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // FLAG_FULLSCREEN is one bit in the window flags, tested with a mask.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
