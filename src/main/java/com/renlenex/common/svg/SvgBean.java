/*
 * Turns SVG text into a serializable list of painted elements and paints them. parse hands an XML
 * pull parser to DocumentReader, which walks the tags once and keeps a stack of inherited style,
 * accumulated matrix and hidden flag. Each shape tag becomes Commands in its own coordinates,
 * which addElement maps through the current matrix and stores with a snapshot of its style. When
 * the walk ends, gradient references are replaced by plain colours. After that the bean is only
 * read: getPath and draw build android Paths lazily from the stored float commands.
 */
package com.renlenex.common.svg;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed SVG document: its size and the list of painted elements, each with its geometry in
 * document coordinates (0..width, 0..height, after viewBox and transforms) and its fill and
 * stroke. Read: path, rect, circle, ellipse, line, polyline and polygon inside svg, g and a;
 * transforms; fill, stroke, opacity and line properties from attributes, style attributes and
 * class rules of a style element; gradients are painted with their first stop colour. Content of
 * defs, symbol, clipPath, mask, pattern and marker is not painted, and use and text are not read.
 */
public class SvgBean implements Serializable
{
    /**
     * Opcodes share the float arrays with the coordinates they precede, so they are floats and
     * compared exactly; small whole numbers are held exactly in a float.
     */
    private static final float OP_MOVE = 0;
    private static final float OP_LINE = 1;
    private static final float OP_QUAD = 2;
    private static final float OP_CUBIC = 3;
    private static final float OP_CLOSE = 4;

    /**
     * How a fill or stroke is painted. PAINT_REF exists only while reading; resolveGradients
     * replaces it with PAINT_COLOR or PAINT_NONE.
     */
    static final int PAINT_NONE = 0;
    static final int PAINT_COLOR = 1;
    static final int PAINT_CURRENT = 2;
    static final int PAINT_REF = 3;

    /**
     * Set from the root svg element by readViewport. Both stay 0 when there is no svg root, or
     * when it has neither a viewBox nor a width and height.
     */
    private float width;
    private float height;
    private final ArrayList<Element> elements = new ArrayList<Element>();
    /**
     * Cached union of all element paths. It is transient, so a deserialized bean rebuilds it on
     * the first getPath call.
     */
    private transient Path outline;

    /**
     * Reads an SVG file from the assets, e.g. "shapes/star.svg".
     */
    public static SvgBean fromAsset(AssetManager assets, String path)
    {
        try
        {
            InputStream in = assets.open(path);
            try
            {
                return parse(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // Both a read failure and an XML error (turned into IOException by parse) come out as
            // IllegalArgumentException naming the asset.
            throw new IllegalArgumentException("Cannot read SVG " + path, e);
        }
    }

    public static SvgBean parse(byte[] data)
    {
        try
        {
            return parse(new ByteArrayInputStream(data));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Cannot read SVG data", e);
        }
    }

    private static SvgBean parse(InputStream in) throws IOException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser work out the encoding from the document itself.
            parser.setInput(in, null);
            return new DocumentReader().read(parser);
        }
        catch (XmlPullParserException e)
        {
            // XML errors are wrapped so that both public entry points report a single exception
            // type.
            throw new IOException(e);
        }
    }

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    /**
     * The geometry of all elements in one path, in document coordinates, for painting the
     * document in a single colour. The path is even-odd filled when any element asks for it.
     */
    public Path getPath()
    {
        // The same Path object is returned on every call, so a caller that changes it also changes
        // what later calls return.
        if (outline == null)
        {
            Path path = new Path();
            boolean evenOdd = false;
            for (Element element : elements)
            {
                path.addPath(element.getPath());
                // A single Path has one fill rule, so one even-odd element switches the whole
                // union. For example, a winding outline merged with an even-odd ring is filled
                // even-odd throughout.
                evenOdd |= element.evenOdd;
            }
            path.setFillType(evenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
            outline = path;
        }
        return outline;
    }

    /**
     * Paints the elements with their own colours through matrix (document to canvas coordinates).
     * color stands for "currentColor" and for fills the document leaves unspecified; alpha
     * (0 to 255) scales every element's opacity. fill and stroke choose which of the two parts are
     * painted. The paint's style, colour, width, cap, join and antialiasing are overwritten; its
     * xfermode is kept.
     */
    public void draw(Canvas canvas, Matrix matrix, Paint paint, int alpha, int color, boolean fill, boolean stroke)
    {
        // save and restore keep the matrix from carrying over to later drawing on the canvas.
        canvas.save();
        canvas.concat(matrix);
        paint.setAntiAlias(true);
        for (Element element : elements)
        {
            // Each element paints its fill before its stroke, and elements paint in document
            // order, so later elements and strokes lie on top.
            if (fill && element.fillKind != PAINT_NONE)
            {
                paint.setStyle(Paint.Style.FILL);
                setColor(paint, element.fillKind == PAINT_CURRENT ? color : element.fillColor,
                        element.fillOpacity * element.opacity, alpha);
                canvas.drawPath(element.getPath(), paint);
            }
            if (stroke && element.strokeKind != PAINT_NONE)
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(element.strokeWidth);
                // lineCap and lineJoin hold enum ordinals set by Style, so they index values()
                // directly.
                paint.setStrokeCap(Paint.Cap.values()[element.lineCap]);
                paint.setStrokeJoin(Paint.Join.values()[element.lineJoin]);
                setColor(paint, element.strokeKind == PAINT_CURRENT ? color : element.strokeColor,
                        element.strokeOpacity * element.opacity, alpha);
                canvas.drawPath(element.getPath(), paint);
            }
        }
        canvas.restore();
    }

    private static void setColor(Paint paint, int color, float opacity, int alpha)
    {
        paint.setColor(color);
        // setColor replaces the colour's own alpha, so the combined alpha is computed from it
        // first. A colour with alpha 128, an opacity product of 0.5 and alpha 255 give round(128 *
        // 0.5 * 255 / 255) = 64.
        paint.setAlpha(Math.round(Color.alpha(color) * opacity * alpha / 255f));
    }

