/*
 * Robolectric tests of adding stickers from the sticker editor's grid. Each test opens a blank
 * project through StickerEditorRobot and taps grid cells by adapter position. It then checks the
 * project's sticker layers, the files unpacked under stickersDir, proj_config.json on disk, the
 * used-sticker list and, for a bundled sticker, the pixels drawn. Position 0 of the grid holds a
 * bundled sticker and position 5 the remote one named party. The remote tests count the requests
 * recorded by AppProcess to see what was fetched. The native graphics mode makes drawing produce
 * real pixels for the screenshot check.
 */
package com.renlenex.animator.ui.activity;

import static com.renlenex.animator.ui.activity.StickerEditorRobot.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import com.renlenex.analytics.AppProcess;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.draw.stickers.StickerMeta;
import com.renlenex.animator.draw.stickers.StickerMetaManager;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.project.StickerLayer;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.px.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding stickers from the grid: bundled, remote, the five-sticker limit, no network. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerAddTest {

    @Test
    public void aBundledStickerIsUnzippedAndPlacedOnTheFrame() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        // addSticker waits until the project holds one more sticker layer before the checks below
        // run.
        addSticker(editor, 0);

        File installed = new File(AnimatorConstants.stickersDir, "sun");
        assertTrue(new File(installed, "sticker_config.json").isFile());
        assertTrue(new File(installed, "res/1.png").isFile());
        // The sun sticker has two frames, so its layer's count is 2 and the saved layer lists two
        // image paths.
        StickerLayer layer = ProjectManager.getInstance().projectFile.getStickerLayer(0);
        assertEquals(2, layer.getCount());
        JSONArray saved = savedConfig().getJSONArray("stickerLayers");
        assertEquals(1, saved.length());
        assertEquals(2, saved.getJSONObject(0).getJSONArray("imagePaths").length());
        // The used-sticker list has one entry, for the one layer added.
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.used_sticker_list)).getAdapter().getItemCount());
        // the sun's first frame (amber) is drawn in the middle of the frame
        RectF frame = animationView(editor).getFrameRect();
        // The frame rect is relative to the animation view, so its centre is offset by the view's
        // window position to find the pixel in the screenshot.
        android.graphics.Rect view = onScreen(animationView(editor));
        int pixel = screenshot(editor).getPixel(view.left + (int) frame.centerX(), view.top + (int) frame.centerY());
        // Either of the two colours is accepted, and the failure message shows the pixel in hex.
        assertTrue(Integer.toHexString(pixel), pixel == 0xFFFFC107 || pixel == 0xFFFF9800);
    }

    @Test
    public void aRemoteStickerIsDownloadedFromTheServers() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        // Index 5 of the full sticker list is the sticker the grid shows at position 5; its name
        // is checked before it is added.
        StickerMeta party = StickerMetaManager.getInstance().getAllStickers().get(5);
        assertEquals("party", party.getName());
        addSticker(editor, 5);

        // Exactly one request was made for the sticker's zip.
        assertEquals(1, AppProcess.received(r -> r.url.equals("https://assets.example/stickers/party.zip")).size());
        assertTrue(new File(AnimatorConstants.stickersDir, "party/res/0.png").isFile());
        // After the download the meta holds the folder name as its local path, and the remote
        // sticker meta saved under animatorDataDir records that path as well.
        assertEquals("party", party.getLocalPath());
        JSONObject remote = new JSONObject(AppUtils.readFileText(AnimatorConstants.animatorDataDir, "remote_stickers_meta.json"));
        assertTrue(remote.getString("stickers_meta").contains("\"localPath\":\"party\""));
        assertEquals(2, ProjectManager.getInstance().projectFile.getStickerLayer(0).getCount());
    }

    @Test
    public void aSixthStickerIsRefusedWithAToast() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        // Positions 0 to 4 fill the five allowed layers.
        for (int i = 0; i < 5; i++) {
            addSticker(editor, i);
            if (i == 0) {
                // the first sticker opens its settings over the grid; the user closes them
                tap(editor.findViewById(R.id.btn_tracking_done));
            }
        }
        // A sixth tap, on position 1 again, must add nothing: the count stays at 5 and the latest
        // toast carries the limit warning.
        tap(((RecyclerView) editor.findViewById(R.id.sticker_list)).findViewHolderForAdapterPosition(1).itemView);
        idle();
        assertEquals(5, ProjectManager.getInstance().projectFile.getStickerLayersCount());
        assertEquals(editor.getString(R.string.warning_add_five_stickers), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkARemoteStickerOffersTheNetworkSettings() throws Exception {
        NewEditorActivity editor = openNewProject().get();
        ConnectivityManager connectivity = (ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the app sees no connection when the remote cell is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(((RecyclerView) editor.findViewById(R.id.sticker_list)).findViewHolderForAdapterPosition(5).itemView);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(editor.getString(R.string.msg_open_network_settings_question), shadowOf(dialog).getMessage().toString());
        // The positive button leads to the Wi-Fi settings. Afterwards no layer was added and no
        // request for party.zip was made.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
        assertEquals(0, ProjectManager.getInstance().projectFile.getStickerLayersCount());
        assertEquals(0, AppProcess.received(r -> r.url.contains("party.zip")).size());
    }
}
