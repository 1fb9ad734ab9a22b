/*
 * Round-trips two 200x200 frames through GifEncoder and decodes them with the JDK's ImageIO GIF
 * reader. The encoder is given a delay and repeat count, started on an output stream, fed the
 * frames and finished before its bytes are read. The pixel check is exact, so it holds only if the
 * chosen colours pass the encoder's quantisation unchanged. The frame metadata must also carry the
 * delay in hundredths of a second.
 */
package com.renlenex.animator.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEncoderTest {

    /**
     * A noisy frame of 250 colours fills the LZW table many times over (clear codes, 12-bit
     * codes) and needs a full palette; a two-colour frame then takes a local table with the
     * smallest code size.
     */
    @Test
    public void framesDecodeToTheirOwnPixelsWhateverTheirColoursAndNoise() throws Exception {
        int size = 200;
        // A fixed seed makes the noise identical on every run, so a failing pixel index can be
        // reproduced.
        Random random = new Random(7);
        int[] noise = new int[size * size];
        for (int i = 0; i < noise.length; i++) {
            int c = random.nextInt(250);
            // channel values on the encoder's 5-bit steps, so each colour keeps its own bucket
            noise[i] = Color.rgb((c % 10) * 24, (c / 10 % 5) * 56, (c / 50) * 48);
        }
        int[] stripes = new int[size * size];
        for (int i = 0; i < stripes.length; i++) {
            // Rows 0, 3, 6 and so on are black and the other two rows of every three are white, so
            // the frame holds exactly two colours.
            stripes[i] = (i / size) % 3 == 0 ? Color.BLACK : Color.WHITE;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        // The expected delayTime of 13 shows that 125 ms, which is 12.5 hundredths, is stored
        // rounded up.
        encoder.setDelay(125);
        encoder.setRepeat(0);
        encoder.start(out);
        for (int[] pixels : new int[][]{noise, stripes}) {
            encoder.addFrame(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
        }
        encoder.finish();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        // getNumImages(true) scans the whole stream, so an extra frame or an early stop also fails
        // the count.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            int[][] expected = {noise, stripes};
            for (int f = 0; f < 2; f++) {
                BufferedImage image = reader.read(f);
                int[] decoded = image.getRGB(0, 0, size, size, null, 0, size);
                for (int i = 0; i < decoded.length; i++) {
                    // The OR makes the expected value opaque, as getRGB reports it, so only the
                    // colour channels are compared.
                    assertEquals("frame " + f + " pixel " + i, expected[f][i] | 0xFF000000, decoded[i]);
                }
                // Each frame's own metadata, read as the standard GIF image tree, holds the
                // GraphicControlExtension that carries that frame's delay.
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(f).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // 125 ms in hundredths
                assertEquals("13", control.getAttribute("delayTime"));
            }
        }
    }
}