    /**
     * One painted element. Its path is kept as commands (an opcode followed by its absolute
     * coordinates) because android.graphics.Path is not serializable; the Path is built on first
     * use.
     */
    static final class Element implements Serializable
    {
        /**
         * Opcode-prefixed coordinates, already mapped into document space by the element's matrix.
         */
        float[] commands;
        boolean evenOdd;
        int fillKind;
        int fillColor;
        float fillOpacity;
        int strokeKind;
        int strokeColor;
        float strokeOpacity;
        float strokeWidth;
        int lineCap;
        int lineJoin;
        float opacity;
        /**
         * Gradient ids are needed only until resolveGradients runs, so they are not serialized.
         */
        transient String fillRef;
        transient String strokeRef;
        private transient Path path;

        Path getPath()
        {
            if (path == null)
            {
                Path p = new Path();
                float[] c = commands;
                int i = 0;
                // Each opcode is followed by 2, 4 or 6 coordinates, or by none for close. The
                // index moves past exactly that many, so the array must be well formed.
                while (i < c.length)
                {
                    float op = c[i++];
                    if (op == OP_MOVE)
                    {
                        p.moveTo(c[i], c[i + 1]);
                        i += 2;
                    }
                    else if (op == OP_LINE)
                    {
                        p.lineTo(c[i], c[i + 1]);
                        i += 2;
                    }
                    else if (op == OP_QUAD)
                    {
                        p.quadTo(c[i], c[i + 1], c[i + 2], c[i + 3]);
                        i += 4;
                    }
                    else if (op == OP_CUBIC)
                    {
                        p.cubicTo(c[i], c[i + 1], c[i + 2], c[i + 3], c[i + 4], c[i + 5]);
                        i += 6;
                    }
                    else
                    {
                        // Any value other than the four drawing opcodes is treated as close and
                        // consumes no coordinates.
                        p.close();
                    }
                }
                p.setFillType(evenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                path = p;
            }
            return path;
        }
    }

    /**
     * A growing list of path commands in absolute coordinates. Each coordinate pair is passed
     * through the element's transform when the list is finished.
     */
    static final class Commands
    {
        /**
         * Starts at 64 floats and doubles when full, so appends take amortised constant time.
         */
        private float[] data = new float[64];
        private int size;
        /**
         * Start of the current subpath; close moves the current point back here.
         */
        float startX;
        float startY;
        /**
         * Current point, in the element's own coordinates. Relative commands, H, V, smooth curves
         * and arcs start from it.
         */
        float x;
        float y;

        private void add(float value)
        {
            if (size == data.length)
            {
                float[] grown = new float[size * 2];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            data[size++] = value;
        }

        void moveTo(float x, float y)
        {
            add(OP_MOVE);
            add(x);
            add(y);
            // Both the current point and the subpath start move, so a later close returns here.
            this.x = startX = x;
            this.y = startY = y;
        }

        void lineTo(float x, float y)
        {
            add(OP_LINE);
            add(x);
            add(y);
            this.x = x;
            this.y = y;
        }

        void quadTo(float x1, float y1, float x, float y)
        {
            add(OP_QUAD);
            add(x1);
            add(y1);
            add(x);
            add(y);
            this.x = x;
            this.y = y;
        }

        void cubicTo(float x1, float y1, float x2, float y2, float x, float y)
        {
            add(OP_CUBIC);
            add(x1);
            add(y1);
            add(x2);
            add(y2);
            add(x);
            add(y);
            this.x = x;
            this.y = y;
        }

        void close()
        {
            add(OP_CLOSE);
            // The current point after close is the subpath start, so relative commands that follow
            // Z measure from there.
            x = startX;
            y = startY;
        }

        /**
         * Appends an elliptical arc from the current point to (x, y) as cubic curves, following the
         * endpoint parameterisation of the SVG arc command. Radii too small to reach the end point
         * are scaled up; a zero radius gives a straight line.
         */
        void arcTo(float rx, float ry, float rotation, boolean largeArc, boolean sweep, float x, float y)
        {
            float x0 = this.x;
            float y0 = this.y;
            // An arc that ends where it starts draws nothing. Returning here also keeps x1p and
            // y1p from both being 0, which would make den zero.
            if (x0 == x && y0 == y)
            {
                return;
            }
            // Negative radii are used as their absolute values.
            double rX = Math.abs(rx);
            double rY = Math.abs(ry);
            if (rX == 0 || rY == 0)
            {
                lineTo(x, y);
                return;
            }
            double phi = Math.toRadians(rotation);
            double cos = Math.cos(phi);
            double sin = Math.sin(phi);
            // Half the chord, rotated into the ellipse's axes, gives the start point (x1p, y1p)
            // relative to the chord's midpoint.
            double dx2 = (x0 - x) / 2.0;
            double dy2 = (y0 - y) / 2.0;
            double x1p = cos * dx2 + sin * dy2;
            double y1p = -sin * dx2 + cos * dy2;
            // lambda above 1 means the ellipse cannot span the chord. Scaling both radii by its
            // square root makes lambda exactly 1, which puts the centre on the chord's midpoint.
            double lambda = (x1p * x1p) / (rX * rX) + (y1p * y1p) / (rY * rY);
            if (lambda > 1)
            {
                double s = Math.sqrt(lambda);
                rX *= s;
                rY *= s;
            }
            double rx2 = rX * rX;
            double ry2 = rY * rY;
            double num = rx2 * ry2 - rx2 * y1p * y1p - ry2 * x1p * x1p;
            double den = rx2 * y1p * y1p + ry2 * x1p * x1p;
            // Rounding can make num slightly negative after the radii were scaled, so it is
            // clamped at 0.
            double coef = Math.sqrt(Math.max(0, num / den));
            // Two ellipses pass through both points; the sign picks the centre that gives the
            // requested arc size and direction.
            if (largeArc == sweep)
            {
                coef = -coef;
            }
            double cxp = coef * rX * y1p / rY;
            double cyp = -coef * rY * x1p / rX;
            // The centre is rotated back and moved from the midpoint frame into path coordinates.
            double cx = cos * cxp - sin * cyp + (x0 + x) / 2.0;
            double cy = sin * cxp + cos * cyp + (y0 + y) / 2.0;
            double ux = (x1p - cxp) / rX;
            double uy = (y1p - cyp) / rY;
            double vx = (-x1p - cxp) / rX;
            double vy = (-y1p - cyp) / rY;
            // theta is the start angle and delta the signed sweep, both on the unit circle of the
            // normalised ellipse.
            double theta = Math.atan2(uy, ux);
            double delta = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
            // The sweep flag fixes the direction: with sweep the angle must grow, otherwise it
            // must shrink, so delta moves by a full turn when atan2 gave the other sign.
            if (!sweep && delta > 0)
            {
                delta -= 2 * Math.PI;
            }
            else if (sweep && delta < 0)
            {
                delta += 2 * Math.PI;
            }
            // Each cubic covers at most a quarter turn. The small tolerance keeps an exact quarter
            // turn at one segment: delta = π/2 gives ceil(1 − 1e-7) = 1, while π gives 2.
            int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-7);
            double step = delta / segments;
            // Distance of the control points along the tangent for a unit-circle arc of angle
            // step; for a quarter turn it is 4/3 · tan(π/8) ≈ 0.552.
            double t = 4.0 / 3.0 * Math.tan(step / 4);
            for (int i = 0; i < segments; i++)
            {
                double a1 = theta + i * step;
                double a2 = a1 + step;
                double cos1 = Math.cos(a1);
                double sin1 = Math.sin(a1);
                double cos2 = Math.cos(a2);
                double sin2 = Math.sin(a2);
                // Control points on the unit circle; the cubicTo call scales them by the radii,
                // rotates them by phi and moves them to the centre.
                double p1x = cos1 - t * sin1;
                double p1y = sin1 + t * cos1;
                double p2x = cos2 + t * sin2;
                double p2y = sin2 - t * cos2;
                // The last segment ends exactly at (x, y), so rounding in cos and sin cannot leave
                // the current point slightly off the requested end.
                boolean last = i == segments - 1;
                cubicTo((float) (cx + rX * p1x * cos - rY * p1y * sin), (float) (cy + rX * p1x * sin + rY * p1y * cos),
                        (float) (cx + rX * p2x * cos - rY * p2y * sin), (float) (cy + rX * p2x * sin + rY * p2y * cos),
                        last ? x : (float) (cx + rX * cos2 * cos - rY * sin2 * sin),
                        last ? y : (float) (cy + rX * cos2 * sin + rY * sin2 * cos));
            }
        }

