/*
 * A Path that also records each moveTo, lineTo, quadTo, transform, addCircle and addRect call as a
 * verb byte plus its float arguments, so the shape can be parceled as those two lists and rebuilt
 * by replaying them. Verbs and points are consumed in step, with each verb using a fixed count of
 * floats (2, 2, 4, 9, 4 and 5). Replay must walk them in the recorded order, because a transform
 * applies to everything drawn before it. Other Path calls change the live shape but leave the
 * record untouched.
 */
package com.renlenex.animator.utils;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelablePath extends Path implements Parcelable {
    /**
     * Each verb's floats follow the previous verb's floats in this list; for example, moveTo(0,0),
     * lineTo(10,0) and addCircle(5,5,3,CW) record verbs [0,1,4] and points [0,0,10,0,5,5,3,1].
     */
    private List<Byte> verbs = new ArrayList<>();
    private List<Float> points = new ArrayList<>();

    public ParcelablePath() {
        verbs = new ArrayList<>();
        points = new ArrayList<>();
    }

    private ParcelablePath(Parcel in) {
        Path restoredPath = new Path();
        int count = in.readInt();

        // Read position in points, advanced by each verb's float count; for the example above it
        // goes 2, 4, 8.
        int len = 0;
        for (int i = 0; i < count; ++i) {
            verbs.add(in.readByte());
        }

        count = in.readInt();
        for (int i = 0; i < count; ++i) {
            points.add(in.readFloat());
        }

        // Replays into a separate Path rather than this one, because this class's overrides would
        // append every verb and point a second time. set then copies the finished geometry without
        // recording anything.
        for (Byte verb : verbs) {
            switch (verb) {
                case VERB_MOVE: {
                    restoredPath.moveTo(points.get(len), points.get(len + 1));
                    len += 2;
                    break;
                }
                case VERB_LINE: {
                    restoredPath.lineTo(points.get(len), points.get(len + 1));
                    len += 2;
                    break;
                }
                case VERB_QUAD: {
                    restoredPath.quadTo(points.get(len), points.get(len + 1), points.get(len + 2), points.get(len + 3));
                    len += 4;
                    break;
                }
                case VERB_TRANSFORM: {
                    Matrix m = new Matrix();
                    float[] values = new float[9];
                    for (int i = 0; i < 9; ++i) {
                        values[i] = points.get(len + i);
                    }
                    len += 9;
                    m.setValues(values);
                    restoredPath.transform(m);
                    break;
                }
                case VERB_ADD_CIRCLE: {
                    restoredPath.addCircle(points.get(len), points.get(len + 1), points.get(len + 2),
                            points.get(len + 3) == 1f ? Direction.CW : Direction.CCW);
                    len += 4;
                    break;
                }
                case VERB_ADD_RECT: {
                    restoredPath.addRect(new RectF(points.get(len), points.get(len + 1), points.get(len + 2), points.get(len + 3)),
                            points.get(len + 4) == 1f ? Direction.CW : Direction.CCW);
                    len += 5;
                    break;
                }
                default:
                    break;
            }
        }
        set(restoredPath);
    }
    /**
     * These codes are the bytes stored in the parcel, so each must stay distinct. A byte that
     * matches none of them is skipped on replay without consuming any points.
     */
    final static byte VERB_MOVE = 0;
    final static byte VERB_LINE = 1;
    final static byte VERB_QUAD = 2;
    final static byte VERB_TRANSFORM = 3;
    final static byte VERB_ADD_CIRCLE = 4;
    final static byte VERB_ADD_RECT = 5;

    /**
     * Copies the geometry and both lists, so later edits to either path leave the other's record
     * unchanged.
     */
    public ParcelablePath(ParcelablePath another) {
        super(another);
        verbs = new ArrayList<>(another.verbs);
        points = new ArrayList<>(another.points);
    }

    @Override
    public void transform(Matrix matrix) {
        super.transform(matrix);
        // Stores the nine values in Matrix.getValues order, which is the order setValues expects
        // on replay.
        verbs.add(VERB_TRANSFORM);
        float[] values = new float[9];
        matrix.getValues(values);
        for (float value : values) {
            points.add(value);
        }
    }

    @Override
    public void addCircle(float x, float y, float radius, Direction dir) {
        super.addCircle(x, y, radius, dir);
        verbs.add(VERB_ADD_CIRCLE);
        points.add(x);
        points.add(y);
        points.add(radius);
        points.add(dir == Direction.CW ? 1f : 2f);
    }

    @Override
    public void addRect(float x0, float y0,  float x1, float y1, Direction dir) {
        super.addRect(x0, y0, x1, y1, dir);
        verbs.add(VERB_ADD_RECT);
        points.add(x0);
        points.add(y0);
        points.add(x1);
        points.add(y1);
        points.add(dir == Direction.CW ? 1f : 2f);
    }

    /**
     * Both reset and rewind leave the record empty to match the emptied path: reset swaps in new
     * lists, while rewind clears the existing ones.
     */
    @Override
    public void reset() {
        super.reset();
        verbs = new ArrayList<>();
        points = new ArrayList<>();
    }

    @Override
    public void rewind() {
        super.rewind();
        verbs.clear();
        points.clear();
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        verbs.add(VERB_MOVE);
        points.add(x);
        points.add(y);
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        verbs.add(VERB_LINE);
        points.add(x);
        points.add(y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        verbs.add(VERB_QUAD);
        points.add(x1);
        points.add(y1);
        points.add(x2);
        points.add(y2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each list is written as its size followed by its elements, which the parcel constructor
        // reads back in the same order.
        dest.writeInt(verbs.size());
        for (Byte verb : verbs) {
            dest.writeByte(verb);
        }
        dest.writeInt(points.size());
        for (Float point : points) {
            dest.writeFloat(point);
        }
    }

    public static final Creator<ParcelablePath> CREATOR
            = new Creator<ParcelablePath>() {
        public ParcelablePath createFromParcel(Parcel in) {
            return new ParcelablePath(in);
        }

        public ParcelablePath[] newArray(int size) {
            return new ParcelablePath[size];
        }
    };
}
