package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;

import com.renlenex.animator.draw.stickers.StickerTransform;
import com.renlenex.animator.util.BitmapLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Represents sticker layer of animator project
 */
public class StickerLayer extends Layer {
    /**
     * Array to save sticker images
     */
    private ArrayList<CachedImageFile> items;
    /**
     * ArrayList of transformations
     */
    private ArrayList<Transformation> transformations;

    /**
     * Indicates is not actual transformation
     */
    private boolean oldTransformation;
    /**
     * Indicates is sticker flipped
     */
    private boolean isFlipped;

    /**
     * Constructor
     */
    public StickerLayer() {
        items = new ArrayList<>();
        transformations = new ArrayList<>();
    }

    /**
     * Constructor
     * @param data layer data
     */
    public StickerLayer(HashMap<String, Object> data) {
        super(data);
        items = new ArrayList<>();
        transformations = new ArrayList<>();

        // With null data the layer stays empty but usable, since both lists were created above.
        if(data==null) return;

        if (data.containsKey("isOldTransformation")) {
            // The value is cast and unboxed, so a stored value that is not a Boolean throws.
            oldTransformation = (boolean) data.get("isOldTransformation");
        }
        // loads images
        items = new ArrayList<>();
        transformations = new ArrayList<>();
        ArrayList<String> images = (ArrayList<String>)(data.get("imagePaths"));

        if (images != null) {
            for (int i = 0; i < images.size(); ++i) {
                String path = images.get(i);

                if (path != null) {
                    CachedImageFile f = new CachedImageFile(path);
                    // Only paths that do not end in .png are probed. A .png path is added without
                    // checking that its file exists.
                    if (! path.endsWith(".png")) {
                        // When the image cannot be loaded, a placeholder of half the frame size is
                        // written to the same path so the item still has a file. A 640x480 frame
                        // gives a 320x240 placeholder.
                        if(f.loadBitmap() == null){  // test is the path is valid
                            int width = ProjectManager.getInstance().projectFile.frameWidth / 2;
                            int height = ProjectManager.getInstance().projectFile.frameHeight / 2;
                            // creates bitmap for a sticker
                            Bitmap bitmap;
                            // With no draw layers the placeholder is filled white. Otherwise it
                            // keeps the transparent pixels of a new ARGB_8888 bitmap.
                            if(ProjectManager.getInstance().projectFile.getDrawLayersCount()==0) {
                                bitmap = Bitmap.createBitmap(
                                        width,
                                        height, Bitmap.Config.ARGB_8888);
                                bitmap.eraseColor(Color.WHITE);
                            } else {
                                bitmap = Bitmap.createBitmap(
                                        width,
                                        height, Bitmap.Config.ARGB_8888);
                            }
                            BitmapLoader.saveBitmap(bitmap, path); // save placeholder image
                        }
                    }
                    // adds to stickers
                    items.add(f);
                    // Marks the project dirty once for every non-null path that is added.
                    ProjectManager.getInstance().markDirty();
                }
            }
        }

        // Each entry must hold every key the Transformation constructor reads.
        ArrayList<HashMap<String, Object>> transes = (ArrayList<HashMap<String, Object>>)(data.get("transformations"));
        if (transes != null) {
            for (int i = 0; i < transes.size(); ++i) {
                transformations.add(new Transformation(transes.get(i)));
            }
        }

        // A missing key leaves isFlipped false.
        Object f = data.get("isFlipped");
        if (f != null) {
            isFlipped = (boolean) f;
        }
    }

    /**
     * Checks does array has index that is given
     * @param index target index
     * @return true if index is correct, else false
     */
    public boolean hasIndex(int index) {
        // Valid indexes are 0 to size - 1. An empty layer has none.
        return index >= 0 && index < items.size();
    }

    /**
     * Deletes stickers layer
     */
    public void delete() {
        // Files are deleted and bitmaps recycled while items is still filled. Both loops read the
        // list, so clearing it must come last.
        for (ImageFile imageFile : items) {
            imageFile.deleteFile();
        }
        for (CachedImageFile item : items) {
            if(item.bitmap!=null){
                item.bitmap.recycle();
            }
        }
        items.clear();
        transformations.clear();
        ProjectManager.getInstance().markDirty();
    }

    /**
     * Inserts item
     * @param bitmap sticker image
     * @param index target position
     * @return true if action is successful, else false
     */
    public boolean insertItemWithImage(Bitmap bitmap, int index) {
        // checks of the index is in the range of bitmap array
        if (!hasIndex(index) && index > items.size())
            return false;
        // saves bitmap
        String path = ProjectManager.getInstance().projectFile.saveImageAsBuffer(bitmap);
        // If the bitmap could not be saved, nothing is added and the list is left unchanged.
        if (path == null) {
            Log.d("StickerLayer", "Could not copy image to resources");
            return false;
        }
        CachedImageFile f = new CachedImageFile(path);
        // An index equal to the size is not a valid index here, so the item is appended at the
        // end.
        if (hasIndex(index)){
            items.add(index, f);
        } else{
            items.add(f);
        }
        ProjectManager.getInstance().markDirty();
        return true;
    }

    /**
     * @param index target item index
     *@return item by index
     */
    public Bitmap getItem(int index) {
        // An out-of-range index gives null rather than throwing.
        return hasIndex(index) ? items.get(index).loadBitmap() : null;
    }

    /**
     * @param index target item index
     * @return the path of item by index
     */
    public String getItemPath(int index) {
        return hasIndex(index) ? items.get(index).path : null;
    }

    /**
     * @return if transformation is actual
     */
    public boolean isOldTransformation() {
        return oldTransformation;
    }

