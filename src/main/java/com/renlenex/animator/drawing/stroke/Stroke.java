/*
 * Builds a smoothed touch line and answers length and position queries on it. setStartPoint must
 * come first; each addPoint then appends one quadratic curve to path and flattens the same curve
 * into vertices in the parallel arrays. getPosTan, computeBounds, getVelocity and getPressure all
 * find a distance with the binary search in findPiece and interpolate linearly inside that piece.
 * A shared static pool keeps up to eight strokes for reuse.
 */
package com.renlenex.animator.drawing.stroke;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawn line made of touch samples. Each new sample adds a quadratic curve from the previous
 * midpoint, through the previous sample as control point, to the midpoint of the previous and the
 * new sample, so the line only grows at its end and parts already drawn never change.
 *
 * The curves are also kept flattened into short pieces with their running length, which gives the
 * length, positions and tangents along the line without measuring the whole path again, and the
 * speed and pressure at any distance. Strokes are pooled: take one with obtain() and give it back
 * with recycle().
 */
public class Stroke {
    private static final int POOL_SIZE = 8;
    /**
     * Shared by every thread that obtains or recycles strokes, so each access is synchronized on
     * it.
     */
    private static final List<Stroke> pool = new ArrayList<>();

    private final Path path = new Path();
    private boolean recycled;

    /**
     * The flattened line: vertex positions, running length at each vertex, and the speed and
     * pressure interpolated from the samples.
     */
    private float[] xs = new float[64];
    private float[] ys = new float[64];
    private float[] lengths = new float[64];
    private float[] speeds = new float[64];
    private float[] pressures = new float[64];
    /**
     * Number of vertices in use; the arrays may be longer. Lengths rise strictly from 0 at index
     * 0, since only pieces of positive length add a vertex.
     */
    private int count;

    /**
     * The previous sample and the midpoint the line ends at; the next curve starts at lastMid and
     * bends toward last.
     */
    private float lastX, lastY;
    private float lastMidX, lastMidY;
    private float lastSpeed, lastPressure;

    private Stroke() {
    }

    public static Stroke obtain() {
        synchronized (pool) {
            if (!pool.isEmpty()) {
                Stroke stroke = pool.remove(pool.size() - 1);
                // recycle already cleared the stroke, so a pooled stroke comes back empty.
                stroke.recycled = false;
                return stroke;
            }
        }
        return new Stroke();
    }

    /**
     * Clears the stroke and returns it to the pool. It must not be used afterwards.
     */
    public void recycle() {
        // When the pool already holds eight strokes this one is not added and is left to the
        // garbage collector.
        reset();
        recycled = true;
        synchronized (pool) {
            if (pool.size() < POOL_SIZE) {
                pool.add(this);
            }
        }
    }

    public boolean isRecycled() {
        return recycled;
    }

    private void reset() {
        // rewind clears the path but keeps its storage; the vertex arrays keep their size and are
        // only overwritten.
        path.rewind();
        count = 0;
    }

    /**
     * Starts the stroke over at a point.
     */
    public void setStartPoint(float x, float y, float pressure, float speed) {
        reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        lastMidX = x;
        lastMidY = y;
        lastSpeed = speed;
        lastPressure = pressure;
        // The first vertex has running length 0, which every later piece builds on.
        appendVertex(x, y, speed, pressure, 0);
    }

    /**
     * Adds a sample. The line is extended to the midpoint between the previous sample and this
     * one, so a sample repeated at the same place brings the line up to that place.
     */
    public void addPoint(float x, float y, float speed, float pressure) {
        float midX = (lastX + x) / 2;
        float midY = (lastY + y) / 2;
        path.quadTo(lastX, lastY, midX, midY);

        // Flattens the curve into pieces of about 2 px, between 1 and 32 of them.
        float controlLength = distance(lastMidX, lastMidY, lastX, lastY) + distance(lastX, lastY, midX, midY);
        // controlLength is the length of the control polygon, which is never shorter than the
        // curve. Example: start (0,0), then addPoint (10,0): the curve runs from (0,0) to (5,0),
        // controlLength = 0 + 5 = 5, so ceil(2.5) = 3 pieces ending near x = 0.56, 2.22 and 5.
        int pieces = Math.max(1, Math.min(32, (int) Math.ceil(controlLength / 2)));
        for (int i = 1; i <= pieces; i++) {
            float t = (float) i / pieces;
            float u = 1 - t;
            float px = u * u * lastMidX + 2 * u * t * lastX + t * t * midX;
            float py = u * u * lastMidY + 2 * u * t * lastY + t * t * midY;
            // Measured from the last stored vertex, so running lengths add up along the flattened
            // line rather than the exact curve.
            float pieceLength = distance(xs[count - 1], ys[count - 1], px, py);
            // Speed and pressure move linearly from the previous sample's values to the new ones
            // as t goes from 0 to 1.
            float vertexSpeed = lastSpeed + (speed - lastSpeed) * t;
            float vertexPressure = lastPressure + (pressure - lastPressure) * t;
            if (pieceLength > 0) {
                appendVertex(px, py, vertexSpeed, vertexPressure, lengths[count - 1] + pieceLength);
            } else {
                // A piece of no length adds no vertex; the last vertex takes the newer values.
                speeds[count - 1] = vertexSpeed;
                pressures[count - 1] = vertexPressure;
            }
        }

        // Updated only after the loop, which still needs the old values as the curve's start and
        // control points.
        lastX = x;
        lastY = y;
        lastMidX = midX;
        lastMidY = midY;
        lastSpeed = speed;
        lastPressure = pressure;
    }

