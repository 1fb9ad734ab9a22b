/*
 * Constants only, with no logic; the two arrays name the same shapes in different forms and
 * orders, so an index in one does not pick the same shape in the other.
 */
package com.renlenex.animator.draw.shape;

/**
 * Names offered by the shape panel. In SHAPES, "line" and "arrow" are drawn by the editor itself;
 * every other name is an SVG shape, the asset shapes/&lt;name&gt;.svg. PATTERN_SHAPES are the
 * asset paths the pattern (shape) brush stamps.
 */
public class ShapeNames {

    public static final String[] SHAPES = {
            "line",
            "arrow",
            "rectangle",
            "circle",
            "triangle",
            "star",
            "heart",
            "hexagon"
    };

    /**
     * Line and arrow are absent, as they are not SVG assets.
     */
    public static final String[] PATTERN_SHAPES = {
            "shapes/circle.svg",
            "shapes/star.svg",
            "shapes/heart.svg",
            "shapes/triangle.svg",
            "shapes/rectangle.svg",
            "shapes/hexagon.svg"
    };
}