        /**
         * The commands with every point mapped through the affine matrix {a, b, c, d, e, f}
         * (x' = a*x + c*y + e, y' = b*x + d*y + f).
         */
        float[] toArray(float[] m)
        {
            float[] result = new float[size];
            int i = 0;
            while (i < size)
            {
                // Opcodes are copied as they are; only the points after them go through m. With
                // translate(10 0), for example, {OP_LINE, 3, 4} becomes {OP_LINE, 13, 4}.
                float op = data[i];
                result[i] = op;
                i++;
                // QUAD holds two points and CUBIC three, so control points are transformed along
                // with end points.
                int points = op == OP_CUBIC ? 3 : op == OP_QUAD ? 2 : op == OP_CLOSE ? 0 : 1;
                for (int p = 0; p < points; p++, i += 2)
                {
                    float px = data[i];
                    float py = data[i + 1];
                    result[i] = m[0] * px + m[2] * py + m[4];
                    result[i + 1] = m[1] * px + m[3] * py + m[5];
                }
            }
            return result;
        }
    }

    /**
     * Reads numbers, flags and command letters out of path data and point lists. Numbers may be
     * separated by whitespace, commas, a sign or a second decimal point ("1.5.5" is 1.5 and .5).
     */
    static final class Scanner
    {
        private final String text;
        /**
         * Index of the next unread character; it only moves forward.
         */
        private int pos;

        Scanner(String text)
        {
            this.text = text;
        }

        void skipSeparators()
        {
            while (pos < text.length())
            {
                char c = text.charAt(pos);
                if (c == ',' || Character.isWhitespace(c))
                {
                    pos++;
                }
                else
                {
                    break;
                }
            }
        }

        boolean atEnd()
        {
            // atEnd and hasNumber skip separators as a side effect, so peek and next called after
            // them see the next token.
            skipSeparators();
            return pos >= text.length();
        }

        boolean hasNumber()
        {
            skipSeparators();
            if (pos >= text.length())
            {
                return false;
            }
            char c = text.charAt(pos);
            return c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9');
        }

        char peek()
        {
            // peek and next do not skip separators. Past the end, charAt throws an
            // IndexOutOfBoundsException, which readPathData catches.
            return text.charAt(pos);
        }

        char next()
        {
            return text.charAt(pos++);
        }

        float number()
        {
            skipSeparators();
            // A number is an optional sign, digits with at most one dot, and an optional exponent.
            // The first character that does not fit ends it and is not consumed.
            int start = pos;
            int length = text.length();
            if (pos < length && (text.charAt(pos) == '-' || text.charAt(pos) == '+'))
            {
                pos++;
            }
            boolean dot = false;
            while (pos < length)
            {
                char c = text.charAt(pos);
                if (c >= '0' && c <= '9')
                {
                    pos++;
                }
                else if (c == '.' && !dot)
                {
                    dot = true;
                    pos++;
                }
                else if ((c == 'e' || c == 'E') && pos + 1 < length && isExponentStart(text.charAt(pos + 1), pos + 2 < length ? text.charAt(pos + 2) : ' '))
                {
                    pos += 2;
                    while (pos < length && text.charAt(pos) >= '0' && text.charAt(pos) <= '9')
                    {
                        pos++;
                    }
                    break;
                }
                else
                {
                    break;
                }
            }
            // When nothing fits, such as a letter or a lone "-", the substring is empty or just a
            // sign and parseFloat throws NumberFormatException; readPathData stops at bad data
            // that way.
            return Float.parseFloat(text.substring(start, pos));
        }

        private static boolean isExponentStart(char c, char following)
        {
            return (c >= '0' && c <= '9') || ((c == '-' || c == '+') && following >= '0' && following <= '9');
        }

        /**
         * Arc flags are single digits and may be written without separators ("a1 1 0 00 1 1").
         */
        boolean flag()
        {
            skipSeparators();
            // Exactly one character is consumed, and anything but '1' reads as false.
            return text.charAt(pos++) == '1';
        }

