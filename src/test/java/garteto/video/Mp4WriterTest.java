/*
 * Checks which frames Mp4Writer keeps, under Robolectric with the encoder shadow, whose codec
 * passes each frame through as one PNG sample. export feeds solid 32x32 colours to a writer from
 * Mp4Writer.create and reads the written file back as PNGs, returning each one's centre colour.
 * Each test calls ShadowSurfaceEncoder.install before exporting so that the encoder is listed.
 */
package garteto.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.renlenex.animator.videogenerator.ProjectVideoGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowSurfaceEncoder.class, ShadowSurfaceEncoder.InputSurface.class})
public class Mp4WriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Exports the colours as 32x32 frames at 100 fps, 0.01 s a frame, and returns the colours the file holds. */
    private List<Integer> export(String name, int... colors) throws Exception {
        File output = new File(folder.getRoot(), name);
        ProjectVideoGenerator.VideoOptions options = new ProjectVideoGenerator.VideoOptions(100, 1f, 1, output.getPath(),
                ProjectVideoGenerator.VideoResolution.p496, ProjectVideoGenerator.VideoFormat.mp4, null);
        Mp4Writer writer = Mp4Writer.create(options, 32, 32, 0);
        assertTrue(writer.prepare());
        for (int color : colors) {
            Bitmap frame = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            writer.encodeFrame(frame, 10000);
        }
        writer.finish();

        // the encoder stand-in writes each frame as one PNG sample
        byte[] mp4 = Files.readAllBytes(output.toPath());
        List<Integer> written = new ArrayList<>();
        // ISO-8859-1 maps each byte to one char, so indexes into text are byte offsets into mp4.
        String text = new String(mp4, "ISO-8859-1");
        for (int start = 0; start < mp4.length; ) {
            // Each PNG ends with the 4-byte IEND chunk type and its 4-byte CRC, so end is the
            // first byte after one sample and the start of the next.
            int end = text.indexOf("IEND", start) + 8;
            written.add(BitmapFactory.decodeByteArray(mp4, start, end - start).getPixel(16, 16));
            start = end;
        }
        return written;
    }

    // Frames fall at 0, 0.01, 0.02 and 0.03 s. Green is 0.01 s after red and white is 0.01 s after
    // blue, both under a sixtieth (about 0.0167 s), so only red and blue remain.
    @Test
    public void samplesWithinASixtiethOfASecondOfTheLastWrittenAreDropped() throws Exception {
        ShadowSurfaceEncoder.install();
        // kept are 0 s and 0.02 s
        assertEquals(List.of(Color.RED, Color.BLUE), export("clip.mp4", Color.RED, Color.GREEN, Color.BLUE, Color.WHITE));
    }

    // The first export keeps red at 0 s and blue at 0.02 s. Had timing run on, white would fall at
    // 0.03 s and be dropped, and black, 0.01 s after white, is dropped either way.
    @Test
    public void aSecondVideoFromTheSharedWriterStartsAtZero() throws Exception {
        ShadowSurfaceEncoder.install();
        export("first.mp4", Color.RED, Color.GREEN, Color.BLUE);
        // its first frame is at 0 s, not 0.03 s, only 0.01 s after the first video's last written one
        assertEquals(List.of(Color.WHITE), export("second.mp4", Color.WHITE, Color.BLACK));
    }
}