    private void appendVertex(float x, float y, float speed, float pressure, float length) {
        if (count == xs.length) {
            // Doubling keeps appends cheap on average; all five arrays grow together so one index
            // reads them all.
            int size = count * 2;
            xs = grow(xs, size);
            ys = grow(ys, size);
            lengths = grow(lengths, size);
            speeds = grow(speeds, size);
            pressures = grow(pressures, size);
        }
        xs[count] = x;
        ys[count] = y;
        lengths[count] = length;
        speeds[count] = speed;
        pressures[count] = pressure;
        count++;
    }

    private static float[] grow(float[] array, int size) {
        float[] grown = new float[size];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The stroke as curves. The returned path is live and changes as points are added.
     */
    public Path getPath() {
        return path;
    }

    /**
     * Length of the line so far.
     */
    public float getLength() {
        return count == 0 ? 0 : lengths[count - 1];
    }

    /**
     * Same as getLength.
     */
    public float getStrokeLength() {
        return getLength();
    }

    /**
     * Bounds of the curves, as Path.computeBounds.
     */
    public void computeBounds(RectF bounds, boolean exact) {
        path.computeBounds(bounds, exact);
    }

    /**
     * Bounds of the line between two lengths.
     */
    public void computeBounds(float length0, float length1, RectF bounds) {
        float[] pos = new float[2];
        getPosTan(length0, pos, null);
        bounds.set(pos[0], pos[1], pos[0], pos[1]);
        // Starts after the vertex at or before length0 and takes only vertices strictly before
        // length1; the two ends come from getPosTan, so the box also covers the clamped end
        // points.
        for (int i = findPiece(length0) + 1; i < count && lengths[i] < length1; i++) {
            bounds.union(xs[i], ys[i]);
        }
        getPosTan(length1, pos, null);
        bounds.union(pos[0], pos[1]);
    }

    /**
     * Index of the vertex where the piece holding the distance starts. The distance must be
     * within the line.
     */
    private int findPiece(float distance) {
        int low = 0;
        int high = count - 1;
        // Finds the last vertex whose running length is not past the distance.
        while (low < high) {
            // Rounds mid up so that low = mid always moves; rounding down would loop forever when
            // high = low + 1.
            int mid = (low + high + 1) >>> 1;
            if (lengths[mid] <= distance) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        // Capped at count - 2 so callers can read index i + 1; at the very end this picks the last
        // piece with t = 1. Example: lengths 0, 2, 4, 5 with distance 3 give 1; distance 5 gives
        // 3, capped to 2.
        return Math.min(low, Math.max(0, count - 2));
    }

    /**
     * Position and unit tangent at a distance along the line, as PathMeasure.getPosTan. The
     * distance is clamped to the line. tan may be null. Returns false, leaving pos and tan as they
     * are, while the stroke has no point.
     */
    public boolean getPosTan(float distance, float[] pos, float[] tan) {
        if (count == 0) {
            return false;
        }
        if (count == 1) {
            pos[0] = xs[0];
            pos[1] = ys[0];
            if (tan != null) {
                tan[0] = 1;
                tan[1] = 0;
            }
            return true;
        }
        // Clamping keeps distances before the start or past the end on the first or last piece.
        distance = Math.max(0, Math.min(distance, getLength()));
        int i = findPiece(distance);
        // Never zero, because only pieces of positive length become vertices, so the divisions
        // below are defined.
        float pieceLength = lengths[i + 1] - lengths[i];
        float t = (distance - lengths[i]) / pieceLength;
        float dx = xs[i + 1] - xs[i];
        float dy = ys[i + 1] - ys[i];
        pos[0] = xs[i] + dx * t;
        pos[1] = ys[i] + dy * t;
        if (tan != null) {
            // The piece's vector divided by its length gives a unit tangent; it is constant within
            // a piece and jumps at vertices.
            tan[0] = dx / pieceLength;
            tan[1] = dy / pieceLength;
        }
        return true;
    }

    /**
     * Speed at a distance along the line, interpolated between samples.
     */
    public float getVelocity(float distance) {
        return valueAt(speeds, distance);
    }

    /**
     * Touch pressure at a distance along the line, interpolated between samples.
     */
    public float getPressure(float distance) {
        return valueAt(pressures, distance);
    }

    private float valueAt(float[] values, float distance) {
        // A single vertex has no piece to interpolate along, so its own value is returned for any
        // distance.
        if (count == 1) {
            return values[0];
        }
        distance = Math.max(0, Math.min(distance, getLength()));
        int i = findPiece(distance);
        float t = (distance - lengths[i]) / (lengths[i + 1] - lengths[i]);
        return values[i] + (values[i + 1] - values[i]) * t;
    }
}