        /**
         * The identifier at the current position, e.g. a transform name.
         */
        String word()
        {
            skipSeparators();
            int start = pos;
            // Only letters count, so "skewX(" yields skewX and leaves the parenthesis.
            while (pos < text.length() && Character.isLetter(text.charAt(pos)))
            {
                pos++;
            }
            return text.substring(start, pos);
        }
    }

    /**
     * Appends the commands of SVG path data (M L H V C S Q T A Z, absolute and relative). Parsing
     * stops at the first thing that is not a command or a number, keeping what was read before it,
     * as SVG renderers do.
     */
    static void readPathData(String d, Commands out)
    {
        try
        {
            readCommands(new Scanner(d), out);
        }
        catch (NumberFormatException e)
        {
            // A command cut short by something that is not a number: what came before it stays.
        }
        catch (IndexOutOfBoundsException e)
        {
            // Data ending in the middle of a command.
        }
    }

    private static void readCommands(Scanner s, Commands out)
    {
        // command is the letter in force, repeated for extra number groups. previous is the
        // upper-case letter of the last segment drawn, which S and T check. controlX and controlY
        // keep the last control point for their reflection.
        char command = 0;
        char previous = 0;
        float controlX = 0;
        float controlY = 0;
        while (!s.atEnd())
        {
            char c = s.peek();
            if (Character.isLetter(c))
            {
                command = s.next();
                if (command == 'z' || command == 'Z')
                {
                    out.close();
                    previous = 'Z';
                    command = 0;
                    continue;
                }
            }
            else if (command == 0 || !s.hasNumber())
            {
                return;
            }
            boolean relative = Character.isLowerCase(command);
            // The origin for relative coordinates is the current point before the segment, taken
            // once so that all its coordinates share it.
            float ox = relative ? out.x : 0;
            float oy = relative ? out.y : 0;
            char upper = Character.toUpperCase(command);
            switch (upper)
            {
                case 'M':
                    // For example, "M10 10 20 20" moves to (10, 10) and then, with command
                    // switched to L, draws a line to (20, 20).
                    out.moveTo(ox + s.number(), oy + s.number());
                    // Further pairs after a move are lines.
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    out.lineTo(ox + s.number(), oy + s.number());
                    break;
                case 'H':
                    // H keeps the current y and V keeps the current x, in both the relative and
                    // absolute forms.
                    out.lineTo(ox + s.number(), out.y);
                    break;
                case 'V':
                    out.lineTo(out.x, oy + s.number());
                    break;
                case 'C':
                {
                    float x1 = ox + s.number();
                    float y1 = oy + s.number();
                    // The second control point is kept so that a following S can mirror it.
                    controlX = ox + s.number();
                    controlY = oy + s.number();
                    out.cubicTo(x1, y1, controlX, controlY, ox + s.number(), oy + s.number());
                    break;
                }
                case 'S':
                {
                    float x1 = out.x;
                    float y1 = out.y;
                    // The first control point mirrors the previous curve's second one about the
                    // current point: control (8, 2) and current point (10, 0) give (12, −2). After
                    // any other segment it is the current point.
                    if (previous == 'C' || previous == 'S')
                    {
                        x1 = 2 * out.x - controlX;
                        y1 = 2 * out.y - controlY;
                    }
                    controlX = ox + s.number();
                    controlY = oy + s.number();
                    out.cubicTo(x1, y1, controlX, controlY, ox + s.number(), oy + s.number());
                    break;
                }
                case 'Q':
                    controlX = ox + s.number();
                    controlY = oy + s.number();
                    out.quadTo(controlX, controlY, ox + s.number(), oy + s.number());
                    break;
                case 'T':
                    // After a Q or T, controlX and controlY still hold that curve's control, which
                    // is mirrored the same way as for S. Chains of T keep working because each one
                    // stores its mirrored control.
                    if (previous == 'Q' || previous == 'T')
                    {
                        controlX = 2 * out.x - controlX;
                        controlY = 2 * out.y - controlY;
                    }
                    else
                    {
                        controlX = out.x;
                        controlY = out.y;
                    }
                    out.quadTo(controlX, controlY, ox + s.number(), oy + s.number());
                    break;
                case 'A':
                {
                    // Radii and rotation are never offset by the relative origin; only the end
                    // point is.
                    float rx = s.number();
                    float ry = s.number();
                    float rotation = s.number();
                    boolean largeArc = s.flag();
                    boolean sweep = s.flag();
                    out.arcTo(rx, ry, rotation, largeArc, sweep, ox + s.number(), oy + s.number());
                    break;
                }
                default:
                    // An unknown letter ends parsing, and what was read before it stays.
                    return;
            }
            // After Z this line is skipped and previous was set to 'Z' above, so an S or T right
            // after a close starts without reflection.
            previous = upper;
        }
    }

    /**
     * Multiplies affine matrices {a, b, c, d, e, f}: the result applies n first, then m.
     */
    static float[] multiply(float[] m, float[] n)
    {
        // For example, m = translate(10, 0) and n = scale(2) give {2, 0, 0, 2, 10, 0}, which takes
        // (1, 0) to (2, 0) and then to (12, 0).
        return new float[] {
                m[0] * n[0] + m[2] * n[1],
                m[1] * n[0] + m[3] * n[1],
                m[0] * n[2] + m[2] * n[3],
                m[1] * n[2] + m[3] * n[3],
                m[0] * n[4] + m[2] * n[5] + m[4],
                m[1] * n[4] + m[3] * n[5] + m[5]
        };
    }

