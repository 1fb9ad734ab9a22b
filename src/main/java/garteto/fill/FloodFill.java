package garteto.fill;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

/**
 * class that implements flood fill algorithm and
 * that fills the selected area's of the image with
 * new color
 */

public class FloodFill {

  // bitmap

  protected Bitmap bitmap = null;

  // tolerance for the range of colors to be filled

  protected int [] tolerance = { 0, 0, 0, 0 };

  // bitmap width and height

  protected int width = 0, height = 0;

  // bitmap pixels

  protected int [] pixels = null;

  // starting points queue for storing unchecked neighbor pixels

  protected Queue <FillSpan> spanQueue;

  // array for storing whether the pixel has been checked

  protected boolean [] visited;

  // color that will be replaced with the new color

  protected int [] targetColor = { 0, 0, 0, 0 };

  // color that will replace the target color

  protected int fillColor = 0;

  /**
   * {@link FloodFill} constructor.
   *
   * @param bitmap - {@link Bitmap} object for FloodFill algorithm.
   * @param targetColor - color that will be replaced with the new color
   * @param fillColor - color that will replace the target color
   */

   public FloodFill (Bitmap bitmap, int targetColor, int fillColor) {
     // setBitmap must run first. It sizes pixels, and floodFill and matchesTarget index into
     // pixels.
     setBitmap(bitmap);
     setFillColor(fillColor);
     setTargetColor(targetColor);
  }

  /**
   * sets the selected color which should be replaced
   * with the new color.
   *
   * @param targetColor - target color
   */

  public void setTargetColor (int targetColor) {
    this.targetColor[0] = Color.red(targetColor);
    this.targetColor[1] = Color.green(targetColor);
    this.targetColor[2] = Color.blue(targetColor);
    this.targetColor[3] = Color.alpha(targetColor);
  }

  /**
   * sets the new color that should replace the target
   * color.
   *
   * @param fillColor - new color.
   */

  public void setFillColor (int fillColor) {
    this.fillColor = fillColor;
  }

  /**
   * returns the filled {@link Bitmap} object.
   *
   * @return Bitmap object with replaced pixels.
   */

  public Bitmap getBitmap() {
    return bitmap;
  }

  /**
   * sets the bitmap to be filled and reads its pixels.
   *
   * @param bitmapImage - bitmap of the image that needs to be filled.
   */

  public void setBitmap (Bitmap bitmapImage) {
    width = bitmapImage.getWidth();
    height = bitmapImage.getHeight();
    bitmap = bitmapImage;
    // The fill edits this copy. The bitmap changes only when floodFill writes it back at the end.
    this.pixels = new int [width * height];
    bitmap.getPixels(this.pixels, 0, width, 0, 0, width, height);
  }

  /**
   * resets state for the starting of the algorithm.
   */

  protected void resetState() {
   // Fresh state on each call lets floodFill run repeatedly on one instance.
   this.visited = new boolean [pixels.length];
   this.spanQueue = new LinkedList <FillSpan> ();
  }

  /**
   * fills bitmap pixels with the fill color.
   *
   * @param x - x coordinate of the bitmap pixels.
   * @param y - y coordinate of the bitmap pixels.
   */

