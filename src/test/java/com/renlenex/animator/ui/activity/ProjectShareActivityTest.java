/*
 * Robolectric tests of ProjectShareActivity, each opened through ShareScreen.open on the saved
 * draft DRAFT, with native graphics and ShadowSurfaceEncoder installed for video encoding. The
 * share field holds the running test's screen and must be set first, because waitForToast,
 * install, assertSendsFile and nextStartedForResult all read it. Exports are checked frame by
 * frame: the GIF is read back with ImageIO, the MP4 is cut into its PNG samples, and both go
 * through assertWatermarkedFrame against the app's own rendering without the watermark. Share
 * targets are checked through the intents the screen starts, installs and network state are set on
 * Robolectric shadows, and uploads are checked through StandInServer's record of received
 * requests.
 */
package com.renlenex.animator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.CrossPromotionItem;
import com.renlenex.px.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import garteto.video.ShadowSurfaceEncoder;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowSurfaceEncoder.class, ShadowSurfaceEncoder.InputSurface.class})
public class ProjectShareActivityTest {

    private static final String DRAFT = "Bouncing ball";

    // The running test's share screen, assigned at the start of every test before any helper reads
    // it.
    private ProjectShareActivity share;

    // Both export formats share one base name, the open draft's local path in the app's public
    // folder, and differ only in extension.
    private File exported(String extension) {
        return new File(AnimatorConstants.animatorPublicDir + "/" + ProjectManager.getInstance().draftMeta.getLocalPath() + "." + extension);
    }

    // Polls until the latest toast equals the resource's text; an earlier toast with the same text
    // also satisfies it.
    private void waitForToast(int text) throws Exception {
        String expected = share.getString(text);
        ShareScreen.waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The project's frame as the app renders it, without its watermark. */
    private static Bitmap plainFrame(int frame) {
        ProjectManager project = ProjectManager.getInstance();
        // Renders the top draw layer, index count - 1, with its stickers, passing false where the
        // preview test passes true for watermarked frames.
        return FrameCache.getInstance().renderFrameWithStickers(project.projectFile.getDrawLayersCount() - 1, frame, false);
    }

    /** Checks a picture of the frame: the frame itself, and the watermark's colour where it is drawn. */
    private void assertWatermarkedFrame(int[] pixels, int width, int frame) throws Exception {
        Bitmap plain = plainFrame(frame);
        // The picture must have exactly the frame's pixel count; width then maps index i to x = i
        // % width, y = i / width, so with width 600, i = 1205 gives (5, 2).
        assertEquals(plain.getWidth() * plain.getHeight(), pixels.length);
        int watermark;
        // The reference colour is the centre pixel of the watermark asset that the project names.
        try (InputStream in = share.getAssets().open("images/watermark/" + ProjectManager.getInstance().projectFile.getWatermark().getWatermarkName() + ".png")) {
            Bitmap asset = BitmapFactory.decodeStream(in);
            watermark = asset.getPixel(asset.getWidth() / 2, asset.getHeight() / 2);
        }
        // the pixels that differ from the frame: one box, mostly of the watermark's colour
        int marked = 0;
        // The box starts inverted (left = width, top = pixels.length, right = bottom = -1), so the
        // first changed pixel sets all four sides.
        int left = width;
        int top = pixels.length;
        int right = -1;
        int bottom = -1;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            int y = i / width;
            // Pixels within close's tolerance of the plain frame count as unchanged.
            if (!close(pixels[i], plain.getPixel(x, y))) {
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
                if (close(pixels[i], watermark)) {
                    marked++;
                }
            }
        }
        // Two rules. More than 1% of all pixels must have the watermark colour, and the box around
        // every changed pixel must be smaller than twice that count, so over half the box is
        // watermark. At 600x600 (360000 pixels) that means over 3600 marked pixels, and a 100x80
        // box (8000) needs over 4000.
        assertTrue("watermark pixels: " + marked, marked > pixels.length / 100);
        assertTrue("changed " + left + "," + top + "-" + right + "," + bottom + " for " + marked,
                (right - left + 1) * (bottom - top + 1) < 2 * marked);
    }

    private static boolean close(int a, int b) {
        // Alpha is ignored, and red, green and blue may each differ by at most 8: 0xFF808080 and
        // 0xFF888080 differ by 8 in red and still match.
        return Math.abs(Color.red(a) - Color.red(b)) <= 8 && Math.abs(Color.green(a) - Color.green(b)) <= 8
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 8;
    }