    /**
     * Parses a transform list such as "translate(10 20) rotate(45 5 5) scale(2)".
     */
    static float[] readTransform(String value)
    {
        // Starts as the identity, so an empty or unreadable list gives no transform.
        float[] result = {1, 0, 0, 1, 0, 0};
        Scanner s = new Scanner(value);
        while (!s.atEnd())
        {
            String name = s.word();
            s.skipSeparators();
            // A name not followed by '(' stops the whole list, and what was read before it is
            // kept.
            if (name.length() == 0 || s.atEnd() || s.next() != '(')
            {
                break;
            }
            float[] args = new float[6];
            int count = 0;
            // At most six arguments are read; missing ones stay 0.
            while (s.hasNumber() && count < 6)
            {
                args[count++] = s.number();
            }
            s.skipSeparators();
            if (!s.atEnd() && s.peek() == ')')
            {
                s.next();
            }
            float[] m;
            if (name.equals("matrix"))
            {
                // matrix(a b c d e f) is used as the array itself, since it has the same order as
                // the rest of this class.
                m = args;
            }
            else if (name.equals("translate"))
            {
                // With one argument only x moves: translate(5) is (5, 0).
                m = new float[] {1, 0, 0, 1, args[0], count > 1 ? args[1] : 0};
            }
            else if (name.equals("scale"))
            {
                // With one argument both axes scale alike: scale(2) doubles x and y.
                m = new float[] {args[0], 0, 0, count > 1 ? args[1] : args[0], 0, 0};
            }
            else if (name.equals("rotate"))
            {
                double a = Math.toRadians(args[0]);
                float cos = (float) Math.cos(a);
                float sin = (float) Math.sin(a);
                m = new float[] {cos, sin, -sin, cos, 0, 0};
                // With a centre, the rotation is wrapped as translate(cx, cy) · rotate ·
                // translate(−cx, −cy), so the centre stays fixed; both cx and cy must be given.
                if (count > 2)
                {
                    m = multiply(new float[] {1, 0, 0, 1, args[1], args[2]},
                            multiply(m, new float[] {1, 0, 0, 1, -args[1], -args[2]}));
                }
            }
            else if (name.equals("skewX"))
            {
                m = new float[] {1, 0, (float) Math.tan(Math.toRadians(args[0])), 1, 0, 0};
            }
            else if (name.equals("skewY"))
            {
                m = new float[] {1, (float) Math.tan(Math.toRadians(args[0])), 0, 1, 0, 0};
            }
            else
            {
                // Unknown names are skipped after their arguments were consumed, and the result is
                // left unchanged.
                continue;
            }
            // Right-multiplying in list order makes the last transform in the text act on points
            // first. "translate(10 20) scale(2)" takes (1, 1) to (2, 2) and then to (12, 22).
            result = multiply(result, m);
        }
        return result;
    }

    /**
     * A colour as #rgb, #rrggbb, rgb(r, g, b) with numbers or percentages, or a colour name.
     * Unknown names give black.
     */
    static int readColor(String value)
    {
        String v = value.trim();
        if (v.startsWith("#"))
        {
            String hex = v.substring(1);
            if (hex.length() == 3)
            {
                // Each digit is doubled: "#f80" becomes "ff8800".
                hex = new String(new char[] {hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1), hex.charAt(2), hex.charAt(2)});
            }
            if (hex.length() == 8)
            {
                // Eight digits are read as RRGGBBAA and rotated into ARGB, so "#ff000080" becomes
                // 0x80FF0000. A long is needed because eight hex digits can exceed the int range
                // of parseInt.
                long rgba = Long.parseLong(hex, 16);
                return (int) ((rgba >>> 8) | ((rgba & 0xFF) << 24));
            }
            // Other lengths are read as RRGGBB with full alpha.
            return 0xFF000000 | Integer.parseInt(hex, 16);
        }
        if (v.startsWith("rgb"))
        {
            // Only the first three values are read, so an alpha in rgba(...) is ignored.
            Scanner s = new Scanner(v.substring(v.indexOf('(') + 1));
            int[] rgb = new int[3];
            for (int i = 0; i < 3; i++)
            {
                float n = s.number();
                s.skipSeparators();
                if (!s.atEnd() && s.peek() == '%')
                {
                    s.next();
                    // A percentage is scaled to 0..255: 50% gives 127.5, rounded to 128. Values
                    // outside the range are clamped.
                    n = n * 255 / 100;
                }
                rgb[i] = Math.max(0, Math.min(255, Math.round(n)));
            }
            return Color.rgb(rgb[0], rgb[1], rgb[2]);
        }
        try
        {
            // The name is lowercased before Color.parseColor, which reports an unknown name with
            // IllegalArgumentException.
            return Color.parseColor(v.toLowerCase());
        }
        catch (IllegalArgumentException e)
        {
            return Color.BLACK;
        }
    }

    /**
     * The leading number of a length ("12", "12px", "1.5e1"); units are not converted.
     */
    static float readLength(String value)
    {
        // Only the leading number is read: "12pt" gives 12 and "50%" gives 50.
        return new Scanner(value.trim()).number();
    }

    /**
     * The painting state of an element: what it inherits from its parent plus its own properties.
     */
    static final class Style implements Cloneable
    {
        /**
         * Defaults of the base frame are fill currentColor, no stroke, width 1, butt caps and
         * miter joins. Caps and joins are kept as enum ordinals so draw can index values().
         */
        int fillKind = PAINT_CURRENT;
        int fillColor;
        String fillRef;
        float fillOpacity = 1;
        int strokeKind = PAINT_NONE;
        int strokeColor;
        String strokeRef;
        float strokeOpacity = 1;
        float strokeWidth = 1;
        boolean evenOdd;
        int lineCap = Paint.Cap.BUTT.ordinal();
        int lineJoin = Paint.Join.MITER.ordinal();
        float opacity = 1;
        boolean hidden;

        Style copy()
        {
            try
            {
                // A shallow clone is enough, since every field is a primitive or an immutable
                // String.
                Style style = (Style) clone();
                // display is not inherited; a hidden parent hides its children through the reader.
                style.hidden = false;
                return style;
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError(e);
            }
        }

