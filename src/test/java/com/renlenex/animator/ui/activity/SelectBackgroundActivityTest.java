/*
 * Robolectric tests for the paper-choosing screen, each driven from a started main screen through
 * the MainScreenSteps helpers, with network traffic going to StandInServer, whose recorded
 * requests are counted to show a texture is fetched once. Each test taps list items or buttons and
 * then reads the result the screen sets when it goes to the editor: a file path plus ratio for a
 * texture, or a colour extra. Storage is reset and a returning user set up before every test, and
 * pending replies are awaited after it.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.MainScreenSteps.freshStorage;
import static com.renlenex.animator.ui.activity.MainScreenSteps.open;
import static com.renlenex.animator.ui.activity.MainScreenSteps.openController;
import static com.renlenex.animator.ui.activity.MainScreenSteps.returningUser;
import static com.renlenex.animator.ui.activity.MainScreenSteps.settle;
import static com.renlenex.animator.ui.activity.MainScreenSteps.shownColor;
import static com.renlenex.animator.ui.activity.MainScreenSteps.startApp;
import static com.renlenex.animator.ui.activity.MainScreenSteps.tapItem;
import static com.renlenex.animator.ui.activity.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.util.BitmapLoader;
import com.renlenex.px.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Native graphics make bitmaps decode with real pixels, which the width and pixel checks below
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectBackgroundActivityTest {

    @After
    public void awaitReplies() {
        MainScreenSteps.awaitReplies();
    }

    /**
     * Matched by suffix in requestsFor, so the scheme and host of the request don't matter.
     */
    private static final String KRAFT_URL = "static.cdn.example/drawing_texture/1024/kraft.png";

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        freshStorage();
        returningUser();
    }

    /**
     * The paper screen as the main screen's "paper" item opens it.
     */
    private static SelectBackgroundActivity openPaper(MainActivity main) {
        // Opened with a plain Intent from the main screen; settle runs pending work so the caller
        // sees a laid-out screen.
        SelectBackgroundActivity paper = open(SelectBackgroundActivity.class, new Intent(main, SelectBackgroundActivity.class));
        settle();
        return paper;
    }

    /**
     * Counts every recorded request whose URL ends with the suffix; for example, two kraft fetches
     * and one other request give 2.
     */
    private static int requestsFor(String url) throws Exception {
        int count = 0;
        for (StandInServer.Received request : StandInServer.received()) {
            if (request.url.endsWith(url)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void texturePaperIsDownloadedOnceCachedAndReturnedWithItsRatio() throws Exception {
        MainActivity main = startApp();
        SelectBackgroundActivity paper = openPaper(main);
        // Taken after the screen opens, so the later checks assert exactly one new request
        // regardless of earlier traffic.
        int before = requestsFor(KRAFT_URL);
        // The plain paper, shown first, has a colour row that shows each colour in its swatch's middle.
        assertEquals(paper.getResources().getIntArray(R.array.backgrounds_palette_colors)[1],
                shownColor((RecyclerView) paper.findViewById(R.id.fragment_color_picker_colors_rv), 1));

        tapItem((RecyclerView) paper.findViewById(R.id.bg_list), 1);
        final File cached = new File(AnimatorConstants.backgroundsDir + "/paper_kraft.png");
        // The download completes asynchronously, so the test waits for the cached file to appear
        // before reading it.
        waitUntil("the texture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cached.exists();
            }
        });
        settle();
        // the full texture, not the bundled thumbnail
        assertEquals(256, BitmapLoader.loadBitmap(cached.getPath()).getWidth());
        // Exactly one fetch for the first visit.
        assertEquals(before + 1, requestsFor(KRAFT_URL));
        // 1:1 to 3:2
        Button ratio = paper.findViewById(R.id.background_ratio);
        // One click moves the ratio from 1:1 to 3:2, which arrives as 3 / 2 = 1.5 in the float
        // extra checked below.
        ratio.performClick();
        assertEquals("3:2", ratio.getText().toString());
        paper.findViewById(R.id.btn_go_to_editor).performClick();

        Intent result = shadowOf(paper).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(paper).getResultCode());
        assertEquals(cached.getPath(), result.getStringExtra("extra.bg.path"));
        assertEquals(1.5f, result.getFloatExtra(AnimatorConstants.extraBgProportionKey, 0), 0.001f);
        // A texture result carries a path and a ratio but no colour key.
        assertFalse(result.hasExtra(AnimatorConstants.extraBgColorKey));

        // the next visit takes it from the cache
        paper = openPaper(main);
        // Same item again; the count below staying at before + 1 shows the cached file was reused
        // without a new request.
        tapItem((RecyclerView) paper.findViewById(R.id.bg_list), 1);
        settle();
        paper.findViewById(R.id.btn_go_to_editor).performClick();
        assertEquals(cached.getPath(), shadowOf(paper).getResultIntent().getStringExtra("extra.bg.path"));
        assertEquals(before + 1, requestsFor(KRAFT_URL));
    }

    @Test
    public void withoutNetworkATexturePaperFallsBackToThePlainPaper() throws Exception {
        MainActivity main = startApp();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screen sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SelectBackgroundActivity paper = openPaper(main);

        // Item 2 needs a download, so with no network the tap only raises the no_network toast.
        tapItem((RecyclerView) paper.findViewById(R.id.bg_list), 2);
        assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        paper.findViewById(R.id.btn_go_to_editor).performClick();
        // The first press does not finish the screen; the test then checks that the plain paper is
        // what a second press returns.
        assertFalse(paper.isFinishing());

        // back on the plain paper, which needs no download
        paper.findViewById(R.id.btn_go_to_editor).performClick();
        assertTrue(paper.isFinishing());
        Intent result = shadowOf(paper).getResultIntent();
        assertEquals(AnimatorConstants.backgroundsDir + "/paper_white.png", result.getStringExtra("extra.bg.path"));
        Bitmap plain = BitmapLoader.loadBitmap(result.getStringExtra("extra.bg.path"));
        // The plain paper is opaque white, 0xFFFFFFFF, at an inner pixel.
        assertEquals(0xFFFFFFFF, plain.getPixel(5, 5));
    }

    @Test
    public void aColourEditedAfterACancelledEditIsTakenWhenTheScreenPauses() {
        MainActivity main = startApp();
        // A controller rather than open, so the test can drive the pause and resume below.
        ActivityController<SelectBackgroundActivity> controller =
                openController(SelectBackgroundActivity.class, new Intent(main, SelectBackgroundActivity.class));
        SelectBackgroundActivity paper = controller.get();
        settle();
        RecyclerView row = paper.findViewById(R.id.fragment_color_picker_colors_rv);
        int[] colors = paper.getResources().getIntArray(R.array.backgrounds_palette_colors);
        // a colour from the row, then the full picker is opened, cancelled and opened again
        tapItem(row, 3);
        // The full picker is opened and cancelled before being opened again, so the later row tap
        // happens with the picker open after a cancel.
        FrameEditor.click(paper, R.id.fragment_color_picker_btn_advanced_color_picker);
        FrameEditor.click(paper, R.id.fragment_color_picker_btn_cancel);
        FrameEditor.click(paper, R.id.fragment_color_picker_btn_advanced_color_picker);
        // with the picker open a row colour is only proposed; leaving the app takes it
        tapItem(row, 5);
        // Pausing commits the colour proposed while the picker was open, so the result holds
        // colors[5] rather than the earlier colors[3].
        controller.pause().resume();

        paper.findViewById(R.id.btn_go_to_editor).performClick();
        assertEquals(colors[5], shadowOf(paper).getResultIntent().getIntExtra(AnimatorConstants.extraBgColorKey, 0));
    }
}
