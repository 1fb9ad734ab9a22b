/*
 * Immutable width and height pair that works out the longer side and the area at construction and
 * prints itself as "W x H".
 */
package com.renlenex.animator.util;

public final class Size {

    // +-------------------------------- Members --------------------------------+

    public final int width;
    public final int height;

    public final int longerSide;
    public final int area;

    // +-------------------------------- Construction --------------------------------+

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
        longerSide = Math.max(width, height);
        // A plain int multiply, so very large sizes overflow; 1920x1080 gives 2073600.
        area = width * height;
    }

    // +-------------------------------- Methods --------------------------------+

    @Override
    public String toString() {
        return Integer.toString(width) + " x " + height;
    }

}