  public void floodFill (int x, int y) {
    resetState();
    // A target with red 0 is treated as unset and replaced by the color under the seed pixel.
    if (targetColor[0] == 0) {
      // x and y must lie inside the bitmap; nothing here checks them.
      int pixel = pixels[ y * width + x];
      // Signed shifts are fine here because masking with 0xff keeps just one byte.
      targetColor[0] = pixel >> 16 & 0xff;
      targetColor[1] = pixel >> 8 & 0xff;
      targetColor[2] = pixel & 0xff;
      targetColor[3] = pixel >> 24 & 0xff;
    }
    fillSpan(x, y);
    while (spanQueue.size() > 0) {
      FillSpan span = spanQueue.remove();
      // beginIndex walks the row below the span and endIndex the row above it. Both advance with
      // i.
      int beginIndex = (width * (span.y + 1)) + span.startX;
      int endIndex = (width * (span.y - 1)) + span.startX;
      int checkStart = span.startX, checkEnd = span.endX;
      int checkY = span.y - 1, checkYEnd = span.y + 1;
      for (int i = checkStart; i <= checkEnd; ++i) {
        // The row check comes first. Because of short-circuiting, endIndex is never read when it
        // points before the array.
        if (span.y > 0 && ! visited[endIndex] &&
            matchesTarget(endIndex)) {
          // fillSpan marks its whole run visited, so later i values in that run skip it.
          fillSpan(i, checkY);
        }
        if (span.y < (height - 1) && ! visited[beginIndex] &&
            matchesTarget(beginIndex)) {
          fillSpan(i, checkYEnd);
        }
        ++beginIndex;
        ++endIndex;
      }
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  /**
   * fills pixels of the image with the newly
   * selected color.
   *
   * @param x - x coordinate of the bitmap.
   * @param y - y coordinate of the bitmap.
   */

  protected void fillSpan (int x, int y) {
    // The seed pixel is filled without a color check. Termination relies on visited, so a fill
    // color that itself matches the target still stops.
    int index = (y * width) + x;
    int start = x;
    do {
      pixels [index] = fillColor;
      visited [index] = true;
      start--;
      index--;
    } while (start >= 0 &&
        ! visited [index] &&
        matchesTarget (index));
    // The loop leaves start one past the run. For example, a run 3..7 seeded at 5 leaves start at
    // 2, and this restores 3.
    start++;
    index = (y * width) + x;
    do {
      pixels [index] = fillColor;
      visited [index] = true;
      x++;
      index++;
    } while (x < width &&
        ! visited [index] &&
        matchesTarget (index));
    // endX is inclusive. In the example above, x ends at 8 and the span is (3,7).
    FillSpan span = new FillSpan (start, x - 1, y);
    spanQueue.offer(span);
  }

  /**
   * checks whether the target color matches the neighbour
   * pixels. This function also uses tolerance for matching
   * neighbour pixels. Any pixels matching the target
   * color lying in tolerance range would be changed to
   * the new color.
   *
   * @param index - index of the array.
   * @return boolean - whether the pixel matches the target
   *                   color
   */

  protected boolean matchesTarget (int index) {
    int r = (pixels[index] >>> 16) & 0xff;
    int g = (pixels[index] >>> 8) & 0xff;
    int b = (pixels[index]) & 0xff;
    int a = (pixels[index] >>> 24) & 0xff;

    // Red, green and blue use per-channel tolerance; all zero means an exact match. Alpha always
    // allows ±20, so target 255 accepts 235..255.
    if (r >= targetColor[0] - tolerance[0] &&
        r <= targetColor[0] + tolerance[0] &&
        g >= targetColor[1] - tolerance[1] &&
        g <= targetColor[1] + tolerance[1] &&
        b >= targetColor[2] - tolerance[2] &&
        b <= targetColor[2] + tolerance[2] &&
        a >= targetColor[3] - 20 &&
        a <= targetColor[3] + 20) {
        return true;
    } else {
        return false;
    }
  }

  /**
   * class that stores the filling points in the queue
   * {@link #spanQueue}
   */

  protected class FillSpan {

    // starting x coordinate
    public int startX;
    // ending x coordinate
    public int endX;
    // y coordinate
    public int y;

    /**
     * {@link FillSpan} constructor.
     *
     * @param startX - starting x coordinate.
     * @param endX - ending x coordinate.
     * @param y - y coordinate.
     */

    public FillSpan (int startX, int endX, int y) {
      // The span covers startX to endX inclusive on row y.
      this.startX = startX;
      this.endX = endX;
      this.y = y;
    }
  }
}