        void apply(String name, String value)
        {
            String v = value.trim();
            // "inherit" keeps the value copied from the parent.
            if (v.equals("inherit"))
            {
                return;
            }
            if (name.equals("fill"))
            {
                fillKind = paintKind(v);
                // Only a colour value updates fillColor; for the other kinds the old value stays
                // and is not painted.
                if (fillKind == PAINT_COLOR)
                {
                    fillColor = readColor(v);
                }
                else if (fillKind == PAINT_REF)
                {
                    fillRef = reference(v);
                }
            }
            else if (name.equals("stroke"))
            {
                strokeKind = paintKind(v);
                if (strokeKind == PAINT_COLOR)
                {
                    strokeColor = readColor(v);
                }
                else if (strokeKind == PAINT_REF)
                {
                    strokeRef = reference(v);
                }
            }
            else if (name.equals("fill-opacity"))
            {
                fillOpacity = clamp(readLength(v));
            }
            else if (name.equals("stroke-opacity"))
            {
                strokeOpacity = clamp(readLength(v));
            }
            else if (name.equals("opacity"))
            {
                // Opacity multiplies into the inherited value, so a group at 0.5 holding a path at
                // 0.5 gives the path 0.25. fill-opacity and stroke-opacity replace the inherited
                // value instead.
                opacity *= clamp(readLength(v));
            }
            else if (name.equals("stroke-width"))
            {
                // The width gets no unit conversion; addElement scales it by the transform later.
                strokeWidth = readLength(v);
            }
            else if (name.equals("fill-rule"))
            {
                evenOdd = v.equals("evenodd");
            }
            else if (name.equals("stroke-linecap"))
            {
                lineCap = (v.equals("round") ? Paint.Cap.ROUND : v.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT).ordinal();
            }
            else if (name.equals("stroke-linejoin"))
            {
                lineJoin = (v.equals("round") ? Paint.Join.ROUND : v.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER).ordinal();
            }
            else if (name.equals("display"))
            {
                // Any value other than "none" shows the element.
                hidden = v.equals("none");
            }
        }

        private static float clamp(float value)
        {
            return Math.max(0, Math.min(1, value));
        }

        private static int paintKind(String value)
        {
            if (value.equals("none") || value.equals("transparent"))
            {
                return PAINT_NONE;
            }
            if (value.equals("currentColor"))
            {
                return PAINT_CURRENT;
            }
            if (value.startsWith("url("))
            {
                return PAINT_REF;
            }
            // Everything else counts as a colour, so an unknown word goes to readColor and paints
            // black.
            return PAINT_COLOR;
        }

        private static String reference(String value)
        {
            // "url(#grad1)" gives "grad1".
            int start = value.indexOf('#') + 1;
            int end = value.indexOf(')');
            return value.substring(start, end).trim();
        }
    }

    /**
     * Walks the XML once. Every start tag pushes a frame (style, matrix, hidden flag) and every end
     * tag pops it.
     */
    private static final class DocumentReader
    {
        private final SvgBean bean = new SvgBean();
        /**
         * Three parallel stacks hold one frame per open tag plus a base frame; the last entry
         * belongs to the parent of the tag being read.
         */
        private final ArrayList<Style> styles = new ArrayList<Style>();
        private final ArrayList<float[]> matrices = new ArrayList<float[]>();
        private final ArrayList<Boolean> hiddenFlags = new ArrayList<Boolean>();
        /**
         * Declarations per class name, taken from style elements. A class applies only to tags
         * that come after its style element has closed, since the rules are read at the end tag.
         */
        private final Map<String, String> classRules = new HashMap<String, String>();
        /**
         * First stop colour per gradient id, and the id each gradient links to through href.
         */
        private final Map<String, Integer> gradientColors = new HashMap<String, Integer>();
        private final Map<String, String> gradientLinks = new HashMap<String, String>();
        /**
         * Id of the gradient whose tags are open, so its stops know where they belong.
         */
        private String gradientId;
        /**
         * Non-null only inside a style element, where it collects the element's text.
         */
        private StringBuilder css;
        /**
         * Only the first svg tag sets the size and viewport; nested svg tags get no viewport of
         * their own and act like groups.
         */
        private boolean rootRead;

