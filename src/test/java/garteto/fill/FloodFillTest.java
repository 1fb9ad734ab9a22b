/*
 * Draws a one-pixel black square outline at 5..14 on a white 20x20 bitmap and flood-fills red from
 * its centre. It then checks that pixels inside turned red while the outline and the pixels
 * outside kept their colours.
 */
package garteto.fill;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloodFillTest {

    /** The bucket fill recolours the region around the tap and stops at its outline. */
    @Test
    public void fillStopsAtOutline() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 5; i <= 14; i++) {
            bitmap.setPixel(i, 5, Color.BLACK);
            bitmap.setPixel(i, 14, Color.BLACK);
            bitmap.setPixel(5, i, Color.BLACK);
            bitmap.setPixel(14, i, Color.BLACK);
        }

        // The colour to replace is read from the start point itself, white here, so only white
        // pixels reachable from (10,10) without crossing black may change.
        FloodFill fill = new FloodFill(bitmap, bitmap.getPixel(10, 10), Color.RED);
        fill.floodFill(10, 10);
        Bitmap result = fill.getBitmap();

        // (6,6) and (13,13) are the inner corners, (5,10) lies on the outline, and (2,2) and
        // (17,10) lie outside it.
        assertEquals(Color.RED, result.getPixel(6, 6));
        assertEquals(Color.RED, result.getPixel(13, 13));
        assertEquals(Color.BLACK, result.getPixel(5, 10));
        assertEquals(Color.WHITE, result.getPixel(2, 2));
        assertEquals(Color.WHITE, result.getPixel(17, 10));
    }
}