    @Before
    public void setUp() {
        ShadowSurfaceEncoder.install();
        // The app fixes its paths when AnimatorConstants loads, in the first test of the JVM; the
        // device of the later tests keeps that storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(AnimatorConstants.animatorPublicDir).getParentFile().toPath());
    }

    @Test
    public void saveToGalleryWritesTheAnimatedGifOnceAndAddsItToTheMediaStore() throws Exception {
        share = ShareScreen.open(DRAFT).get();
        // GIF is the format selected when the screen opens.
        assertTrue(((RadioButton) share.findViewById(R.id.btn_gif)).isChecked());

        share.findViewById(R.id.save_to_gallery).performClick();
        // The save runs in the background, and the saved toast marks its end.
        waitForToast(R.string.popup_saved_to_gallery);

        File gif = exported("gif");
        ProjectManager project = ProjectManager.getInstance();
        // getNumImages(true) scans the whole file to count frames, and the count must equal the
        // animation length.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            int frames = reader.getNumImages(true);
            assertEquals(project.projectFile.getAllAnimationLength(), frames);
            for (int i = 0; i < frames; i++) {
                // Each frame's delay sits in the GraphicControlExtension of the standard GIF image
                // tree. Math.round(0.125 * 100) = Math.round(12.5) = 13, because Java rounds
                // halves up.
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // hundredths of a second: 0.125 s a frame
                assertEquals(Math.round(project.projectFile.getSpeed() * 100), Integer.parseInt(control.getAttribute("delayTime")));
                java.awt.image.BufferedImage image = reader.read(i);
                // The pixels come out as packed ARGB ints, row by row, which is the layout
                // assertWatermarkedFrame indexes.
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                assertWatermarkedFrame(pixels, image.getWidth(), i);
            }
            // The first frame's metadata must carry the NETSCAPE application extension, the GIF
            // block that makes viewers loop the animation.
            IIOMetadataNode first = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode loop = (IIOMetadataNode) first.getElementsByTagName("ApplicationExtension").item(0);
            assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gif.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/*"));

        // a second tap shares the file already written
        long written = gif.lastModified();
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // The toast record is cleared so the check reads only this tap's toast: it says already
        // saved, and the file keeps the first save's time and bytes.
        ShadowToast.reset();
        share.findViewById(R.id.save_to_gallery).performClick();
        assertEquals(share.getString(R.string.popup_already_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(written, gif.lastModified());
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(gif.toPath())));
    }

    @Test
    public void saveAsVideoEncodesEveryFrameIntoTheMp4() throws Exception {
        share = ShareScreen.open(DRAFT).get();

        // Choosing video before saving switches the export to MP4.
        share.findViewById(R.id.btn_video).performClick();
        share.findViewById(R.id.save_to_gallery).performClick();
        waitForToast(R.string.popup_saved_to_gallery);

        // the stand-in encoder makes each frame one PNG sample, and the muxer writes the samples in order
        byte[] mp4 = Files.readAllBytes(exported("mp4").toPath());
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets. A sample
        // ends at its IEND chunk type plus the 4-byte CRC after it, hence + 8, and the slice from
        // start to that point decodes as one PNG.
        String text = new String(mp4, "ISO-8859-1");
        List<Bitmap> samples = new ArrayList<>();
        for (int start = 0; start < mp4.length; ) {
            int end = text.indexOf("IEND", start) + 8;
            samples.add(BitmapFactory.decodeByteArray(mp4, start, end - start));
            start = end;
        }
        int length = ProjectManager.getInstance().projectFile.getAllAnimationLength();
        // the last frame goes in once more
        assertEquals(length + 1, samples.size());
        // i runs up to length inclusive, and Math.min maps the extra sample to the last frame:
        // with length 6, samples 0-5 are checked against frames 0-5 and sample 6 against frame 5.
        for (int i = 0; i <= length; i++) {
            Bitmap sample = samples.get(i);
            int[] pixels = new int[sample.getWidth() * sample.getHeight()];
            sample.getPixels(pixels, 0, sample.getWidth(), 0, 0, sample.getWidth(), sample.getHeight());
            assertWatermarkedFrame(pixels, sample.getWidth(), Math.min(i, length - 1));
        }
        // Samples 0 and 3 must differ at one fixed point, so the video does not repeat a single
        // picture.
        assertNotEquals(samples.get(0).getPixel(120, 60), samples.get(3).getPixel(120, 60));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(exported("mp4").getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/*"));
    }

    // Registers a bare PackageInfo with the shadow package manager, after which the screen sees
    // the package as installed.
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(share.getPackageManager()).installPackage(info);
    }

    /** Checks that the intent sends the exported file through the app's FileProvider. */
    private void assertSendsFile(Intent intent, String type, File file) throws Exception {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(type, intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The Uri must use the app's own provider authority, the package name plus .provider, and
        // read back through the content resolver to exactly the file's bytes.
        assertEquals(share.getPackageName() + ".provider", uri.getAuthority());
        try (InputStream in = share.getContentResolver().openInputStream(uri)) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(file.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void sharesTheGifWithTheChosenAppAfterCheckingTheNetwork() throws Exception {
        share = ShareScreen.open(DRAFT).get();
        ConnectivityManager connectivity = (ConnectivityManager) share.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // offline, the network targets offer the Wi-Fi settings instead
        shadowOf(connectivity).setActiveNetworkInfo(null);
        share.findViewById(R.id.share_to_messenger).performClick();
        // With no active network, the tap shows a dialog whose positive button opens the Wi-Fi
        // settings, and no GIF has been exported yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, ShareScreen.nextStarted(share).getAction());
        assertFalse(exported("gif").exists());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        share.findViewById(R.id.share_to_messenger).performClick();
        // Online but with the package absent, the tap leads only to the not-installed toast.
        waitForToast(R.string.popup_application_disabled_or_not_installed);

        install("com.facebook.orca");
        share.findViewById(R.id.share_to_messenger).performClick();
        // Once the package is installed, the send intent is addressed to it and carries the
        // exported GIF.
        Intent messenger = ShareScreen.nextStarted(share);
        assertEquals("com.facebook.orca", messenger.getPackage());
        assertSendsFile(messenger, "image/gif", exported("gif"));

        install("com.google.android.gm");
        share.findViewById(R.id.share_to_mail).performClick();
        Intent mail = ShareScreen.nextStarted(share);
        assertEquals("com.google.android.gm", mail.getPackage());
        assertSendsFile(mail, "image/gif", exported("gif"));

        // YouTube takes no video under two whole seconds: six frames of 0.125 s
        install("com.google.android.youtube");
        share.findViewById(R.id.share_to_youtube).performClick();
        // The MP4 exists after the warning, yet no activity is started.
        waitForToast(R.string.warning_youtube_videos_length);
        assertTrue(exported("mp4").exists());
        assertEquals(null, shadowOf(share).getNextStartedActivity());

        // More wraps the same send intent in a chooser, under EXTRA_INTENT.
        share.findViewById(R.id.btn_more).performClick();
        Intent chooser = ShareScreen.nextStarted(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertSendsFile(chooser.getParcelableExtra(Intent.EXTRA_INTENT), "image/gif", exported("gif"));

        // the maker's app: its store page while it is missing, then the share intent with its own GIF
        share.findViewById(R.id.btn_share_to_renlenex).performClick();
        Intent store = ShareScreen.nextStarted(share);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.renlenex.studio", store.getDataString());
        install("com.renlenex.studio");
        share.findViewById(R.id.btn_share_to_renlenex).performClick();
        // The start for a result comes later, so it is polled for up to 400 rounds of idle and a
        // 25 ms sleep, about 10 s.
        ShadowActivity.IntentForResult maker = null;
        for (int i = 0; i < 400 && maker == null; i++) {
            ShareScreen.idle();
            maker = shadowOf(share).getNextStartedActivityForResult();
            Thread.sleep(25);
        }
        // Expects request code 1, the app's share Uri, type GIF, an image width equal to the
        // project's frame width, and a non-empty file at the path in file-key that is not the
        // exported gallery GIF.
        assertEquals(1, maker.requestCode);
        assertEquals("renlenex://share", maker.intent.getDataString());
        assertEquals("GIF", maker.intent.getStringExtra("content-type"));
        File makerGif = new File(maker.intent.getStringExtra("file-key"));
        assertTrue(makerGif.length() > 0);
        assertNotEquals(exported("gif"), makerGif);
        assertEquals(ProjectManager.getInstance().projectFile.frameWidth, maker.intent.getIntExtra("image-width", 0));
    }

    @Test
    public void youtubeGetsTheVideoOfAProjectOfTwoSecondsOrMore() throws Exception {
        // slowed down to 0.5 s a frame in the sticker editor: three seconds
        share = ShareScreen.open(DRAFT, 1, () -> true).get();
        install("com.google.android.youtube");
        share.findViewById(R.id.share_to_youtube).performClick();
        // With the longer project, the same tap starts the video app's send intent instead of
        // showing the warning.
        Intent youtube = ShareScreen.nextStarted(share);
        assertEquals("com.google.android.youtube", youtube.getPackage());
        // the video is made whatever format is chosen
        assertTrue(((RadioButton) share.findViewById(R.id.btn_gif)).isChecked());
        assertSendsFile(youtube, "video/mp4", exported("mp4"));
    }

    @Test
    public void previewLoopsTheWatermarkedProjectWhileTheScreenShows() throws Exception {
        // The controller is kept so the screen's lifecycle can be paused and resumed around the
        // checks.
        ActivityController<ProjectShareActivity> controller = ShareScreen.open(DRAFT);
        share = controller.get();
        ImageView preview = share.findViewById(R.id.share_screen_preview);
        // The screen is paused and stopped while the reference frames are rendered, with the
        // watermark flag true, one per animation frame.
        controller.pause().stop();
        ProjectManager project = ProjectManager.getInstance();
        int length = project.projectFile.getAllAnimationLength();
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            frames.add(FrameCache.getInstance().renderFrameWithStickers(project.projectFile.getDrawLayersCount() - 1, i, true));
        }

        controller.start().resume();
        // every frame is a new bitmap: more than one pass of the frames shows it loops
        List<Bitmap> shown = new ArrayList<>();
        // Bitmap does not override equals, so contains matches only the same object, and recycled
        // bitmaps are skipped. Each new bitmap must equal some reference frame pixel for pixel by
        // sameAs, and more than 2 × length of them are needed, e.g. 13 for a six-frame project.
        ShareScreen.waitFor("the preview to loop", () -> {
            Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            if (!shown.contains(bitmap) && !bitmap.isRecycled()) {
                shown.add(bitmap);
                boolean known = false;
                for (Bitmap frame : frames) {
                    known |= bitmap.sameAs(frame);
                }
                assertTrue("a frame that is none of the project's", known);
            }
            return shown.size() > 2 * length;
        });

        // Once stopped again, the drawn bitmap must still be the very same object after 300 ms and
        // an idle, so no frame advances while the screen is hidden.
        controller.pause().stop();
        Bitmap last = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        Thread.sleep(300);
        ShareScreen.idle();
        assertTrue(last == ((BitmapDrawable) preview.getDrawable()).getBitmap());
    }

    @Test
    public void startOverGoesToTheMainScreenAndBackReopensTheDraft() throws Exception {
        share = ShareScreen.open(DRAFT).get();
        // The screen opens on a saved draft, not a temporary copy.
        DraftMeta saved = ProjectManager.getInstance().draftMeta;
        assertFalse(saved.isTemporary());

        share.findViewById(R.id.btn_start_over).performClick();
        // Start over starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        Intent main = ShareScreen.nextStarted(share);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // the saved draft opens again as a working copy for the editor below
        share.findViewById(R.id.btn_back).performClick();
        // Once the screen is finishing, the open draft is temporary, keeps the saved draft's
        // display name, and its first base project is the saved draft's name.
        ShareScreen.waitFor("the screen to close", share::isFinishing);
        DraftMeta reopened = ProjectManager.getInstance().draftMeta;
        assertTrue(reopened.isTemporary());
        assertEquals(saved.getDisplayName(), reopened.getDisplayName());
        assertEquals(saved.getName(), ProjectManager.getInstance().projectFile.getBaseProject(0));
    }

    @Test
    public void tooltipsPointAtSavingThenAtStartingOver() throws Exception {
        ActivityController<ProjectShareActivity> controller = ShareScreen.open(DRAFT);
        share = controller.get();
        // After one second of main-looper time, the first tooltip, pointing at saving, is the
        // latest popup and is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow save = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(save.isShowing());
        assertTrue(texts(save.getContentView()).contains(share.getString(R.string.tooltip_save_gallery)));

        // Saving hides that tooltip at once, and idling then brings up the start-over tooltip.
        share.findViewById(R.id.save_to_gallery).performClick();
        assertFalse(save.isShowing());
        ShareScreen.idle();
        PopupWindow startOver = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(startOver.isShowing());
        assertTrue(texts(startOver.getContentView()).contains(share.getString(R.string.tooltip_create_another_animation)));
        waitForToast(R.string.popup_saved_to_gallery);

        // both were shown once: the screen opened again shows neither
        controller.pause().stop().destroy();
        share = Robolectric.buildActivity(ProjectShareActivity.class, controller.getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // This is an identity check: any new popup would have become the latest one.
        assertTrue(startOver == shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    private ShadowActivity.IntentForResult nextStartedForResult() throws Exception {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Drains entries until one has a request code of 0 or more, each read removing one;
        // waitFor keeps polling while none is there.
        ShareScreen.waitFor("an activity started for a result", () -> {
            // the plain starts are listed too, with no request code
            while ((next[0] = shadowOf(share).getNextStartedActivityForResult()) != null && next[0].requestCode < 0) {
            }
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void facebookGetsTheUploadedGifThroughItsLoginOrShareDialog() throws Exception {
        StandInServer.ensureStarted();
        share = ShareScreen.open(DRAFT).get();

        // a token answer the client cannot read: a message, and the screen is free again
        StandInServer.setFault("api.photos.example/oauth2/token", 200, "<html>");
        // clearFault sits in finally, so the token route answers normally for the rest of the run
        // even if the toast never comes.
        try {
            share.findViewById(R.id.share_to_facebook).performClick();
            waitForToast(R.string.popup_msg_smtg_wrong_try_again);
        } finally {
            StandInServer.clearFault("api.photos.example/oauth2/token");
        }
        // No dialog stays open after the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // without the Facebook app: the upload, then the SDK's login for publishing
        StandInServer.clearReceived();
        // The received requests were cleared just before, so index 0 is this tap's token request
        // and index 1 its upload.
        share.findViewById(R.id.share_to_facebook).performClick();
        ShadowActivity.IntentForResult login = nextStartedForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        List<StandInServer.Received> received = StandInServer.received();
        assertEquals("https://api.photos.example/oauth2/token", received.get(0).url);
        // The token request uses the client_credentials grant. The upload goes to the files route
        // with PHOTOS_TOKEN, in a part named myFile.gif whose bytes start with the GIF89a header.
        assertTrue(received.get(0).body.contains("grant_type=client_credentials"));
        assertEquals("https://api.photos.example/files?token=" + StandInServer.PHOTOS_TOKEN, received.get(1).url);
        assertTrue(received.get(1).body.contains("filename=\"myFile.gif\""));
        assertTrue(received.get(1).body.contains("GIF89a"));
        // A loading dialog stays open until the login result arrives, and a cancelled result
        // closes it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(share).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        ShareScreen.idle();
        assertFalse(loading.isShowing());

        // with the app: the SDK's share dialog with the uploaded file's link
        install("com.facebook.katana");
        share.findViewById(R.id.share_to_facebook).performClick();
        ShadowActivity.IntentForResult dialog = nextStartedForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        // The link sits in the SDK's protocol arguments under params, and must be the files route
        // with a numeric id and myFile.gif.
        String link = dialog.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params").getString("link");
        assertTrue(link, link.matches("https://api\\.photos\\.example/files/\\d+/myFile\\.gif"));
        loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // A successful result carrying a post_id, built by NativeProtocol as the SDK's result
        // intent, also closes the loading dialog.
        Bundle posted = new Bundle();
        posted.putString("post_id", "1_2");
        shadowOf(share).receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, posted, null));
        ShareScreen.idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void crossPromotionListsTheCloudSettingsItemsWithTheirStoreLinks() throws Exception {
        StandInServer.ensureStarted();
        // Waits until the cloud settings list cross-promotion items, so the list has data when it
        // is checked.
        share = ShareScreen.open(DRAFT, -1, () -> PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems != null).get();

        assertEquals(View.VISIBLE, share.findViewById(R.id.text_more_by_labs).getVisibility());
        RecyclerView list = share.findViewById(R.id.cross_prom_rec_view);
        CrossPromotionItem item = PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems.get(0);
        assertEquals("Photo studio", item.title); // stubs/standin/data/cloud_settings.json
        // The adapter holds one item, and its card shows that item's title and text.
        assertEquals(1, list.getAdapter().getItemCount());
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(item.title, ((TextView) card.findViewById(R.id.cross_prom_item_title)).getText().toString());
        assertEquals(item.text, ((TextView) card.findViewById(R.id.cross_prom_item_text)).getText().toString());

        // The try button opens the item's actionUrl with ACTION_VIEW; the intent is read right
        // after the click, with no waiting.
        card.findViewById(R.id.cross_prom_item_try_button).performClick();
        Intent store = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(item.actionUrl, store.getDataString());
    }

    // Collects depth-first in child order; Button and EditText count as TextView subclasses, and
    // other leaf views add nothing.
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