        SvgBean read(XmlPullParser parser) throws XmlPullParserException, IOException
        {
            // The base frame gives the root tag a parent: default style, identity matrix, visible.
            styles.add(new Style());
            matrices.add(new float[] {1, 0, 0, 1, 0, 0});
            hiddenFlags.add(false);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG)
                {
                    startElement(localName(parser.getName()), parser);
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    endElement(localName(parser.getName()));
                }
                else if (event == XmlPullParser.TEXT && css != null)
                {
                    // next() reports CDATA sections as TEXT, so a style sheet wrapped in CDATA is
                    // collected as well.
                    css.append(parser.getText());
                }
                event = parser.next();
            }
            // Gradients are resolved only after the whole document has been read, since a gradient
            // may be defined after the shapes that use it.
            resolveGradients();
            return bean;
        }

        private static String localName(String name)
        {
            // Drops a namespace prefix: "svg:path" gives "path". A name without a prefix is
            // unchanged, because indexOf gives −1.
            return name.substring(name.indexOf(':') + 1);
        }

        private void startElement(String name, XmlPullParser parser)
        {
            int top = styles.size() - 1;
            Map<String, String> properties = properties(parser);
            // The parent's style is copied before this tag's properties are applied, so changes
            // never leak back up the stack.
            Style style = styles.get(top).copy();
            for (Map.Entry<String, String> entry : properties.entrySet())
            {
                style.apply(entry.getKey(), entry.getValue());
            }
            float[] matrix = matrices.get(top);
            String transform = parser.getAttributeValue(null, "transform");
            if (transform != null)
            {
                // Parent matrix times own transform, so the element's own transform acts on its
                // points before its ancestors' transforms do.
                matrix = multiply(matrix, readTransform(transform));
            }
            // Hidden is inherited through the stack, and the listed containers hide their content,
            // so shapes inside them are never added.
            boolean hidden = hiddenFlags.get(top) || style.hidden
                    || name.equals("defs") || name.equals("symbol") || name.equals("clipPath")
                    || name.equals("mask") || name.equals("pattern") || name.equals("marker");

            if (name.equals("svg") && !rootRead)
            {
                rootRead = true;
                // The viewport mapping is composed after the root's own transform, so it acts on
                // points first.
                matrix = multiply(matrix, readViewport(parser));
            }
            else if (name.equals("style"))
            {
                css = new StringBuilder();
            }
            else if (name.equals("linearGradient") || name.equals("radialGradient"))
            {
                gradientId = parser.getAttributeValue(null, "id");
                String link = parser.getAttributeValue(null, "xlink:href");
                if (link == null)
                {
                    link = parser.getAttributeValue(null, "href");
                }
                if (gradientId != null && link != null && link.startsWith("#"))
                {
                    gradientLinks.put(gradientId, link.substring(1));
                }
            }
            else if (name.equals("stop"))
            {
                // Stops are recorded even inside hidden containers such as defs, because this
                // branch comes before the hidden check. Only the first stop of each gradient is
                // kept.
                if (gradientId != null && !gradientColors.containsKey(gradientId))
                {
                    String color = properties.get("stop-color");
                    String opacity = properties.get("stop-opacity");
                    int argb = color != null ? readColor(color) : Color.BLACK;
                    if (opacity != null)
                    {
                        // stop-opacity replaces the alpha: 0.5 gives round(127.5) = 128, which is
                        // alpha 0x80.
                        argb = (argb & 0xFFFFFF) | (Math.round(Style.clamp(readLength(opacity)) * 255) << 24);
                    }
                    gradientColors.put(gradientId, argb);
                }
            }
            else if (!hidden)
            {
                // Non-shape tags such as g get null here and add no element, but they still push a
                // frame below.
                Commands commands = readShape(name, parser);
                if (commands != null)
                {
                    addElement(commands, style, matrix);
                }
            }
            // A frame is pushed for every start tag, whatever its kind, so each end tag pops
            // exactly one.
            styles.add(style);
            matrices.add(matrix);
            hiddenFlags.add(hidden);
        }

        private void endElement(String name)
        {
            int top = styles.size() - 1;
            styles.remove(top);
            matrices.remove(top);
            hiddenFlags.remove(top);
            // The sheet is read at the end tag, once all its text has been collected.
            if (name.equals("style") && css != null)
            {
                readCss(css.toString());
                css = null;
            }
            else if (name.equals("linearGradient") || name.equals("radialGradient"))
            {
                gradientId = null;
            }
        }

        /**
         * Presentation attributes, then the rules of the element's classes, then its style
         * attribute; a later source overrides an earlier one.
         */
        private Map<String, String> properties(XmlPullParser parser)
        {
            // Keeps one value per name. Other attributes such as d or x are stored here too, and
            // Style.apply ignores them.
            Map<String, String> properties = new LinkedHashMap<String, String>();
            String styleAttribute = null;
            String classAttribute = null;
            for (int i = 0; i < parser.getAttributeCount(); i++)
            {
                String name = parser.getAttributeName(i);
                if (name.equals("style"))
                {
                    styleAttribute = parser.getAttributeValue(i);
                }
                else if (name.equals("class"))
                {
                    classAttribute = parser.getAttributeValue(i);
                }
                else
                {
                    properties.put(name, parser.getAttributeValue(i));
                }
            }
            if (classAttribute != null)
            {
                // Classes are applied in the order written in the attribute, so a later class
                // overrides an earlier one on the same property.
                for (String className : classAttribute.trim().split("\\s+"))
                {
                    String rule = classRules.get(className);
                    if (rule != null)
                    {
                        readDeclarations(rule, properties);
                    }
                }
            }
            if (styleAttribute != null)
            {
                readDeclarations(styleAttribute, properties);
            }
            return properties;
        }

        private static void readDeclarations(String declarations, Map<String, String> out)
        {
            for (String declaration : declarations.split(";"))
            {
                int colon = declaration.indexOf(':');
                // A declaration with no name before its colon is skipped. The value keeps
                // everything after the first colon.
                if (colon > 0)
                {
                    String name = declaration.substring(0, colon).trim();
                    // Removing first moves the name to the end of the insertion order, so the map
                    // keeps entries in the order their final values were set.
                    out.remove(name);
                    out.put(name, declaration.substring(colon + 1).trim());
                }
            }
        }

        /**
         * Keeps the class selectors of a style sheet (".a, .b { fill: red }"); other selectors are
         * ignored.
         */
        private void readCss(String text)
        {
            // Comments are removed first, across lines, so braces inside them cannot split blocks.
            String sheet = text.replaceAll("(?s)/\\*.*?\\*/", "");
            for (String block : sheet.split("\\}"))
            {
                int open = block.indexOf('{');
                if (open < 0)
                {
                    continue;
                }
                String declarations = block.substring(open + 1);
                for (String selector : block.substring(0, open).split(","))
                {
                    String s = selector.trim();
                    // Only selectors that start with a dot and contain no space are kept: ".a" is,
                    // but "g .a" and "path" are not.
                    if (s.startsWith(".") && s.indexOf(' ') < 0)
                    {
                        String className = s.substring(1);
                        String existing = classRules.get(className);
                        // Rules for the same class are joined with ';', so a later rule's
                        // declarations override an earlier rule's.
                        classRules.put(className, existing == null ? declarations : existing + ";" + declarations);
                    }
                }
            }
        }

        /**
         * Sets the document size and returns the matrix mapping the viewBox onto it (centred, aspect
         * kept, unless preserveAspectRatio is "none"). A size given in percent falls back to the
         * viewBox size.
         */
        private float[] readViewport(XmlPullParser parser)
        {
            String viewBox = parser.getAttributeValue(null, "viewBox");
            float[] box = null;
            if (viewBox != null)
            {
                Scanner s = new Scanner(viewBox);
                box = new float[] {s.number(), s.number(), s.number(), s.number()};
            }
            String w = parser.getAttributeValue(null, "width");
            String h = parser.getAttributeValue(null, "height");
            if (box == null)
            {
                bean.width = attribute(parser, "width");
                bean.height = attribute(parser, "height");
                // Without a viewBox the size comes from width and height, a missing one giving 0,
                // and coordinates are used unchanged.
                return new float[] {1, 0, 0, 1, 0, 0};
            }
            bean.width = w != null && !w.trim().endsWith("%") ? readLength(w) : box[2];
            bean.height = h != null && !h.trim().endsWith("%") ? readLength(h) : box[3];
            // For example, viewBox "0 0 100 50" with width and height 200 gives sx 2, sy 4, scale
            // 2, tx 0 and ty 50, which centres the content vertically.
            float sx = bean.width / box[2];
            float sy = bean.height / box[3];
            String aspect = parser.getAttributeValue(null, "preserveAspectRatio");
            if (aspect != null && aspect.trim().equals("none"))
            {
                return new float[] {sx, 0, 0, sy, -box[0] * sx, -box[1] * sy};
            }
            // Any preserveAspectRatio other than "none" is treated the same way: the smaller scale
            // fits the whole box, centred.
            float scale = Math.min(sx, sy);
            float tx = (bean.width - box[2] * scale) / 2 - box[0] * scale;
            float ty = (bean.height - box[3] * scale) / 2 - box[1] * scale;
            return new float[] {scale, 0, 0, scale, tx, ty};
        }

        private static float attribute(XmlPullParser parser, String name)
        {
            String value = parser.getAttributeValue(null, name);
            return value != null ? readLength(value) : 0;
        }

        private static Commands readShape(String name, XmlPullParser parser)
        {
            Commands c = new Commands();
            if (name.equals("path"))
            {
                String d = parser.getAttributeValue(null, "d");
                if (d == null)
                {
                    return null;
                }
                readPathData(d, c);
            }
            else if (name.equals("rect"))
            {
                float x = attribute(parser, "x");
                float y = attribute(parser, "y");
                float w = attribute(parser, "width");
                float h = attribute(parser, "height");
                String rxValue = parser.getAttributeValue(null, "rx");
                String ryValue = parser.getAttributeValue(null, "ry");
                // If only one of rx and ry is given, the other copies it; both are then capped at
                // half the side. Width 10, height 4 and rx 3 give rx 3 and ry 2.
                float rx = rxValue != null ? readLength(rxValue) : ryValue != null ? readLength(ryValue) : 0;
                float ry = ryValue != null ? readLength(ryValue) : rx;
                rx = Math.min(rx, w / 2);
                ry = Math.min(ry, h / 2);
                if (rx > 0 && ry > 0)
                {
                    // Rounded corners are drawn clockwise as quarter arcs with sweep on, joined by
                    // the straight sides.
                    c.moveTo(x + rx, y);
                    c.lineTo(x + w - rx, y);
                    c.arcTo(rx, ry, 0, false, true, x + w, y + ry);
                    c.lineTo(x + w, y + h - ry);
                    c.arcTo(rx, ry, 0, false, true, x + w - rx, y + h);
                    c.lineTo(x + rx, y + h);
                    c.arcTo(rx, ry, 0, false, true, x, y + h - ry);
                    c.lineTo(x, y + ry);
                    c.arcTo(rx, ry, 0, false, true, x + rx, y);
                }
                else
                {
                    c.moveTo(x, y);
                    c.lineTo(x + w, y);
                    c.lineTo(x + w, y + h);
                    c.lineTo(x, y + h);
                }
                c.close();
            }
            else if (name.equals("circle") || name.equals("ellipse"))
            {
                float cx = attribute(parser, "cx");
                float cy = attribute(parser, "cy");
                float rx = attribute(parser, name.equals("circle") ? "r" : "rx");
                float ry = attribute(parser, name.equals("circle") ? "r" : "ry");
                // Two half arcs are used because a single arc from a point back to itself draws
                // nothing in arcTo.
                c.moveTo(cx + rx, cy);
                c.arcTo(rx, ry, 0, false, true, cx - rx, cy);
                c.arcTo(rx, ry, 0, false, true, cx + rx, cy);
                c.close();
            }
            else if (name.equals("line"))
            {
                c.moveTo(attribute(parser, "x1"), attribute(parser, "y1"));
                // A line is left open, so it encloses no area to fill and only a stroke shows it.
                c.lineTo(attribute(parser, "x2"), attribute(parser, "y2"));
            }
            else if (name.equals("polyline") || name.equals("polygon"))
            {
                String points = parser.getAttributeValue(null, "points");
                if (points == null)
                {
                    return null;
                }
                Scanner s = new Scanner(points);
                boolean first = true;
                // Numbers are read in pairs; the first pair starts the subpath.
                while (s.hasNumber())
                {
                    float x = s.number();
                    float y = s.number();
                    if (first)
                    {
                        c.moveTo(x, y);
                        first = false;
                    }
                    else
                    {
                        c.lineTo(x, y);
                    }
                }
                // Only polygon closes back to the first point.
                if (name.equals("polygon"))
                {
                    c.close();
                }
            }
            else
            {
                return null;
            }
            return c;
        }

        private void addElement(Commands commands, Style style, float[] matrix)
        {
            Element element = new Element();
            // Coordinates are mapped now, so the element stores document coordinates and the
            // matrix itself is not kept.
            element.commands = commands.toArray(matrix);
            element.evenOdd = style.evenOdd;
            element.fillKind = style.fillKind;
            element.fillColor = style.fillColor;
            element.fillRef = style.fillRef;
            element.fillOpacity = style.fillOpacity;
            element.strokeKind = style.strokeKind;
            element.strokeColor = style.strokeColor;
            element.strokeRef = style.strokeRef;
            element.strokeOpacity = style.strokeOpacity;
            // Widths scale with the area factor of the transform.
            element.strokeWidth = style.strokeWidth * (float) Math.sqrt(Math.abs(matrix[0] * matrix[3] - matrix[1] * matrix[2]));
            element.lineCap = style.lineCap;
            element.lineJoin = style.lineJoin;
            element.opacity = style.opacity;
            // Elements keep document order, which is also their painting order.
            bean.elements.add(element);
        }

        /**
         * Gradient paints become the first stop colour of the gradient, following href links to the
         * gradient that holds the stops. An unknown gradient paints nothing.
         */
        private void resolveGradients()
        {
            for (Element element : bean.elements)
            {
                if (element.fillKind == PAINT_REF)
                {
                    Integer color = gradientColor(element.fillRef);
                    // A gradient without stops also ends up here as PAINT_NONE.
                    element.fillKind = color != null ? PAINT_COLOR : PAINT_NONE;
                    element.fillColor = color != null ? color : 0;
                }
                if (element.strokeKind == PAINT_REF)
                {
                    Integer color = gradientColor(element.strokeRef);
                    element.strokeKind = color != null ? PAINT_COLOR : PAINT_NONE;
                    element.strokeColor = color != null ? color : 0;
                }
            }
        }

        private Integer gradientColor(String id)
        {
            String current = id;
            // Follows href links until a gradient with a stop is found. The bound of one step more
            // than there are links ends cycles: a ↔ b without stops returns null after three
            // lookups.
            for (int i = 0; current != null && i <= gradientLinks.size(); i++)
            {
                Integer color = gradientColors.get(current);
                if (color != null)
                {
                    return color;
                }
                current = gradientLinks.get(current);
            }
            return null;
        }
    }
}