    /**
     * Changes the image of sticker
     * @param index target index
     * @param bitmap bitmap to set
     */
    public void setItem(int index, Bitmap bitmap) {
        // A bitmap at a valid index overwrites that item's file. At any other index it is saved
        // and appended. A null bitmap removes the item at a valid index together with its file.
        if (bitmap != null) {
            if (hasIndex(index)) {
                items.get(index).save(bitmap);
            } else {
                String path = ProjectManager.getInstance().projectFile.saveImageAsBuffer(bitmap);
                if (path == null) {
                    Log.d("DrawLayer", "Could not copy image to resources");
                } else {
                    CachedImageFile f = new CachedImageFile(path);
                    items.add(f);
                    ProjectManager.getInstance().markDirty();
                }
            }
        } else {
            if (hasIndex(index)) {
                items.get(index).deleteFile();
                items.remove(index);
                ProjectManager.getInstance().markDirty();
            }
        }
    }

    /**
     * Changes is transformation old state
     * @param t is transformation old
     */
    public void setOldTransformation(boolean t) {
        oldTransformation = t;
    }

    /**
     * Swaps given items
     * @param a first target item
     * @param b second target item
     * @return true if action is successful, else false
     */
    public boolean swapItems(int a, int b) {
        // Both indexes must be valid. Equal indexes still succeed and mark the project dirty.
        if (!(hasIndex(a) && hasIndex(b)))
            return false;
        Collections.swap(items, a, b);
        ProjectManager.getInstance().markDirty();
        return true;
    }
    /**
     * @return layer data
     */
    @Override
    public HashMap<String, Object> serialize() {
        // The keys written here are the ones the constructor reads back.
        HashMap<String, Object> m = super.serialize();

        ArrayList<String> imagePath = new ArrayList<>();
        ArrayList<HashMap<String, Object>> transformationsSerialized = new ArrayList<>();
        for (CachedImageFile item : items) {
            item.resetFailure();
            imagePath.add(item.getRelativePath());
        }
        for (Transformation item : transformations) {
            transformationsSerialized.add(item.serialize());
        }
        m.put("imagePaths", imagePath);
        m.put("transformations", transformationsSerialized);
        m.put("isFlipped", isFlipped);

        return m;
    }

    /**
     * @return the length of sticker layer
     */
    @Override
    public int getLength() {
        // A duration of 0 means the length is derived from the frame count. With autoReverse and
        // more than 2 frames, the frames play forward and then back without repeating the end
        // frames. Example: 5 frames give 8, and with start 10 and scale 2 the length is 10 + 8 * 2
        // = 26.
        if (duration == 0) {
            int frames = getCount();
            if (autoReverse && frames > 2) {
                frames = 2 * frames - 2;
            }

            return start + frames * scale;
        }

        return duration;
    }

    /**
     * @return items count
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * @return items
     */
    public ArrayList<CachedImageFile> getItems() {
        return items;
    }

    /**
     * @return transformations
     */
    public ArrayList<Transformation> getTransformations() {
        return transformations;
    }

    /**
     * Only the first item is used
     * @return width of sticker
     */
    public int getOriginalWidth() {
        // Loads the first item's bitmap to read its size. Returns 0 when the layer has no items.
        return items.size() > 0? items.get(0).loadBitmap().getWidth(): 0;
    }

    /**
     * Only the first item is used
     * @return height of sticker
     */
    public int getOriginalHeight() {
        return items.size() > 0? items.get(0).loadBitmap().getHeight(): 0;
    }

    /**
     * @param duration given duration
     * @return current transformation for duration
     */
    public Transformation getCurrentTransformation(int duration) {
        // Durations are summed in order. The first entry whose running total reaches the requested
        // duration is returned, and an entry with duration 0 is returned as soon as it is reached.
        // Example: durations 3, 4, 5 and request 6 give totals 3 and 7, so the second entry is
        // returned. Returns null for an empty list or a request past the total.
        int d = 0;
        for (int i = 0; i < transformations.size(); i++) {
            d += transformations.get(i).getDuration();
            if (d >= duration || transformations.get(i).getDuration() == 0) {
                return transformations.get(i);
            }
        }
        return null;
    }


    /**
     * Replaces the transformations with the given tracking data
     * @param transforms all transforms
     * @param surfaceSize a size of palette
     */
    public void setTrackingData(ArrayList<StickerTransform> transforms, RectF surfaceSize) {
        // A new list replaces the old one, so lists obtained earlier from getTransformations keep
        // the previous entries.
        transformations = new ArrayList<>();
        for (StickerTransform t : transforms) {
            Transformation trans = new Transformation();
            // The position is stored as the bounds centre relative to the surface. A centre at 300
            // on a 600-wide surface gives 0.5.
            trans.setX(t.getBounds().centerX() / surfaceSize.width());
            trans.setY(t.getBounds().centerY() / surfaceSize.height());
            trans.setRotation(t.getRotation());
            trans.setDuration(t.getDuration());
            trans.setOffset(t.getOffset());
            // The factor follows the width when the sticker's width-to-height ratio is at least
            // the surface's. Otherwise it follows the height.
            if ((float) getOriginalWidth() / getOriginalHeight() >= surfaceSize.width() / surfaceSize.height()) {
                trans.setFactor(t.getBounds().width() / surfaceSize.width());
            } else {
                trans.setFactor(t.getBounds().height() / surfaceSize.height());
            }
            transformations.add(trans);
        }
    }

    /**
     * @return is sticker flipped
     */
    public boolean isFlipped() {
        return isFlipped;
    }
    /**
     * Changes there is sticker flipped
     * @param isFlipped new state
     */
    public void setFlipped(boolean isFlipped) {
        this.isFlipped = isFlipped;
    }
}
