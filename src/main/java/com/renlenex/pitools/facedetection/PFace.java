/*
 * Holds a face box in source-bitmap coordinates and, optionally, its landmark points, built from
 * native detector output or from a Mobile Vision Face, and can be passed between Android
 * components as a Parcelable. Both detection constructors divide by the scale factors to undo the
 * downscaling done before detection. Each feature getter copies a fixed index range of the
 * landmark list, or returns an empty list when the list is shorter than that getter's size check
 * allows.
 */
package com.renlenex.pitools.facedetection;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.face.Face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PFace implements Parcelable {

    /**
     * Rebuilds a face through the Parcel constructor, which reads the fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<PFace> CREATOR = new Creator<PFace>() {
        @Override
        public PFace createFromParcel(Parcel in) {
            return new PFace(in);
        }

        @Override
        public PFace[] newArray(int size) {
            return new PFace[size];
        }
    };

    private final PointF position;
    private float width, height;
    private final int id;

    private List<Point> landmarks;

    public PFace(int x, int y, int width, int height, float scaleWidth, float scaleHeight) {
        position = new PointF(x / scaleWidth, y / scaleHeight);
        this.width = width / scaleWidth;
        this.height = height / scaleHeight;
        // Native output has no detector id, so a random int is used; ids from this constructor are
        // not checked for uniqueness.
        id = new Random().nextInt();
        landmarks = new ArrayList<>();
    }

    public PFace(Face realFace, int bitmapWidth, int bitmapHeight, float scaleWidth, float scaleHeight) {
        position = new PointF();
        position.set(realFace.getPosition().x / scaleWidth,
                     realFace.getPosition().y / scaleHeight);
        width = realFace.getWidth() / scaleWidth;
        height = realFace.getHeight() / scaleHeight;

        id = realFace.getId();

        // A box starting left of or above the bitmap is moved to 10 px; its width and height are
        // not changed by this step.
        if (position.x < 0) {
            position.x = 10;
        }
        if (position.y < 0) {
            position.y = 10;
        }

        // On overflow, the size is cut so the box ends at the bitmap edge.
        if (position.x + width > bitmapWidth) {
            // Example: bitmap width 640, x 600 and width 80 gives width 40, so the box ends at
            // 640.
            width = bitmapWidth - position.x;
        }
        if (position.y + height > bitmapHeight) {
            height = bitmapHeight - position.y;
        }

        landmarks = new ArrayList<>();
    }

    protected PFace(Parcel in) {
        position = in.readParcelable(PointF.class.getClassLoader());
        width = in.readFloat();
        height = in.readFloat();
        id = in.readInt();
        // Must stay in the same order as writeToParcel.
        landmarks = in.createTypedArrayList(Point.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(position, flags);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeInt(id);
        dest.writeTypedList(landmarks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setLandmarks(List<Point> landmarks) {
        // Keeps the given list itself; later changes to it show through getLandmarks and the
        // feature getters.
        this.landmarks = landmarks;
    }

    /**
     * Each value is truncated. Example: position (10.7, 20.2) with width 50.9 gives left 10 and
     * right (int) 60.9 = 60.
     */
    public Rect toRect(){
        Rect rect = new Rect();
        rect.left = (int) (position.x);
        rect.top = (int) (position.y);
        rect.right = (int) (rect.left + width);
        rect.bottom = (int) (rect.top + height);
        return rect;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public List<Point> getLeftEye(){
        // Returns points 36 to 41 when the list holds more than 43 landmarks.
        return landmarks.size() > 43? new ArrayList<>(landmarks.subList(36, 42)): Collections.<Point>emptyList();
    }

    public List<Point> getRightEye(){
        return landmarks.size() > 48? new ArrayList<>(landmarks.subList(42, 48)): Collections.<Point>emptyList();
    }

    public List<Point> getLeftEyebrow(){
        return landmarks.size() > 22? new ArrayList<>(landmarks.subList(17, 22)): Collections.<Point>emptyList();
    }

    public List<Point> getRightEyebrow(){
        return landmarks.size() > 27? new ArrayList<>(landmarks.subList(22, 27)): Collections.<Point>emptyList();
    }

    public List<Point> getNose(){
        return landmarks.size() > 36? new ArrayList<>(landmarks.subList(27, 36)): Collections.<Point>emptyList();
    }

    public List<Point> getMouth(){
        List<Point> mouth;
        if (landmarks.size() > 63) {
            // Points 48 to 54, then 64, 63, 62, 61 and 60 in that order.
            mouth = new ArrayList<>(landmarks.subList(48, 55));
            mouth.add(landmarks.get(64));
            mouth.add(landmarks.get(63));
            mouth.add(landmarks.get(62));
            mouth.add(landmarks.get(61));
            mouth.add(landmarks.get(60));
        } else {
            mouth = Collections.emptyList();
        }
        return mouth;
    }

    public List<Point> getInnerMouth(){
        // Requires at least 68 landmarks. A shorter list gives an empty list.
        if (landmarks.size() < 68) {
            return Collections.emptyList();
        }
        List<Point> innerMouth = new ArrayList<>();
        // Points 54 to 59, then 48 and 60, then 67 down to 64.
        innerMouth.addAll(landmarks.subList(54,60));
        innerMouth.add(landmarks.get(48));
        innerMouth.add(landmarks.get(60));
        innerMouth.add(landmarks.get(67));
        innerMouth.add(landmarks.get(66));
        innerMouth.add(landmarks.get(65));
        innerMouth.add(landmarks.get(64));
        return innerMouth;
    }

    public List<Point> getJawline(){
        // Points 0 to 16, returned only when the list holds more than 60 landmarks.
        return landmarks.size() > 60? new ArrayList<>(landmarks.subList(0, 17)): Collections.<Point>emptyList();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Point> getLandmarks() {
        return landmarks;
    }


}
